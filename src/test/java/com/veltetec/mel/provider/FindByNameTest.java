/*
 * Drives the provider search screen: opening it from the main page, jumping with the letter strip,
 * filtering by name, and following a provider to its information page either directly or through
 * its service list. The helpers read the list through its adapter rather than its child views, so
 * rows that are off screen still count. name reads a row's ProviderItem, click builds a row at any
 * position and taps it, and filter types a query and waits for the result. shown then keeps only
 * the rows that are drawn, which drops the letter headers that have no providers under them.
 */
package com.veltetec.mel.provider;

import static com.veltetec.mel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltetec.mel.MainPage;
import com.veltetec.mel.R;
import com.veltetec.mel.TestSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The h800dp qualifier sets the screen height, which fixes how many rows fit and so how far the
 * list can scroll for the first-visible-position checks after the letter jump.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class FindByNameTest {

	@Before
	public void setUp() {
		TestSupport.backend();
	}

	/**
	 * This is the adapter count with no filter, with header rows counted, so 57; both tests wait
	 * for it before reading the list.
	 */
	private static final int ALL_ROWS = 27 + 30;

	private static String name(ListView list, int position) {
		// Header rows are ProviderItems too, so for a header this returns its letter, such as "K".
		return ((ProviderItem) list.getAdapter().getItem(position)).name;
	}

	private static void click(ListView list, int position) {
		// getView builds a fresh row, so the click works even for a position that is scrolled off
		// screen and has no child view; the position is also passed as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static void filter(Activity screen, final ListView list, final String text, final int rows) {
		((EditText) screen.findViewById(R.id.editTextSearch)).setText(text);
		// Checking the last row's lower-cased name as well as the count stops a stale list of the
		// same size from passing. The text has to be lower case to match, and an empty text
		// matches every name.
		waitFor(() -> list.getAdapter().getCount() == rows && name(list, rows - 1).toLowerCase().contains(text));
	}

	/** The names of the rows as shown: headers that are drawn, then providers. */
	private static List<String> shown(ListView list) {
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A row that shows neither its index layout nor its item layout is in the adapter but
			// is left out here; a row with both layouts visible is still added only once.
			if (row.findViewById(R.id.layoutIndex).getVisibility() == View.VISIBLE
					|| row.findViewById(R.id.layoutItem).getVisibility() == View.VISIBLE)
				shown.add(name(list, i));
		}
		return shown;
	}

	@Test
	public void findsProviderByLetterAndNameFromMainPage() {
		MainPage main = TestSupport.mainPage();
		// The main page starts the terms screen first; taking it off the queue lets
		// TestSupport.next return the search screen.
		shadowOf(main).getNextStartedActivity(); // terms
		main.findViewById(R.id.mainPageItemBySearchProvider).performClick();
		SearchProviderActivity search = (SearchProviderActivity) TestSupport.next(main);
		final ListView list = search.getListView();
		waitFor(() -> list.getAdapter().getCount() == ALL_ROWS);

		// Lifting the finger on "K" (low in its entry) in the letter strip brings the K section to the top.
		IndexView index = (IndexView) search.findViewById(R.id.indexView);
		// Child 11 of the strip holds K, as the next line checks.
		TextView k = (TextView) index.getChildAt(11);
		assertEquals("K", k.getText());
		long now = SystemClock.uptimeMillis();
		// An ACTION_DOWN just inside the top of K already selects it and shows the letter in child
		// 2 of the strip's parent.
		index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, k.getTop() + 1, 0));
		assertEquals("K", ((TextView) ((ViewGroup) index.getParent()).getChildAt(2)).getText());
		// Lifting the finger at k.getBottom() - 1 is still inside K, so the jump goes to K and not
		// to the next letter.
		index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, k.getBottom() - 1, 0));
		// Advances the main looper by 100 ms so the scroll runs before the first visible position
		// is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("K", name(list, list.getFirstVisiblePosition()));
		assertEquals("Kallang Hospice", name(list, list.getFirstVisiblePosition() + 1));

		// A provider with one service opens its information.
		filter(search, list, "kallang", 1);
		// "kallang" leaves one row, so position 0 is Kallang Hospice. With one service, it opens
		// the information page straight away with both ids.
		click(list, 0);
		Intent info = shadowOf(search).getNextStartedActivity();
		assertEquals(ServiceProviderInformationActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("10", info.getStringExtra("provider_id"));
		assertEquals("403", info.getStringExtra("service_id"));

		// One with several services lists them first; a service opens its information.
		filter(search, list, "redhill", 1);
		// Redhill has several services, so tapping it opens a service list instead of the
		// information page.
		click(list, 0);
		Activity services = TestSupport.next(search);
		final ListView serviceList = ((SelectServiceActivity) services).getListView();
		// The service list has three rows; row 1 is the service that is read and tapped next.
		waitFor(() -> serviceList.getAdapter().getCount() == 3);
		assertEquals("Chronic Disease Management", ((TextView) serviceList.getAdapter().getView(1, null, serviceList)
				.findViewById(R.id.textViewName)).getText().toString());
		click(serviceList, 1);
		info = shadowOf(services).getNextStartedActivity();
		assertEquals(ServiceProviderInformationActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("1", info.getStringExtra("provider_id"));
		assertEquals("102", info.getStringExtra("service_id"));
	}

	@Test
	public void listGroupsProvidersUnderTheirLettersAndFiltersByAnyPartOfTheName() {
		// The screen is built on its own here, so no terms screen is queued ahead of it.
		SearchProviderActivity search = Robolectric.buildActivity(SearchProviderActivity.class).setup().get();
		final ListView list = search.getListView();
		waitFor(() -> list.getAdapter().getCount() == ALL_ROWS);
		// Only letters with providers under them keep their header.
		List<String> grouped = shown(list);
		// grouped keeps the drawn rows so they can be compared once the filter is cleared. The
		// first 17 names skip D, F and G, which have no providers under them.
		assertEquals(Arrays.asList("A", "Admiralty Day Rehab", "Alexandra Rehab Centre",
				"B", "Bedok Family Clinic", "Bedok Polyclinic", "Braddell Heights Nursing Home", "Bukit Batok Clinic",
				"Bukit Batok Medical Centre", "Bukit Merah Polyclinic",
				"C", "Clementi Dental Care", "Clementi Medical Clinic", "Commonwealth Nursing Home",
				"E", "Eastwood Day Care", "H"), grouped.subList(0, 17));
		// The last three drawn rows show that the list ends under W.
		assertEquals(Arrays.asList("W", "Woodlands Clinic", "Woodlands Polyclinic"), grouped.subList(grouped.size() - 3, grouped.size()));

		// The filter ignores case and matches inside names; the matching header "K" is not drawn.
		filter(search, list, "k", 8);
		// The filter left eight adapter rows but only seven drawn names; the extra row is the K
		// header.
		assertEquals(Arrays.asList("Bedok Family Clinic", "Bedok Polyclinic", "Bukit Batok Clinic", "Bukit Batok Medical Centre",
				"Bukit Merah Polyclinic", "Kallang Hospice", "Kovan Home Therapy"), shown(list));

		// Nothing typed: the full list with its headers again.
		filter(search, list, "", ALL_ROWS);
		// With the filter cleared, the drawn rows match the saved grouping again, headers
		// included.
		assertEquals(grouped, shown(list));
	}
}
