/*
 * Shows one page of forum threads and lets the user page through them, filter by module or Area of
 * Life Goal, open a thread or start a new post. Callers set the public static fields before
 * starting the activity; onCreate copies some into the hosted PlaceholderFragment, and the
 * fragment reads and writes the rest directly. Each load sends ForumPostService to forumUrl, works
 * out the page count from total and page_limit, records screenNameSet and binds the threads
 * through ForumDetailAdapter. Picks made in ModuleSelectionActivity or AOLGSelectionActivity come
 * back as local broadcasts that reset to page one and reload.
 */
package com.lannemex.usm.forums;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.forum.ForumPostService;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.AreaOfGoal;
import com.lannemex.usm.model.ForumPost;
import com.lannemex.usm.modules.ModuleSelectionActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumDetailActivity extends BaseBarActivity {
	
	private PlaceholderFragment pf;
	
	/**
	 * Static fields are shared across instances and read by the fragment directly, so callers set
	 * them before starting the activity; the fragment also changes moduleId, areaOfLifeGoalId and
	 * pageNum.
	 */
	public static String ftid;
	public static String forumType;
	public static String forumURL;
	public static String navItemTitle;
	public static String areaOfLifeGoalId;
	public static String moduleId;
	public static int pageNum;
	/**
	 * Set from screenNameSet in each posts response; goToComposeActivity opens the compose screen
	 * only when it is 1, and until the first response it keeps its previous value, starting at 0.
	 */
	private static int screenNameActive;
    public static boolean moduleNeed;
    public static boolean hideHeaderView;
	public static boolean findMyActPartnerNeed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum_detail);
		
		// Static values are copied into the fragment on every creation, so a fragment restored
		// after a rotation is given them again.
		if (savedInstanceState == null) {
			pf = new PlaceholderFragment();

			getSupportFragmentManager().beginTransaction().add(R.id.container, pf).commit();
		} else {
			pf = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
		// forumUrl is only the first URL: setUpURL rebuilds it from forumType and pageNum on
		// refresh, paging and each selection.
		pf.forumUrl = forumURL;
		pf.forumId = ftid;
        pf.moduleNeeded = moduleNeed;
		pf.findMyPartnerNeeded = findMyActPartnerNeed;

		getSupportActionBar().setTitle(navItemTitle);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.forum_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every branch reaches the super call; any item other than compose and refresh, such as
        // the home-up arrow, closes the screen.
        if (id == R.id.action_ask_new_question_forum) {
        	goToComposeActivity();
        	        	
        }else if(id == R.id.action_refresh_forum_message){
        	pf.refreshForumPost();
        }else{
			finish();
		}

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Resets the ForumNewPostActivity statics, then sets them by forum type: type 1 passes
     * moduleId as mid, type 3 passes areaOfLifeGoalId, type 5 keeps mid empty and changes the
     * title, and other types keep the reset values. For example forumType "3" with
     * areaOfLifeGoalId "12" gives mid "12" and the title "New Post".
     */
    private void goToComposeActivity(){
    	
    	ForumNewPostActivity.mid = "";
    	ForumNewPostActivity.f_tid = "";
        ForumNewPostActivity.title = "New Post";
	
    	ForumNewPostActivity.f_tid = ftid;
    	
    	// forumType must hold a decimal integer, or parseInt throws NumberFormatException.
    	int fType = Integer.parseInt(forumType); 
    	
    	switch (fType) {
		case 1:
			ForumNewPostActivity.mid = moduleId;
			break;
			
		case 3:
			ForumNewPostActivity.mid = areaOfLifeGoalId;
			break;
			
		case 5:
			ForumNewPostActivity.title = "Technical Support Post";
			break;		
		}
    	// Compose opens only when the last response reported a screen name; otherwise a cancelable
    	// alert explains why.
    	if (screenNameActive == 1) {
	    	Intent i = new Intent(this, ForumNewPostActivity.class);
	    	startActivity(i);
    	}else{
    		showAlertCancelable(getString(R.string.warning_screenname_not_set));
    	}
    }
	
	public static class PlaceholderFragment extends BaseFragment {
		
		private List<ForumPost> forumPostList;
		/**
		 * Replaced by each response; the next button compares pageNum against it, so before the
		 * first response next does nothing.
		 */
		private int totalAvailablePage = 0;
		private ProgressDialog pd;
		private TextView tvPaginationLabel;
		private ListView listView;
		public String forumUrl,forumId;

        public boolean moduleNeeded;
		public boolean findMyPartnerNeeded;
		
		/**
		 * Handles a module picked in ModuleSelectionActivity: stores its id in the static
		 * moduleId, retitles the action bar, and reloads page one with a rebuilt URL.
		 */
		private BroadcastReceiver moduleReceiver = new BroadcastReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extra = intent.getExtras();
				com.lannemex.usm.model.Module module = (com.lannemex.usm.model.Module) extra.getSerializable("selected_module_object");
                moduleId = module.moduleId;
                String title = "Module " + module.moduleNumber + " posts";
				((ForumDetailActivity) getActivity()).getSupportActionBar().setTitle(title);
				pageNum = 1;
                setUpURL();
				cleanForumPost();
			}
		};

        /**
         * The same flow for a goal from AOLGSelectionActivity: its eid becomes areaOfLifeGoalId,
         * which setUpURL uses when forumType is "3".
         */
        private BroadcastReceiver goalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extra = intent.getExtras();
                AreaOfGoal goal = (AreaOfGoal) extra.getSerializable("selected_aog_object");
                areaOfLifeGoalId = goal.eid;
                String title = goal.topic;
                ((ForumDetailActivity) getActivity()).getSupportActionBar().setTitle(title);
                pageNum = 1;
                setUpURL();
                cleanForumPost();
            }
        };		
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	        					        	
			return inflater.inflate(R.layout.fragment_forum_detail, container, false);
	    }
		
		/**
		 * Both receivers stay registered until onDestroy, so a pick broadcast while a selection
		 * screen is on top still reaches this fragment.
		 */
		public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(moduleReceiver, new IntentFilter("selected_module_object"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(goalReceiver, new IntentFilter("selected_aog_object"));
            final TextView tvHeader = (TextView) getActivity().findViewById(R.id.fragment_forum_detail_tv);
            final LinearLayout llModuleView = (LinearLayout) getActivity().findViewById(R.id.fragment_forum_detail_ll);
            llModuleView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The header row opens the module picker when moduleNeeded is set and the goal
                    // picker otherwise; the ModuleSelectionActivity flag is set before that
                    // activity starts.
                    if (moduleNeeded) {
                        ModuleSelectionActivity.showingFromForum = true;
                        Intent intent = new Intent(getActivity(), ModuleSelectionActivity.class);
                        getActivity().startActivity(intent);
                    } else{
                        Intent intent = new Intent(getActivity(), AOLGSelectionActivity.class);
                        getActivity().startActivity(intent);
                    }
                }
            });

            // moduleNeeded wins when both flags are set; with neither, the header row is hidden.
            if (moduleNeeded) {
                llModuleView.setVisibility(View.VISIBLE);
                tvHeader.setText("Select Module");
            } else if (findMyPartnerNeeded) {
                llModuleView.setVisibility(View.VISIBLE);
                tvHeader.setText("Select Area of Life Goal");
            }
            else {
                llModuleView.setVisibility(View.GONE);
            }

	        listView = (ListView) getActivity().findViewById(R.id.fragment_forum_detail_lv);
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// The position indexes forumPostList, the same list setupAdapter bound, so the
					// row and the post match.
					ForumPost fp = forumPostList.get(position);
					
					Intent intent = new Intent(getActivity(), ForumPostDetailActivity.class);
					intent.putExtra("ext_forum_message", fp);
					intent.putExtra("ext_forum_ftid", forumId);
					startActivity(intent);
				}	        	
	        });

            final Button btnPrevious = (Button)getActivity().findViewById(R.id.btn_load_previous);
            btnPrevious.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Paging stays within 1 to totalAvailablePage, and each step rebuilds the URL
                    // for the new page before loading it.
                    if (pageNum > 1) {
                        pageNum--;
                        setUpURL();
                        loadForumPostFromServer();
                    }
                }
            });

            final Button btnNext = (Button)getActivity().findViewById(R.id.btn_load_next);
            btnNext.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (pageNum < totalAvailablePage) {
                        pageNum++;
                        setUpURL();
                        loadForumPostFromServer();
                    }
                }
            });
	        tvPaginationLabel = (TextView) getActivity().findViewById(R.id.forum_pagination_label);
	        // This first load uses the forumUrl the activity copied in, not one from setUpURL.
	        cleanForumPost();
		}		

        @Override
        public void onResume() {
            super.onResume();
        }

		@Override
	    public void onDestroy() {	        
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(moduleReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(goalReceiver);
	        super.onDestroy();
	    }
		
		/**
		 * Resets to page one; the label shows 0/0 until the response updates it.
		 */
		public void refreshForumPost(){
			tvPaginationLabel.setText("0/0");
			pageNum = 1;
            setUpURL();
			cleanForumPost();
		}		
				
		private void cleanForumPost(){
			loadForumPostFromServer();
		}

		private void updatePaginationLabel(){
			tvPaginationLabel.setText(pageNum + "/" + totalAvailablePage);
		}
		
		/**
		 * Makes a new progress dialog for each call and requests forumUrl with the shared cookie
		 * store; the handler replaces the page count, the screen-name flag and the list.
		 */
		private void loadForumPostFromServer(){
			
			pd = new ProgressDialog(getActivity());
			pd.setMessage("Please wait...");
			pd.show();			
			
			ForumPostService service = new ForumPostService();
            service.url = forumUrl;
	        service.execute(AppModelLocator.getInstance().persistentCookieStore);
			service.onResultHandler(new JSONProvider(){

				@Override
				public void onReceiveJSONData(JSONObject json) {
					
					try {
						// An IllegalStateException from dismiss is caught so the response is still
						// parsed.
						pd.dismiss();	
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}				
										
					try {																									
						int success = json.getInt("success");
						
						if(success == 408){							
							logOut();							
						}else{
							int total = json.getInt("total");
							int page_limit = json.getInt("page_limit");
							
							// The page count is total over page_limit rounded up: total 45 with
							// page_limit 20 gives 2 full pages and remainder 5, so 3 pages; total
							// 40 gives exactly 2, and total 0 gives 0.
							int remainder = total % page_limit;
							int fullPages = total / page_limit;
							
							totalAvailablePage = 0;
							
							if (remainder == 0) {
								totalAvailablePage = fullPages;							
							}else{
								totalAvailablePage =  fullPages + 1;
							}
							
							updatePaginationLabel();
							
							// Stored in the static field that goToComposeActivity checks.
							screenNameActive = json.getInt("screenNameSet");
							
							// Replaced on each page once every thread is read, with the adapter,
							// since the item click handler indexes into this list.
							List<ForumPost> posts = new ArrayList<ForumPost>();
							JSONArray threads = json.getJSONArray("threads");							
							int count = threads.length();
							
							for (int i = 0; i < count; i++) {
								
								JSONObject item = threads.getJSONObject(i);
								ForumPost model = new ForumPost();
								model.fp_id = item.getString("fpid");
								model.post_title = item.getString("post_title");
								model.nick_name = item.getString("nick_name");
								model.date_time = item.getString("date");
								model.u_id = item.getString("uid");
								model.mid = item.getString("mid");
								// The unread field takes the response's "new" key.
								model.unread = item.getString("new");
								model.replies = item.getString("replies");																
								
								posts.add(model);																
							}
							forumPostList = posts;
							setupAdapter(count);
														
						}																		
					} catch (JSONException e) {
						// do nothing
					}
				}

				@Override
				public void onFailJSONData(String errorReason) {
					try {
						pd.dismiss();	
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}				
				}	        	
			});
		}

		/**
		 * Builds a fresh ForumDetailAdapter over forumPostList for each page; a
		 * NullPointerException here is printed and the list view keeps its previous adapter.
		 */
		private void setupAdapter(int count){
			
				try {
					 ForumDetailAdapter adapter = new ForumDetailAdapter(getActivity(), R.layout.notification_item, forumPostList);		    	           
			    	 listView.setAdapter(adapter);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}		                              
                           
		}

        /**
         * Builds the relative URL from forumType and pageNum: "1" uses id 1 with moduleId, "3"
         * uses id 2 with areaOfLifeGoalId, and any other type uses ftid; for example type "3",
         * goal "7" and page 2 give /forum-topic-page/id/2/mid/7/page/2.
         */
        private void setUpURL() {
            if (forumType.equals("1")) {
                forumUrl = "/forum-topic-page/id/1/mid/" + moduleId + "/page/" + pageNum;
            } else if (forumType.equals("3")) {
                forumUrl = "/forum-topic-page/id/2/mid/" + areaOfLifeGoalId + "/page/" + pageNum;
            } else {
                forumUrl = "/forum-topic-page/id/" + ftid + "/page/" + pageNum;
            }
        }		
	}
}
