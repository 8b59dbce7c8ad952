/*
 * Exercises address search under Robolectric against the stub back end. It covers finding a place
 * from a simulated fix, typed searches, the saved search history, searching with location off, and
 * paged lists of nearby providers. Helpers read names from adapter items, click rows through the
 * adapter so view and item agree, and dig the map URL out of the image's tag by reflection.
 * Waiting idles the main looper in fixed steps or through waitFor, and background work is awaited
 * by queuing a marker AsyncTask behind it.
 */
package com.veltetec.mel.address;

import static com.veltetec.mel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.veltetec.mel.MainPage;
import com.veltetec.mel.R;
import com.veltetec.mel.TestSupport;
import com.veltetec.mel.services.GetServiceCategoryService.ServiceCategoryItem;
import com.veltetec.mel.services.SelectServiceProviderActivity;
import com.veltetec.mel.services.ServiceProviderListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FindByLocationTest {

	@Before
	public void setUp() {
		TestSupport.backend();
	}

	/** Lets frames run, so lists lay out their rows and Glide delivers. */
	private static void settle() {
		// Unlike idle(), which runs only what is due now, idleFor moves the looper clock on half a
		// second, so frame and delayed callbacks run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((ResultItem) list.getAdapter().getItem(i)).name);
		return names;
	}

	private static void click(ListView list, int position) {
		// A fresh row from getView is passed, so a position not laid out on screen can still be
		// clicked; the position doubles as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The URL Glide was asked to load into the view (GenericRequest.model of the full request). */
	private static Object glideUrl(ImageView view) throws Exception {
		// Reads the private "full" field of the request held as the view's tag, then that
		// request's private "model" field. If either name is absent, NoSuchFieldException
		// propagates.
		Field full = view.getTag().getClass().getDeclaredField("full");
		full.setAccessible(true);
		Object request = full.get(view.getTag());
		Field model = request.getClass().getDeclaredField("model");
		model.setAccessible(true);
		return model.get(request);
	}

	/** AsyncTask runs its tasks one at a time: once a task queued now has finished, earlier ones have too. */
	private static void waitForEarlierTasks() {
		// An empty body is enough, because execute() queues the marker behind any tasks already
		// submitted.
		final AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute();
		waitFor(() -> marker.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void findsProvidersNearCurrentLocationAndTypedAddress() throws Exception {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainPage main = TestSupport.mainPage();
		// Consumes the intent MainPage started after the splash result, so next(main) below builds
		// the screen opened by the click.
		shadowOf(main).getNextStartedActivity(); // terms
		main.findViewById(R.id.mainPageItemByCurrentLocation).performClick();
		SearchAddressActivity search = (SearchAddressActivity) TestSupport.next(main);
		final ListView list = search.getListView();

		// A fix beside Museum Row: the top row names the nearest place and shows its map.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(103.8506);
		fix.setLatitude(1.2979);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
		settle(); // the list is drawn again before the place arrives, as on a device
		// Item 0 is the current-location row; it is polled until it carries the place name.
		waitFor(() -> "Museum Row Post Office".equals(((ResultItem) list.getAdapter().getItem(0)).name));
		settle();
		View top = list.getChildAt(0);
		assertEquals("Museum Row Post Office", text(top, R.id.textViewCurrentLocation));
		assertEquals("34 Museum Row 179034", text(top, R.id.textViewCurrentAddress));
		final ImageView map = (ImageView) top.findViewById(R.id.imageView);
		// The message argument shows the actual URL on a mismatch. Width and height may be any
		// digits, and the expected longitude and latitude are each 0.0001 below the fix's values.
		assertTrue((String) glideUrl(map), ((String) glideUrl(map)).matches(
				"http://www\\.evvero\\.com/world\\.cgi\\?star=1&level=10&sizex=\\d+&sizey=\\d+&lon=103\\.8505&lat=1\\.2978"));
		// Waits until the map request reports complete, so no image load is still pending when the
		// test moves on.
		waitFor(() -> ((Request) map.getTag()).isComplete());

		// A typed search lists its places under the current location.
		((EditText) search.findViewById(R.id.editTextSearch)).setText("noodle");
		// Three rows: the current-location row followed by two matches, as the next assertion
		// spells out.
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("Museum Row Post Office", "Lotus Leaf Noodle House", "Tampines Noodle Bar"), names(list));

		// Picking a place opens the services with its point and keeps it in the history.
		click(list, 2);
		Activity types = TestSupport.next(search);
		assertEquals(103.9441, types.getIntent().getDoubleExtra("longitude", 0), 0);
		assertEquals(1.3531, types.getIntent().getDoubleExtra("latitude", 0), 0);
		((EditText) search.findViewById(R.id.editTextSearch)).setText("");
		// With the search cleared, the list shows the current-location row and then the history,
		// which now holds only the place picked here.
		assertEquals(Arrays.asList("Museum Row Post Office", "Tampines Noodle Bar"), names(list));

		// Specialist Assessment (one service, one type) lists its providers nearest first, in kilometres.
		final ListView categories = ((ListActivity) types).getListView();
		// The category list is polled until it holds more than three rows, which is taken here as
		// loaded.
		waitFor(() -> categories.getAdapter().getCount() > 3);
		// Every row whose name matches is clicked, and TestSupport.next then builds the activity
		// from the started intent.
		for (int i = 0; i < categories.getAdapter().getCount(); i++)
			if (((ServiceCategoryItem) categories.getAdapter().getItem(i)).name.equals("Specialist Assessment"))
				click(categories, i);
		Activity providers = TestSupport.next(types);
		// The provider list view is looked up repeatedly because it is not yet present when the
		// activity is first built.
		waitFor(() -> providers.findViewById(R.id.listViewProvider) != null);
		final ListView page = (ListView) providers.findViewById(R.id.listViewProvider);
		waitFor(() -> page.getAdapter().getCount() == 2);
		settle();
		assertEquals("Bedok Polyclinic", text(page.getChildAt(0), R.id.textViewText1));
		// Distances are shown with two decimals followed by the word kilometres, nearest first.
		assertEquals("3.38 kilometres", text(page.getChildAt(0), R.id.textViewText3));
		assertEquals("Bukit Merah Polyclinic", text(page.getChildAt(1), R.id.textViewText1));
		assertEquals("16.12 kilometres", text(page.getChildAt(1), R.id.textViewText3));
	}

	@Test
	public void historyKeepsTenNewestFirstWithoutRepeatsAndIsSaved() {
		SearchAddressActivity search = Robolectric.buildActivity(SearchAddressActivity.class).setup().get();
		final ListView list = search.getListView();
		((EditText) search.findViewById(R.id.editTextSearch)).setText("a");
		// 21 rows for "a": the current-location row plus 20 results.
		waitFor(() -> list.getAdapter().getCount() == 21);
		List<String> results = names(list);
		// Positions 1 to 11 are eleven different results picked in order, one more than the ten
		// entries the history keeps.
		for (int i = 1; i <= 11; i++)
			click(list, i);
		click(list, 5); // already in the history: not added again
		((EditText) search.findViewById(R.id.editTextSearch)).setText("");

		List<String> expected = new ArrayList<String>();
		// Newest first and capped at ten: picks 11 down to 2 remain and pick 1, the oldest, is
		// dropped. Re-picking result 5 neither adds it again nor moves it forward.
		for (int i = 11; i >= 2; i--)
			expected.add(results.get(i));
		// Index 0 is the current-location row, so the history is compared from index 1 on.
		assertEquals(expected, names(list).subList(1, names(list).size()));

		// A new visit reads the history back from the file.
		waitForEarlierTasks();
		final ListView again = Robolectric.buildActivity(SearchAddressActivity.class).setup().get().getListView();
		waitFor(() -> again.getAdapter().getCount() > 1);
		assertEquals(expected, names(again).subList(1, names(again).size()));
	}

	@Test
	public void withLocationOffASearchMatchingNothingShowsAnEmptyList() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, the activity shows the location-disabled dialog during setup().
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		SearchAddressActivity search = Robolectric.buildActivity(SearchAddressActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Location Service Disabled", shadowOf(dialog).getTitle());
		// The negative button declines the prompt, and idle() then runs anything the click posted.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = search.getListView();
		// The only row is the placeholder for a missing current location.
		assertEquals(Arrays.asList("Current location not available"), names(list));

		((EditText) search.findViewById(R.id.editTextSearch)).setText("zzzz");
		// Draining earlier tasks gives the search time to finish, so the unchanged list shows that
		// a search matching nothing adds no rows.
		waitForEarlierTasks();
		assertEquals(Arrays.asList("Current location not available"), names(list));
	}

	@Test
	public void leavingBeforeAFixStopsLocationUpdates() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<SearchAddressActivity> controller = Robolectric.buildActivity(SearchAddressActivity.class).setup();
		// Setup must register a listener; otherwise the emptiness check after destroy would prove
		// nothing.
		assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
		controller.pause().stop().destroy();
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void nearbyProvidersComeTenAPageWithAMoreRowForTheNext() {
		// Service 101 of any organisation type: 12 providers.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// A null organisation type leaves the type open; the coordinates match the fix used in the
		// first test.
		SelectServiceProviderActivity.callActivity(caller, "101", null, 103.8506, 1.2979);
		Activity providers = TestSupport.next(caller);
		waitFor(() -> providers.findViewById(R.id.listViewProvider) != null);
		final ListView page = (ListView) providers.findViewById(R.id.listViewProvider);
		final ListAdapter rows = page.getAdapter();
		// Eleven rows: the first ten providers, then the more row at index 10.
		waitFor(() -> rows.getCount() == 11);
		assertEquals(ServiceProviderListView.ListViewItem.TYPE_MORE, ((ServiceProviderListView.ListViewItem) rows.getItem(10)).type);

		// Scrolling to the "more" row loads page 2, after the nearer ones.
		page.setSelection(10);
		settle();
		// Twelve rows, with row 11 no longer showing its loading layout, mean the last two
		// providers have arrived in place of the more row.
		waitFor(() -> rows.getCount() == 12 && rows.getView(11, null, page).findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		double last = 0;
		// Parsed distances must never decrease across both pages, which shows page 2 follows the
		// nearer page 1.
		for (int i = 0; i < 12; i++) {
			double km = Double.parseDouble(text(rows.getView(i, null, page), R.id.textViewText3).replace(" kilometres", ""));
			assertTrue(km >= last);
			last = km;
		}
	}
}
