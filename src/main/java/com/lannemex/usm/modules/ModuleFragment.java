/*
 * Shows one course module's page and connects its buttons to the screens and media for that
 * module. The module comes from the public module field or, later, from a local broadcast named
 * "selected_module_object" that the module selection list sends. Each time a module arrives,
 * setViews rewrites the title, the video image and every button listener from it. Listeners read
 * the module field when clicked, not when set, so they follow the latest selection. Some clicks
 * first report a ModuleEvent through sendEvent. The receiver is registered once the activity
 * exists and unregistered in onDestroy.
 */
package com.lannemex.usm.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannemex.usm.PDFActivity;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.ModuleEvent;
import com.lannemex.usm.api.ModuleEventService;
import com.lannemex.usm.helper.Helper;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Module;
import com.lannemex.usm.modules.journal.JournalActivity;
import com.lannemex.usm.modules.masteryexercise.MasteryExerciseActivity;
import com.lannemex.usm.modules.reminder.ReminderActivity;
import com.lannemex.usm.modules.weeklyactions.WeeklyActionsActivity;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

public class ModuleFragment extends Fragment {

    /**
     * Module whose content the page shows; it is null until set from outside or by a broadcast,
     * and setViews does nothing while it is null.
     */
    public Module module;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the layout without filling it; setViews looks the views up through the activity
        // once the activity has been created.
        View rootView = inflater.inflate(R.layout.fragment_module, container, false);
        return rootView;
    }

    // This event is fired 2nd, after onCreateView
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Lets onCreateOptionsMenu add the module selection action to the activity's bar.
        setHasOptionsMenu(true);

        // Fills the page only if a module was set before this point; otherwise the page waits for
        // a broadcast.
        setViews();

        // The action string matches the one ModuleSelectionActivity broadcasts and also serves as
        // the extra key there; registration uses the activity, as does the unregister in
        // onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(moduleReceiver, new IntentFilter("selected_module_object"));
    }


    /**
     * Binds the current module to views found in the hosting activity's layout. It runs again for
     * each new module, so each view state it changes is first reset (buttons re-enabled and
     * opaque, image replaced or cleared) before the module's own values decide it.
     */
    private void setViews() {
        if (module == null) {
            return;
        }

        // The title is the number, a dot and the name, e.g. moduleNumber "3" with name "Focus"
        // gives "3. Focus".
        if (this.module != null) {
            ((TextView) getActivity().findViewById(R.id.fragment_module_tv_module_title)).setText(module.moduleNumber + ". " + module.name);
        }

        ImageView iv = (ImageView) getActivity().findViewById(R.id.fragment_module_video_bg);
        // The image is loaded only for a valid URL. Otherwise the view shows the plain background,
        // not an earlier module's image.
        if (module.videoPlaceHolderImage != null && Helper.isValidURL(module.videoPlaceHolderImage)) {
            Picasso.with(getActivity())
                    .load(module.videoPlaceHolderImage)
                    .placeholder(R.drawable.video_button_bg)
                    .error(R.drawable.video_button_bg)
                    .into(iv);
        } else {
            // Cancels any image load still running for an earlier module, so a late result cannot
            // replace the plain background set next.
            Picasso.with(getActivity()).cancelRequest(iv);
            iv.setImageResource(R.drawable.video_button_bg);
        }


        ((RelativeLayout) getActivity().findViewById(R.id.fragment_module_btn_video)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty videoURL makes the click do nothing; otherwise the watch event is sent
                // before playback starts.
                if (!module.videoURL.equals("")) {
                    sendEvent(ModuleEvent.WEBI_WATCH);
                    Helper.playMP4Video(module.videoURL, getActivity());
                }
            }
        });

        ((LinearLayout) getActivity().findViewById(R.id.fragment_module_btn_teleseminar)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set on AudioActivity's static field before the start; the teleseminar intent
                // carries only the module id and title, while the audio button below sets it false
                // and adds ext_url.
                AudioActivity.isTeleseminar = true;

                Intent audioIntent = new Intent(getActivity().getApplicationContext(), AudioActivity.class);
                audioIntent.putExtra("ext_module_id", module.moduleId);
                audioIntent.putExtra("ext_title", "Teleseminar");
                getActivity().startActivity(audioIntent);
            }
        });

        ((LinearLayout) getActivity().findViewById(R.id.fragment_module_btn_audio)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a non-empty audioURL opens the player; unlike the video button, no event is
                // sent.
                if (!module.audioURL.equals("")) {
                    AudioActivity.isTeleseminar = false;

                    Intent audioIntent = new Intent(getActivity().getApplicationContext(), AudioActivity.class);
                    audioIntent.putExtra("ext_url", module.audioURL);
                    audioIntent.putExtra("ext_module_id", module.moduleId);
                    audioIntent.putExtra("ext_title", "Audio");
                    getActivity().startActivity(audioIntent);
                }
            }
        });

        LinearLayout eBookButton = (LinearLayout) getActivity().findViewById(R.id.fragment_module_btn_ebook);
        // Reset to enabled and opaque first, since an earlier module may have left it dimmed; the
        // check after the listener disables it again when needed.
        eBookButton.setEnabled(true);
        // View.setAlpha exists only from API level 11 (Honeycomb), so older devices keep the
        // button fully opaque.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) eBookButton.setAlpha(1);

        eBookButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again at click time because a later broadcast can replace the module.
                // The PDF screen gets moduleNumber, not moduleId, under ext_module_id.
                if (Helper.isValidURL(module.eBook)) {
                    sendEvent(ModuleEvent.WORKBOOK_DNL);
                    Intent browserIntent = new Intent(getActivity().getApplicationContext(), PDFActivity.class);
                    browserIntent.putExtra("ext_url", module.eBook);
                    browserIntent.putExtra("ext_title", "e-Book");
                    browserIntent.putExtra("ext_module_id", module.moduleNumber);
                    getActivity().startActivity(browserIntent);
                }
            }
        });
        // A module whose eBook fails Helper.isValidURL ends with a dimmed, disabled button.
        if (module != null && !Helper.isValidURL(module.eBook)) {
            eBookButton.setEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) eBookButton.setAlpha(0.5F);
        }


        LinearLayout worksheetButton = (LinearLayout) getActivity().findViewById(R.id.fragment_module_btn_work_sheet);
        // Same reset as the e-book button, for the same reason.
        worksheetButton.setEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) worksheetButton.setAlpha(1);

        worksheetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the MOD_PDF_DNL event and opens the worksheet in the PDF screen, again
                // passing moduleNumber as ext_module_id.
                if (Helper.isValidURL(module.workSheet)) {
                    sendEvent(ModuleEvent.MOD_PDF_DNL);
                    Intent browserIntent = new Intent(getActivity().getApplicationContext(), PDFActivity.class);
                    browserIntent.putExtra("ext_url", module.workSheet);
                    browserIntent.putExtra("ext_title", "Worksheet");
                    browserIntent.putExtra("ext_module_id", module.moduleNumber);
                    getActivity().startActivity(browserIntent);
                }
            }
        });
        // Unlike the e-book check, a null workSheet leaves the button enabled; the click still
        // goes through Helper.isValidURL before anything opens.
        if (module != null && !(module.workSheet == null) && !Helper.isValidURL(module.workSheet)) {
            worksheetButton.setEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) worksheetButton.setAlpha(0.5F);
        }


        ((LinearLayout) getActivity().findViewById(R.id.fragment_module_btn_master_exer)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent masteryExerciseIntent = new Intent(getActivity().getApplicationContext(), MasteryExerciseActivity.class);
                // This screen and the three below each receive the whole Module as an extra, the
                // same Serializable form the selection list broadcasts.
                masteryExerciseIntent.putExtra("ext_module", module);
                getActivity().startActivity(masteryExerciseIntent);
            }
        });

        ((LinearLayout) getActivity().findViewById(R.id.fragment_module_btn_weekly_actions)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent weeklyActions = new Intent(getActivity().getApplicationContext(), WeeklyActionsActivity.class);
                weeklyActions.putExtra("ext_module", module);
                getActivity().startActivity(weeklyActions);
            }
        });

        ((LinearLayout) getActivity().findViewById(R.id.fragment_module_btn_reminder)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent reminderActivity = new Intent(getActivity().getApplicationContext(), ReminderActivity.class);
                reminderActivity.putExtra("ext_module", module);
                getActivity().startActivity(reminderActivity);
            }
        });

        ((LinearLayout) getActivity().findViewById(R.id.fragment_module_btn_journal)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent journalIntent = new Intent(getActivity().getApplicationContext(), JournalActivity.class);
                journalIntent.putExtra("ext_module", module);
                getActivity().startActivity(journalIntent);
            }
        });

    }

    /**
     * Takes the module picked in the selection list and redraws the page for it.
     */
    private BroadcastReceiver moduleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the Module under the extra key that matches the action name.
            Module m = (Module) intent.getExtras().getSerializable("selected_module_object");

            // show the module selected in the module selection screen
            module = m;
            setViews();
        }
    };


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the bar items, among them the module selection entry handled below.
        inflater.inflate(R.menu.activity_main_actions, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_select_module) {
            // Cleared so the selection list shows the Getting Started row and lets congrats and
            // getting started rows open; the chosen module comes back through the broadcast this
            // fragment listens for.
            ModuleSelectionActivity.showingFromForum = false;
            Intent i = new Intent(getActivity(), ModuleSelectionActivity.class);
            getActivity().startActivity(i);

            return true;
        }
        // Any other item is left for the activity or other fragments to handle.
        return false;
    }

    @Override
    public void onDestroy() {
        // Unregisters before super, while getActivity still returns the activity used for
        // registration.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(moduleReceiver);
        super.onDestroy();
    }

    /**
     * Reports one ModuleEvent for the current module's id. A failure is only logged and a success
     * reply is ignored. It needs module to be set; every caller is a click listener bound by
     * setViews, which returns early when module is null.
     */
    public void sendEvent(ModuleEvent event) {
        ModuleEventService ms = new ModuleEventService(event, this.module.moduleId);
        // The shared persistent cookie store is passed so the request carries the current session.
        ms.execute(AppModelLocator.getInstance().persistentCookieStore);
        ms.onResultHandler(new JSONProvider() {
            @Override
            public void onFailJSONData(String errorMessage) {
                Log.e("event service fail: ", errorMessage.toString());
            }

            @Override
            public void onReceiveJSONData(JSONObject jsonObject) {
                // not doing anything special here
            }
        });
    }
}
