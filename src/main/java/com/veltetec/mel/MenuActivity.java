/*
 * Base activity that gives subclasses a custom menu with home, useful contacts, bookmarks and
 * glossary entries. A subclass calls initMenu after setting a content view that contains
 * custom_menu and these ids, and each entry then opens its screen from this activity.
 */
package com.veltetec.mel;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.veltetec.mel.bookmark.BookmarkActivity;

public class MenuActivity extends Activity {
	
	private View mMainView;
	private View itemHome;
	private View itemUsefulContacts;
	private View itemBookmarks;
	private View itemGlossary;

	
	protected void initMenu() {
		mMainView = findViewById(R.id.custom_menu);
		itemHome = mMainView.findViewById(R.id.layoutHome);
		itemHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openHome();
			}
		});
		
		itemUsefulContacts = mMainView.findViewById(R.id.layoutUsefullContacts);
		itemUsefulContacts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UsefulContactsActivity.callActivity(MenuActivity.this);
			}
		});
		
		itemBookmarks = mMainView.findViewById(R.id.layoutBookmarks);
		itemBookmarks.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BookmarkActivity.callActivity(MenuActivity.this);
			}
		});
		
		itemGlossary = mMainView.findViewById(R.id.layoutGlossary);
		itemGlossary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GlossaryActivity.callActivity(MenuActivity.this);
			}
		});
		
		// The menu view consumes only ACTION_OUTSIDE touches and returns false for every other
		// event, so ordinary touches still reach its entries.
		mMainView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return event != null && event.getAction() == MotionEvent.ACTION_OUTSIDE; 
					
			}
		});
	}
	
	/**
	 * CLEAR_TOP with SINGLE_TOP returns to an existing MainPage in the task by finishing the
	 * activities above it and handing it the intent, instead of creating a second copy whose
	 * onCreate would repeat the splash and startup requests.
	 */
	private void openHome() {
		Intent intent = new Intent(this, MainPage.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
}
