/*
 * Lists the notifications of one mailbox and lets the user switch mailbox, open an entry or start
 * a new message. The chosen mailbox key lives in a static field, so it outlives this fragment, and
 * onResume reloads it each time the screen returns, for example after a thread was deleted.
 * loadNotificationByType stores the key, relabels the header, fetches the list through
 * NotificationsService with the shared cookie store and, on reply, rebuilds the adapter and
 * appends the count to the header. Tapping a row opens NotificationDetailActivity with delete
 * enabled.
 */
package com.lannemex.usm.notification;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.notifications.NotificationsService;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Notification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends BaseFragment {

    private ListView listView;
    private TextView textViewMailBoxName;
    private ProgressDialog pd;
    private List<Notification> notificationList;
    private NotificationsAdapter notificationsAdapter;
    /**
     * Static, so every instance and each return to the screen share the last mailbox picked; it
     * starts at "new_inbox" and getMailboxName maps it to the header text.
     */
    private static String currentMailBoxName = "new_inbox";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notification, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);

        listView = (ListView)getActivity().findViewById(R.id.fragment_notification_lv);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Opens the thread of the tapped row, passing the whole Notification as a
                // serializable extra.
                Notification notification = notificationList.get(position);

                Intent intent = new Intent(getActivity(), NotificationDetailActivity.class);
                intent.putExtra(NotificationDetailActivity.EXT_NOTIFICATION, notification);
                // Delete is always offered from this list, whatever mailbox is shown.
                intent.putExtra(NotificationDetailActivity.EXT_DELETE_ENABLE, true);
                startActivity(intent);
            }
        });

        textViewMailBoxName = (TextView)getActivity().findViewById(R.id.fragment_notification_tv_mailboxes);
        // The header shows the plain name here; the count is added only once a load replies.
        textViewMailBoxName.setText(getMailboxName());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading in onResume rather than onActivityCreated means the first show and every return
        // from another screen fetch afresh.
        loadNotificationByType(currentMailBoxName);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.notifications, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Any other item falls through to the superclass without action here.
        if (id == R.id.action_mailboxes_notification)
        {
            showMailboxes();
        }
        else if (id == R.id.action_send_new_message_notification)
        {
            // New messages start from the contact list screen rather than here.
            Intent intent = new Intent(getActivity(), ContactListActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    private void showMailboxes()
    {
        // Dialog rows come from the mail_boxes resource, and their positions are mapped to keys in
        // the switch below, so both must stay in the same order.
        String[] menuItem = getResources().getStringArray(R.array.mail_boxes);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, menuItem);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Mailboxes")
                .setCancelable(true)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Row index to server mailbox key: 0 new_inbox, 1 viewed_inbox, 2 sent, 3
                        // new_forum, 4 viewed_forum; any other index falls back to new_inbox.
                        switch (which)
                        {
                            case 0:
                            {
                                loadNotificationByType("new_inbox");
                                break;
                            }
                            case 1:
                            {
                                loadNotificationByType("viewed_inbox");
                                break;
                            }
                            case 2:
                            {
                                loadNotificationByType("sent");
                                break;
                            }
                            case 3:
                            {
                                loadNotificationByType("new_forum");
                                break;
                            }
                            case 4:
                            {
                                loadNotificationByType("viewed_forum");
                                break;
                            }

                            default:
                            {
                                loadNotificationByType("new_inbox");
                                break;
                            }
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * Maps the current key to its header label; an unknown key keeps the default "Private Message
     * - New".
     */
    private String getMailboxName()
    {
        String strText = "Private Message - New";

        if (currentMailBoxName.equals("new_inbox"))
        {
            strText = "Private Message - New";
        }
        else if (currentMailBoxName.equals("viewed_inbox"))
        {
            strText = "Private Message - Viewed";
        }
        else if (currentMailBoxName.equals("sent"))
        {
            strText = "Private Message - Sent";
        }
        else if (currentMailBoxName.equals("new_forum"))
        {
            strText = "Forum Alerts - New";
        }
        else if (currentMailBoxName.equals("viewed_forum"))
        {
            strText = "Forum Alerts - Viewed";
        }

        return strText;
    }

    /**
     * The key and the header are updated before the request, so if it fails the new mailbox stays
     * selected with its name shown but no count, and the rows of the previous mailbox remain.
     */
    private void loadNotificationByType(String type)
    {
        currentMailBoxName = type;
        textViewMailBoxName.setText(getMailboxName());

        // A new dialog per load; each one is closed by whichever result handler runs.
        pd = new ProgressDialog(getActivity());
        pd.setMessage("Please wait...");
        pd.show();

        NotificationsService notificationsService = new NotificationsService();
        notificationsService.notificationType = type;
        notificationsService.execute(AppModelLocator.getInstance().persistentCookieStore);
        notificationsService.onResultHandler(new JSONProvider() {
            @Override
            public void onReceiveJSONData(JSONObject jsonObject) {
                pd.dismiss();
                try {
                    // A reply without an integer success key throws before any parsing and the
                    // catch swallows it.
                    int successResult = jsonObject.getInt("success");

                    // A success value of 408 logs out instead of showing a list.
                    if (successResult == 408)
                    {
                        logOut();
                    }
                    else
                    {
                        // Parsed into a list of its own: each entry must carry every key read
                        // below; a missing one throws and leaves the previous list, its rows and
                        // the header in place.
                        List<Notification> list = new ArrayList<Notification>();
                        JSONArray jsonArray = jsonObject.getJSONArray("messages");
                        int length = jsonArray.length();
                        JSONObject entry;

                        for (int iCount = 0; iCount < length; iCount++)
                        {
                            entry = jsonArray.getJSONObject(iCount);

                            Notification notification = new Notification();
                            notification.notificationId = entry.getString("notification_id");
                            notification.title = entry.getString("title");
                            notification.createdDate = entry.getString("create_date");
                            notification.allMessage = entry.getString("all_msg");
                            notification.nickName = entry.getString("nick_name");
                            // senderId becomes the receiver when a reply is sent from the detail
                            // screen.
                            notification.senderId = entry.getString("sender_uid");
                            // The type is kept with each entry because the detail screen sends it
                            // back with the id to load or delete that thread.
                            notification.type = entry.getString("type");

                            if (entry.getString("all_unread_msg") != null)
                            {
                                notification.allUnReadMessage = entry.getString("all_unread_msg");
                            }
                            if (entry.getString("read_msg") != null)
                            {
                                notification.readMessage = entry.getString("read_msg");
                            }

                            list.add(notification);
                        }

                        // Assigned before the adapter is built on it, so row clicks index the same
                        // list the rows show.
                        notificationList = list;
                        notificationsAdapter = new NotificationsAdapter(getActivity(), R.layout.notification_item, notificationList);
                        listView.setAdapter(notificationsAdapter);

                        // The count is the number of entries returned, e.g. 3 sent messages give
                        // "Private Message - Sent (3)".
                        String nameWithNumberMessages = getMailboxName() + " (" + Integer.toString(length) + ")";
                        textViewMailBoxName.setText(nameWithNumberMessages);
                    }

                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailJSONData(String result) {
                // Failure only closes the dialog; the list and header keep what the previous steps
                // left.
                pd.dismiss();
            }
        });
    }
}
