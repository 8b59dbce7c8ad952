/*
 * Base activity for the home page's menu: initLayout finds main_menu in the content already set
 * and wires its useful contacts, bookmarks and glossary entries to open their screens. Subclasses
 * call it after setContentView with a layout holding these ids, as MainPage does.
 */
package com.veltetec.mel;

import android.app.Activity;
import android.view.View;

import com.veltetec.mel.bookmark.BookmarkActivity;

public class MainPageMenuActivity extends Activity {
	
	private View mMainView;
	private View itemUsefulContacts;
	private View itemBookmarks;
	private View itemGlossary;

	
	protected void initLayout() {
		// Before content is set, findViewById returns null and the next lookup would then fail.
		mMainView = findViewById(R.id.main_menu);
		itemUsefulContacts = mMainView.findViewById(R.id.layoutUsefullContacts);
		itemUsefulContacts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UsefulContactsActivity.callActivity(MainPageMenuActivity.this);
			}
		});
		
		itemBookmarks = mMainView.findViewById(R.id.layoutBookmarks);
		itemBookmarks.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BookmarkActivity.callActivity(MainPageMenuActivity.this);
			}
		});
		
		itemGlossary = mMainView.findViewById(R.id.layoutGlossary);
		itemGlossary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GlossaryActivity.callActivity(MainPageMenuActivity.this);
			}
		});
	}
}
