/*
 * Shows the terms page from the app's bundled assets in a WebView and reports the user's choice. A
 * progress dialog covers the load until the page finishes, and cancelling it closes the screen.
 * Only Accept sets RESULT_OK. Decline and cancel finish without setting a result, so the caller
 * receives Activity's default RESULT_CANCELED.
 */
package com.veltetec.mel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class TermsActivity extends Activity {
	
	private WebView termsContentView;
	private ProgressDialog progress;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_layout);
        initUI();
        loadTerms();
	}

	private void initUI() {
        progress = new ProgressDialog(this);
        progress.setMessage("Loading Content...");
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		// Shown before loadTerms starts the load, so it covers the whole load; onPageFinished
		// below dismisses it.
		progress.show();

		termsContentView = (WebView) findViewById(R.id.termsContentView);
		termsContentView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				progress.dismiss();
			}
		});
		// A transparent background lets the activity layout's background show behind the page.
		termsContentView.setBackgroundColor(Color.TRANSPARENT);
		
		initButtonLayout();
	
	}
	
	private void initButtonLayout() {
		Button acceptButton = (Button) findViewById(R.id.acceptButton);
		Button declineButton = (Button) findViewById(R.id.declineButton);
		
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TermsActivity.this.setResult(RESULT_OK);
				finish();
 			}
		});
		
		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No result is set, so the caller receives the default RESULT_CANCELED.
				TermsActivity.this.finish();
			}
		});

	}
	
    private void loadTerms() {    	
    	try {
    		// The android_asset path reads the page from the assets packaged with the app.
    		String strUrl = "file:///android_asset/data/disclaimer";
    		termsContentView.loadUrl(strUrl);

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
	
}
