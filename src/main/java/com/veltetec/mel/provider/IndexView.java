/*
 * Draws a vertical strip of index letters, "#" and then A to Z, and turns finger movement over it
 * into letter callbacks. A single touch listener maps each event's y position to a child row.
 * Pressing or dragging tints the row under the finger and reports it to the hover callback, while
 * lifting the finger reports the row under it to the selected callback and resets the tint.
 * lastSelectedTextView carries the tinted row from one event to the next, so only one row stays
 * highlighted.
 */
package com.veltetec.mel.provider;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import evvero.mobile.core.Action1;
import evvero.mobile.core.MathTools;

public class IndexView extends LinearLayout {
	
	private Context mContext;
	/**
	 * The row tinted by the last down or move event, or null when no gesture is in progress.
	 */
	private TextView lastSelectedTextView = null;
	private Action1<String> onIndexSelectedCallback;
	private Action1<String> onIndexHoverCallback;
	
	public IndexView(Context context) {
		super(context);
		initialize(context);
	}

	public IndexView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	private void initialize(Context context) {
		mContext = context;
		
		// Falls back to 5 raw pixels when the context is not an Activity, because dpToPixel takes
		// an Activity.
		int padding = 5;
		if(context instanceof Activity) {
			padding = MathTools.dpToPixel(5, (Activity) context);
		}
		setPadding(padding, padding, padding, padding);
		// Alpha 70 is the idle shade; a press raises it to 170 and release brings it back to 70.
		setBackgroundColor(Color.argb(70, 0, 0, 0));
		
		// The touch listener's row arithmetic relies on the rows built here all sharing one size,
		// font and padding.
		generateIndex();
		
		this.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A null event is consumed without any action.
				if(event==null) return true;
			    float y = event.getY();
			    
			    if(IndexView.this.getChildCount()>0) {
			    	// every index entry has the same height, so the row follows from y below the top padding
			    	int idx = (int)(y-IndexView.this.getPaddingTop())/IndexView.this.getChildAt(0).getHeight();
			    	// With a 5 px top padding and rows 20 px high, y = 50 gives idx 2, the entry "B".
			    	// getChildAt returns null past either end, and the instanceof checks skip that case.
			    	View child = IndexView.this.getChildAt(idx);
			    	
			    	if(event.getAction()==MotionEvent.ACTION_DOWN) {
			    		IndexView.this.setBackgroundColor(Color.argb(170, 0, 0, 0));
			    	    if(child instanceof TextView) {
			    	    	TextView childView = (TextView)child;
			    	    	
				    	    childView.setTextColor(Color.argb(120, 150, 150, 255));
				    	    onIndexHover(childView.getText().toString());
			    	    	// Remembered so that release can restore this row's colour.
			    	    	lastSelectedTextView = childView;
			    	    }
			    	} else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
			    		// The selection is the entry under the finger on release, not where the
			    		// press began; a cancelled gesture selects nothing. The strip also returns to
			    		// its idle shade.
			    		IndexView.this.setBackgroundColor(Color.argb(70, 0, 0, 0));
			    		if(child instanceof TextView && event.getAction()==MotionEvent.ACTION_UP) {
			    	    	TextView childView = (TextView)child;
			    	    	
			    	    	onIndexSelected(childView.getText().toString());
			    	    }
			    	    // Resets the last tinted row even when the release lands outside the
			    	    // strip, so no highlight is left behind.
			    	    if(lastSelectedTextView!=null) {
			    	    	lastSelectedTextView.setTextColor(Color.argb(120, 255, 255, 255));
			    	    }
			    	    lastSelectedTextView = null;
			    	} else if(event.getAction()==MotionEvent.ACTION_MOVE) {
			    	    if(child instanceof TextView) {
			    	    	TextView childView = (TextView)child;
			    	    	
				    	    childView.setTextColor(Color.argb(120, 150, 150, 255));
				    	    onIndexHover(childView.getText().toString());
				    	    // Moving to a new row resets the previous one; staying on the same row
				    	    // keeps its tint and fires hover again on each move event.
				    	    if(lastSelectedTextView!=null && lastSelectedTextView!=childView) {
			    	    		lastSelectedTextView.setTextColor(Color.argb(120, 255, 255, 255));
			    	    	}
			    	    	lastSelectedTextView = childView;
			    	    }
			    	}
			    }
			    
				// Returning true for every event keeps the move and up events of the gesture
				// coming to this listener.
				return true;
			}
		});
	}
	
	private void generateIndex() {
		// One shared LayoutParams for all 27 rows.
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		TextView textView1 = new TextView(mContext);
		textView1.setText("#");
		textView1.setLayoutParams(layoutParams);
		textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		textView1.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
		textView1.setPadding(3, 1, 5, 0);
		textView1.setTextColor(Color.argb(120, 255, 255, 255));
		addView(textView1);
		
		for(int i=0; i<26; i++) {
			TextView textView2 = new TextView(mContext);
			// 'A' + i runs from A at i = 0 to Z at i = 25, so children 1 to 26 hold the letters
			// and child 0 holds "#".
			textView2.setText(String.valueOf((char)('A' + i)));
			textView2.setLayoutParams(layoutParams);
			textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			textView2.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
			textView2.setPadding(3, 1, 5, 0);
			textView2.setTextColor(Color.argb(120, 255, 255, 255));
			addView(textView2);
		}
	}
	
	public void setOnIndexSelectedCallback(Action1<String> callback) {
		onIndexSelectedCallback = callback;
	}
	
	/**
	 * Both callbacks are optional; with none set, selecting or hovering only changes the colours.
	 */
	private void onIndexSelected(String index) {
		if(onIndexSelectedCallback!=null) {
			onIndexSelectedCallback.doProcess(index);
		}
	}
	
	public void setOnIndexHoverCallback(Action1<String> callback) {
		onIndexHoverCallback = callback;
	}
	
	private void onIndexHover(String index) {
		if(onIndexHoverCallback!=null) {
			onIndexHoverCallback.doProcess(index);
		}
	}
}
