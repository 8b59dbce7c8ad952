/*
 * The same menu as MenuActivity, for screens built on ListActivity. A subclass calls initMenu
 * after setting a content view that holds custom_menu and its home, useful contacts, bookmarks and
 * glossary ids, and each entry then opens its screen.
 */
package com.veltetec.mel;

import android.app.ListActivity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.veltetec.mel.bookmark.BookmarkActivity;

public class MenuListActivity extends ListActivity {
	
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
				UsefulContactsActivity.callActivity(MenuListActivity.this);
			}
		});
		
		itemBookmarks = mMainView.findViewById(R.id.layoutBookmarks);
		itemBookmarks.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BookmarkActivity.callActivity(MenuListActivity.this);
			}
		});
		
		itemGlossary = mMainView.findViewById(R.id.layoutGlossary);
		itemGlossary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GlossaryActivity.callActivity(MenuListActivity.this);
			}
		});
		
		// Only ACTION_OUTSIDE touches are consumed, so touches inside the menu still reach its
		// entries.
		mMainView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return event != null && event.getAction() == MotionEvent.ACTION_OUTSIDE; 
					
			}
		});
	}
	
	/**
	 * CLEAR_TOP with SINGLE_TOP brings back an existing MainPage in the task instead of creating a
	 * second one, so its startup work is not repeated.
	 */
	private void openHome() {
		Intent intent = new Intent(this, MainPage.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
}
