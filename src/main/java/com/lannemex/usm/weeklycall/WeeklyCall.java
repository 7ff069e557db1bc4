/*
 * Shows the current weekly call in a fixed row above a list of past calls, both filled by bindCall
 * from WCArchive objects parsed out of server JSON. loadWeeklyCall fetches the current call and
 * then hands on to loadArchive, unless the answer is 408. setCompleted sends a changed status and
 * then reloads both. A success code of 408 in any response logs the user out instead. All three
 * requests share the pd dialog field, replacing it before each request and dismissing it in each
 * callback.
 */
package com.lannemex.usm.weeklycall;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.weeklycall.WeeklyCallArchiveService;
import com.lannemex.usm.api.weeklycall.WeeklyCallCompleteStatusService;
import com.lannemex.usm.api.weeklycall.WeeklyCallService;
import com.lannemex.usm.helper.Helper;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.WCArchive;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current weekly call above the archive of past calls. Each call shows as a weekly_call_item
 * row: a tap plays it, Download saves it, and the Completed box sets its completion status.
 */
public class WeeklyCall extends BaseFragment {

    /**
     * The current call's row from the fragment layout, which bindCall fills the same way as an
     * archive row.
     */
    private View currentCallView;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_weekly_call, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        currentCallView = getActivity().findViewById(R.id.fragment_weekly_call_current);
        listView = (ListView) getActivity().findViewById(R.id.fragment_weekly_call_list_view);

