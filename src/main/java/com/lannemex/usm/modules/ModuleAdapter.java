/*
 * Renders each Module as one row of the module selection list, picking text, color and weight from
 * the module's flags. Plain modules show number and name, in the disabled-item color when their
 * type is 3 and in the highlight color when they are the current module. Congrats and
 * getting-started rows show their name, or blank text when the list is shown from the forum; level
 * rows show their name in bold.
 */
package com.lannemex.usm.modules;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannemex.usm.R;
import com.lannemex.usm.model.Module;

import java.util.List;

public class ModuleAdapter extends ArrayAdapter<Module> {
	 
	/**
	 * The same list given to the superclass; rows are read from it by position.
	 */
	private List<Module> moduleList;
	private LayoutInflater inflater;
	/**
	 * Set only by the five-argument constructor; with the three-argument one it stays null, so no
	 * row matches and none is highlighted, and showingFromForum stays false.
	 */
	private String currentModuleNumber;
	private boolean showingFromForum;

	public ModuleAdapter(Context context,int textViewResourceId, List<Module> objects) {
		super(context, textViewResourceId,objects);
		this.moduleList = objects;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ModuleAdapter(Context context,int textViewResourceId, List<Module> objects, String currentModuleNumber, boolean showingFromForum) {
		super(context, textViewResourceId,objects);
		this.moduleList = objects;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.currentModuleNumber = currentModuleNumber;
		this.showingFromForum = showingFromForum;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means no row to recycle, so a new one is inflated from
		// module_selection_item.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.module_selection_item, null);
		}

		LinearLayout llModuleSelection =  (LinearLayout) convertView.findViewById(R.id.ll_module_selection);
		TextView tvModuleSelection = (TextView)convertView.findViewById(R.id.tv_module_selection);
		// Recycled rows keep the color and typeface of their last use, so both are reset before
		// this module's style is applied.
		tvModuleSelection.setTextColor(getContext().getResources().getColor(R.color.app_button));
		tvModuleSelection.setTypeface(null,Typeface.NORMAL);
		Module module = moduleList.get(position);
		if (module != null) {
			// Exactly one set flag, or none, picks a branch; a module with two or more flags
			// matches none and keeps the reset style plus whatever text the recycled row held.
			if(!module.isCongrats && !module.isGettingStarted  && !module.isLevel) {
				if (module.type.equals("3")) {
					tvModuleSelection.setTextColor(getContext().getResources().getColor(R.color.module_list_disabled_item_color));
				}
				tvModuleSelection.setText(module.moduleNumber + ". " + module.name);
				// Checked after the type test, so the current module takes the highlight color
				// even when its type is 3.
				if(module.moduleNumber.equals(currentModuleNumber)){
					tvModuleSelection.setTextColor(getContext().getResources().getColor(R.color.app_bg));
				}
			}else if(module.isCongrats && !module.isGettingStarted && !module.isLevel){
				if(showingFromForum){
					tvModuleSelection.setText("");
				}else {
					tvModuleSelection.setText(module.name);
				}
			}else if(module.isGettingStarted && !module.isCongrats && !module.isLevel){
				if(showingFromForum){
					tvModuleSelection.setText("");
					tvModuleSelection.setTypeface(null,Typeface.NORMAL);
				}else {
					tvModuleSelection.setText(module.name);
					tvModuleSelection.setTypeface(null,Typeface.BOLD);
				}
			}else if(module.isLevel && !module.isGettingStarted && !module.isCongrats){
				tvModuleSelection.setText(module.name);
				tvModuleSelection.setTypeface(null, Typeface.BOLD);
			}
		}
		return convertView;
	}	
}
