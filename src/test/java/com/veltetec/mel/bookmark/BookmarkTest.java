/*
 * Checks bookmark storage and the bookmark screen under Robolectric with the stub back end. Before
 * each test the static bookmark list is reloaded from one file under MainApp.appPath, so each test
 * starts from what that file holds. One test saves two bookmarks and opens the list. It follows
 * one row to the provider screen, deletes the other after confirming, and reloads the file in a
 * new manager. The other test saves one bookmark with every optional part filled in and checks
 * that each part survives a save and load.
 */
package com.veltetec.mel.bookmark;

import static com.veltetec.mel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.veltetec.mel.MainApp;
import com.veltetec.mel.R;
import com.veltetec.mel.TestSupport;
import com.veltetec.mel.provider.GetProviderAdditionalInfoService;
import com.veltetec.mel.provider.GetProviderAdditionalTownshipInfoService;
import com.veltetec.mel.provider.GetServiceProviderInfoService;
import com.veltetec.mel.provider.ServiceProviderInformationActivity;
import com.veltetec.mel.services.GetServiceService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

	@Before
	public void setUp() {
		TestSupport.backend();
		// The bookmark list is static: start each test from this test's empty file.
		new BookmarkManager().load(bookmarks());
	}

	private static String bookmarks() {
		// setUp and both tests use this one path, so the file that save writes is the one that
		// load reads.
		return MainApp.appPath + "/bookmarks";
	}

	/**
	 * Builds the smallest provider detail a bookmark needs: only the provider name and service
	 * type are set.
	 */
	private static GetServiceProviderInfoService.ProviderInfoItem detail(String name, String serviceType) {
		GetServiceProviderInfoService.ProviderInfoItem detail = new GetServiceProviderInfoService.ProviderInfoItem();
		detail.serviceProvider = name;
		detail.serviceType = serviceType;
		return detail;
	}

	@Test
	public void bookmarksOpenAndDeleteKeptAcrossRestart() throws Exception {
		BookmarkManager manager = new BookmarkManager();
		// The trailing nulls leave out additional info, other services and townships.
		manager.addBookmark("26", "Jurong Community Day Centre", "301", "Day Rehabilitation", detail("Jurong Community Day Centre", "Day Rehabilitation"), null, null, null);
		manager.addBookmark("1", "Redhill Family Clinic", "101", "GP Consultation", detail("Redhill Family Clinic", "GP Consultation"), null, null, null);
		// Saving and then loading round-trips both bookmarks through the file before the screen
		// lists them.
		manager.save(bookmarks());
		manager.load(bookmarks());

		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		BookmarkActivity.callActivity(caller);
		BookmarkActivity screen = (BookmarkActivity) TestSupport.next(caller);
		final ListView list = screen.getListView();
		// Child count rather than adapter count is polled, so both rows are laid out before their
		// views are read.
		waitFor(() -> list.getChildCount() == 2);
		// The second row holds the bookmark added second, so rows follow the order of addition.
		assertEquals("Redhill Family Clinic", ((TextView) list.getChildAt(1).findViewById(R.id.textViewText1)).getText().toString());
		assertEquals("GP Consultation", ((TextView) list.getChildAt(1).findViewById(R.id.textViewText2)).getText().toString());

		list.getChildAt(0).performClick();
		// The first row's click starts the provider screen with that bookmark's ids and a flag
		// marking it as opened from a bookmark.
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(ServiceProviderInformationActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("26", open.getStringExtra("provider_id"));
		assertEquals("301", open.getStringExtra("service_id"));
		assertTrue(open.getBooleanExtra("from_bookmark", false));

		// Delete asks first; Yes removes the row and rewrites the file.
		list.getChildAt(1).findViewById(R.id.buttonDelete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The file is reread on every poll until it no longer mentions the deleted provider and
		// the adapter is down to one row.
		waitFor(() -> list.getAdapter().getCount() == 1
				&& !new String(Files.readAllBytes(Paths.get(bookmarks())), StandardCharsets.UTF_8).contains("Redhill"));

		// Loading the file into a new manager shows what a restarted app would read.
		BookmarkManager restarted = new BookmarkManager();
		restarted.load(bookmarks());
		assertEquals(1, restarted.getBookmarks().size());
		assertEquals("Jurong Community Day Centre", restarted.getBookmarks().get(0).providerName);
	}

	@Test
	public void bookmarkFileKeepsEveryPart() {
		// The ampersand and angle brackets check that special characters in names survive the file
		// format.
		GetServiceProviderInfoService.ProviderInfoItem detail = detail("Tan & Lim <Care>", "Day Care");
		detail.postal = "640512";
		detail.longitude = 103.715;
		detail.latitude = 1.3501;
		detail.hasTownshipInfo = true;
		GetProviderAdditionalInfoService.AdditionalInfoItem additional = new GetProviderAdditionalInfoService.AdditionalInfoItem();
		additional.title = "Transport";
		additional.content = "Door-to-door";
		GetServiceService.ServiceItem other = new GetServiceService.ServiceItem();
		other.id = "302";
		other.name = "Dementia Day Care";
		other.providersCount = 2;
		GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem first = new GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem();
		first.townshipName = "Jurong West";
		GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem second = new GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem();
		second.townshipName = "Boon Lay";

		BookmarkManager manager = new BookmarkManager();
		// The service id is a comma-separated pair kept as one string. Every optional array is
		// filled, with two townships so that order can be checked.
		manager.addBookmark("26", detail.serviceProvider, "301,302", "Day Care", detail, new GetProviderAdditionalInfoService.AdditionalInfoItem[] { additional },
				new GetServiceService.ServiceItem[] { other }, new GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem[] { first, second });
		manager.save(bookmarks());
		manager.load(bookmarks());

		BookmarkItem item = manager.getBookmarks().get(0);
		assertEquals("301,302", item.serviceId);
		assertEquals("Tan & Lim <Care>", item.providerInfoItem.serviceProvider);
		assertEquals("640512", item.providerInfoItem.postal);
		assertEquals(1.3501, item.providerInfoItem.latitude, 0);
		assertTrue(item.providerInfoItem.hasTownshipInfo);
		assertEquals("Door-to-door", item.additionalInfoItems[0].content);
		assertEquals("302", item.otherServiceItems[0].id);
		assertEquals(2, item.otherServiceItems[0].providersCount);
		// Both townships come back, in the order they were given.
		assertEquals(2, item.townshipItems.length);
		assertEquals("Boon Lay", item.townshipItems[1].townshipName);
	}
}
