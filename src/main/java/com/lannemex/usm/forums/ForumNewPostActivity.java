/*
 * Collects a title and a comment for a new forum thread and sends them with ForumPostSendService.
 * Whoever opens the activity sets the static title, mid and f_tid first; onCreate copies mid and
 * f_tid into the fragment and puts title on the action bar. The send item in the menu calls the
 * fragment's sendForumPost, which checks both fields, posts them with the shared cookie store and
 * closes the screen once the server answers.
 */
package com.lannemex.usm.forums;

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
import com.lannemex.usm.api.forum.ForumPostSendService;
import com.lannemex.usm.model.AppModelLocator;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumNewPostActivity extends BaseBarActivity {

    private PlaceholderFragment pf;

    /**
     * Written by the opener before the activity starts and read in onCreate; being static, each
     * value stays until the next writer replaces it.
     */
    public static String title = "";
    /**
     * Left as the empty string, no mid is sent with the post.
     */
    public static String mid = "";
    public static String f_tid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_post_sent);

        // The fragment, new or restored after a rotation, is given mid and f_tid on each
        // creation of the screen.
        if (savedInstanceState == null) {
            pf = new PlaceholderFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, pf)
                    .commit();
        } else {
            pf = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
        pf.mid = mid;
        pf.f_tid = f_tid;

        //Set Bar title
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.forum_post_sent, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any other item, the Up arrow included, closes the screen without sending.
        if (item.getItemId() == R.id.action_forum_post_send) {

            //SEND FORUM POST
            pf.sendForumPost();

        } else {

            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends BaseFragment {

        private EditText editTextTitle;
        private EditText editTextComment;

        private ProgressDialog pd;

        /**
         * Set by the activity right after the fragment is created or found, and read only when
         * sending.
         */
        public String mid;
        public String f_tid;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_forum_post_sent, container, false);

            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            //Find input fields
            editTextTitle = (EditText) getActivity().findViewById(R.id.fragment_forum_post_send_et_title);
            // Looked up through the activity, which works because the fragment's view is attached
            // to it by the time onActivityCreated runs.
            editTextComment = (EditText) getActivity().findViewById(R.id.fragment_forum_post_send_et_comment);
        }


        public void sendForumPost() {

            // Title is checked before comment, so only one message shows at a time; text made only
            // of spaces has a length above zero and passes.
            if (editTextTitle.getText().toString().length() < 1) {

                //Required Title
                showMessage("Title is required.");

            } else if (editTextComment.getText().toString().length() < 1) {

                //Required comment
                showMessage("Comment is required.");

            } else {

                //Send forum post
                pd = new ProgressDialog(getActivity());
                pd.setMessage("Please wait...");
                pd.show();

                ForumPostSendService service = new ForumPostSendService();
                // New threads send top "1", where replies in ForumPostDetailActivity send "0"
                // together with a thread_pid.
                service.top = "1";
                service.post_title = editTextTitle.getText().toString();
                service.post = editTextComment.getText().toString();
                service.ftid = f_tid;
                // With mid still the empty string, the service's mid is left unset.
                if (!mid.equals("")) {
                    service.mid = mid;
                }
                service.execute(AppModelLocator.getInstance().persistentCookieStore);
                service.onResultHandler(new JSONProvider() {
                    @Override
                    public void onReceiveJSONData(JSONObject json) {

                        pd.dismiss();

                        try {

                            if (json.getInt("success") == 408) {
                                logOut();
                            } else if (getActivity() != null) {
                                // Any success value other than 408 counts as sent and closes the
                                // screen, unless the user has left it already.
                                getActivity().finish();
                            }

                        } catch (JSONException e) {
                            // A reply lacking "success" lands here; the typed text stays so the
                            // user can send again.
                            showMessage("We could not submit your post, please try again.");
                        }
                    }

                    @Override
                    public void onFailJSONData(String msg) {
                        pd.dismiss();
                        // The title and comment stay in their fields, so a retry is just another
                        // tap on send.
                        showMessage("We could not submit your post, please try again.");
                    }
                });

            }

        }
    }
}
