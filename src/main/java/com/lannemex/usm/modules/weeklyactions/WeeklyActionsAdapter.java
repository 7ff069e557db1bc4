/*
 * Binds each WeeklyActions to a row that shows its value text and its rate as a star rating,
 * reusing recycled row views.
 */
package com.lannemex.usm.modules.weeklyactions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lannemex.usm.R;
import com.lannemex.usm.model.WeeklyActions;

import java.util.List;

public class WeeklyActionsAdapter extends ArrayAdapter<WeeklyActions> {

	
	private List<WeeklyActions> actionsList;
	private LayoutInflater inflater;		
	
	public WeeklyActionsAdapter(Context context, int textViewResourceId,
			List<WeeklyActions> actionsList) {
		super(context, textViewResourceId, actionsList);
		
		this.actionsList = actionsList;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tvTitle;
		RatingBar rbRatingBar;
		
		// A recycled row is reused as it is; only when none is given is a new row inflated,
		// without attaching it to the parent.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.weekly_actions_item, null);
		}		
		
		final WeeklyActions weeklyActionsItem = actionsList.get(position);
		// A null element leaves the row untouched, so a recycled row keeps the previous item's
		// text and rating.
		if(weeklyActionsItem!=null){
			tvTitle = (TextView)convertView.findViewById(R.id.weekly_actions_item_tv_title);
			tvTitle.setText( weeklyActionsItem.actionValue );
			
			rbRatingBar = (RatingBar)convertView.findViewById(R.id.fragment_weekly_action_rating_bar);
			// rateValue is an int, so the bar only gets whole values, e.g. 3 sets a rating of 3.0.
			rbRatingBar.setRating(weeklyActionsItem.rateValue);
		}
		
		return convertView;
	}

}
