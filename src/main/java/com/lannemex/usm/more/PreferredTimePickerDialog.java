package com.lannemex.usm.more;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * PreferredTimePickerDialog class is a time picker with 15 minute steps that
 * reports the chosen time in 12 hour am/pm format.
 */
public class PreferredTimePickerDialog extends TimePickerDialog {

	/**
	 * The interval in minutes the TimePicker will show. Caution - do not choose
	 * an interval which is not a divisor of 60, or the minute display will be
	 * strange!
	 */
	private static final int TIME_PICKER_INTERVAL = 15;
	private TimePicker timePicker;
	/**
	 * Minutes per position of the minute spinner: TIME_PICKER_INTERVAL once it is limited to those
	 * steps, else 1.
	 */
	private int minuteStep = 1;
	private final PreferredTimeSetListener callback;

	/**
	 * Instantiates a new preferred time picker dialog.
	 *
	 * @param context the context
	 * @param callback the callback
	 * @param hourOfDay the hour of day
	 * @param minute the minute
	 * @param is24HourView the is24 hour view
	 */
	public PreferredTimePickerDialog(Context context,
							  PreferredTimeSetListener callback, int hourOfDay, int minute, boolean is24HourView) {
		// The minute spinner holds interval indices, not minutes. For example, 37 becomes index 2,
		// shown as "30" (onAttachedToWindow turns it back into minutes if it can't limit the spinner).
		super(context, AlertDialog.THEME_HOLO_LIGHT, callback, hourOfDay, minute/TIME_PICKER_INTERVAL, is24HourView);
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// super.onClick is never called, so only onTimeSetWithAMPM fires, not the plain onTimeSet.
		switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
			break;
			case DialogInterface.BUTTON_NEUTRAL:
				dialog.dismiss();
			break;
			case DialogInterface.BUTTON_POSITIVE:
				// timePicker is set only in onAttachedToWindow. If that lookup fails, confirming
				// delivers nothing.
				if (callback != null && timePicker != null) {
					int hour24 = timePicker.getCurrentHour(); // get the hour between 0 and 23
					String am_pm = (hour24 < 12) ? "am" : "pm";
					int hour12 = hour24;
					
					// For example, 0 gives "12" am, 12 gives "12" pm, and 13 gives "1" pm.
					if(hour12 == 0){
						hour12 = 12;
					}
					
					if (hour12 > 12) {
						hour12 = hour12 - 12;
					}
					
					// Converts a step index back to minutes: 2 * 15 = 30, and 0 is padded to "00".
					// The hour is not padded.
					int minutes = timePicker.getCurrentMinute() * minuteStep;
					String tMinutes = (minutes < 10) ? "0" + minutes : String.valueOf(minutes);
					
					timePicker.clearFocus();

					callback.onTimeSetWithAMPM(timePicker, String.valueOf(hour12), tMinutes, am_pm);
				}
				break;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.TimePickerDialog#onAttachedToWindow()
	 */
	@Override
	public void onAttachedToWindow () {
		super.onAttachedToWindow();

		// look up the internal time picker and limit its minute spinner to the interval steps
		try {
			Class<?> classForid = Class.forName("com.android.internal.R$id");
			Field timePickerField = classForid.getField("timePicker");

			timePicker = (TimePicker) findViewById(timePickerField.getInt(null));
			Field mField = classForid.getField("minute");

			NumberPicker mMinuteSpinner = (NumberPicker) timePicker. findViewById(mField.getInt(null));
			mMinuteSpinner.setMinValue(0);
			// The max index is 60 / 15 - 1 = 3, giving four positions.
			mMinuteSpinner.setMaxValue((60/TIME_PICKER_INTERVAL) - 1);

			List<String> displayedValues = new ArrayList<String>();
			// Labels are "00", "15", "30" and "45", one per spinner position.
			for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
				displayedValues.add(String.format("%02d", i));
			}
			mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[0]));
			minuteStep = TIME_PICKER_INTERVAL;
		} catch (Exception e) {
			e.printStackTrace();
			// The spinner was not limited and shows whole minutes: give it back the minute
			// the constructor turned into an interval index.
			if (timePicker != null) {
				timePicker.setCurrentMinute(timePicker.getCurrentMinute() * TIME_PICKER_INTERVAL);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.TimePickerDialog#onStop()
	 */
	@Override
	protected void onStop() {
		// intentionally does nothing
	}
	
	/**
	 *	Receives the chosen time as hour, minutes and am/pm.
	 */
	public interface PreferredTimeSetListener extends OnTimeSetListener{
		public void onTimeSetWithAMPM(TimePicker view, String hour, String min, String ampm);
	}
}
