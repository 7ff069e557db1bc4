/*
 * Shows one message thread and lets the user reply to it or delete it. The activity reads a
 * Notification and a delete flag from its launch extras, titles the bar with the nickname and
 * hosts a fragment that loads the thread through NotificationsDetailService, lists the entries and
 * decides whether the reply bar shows. A reply goes through NotificationSendService and then
 * reloads the whole thread. Delete appears in the menu only when the flag is set; once confirmed
 * it calls NotificationsDeleteService and closes the screen. A success value of 408 from any of
 * these requests calls logOut.
 */
package com.lannemex.usm.notification;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.notifications.NotificationSendService;
import com.lannemex.usm.api.notifications.NotificationsDeleteService;
import com.lannemex.usm.api.notifications.NotificationsDetailService;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Notification;
import com.lannemex.usm.model.NotificationDetail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDetailActivity extends BaseBarActivity {

    /**
     * Extra key for the serializable Notification whose thread is shown.
     */
    public static final String EXT_NOTIFICATION = "ext_notification";
    /**
     * Extra key for the boolean that decides whether the delete menu is built; when absent
     * getBoolean yields false.
     */
    public static final String EXT_DELETE_ENABLE = "ext_delete_enable";
    private Notification notification;
    private boolean isDeleteEnable;
    /**
     * Dialog of the delete request only; the fragment keeps its own for loading and sending.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null)
        {
            notification = (Notification)bundle.getSerializable(EXT_NOTIFICATION);
            getSupportActionBar().setTitle(notification.nickName);
            // Read only when extras exist; with none the flag stays false and no delete menu
            // appears.
            isDeleteEnable = bundle.getBoolean(EXT_DELETE_ENABLE);
        }

        // Only on a fresh start, so a restored fragment isn't added twice; both are given the
        // notification.
        PlaceholderFragment placeholderFragment;
        if (savedInstanceState == null) {

            placeholderFragment = new PlaceholderFragment();
            // The commit runs later on the main thread, so the notification assigned just below is
            // in place before the fragment builds its views and loadMessages reads it.
            getSupportFragmentManager().beginTransaction().add(R.id.container, placeholderFragment).commit();

        } else {
            placeholderFragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
        placeholderFragment.notification = notification;
    }

    @Override
    protected void onDestroy() {
        // A delete still running when the screen goes has its dialog closed with it.
        if (pd != null) {
            pd.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning false when delete is disabled keeps the menu from being shown at all.
        if (isDeleteEnable)
        {
            getMenuInflater().inflate(R.menu.notification_detail, menu);
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_notification_delete) {

            // Delete asks first; "No" has no listener and just closes the dialog, while "Yes"
            // starts the request with the type and id of the notification passed in the extras.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Warning");
            alertDialog.setMessage("Are you sure you want to delete?");
            alertDialog.setNegativeButton("No", null);
            alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    deleteNotificationByTypeAndNotificationId(notification.type, notification.notificationId);
                }
            });
            alertDialog.show();
        }
        else
        {
            // Any other item, the up arrow among them, closes the screen.
            destroyActivity();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a progress dialog, asks the server to delete the notification of this type and id, and
     * closes the screen on any reply whose success value is anything but 408.
     */
    private void deleteNotificationByTypeAndNotificationId(String type, String notificationId)
    {
        pd = new ProgressDialog(this);
        pd.setMessage("Please wait...");
        pd.show();

        NotificationsDeleteService notificationsDeleteService = new NotificationsDeleteService();
        notificationsDeleteService.notificationType = type;
        notificationsDeleteService.notificationId = notificationId;
        notificationsDeleteService.execute(AppModelLocator.getInstance().persistentCookieStore);
        notificationsDeleteService.onResultHandler(new JSONProvider() {
            @Override
            public void onReceiveJSONData(JSONObject jsonObject) {
                pd.dismiss();
                // If the reply has no integer success key, getInt throws and the catch below
                // swallows it, so the dialog is closed but the screen stays open.
                try {
                    int successResult = jsonObject.getInt("success");

                    if (successResult == 408) {
                        logOut();
                    } else {
                        destroyActivity();
                    }

                } catch (JSONException e) {

                }
            }

            // A failed request only closes the dialog; the notification and screen stay as they
            // were.
            @Override
            public void onFailJSONData(String result) {
                pd.dismiss();
            }
        });
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends BaseFragment {

        private ListView listView;
        private EditText editText;
        private Button btnSend;
        private ProgressDialog pd;
        /**
         * Rebuilt from scratch on every load; the adapter is replaced with it each time.
         */
        private List<NotificationDetail> notificationList;
        private NotificationsDetailAdapter notificationsAdapter;
        /**
         * Its type and notificationId address the thread load, and its notificationId and senderId
         * address a reply.
         */
        public Notification notification;
        /**
         * Layout whose visibility each successful load decides; it starts hidden in
         * onActivityCreated.
         */
        private LinearLayout llNotificationDetail;


        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_notification_detail, container, false);

            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            listView = (ListView)getActivity().findViewById(R.id.fragment_not_detail_lv);
            editText = (EditText)getActivity().findViewById(R.id.fragment_not_detail_et);
            btnSend = (Button)getActivity().findViewById(R.id.fragment_not_detail_btn);
            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message = editText.getText().toString();

                    // An empty message sends nothing and only dismisses the keyboard; a single
                    // space counts as text and is sent.
                    if (message.length() < 1)
                    {
                        hideKeyboard(editText);
                    }
                    else
                    {
                        // Replies carry an empty title; only the message text is taken from the
                        // field.
                        sendMessageByTitleAndMessage("", message);
                    }
                }
            });

            llNotificationDetail = (LinearLayout)getActivity().findViewById(R.id.ll_notification_detail);
            // Hidden until the first load answers and picks its visibility.
            llNotificationDetail.setVisibility(View.GONE);

            // Loading starts here, after all views are found, because the reply handler writes
            // into listView and llNotificationDetail.
            loadMessages();
        }

        @Override
        public void onDestroy() {
            // A request still running when the screen goes has its dialog closed with it.
            if (pd != null) {
                pd.dismiss();
            }
            super.onDestroy();
        }

        public void loadMessages()
        {
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Please wait...");
            pd.show();

            NotificationsDetailService notificationsDetailService = new NotificationsDetailService();
            notificationsDetailService.notificationType = notification.type;
            notificationsDetailService.notificationId = notification.notificationId;
            notificationsDetailService.execute(AppModelLocator.getInstance().persistentCookieStore);
            notificationsDetailService.onResultHandler(new JSONProvider() {
                @Override
                public void onReceiveJSONData(JSONObject jsonObject) {
                    pd.dismiss();
                    // The answer can come after the screen has gone.
                    if (getActivity() == null) return;
                    try {
                        int successResult = jsonObject.getInt("success");

                        if (successResult == 408) {
                            logOut();
                        } else {
                            // A fresh list per load; if any entry lacks one of the keys read
                            // below, getString throws, the catch swallows it and the previously
                            // shown adapter stays.
                            notificationList = new ArrayList<NotificationDetail>();

                            JSONArray jsonArray = jsonObject.getJSONArray("thread");

                            int length = jsonArray.length();
                            JSONObject entry;

                            for (int iCount = 0; iCount < length; iCount++) {
                                entry = jsonArray.getJSONObject(iCount);

                                NotificationDetail notificationDetail = new NotificationDetail();
                                notificationDetail.receiverUID = entry.getString("uid");
                                notificationDetail.title = entry.getString("title");
                                notificationDetail.date = entry.getString("date");
                                notificationDetail.description = entry.getString("description");
                                notificationDetail.nickName = entry.getString("nick_name");
                                notificationDetail.senderUID = entry.getString("sender_uid");
                                notificationDetail.thumbURL = entry.getString("thumb_url");
                                notificationDetail.isPrivate = entry.getString("is_private");
                                notificationDetail.receiver_active = entry.getString("receiver_active");
                                notificationDetail.threadID = entry.getString("thread_id");

                                notificationList.add(notificationDetail);
                            }

                            // Visibility rule: an empty thread shows the layout; otherwise a first
                            // entry with thread_id "0" hides it, and if not, the response-level
                            // receiver_active decides, "0" hiding and any other value showing. For
                            // example thread_id "12" with receiver_active "1" shows it.
                            if (notificationList.size() > 0)
                            {
                                if (notificationList.get(0).threadID.equals("0"))
                                {
                                    llNotificationDetail.setVisibility(View.GONE);
                                }
                                else
                                {
                                    // Read from the response itself, not the entry; if that key is
                                    // missing the catch takes over and the list is not refreshed.
                                    String user_active = jsonObject.getString("receiver_active");
                                    if (user_active.equals("0"))
                                    {
                                        llNotificationDetail.setVisibility(View.GONE);
                                    }
                                    else
                                    {
                                        llNotificationDetail.setVisibility(View.VISIBLE);
                                    }
                                }

                            }
                            else
                            {
                                llNotificationDetail.setVisibility(View.VISIBLE);
                            }

                            // A new adapter on each load replaces the old one, so after each
                            // successful load the list shows exactly what was just fetched.
                            notificationsAdapter = new NotificationsDetailAdapter(getActivity(), R.layout.notification_detail_item, notificationList);
                            listView.setAdapter(notificationsAdapter);

                            scrollMyListViewToBottom();
                        }

                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailJSONData(String result) {
                    pd.dismiss();
                }
            });
        }


        /**
         * Posted to the list's queue so the selection runs after the list has taken the new
         * adapter; with 5 rows it selects position 4, bringing the newest entry into view.
         */
        private void scrollMyListViewToBottom()
        {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    // Select the last row so it will scroll into view...
                    listView.setSelection(notificationsAdapter.getCount() - 1);
                }
            });
        }


        /**
         * Sends a reply into this thread: threadId is the notification's id and the receiver is
         * its sender. Once the server answers, the keyboard is hidden and the field cleared, then
         * a success value other than 408 reloads the thread so the new message appears.
         */
        private void sendMessageByTitleAndMessage(String title, String message)
        {
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Please wait...");
            pd.show();

            NotificationSendService notificationSendService = new NotificationSendService();
            notificationSendService.threadId = notification.notificationId;
            notificationSendService.receiverId = notification.senderId;
            notificationSendService.messageTitle = title;
            notificationSendService.message = message;
            notificationSendService.execute(AppModelLocator.getInstance().persistentCookieStore);
            notificationSendService.onResultHandler(new JSONProvider() {
                @Override
                public void onReceiveJSONData(JSONObject jsonObject) {
                    pd.dismiss();
                    if (getActivity() == null) return;
                    hideKeyboard(editText);
                    editText.setText("");

                    try {
                        int successResult = jsonObject.getInt("success");

                        if (successResult == 408) {
                            logOut();
                        } else {
                            loadMessages();
                        }

                    } catch (JSONException e) {

                    }
                }

                // On failure the typed message stays in the field for another try.
                @Override
                public void onFailJSONData(String result) {
                    pd.dismiss();
                }
            });
        }
    }

    /**
     * Called once the delete succeeds or when any non-delete menu item is picked.
     */
    private void destroyActivity()
    {
        finish();
    }
}
