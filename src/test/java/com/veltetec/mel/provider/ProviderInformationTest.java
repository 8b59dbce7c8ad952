/*
 * Exercises the provider information page: its details loaded for a provider and service, the
 * layout of the other-services buttons, and the phone, email, website, map, directions, nearby and
 * taxi actions. It also covers saving a bookmark and opening a bookmarked copy while offline. Each
 * action is tapped through click, which returns the intent the page started. The bookmark list and
 * JourneyPlannerManager.destinationPlace are static, so setUp and tearDown reset them to keep one
 * test's bookmark or destination from reaching the next.
 */
package com.veltetec.mel.provider;

import static com.veltetec.mel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.veltetec.mel.MainApp;
import com.veltetec.mel.R;
import com.veltetec.mel.TestSupport;
import com.veltetec.mel.bookmark.BookmarkActivity;
import com.veltetec.mel.bookmark.BookmarkManager;
import com.veltetec.mel.services.GetServiceService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import evvero.mobile.webservices.journeyplanner.JourneyPlannerManager;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerOverviewActivity;

@RunWith(RobolectricTestRunner.class)
public class ProviderInformationTest {

	@Before
	public void setUp() {
		TestSupport.backend();
		// The bookmark list is static: start each test from this test's empty file.
		new BookmarkManager().load(bookmarks());
	}

	@After
	public void tearDown() {
		// The directions button stores the destination in this static field; clearing it keeps the
		// place from carrying into later tests.
		JourneyPlannerManager.destinationPlace = null;
	}

	private static String bookmarks() {
		// This is the single file that setUp loads from and both tests write to.
		return MainApp.appPath + "/bookmarks";
	}

