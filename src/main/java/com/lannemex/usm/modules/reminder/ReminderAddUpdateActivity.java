/*
 * Collects a reminder's message text, dates, time and delivery type, then sends them to
 * ReminderAddService to create a reminder or, when isUpdating is set, to update the existing one.
 * The activity hosts PlaceholderFragment and reads its views directly. The fragment's buttons open
 * ReminderDateActivity and DateTimeActivity, which report back through static handlers registered
 * here: dates land in the fragment's tempDate, and time lands in the activity's hour, min and
 * ampm. saveReminder validates the form, shows a progress dialog, fills the service request and
 * acts on the numeric success code in the JSON reply. Static fields carry the reminder being
 * edited and the list of delivery types between screens.
 */
package com.lannemex.usm.modules.reminder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.DateTimeActivity;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.reminder.ReminderAddService;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Reminder;
import com.lannemex.usm.model.ReminderDelivery;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderAddUpdateActivity extends BaseBarActivity
{
	private PlaceholderFragment pf;
	/**
	 * Delivery type chosen in the picker dialog. It stays null until the user picks one, and
	 * saving then falls back to "2" for new reminders or to the existing reminder's type for
	 * updates.
	 */
	private static ReminderDelivery reminderDelivery;
	
	/**
	 * These statics are read by onCreate and the fragment but are not assigned in this file, so
	 * they must be set before this screen starts.
	 */
	public static Reminder reminder;
	public static String moduleId;
	public static String calendarDates;
	public static List<ReminderDelivery> reminderTypeList;
	
	public static boolean isUpdating;
	public static String deliveryType;
	public static boolean voiceMailDisable;
	
	/**
	 * Filled by the DateTimeActivity callback or, when updating, re-parsed from the time text at
	 * save.
	 */
	private String hour;
	private String min;
	private String ampm;
	
	private ProgressDialog pd;
	
	/**
	 * The length limit and character check apply only when the chosen delivery value is 1.
	 */
	private static final int CHAR_LIMIT = 125;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminder_add_update);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				
		if (savedInstanceState == null) 
		{
			pf = new PlaceholderFragment();
			// The field is static and would otherwise keep the choice from an earlier visit to
			// this screen.
			reminderDelivery = null;
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, pf)
					.commit();
		}
		else
		{
			// After recreation the fragment manager restores the fragment, so pf must point at
			// that instance, whose views are live.
			pf = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
		
		if(isUpdating)
			getSupportActionBar().setTitle("Update Reminder");
		else
			getSupportActionBar().setTitle("Add New Reminder");
		
		// The handler is static in DateTimeActivity, so this registration replaces any earlier
		// one. The time is written as "h:mm AM", the form that createTimeAndAMPM and the time
		// button later split.
		DateTimeActivity.onSelectHandler(new DateTimeActivity.DateSelectHandler() 
		{
			
			@Override
			public void onSelectDate(String dates, String hour, String min, String ampm) 
			{
				ReminderAddUpdateActivity.this.hour = hour;
				ReminderAddUpdateActivity.this.min = min;
				ReminderAddUpdateActivity.this.ampm = ampm;
				pf.tvTime.setText(ReminderAddUpdateActivity.this.hour + ":" + ReminderAddUpdateActivity.this.min +" "+ReminderAddUpdateActivity.this.ampm);
			}
		});
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.reminder_add_update, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		
		case R.id.action_save_reminder:
			saveReminder(isUpdating);
			break;

		// Any item other than save, including the home/up arrow, closes the screen without saving.
		default:
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Checks run in order and the first failure returns before any request is made. Length and
	 * character errors for delivery value 1 go to tvError, and the rest are shown through
	 * showMessage.
	 */
	private void saveReminder(boolean isUpdating)
	{
		if(pf.etMessage.getText().toString().length() < 1)
		{
			showMessage("Message text is required.");
			return;
		}
		else if(reminderDelivery != null && Integer.parseInt(reminderDelivery.value) == 1)
		{
			if(pf.etMessage.getText().toString().length() > CHAR_LIMIT)
			{
				pf.tvError.setTextColor(Color.RED);
				pf.tvError.setText("Message can't be more than "+CHAR_LIMIT+" characters");
				return;
			}
			else if(!pf.etMessage.getText().toString().matches("^[a-zA-Z0-9&@$?,.:'*^#!%\\-_=+ ]*$"))
			{
				pf.tvError.setTextColor(Color.RED);
				pf.tvError.setText("Cell Phone Text contains bad character");
				return;
			}
			
			
		}
		// "Select Date" is the placeholder label, so it counts as no date chosen.
		if(pf.tvDate.getText().toString().equals("Select Date") || pf.tvDate.getText().toString().equals(""))
		{
			showMessage("Date is required.");
			return;
		}
		if(pf.tvTime.getText().toString().equals("Select Time") || pf.tvTime.getText().toString().equals(""))
		{
			showMessage("Time is required.");
			return;
		}
		if(pf.tvMessageType.getText().toString().equals("Select Message Type") || pf.tvMessageType.getText().toString().equals(""))
		{
			showMessage("Message Type is required.");
			return;
		}
		pd = new ProgressDialog(this);
		pd.setMessage("Please wait...");
		pd.show();
		
		// When editing, the user may never open the time picker, which leaves hour, min and ampm
		// unset, so they are rebuilt from the displayed time.
		if(isUpdating)
			createTimeAndAMPM();
		// A minute of "" or "0" becomes "00". Other values, such as "5", pass through unchanged.
		if(min.equals("") || min.equals("0"))
		{
			min = "00";
		}
		ReminderAddService service = new ReminderAddService();
		service.reminderText = pf.etMessage.getText().toString();
		service.dateAndTime = pf.getDates();
		service.hour = hour;
		service.minute = min;
		service.AMPM = ampm;
		service.mid = moduleId;
		// Without a picked type, a new reminder is sent with delivery type "2".
		service.deliverType = (reminderDelivery == null)? "2" : reminderDelivery.value;
		service.isUpdating = isUpdating;
		if(isUpdating)
		{
			service.reminderId = reminder.reminderId;
			if(reminderDelivery == null)
			{
				service.deliverType = reminder.deliveryType;
			}
		}
		service.execute(AppModelLocator.getInstance().persistentCookieStore);
		service.onResultHandler(new JSONProvider() 
		{
			
			@Override
			public void onReceiveJSONData(JSONObject json) 
			{
				pd.dismiss();
				Log.e("reminder save: >>", json.toString());
				try 
				{
					// A success code of 408 logs the user out, 1 closes the screen, 0 shows the
					// server's message, and any other value shows the generic text.
					int success = json.getInt("success");
					if(success == 408)
					{
						logOut();
					}
					else if(success == 1)
					{
						finish();
						
					}
					else if(success == 0)
					{
						if(json.getString("message") != null)
						{
							String message = json.getString("message");
							showAlertCancelable(message);
						}
						else
						{
							showMessage("We could not save your reminder. If your phone is not yet verified, Please select a different message type. If you wish to use text messages please temporarily set your reminders for email then verify your phone from the link in your profile page. After your phone has been verified you will be able to select the Text Message option successfully.");
						}
					}
					else
					{
						showMessage("We could not save your reminder. If your phone is not yet verified, Please select a different message type. If you wish to use text messages please temporarily set your reminders for email then verify your phone from the link in your profile page. After your phone has been verified you will be able to select the Text Message option successfully.");
					}
				} 
				catch (JSONException e) 
				{
					// On a parse error the progress dialog is already dismissed and the screen
					// stays open with no message.
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailJSONData(String message) 
			{
				pd.dismiss();
				// A failed request closes the screen without telling the user.
				finish();
				
			}
		});
	}

	/**
	 * Form views are public so the outer activity can read and validate them. tempDate holds the
	 * raw comma-separated date list that is sent to the server.
	 */
	public static class PlaceholderFragment extends BaseFragment
	{
		private String tempDate;
		public TextView tvDate;
		public TextView tvTime;
		public TextView tvMessageType;
		public EditText etMessage;
		public TextView tvError;
		private ImageButton btnDate;
		private ImageButton btnTime;
		private ImageButton btnType;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) 
		{
			View rootView = inflater.inflate(
					R.layout.fragment_reminder_add_update, container, false);
			return rootView;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) 
		{
			super.onActivityCreated(savedInstanceState);
			// Views are looked up through the activity here, so they exist only after this
			// callback. saveReminder and the time callback depend on that.
			etMessage = (EditText) getActivity().findViewById(R.id.fragment_add_reminder_et_message);
			etMessage.addTextChangedListener(new TextWatcher() 
			{
				
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{
					// The live counter shows only for the "Cell Phone Text" label. For example,
					// 120 characters give "5 characters left", 124 give "1 character left", and
					// 125 give "0 character left" because 0 < 2.
					if(tvMessageType.getText().toString().equals("Cell Phone Text"))
					{
						int len = etMessage.getText().toString().length();
						String suffix = (CHAR_LIMIT - len) < 2 ? " character left" : " characters left";
						if(len <= CHAR_LIMIT)
						{
							tvError.setTextColor(Color.BLACK);
							tvError.setText((CHAR_LIMIT - len) + suffix);
						}
						else
						{
							tvError.setTextColor(Color.RED);
							tvError.setText("Message can't be more than "+CHAR_LIMIT+" characters");
						}
					}
					else
					{
						tvError.setTextColor(Color.BLACK);
						tvError.setText("");
					}
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) 
				{
				}
				
				@Override
				public void afterTextChanged(Editable s) 
				{
				}
			});
			
			tvError = (TextView) getActivity().findViewById(R.id.fragment_add_reminder_tv_error);
			tvDate = (TextView) getActivity().findViewById(R.id.fragment_add_reminder_tv_date);
			tvTime = (TextView) getActivity().findViewById(R.id.fragment_add_reminder_tv_time);
			tvMessageType = (TextView) getActivity().findViewById(R.id.fragment_add_reminder_tv_message_type);
			btnDate = (ImageButton) getActivity().findViewById(R.id.fragment_add_reminder_btn_date);
			btnDate.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					Intent reminderDate = new Intent(getActivity(), ReminderDateActivity.class);
					// The current selection is handed over so the calendar opens with those dates
					// already marked. getDates never returns null.
					ReminderDateActivity.isUpdating = isUpdating;
					ReminderDateActivity.dates = "";
					ReminderDateActivity.dates = getDates();
					
					startActivity(reminderDate);
				}
			});
			btnTime = (ImageButton) getActivity().findViewById(R.id.fragment_add_reminder_btn_time);
			btnTime.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					// Prefills the picker from "h:mm AM" text by splitting on ':' and then ' '.
					// For example, "9:05 PM" gives hour "21" and min "05".
					if(!tvTime.getText().toString().equals("") && !tvTime.getText().toString().equals("Select Time"))
					{
						String time = tvTime.getText().toString();
						String[] timeArr = time.split(":");
						String hour = timeArr[0];
						String[] timeArr2 = timeArr[1].split(" ");
						String min = timeArr2[0];
						
						DateTimeActivity.hour = String.valueOf(Integer.parseInt(hour) % 12 + (timeArr2[1].equals("PM") ? 12 : 0));
						DateTimeActivity.min = min;
					}
					
					Intent reminderTime = new Intent(getActivity(), DateTimeActivity.class);
					startActivity(reminderTime);
					
				}
			});
			
			btnType = (ImageButton) getActivity().findViewById(R.id.fragment_add_reminder_btn_type);
			btnType.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					// The dialog rows come from the same reminderTypeList, so the index passed as
					// which maps straight back to the tapped entry.
					ReminderTypeAdapter adapter = new ReminderTypeAdapter(getActivity(), R.layout.module_selection_item, reminderTypeList);
					new AlertDialog.Builder(getActivity())
					.setTitle("Select Message Type")
					.setCancelable(true)
					.setAdapter(adapter, new DialogInterface.OnClickListener() 
					{
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							ReminderDelivery type = reminderTypeList.get(which);
							reminderDelivery = type;
							
							// Switching to value 1 only flags text that is already too long and
							// leaves tvError unchanged otherwise, while other types clear the
							// error line.
							if(Integer.parseInt(reminderDelivery.value) == 1)
							{
								if(etMessage.getText().toString().length() > CHAR_LIMIT)
								{
									tvError.setTextColor(Color.RED);
									tvError.setText("Message can't be more than "+CHAR_LIMIT+" characters");
								}
							}
							else
							{
								tvError.setTextColor(Color.BLACK);
								tvError.setText("");
							}
							tvMessageType.setText(type.type);
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
					{
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
							
						}
					})
					.create().show();
				}
			});
			
			// Editing prefills the form from the static reminder. calendarDates must be non-null
			// here, since equals is called on it.
			if(isUpdating)
			{
				etMessage.setText(reminder.reminderText);
				tvMessageType.setText(deliveryType);
				if(!calendarDates.equals(""))
				{
					setBtnTextWithTrail(calendarDates);
				}
				else
				{
					tvDate.setText("Select Date");
				}
				// Rebuilds the "h:mm AM" text that createTimeAndAMPM and the time button expect.
				tvTime.setText(reminder.hour + ":" + reminder.minute +" "+reminder.ampm);
				

			}
			
			// Registers this fragment as the receiver for the date screen. The dates arrive as one
			// comma-separated string.
			ReminderDateActivity.onSelectHandler(new ReminderDateActivity.DateSelectHandler() 
			{
				
				@Override
				public void onSelectDate(String dates, String hour, String min,
						String ampm) 
				{
					setBtnTextWithTrail(dates);
					
				}
			});
			
			
		}
		
		/**
		 * Returns "" when no dates have been chosen yet.
		 */
		public String getDates()
		{
			String dates;
			
			if(tempDate == null)
				dates = "";
			else 
				dates = tempDate;
			
			return dates;
		}
		
		/**
		 * Keeps the raw list in tempDate and shows at most three formatted dates. With four or
		 * more entries, the first three are followed by "...(n)", where n is the total count. An
		 * empty string splits into one empty entry, and formatDate returns it unchanged.
		 */
		private void setBtnTextWithTrail(String dates)
		{
			tempDate = dates;
			String tempDates = dates;
			
			String[] splitD = tempDates.split(",");
			if(splitD.length > 3)
			{
				tempDates = formatDate(splitD[0]) + ", " + formatDate(splitD[1]) + ", " + formatDate(splitD[2]) + "...(" + Integer.toString(splitD.length) +")";
				
			}
			else if(splitD.length == 3)
			{
				tempDates = formatDate(splitD[0]) + ", " + formatDate(splitD[1]) + ", " + formatDate(splitD[2]);
				
			}
			else if(splitD.length == 2)
			{
				tempDates = formatDate(splitD[0]) + ", " + formatDate(splitD[1]);
			}
			else if(splitD.length == 1)
			{
				tempDates = formatDate(tempDate);
			}
			tvDate.setText(tempDates);
		}
		
		// Turns a "yyyy-MM-dd" date into "MMM dd"
		private String formatDate(String dateStr)
		{
			SimpleDateFormat formatter;
			// Strings shorter than two characters come back unchanged; anything longer must be in
			// yyyy-MM-dd form, or substring and parseInt throw.
			if(dateStr.length() > 1)
			{
				int year = Integer.parseInt(dateStr.substring(0, 4));
				int month = Integer.parseInt(dateStr.substring(5, 7));
				int day = Integer.parseInt(dateStr.substring(8, 10));
				
				Calendar cal = GregorianCalendar.getInstance();
				// Calendar months start at 0, hence month - 1.
				cal.set(year, month -1, day);
				Date tempDate = cal.getTime();
				
				formatter = new SimpleDateFormat("MMM dd");
				
				dateStr = formatter.format(tempDate);
			}
			return dateStr;
		}
		
		
	}
	
	/**
	 * Splits the displayed "h:mm AM" text into hour, min and ampm. With no time shown, it falls
	 * back to 12:00 PM.
	 */
	public void createTimeAndAMPM()
	{
		if(pf.btnTime == null || pf.tvTime.getText().toString().equals(""))
		{
			hour = "12";
			min = "00";
			ampm = "PM";
		}
		else
		{
			String time = pf.tvTime.getText().toString();
			
			String[] timeArr = time.split(":");
			hour = timeArr[0];
			
			String[] timeArr2 = timeArr[1].split(" ");
			min = timeArr2[0];
			ampm = timeArr2[1];
			
		}
	}

}
