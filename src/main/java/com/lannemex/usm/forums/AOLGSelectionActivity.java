/*
 * Lets the user pick an Area of Life Goal from a list fetched from the server and hands the choice
 * back through a local broadcast. The activity hosts one PlaceholderFragment, whose loadModules
 * runs AOLGSelectionService with the shared cookie store, turns the goals array into AreaOfGoal
 * objects and binds them through AOLGAdapter. Tapping a row broadcasts that goal under the action
 * and extra key "selected_aog_object", which the fragment in ForumDetailActivity registers for,
 * then closes this screen. The refresh menu item runs the load again.
 */
package com.lannemex.usm.forums;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.forum.AOLGSelectionService;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.AreaOfGoal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AOLGSelectionActivity extends BaseBarActivity {

    private PlaceholderFragment pf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_module_selection);
		
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy; the restored one is looked up instead.
		if (savedInstanceState == null) {
			pf = new PlaceholderFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, pf).commit();
		} else {
			pf = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}

        getSupportActionBar().setTitle("Select Area of Life Goal");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.module_selection, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh item reruns the load; any other item, including the home-up arrow, closes
        // the screen.
        if (item.getItemId() == R.id.action_refresh_module_selection) {
            pf.loadModules();
            return true;
        }
        finish();
        return super.onOptionsItemSelected(item);
    }
	
	public static class PlaceholderFragment extends BaseFragment {
			
		/**
		 * Set only by a successful load; the click handler reads it by row position, and the
		 * positions match because the adapter is built over this same list.
		 */
		private List<AreaOfGoal> goalList;
		private ListView lv = null;
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	        					        	
			return inflater.inflate(R.layout.fragment_module_selection, container, false);
	    }
		
		/**
		 * Runs once the activity's view exists, so the list view can be found in the activity
		 * layout; it wires the click handler and then starts the first load.
		 */
		public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
			lv = (ListView) getActivity().findViewById(R.id.fragment_module_selection_list_view);	        
	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					AreaOfGoal goal = goalList.get(position);
					// The action and the extra key are the same string, matching the IntentFilter
					// that the ForumDetailActivity fragment registers.
					Intent i = new Intent("selected_aog_object");
					i.putExtra("selected_aog_object", goal);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
					// The picker closes once the goal is sent, returning to the screen that opened
					// it.
					getActivity().finish();
				}
	        	
	        });
			
			loadModules();
		}
		
		/**
		 * Shows a progress dialog, starts the request, then attaches the result handler; both the
		 * success and the failure callback dismiss the dialog.
		 */
		public void loadModules() {
	    	
	    	pd = new ProgressDialog(getActivity());
			pd.setMessage("Please wait...");
			pd.show();
	    	
			AOLGSelectionService service = new AOLGSelectionService();
			service.execute(AppModelLocator.getInstance().persistentCookieStore);
			service.onResultHandler(new JSONProvider(){

				@Override
				public void onReceiveJSONData(JSONObject json) {
					pd.dismiss();
									
					try {																									
						int success = json.getInt("success");
						
						// A success value of 408 calls logOut instead of showing a list.
						if(success == 408){
							
							logOut();
							
						}else if (getActivity() != null){
							
							// A fresh list is built on each load. The click handler reads this
							// field, so it is set only once every goal is read, with the adapter.
							List<AreaOfGoal> list = new ArrayList<AreaOfGoal>();
							JSONArray goals = json.getJSONArray("goals");
							int count = goals.length();
							
							for (int i = 0; i < count; i++) {
								
								JSONObject item = goals.getJSONObject(i);
								AreaOfGoal model = new AreaOfGoal();
								model.eid = item.getString("eid");
								model.topic = item.getString("topic");
								
								list.add(model);																
							}
							goalList = list;
							lv.setAdapter(new AOLGAdapter(getActivity(), R.layout.module_selection_item, goalList));						
							
						}																		
					} catch (JSONException e) {
						// do nothing
					}
				}

				@Override
				public void onFailJSONData(String errorReason) {
					pd.dismiss();
					showMessage("We could not load your Area of Life Goal list, please try refresh icon.");
				}	        	
			});
	    }
	}
}