	private static ServiceProviderInformationActivity open(String providerId, String serviceId, boolean fromBookmark) {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		ServiceProviderInformationActivity.callActivity(caller, providerId, serviceId, fromBookmark);
		return (ServiceProviderInformationActivity) TestSupport.next(caller);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void showsProviderBookmarksItAndOpensItsActions() throws Exception {
		final ServiceProviderInformationActivity info = open("26", "301", false);
		final OtherServicesView others = (OtherServicesView) info.findViewById(R.id.otherServicesView);
		final TextView townships = (TextView) info.findViewById(R.id.textViewTownships);
		// The provider name, the townships and the other services each have to be filled, so the
		// test waits for all three before reading any of them.
		waitFor(() -> others.getChildCount() == 2 && townships.length() > 0 && text(info, R.id.textViewProviderName).length() > 0);
		assertEquals("Jurong Community Day Centre", text(info, R.id.textViewProviderName));
		assertEquals("Day Rehabilitation", text(info, R.id.textViewServiceType));
		assertEquals("Blk 512 Jurong West Street 52, #01-05, Singapore 640512", text(info, R.id.textViewAddress));
		assertEquals("Operating hours: Mon-Fri 7.30am-6pm", text(info, R.id.textViewOperatingHours));
		assertEquals("Jurong West", townships.getText().toString());
		assertEquals("Transport", ((TextView) ((android.view.ViewGroup) info.findViewById(R.id.layoutAdditionalInfo)).getChildAt(0)).getText().toString());
		assertEquals("Dementia Day Care", ((Button) others.getChildAt(0)).getText().toString());
		// At full width, the second button is placed to the right of the first.
		assertTrue(others.getChildAt(1).getLeft() >= others.getChildAt(0).getRight());
		// Narrowed to the first button's width, the second one wraps below it.
		others.measure(View.MeasureSpec.makeMeasureSpec(others.getChildAt(0).getWidth() + 1, View.MeasureSpec.EXACTLY), 0);
		// measure alone does not move the children; layout places them so their tops and bottoms
		// can be compared.
		others.layout(0, 0, others.getMeasuredWidth(), others.getMeasuredHeight());
		assertTrue(others.getChildAt(1).getTop() >= others.getChildAt(0).getBottom());

		assertEquals("tel:6566 0351", click(info, R.id.buttonPhone).getData().toString());
		assertEquals("mailto:centre@jcdc.example", click(info, R.id.buttonEmail).getData().toString());
		assertEquals("http://www.jcdc.example", click(info, R.id.buttonWebsite).getData().toString());

		// The bookmark is saved at once.
		info.findViewById(R.id.buttonBookmark).performClick();
		// The label flips as soon as the button is clicked, while the file write is waited for
		// below.
		assertEquals("Remove Bookmark", text(info, R.id.buttonBookmark));
		// The file must exist and contain the provider's name element, so the empty file from
		// setUp cannot pass.
		waitFor(() -> Files.exists(Paths.get(bookmarks()))
				&& new String(Files.readAllBytes(Paths.get(bookmarks())), StandardCharsets.UTF_8).contains("<provider_name>Jurong Community Day Centre</provider_name>"));

		Intent map = click(info, R.id.buttonMap);
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		// The map gets the provider's coordinates and venue name as extras.
		assertEquals(103.715, map.getDoubleExtra("longitude", 0), 1e-9);
		assertEquals("Jurong Community Day Centre", map.getStringExtra("venue"));

		Intent directions = click(info, R.id.buttonDirections);
		assertEquals(JourneyPlannerOverviewActivity.class.getName(), directions.getComponent().getClassName());
		// Directions passes the place through JourneyPlannerManager's static field, not through
		// intent extras; tearDown clears that field.
		assertEquals("Jurong Community Day Centre", JourneyPlannerManager.destinationPlace.venue);
		assertEquals(1.3501, JourneyPlannerManager.destinationPlace.latitude, 1e-9);

		Intent nearby = click(info, R.id.buttonNearby);
		assertEquals(NearbyAmenityActivity.class.getName(), nearby.getComponent().getClassName());
		// Nearby is opened at the provider's latitude.
		assertEquals(1.3501, nearby.getDoubleExtra("latitude", 0), 1e-9);

		assertEquals(CallACabActivity.class.getName(), click(info, R.id.buttonCallACab).getComponent().getClassName());

		// Another service of the provider opens its own page.
		others.getChildAt(0).performClick();
		// The other-service button opens another information page, this time for that service.
		ServiceProviderInformationActivity other = (ServiceProviderInformationActivity) TestSupport.next(info);
		waitFor(() -> text(other, R.id.textViewServiceType).length() > 0);
		assertEquals("Dementia Day Care", text(other, R.id.textViewServiceType));
	}

	@Test
	public void openedFromBookmarkOfflineShowsSavedCopy() {
		GetServiceProviderInfoService.ProviderInfoItem detail = new GetServiceProviderInfoService.ProviderInfoItem();
		detail.serviceProvider = "Jurong West Day Centre";
		detail.serviceType = "Day Rehabilitation";
		detail.street = "Jurong West Street 52";
		detail.operatingHours = "Mon-Fri 8am-5pm";
		detail.longitude = 103.715;
		detail.latitude = 1.3501;
		// Setting all three flags makes the saved copy carry the additional info, other services
		// and township sections that the page is checked to show.
		detail.hasAdditionalInfo = detail.hasOtherServices = detail.hasTownshipInfo = true;
		GetProviderAdditionalInfoService.AdditionalInfoItem transport = new GetProviderAdditionalInfoService.AdditionalInfoItem();
		transport.title = "Transport";
		GetServiceService.ServiceItem other = new GetServiceService.ServiceItem();
		other.id = "302";
		other.name = "Dementia Day Care";
		GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem township = new GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem();
		township.townshipName = "Jurong West";
		BookmarkManager manager = new BookmarkManager();
		// The bookmark is saved under provider 26 and service 301, with the detail and one item in
		// each of the three arrays.
		manager.addBookmark("26", detail.serviceProvider, "301", detail.serviceType, detail, new GetProviderAdditionalInfoService.AdditionalInfoItem[] { transport },
				new GetServiceService.ServiceItem[] { other }, new GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem[] { township });
		manager.save(bookmarks());
		// Loading the file back means the page shows what was read from the file, not the objects
		// built above.
		manager.load(bookmarks());

		// Offline, the bookmarks screen asks first, then the page shows the copy read back from the file.
		Context app = RuntimeEnvironment.getApplication();
		// A null active network makes the app see no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		BookmarkActivity.callActivity(caller);
		BookmarkActivity list = (BookmarkActivity) TestSupport.next(caller);
		final ListView listView = list.getListView();
		// The one saved bookmark is the only row in the list.
		waitFor(() -> listView.getChildCount() == 1);
		listView.getChildAt(0).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive-button click accepts the offline prompt; idling then runs its handler so
		// the information page has been started.
		shadowOf(Looper.getMainLooper()).idle();
		ServiceProviderInformationActivity info = (ServiceProviderInformationActivity) TestSupport.next(list);

		assertEquals("Jurong West Day Centre", text(info, R.id.textViewProviderName));
		assertEquals("Operating hours: Mon-Fri 8am-5pm", text(info, R.id.textViewOperatingHours));
		assertEquals("Jurong West", text(info, R.id.textViewTownships));
		assertEquals(View.VISIBLE, info.findViewById(R.id.layoutAdditionalInfo).getVisibility());
		assertEquals("Dementia Day Care", ((Button) ((OtherServicesView) info.findViewById(R.id.otherServicesView)).getChildAt(0)).getText().toString());
		// The copy is bookmarked, so the button offers to remove it.
		assertEquals("Remove Bookmark", text(info, R.id.buttonBookmark));
		// The map still opens, using the saved coordinates.
		assertEquals(1.3501, click(info, R.id.buttonMap).getDoubleExtra("latitude", 0), 1e-9);
	}
}