        loadWeeklyCall();
    }

    /**
     * Loads the current call, then the archive. One after the other, so a session that has expired
     * logs out once and one dialog shows at a time.
     */
    private void loadWeeklyCall() {
        // Also called from responses, which can come after the user has left this screen.
        if (getActivity() == null) return;

        // The callbacks dismiss whatever pd holds when they run. Here that is this dialog, since
        // loadArchive only replaces pd after it has been dismissed.
        pd = new ProgressDialog(getActivity());
        pd.setMessage("Please wait...");
        pd.show();

        WeeklyCallService service = new WeeklyCallService();
        service.execute(AppModelLocator.getInstance().persistentCookieStore);
        service.onResultHandler(new JSONProvider() {
            @Override
            public void onReceiveJSONData(JSONObject json) {
                pd.dismiss();
                try {
                    // A response without a success field throws here and lands in the catch, which
                    // still goes on to the archive.
                    if (json.getInt("success") == 408) {
                        logOut();
                        return;
                    }
                    WCArchive call = parseCall(json.getJSONObject("weekly_call"));
                    // The answer can arrive after the fragment has left its activity. Binding is
                    // then skipped, and loadArchive stops itself on the same check.
                    if (getActivity() != null) {
                        bindCall(currentCallView, call);
                        currentCallView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    Log.e("WeeklyCall: ", e.toString());
                }
                loadArchive();
            }

            @Override
            public void onFailJSONData(String msg) {
                pd.dismiss();
                // A failed current-call request still loads the archive, and the current row keeps
                // the visibility the layout gave it.
                loadArchive();
            }
        });
    }

    private void loadArchive() {
        if (getActivity() == null) return;

        pd = new ProgressDialog(getActivity());
        pd.setMessage("Please wait...");
        pd.show();

        WeeklyCallArchiveService service = new WeeklyCallArchiveService();
        service.execute(AppModelLocator.getInstance().persistentCookieStore);
        service.onResultHandler(new JSONProvider() {
            @Override
            public void onReceiveJSONData(JSONObject json) {
                pd.dismiss();
                try {
                    if (json.getInt("success") == 408) {
                        logOut();
                    } else {
                        // Entries are parsed in server order. One malformed entry throws and
                        // leaves the list unchanged, because the adapter is only built after the
                        // whole loop.
                        List<WCArchive> calls = new ArrayList<WCArchive>();
                        JSONArray archive = json.getJSONArray("archive");
                        int archiveLength = archive.length();
                        for (int i = 0; i < archiveLength; i++) {
                            calls.add(parseCall(archive.getJSONObject(i)));
                        }
                        if (getActivity() != null) {
                            // A new adapter on each load replaces the previous list, so a reload
                            // after a status change shows the updated boxes.
                            listView.setAdapter(new WeeklyCallAdapter(calls));
                        }
                    }
                } catch (JSONException e) {
                    Log.e("WeeklyCall: ", e.toString());
                }
            }

            @Override
            public void onFailJSONData(String msg) {
                pd.dismiss();
            }
        });
    }

    /**
     * Called from a checkbox click with the box's new state. The box already shows that state
     * before the server answers.
     */
    private void setCompleted(WCArchive call, boolean completed) {
        pd = new ProgressDialog(getActivity());
        pd.setMessage("Please wait...");
        pd.show();

        WeeklyCallCompleteStatusService service = new WeeklyCallCompleteStatusService();
        service.weeklyCallId = call.weeklyCallId;
        // The service takes the flag as 1 or 0, the same form parseCall reads back from completed.
        service.completed = completed ? 1 : 0;
        service.execute(AppModelLocator.getInstance().persistentCookieStore);
        service.onResultHandler(new JSONProvider() {
            @Override
            public void onReceiveJSONData(JSONObject json) {
                pd.dismiss();
                try {
                    if (json.getInt("success") == 408) {
                        logOut();
                    } else {
                        // Reloads both the current call and the archive, since the changed call
                        // may be shown in either.
                        loadWeeklyCall();
                    }
                } catch (JSONException e) {
                    Log.e("WeeklyCall: ", e.toString());
                }
            }

            @Override
            public void onFailJSONData(String msg) {
                pd.dismiss();
                // Reloaded so the boxes show the stored status again.
                loadWeeklyCall();
            }
        });
    }

    /**
     * All four keys are required. A missing one throws JSONException, which every caller catches
     * and logs.
     */
    private WCArchive parseCall(JSONObject json) throws JSONException {
        WCArchive call = new WCArchive();
        call.weeklyCallId = json.getString("weeklyCallId");
        call.date = json.getString("date");
        call.completed = json.getInt("completed");
        call.download_link = json.getString("download_link");
        return call;
    }

    private void bindCall(View row, final WCArchive call) {
        TextView tvDate = (TextView) row.findViewById(R.id.weekly_call_item_tv_date);
        CheckBox cbCompleted = (CheckBox) row.findViewById(R.id.weekly_call_item_cb_completed);
        Button btnDownload = (Button) row.findViewById(R.id.weekly_call_item_btn_download);

        tvDate.setText(call.date);
        // Only a completed value of 1 checks the box, and any other value leaves it clear.
        cbCompleted.setChecked(call.completed == 1);
        // A click listener, not a change listener, so setChecked above sends nothing.
        cbCompleted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCompleted(call, ((CheckBox) v).isChecked());
            }
        });
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadCall(call);
            }
        });
        // A tap on the row outside the box and the button plays the call.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playCall(call);
            }
        });
    }

    private void playCall(WCArchive call) {
        // Lower-casing first lets .MP4 match too. A link with anything after .mp4, such as a query
        // string, opens in the browser.
        if (call.download_link.toLowerCase().endsWith(".mp4")) {
            Helper.playMP4Video(call.download_link, getActivity());
        } else {
            Helper.openBrowser(getActivity(), call.download_link);
        }
    }

    private void downloadCall(WCArchive call) {
        // DownloadManager.Request throws IllegalArgumentException for a link that is not http or
        // https; such a call is just not downloaded.
        try {
            Uri uri = Uri.parse(call.download_link);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDescription("USM");
            // A call dated D gets the notification title "Weekly Call D".
            request.setTitle("Weekly Call " + call.date);
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The app's own Downloads folder needs no storage permission.
            request.setDestinationInExternalFilesDir(getActivity(),
                    Environment.DIRECTORY_DOWNLOADS, "USM/" + uri.getLastPathSegment());
            // The file is saved under a USM subfolder by the link's last path segment, so a link
            // ending in /calls/week12.mp3 is stored as USM/week12.mp3.
            DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private class WeeklyCallAdapter extends ArrayAdapter<WCArchive> {

        WeeklyCallAdapter(List<WCArchive> calls) {
            // The item layout and its date text view let ArrayAdapter inflate rows. ArrayAdapter
            // writes each item's toString into that view, and bindCall then overwrites it with the
            // date.
            super(getActivity(), R.layout.weekly_call_item, R.id.weekly_call_item_tv_date, calls);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The super call inflates or reuses the row; bindCall then fills all of it.
            View row = super.getView(position, convertView, parent);
            // Listeners are set again on every bind, so a recycled row's box, button and tap act
            // on the call now at this position.
            bindCall(row, getItem(position));
            return row;
        }
    }
}
