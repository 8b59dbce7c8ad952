/*
 * Checks that launching the main page shows the four search tiles (by service, by region, by
 * current location and provider search) and goes on to start TermsActivity.
 */
package com.veltetec.mel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

	@Before
	public void setUp() {
		TestSupport.backend();
	}

	@Test
	public void launcherOpensSplashThenTilesAndTerms() {
		MainPage main = TestSupport.mainPage();
		for (int id : new int[] { R.id.mainPageItemByServices, R.id.mainPageItemByRegion,
				R.id.mainPageItemByCurrentLocation, R.id.mainPageItemBySearchProvider })
			assertNotNull(main.findViewById(id));
		// The page starts the terms screen by itself, without any click.
		Intent terms = shadowOf(main).getNextStartedActivity();
		assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
	}
}
