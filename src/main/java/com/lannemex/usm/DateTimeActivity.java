package com.lannemex.usm;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TimePicker;

/**
 * Time picker for a reminder: shows the time given in hour and min, and returns the picked one
 * through the static handler as hour, two-digit minutes and AM/PM, like ReminderDateActivity
 * returns its dates.
 */
public class DateTimeActivity extends BaseBarActivity
{
	private static DateSelectHandler handler;

	public static String hour;
	public static String min;

	private TimePicker timePicker;

	public interface DateSelectHandler
	{
		public void onSelectDate(String dates, String hour, String min, String ampm);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_date_time);
		getSupportActionBar().setTitle("Select Time");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		timePicker = (TimePicker) findViewById(R.id.date_time_picker);
		timePicker.setIs24HourView(false);
		if(hour != null && min != null)
		{
			timePicker.setHour(Integer.parseInt(hour));
			timePicker.setMinute(Integer.parseInt(min));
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
		// Any menu item, including Up, returns the picked time.
		if(handler != null)
		{
			int hour24 = timePicker.getHour();
			int hour12 = (hour24 % 12 == 0) ? 12 : hour24 % 12;
			String minutes = String.format("%02d", timePicker.getMinute());
			handler.onSelectDate("", String.valueOf(hour12), minutes, (hour24 < 12) ? "AM" : "PM");
		}
		finish();
		return super.onOptionsItemSelected(item);
	}

	public static void onSelectHandler(DateSelectHandler h)
	{
		handler = h;
	}
}
