/*
 * Opens the taxi company list from a plain caller activity and checks its seven rows, the second
 * row's name and logo, and that tapping that row starts the dialer with the company's number.
 */
package com.veltetec.mel.provider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltetec.mel.R;
import com.veltetec.mel.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallACabTest {

	@Test
	public void tappingACompanyOpensTheDialerWithItsNumber() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		CallACabActivity.callActivity(caller);
		Activity cabs = TestSupport.next(caller);
		ListView list = (ListView) cabs.findViewById(android.R.id.list);
		assertEquals(7, list.getCount());
		// getChildAt reads a laid-out child, so index 1 is the second visible row; it matches
		// adapter position 1 only while the list is at the top.
		View row = list.getChildAt(1);
		assertEquals("Premier Taxis", ((TextView) row.findViewById(R.id.textViewText1)).getText().toString());
		assertEquals(R.drawable.taxi_premier,
				shadowOf(((ImageView) row.findViewById(R.id.imageViewAvatar)).getDrawable()).getCreatedFromResId());

		list.performItemClick(row, 1, 1);
		// The dial intent is read from the list screen's queue, because the list screen started it
		// and the caller did not.
		Intent dial = shadowOf(cabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The number is passed as it is written, space included, after the tel: scheme.
		assertEquals("tel:6363 6888", dial.getDataString());
	}
}
