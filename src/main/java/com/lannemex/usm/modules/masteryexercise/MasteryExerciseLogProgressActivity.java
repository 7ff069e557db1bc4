/*
 * Shows a month calendar for one exercise where each tapped date toggles between done and not
 * done, posts the full set of done dates with a computed percentage to the server, and reacts to
 * the reply. onCreate reads the module and exercise from the intent extras, builds the calendar
 * from the shared exercise start date up to today, installs the tap listener and then calls
 * loadExercisesDates. That loader fetches the module's exercises, picks this exercise's dates and
 * progress, redraws the bar and repaints the calendar. markerDates and markerRemovedDates are
 * shared by the listener and the loader.
 */
package com.lannemex.usm.modules.masteryexercise;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.masteryexercise.MasteryExerciseAddService;
import com.lannemex.usm.api.masteryexercise.MasteryExerciseService;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.MasteryExercise;
import com.lannemex.usm.model.Module;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MasteryExerciseLogProgressActivity extends BaseBarActivity {
	
	/**
	 * Intent extra keys; callers must supply both a Module and a MasteryExercise, because the tap
	 * listener and loadExercisesDates read module and masteryExercise without checking for null.
	 */
	public static final String EXT_MODULE = "ext_module";
	public static final String EXT_MASTERY_EXERCISE = "ext_mastery_exercise";
	
	private Module module;
	private MasteryExercise masteryExercise;
	/**
	 * Shared across instances and reloaded on each onCreate; loadExercisesDates picks one by the
	 * exact progress value.
	 */
	private static Drawable progressDrawableGreen80;
	private static Drawable progressDrawableGreen100;
	private static Drawable progressDrawableOrange60;
	private static Drawable progressDrawableOrange40;
	private static Drawable progressDrawableRed20;
	private static Drawable progressDrawableWhite;
	private ProgressBar progressBar;
	private TextView tvRating;
	private ProgressDialog pd;
	
	//Calendar
	private CaldroidFragment caldroidFragment;
	/**
	 * Used as a set of the dates marked done, with each key equal to its value in yyyy-MM-dd form;
	 * loadExercisesDates replaces it with the server's list.
	 */
	private HashMap<String, String> markerDates;
	/**
	 * Dates the user has unmarked; addUnselectedDateMarker repaints them white after every reload,
	 * and nothing here clears it.
	 */
	private HashMap<String, String> markerRemovedDates;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mastery_exercise_log_progress);
		
		getSupportActionBar().setTitle("Log Progress");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			module = (Module) extras.getSerializable(EXT_MODULE);
			masteryExercise = (MasteryExercise) extras.getSerializable(EXT_MASTERY_EXERCISE);
			getSupportActionBar().setTitle("Log Progress: " + masteryExercise.label);
		}
		
		progressDrawableRed20 = getResources().getDrawable(R.drawable.progress_bar_red_20);
		progressDrawableGreen80 = getResources().getDrawable(R.drawable.progress_bar_green_80);
		progressDrawableGreen100 = getResources().getDrawable(R.drawable.progress_bar_green_100);
		progressDrawableOrange40 = getResources().getDrawable(R.drawable.progress_bar_orange_40);
		progressDrawableOrange60 = getResources().getDrawable(R.drawable.progress_bar_orange_60);
		progressDrawableWhite = getResources().getDrawable(R.drawable.progress_bar_white);
		
		progressBar = (ProgressBar) findViewById(R.id.mastery_exercise_log_progress_bar);
		tvRating = (TextView) findViewById(R.id.mastery_exercise_log_progress_tv_progress_text);
		
		//CALENDAR----------------------
		caldroidFragment = new CaldroidFragment();
		
		// The lower bound comes from the shared model as a yyyy-MM-dd string, and the upper bound
		// is the current moment, so future days cannot be tapped.
		caldroidFragment.setMinDateFromString(AppModelLocator.getInstance().exerciseStartDate, "yyyy-MM-dd");
		
		Date maxDate = new Date();
		caldroidFragment.setMaxDate(maxDate);
		
		// On recreation the calendar restores its own saved month; otherwise it opens on the
		// current month, and the +1 converts Calendar's zero-based month to the one-based value
		// passed in args.
		if (savedInstanceState != null) {
			caldroidFragment.restoreStatesFromKey(savedInstanceState, "CALDROID_SAVED_STATE");
		}
		else {
			Bundle args = new Bundle();
			Calendar cal = Calendar.getInstance();
			args.putInt("month", cal.get(Calendar.MONTH) + 1);
			args.putInt("year", cal.get(Calendar.YEAR));
			args.putBoolean("enableSwipe", true);
			args.putBoolean("sixWeeksInCalendar", true);
			caldroidFragment.setArguments(args);
		}
		
		getSupportFragmentManager().beginTransaction()
		.add(R.id.container, caldroidFragment).commit();

		markerDates = new HashMap<String, String>();
		markerRemovedDates = new HashMap<String, String>();
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		
		final CaldroidListener listener = new CaldroidListener() {
			@Override
			public void onSelectDate(Date date, View view) {
				String dateInString = formatter.format(date);
				
				// Toggle: tapping a marked date moves it to the removed set, and tapping it again
				// moves it back, so the two maps never share a key through this path.
				if(markerDates.containsKey(dateInString)){
					markerDates.remove(dateInString);
					markerRemovedDates.put(dateInString, dateInString);
				}else{
					markerDates.put(dateInString, dateInString);
					markerRemovedDates.remove(dateInString);
				}
				
				// Joins the marked dates with commas, with none after the last, e.g. three dates
				// give "a,b,c" and no dates give an empty string; the order follows HashMap
				// iteration, not the calendar.
				int totalSelectedDates = markerDates.size();
				int index = 0;
				String allDates = "";
				
				for(String sDate : markerDates.values()){
					allDates += sDate;
                	if(index < (totalSelectedDates-1)){
                		allDates += ",";
                	}
                	index++;
				}
				
				//calculate exercise progress
				int progress = 0;
				// The cast makes this a float division: 1 of 4 gives 0.25 and progress 25, 1 of 3
				// truncates to 33, and 5 or more of 5 is capped at 100. A total of 0 gives
				// Infinity or NaN, neither of which is below 1, so progress becomes 100.
				float percentage = (float) totalSelectedDates/masteryExercise.total;

				if(percentage < 1){
					progress = (int) (percentage*100);
				}else{
					progress = 100;
				}
				
				//post new added dates to the server
				MasteryExerciseAddService masteryExerciseAddService = new MasteryExerciseAddService();
				// Sends the whole current list and the recomputed percentage rather than only the
				// tapped date, so the server receives the complete state after every tap.
				masteryExerciseAddService.isDateSaving = true;
				masteryExerciseAddService.moduleId = module.moduleId;
				masteryExerciseAddService.exerciseParam = masteryExercise.exerciseId;
				masteryExerciseAddService.allDates = allDates;
				masteryExerciseAddService.progressParam = masteryExercise.progressParam;
				masteryExerciseAddService.progress = Integer.toString(progress);
				masteryExerciseAddService.totalParam = masteryExercise.totalParam;
				masteryExerciseAddService.total = Integer.toString(masteryExercise.total);
				masteryExerciseAddService.execute(AppModelLocator.getInstance().persistentCookieStore);
				masteryExerciseAddService.onResultHandler(new JSONProvider() {
					
					@Override
					public void onReceiveJSONData(JSONObject jsonObject) {
						
						try {
							JSONObject objectRoot = jsonObject;
							
							// A success code of 408 means the session expired, so the user is
							// logged out and nothing else is read.
							int success = objectRoot.getInt("success");
							
							//check if session expired
							if(success == 408){

								logOut();

							}else{
								
								//Check if feedback is completed
								boolean feedback = objectRoot.getBoolean("feedback");
								boolean congrats = objectRoot.getBoolean("congrats");
								
								// Feedback takes priority over congrats. Both send a local
								// broadcast carrying the same congrats_id field, but under
								// different action names and extra keys, and neither branch
								// reloads the dates.
								if(feedback){
									
									//broadcast the congratulatory feedback
									int feedbackId = objectRoot.getInt("congrats_id");
									
									Intent intent = new Intent("module_level_completed_feedback");
									intent.putExtra("feedback_congrats_id", feedbackId);
									LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
									
								}else if(congrats){
									
									int congratsId = objectRoot.getInt("congrats_id");
									Intent intent = new Intent("module_level_completed_congrats");
									intent.putExtra("congrats_congrats_id", congratsId);
									LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
									
								}else{
								
									// Decides by the moduleInfo flags. With activate 0 and
									// complete 1, the dialog shows the activation date and the
									// dates reload. With activate 1 and complete 1, graduation is
									// broadcast and there is no reload. Any other pair only
									// reloads. A missing key throws JSONException, which ends
									// handling silently.
									JSONObject moduleInfo = objectRoot.getJSONObject("moduleInfo");
									int activationStatus = moduleInfo.getInt("activate");
									int completed = moduleInfo.getInt("complete");
									String activationDate = moduleInfo.getString("activation_date");
									
									if(activationStatus == 0 && completed == 1){
										// The current module has not been activated and the module level has been completed
										
										// Tell the user when the next module will be activated
										showModuleInfo(activationDate);
										
										// Let's reload all of the exercises dates to reflect the completed module levels
										loadExercisesDates();
										
									}else if(activationStatus == 1 && completed == 1){
										//graduate to this module
										doGraduation();
										
									}else{
										//reload the exercise dates
										loadExercisesDates();
									}
								}
							}
						} catch (JSONException e) {
						}
					}
					
					// On failure the calendar keeps the locally toggled marks even though the
					// server did not store them.
					@Override
					public void onFailJSONData(String error) {

					}
				});
				
			}
		};
		
		caldroidFragment.setCaldroidListener(listener);
		
		//END CALENDAR-------------------
		loadExercisesDates();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mastery_exercise_log_progress, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh item reloads from the server; any other item, including the Up arrow, closes
        // the activity.
        switch (item.getItemId()) {
        case R.id.action_refresh_mastery_exercise_log:
        	loadExercisesDates();
            break;
        default:
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // Saved under the same key that onCreate restores from.
	    super.onSaveInstanceState(outState);
	    if (caldroidFragment != null) {
	        caldroidFragment.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
	    }
	}
	
	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_mastery_exercise_log_progress, container,
					false);
			
			return rootView;
		}
	}
	
	/**
	 * Shows a modal wait dialog that is dismissed on both success and failure. Each call replaces
	 * pd, so overlapping calls leave only the newest dialog reachable for dismissal.
	 */
	private void loadExercisesDates(){
		pd = new ProgressDialog(this);
		pd.setMessage("Please wait...");
		pd.show();
		
		MasteryExerciseService masteryexerciseService = new MasteryExerciseService();
		masteryexerciseService.moduleId = module.moduleId;
		masteryexerciseService.execute(AppModelLocator.getInstance().persistentCookieStore);
		masteryexerciseService.onResultHandler(new JSONProvider() {
			
			@Override
			public void onReceiveJSONData(JSONObject jsonObject) {
				pd.dismiss();
				
				try {
					JSONObject objectRoot = jsonObject;
					
					int success = objectRoot.getInt("success");
					
					//check if session expired
					if(success == 408){

						logOut();

					}else{
						JSONArray allDatesArray = new JSONArray();
						int progress = 0;
						
						JSONArray exercises;
						
						// Searches the regular exercises first, then the super list. A match found
						// later overwrites an earlier one, and with no match the view shows 0% and
						// no marks.
						if(objectRoot.optJSONArray("exercises") != null){
							exercises = objectRoot.getJSONArray("exercises");
							
							int totalExercises = exercises.length(); 

							for(int i=0; i< totalExercises; i++){
								
								JSONObject exeItem = exercises.getJSONObject(i);
								
								if(exeItem.getString("id").equals(masteryExercise.exerciseId)){
									
									allDatesArray = exeItem.getJSONArray("dates");
									progress = exeItem.getInt("progress_value");
								}
							}
						}
						
						//process super mastery exercise
						if(objectRoot.optJSONArray("super") != null){
							exercises = objectRoot.getJSONArray("super");
							
							int totalExercises = exercises.length(); 

							for(int i=0; i< totalExercises; i++){
								
								JSONObject exeItem = exercises.getJSONObject(i);
								
								if(exeItem.getString("id").equals(masteryExercise.exerciseId)){
									
									allDatesArray = exeItem.getJSONArray("dates");
									progress = exeItem.getInt("progress_value");
								}
							}
						}
						
						tvRating.setText(Integer.toString(progress)+"%");
						
						//get the drawable rectangle for progressbar
						Rect bound = progressBar.getProgressDrawable().getBounds();

						// Only the exact values 20, 40, 60, 80 and 100 get a colour. Anything
						// else, e.g. 50 or 0, gets the white drawable.
						if(progress == 20){ progressBar.setProgressDrawable(progressDrawableRed20); }
						else if(progress == 40){ progressBar.setProgressDrawable(progressDrawableOrange40); }
						else if(progress == 60){ progressBar.setProgressDrawable(progressDrawableOrange60); }
						else if(progress == 80){ progressBar.setProgressDrawable(progressDrawableGreen80); }
						else if(progress == 100){ progressBar.setProgressDrawable(progressDrawableGreen100); }
						else{ progressBar.setProgressDrawable(progressDrawableWhite); }
						progressBar.getProgressDrawable().setBounds(bound);
						progressBar.setProgress(progress);
						progressBar.setEnabled(false);
						
						// The server list replaces the local one, so marks that the server did not
						// confirm are dropped here.
						markerDates = new HashMap<String, String>();
						int totalAllDates = allDatesArray.length();
						
						for(int j=0; j< totalAllDates; j++){
							String date = allDatesArray.getString(j);
							markerDates.put(date, date);
							
							// Reads fixed positions of the yyyy-MM-dd form (year 0–4, month 5–7,
							// day 8–10) and subtracts 1 from the month for Calendar's zero-based
							// months. A shorter string throws an exception that the JSONException
							// catch does not handle.
							int year = Integer.parseInt(date.substring(0, 4));
							int month = Integer.parseInt(date.substring(5, 7));
							int day = Integer.parseInt(date.substring(8, 10));
							
	                    	Calendar markdate = GregorianCalendar.getInstance();
	                    	// Only the date fields are set, so the time of day stays at the
	                    	// current time from getInstance.
	                    	markdate.set(year, month-1, day);

	                    	Date datex = markdate.getTime();
	                    	caldroidFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.drawable.calendar_marker), datex);
						}
						
						// Runs after the marks are painted, so a date that the server still lists
						// but the user unmarked ends up white.
						addUnselectedDateMarker();
						
						caldroidFragment.refreshView();
					}
				} catch (JSONException e) {
				}
			}
			
			@Override
			public void onFailJSONData(String error) {
				pd.dismiss();
			}
		});
	}
	
	/**
	 * Sends a local broadcast with no extras.
	 */
	private void doGraduation(){
		Intent intent = new Intent("graduation_complete");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void addUnselectedDateMarker(){
		for(String sDate : markerRemovedDates.values()){
			
			int year = Integer.parseInt(sDate.substring(0, 4));
			int month = Integer.parseInt(sDate.substring(5, 7));
			int day = Integer.parseInt(sDate.substring(8, 10));
			
        	Calendar markdate = GregorianCalendar.getInstance();
        	markdate.set(year, month-1, day);
        	
        	Date dates = markdate.getTime();
        	caldroidFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.color.white), dates);
		}
	}
	
	/**
	 * Shows the activation date exactly as the server sent it, under an empty title.
	 */
	private void showModuleInfo(String activationDate){
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("");
        alert.setMessage("Your next module will be activated on "+activationDate);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
          public void onClick(DialogInterface dialog, int id) {
        	   dialog.dismiss();
           }
        });

        alert.show();
    }

}
