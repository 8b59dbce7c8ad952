/*
 * Single-line view for one sub-category: it inflates a shared list item layout, shows the item's
 * name with a dash prefix, and returns the item through getItem so click handlers can tell which
 * category was chosen.
 */
package com.veltetec.mel.services;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltetec.mel.R;

public class ServiceTypeSubItemView extends LinearLayout {
	private GetServiceCategoryService.ServiceCategoryItem mItem = null;
	
	private TextView textViewName = null;
	
	public ServiceTypeSubItemView(Context context) {
		super(context);
		initialize(context);
	}
	
	public ServiceTypeSubItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	private void initialize(Context context){
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.default_list_view_item, this);
		
		textViewName = (TextView)findViewById(R.id.textViewName);
		// The system list selector background gives the view pressed and focused feedback when it
		// is used as a clickable child.
		setBackgroundResource(android.R.drawable.list_selector_background);
	}
	
	public void setItem(GetServiceCategoryService.ServiceCategoryItem item){
		mItem = item;
		// A null item leaves the previous text in place, while getItem then returns null.
		if(mItem != null){
			textViewName.setText("- " + mItem.name);
		}
	}
	
	public GetServiceCategoryService.ServiceCategoryItem getItem(){
		return mItem;
	}
}
