/*
 * Tests the sign-in page activity: it loads the address passed as the "token.authurl" extra, shows
 * its progress bar while a page loads, and finishes when a page under the callback address starts.
 * Since the WebView loads nothing here, the tests call the shadow's WebViewClient callbacks by
 * hand. A callback carrying oauth_verifier ends with RESULT_OK and the verifier as an extra; one
 * carrying denied ends with RESULT_CANCELED and no result intent.
 */
package evvero.mobile.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veltetec.mel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Under Robolectric the WebView loads nothing, so the tests tell its client what the pages do. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	private static final String AUTH = "http://www.app-server.example/oauth/authorize?oauth_token=t1";
	private static final String CALLBACK = "http://www.callback-host.example/oauth_return/";

	private static WebViewActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("token.authurl", AUTH);
		// setup runs create through resume, so the client is set and the first load is made before
		// the tests read them.
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	private static WebView web(Activity page) {
		return (WebView) page.findViewById(R.id.webview);
	}

	private static WebViewClient client(Activity page) {
		return shadowOf(web(page)).getWebViewClient();
	}

	@Test
	public void signInReturnsTheVerifier() {
		WebViewActivity page = open();
		assertEquals(AUTH, shadowOf(web(page)).getLastLoadedUrl());
		View progress = page.findViewById(R.id.progress_bar);
		client(page).onPageStarted(web(page), AUTH, null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		client(page).onPageFinished(web(page), AUTH);
		assertEquals(View.GONE, progress.getVisibility());

		// The user allows access; the site sends the browser on to the callback address.
		client(page).shouldOverrideUrlLoading(web(page), "http://www.app-server.example/oauth/allow");
		// An address outside the callback is loaded in the WebView itself, and the activity stays
		// open.
		assertEquals("http://www.app-server.example/oauth/allow", shadowOf(web(page)).getLastLoadedUrl());
		assertFalse(page.isFinishing());
		// The callback is caught when the page starts, before it would load, and the verifier is
		// taken from its query.
		client(page).onPageStarted(web(page), CALLBACK + "?oauth_token=t1&oauth_verifier=v42", null);
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertEquals("v42", shadowOf(page).getResultIntent().getStringExtra("oauth_verifier"));
	}

	@Test
	public void deniedGivesNoResult() {
		WebViewActivity page = open();
		client(page).onPageStarted(web(page), CALLBACK + "?denied=t1", null);
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
		assertNull(shadowOf(page).getResultIntent());
	}
}
