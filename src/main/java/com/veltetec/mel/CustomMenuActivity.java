/*
 * Base activity that owns a CustomMenu, toggling it on the hardware menu key, closing it on Back
 * before normal back handling, and closing it whenever the activity pauses.
 */
package com.veltetec.mel;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class CustomMenuActivity extends Activity {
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
                        View v = findViewById(android.R.id.content);
                        // Without a content view there is no anchor, so the key falls through to
                        // the default handling.
                        if (v != null) {
                        	mCustomMenu.doMenu(v);
							return true;
						}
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
    protected void onPause() {
    	// Hiding here keeps the popup from outliving the visible activity.
    	if (mCustomMenu != null) mCustomMenu.hide();
    	
    	super.onPause();
    }
}
