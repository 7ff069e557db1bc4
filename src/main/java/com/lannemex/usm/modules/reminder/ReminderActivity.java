/*
 * Shows a module's reminders in a list and lets the user add, edit or delete them through
 * server-backed services. The activity reads the module from the launching intent, hosts one
 * fragment and passes the module to it. The fragment fetches reminders and delivery types on every
 * resume and rebuilds the list. Adding and editing both open the add/update screen, which gets its
 * input through static fields set just before it starts rather than through intent extras. A
 * static profile-active flag, set only from the latest list response, gates add, edit and delete,
 * and it stays false until a response reports an active profile.
 */
package com.lannemex.usm.modules.reminder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.reminder.ReminderDeleteService;
import com.lannemex.usm.api.reminder.ReminderService;
import com.lannemex.usm.helper.PersistenceManager;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Module;
import com.lannemex.usm.model.Reminder;
import com.lannemex.usm.model.ReminderDelivery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderActivity extends
		com.lannemex.usm.BaseBarActivity {
	
	public static final String EXT_MODULE ="ext_module";
	
	private PlaceholderFragment fragment;
	private Module module;
	/**
	 * Static, so it is shared by every instance and outlives this activity. Only loadReminderList
	 * sets it, so the inactive-profile warning shows for add, edit and delete until a response
	 * reports profileActive "1".
	 */
	private static boolean isProfileActive = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminder);
		
		getSupportActionBar().setTitle("Set Reminders");		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 Bundle extras = getIntent().getExtras();
		 if(extras!=null){
			 // The module comes only from this extra; without extras it stays null.
			 module = (Module)extras.getSerializable(EXT_MODULE);
		 }
		// The fragment is built on a fresh start and found again when restoring saved state; both
		// are given the module.
		if (savedInstanceState == null) {
			fragment = new PlaceholderFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment)
					.commit();
		} else {
			fragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
		// The fragment's public module field is not part of its saved state, so it is assigned
		// again after every creation, including a restore.
		fragment.module = module;
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.reminder, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Add opens the add screen and refresh reloads the list. Any other item, including the
		// home/up button, finishes the activity.
		switch (item.getItemId()) {
		case R.id.action_add_new_reminder:
			startReminderAddActivity();
			break;
		case R.id.action_refresh_reminder:
			fragment.loadReminderList();
			break;
		default:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	
	/**
	 * Hands the module and delivery types to the add/update screen through its static fields.
	 */
	private void startReminderAddActivity(){
		if(isProfileActive){
			// The add/update screen's fields are static and keep values between launches, so these
			// are reset first. For a new reminder deliveryType stays empty and isUpdating is
			// false.
			ReminderAddUpdateActivity.moduleId ="";
			ReminderAddUpdateActivity.deliveryType ="";
			ReminderAddUpdateActivity.moduleId = module.moduleId;	
			// Both values come from the fragment's last list response; before one arrives
			// reminderTypeList is still null.
			ReminderAddUpdateActivity.voiceMailDisable = fragment.voiceMailDisable ;
			ReminderAddUpdateActivity.reminderTypeList = fragment.reminderTypeList;
			ReminderAddUpdateActivity.isUpdating = false;
			startActivity(new Intent(ReminderActivity.this,ReminderAddUpdateActivity.class));
		}else{
			showAlertCancelable(getString(R.string.warning_inactive_profile));
		}
	
	}
	
	/**
	 * Placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends
			com.lannemex.usm.BaseFragment {

		private ListView listView;
		public Module module;
		private ProgressDialog progressDialog;
		/**
		 * Taken from voice_disabled and the deliveries array of each list response and handed on
		 * to the add/update screen.
		 */
		public boolean voiceMailDisable ;
		public List<ReminderDelivery> reminderTypeList;
		/**
		 * Rebuilt on every load; list view positions index straight into it.
		 */
		private List<Reminder> reminderList;
		private ReminderAdapter adapter;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_reminder,
					container, false);
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
				listView = (ListView) getActivity().findViewById(R.id.fragment_reminder_lv);
				// A tap opens the reminder for editing by copying its fields into the add/update
				// screen's static fields with isUpdating set to true.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						if(isProfileActive){
							Reminder reminder = reminderList.get(position);
							// For delivery type "1", the type the adapter also shortens, text of
							// 125 characters or more is cut to exactly 125 before editing. A
							// 130-character text keeps its first 125, and the change is made on
							// the list's own Reminder object.
							if(reminder.deliveryType.equals("1")){	
								if(reminder.reminderText.length()>=125){
									reminder.reminderText = reminder.reminderText.substring(0, 125);
								}
							}
							ReminderAddUpdateActivity.moduleId ="";
							ReminderAddUpdateActivity.deliveryType ="";
							ReminderAddUpdateActivity.calendarDates ="";
							ReminderAddUpdateActivity.moduleId = module.moduleId;		
							ReminderAddUpdateActivity.voiceMailDisable = voiceMailDisable;
							ReminderAddUpdateActivity.reminderTypeList = reminderTypeList;
							// The stored delivery id is turned into the delivery's type name
							// through reminderTypeList.
							ReminderAddUpdateActivity.deliveryType = getDeliveryTypeFromListById(reminder.deliveryType);
							ReminderAddUpdateActivity.isUpdating = true;		
							ReminderAddUpdateActivity.calendarDates = reminder.date;
							ReminderAddUpdateActivity.reminder = reminder;
							Intent intent = new Intent(getActivity(),ReminderAddUpdateActivity.class); 
							startActivity(intent);
						}else{
							showAlertCancelable(getString(R.string.warning_inactive_profile));
						}					
					}				
				});

				// A long press asks for confirmation, then deletes the reminder by module id and
				// reminder id.
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						if(isProfileActive){
							final Reminder reminderDeleteItem = reminderList.get(position);
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle("Warning");
							builder.setMessage("Are you sure you want to delete this reminder?");
							builder.setNegativeButton("No", null);
							builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									progressDialog = new ProgressDialog(getActivity());
									progressDialog.setMessage("Please wait...");
									progressDialog.show();
									
									ReminderDeleteService service = new ReminderDeleteService();
									service.moduleId = module.moduleId;
									service.reminderId = Integer.toString(reminderDeleteItem.reminderId);
									service.execute(AppModelLocator.getInstance().persistentCookieStore);
									service.onResultHandler(new JSONProvider() {	
										@Override
										public void onReceiveJSONData(JSONObject data) {
											progressDialog.dismiss();
											try {
												// A success code of 408 logs the user out; any other
												// code reloads the list so the deleted row
												// disappears. A missing success key throws, and the
												// empty catch leaves the list as it was.
												int success = data.getInt("success");
												if(success==408){
													logOut();
												}else{
													loadReminderList();
												}
											} catch (JSONException e) {
											}				
										}
										
										@Override
										public void onFailJSONData(String errorMessage) {
											progressDialog.dismiss();
												
										}
									});
								}
							});
							builder.show();
						}else{
							showAlertCancelable(getString(R.string.warning_inactive_profile));
						}
						// Returning true consumes the long press, so the tap listener does not
						// also fire.
						return true;
					}
				});
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// Reloads on every resume, so changes made on the add/update screen show when the user
			// returns.
			loadReminderList();
		}
		
		/**
		 * Fetches the module's reminders using the shared cookie store. When the response arrives
		 * it updates the profile flag, may show the SMS alert, rebuilds reminderList and its
		 * adapter, then rebuilds reminderTypeList.
		 */
		public void loadReminderList(){
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Please wait...");
			progressDialog.show();
			ReminderService service = new ReminderService();
			service.moduleId = module.moduleId;
			service.execute(AppModelLocator.getInstance().persistentCookieStore);
			service.onResultHandler(new JSONProvider() {	
				@Override
				public void onReceiveJSONData(JSONObject data) {
					progressDialog.dismiss();
					try {
						int success = data.getInt("success");
						Log.e("reminder GET: ", data.toString());
						if(success==408){
							logOut();
						}else{
							// profileActive "1" turns the shared flag on and any other value turns
							// it off. A missing key throws JSONException, which skips the rest of
							// this handler.
							String status = data.getString("profileActive");
							if(status!=null){
								String strPro = data.getString("profileActive");
								if(strPro.equals("1")){
									isProfileActive =true;
								}else{
									isProfileActive = false;
								}
							}
							
							//SMS Alert
							String smsStatus = data.getString("smsAllow");
							// When smsAllow is "0", the server's smsAllowMessage is shown unless
							// the user has already chosen not to be reminded.
							if(smsStatus!=null){
								if(data.getString("smsAllow").equals("0")){
									if(data.getString("smsAllowMessage")!=null){
										String alertMessage = data.getString("smsAllowMessage");
										showSMSAlert(alertMessage);
									}									
								}
							}
							

							reminderList = new ArrayList<Reminder>();
							// A missing voice_disabled, reminders or per-item key throws, and the
							// rest of the load stops in the empty catch.
							voiceMailDisable = data.getBoolean("voice_disabled");
							JSONArray jsonArray =data.getJSONArray("reminders");
							int size =jsonArray.length();
							for(int i=0;i<size;i++){
								JSONObject jObject =jsonArray.getJSONObject(i);
								Reminder r = new Reminder();
								if(jObject.getString("ampm")!=null){
									r.ampm = jObject.getString("ampm");
								}
								r.defaultNumber = jObject.getInt("default");
								r.edit = jObject.getInt("edit");
								r.hour = jObject.getInt("hour");
								r.reminderId = jObject.getInt("id");
								r.isDefault = jObject.getBoolean("isDefault");
								String minute =  jObject.getString("minute");
								// Empty or "0" minutes become "00", so a row reads 9:00 instead of
								// 9:0. Other values such as "5" are kept as they are, which gives
								// 9:5.
								if(minute.equals("") || minute.equals("0")){
									minute="00";
								}
								r.minute = minute;
								r.reminderDate = jObject.getString("soonDate");
								r.date = jObject.getString("date");
								r.reminderText = jObject.getString("value");
								r.deliveryType = jObject.getString("delivery_type");
								reminderList.add(r);
							}
							// A new adapter is built over the fresh list each time instead of
							// updating the old one.
							adapter = new ReminderAdapter(getActivity(), R.layout.reminder_item, reminderList);
							listView.setAdapter(adapter);
							
							reminderTypeList = new ArrayList<ReminderDelivery>();
							JSONArray jsonArray2 =data.getJSONArray("deliveries");
							int size2 =jsonArray2.length();
							for(int i=0;i<size2;i++){
								JSONObject jObject =jsonArray2.getJSONObject(i);
								ReminderDelivery reminderDelivery = new ReminderDelivery();
								reminderDelivery.type = jObject.getString("type");
								reminderDelivery.value = jObject.getString("value");
								reminderTypeList.add(reminderDelivery);	
							}
							
							// size counts reminders, not deliveries, so the hint appears only when
							// the module has no reminders.
							if(size==0){
								showMessage("Click + sign to create your first Reminder.");
							}
						}
					} catch (JSONException e) {
					}			
				}
				
				@Override
				public void onFailJSONData(String errorMessage) {
					progressDialog.dismiss();
						
				}
			});
		}
		
		/**
		 * Returns the type name of the delivery whose value matches the id,
		 * or "Cell Phone Text" when none matches.
		 * @param id
		 * @return
		 */
		
		private String getDeliveryTypeFromListById(String id){
			// Every entry is scanned with no early exit, so when several deliveries share a value,
			// the last one wins. For id "2" with deliveries (type "A", value "2") and (type "B",
			// value "2"), the result is "B".
			String value = "Cell Phone Text";			
			int size = this.reminderTypeList.size();
			for(int i=0;i<size;i++){
				ReminderDelivery delivery = this.reminderTypeList.get(i);
				if(id.equals(delivery.value)){
					value = delivery.type;
				}
			}
			return value;
		}
		
		
		public void showSMSAlert(String message){
			// A stored "1" means the user picked "Don't remind me" earlier, so nothing is shown.
			if(getSMSAlertStatus().equals("1")){
				
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			    builder.setTitle("Warning")
			    	   .setMessage(message)
			    	   .setCancelable(true)
			           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			                 dialog.dismiss();
			               }
			           })
			           .setPositiveButton("Don't remind me", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	   saveSMSAlertStatus();
			               }
			           }).create().show();
			}
			
		}
		
		private void saveSMSAlertStatus(){
			String status ="1";
			// Persists "1" under reminder_sms_alert, the key that getSMSAlertStatus reads.
			PersistenceManager.saveDataWithKeyFromSharePreference(getActivity(), status, "reminder_sms_alert");
		}
		
		private String getSMSAlertStatus(){
			String status = PersistenceManager.getDataByKeyFromSharePreference(getActivity(), "reminder_sms_alert");
			return status;
		}
		
	}

}
