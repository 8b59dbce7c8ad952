/*
 * ListActivity counterpart of CustomMenuActivity: it owns a CustomMenu, toggles it on the menu key
 * anchored to the list view, lets Back close it first, and hides it when the activity is
 * destroyed.
 */
package com.veltetec.mel;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class CustomMenuListActivity extends ListActivity {
	private CustomMenu mCustomMenu;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mCustomMenu = new CustomMenu(this);
    }
    
    @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                        View v = getListView();
                        // The keyboard is dismissed on every menu key press, whether the menu is
                        // opening or closing; flag 0 hides it even if the user opened it
                        // explicitly.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        mCustomMenu.doMenu(v);
                        // Unlike CustomMenuActivity there is no null check on the anchor, so the
                        // menu key is always consumed here.
                        return true;
				}
                return super.onKeyDown(keyCode, event);
        }
    
    @Override
    public void onBackPressed() {
    	if (mCustomMenu.isShowing()) {
    		mCustomMenu.hide();
    	} else {
    		super.onBackPressed();
    	}
    	
    }
    
    @Override
    protected void onDestroy() {
    	// A popup left open, as after its Home entry, closes with the activity so its window
    	// does not leak.
    	if (mCustomMenu != null) mCustomMenu.hide();
    	
    	super.onDestroy();
    }
}
