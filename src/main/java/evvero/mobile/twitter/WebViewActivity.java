/*
 * Shows the web page named by the launching intent's "token.authurl" extra and watches each page
 * start for a fixed return-URL prefix. When that prefix loads, the activity finishes; unless the
 * query starts with "denied", it first sets RESULT_OK with the "oauth_verifier" query parameter as
 * an extra. A progress bar shows while other pages load and hides when any page finishes.
 */
package evvero.mobile.twitter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.veltetec.mel.R;

public class WebViewActivity extends Activity
{
	private WebView webview;
	private ProgressBar progressBar;
	
	private void showProgress()
	{
		this.progressBar.setVisibility(View.VISIBLE);
	}
	
	private void hideProgress()
	{
		this.progressBar.setVisibility(View.GONE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_twitter_webview_activity);
		
		progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
		// Stays hidden until the first page starts loading.
		hideProgress();
		
		webview = (WebView) this.findViewById(R.id.webview);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient(){
		    @Override
		    public void onPageStarted(WebView view, String url,
		            Bitmap favicon)
		    {
		    	Uri uri = Uri.parse(url);
		        // check if this is the return url
		        if(url.startsWith("http://www.callback-host.example/oauth_return/")) {
		        	if(!uri.getQuery().startsWith("denied"))
		        	{
		        		Intent intent = new Intent();
		        		intent.putExtra("oauth_verifier", uri.getQueryParameter("oauth_verifier"));
		        		setResult(RESULT_OK, intent);
		        	}
		        	
		            finish();
		        }
		        else
		        {
		        	showProgress();
		        }
		    }
		    
		    @Override
		    public void onPageFinished(WebView view, String url)
		    {
		    	hideProgress();
		    }
		    
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url)
		    {
		    	// Loading every link in this same WebView and returning true keeps the whole flow
		    	// inside the activity, so each navigation reaches onPageStarted and its return-URL
		    	// check.
		    	view.loadUrl(url);
		    	return true;        
		    }
		});
		
		// Starts the flow at the URL the caller supplied.
		webview.loadUrl(this.getIntent().getStringExtra("token.authurl"));
	}
}
