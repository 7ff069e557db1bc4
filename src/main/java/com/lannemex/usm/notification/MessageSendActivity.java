/*
 * Lets the user write a new private message to one contact. The activity takes the Contact from
 * its launch extras, names the action bar after the contact's nickname and hosts a fragment
 * holding title and message fields. The send menu item calls the fragment's sendMessage, which
 * checks both fields, shows a progress dialog and runs NotificationSendService with the contact's
 * id and the shared cookie store. A reply finishes the activity unless its success value is 408,
 * which logs out instead. Any other menu item, such as the up arrow, just finishes.
 */
package com.lannemex.usm.notification;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.notifications.NotificationSendService;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Contact;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSendActivity extends BaseBarActivity {

    /**
     * Intent extra key under which the caller passes the serializable Contact to write to.
     */
    public static final String EXT_CONTACT = "ext_contact";

    private PlaceholderFragment placeholderFragment;
    private Contact contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_send_message);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null)
        {
            contact = (Contact)bundle.getSerializable(EXT_CONTACT);
            getSupportActionBar().setTitle(contact.nickName);
        }

        // The fragment is created only on a fresh start so a restored one isn't duplicated; the
        // contact is handed over by field to the new or the restored fragment.
        if (savedInstanceState == null) {
            placeholderFragment = new PlaceholderFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, placeholderFragment).commit();
        } else {
            placeholderFragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
        placeholderFragment.contact = contact;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notification_send_message, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every item other than send, including the up arrow enabled in onCreate, ends the screen
        // through destroyActivity.
        if (id == R.id.action_notification_send_message_send)
        {
            placeholderFragment.sendMessage();
        }
        else
        {
            destroyActivity();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends BaseFragment {

        /**
         * sendMessage reads its contactId as the receiver, so it must be set before the send item
         * is used.
         */
        public Contact contact;

        private EditText editTextTitle;
        private EditText editTextMessage;

        private ProgressDialog pd;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_notification_send_message, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Views are found through the activity because by now the fragment's inflated layout
            // sits inside the activity's container.
            editTextTitle = (EditText)getActivity().findViewById(R.id.fragment_notification_send_message_et_title);
            editTextMessage = (EditText)getActivity().findViewById(R.id.fragment_notification_send_message_et_message);
        }

        public void sendMessage()
        {
            String title = editTextTitle.getText().toString();
            String message = editTextMessage.getText().toString();

            // Only an empty field is refused: a title of a single space has length 1 and passes.
            // The title is checked first, so with both empty only the title message shows.
            if (title.length() < 1)
            {
                showMessage("Title is required.");
            }
            else if (message.length() < 1)
            {
                showMessage("Message is required.");
            }
            else
            {
                pd = new ProgressDialog(getActivity());
                pd.setMessage("Please wait...");
                pd.show();

                NotificationSendService notificationsService = new NotificationSendService();
                notificationsService.receiverId = contact.contactId;
                notificationsService.messageTitle = title;
                notificationsService.message = message;
                notificationsService.execute(AppModelLocator.getInstance().persistentCookieStore);
                notificationsService.onResultHandler(new JSONProvider() {
                    @Override
                    public void onReceiveJSONData(JSONObject jsonObject) {
                        pd.dismiss();
                        // A reply without an integer success key throws and is ignored here: the
                        // dialog is already closed and the screen stays open.
                        try {
                            int successResult = jsonObject.getInt("success");

                            if (successResult == 408) {
                                logOut();
                            } else {
                                ((MessageSendActivity)getActivity()).destroyActivity();
                            }
                        } catch (JSONException e) {

                        }
                    }

                    // A failed request only closes the dialog, leaving the typed text in place for
                    // another try.
                    @Override
                    public void onFailJSONData(String result) {
                        pd.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Finishes the activity; the fragment's reply handler reaches it through getActivity() after a
     * send.
     */
    public void destroyActivity()
    {
        finish();
    }
}
