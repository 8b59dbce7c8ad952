/*
 * Follows the find-by-region path: tapping a coloured area of the region map, choosing estates,
 * then a category tree, provider pages and finally a provider's information page. When a step has
 * only one choice the path skips ahead, so the tests check which screen each region or estate
 * choice leads to and which ids it passes, using assertStarted. The tap helper aims at pixels of
 * the map image, so the coordinates refer to the picture and not to the screen.
 */
package com.veltetec.mel.region;

import static com.veltetec.mel.TestSupport.waitFor;
import static com.veltetec.mel.services.FindByServiceTest.assertStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltetec.mel.MainPage;
import com.veltetec.mel.R;
import com.veltetec.mel.TestSupport;
import com.veltetec.mel.provider.ServiceProviderInformationActivity;
import com.veltetec.mel.services.SelectServiceProviderActivity;
import com.veltetec.mel.services.SelectServiceTypeActivity;
import com.veltetec.mel.services.SelectServicesActivity;

import evvero.mobile.core.ui.PanoramicView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FindByRegionTest {

	@Before
	public void setUp() {
		TestSupport.backend();
	}

	@Test
	public void regionTapEstatesCategoryProviderToInformation() {
		MainPage main = TestSupport.mainPage();
		// Clearing what the main page started on its own makes the region screen the next started
		// activity.
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.mainPageItemByRegion).performClick();
		SelectRegionActivity region = (SelectRegionActivity) TestSupport.next(main);
		tap(region, 160, 130); // the red Central block of map_contrast

		SelectEstateActivity estates = (SelectEstateActivity) TestSupport.next(region);
		final GridView grid = (GridView) estates.findViewById(R.id.gridView);
		waitFor(() -> grid.getCount() == 4);
		// With nothing checked, Next only shows the message and starts nothing, as the next three
		// lines check.
		estates.findViewById(R.id.buttonNext).performClick(); // nothing checked yet
		TextView message = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		assertEquals("Please select at least one estate", message.getText().toString());
		assertNull(shadowOf(estates).getNextStartedActivity());
		// Clicking a cell checks that estate; clicking it again unchecks it, which
		// estatesNextFollowsMergedCounts relies on.
		shadowOf(grid).performItemClick(2); // Toa Payoh
		shadowOf(grid).performItemClick(3); // Kallang
		estates.findViewById(R.id.buttonNext).performClick();

		// One category in each estate, but not the same one: the category tree of both estates.
		SelectServiceTypeActivity types = (SelectServiceTypeActivity) TestSupport.next(estates);
		// Both checked estates are passed in one extra, with their ids joined by a comma.
		assertEquals("13,14", types.getIntent().getStringExtra("estate_id"));
		final ListView tree = types.getListView();
		// The tree starts with one row; tapping it grows the list to three, and row 1 is tapped
		// next.
		waitFor(() -> tree.getCount() == 1);
		shadowOf(tree).performItemClick(0);
		assertEquals(3, tree.getCount());
		shadowOf(tree).performItemClick(1); // Nursing Homes: one service of one type in two homes

		SelectServiceProviderActivity pages = (SelectServiceProviderActivity) TestSupport.next(types);
		final PanoramicView pager = (PanoramicView) pages.findViewById(R.id.panoramicView);
		// The pager fills its page later, so the test waits for the page and then for its two
		// providers.
		waitFor(() -> pager.getCurrentPage() != null);
		final ListView providers = (ListView) pager.getCurrentPage().findViewById(R.id.listViewProvider);
		waitFor(() -> providers.getCount() == 2);
		shadowOf(providers).performItemClick(1);
		// The second provider, id 8, opens its information page with service 401.
		assertStarted(pages, ServiceProviderInformationActivity.class, "provider_id", "8", "service_id", "401");
	}

	@Test
	public void mapColourPicksTheRegion() {
		SelectRegionActivity region = Robolectric.buildActivity(SelectRegionActivity.class).setup().get();
		// This tap must come first: ShadowDialog keeps the latest dialog for the rest of the test,
		// so the null check only works before any region tap has shown one.
		tap(region, 4, 4); // the margin: no region colour, no request
		assertNull(ShadowDialog.getLatestDialog());
		tap(region, 50, 100); // blue: West
		// West, like East below, leads to the estate grid with its own region id.
		assertStarted(region, SelectEstateActivity.class, "region_id", "5");
		tap(region, 260, 150); // green: East
		assertStarted(region, SelectEstateActivity.class, "region_id", "2");
		tap(region, 260, 50); // yellow: North East, one estate with one category of two services
		// A single estate with a single category skips both the estate choice and the category
		// choice.
		assertStarted(region, SelectServicesActivity.class, "service_category_id", "21", "estate_id", "31");
		tap(region, 160, 30); // grey: North, one estate with three categories
		// A single estate with several categories skips only the estate choice.
		assertStarted(region, SelectServiceTypeActivity.class, "estate_id", "41");
	}

	@Test
	public void estatesNextFollowsMergedCounts() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		SelectEstateActivity.callActivity(caller, "1");
		SelectEstateActivity estates = (SelectEstateActivity) TestSupport.next(caller);
		final GridView grid = (GridView) estates.findViewById(R.id.gridView);
		waitFor(() -> grid.getCount() == 4);
		// Select all followed by deselect all leaves no estate checked, so the clicks below start
		// from an empty selection.
		estates.findViewById(R.id.buttonSelectAll).performClick();
		estates.findViewById(R.id.buttonDeselectAll).performClick();
		shadowOf(grid).performItemClick(3); // Kallang: one hospice
		estates.findViewById(R.id.buttonNext).performClick();
		// Kallang alone holds one provider with one service, so Next goes straight to its
		// information page.
		assertStarted(estates, ServiceProviderInformationActivity.class, "provider_id", "10", "service_id", "403");

		// Clicking Kallang a second time unchecks it.
		shadowOf(grid).performItemClick(3);
		shadowOf(grid).performItemClick(2); // Toa Payoh: one service of one type in two homes
		estates.findViewById(R.id.buttonNext).performClick();
		// Toa Payoh has one service of one type, so Next goes to the provider pages with the
		// service, organisation type and estate ids.
		assertStarted(estates, SelectServiceProviderActivity.class, "service_id", "401", "organisation_type_id", "2", "estate_id", "13");
	}

	/** Taps the map where the given pixel of map_contrast is shown. */
	private static void tap(SelectRegionActivity activity, float x, float y) {
		ImageView map = (ImageView) activity.findViewById(R.id.imageViewMap);
		float[] point = { x, y };
		// The image matrix maps a picture pixel to view coordinates, so the tap lands on the same
		// spot however the map is scaled.
		map.getImageMatrix().mapPoints(point);
		// Event times 0 and 50 make a short press, down then up at the same point.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
		if (ShadowDialog.getLatestDialog() != null) // a region was hit: wait for its reply
			waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
	}
}
