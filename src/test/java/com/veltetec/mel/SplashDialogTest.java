/*
 * Checks that the splash dialog shows its quote view and then closes itself, no sooner than six
 * seconds after the dialog object was constructed.
 */
package com.veltetec.mel;

import static com.veltetec.mel.TestSupport.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashDialogTest {

	@Test
	public void showsTheSplashAndClosesSixSecondsAfterItIsMade() {
		// The time is taken before construction, so the final check measures from when the dialog
		// was made, not from show(); waitFor keeps idling the main looper so the dialog's own
		// close can run.
		long made = System.currentTimeMillis();
		final SplashDialog dialog = new SplashDialog(Robolectric.buildActivity(Activity.class).setup().get());
		dialog.show();
		assertNotNull(dialog.findViewById(R.id.textViewQuotes));
		waitFor(() -> !dialog.isShowing());
		assertTrue(System.currentTimeMillis() - made >= 6000);
	}
}
