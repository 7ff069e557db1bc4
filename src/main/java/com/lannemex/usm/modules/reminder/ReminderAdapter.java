/*
 * Draws each reminder as a list row with its text and a date-time line, reusing recycled row views
 * when the list offers them. Delivery type 1 texts are shortened for display only.
 */
package com.lannemex.usm.modules.reminder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannemex.usm.R;
import com.lannemex.usm.model.Reminder;

import java.util.List;

public class ReminderAdapter extends ArrayAdapter<Reminder>{

	private List<Reminder> reminderList;
	private LayoutInflater inflater;
	
	public ReminderAdapter(Context context, int resource, List<Reminder> objects) {
		super(context, resource, objects);		
		reminderList = objects;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.reminder_item, null);
		}
		
		Reminder reminder = reminderList.get(position);		
		
		if(reminder!=null)
		{
			TextView eventDateTextView = (TextView)rowView.findViewById(R.id.reminder_item_tv_date);
		    TextView reminderTextView = (TextView)rowView.findViewById(R.id.reminder_item_tv_title);
		    
		    // A non-numeric delivery type is logged and treated as 0, so its text is shown whole.
		    int deliveryType = 0;
		    try {
		    	deliveryType = Integer.parseInt(reminder.deliveryType) ;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		    if(deliveryType == 1 ){		    	
		    	// At 125 characters or more the row shows the first 125 plus "...". A text of
		    	// exactly 125 characters therefore also gets the ellipsis.
		    	if(reminder.reminderText.length()>=125){
		    		String first125Characters = reminder.reminderText.substring(0, 125);
			    	reminderTextView.setText(first125Characters+"...");
		    	}else{
		    		reminderTextView.setText(reminder.reminderText);
		    	}		    
		    }else{
		    	reminderTextView.setText(reminder.reminderText);
		    }
		    // Joins the soon date, hour, minute and ampm, for example "date 9:00 PM".
		    String date = reminder.reminderDate+" "+reminder.hour+":"+reminder.minute+" "+reminder.ampm ;
		 
		    eventDateTextView.setText(date);
		}
		
		
		return rowView;
	}
}
