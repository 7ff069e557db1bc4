/*
 * Shows the list of forums fetched from the server and opens the one the user taps.
 * onActivityCreated wires the list's click handler and calls loadForums, which asks ForumService
 * for the topics with the shared cookie store, rebuilds forumList and the adapter from the reply,
 * and keeps the reply's "mid" in moduleId. A click hands its choice to AskNatalieActivity or
 * ForumDetailActivity by writing their static fields, then starts that activity, so those fields
 * must all be set before startActivity. The menu's refresh item reruns the same load.
 */
package com.lannemex.usm.forums;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.forum.ForumService;
import com.lannemex.usm.forums.asknatalie.AskNatalieActivity;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Forum;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumFragment extends BaseFragment {

    private ProgressDialog pd;
    private ListView listView;

    /**
     * Replaced as a whole by each successful load; click positions index it correctly because the
     * adapter is built from this same list.
     */
    private List<Forum> forumList;
    private ForumAdapter forumAdapter;
    /**
     * The "mid" of the last successful load, null until then, used in the Modules forum URL.
     */
    private String moduleId;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_forum, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Enable options menu
        setHasOptionsMenu(true);

        // ListView
        listView = (ListView) getActivity().findViewById(R.id.fragment_forum_list_view);
        // Rows exist only once an adapter is set, so a click can only happen after forumList holds
        // parsed topics.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Forum forum = forumList.get(position);
                // Forums are told apart only by the exact, case-sensitive "name" text the server
                // sent.
                if (forum.title.equals("Ask Natalie")) {

                    //Load Ask Natalie
                    AskNatalieActivity.ftid = "";
                    AskNatalieActivity.ftid = forum.ftid;

                    Intent intent = new Intent(getActivity(), AskNatalieActivity.class);
                    startActivity(intent);


                } else {

                    //Load other forums
                    ForumDetailActivity.moduleNeed = false;
                    // These statics outlive any earlier click, so the flags and ids are cleared
                    // first and only the matching branch below sets its own again.
                    ForumDetailActivity.findMyActPartnerNeed = false;
                    ForumDetailActivity.hideHeaderView = false;
                    ForumDetailActivity.areaOfLifeGoalId = null;
                    ForumDetailActivity.moduleId = null;

                    //Set default for load next page
                    ForumDetailActivity.pageNum = 1;

                    // A name with no branch below still opens ForumDetailActivity with the cleared
                    // fields, but forumType, ftid, navItemTitle and forumURL keep the values of
                    // the previous click.
                    if (forum.title.equals("Modules")) {

                        ForumDetailActivity.forumType = "1";
                        ForumDetailActivity.ftid = forum.ftid;
                        ForumDetailActivity.hideHeaderView = false;
                        ForumDetailActivity.moduleNeed = true;
                        ForumDetailActivity.moduleId = moduleId;
                        ForumDetailActivity.navItemTitle = "Module " + AppModelLocator.getInstance().activeModule.moduleNumber  +" posts";
                        // This replaces the value set two lines up, so
                        // ForumDetailActivity.moduleId holds the active module's id while the URL
                        // below still uses the mid from the last load.
                        ForumDetailActivity.moduleId = AppModelLocator.getInstance().activeModule.moduleId;
                        // With mid "5" and pageNum just reset to 1, the URL is
                        // "/forum-topic-page/id/1/mid/5/page/1".
                        ForumDetailActivity.forumURL = "/forum-topic-page/id/1/mid/" + moduleId + "/page/" + ForumDetailActivity.pageNum;

                    } else if (forum.title.equals("Find My Accountability Partner")) {
                        ForumDetailActivity.forumType = "3";
                        ForumDetailActivity.ftid = forum.ftid;
                        ForumDetailActivity.hideHeaderView = false;
                        ForumDetailActivity.findMyActPartnerNeed = true;
                        ForumDetailActivity.navItemTitle = "All posts";
                        ForumDetailActivity.areaOfLifeGoalId = "0";
                        // The path uses the fixed ids 2 and 0, not forum.ftid, giving
                        // "/forum-topic-page/id/2/mid/0/page/1".
                        ForumDetailActivity.forumURL = "/forum-topic-page/id/2/mid/0/page/" + ForumDetailActivity.pageNum;

                    } else if (forum.title.equals("LOA Lounge")) {

                        ForumDetailActivity.forumType = "4";
                        ForumDetailActivity.ftid = forum.ftid;
                        ForumDetailActivity.navItemTitle = "LOA Lounge Posts";
                        // The remaining forums share one URL form keyed by the topic's ftid; for
                        // ftid "12" it is "/forum-topic-page/id/12/page/1".
                        ForumDetailActivity.forumURL = "/forum-topic-page/id/" + forum.ftid + "/page/" + ForumDetailActivity.pageNum;

                    } else if (forum.title.equals("Technical Support")) {

                        ForumDetailActivity.forumType = "5";
                        ForumDetailActivity.ftid = forum.ftid;
                        ForumDetailActivity.navItemTitle = "Technical Support";
                        ForumDetailActivity.forumURL = "/forum-topic-page/id/" + forum.ftid + "/page/" + ForumDetailActivity.pageNum;

                    } else if (forum.title.equals("Graduates")) {

                        ForumDetailActivity.forumType = "6";
                        ForumDetailActivity.ftid = forum.ftid;
                        ForumDetailActivity.navItemTitle = "Graduates";
                        ForumDetailActivity.forumURL = "/forum-topic-page/id/" + forum.ftid + "/page/" + ForumDetailActivity.pageNum;

                    } else if (forum.title.equals("Wins")) {

                        ForumDetailActivity.forumType = "7";
                        ForumDetailActivity.ftid = forum.ftid;
                        ForumDetailActivity.navItemTitle = "Wins";
                        ForumDetailActivity.forumURL = "/forum-topic-page/id/" + forum.ftid + "/page/" + ForumDetailActivity.pageNum;

                    }

                    // The Intent carries no extras; the statics written above are the only setup
                    // passed along.
                    Intent intent = new Intent(getActivity(), ForumDetailActivity.class);
                    startActivity(intent);
                }
            }
        });

        //Get all forums
        loadForums();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.forums, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items return false so the host activity can still handle them.
        if (item.getItemId() == R.id.action_refresh_forum) {
            loadForums();
            return true;
        }
        return false;
    }

    /**
     * Each call shows a new dialog and sends a fresh request; a successful reply replaces the
     * whole list rather than merging with old rows.
     */
    private void loadForums() {
        pd = new ProgressDialog(getActivity());
        pd.setMessage("Please wait...");
        pd.show();

        ForumService service = new ForumService();
        service.execute(AppModelLocator.getInstance().persistentCookieStore);
        service.onResultHandler(new JSONProvider() {
            @Override
            public void onReceiveJSONData(JSONObject json) {

                pd.dismiss();

                try {

                    // A code of 408 ends the session through logOut and leaves the list as it was;
                    // a reply lacking "success", "mid" or "topics" throws and is caught below with
                    // no change.
                    if (json.getInt("success") == 408) {
                        logOut();
                    } else {
                        moduleId = json.getString("mid");
                        // Topics are gathered in a new list so the shown list is swapped only
                        // after every topic has parsed.
                        List<Forum> topics = new ArrayList<Forum>();
                        JSONArray topicsArray = json.getJSONArray("topics");
                        int topicsArrayLength = topicsArray.length();
                        for (int i=0;i < topicsArrayLength;i++) {
                            JSONObject topic = topicsArray.getJSONObject(i);
                            Forum forum = new Forum();
                            // Every field is read with getString, so a topic missing any key
                            // throws and neither forumList nor the adapter is replaced.
                            forum.title = topic.getString("name");
                            forum.imageURL = topic.getString("topic_icon");
                            forum.ftid = topic.getString("ftid");
                            forum.description = topic.getString("descr");
                            forum.question = topic.getString("question");
                            topics.add(forum);
                        }

                        // The reply can arrive after the fragment has left its activity; the
                        // parsed topics are then dropped, though moduleId was already updated.
                        if (getActivity() != null) {
                            forumList = topics;
                            forumAdapter = new ForumAdapter(getActivity(), R.layout.forum_item, forumList);
                            listView.setAdapter(forumAdapter);
                        }
                    }

                } catch (JSONException e1) {
                }
            }

            @Override
            public void onFailJSONData(String msg) {
                // On failure only the dialog closes; any list already shown stays.
                pd.dismiss();
            }
        });
    }
}
