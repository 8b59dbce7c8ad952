/*
 * Tests the second provider list screen, which shows one service group at a time and moves between
 * groups with buttons rather than a pager. Each test starts it through callActivity with
 * comma-separated service ids, an optional organisation type and coordinates. It then polls the
 * adapter until the joined provider names or the row count match. The providers helper writes "?"
 * for a row with no item, so a row still loading shows up in the joined string.
 */
package com.veltetec.mel.services;

import static com.veltetec.mel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.veltetec.mel.R;
import com.veltetec.mel.TestSupport;
import com.veltetec.mel.provider.ServiceProviderInformationActivity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SelectServiceProvider2Test {

	@Before
	public void setUp() {
		// Gives each test the same data set before it starts.
		TestSupport.backend();
	}

	private static String providers(SelectServiceProviderActivity2 screen) {
		ListAdapter adapter = screen.getListAdapter();
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			SelectServiceProviderActivity2.ListViewItem row = (SelectServiceProviderActivity2.ListViewItem) adapter.getItem(i);
			// A row with no item is written as "?", so an unfilled row appears in the comparison.
			names.add(row.item == null ? "?" : row.item.name);
		}
		return String.join(", ", names);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void listsEachServiceGroupAndPages() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// Two services with organisation type 2 and zero coordinates give two groups, one page
		// each.
		SelectServiceProviderActivity2.callActivity(caller, "301,302", "2", 0, 0);
		final SelectServiceProviderActivity2 screen = (SelectServiceProviderActivity2) TestSupport.next(caller);
		final String dayRehab = "Admiralty Day Rehab, Alexandra Rehab Centre, Jurong Community Day Centre";
		waitFor(() -> providers(screen).equals(dayRehab));
		assertEquals("Day Rehabilitation", text(screen, R.id.textViewServiceProvider));
		assertEquals("1/2", text(screen, R.id.textViewPage));
		// Previous is hidden on the first page, and Next is hidden on the last one below.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.buttonPrevious).getVisibility());

		screen.findViewById(R.id.buttonNext).performClick();
		waitFor(() -> providers(screen).equals("Alexandra Rehab Centre, Eastwood Day Care, Jurong Community Day Centre"));
		assertEquals("Dementia Day Care", text(screen, R.id.textViewServiceProvider));
		assertEquals("2/2", text(screen, R.id.textViewPage));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.buttonNext).getVisibility());

		// Back on the first group its providers come from the group's own list.
		screen.findViewById(R.id.buttonPreviousPage).performClick();
		assertEquals(dayRehab, providers(screen));
		// Position 2 is the third provider; the intent carries that provider's id and the current
		// group's service id.
		screen.getListView().performItemClick(null, 2, 2);
		Intent info = shadowOf(screen).getNextStartedActivity();
		assertEquals(ServiceProviderInformationActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("26", info.getStringExtra("provider_id"));
		assertEquals("301", info.getStringExtra("service_id"));
	}

	@Test
	public void noGroupClosesTheDialogAndGroupsKeepTheirOwnProviders() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// No service found: no page to load.
		SelectServiceProviderActivity2.callActivity(caller, "999", null, 0, 0);
		final Activity none = TestSupport.next(caller);
		// An unknown service yields no group: the counter reads "1/0" and the loading dialog is
		// closed.
		waitFor(() -> text(none, R.id.textViewPage).equals("1/0"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The next group opened while the first one's page 2 loads.
		SelectServiceProviderActivity2.callActivity(caller, "101,104", null, 103.85, 1.30);
		final SelectServiceProviderActivity2 screen = (SelectServiceProviderActivity2) TestSupport.next(caller);
		waitFor(() -> screen.getListAdapter().getCount() == 11); // ten and "more"
		// Rendering row 10 through the adapter is enough to start the page-2 load, with no
		// scrolling.
		screen.getListAdapter().getView(10, null, screen.getListView()); // the "more" row loads page 2
		// Moves to the second group while the first group's page 2 is still loading.
		screen.findViewById(R.id.buttonNext).performClick();
		final long until = System.currentTimeMillis() + 1000;
		// Waits at least a second so a late reply has time to arrive, and until no dialog is
		// showing.
		waitFor(() -> System.currentTimeMillis() > until && !ShadowDialog.getLatestDialog().isShowing());
		// The second group shows its own 4 rows, so the first group's late page did not land in
		// it.
		assertEquals(4, screen.getListAdapter().getCount());
		screen.findViewById(R.id.buttonPrevious).performClick();
		// Back on the first group, the late page has joined its own list: twelve rows, each with
		// its item filled.
		waitFor(() -> screen.getListAdapter().getCount() == 12 && !providers(screen).contains("?"));
	}
}
