/*
 * Shows a bottom popup menu whose entries open the useful-contacts, bookmarks and glossary
 * screens. The constructor inflates the layout and wires the listeners once; show wraps that same
 * view in a new PopupWindow, hide dismisses and drops it, and doMenu switches between the two
 * using mIsShowing. Each entry and any touch outside the popup close it through hide.
 */
package com.veltetec.mel;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.view.ViewGroup;

import com.veltetec.mel.bookmark.BookmarkActivity;

import evvero.mobile.core.Action1;

public class CustomMainMenu {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
    private View mMainView;
    private PopupWindow mPopupWindow;
    /**
     * Set by show and cleared by hide; doMenu and isShowing read this flag rather than
     * mPopupWindow.
     */
    private boolean mIsShowing;
    private View itemUsefulContacts;
    private View itemBookmarks;
    private View itemGlossary;
    private Action1<Integer> onMenuSelectedCallback;
    
    public CustomMainMenu(Context context) {
    	mContext = context;
    	
    	mLayoutInflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    	
    	mMainView = mLayoutInflater.inflate( R.layout.main_menu, null );
    	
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
    	
    	// Touches outside the popup reach this listener as ACTION_OUTSIDE because show marks the
    	// popup outside-touchable; returning true consumes them.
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
    
    public void setOnMenuSelectedCallback(Action1<Integer> callback) {
    	onMenuSelectedCallback = callback;
    }
    
    private void onMenuSelected(int menuId) {
    	if (onMenuSelectedCallback != null) onMenuSelectedCallback.doProcess(menuId);
    }
    
    synchronized public void show(final View baseView) {
    	mIsShowing = true;
    	// A second show while the popup is up only keeps the flag set; no second window is opened.
    	if (mPopupWindow != null) return;
    	
    	// The last argument false keeps the popup unfocusable, so keys such as Back still go to
    	// the activity beneath it.
    	mPopupWindow = new PopupWindow(mMainView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
    	mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
    	mPopupWindow.setOutsideTouchable(true);
    	
    	mPopupWindow.showAtLocation(baseView, Gravity.BOTTOM, 0, 0);
    }
    
    synchronized public void hide() {
    	mIsShowing = false;
    	if (mPopupWindow != null) {
    		mPopupWindow.dismiss();
    		// Dropping the reference lets the next show build a new window around the same
    		// mMainView.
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
