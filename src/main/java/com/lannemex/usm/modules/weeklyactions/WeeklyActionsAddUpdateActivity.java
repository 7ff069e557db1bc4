/*
 * Edits one weekly action or creates a new one for a module, sending the action text and rating
 * through WeeklyActionsAddService. The activity reads the mode, the module and, in update mode,
 * the existing action from intent extras, and copies them into the fragment before the fragment
 * builds its views. In update mode the fragment prefills the fields and saves once a second from a
 * timer, posting each save to the main thread. The save menu item saves and, on an ordinary reply,
 * closes the screen. Depending on the server's reply, a save can instead trigger logout, a
 * feedback or congrats broadcast, a next-module dialog or a graduation broadcast.
 */
package com.lannemex.usm.modules.weeklyactions;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.weeklyactions.WeeklyActionsAddService;
import com.lannemex.usm.helper.Helper;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Module;
import com.lannemex.usm.model.WeeklyActions;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WeeklyActionsAddUpdateActivity extends BaseBarActivity {

	
	public static final String EXT_WEEKLY_ACTIONS="ext_weekly_actions";
	public static final String EXT_MODULE = "ext_module";
	/**
	 * Boolean extra: true opens the screen to create an action, false to update the one passed
	 * under EXT_WEEKLY_ACTIONS.
	 */
	public static final String EXT_ADD_UPDATE="ext_add_update";
	
	private boolean isAdding=false;
	
	private Module module;
	private WeeklyActions weeklyActions;
	
	private PlaceholderFragment pf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weekly_actions_add_update);				
		Bundle b = getIntent().getExtras();
		if(b!=null){
			module = (Module) b.getSerializable(EXT_MODULE);
			// getBoolean gives false when the key is absent, so a missing flag means update mode.
			isAdding = b.getBoolean(EXT_ADD_UPDATE);
			if(isAdding==false){
				getSupportActionBar().setTitle("Update Weekly Action");
				weeklyActions = (WeeklyActions)b.getSerializable(EXT_WEEKLY_ACTIONS);
			}else{
				getSupportActionBar().setTitle("Add New Weekly Action");
			}
		}				
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		
		if (savedInstanceState == null) {
			pf = new PlaceholderFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, pf).commit();
		} else {
			pf = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
		pf.module = this.module;
		pf.isAdding = this.isAdding;
		// The fragment reads weeklyActions only in update mode, so it is only handed over then.
		if(pf.isAdding==false){
			pf.weeklyActions = this.weeklyActions;
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		getMenuInflater().inflate(R.menu.weekly_actions_add_update, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Saving from the menu passes true, so a plain reply closes the screen; any other item,
		// including the up arrow, finishes without saving.
		switch(item.getItemId()){
			case R.id.action_save_weekly_actions:{
				pf.saveWeeklyAction(true);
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
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends BaseFragment {
		public Module module;		

		private EditText etAction;
		private RatingBar rbRating;
		
		public boolean isAdding;
		public WeeklyActions weeklyActions;
		
		private ProgressDialog pd;
		private Timer timer;
		/**
		 * Timer callbacks run on the timer's own thread, and the save touches views, so it is
		 * posted to the main looper. Passing false keeps autosaves silent on empty text and stops
		 * them from closing the screen.
		 */
		private TimerTask timerTask = new TimerTask() {				
			@Override
			public void run() {
				
				if(isAdding==false){
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {								
						@Override
						public void run() {
							saveWeeklyAction(false);
						}
					});
				}
			}
		};
		
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_weekly_actions_add_update, container, false);						
			return rootView;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			etAction = (EditText)getActivity().findViewById(R.id.fragment_weekly_action_et_add_update);
			rbRating = (RatingBar)getActivity().findViewById(R.id.fragment_weekly_action_rating_bar_for_add_update);			
			if(isAdding == false){				
				etAction.setText(this.weeklyActions.actionValue);
				rbRating.setRating(this.weeklyActions.rateValue);
				
				// The first autosave runs one second after the views are ready, then every second
				// until cancelled.
				timer = new Timer();
				timer.schedule(timerTask, 1000, 1000);				
			}		
		}
		
		@Override
		public void onResume() {
			super.onResume();
		}
		
		@Override
		public void onPause() {
			super.onPause();
			
			// Cancelling on pause stops autosaves while the screen is not in front; timer stays
			// null in add mode, hence the check.
			if(timer!=null){
				timer.cancel();
			}
		}
		
		
		
		
		/**
		 * Save weekly actions note 
		 * @param finishActivity - check the
		 * activity should be finish or not
		 * after saving.
		 */
		public void saveWeeklyAction(boolean finishActivity){
			
			// Empty text is never sent; only a save from the menu tells the user why.
			int checkActionLength = etAction.getText().toString().length();
			if(checkActionLength<1){
				if(finishActivity==true){
					showMessage("Action text is required.");	
				}				
			}else{
				
				// A menu save cancels the timer first, so no autosave follows the final save.
				if(finishActivity==true){					
					if(timer!=null){
						timer.cancel();
					}
				}
				
				WeeklyActionsAddService wa = new WeeklyActionsAddService();
				wa.moduleId = this.module.moduleId;
				wa.actionText = etAction.getText().toString();
				// The rating is truncated to a whole number, e.g. 3.5 stars is sent as "3".
				wa.ratingNumber = String.valueOf((int)rbRating.getRating());
				
				Random randomNumber = new Random();		
				// New actions get a random index from 0 to 9998 that is shared by both keys, e.g.
				// 42 gives actions-new[42] and ratings-new[42]; updates reuse the keys stored on
				// the action.
				int random = Math.abs(randomNumber.nextInt(9999)); 
				if(isAdding==false){
					wa.actionParam = weeklyActions.actionParam;
					wa.ratingParam = weeklyActions.rateParam;
				}else{					
					wa.actionParam = "actions-new["+random+"]";
					wa.ratingParam = "ratings-new["+random+"]";
				}
				
				wa.execute(AppModelLocator.getInstance().persistentCookieStore);
				wa.onResultHandler(new JSONProvider() {
					
					@Override
					public void onReceiveJSONData(JSONObject JSONData) {						
						try{
							
							// Replies are handled in this order: a success value of 408 calls
							// logOut; otherwise feedback wins over congrats, each broadcasting
							// congrats_id under its own action name; otherwise moduleInfo decides.
							if(JSONData.getInt("success")==408){
								logOut();
							}else{
								
								boolean feedback = JSONData.getBoolean("feedback");
								boolean congrats = JSONData.getBoolean("congrats");
								
								if(feedback==true){
									
									int congratsId = JSONData.getInt("congrats_id");
									
									Intent i = new Intent("module_level_completed_feedback");
									i.putExtra("feedback_congrats_id", congratsId);
									LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
								}else if(congrats==true){
									
									int congratsId = JSONData.getInt("congrats_id");
									
									Intent i = new Intent("module_level_completed_congrats");
									i.putExtra("congrats_congrats_id", congratsId);
									LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
								}else{									
									JSONObject moduleInfo = JSONData.getJSONObject("moduleInfo");
									int activate = moduleInfo.getInt("activate");
									int complete = moduleInfo.getInt("complete");
									String activationDate = moduleInfo.getString("activation_date");
									
									// activate 0 with complete 1 shows the next activation date,
									// and both 1 broadcasts graduation; neither branch closes the
									// screen. Any other pair, e.g. activate 1 and complete 0,
									// closes it only for a menu save.
									if(activate==0 && complete==1){
										showModuleInfo(activationDate);
									}else if(activate==1 && complete==1){
										doGraduation();										
									}else{
										
										if(finishActivity==true){
											
											try{												
												getActivity().finish();
											}catch(NullPointerException e){
												e.printStackTrace();
												Helper.showToast("Something not working, please press back button.", getActivity());
											}																						
										}
									}
								}
							}
						}catch(JSONException e){
							
						}
					}
					
					@Override
					public void onFailJSONData(String error) {

					}
				});
			}
		}		
		
		
		/**
		 * Complete graduation.
		 * Broadcasts that graduation is complete.
		 */
		private void doGraduation(){
			Intent i = new Intent("graduation_complete");
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
		}
		

		/**
		 * Show next module message
		 * @param activationDate
		 */
		private void showModuleInfo(String activationDate){
			// The dialog has an empty title and one Ok button that only dismisses it; the screen
			// stays open.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("");
			builder.setMessage("Your next module will be activated on "+activationDate);			
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}		
	}

}
