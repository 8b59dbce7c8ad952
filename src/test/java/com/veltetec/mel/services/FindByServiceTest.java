/*
 * Drives the find-by-service screens under Robolectric: the category tree, the service checklist,
 * the organisation type list and the paged provider list, ending at a provider's information
 * screen. Each test opens a screen and polls with waitFor until its list reaches an expected row
 * count. It then clicks and checks the next started activity and its string extras through
 * assertStarted. The helpers read row labels by rendering adapter views and fake a left swipe with
 * raw touch events. Every count and name asserted comes from the data TestSupport.backend sets up
 * before each test.
 */
package com.veltetec.mel.services;

import static com.veltetec.mel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veltetec.mel.MainPage;
import com.veltetec.mel.R;
import com.veltetec.mel.TestSupport;
import com.veltetec.mel.provider.SelectServiceActivity;
import com.veltetec.mel.provider.ServiceProviderInformationActivity;

import evvero.mobile.core.ui.PanoramicView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FindByServiceTest {

	@Before
	public void setUp() {
		// Runs before every test, so each test's row counts and names come from the same data set.
		TestSupport.backend();
	}

	@Test
	public void categoryServicesTypeProviderPagesToInformation() {
		MainPage main = TestSupport.mainPage();
		// Empties the started-activity queue so TestSupport.next(main) returns only the screen
		// this click opens.
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.mainPageItemByServices).performClick();
		SelectServiceTypeActivity types = (SelectServiceTypeActivity) TestSupport.next(main);
		final ListView tree = types.getListView();
		// Clinics opens by itself; Caregiver Support has no provider and is pruned.
		waitFor(() -> tree.getCount() == 7);
		assertEquals("Residential Care", name(tree, 6));
		// Clicking row 1 opens the service checklist for that row, which the next line casts and
		// reads.
		shadowOf(tree).performItemClick(1);

		SelectServicesActivity services = (SelectServicesActivity) TestSupport.next(types);
		final ListView list = services.getListView();
		waitFor(() -> list.getCount() == 3);
		services.findViewById(R.id.buttonNext).performClick(); // nothing checked yet
		// With nothing checked, Next shows this alert, and the assertNull below checks that no
		// screen was started.
		TextView message = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		assertEquals("Please select at least one service", message.getText().toString());
		assertNull(shadowOf(services).getNextStartedActivity());
		// Select All checks all three rows, so the second Next passes the check and opens the
		// organisation types.
		services.findViewById(R.id.buttonSelectAll).performClick();
		services.findViewById(R.id.buttonNext).performClick();

		SelectOrganisationTypeActivity orgs = (SelectOrganisationTypeActivity) TestSupport.next(services);
		final ListView orgList = orgs.getListView();
		// Two organisation types are listed, and the click picks the second one.
		waitFor(() -> orgList.getCount() == 2);
		assertEquals("Public Healthcare", name(orgList, 1));
		shadowOf(orgList).performItemClick(1);

		SelectServiceProviderActivity pages = (SelectServiceProviderActivity) TestSupport.next(orgs);
		final TextView counter = (TextView) pages.findViewById(R.id.textViewPage);
		// The counter reads current page over total pages, so polling for "1/2" waits until both
		// pages are known.
		waitFor(() -> "1/2".equals(counter.getText().toString()));
		View pager = pages.findViewById(R.id.panoramicView);
		// The swipe moves the pager to page two, and the header switches to that page's service
		// name.
		swipeLeft(pager);
		assertEquals("2/2", counter.getText().toString());
		assertEquals("Chronic Disease Management", ((TextView) pages.findViewById(R.id.textViewServiceProvider)).getText().toString());
		// The provider list lives inside the pager's current page, so it is looked up there rather
		// than on the activity.
		final ListView providers = (ListView) ((PanoramicView) pager).getCurrentPage().findViewById(R.id.listViewProvider);
		waitFor(() -> providers.getCount() == 3);
		// Previous and the next-page button move between pages, and the counter confirms each
		// move.
		pages.findViewById(R.id.buttonPrevious).performClick();
		assertEquals("1/2", counter.getText().toString());
		pages.findViewById(R.id.buttonNextPage).performClick();
		assertEquals("2/2", counter.getText().toString());
		shadowOf(providers).performItemClick(1);
		// Provider row 1 on page two opens the information screen with the provider and service
		// ids as string extras.
		assertStarted(pages, ServiceProviderInformationActivity.class, "provider_id", "2", "service_id", "102");
	}

	@Test
	public void treePrunesExpandsCollapsesAndOpensLeavesByCounts() {
		// Built directly rather than reached from the main page, with setup running create through
		// resume.
		SelectServiceTypeActivity types = Robolectric.buildActivity(SelectServiceTypeActivity.class).setup().get();
		final ListView tree = types.getListView();
		waitFor(() -> tree.getCount() == 7);
		// Clicking an expanded category collapses it, leaving only the four top-level names.
		shadowOf(tree).performItemClick(0); // collapses Clinics
		assertEquals(Arrays.asList("Clinics", "Home Care", "Community Care", "Residential Care"), names(tree));
		// Expanding row 2 inserts its services below it, and the "- " prefix marks a child row.
		shadowOf(tree).performItemClick(2);
		assertEquals("- Befriending", names(tree).get(4));
		shadowOf(tree).performItemClick(4); // one service of one type: its providers
		// One service with one organisation type skips the organisation list and goes straight to
		// the providers with both ids.
		assertStarted(types, SelectServiceProviderActivity.class, "service_id", "303", "organisation_type_id", "2");
		// Re-expanding the first category pushes the rows down, so row 2 is now a child under it.
		shadowOf(tree).performItemClick(0);
		shadowOf(tree).performItemClick(2); // Dental: one service of two types
		// A service offered by two organisation types opens the organisation list with only the
		// service id.
		assertStarted(types, SelectOrganisationTypeActivity.class, "service_id", "104");
	}

	@Test
	public void servicesNextFollowsMergedCounts() {
		// Opens the checklist for category 11 with no estate and waits for its 3 rows.
		SelectServicesActivity services = services("11", null, 3);
		services.findViewById(R.id.buttonSelectAll).performClick();
		// Select All then Deselect All leaves nothing checked, so only the row clicked next
		// counts.
		services.findViewById(R.id.buttonDeselectAll).performClick();
		shadowOf(services.getListView()).performItemClick(2); // Health Screening: one type, one provider
		services.findViewById(R.id.buttonNext).performClick();
		// One service with one type and one provider goes straight to the information screen.
		assertStarted(services, ServiceProviderInformationActivity.class, "provider_id", "1", "service_id", "103");

		// One provider each, but not the same one: the provider list.
		services = services("31", "21,41", 2);
		// Both services are checked, and the next screen receives their ids joined by a comma.
		services.findViewById(R.id.buttonSelectAll).performClick();
		services.findViewById(R.id.buttonNext).performClick();
		assertStarted(services, SelectServiceProviderActivity.class, "service_id", "301,302", "organisation_type_id", "2");
	}

	@Test
	public void moreRowLoadsTheNextPageNearby() {
		// No service has more than ten providers of one type, so the pages are asked for without one.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// Opens the provider pages for service 101 with no organisation type and a longitude,
		// latitude pair.
		SelectServiceProviderActivity.callActivity(caller, "101", null, 103.85, 1.30);
		SelectServiceProviderActivity pages = (SelectServiceProviderActivity) TestSupport.next(caller);
		View pager = pages.findViewById(R.id.panoramicView);
		waitFor(() -> ((PanoramicView) pager).getCurrentPage() != null);
		final ListView providers = (ListView) ((PanoramicView) pager).getCurrentPage().findViewById(R.id.listViewProvider);
		// Eleven rows means ten providers and a trailing row, which the next line checks is of
		// type TYPE_MORE.
		waitFor(() -> providers.getCount() == 11);
		assertEquals(ServiceProviderListView.ListViewItem.TYPE_MORE, row(providers, 10).type);
		// Selecting the more row makes it load; the wait passes once a twelfth row exists and its
		// item is filled.
		providers.setSelection(10); // scrolled to the "more" row
		waitFor(() -> providers.getCount() == 12 && row(providers, 11).item != null);
	}

	@Test
	public void leavingWhileLoadingClosesTheDialog() {
		// A provider's services, then the category tree.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		SelectServiceActivity.callActivity(caller, "1");
		// The screen is created and destroyed at once while its load runs, and its loading dialog
		// must not still be showing.
		Robolectric.buildActivity(SelectServiceActivity.class, shadowOf(caller).getNextStartedActivity()).create().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The same check is made for the category tree.
		Robolectric.buildActivity(SelectServiceTypeActivity.class).create().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Checks the screen the activity started last and its extras, given as name, value pairs. */
	public static void assertStarted(Activity from, Class<?> screen, String... extras) {
		// getNextStartedActivity removes the intent from the queue, so a later call checks the
		// start after this one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Extras come as name, value pairs, so an odd count leaves the last name without a value
		// and indexing it throws.
		for (int i = 0; i < extras.length; i += 2)
			assertEquals(extras[i + 1], intent.getStringExtra(extras[i]));
	}

	private static ServiceProviderListView.ListViewItem row(ListView list, int position) {
		// The cast holds only for provider lists, whose adapter items are ListViewItem rows.
		return (ServiceProviderListView.ListViewItem) list.getItemAtPosition(position);
	}

	private static SelectServicesActivity services(String categoryId, String estateId, int rows) {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// Passes the category id, zero coordinates and an optional estate id, then waits until the
		// list shows the expected number of rows.
		SelectServicesActivity.callActivity(caller, categoryId, 0, 0, estateId);
		SelectServicesActivity services = (SelectServicesActivity) TestSupport.next(caller);
		waitFor(() -> services.getListView().getCount() == rows);
		return services;
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		// Each label comes from name(), which renders the row, so rows scrolled out of view are
		// included.
		for (int i = 0; i < list.getCount(); i++)
			names.add(name(list, i));
		return names;
	}

	private static void swipeLeft(View view) {
		// Four events 10 ms apart at y 100: down at x 300, moves to 280 and 100, and up at 20, a
		// 280 px leftward travel.
		long t = SystemClock.uptimeMillis();
		float[] xs = { 300, 280, 100, 20 };
		for (int i = 0; i < xs.length; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i,
					i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xs[i], 100, 0));
	}

	private static String name(ListView list, int position) {
		// Renders the row through the adapter with no recycled view, so it works for any position,
		// not just laid-out children.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textViewName)).getText().toString();
	}

	@Test
	public void providerPagesWithNoGroupShowNoPage() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		SelectServiceProviderActivity.callActivity(caller, "104", "2", 0, 0); // no such dental provider
		SelectServiceProviderActivity pages = (SelectServiceProviderActivity) TestSupport.next(caller);
		final TextView counter = (TextView) pages.findViewById(R.id.textViewPage);
		// With no group for this service and type, the counter reads "1/0" and the loading dialog
		// is closed.
		waitFor(() -> "1/0".equals(counter.getText().toString()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		PanoramicView pager = (PanoramicView) pages.findViewById(R.id.panoramicView);
		// Jumping to page 1 leaves no current page, since no page exists.
		pager.jumpToPage(1);
		assertNull(pager.getCurrentPage());
	}
}
