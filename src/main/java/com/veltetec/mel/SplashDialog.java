/*
 * Shows the same splash layout as a plain Dialog that closes itself on a timer. Each of the three
 * constructors passes its arguments to Dialog and then calls initialize, which inflates the layout
 * and schedules the single dismissal.
 */
package com.veltetec.mel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Dismisses itself 6000 ms after construction, not after show(). dismiss is called from the
 * Timer's own thread, which then ends.
 */
public class SplashDialog extends Dialog {
	/**
	 * Kept only to obtain the layout inflater.
	 */
	private Context mContext;
	private Timer timer;
	
	public SplashDialog(Context context) {
		super(context);
		initialize(context);
	}
	
	public SplashDialog(Context context, int theme) {
		super(context, theme);
		initialize(context);
	}
	
	public SplashDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initialize(context);
	}
	
	private void initialize(Context context) {
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(inflater.inflate(R.layout.splash, null));
		
		// Each dialog gets its own Timer with one scheduled task.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				dismiss();
				timer.cancel();
			}
		}, 6000L);
	}

}
