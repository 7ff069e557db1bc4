/*
 * Shows one forum thread's posts and lets the user reply to it, either plainly or quoting another
 * post. The activity reads the serialized ForumPost and the forum's ftid from the Intent extras
 * and hands both to its fragment. The fragment's loadPost fetches the thread with
 * ForumPostDetailService, parses each post with its videos and reactions, and rebuilds the list
 * adapter, whose callbacks offer quoting and video playback. Sending goes through
 * ForumPostSendService and reloads the thread when the server answers. The static
 * screenNameActive, refreshed by each load, decides whether sending is allowed at all.
 */
package com.lannemex.usm.forums;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.forum.ForumPostDetailService;
import com.lannemex.usm.api.forum.ForumPostSendService;
import com.lannemex.usm.helper.Helper;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.ForumDetail;
import com.lannemex.usm.model.ForumPost;
import com.lannemex.usm.model.ForumPostReaction;
import com.lannemex.usm.model.ForumPostReactionObject;
import com.lannemex.usm.model.ForumPostVideo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumPostDetailActivity extends BaseBarActivity {

    /**
     * Extra key for the forum's ftid string, passed on as the ftid of every reply.
     */
    public static final String EXT_FT_ID = "ext_forum_ftid";

    /**
     * Extra key for the serialized ForumPost shown here; its fp_id selects the thread to load and
     * its post_title titles the bar.
     */
    public static final String EXT_FORUM_MESSAGE = "ext_forum_message";
    private PlaceholderFragment pf;

    private ForumPost forumPost;
    private String ftid;

    /**
     * Holds the server's "screenNameSet" from the last load, and 0 blocks replies. It starts at 0
     * and is static, so its value is shared by every instance and carries over to the next thread
     * opened.
     */
    private static int screenNameActive = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_message);

        //region (Ext VALUES)
        Bundle bundle = getIntent().getExtras();
        if (bundle!= null) {
            forumPost = (ForumPost) bundle.getSerializable(EXT_FORUM_MESSAGE);
            ftid = bundle.getString(EXT_FT_ID);
            getSupportActionBar().setTitle(forumPost.post_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        //endregion

        if (savedInstanceState == null) {
            pf = new PlaceholderFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, pf)
                    .commit();
        } else {
            pf = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
        // These are plain fields rather than fragment arguments, so they are set again here after
        // a rotation restore as well.
        pf.forumPost = forumPost;
        pf.ftid = ftid;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.forum_message, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Refresh reloads the thread; any other item, Up included, closes the screen.
        if (item.getItemId() == R.id.action_refresh_forum_detail_post) {

            //load forum
            pf.loadPost();

        } else {

            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends BaseFragment {

        public ForumPost forumPost;
        public String ftid;

        /**
         * Rebuilt by every successful load and backing the current adapter.
         */
        private List<ForumDetail> forumDetailList;

        private Button btnSend;

        private ProgressDialog pd;
        private EditText editText;
        private ListView listView;

        private ForumPostDetailAdapter forumPostDetailAdapter;

        /**
         * True only after the user answers "Yes" to the quote dialog and until the box is emptied,
         * the screen resumes or the thread reloads; it decides whether a send is a quote or a
         * plain reply.
         */
        private boolean isReplyQuote;
        /**
         * Post id from the last quote request, replaced even when the user answers "No"; it is
         * sent only while isReplyQuote is true.
         */
        private String thread_id = "";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_forum_message, container, false);

            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            listView = (ListView) getActivity().findViewById(R.id.fragment_forum_not_detail_lv);

            //LISTENER FOR EDITTEXT
            editText = (EditText) getActivity().findViewById(R.id.fragment_forum_not_detail_et);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Emptying the box, by deleting or clearing the text, cancels a pending quote;
                    // editing the quoted text keeps it.
                    if (s.length() == 0) {
                        isReplyQuote = false;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            //LISTENER FOR BUTTON
            btnSend = (Button) getActivity().findViewById(R.id.fragment_forum_not_detail_btn);
            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String comment = editText.getText().toString();

                    // An empty box only hides the keyboard and nothing is sent; text of only
                    // spaces counts as a comment.
                    if (comment.length() < 1) {

                        //Need to comment
                        hideKeyboard(editText);

                    } else {

                        //Send comment
                        sendMessageByTitleAndMessage("", comment);

                    }
                }
            });

            //Load Comments
            loadPost();
        }


        @Override
        public void onResume() {
            super.onResume();
            // Coming back to the screen, for example from a played video, drops a pending quote,
            // so the next send is a plain reply even if the quoted text is still in the box.
            isReplyQuote = false;
        }

        public void loadPost() {

            // A reload also drops any pending quote, and each call replaces the dialog field with
            // a new one.
            isReplyQuote = false;

            pd = new ProgressDialog(getActivity());
            pd.setMessage("Please wait...");
            pd.show();

            ForumPostDetailService service = new ForumPostDetailService();
            // forumPost must have come from the extras, since its fp_id names the thread to fetch.
            service.postId = forumPost.fp_id;
            service.execute(AppModelLocator.getInstance().persistentCookieStore);
            service.onResultHandler(new JSONProvider() {
                @Override
                public void onReceiveJSONData(JSONObject json) {

                    pd.dismiss();

                    try {

                        // A code of 408 logs out; a reply missing "success", or any field read
                        // below with getString or getJSONArray, throws and is caught below,
                        // leaving the old list and adapter in place.
                        if (json.getInt("success") == 408) {
                            logOut();
                        } else if (getActivity() != null) {

                            // Read before the posts, so it is updated even if a later post fails
                            // to parse.
                            screenNameActive = json.getInt("screenNameSet");

                            forumDetailList = new ArrayList<ForumDetail>();
                            JSONArray postArray = json.getJSONArray("posts");
                            int postsArrayLength = postArray.length();
                            for (int i=0;i < postsArrayLength;i++) {
                                JSONObject post = postArray.getJSONObject(i);
                                ForumDetail forumDetail = new ForumDetail();
                                forumDetail.f_pid = post.getString("fpid");
                                forumDetail.userId = post.getString("uid");
                                forumDetail.date = post.getString("date");
                                forumDetail.nick_name = post.getString("nick_name");
                                forumDetail.thumbURL = post.getString("thumb_url");
                                forumDetail.post = post.getString("post");
                                //parse videos
                                forumDetail.videos = new ArrayList<ForumPostVideo>();
                                // Every post must carry "videos" and "reactions" arrays, even
                                // empty ones, or getJSONArray throws and the whole load is
                                // dropped.
                                JSONArray videoArray = post.getJSONArray("videos");
                                int videoCount = videoArray.length();
                                for (int j=0;j < videoCount;j++) {
                                    JSONObject vid = videoArray.getJSONObject(j);
                                    ForumPostVideo videoObj = new ForumPostVideo();
                                    videoObj.video_url = vid.getString("video_url");
                                    videoObj.thumb_url = vid.getString("thumb_url");
                                    forumDetail.videos.add(videoObj);
                                }
                                //parse reactions
                                forumDetail.reaction = new ForumPostReactionObject();
                                // Gives the reaction holder the same post id as the post it
                                // belongs to.
                                forumDetail.reaction.f_pid = forumDetail.f_pid;
                                JSONArray reactionArray = post.getJSONArray("reactions");
                                int reactionCount = reactionArray.length();
                                for (int j2=0;j2 < reactionCount;j2++) {
                                    JSONObject reaction = reactionArray.getJSONObject(j2);
                                    ForumPostReaction r = new ForumPostReaction();
                                    r.reaction_id = reaction.getString("reaction_id");
                                    // Counts stay as the strings the server sent.
                                    r.total_reactions = reaction.getString("total_reactions");
                                    forumDetail.reaction.reactions.add(r);
                                }

                                forumDetailList.add(forumDetail);

                            } //end for

                            forumPostDetailAdapter = new ForumPostDetailAdapter(getActivity(), R.layout.forum_detail_item, forumDetailList);
                            // A new adapter, and with it a new handler, is made on each load; the
                            // handler works on this fragment's editText and quote fields.
                            forumPostDetailAdapter.setOnReceiveQuoteMessageHandler(new OnReceiveQuote() {
                                @Override
                                public void onReceiveQuoteMessage(final String message, final String quote_thread_id) {

                                    // Stored before the dialog opens, so it changes even when the
                                    // user then answers "No".
                                    thread_id = quote_thread_id;

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage("Quote this comment in your reply?");
                                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            isReplyQuote = false;
                                        }
                                    });
                                    // The flag is set before setText. If the quoted message is
                                    // empty, onTextChanged sees an empty box and clears the flag again.
                                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //Set quote for quoting
                                            isReplyQuote = true;
                                            //Set text for editText
                                            editText.setText(message);
                                        }
                                    });
                                    builder.show();
                                }

                                @Override
                                public void onTapVideoButton(final ArrayList<ForumPostVideo> videos) {

                                    final ForumPostVideoAdapter adapter = new ForumPostVideoAdapter(getActivity(), R.layout.forum_post_video_item, videos);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                            .setTitle("Select Video to Play")
                                            .setCancelable(true)
                                            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int item) {
                                                    // item is the tapped row, which matches an index
                                                    // into videos because the dialog's adapter is built
                                                    // from the same list.
                                                    ForumPostVideo currVideo = videos.get(item);

                                                    //Open video to play
                                                    if (Helper.isValidURL(currVideo.video_url)) {
                                                        Helper.playMP4Video(currVideo.video_url, getContext());
                                                    }
                                                }
                                            })
                                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                            });
                            listView.setAdapter(forumPostDetailAdapter);

                            // Brings the last post of the list into view after each load.
                            scrollMyListViewToBottom();
                        }

                    } catch (JSONException e1) {
                    }

                }

                @Override
                public void onFailJSONData(String msg) {
                    pd.dismiss();
                }
            });
        }

        private void sendMessageByTitleAndMessage(String title, String comment) {

            // Until a load has reported a set screen name, this is 0 or the value from the
            // previous thread, and a send shows a warning instead.
            if (screenNameActive == 0) {

                showAlertCancelable(getString(R.string.warning_screenname_not_set));

            } else {

                pd = new ProgressDialog(getActivity());
                pd.setMessage("Please wait...");
                pd.show();

                ForumPostSendService service = new ForumPostSendService();
                service.ftid = ftid;
                // Replies send top "0" and name the thread by the post's fp_id, where a new thread
                // from ForumNewPostActivity sends "1".
                service.top = "0";
                service.thread_pid = forumPost.fp_id;
                service.post_title = title;
                service.post = comment;


                // mid is sent only when the post has one.
                if (forumPost.mid!= null) {
                    service.mid = forumPost.mid;
                }

                // A quote sends the quoted post's id in quote; a plain reply sends the thread
                // post's fp_id in reply. Only one of the two is set.
                if (isReplyQuote) {

                    service.quote = thread_id;

                } else {

                    service.reply = forumPost.fp_id;
                }

                service.execute(AppModelLocator.getInstance().persistentCookieStore);
                service.onResultHandler(new JSONProvider() {
                    @Override
                    public void onReceiveJSONData(JSONObject json) {

                        pd.dismiss();
                        // Nothing more is done once the user has left the screen.
                        if (getActivity() == null) {
                            return;
                        }

                        //reset the comment text
                        hideKeyboard(editText);
                        // Clearing the box also fires onTextChanged with empty text, which clears
                        // isReplyQuote; this runs before the success code is read, so even a 408
                        // reply empties the box.
                        editText.setText("");

                        try {

                            if (json.getInt("success") == 408) {
                                logOut();
                            } else {
                                // Reloading brings the new reply into the list by rebuilding the
                                // list and adapter.
                                loadPost();
                            }

                        } catch (JSONException e) {

                        }
                    }

                    @Override
                    public void onFailJSONData(String msg) {
                        // On failure the typed text and any pending quote stay, so another tap
                        // sends them again.
                        pd.dismiss();
                    }
                });
            }
        }

        private void scrollMyListViewToBottom() {
            // Posted so it runs after the list has taken the new adapter; with 3 posts it selects
            // position 2.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    // Select the last row so it will scroll into view...
                    listView.setSelection(forumPostDetailAdapter.getCount() - 1);
                }
            });
        }

    }
}
