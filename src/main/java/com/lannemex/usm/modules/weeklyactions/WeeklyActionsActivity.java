/*
 * Shows the weekly actions of one module as a list fetched from the server, and lets the user add
 * one, open one for update, refresh, or delete one after confirming a long press. The activity
 * takes the Module from its intent extras and hands it to its fragment, which does all loading and
 * deleting. The fragment reloads on every resume, parses the reply into actionsList and binds a
 * new adapter over it. Row positions from clicks index straight into that list, and a delete
 * request is followed by the same reload.
 */
package com.lannemex.usm.modules.weeklyactions;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.weeklyactions.WeeklyActionsDeleteService;
import com.lannemex.usm.api.weeklyactions.WeeklyActionsService;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Module;
import com.lannemex.usm.model.WeeklyActions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeeklyActionsActivity extends BaseBarActivity {
	
	public static final String EXT_MODULE="ext_module";	
	
	/**
	 * Stays null when the launching intent has no extras; it is passed on to the fragment and to
	 * the add screen.
	 */
	public Module module;	
	
	private PlaceholderFragment pf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weekly_actions);		
		getSupportActionBar().setTitle("Weekly Actions");		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Bundle b = getIntent().getExtras();
		if(b!=null){
			this.module = (Module)b.getSerializable(EXT_MODULE);
		}
		
		// On first creation a new fragment is added; after recreation the fragment manager has
		// already restored it, so it is looked up in the container rather than added twice.
		if (savedInstanceState == null) {
			pf = new PlaceholderFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, pf).commit();
		} else {
			pf = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
		// The fragment reads the module from this field whenever it loads or deletes, so a new
		// or restored fragment is given it before it resumes.
		pf.module = this.module;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		getMenuInflater().inflate(R.menu.weekly_actions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		// Any item other than add and refresh, including the action bar's up arrow enabled in
		// onCreate, finishes the activity.
		switch(item.getItemId()){
			case R.id.action_add_new_weekly_action:{
				goNewWeeklyActions();
				break;
			}
			case R.id.action_refresh_weekly_action:{
				pf.loadWeeklyActionsList();
				break;
			}
			default:{
				finish();
				break;
			}
		}		
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Opens the add/update screen in add mode for this module; no weekly action is passed, since
	 * there is none yet.
	 */
	private void goNewWeeklyActions(){		
		Intent i = new Intent(this,WeeklyActionsAddUpdateActivity.class);
		i.putExtra(WeeklyActionsAddUpdateActivity.EXT_ADD_UPDATE, true);
		i.putExtra(WeeklyActionsAddUpdateActivity.EXT_MODULE, this.module);
		startActivity(i);
	}
	
	
	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends BaseFragment {		
		public Module module;
		private ListView lv;
		private List<WeeklyActions> actionsList;
		
		private WeeklyActionsAdapter wa;	
		
		private ProgressDialog pd;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_weekly_actions, container, false);						
			return rootView;
		}		
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			lv = (ListView)getActivity().findViewById(R.id.fragment_weekly_actions_lv);			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// Tapping a row opens the same add/update screen in update mode, carrying the
					// tapped action so its text and rating can be prefilled.
					final WeeklyActions weeklyActions = actionsList.get(position);
					Intent i = new Intent(getActivity(),WeeklyActionsAddUpdateActivity.class);
					i.putExtra(WeeklyActionsAddUpdateActivity.EXT_ADD_UPDATE, false);
					i.putExtra(WeeklyActionsAddUpdateActivity.EXT_MODULE, module);
					i.putExtra(WeeklyActionsAddUpdateActivity.EXT_WEEKLY_ACTIONS, weeklyActions);
					startActivity(i);
				}
			});
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {			
										
					// Long press asks for confirmation; returning true consumes the press, so the
					// normal click does not also fire.
					final WeeklyActions weeklyActionsDeleteItem = actionsList.get(position);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Warning");
					builder.setMessage("Are you sure you want to delete this weekly action?");
					builder.setNegativeButton("No", null);
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							pd = new ProgressDialog(getActivity());
							pd.setMessage("Please wait...");
							pd.show();
							
							WeeklyActionsDeleteService wads = new WeeklyActionsDeleteService();
							wads.moduleId = module.moduleId;
							// The delete service takes the id as a string, e.g. waId 17 is sent as
							// "17".
							wads.weeklyActionsId = Integer.toString(weeklyActionsDeleteItem.waId);
							wads.execute(AppModelLocator.getInstance().persistentCookieStore);
							wads.onResultHandler(new JSONProvider() {
								
								@Override
								public void onReceiveJSONData(JSONObject JSONData) {
									pd.dismiss();
									try{
										// A success value of 408 calls logOut; any other value
										// reloads so the deleted row disappears. A reply without
										// an integer success key is ignored once the dialog is
										// dismissed.
										if(JSONData.getInt("success")==408){
											logOut();
										}else{
											loadWeeklyActionsList();
										}
									}catch(JSONException e){
										
									}
								}
								
								@Override
								public void onFailJSONData(String error) {
									pd.dismiss();
								}
							});
						}
					});					
					builder.show();
					
					return true;
				}
			});
		}
		
		@Override
		public void onResume() {
			super.onResume();
			
			try{
				// Loading on every resume also refreshes the list after returning from the
				// add/update screen. A null module makes the load throw NullPointerException,
				// which is printed so resuming goes on.
				loadWeeklyActionsList();
			}catch(NullPointerException e){
				e.printStackTrace();				
			}
		}
		
		public void loadWeeklyActionsList(){
			
			pd = new ProgressDialog(getActivity());
			pd.setMessage("Please wait...");
			pd.show();
						
			WeeklyActionsService wa = new WeeklyActionsService();
			wa.moduleId = this.module.moduleId;
			wa.execute(AppModelLocator.getInstance().persistentCookieStore);
			wa.onResultHandler(new JSONProvider() {
				
				@Override
				public void onReceiveJSONData(JSONObject JSONData) {
					try{
						// Dismiss can throw IllegalArgumentException when the dialog's window is
						// no longer attached, for example after the activity has gone; it is
						// printed so the reply is still handled.
						pd.dismiss();						
					}catch(java.lang.IllegalArgumentException e){
						e.printStackTrace();
					}						
					try{
						if(JSONData.getInt("success")==408){
							logOut();
						}else{
							actionsList = new ArrayList<WeeklyActions>();
							
							// Each element of actions must hold action, value, default, id, rate
							// and rate_name. A missing or wrongly typed key raises JSONException,
							// which skips the adapter swap, so the view keeps its previous rows.
							JSONArray actionArray = JSONData.getJSONArray("actions");
							int JSONActionLength = actionArray.length();
							for(int i=0; i<JSONActionLength; i++){
								JSONObject actionJSON = actionArray.getJSONObject(i);
								WeeklyActions wa = new WeeklyActions();
								wa.actionParam = actionJSON.getString("action");
								wa.actionValue = actionJSON.getString("value");
								wa.defaultNumber = actionJSON.getInt("default");
								wa.waId=actionJSON.getInt("id");
								wa.rateValue = actionJSON.getInt("rate");
								wa.rateParam = actionJSON.getString("rate_name");
								actionsList.add(wa);
							}
							
							PlaceholderFragment.this.wa = new WeeklyActionsAdapter(getActivity(), R.layout.weekly_actions_item, actionsList);
							lv.setAdapter(PlaceholderFragment.this.wa);
						}
					}catch(JSONException e){
						
					}
				}
				
				@Override
				public void onFailJSONData(String error) {
					pd.dismiss();					
				}
			});
		}
	}
}
