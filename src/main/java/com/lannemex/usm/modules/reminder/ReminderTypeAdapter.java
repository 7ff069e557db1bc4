/*
 * Renders each ReminderDelivery in the message type picker as a module_selection_item row that
 * shows its type label.
 */
package com.lannemex.usm.modules.reminder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannemex.usm.R;
import com.lannemex.usm.model.ReminderDelivery;

import java.util.List;

public class ReminderTypeAdapter extends ArrayAdapter<ReminderDelivery>
{
	private List<ReminderDelivery> typeList;
	private LayoutInflater inflater;
	
	public ReminderTypeAdapter(Context context, int resource, List<ReminderDelivery> objects) 
	{
		super(context, resource, objects);
		this.typeList  = objects;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = null;
		// Reuses a recycled row when the list provides one, and inflates a new row only when none
		// is available.
		if(convertView == null)
		{
			view = inflater.inflate(R.layout.module_selection_item, null);
		}
		else
		{
			view = convertView;
		}
		
		ReminderDelivery type = typeList.get(position);
		// A null entry leaves the row's text as it was.
		if(type != null)
		{
			TextView tvName = (TextView) view.findViewById(R.id.tv_module_selection);
			tvName.setText(type.type);
		}
		
		return view;
	}

}
