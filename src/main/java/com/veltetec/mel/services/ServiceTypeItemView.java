/*
 * Row view for a service category whose sub-items are added as ServiceTypeSubItemView children of
 * a child layout. A click on a child passes that child's item to the callback set through
 * setOnItemSelectedCallback. An expand callback can be registered in the same way. Both callbacks
 * are optional and are skipped while null.
 */
package com.veltetec.mel.services;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import evvero.mobile.core.Action1;

public class ServiceTypeItemView extends LinearLayout {
	private GetServiceCategoryService.ServiceCategoryItem mItem = null;
	private String itemId = null;
	
	private TextView textViewName = null;
	private LinearLayout layoutChild = null;
	private ToggleButton toggleButtonExpand = null;
	private Button buttonExpand = null;
	
	private Action1<GetServiceCategoryService.ServiceCategoryItem> onExpandChangedCallback = null;
	private Action1<GetServiceCategoryService.ServiceCategoryItem> onItemSelectedCallback = null;
	
	public ServiceTypeItemView(Context context) {
		super(context);
		initialize(context);
	}
	
	public ServiceTypeItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	private void initialize(Context context){
	}
	
	public void setItem(GetServiceCategoryService.ServiceCategoryItem item){

	}
	
	/**
	 * Null items are skipped. Each child fills the width and wraps its height, and its listener
	 * reads the item back from the clicked view instead of capturing the item parameter.
	 */
	private void addChild(GetServiceCategoryService.ServiceCategoryItem item){
		if(item != null){
			ServiceTypeSubItemView child = new ServiceTypeSubItemView(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT
				);
			child.setLayoutParams(layoutParams);
			child.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					// The listener receives a plain View, so the instanceof check guards the cast.
					if(view instanceof ServiceTypeSubItemView){
						ServiceTypeSubItemView item = (ServiceTypeSubItemView)view;
						onItemSelected(item.getItem());
					}
				}
			});
			child.setItem(item);
			layoutChild.addView(child);
		}
	}
	
	/**
	 * Passing null removes the callback, since onExpandChanged checks for null before calling it.
	 */
	public void setOnExpandChangedCallback(Action1<GetServiceCategoryService.ServiceCategoryItem> onExpandChangedCallback){
		this.onExpandChangedCallback = onExpandChangedCallback;
	}
	
	private void onExpandChanged(GetServiceCategoryService.ServiceCategoryItem item){
		if(onExpandChangedCallback!=null){
			onExpandChangedCallback.doProcess(item);
		}
	}
	
	/**
	 * Passing null stops selections from being reported, because onItemSelected does nothing while
	 * the callback is null.
	 */
	public void setOnItemSelectedCallback(Action1<GetServiceCategoryService.ServiceCategoryItem> onItemSelectedCallback){
		this.onItemSelectedCallback = onItemSelectedCallback;
	}
	
	private void onItemSelected(GetServiceCategoryService.ServiceCategoryItem item){
		if(onItemSelectedCallback!=null){
			onItemSelectedCallback.doProcess(item);
		}
	}
}
