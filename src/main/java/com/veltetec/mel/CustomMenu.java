/*
 * Bottom popup menu with a Home entry plus entries for the useful-contacts, bookmarks and glossary
 * screens. The constructor inflates the layout and attaches the listeners once; show wraps that
 * view in a new PopupWindow, hide dismisses and forgets it, and doMenu toggles between them by
 * mIsShowing. The three screen entries and touches outside the popup close it.
 */
package com.veltetec.mel;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.veltetec.mel.bookmark.BookmarkActivity;

public class CustomMenu {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
    private View mMainView;
    private PopupWindow mPopupWindow;
    private boolean mIsShowing;
    private View itemHome;
    private View itemUsefulContacts;
    private View itemBookmarks;
    private View itemGlossary;
    
    public CustomMenu(Context context) {
    	mContext = context;
    	
    	mLayoutInflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    	
    	mMainView = mLayoutInflater.inflate( R.layout.custom_menu, null );
    	
    	itemHome = mMainView.findViewById(R.id.layoutHome);
    	itemHome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unlike the other entries this one does not call hide, so the popup stays open
				// until the hosting activity closes it.
				openHome();
			}
		});
    	
    	itemUsefulContacts = mMainView.findViewById(R.id.layoutUsefullContacts);
    	itemUsefulContacts.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UsefulContactsActivity.callActivity(mContext);
				hide();
			}
		});
        
    	itemBookmarks = mMainView.findViewById(R.id.layoutBookmarks);
    	itemBookmarks.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BookmarkActivity.callActivity(mContext);
				hide();
			}
		});
    	
    	itemGlossary = mMainView.findViewById(R.id.layoutGlossary);
    	itemGlossary.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GlossaryActivity.callActivity(mContext);
				hide();
			}
		});
    	
    	// setOutsideTouchable in show makes touches beyond the popup arrive here as
    	// ACTION_OUTSIDE; they dismiss the menu and are consumed.
    	mMainView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event != null && event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					hide();
					return true;
				}
				return false;
			}
		});
    }
    
    private void openHome() {
		Intent intent = new Intent(mContext, MainPage.class);
		// With both flags, a MainPage already in the task is brought back with the activities
		// above it finished, and it receives the intent instead of being created again.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mContext.startActivity(intent);
	}
    
    synchronized public void show(final View baseView) {
    	mIsShowing = true;
    	// Repeated show calls keep one window: the flag is set but nothing new is created.
    	if (mPopupWindow != null) return;
    	
    	// Passing false for focusable leaves Back and menu key events with the activity below,
    	// which is why the activities handle them.
    	mPopupWindow = new PopupWindow(mMainView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
    	mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
    	mPopupWindow.setOutsideTouchable(true);
    	
    	mPopupWindow.showAtLocation(baseView, Gravity.BOTTOM, 0, 0);
    }
    
    synchronized public void hide() {
    	mIsShowing = false;
    	if (mPopupWindow != null) {
    		mPopupWindow.dismiss();
    		mPopupWindow = null;
    	}
    	
    }
    
    public boolean isShowing() {
    	return mIsShowing;
    }
    
    public void doMenu(final View baseView) {
    	if (mIsShowing)
    		hide();
    	else 
    		show(baseView);
    }
}
