/*
 * Drives SplashActivity under Robolectric, with the stub back end started before each test. The
 * first test follows one launch. A quote from the bundled quotes asset appears, and a simulated
 * GPS fix produces a zone-tracking log entry. The blocking layout then becomes visible, and its
 * exit button finishes the activity with RESULT_CANCELED. The second test checks that destroying
 * the splash before any fix leaves no location listener registered.
 */
package com.veltetec.mel;

import static com.veltetec.mel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Before
	public void setUp() {
		TestSupport.backend();
	}

	@Test
	public void splashShowsQuoteTracksZoneAndBlocks() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// GPS is enabled before setup() creates the activity, so the activity finds the provider
		// on when it starts.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		final SplashActivity splash = controller.get();

		InputStream in = app.getAssets().open("data/quotes");
		// The \A delimiter matches only at the start of input, so next() returns the whole asset
		// as one string. A shown quote passes if it is a non-empty substring of that string.
		final String quotes = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		final TextView quote = (TextView) splash.findViewById(R.id.textViewQuotes);
		waitFor(() -> quote.getText().length() > 0 && quotes.contains(quote.getText()));

		// A fix in central Singapore is projected and sent to the zone service.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(103.8519);
		fix.setLatitude(1.2903);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Polls the log entries recorded under this tag for the zone-tracked message, which is the
		// test's sign that the simulated fix was handled.
		waitFor(() -> ShadowLog.getLogsForTag("GoogleAnalytics").stream()
				.anyMatch(log -> log.msg.contains("DGP Zone Tracked")));

		// The decommission check is refused, so the built-in date blocks the app.
		final View blocking = splash.findViewById(R.id.layout_blocking);
		waitFor(() -> blocking.getVisibility() == View.VISIBLE);
		splash.findViewById(R.id.decom_exit).performClick();
		// performClick runs the click handler synchronously, so finishing and the result code can
		// be checked straight away.
		assertTrue(splash.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(splash).getResultCode());
	}

	@Test
	public void splashClosedBeforeAFixStopsLocationUpdates() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		// A listener must be registered after setup(); otherwise the emptiness check after destroy
		// would prove nothing.
		assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
		controller.pause().stop().destroy();
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
	}
}
