/*
 * Shows a Caldroid month calendar, starting at today, on which the user toggles reminder dates.
 * Any menu item then passes the chosen dates to the registered static handler as a comma-separated
 * yyyy-MM-dd string and closes the screen. markerDates holds the current selection, and
 * markerRemovedDates holds deselected dates so their background can be reset to white. The static
 * dates field seeds the starting selection, and the selection is saved in the bundle so it
 * survives recreation.
 */
package com.lannemex.usm.modules.reminder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.R;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class ReminderDateActivity extends BaseBarActivity
{
	private CaldroidFragment caldroidFragment;
	/**
	 * Only one handler is held, and each call to onSelectHandler replaces the previous one.
	 */
	private static DateSelectHandler handler;
	
	public static String dates;
	
	private HashMap<String, String> markerDates;
	private HashMap<String, String> markerRemovedDates;
	
	public static boolean isUpdating;
	
	public interface DateSelectHandler
	{
		public void onSelectDate(String dates, String hour, String min, String ampm);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminder_date);
		getSupportActionBar().setTitle("Select Date");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		caldroidFragment = new CaldroidFragment();
		// Dates before today cannot be picked.
		caldroidFragment.setMinDate(new Date());
		if (savedInstanceState != null) {
			caldroidFragment.restoreStatesFromKey(savedInstanceState,
					"CALDROID_SAVED_STATE");
			// The selection made before the screen was recreated, instead of the one it opened with.
			dates = savedInstanceState.getString("REMINDER_DATES");
		} else {
			Bundle args = new Bundle();
			Calendar cal = Calendar.getInstance();
			
			// Caldroid takes 1-based months while Calendar gives 0-based ones, hence + 1.
			args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
			args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
			args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
			args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);
			caldroidFragment.setArguments(args);
		
		}
			
		// Replaces the calendar the fragment manager restores, so only this one is shown.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, caldroidFragment).commit();
		
		markerDates = new HashMap<String, String>();
		markerRemovedDates = new HashMap<String, String>();
		
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		final CaldroidListener listener = new CaldroidListener() 
	      {
	          @Override
	          public void onSelectDate(Date date, View view) 
	          {
	        	  // Tapping a date toggles its selection
	        	  String convertedDate = formatter.format(date);
	        	  // Moving a date between the two maps keeps it in at most one of them, so it is
	        	  // drawn either marked or white, never both.
	        	  if(markerDates.containsKey(convertedDate))
	        	  {
	        		  markerDates.remove(convertedDate);
	        		  markerRemovedDates.put(convertedDate,convertedDate);
	        	  }
	        	  else
	        	  {
	        		  markerDates.put(convertedDate,convertedDate);
	        		  markerRemovedDates.remove(convertedDate);
	        	  }
	        	  // Both maps are redrawn on every tap, then refreshView applies the new
	        	  // backgrounds.
	        	  addSelectedDateMarker();
	        	  addUnselectedDateMarker();
	        	  caldroidFragment.refreshView();
	          }

	          
	    };
	    
	    caldroidFragment.setCaldroidListener(listener);
	    // Seeds the marks from the incoming list, skipping the "Select Date" placeholder and empty
	    // input. Each entry must be in yyyy-MM-dd form for addSelectedDateMarker to parse it.
	    if(dates != null && !dates.equals("Select Date") && !dates.equals(""))
        {
        	String[] datesArr = dates.split(",");
        	if(datesArr.length > 0)
        	{
        		for(int i = 0; i < datesArr.length; i++)
        		{
        			markerDates.put(datesArr[i], datesArr[i]);
        		}
        		addSelectedDateMarker();
        		caldroidFragment.refreshView();
        	}
        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (caldroidFragment != null) 
		{
			caldroidFragment.saveStatesToKey(outState,"CALDROID_SAVED_STATE");
			// Stores the current selection, which onCreate reads back into dates on recreation.
			outState.putString("REMINDER_DATES", getAllDates());
		
		}
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.reminder_date, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Every item, including the up arrow, reports the current selection before finishing.
		if(handler != null)
		{
			String dates = getAllDates();
			handler.onSelectDate(dates, "", "", "");
		}
		finish();
		return super.onOptionsItemSelected(item);
	}
	
	public static void onSelectHandler(DateSelectHandler h)
	{
		handler = h;
	}
	
	/**
	 * Joins the selected dates with commas in HashMap order, which is not sorted. For example, two
	 * entries give "a,b", and no entries give "".
	 */
	private String getAllDates()
	{
		Object[] dateArr = markerDates.values().toArray();
		
		String date = "";
		
		int size = dateArr.length;
		for (int i = 0; i < size; i++) {
			date += (String) dateArr[i];
			if (i < size - 1)
				date += ",";

		}
		
		return date;
	}
	
	private void addSelectedDateMarker()
	{
		for(String date: markerDates.values())
		{
			// Parses fixed yyyy-MM-dd positions, with month - 1 for the 0-based Calendar month.
			int year = Integer.parseInt(date.substring(0, 4));
			int month = Integer.parseInt(date.substring(5, 7));
			int day = Integer.parseInt(date.substring(8, 10));
			
			Calendar cal = GregorianCalendar.getInstance();
			cal.set(year, month -1, day);
			Date tempDate = cal.getTime();
			
			caldroidFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.drawable.reminder_marker), tempDate);
		}
		
		
	}
	
	private void addUnselectedDateMarker()
	{
		for(String date: markerRemovedDates.values())
		{
			int year = Integer.parseInt(date.substring(0, 4));
			int month = Integer.parseInt(date.substring(5, 7));
			int day = Integer.parseInt(date.substring(8, 10));
			
			Calendar cal = GregorianCalendar.getInstance();
			cal.set(year, month -1, day);
			Date tempDate = cal.getTime();
			
			// Resets a deselected date to a plain white background.
			caldroidFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.color.white), tempDate);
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
				Bundle savedInstanceState) 
		{
			
			View rootView = inflater.inflate(
					R.layout.fragment_reminder_date, container, false);
			
			return rootView;
		}
	}

}
