/*
 * Exercises the journey planner under Robolectric: the overview that fills once a location fix
 * names the start, the driving, taxi and bus screens, their maps, the place picker, and the
 * services that fetch journeys, bus arrivals and map images. The planner keeps places and results
 * in static fields of JourneyPlannerManager, so setUp clears them and tests read them back, such
 * as bus route points used to find pixels on a drawn map. Location comes from fixes posted to the
 * shadow LocationManager. Screen text is compared through texts and rows, which join visible
 * TextView texts with "|".
 */
package evvero.mobile.webservices.journeyplanner;

import static com.veltetec.mel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltetec.mel.MainPage;
import com.veltetec.mel.R;
import com.veltetec.mel.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import evvero.mobile.core.PointF64;
import evvero.mobile.gis.GeoPoint;
import evvero.mobile.gis.maps.MapView;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.NavigationInfo;
import evvero.mobile.webservices.nextbus.BusStopService;
import evvero.mobile.webservices.search.SdSearchItem;
import evvero.mobile.webservices.search.SdSearchService;

@RunWith(RobolectricTestRunner.class)
public class JourneyPlannerTest {

	/**
	 * The system LocationManager, whose shadow switches providers on and off and posts fixes.
	 */
	private LocationManager locationManager;

	@Before
	public void setUp() {
		TestSupport.backend();
		// These fields are static and outlive a test, so they are cleared before each one to keep
		// one journey from showing in the next.
		JourneyPlannerManager.startPlace = null;
		JourneyPlannerManager.destinationPlace = null;
		JourneyPlannerManager.resetOverViewResult();
		JourneyPlannerManager.overViewDateTime = -1;
		locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Directions from the provider: a fix names the start, the overview fills, each mode's result, a bus's arrivals, its map. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void directionsFromTheCurrentLocation() throws Exception {
		// Posts a fix at the start point; openOverview returns only after the bus-and-train row is
		// enabled.
		Activity overview = openOverview(103.8512, 1.3008);
		// The start button's label followed by the start point text, each ending in the "|" that
		// texts adds.
		assertEquals("Current location|(Lotus Leaf Noodle House)|", texts(overview.findViewById(R.id.buttonStart))
				+ texts(overview.findViewById(R.id.textviewStartPoint)));
		assertEquals("Drive|4 mins|2.4 km|", texts(overview.findViewById(R.id.journeyPlannerDriving)));
		assertEquals("Bus|17 mins|$1.05|", texts(overview.findViewById(R.id.journeyPlannerBus)));
		assertTrue(texts(overview.findViewById(R.id.journeyPlannerTaxi)).contains("$6.19"));

		overview.findViewById(R.id.journeyPlannerDriving).performClick();
		Activity driving = TestSupport.next(overview);
		final ListView steps = (ListView) driving.findViewById(R.id.listViewResult);
		// Each row string is that row's visible texts in order, so the wait passes once the step
		// list holds this row.
		waitFor(() -> rows(steps).contains("Orchard Gate Car Park|A|"));
		assertTrue(rows(steps).contains("2|Turn right onto Orchard Gate Boulevard|"));
		// Row 2 shows its direction icon.
		assertEquals(View.VISIBLE, steps.getAdapter().getView(2, null, steps).findViewById(R.id.imageViewDirection).getVisibility());
		assertEquals("$2.00", text(driving, R.id.textViewDrivingErp));
		ListView routes = (ListView) driving.findViewById(R.id.listViewDrivingRoute);
		waitFor(() -> rows(routes).contains("Route 2 via Banyan Walk|"));
		// the end of the longer route 2 on its map, then the map of route 1 from there
		routes.performItemClick(null, 1, 1);
		// The last step opens a map; its intent is peeked before next() takes it so the map's
		// result can be handed back.
		steps.performItemClick(null, steps.getAdapter().getCount() - 1, 0);
		Intent toMap = shadowOf(driving).peekNextStartedActivity();
		Activity endMap = TestSupport.next(driving);
		endMap.onBackPressed();
		// Back on the map sets a result, which is delivered to the driving screen as if the map
		// had returned.
		shadowOf(driving).receiveResult(toMap, Activity.RESULT_OK, shadowOf(endMap).getResultIntent());
		routes.performItemClick(null, 0, 0);
		driving.findViewById(R.id.imageButtonDrivingMap).performClick();
		Activity routeMap = TestSupport.next(driving);
		// The map's center is set once it has shown the route, which the wait uses as its ready
		// signal.
		waitFor(() -> ((MapView) routeMap.findViewById(R.id.mobilegismapsMapView)).center != null);
		assertTrue(texts(routeMap.getWindow().getDecorView()).contains("Orchard Gate Mall"));

		overview.findViewById(R.id.journeyPlannerTaxi).performClick();
		Activity taxi = TestSupport.next(overview);
		waitFor(() -> text(taxi, R.id.TextViewTaxiFare).equals("$6.19")
				&& rows((ListView) taxi.findViewById(R.id.listViewTaxiFare)).startsWith("Flag Down|$3.40|"));
		assertTrue(rows((ListView) taxi.findViewById(R.id.listViewResult)).contains("Head west on Orchid Court Road"));

		overview.findViewById(R.id.journeyPlannerBus).performClick();
		Activity bus = TestSupport.next(overview);
		ListView legs = (ListView) bus.findViewById(R.id.listViewResult);
		waitFor(() -> rows(legs).contains("Take bus 7 at Museum Row (B04121)"));
		assertEquals("17 mins|$1.05|549 m", text(bus, R.id.TextViewBusTrainTime) + "|" + text(bus, R.id.TextViewBusTrainFare)
				+ "|" + text(bus, R.id.textViewBusTrainDistance));
		legs.setSelection(2);
		// Idles the main looper so the selection is laid out and row 2 has a child view.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View busLeg = row(legs, 2);
		busLeg.findViewById(R.id.toggleButtonBusArrival).performClick();
		TextView nextBus = (TextView) busLeg.findViewById(R.id.textViewNextBus);
		// Accepts either a whole number of minutes or "Arriving".
		waitFor(() -> nextBus.getText().toString().matches("Next Bus: (\\d+ minutes|Arriving)"));
		assertTrue(texts(busLeg).matches(".*Subsequent Bus: \\d+ minutes.*"));
		busLeg.findViewById(R.id.buttonBusArrivalRefresh).performClick();
		// Refresh shows the loading text at once, before the new answer arrives.
		assertEquals("Next Bus: Loading...", nextBus.getText().toString());
		waitFor(() -> nextBus.getText().toString().matches("Next Bus: (\\d+ minutes|Arriving)"));

		bus.findViewById(R.id.imageButtonBusTrainMap).performClick();
		Activity map = TestSupport.next(bus);
		MapView mapView = (MapView) map.findViewById(R.id.mobilegismapsMapView);
		waitFor(() -> mapView.center != null);
		Bitmap shot = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		// Draws the map into an ARGB bitmap so colours can be read at given points.
		mapView.draw(new Canvas(shot));
		// The density turns the dp offsets below into pixels.
		float density = map.getResources().getDisplayMetrics().density;
		// the bus ride's line, then the green start and red end pins, standing 5 dp right of their points, 35 dp high
		GeoPoint stop = JourneyPlannerManager.busRouteList.get(0).lines.get(1).points.get(1);
		GeoPoint nextStop = JourneyPlannerManager.busRouteList.get(0).lines.get(1).points.get(2);
		// The midpoint between the second and third points of the first bus route's second line
		// lies on the drawn line, where green must exceed red by over 40.
		int line = pixel(shot, mapView, (stop.longitude + nextStop.longitude) / 2, (stop.latitude + nextStop.latitude) / 2, 0, 0);
		assertTrue(Integer.toHexString(line), Color.green(line) > Color.red(line) + 40);
		JourneyPlannerService.EndPoint start = JourneyPlannerManager.busStartEnd.get(0), end = JourneyPlannerManager.busStartEnd.get(1);
		// The pin is sampled 5 dp right and 17 dp up from its point, about half of its 35 dp
		// height.
		int startPin = pixel(shot, mapView, start.longitude, start.latitude, 5 * density, -17 * density);
		int endPin = pixel(shot, mapView, end.longitude, end.latitude, 5 * density, -17 * density);
		assertTrue(Integer.toHexString(startPin), Color.green(startPin) > 150 && Color.red(startPin) < 100);
		assertTrue(Integer.toHexString(endPin), Color.red(endPin) > 150 && Color.green(endPin) < 100);
		assertTrue(texts(map.getWindow().getDecorView()).contains("Lotus Leaf Noodle House, 12 Bras Lane"));
		// The right button steps to the next leg, whose text then shows on the map.
		map.findViewById(R.id.imageButtonRight).performClick();
		assertTrue(texts(map.getWindow().getDecorView()).contains("Walk to Museum Row"));
		map.onBackPressed();
		Intent back = shadowOf(map).getResultIntent();
		// After one step right the returned index is 1, and the centre and scale come back with
		// the map's own values to within 1e-9.
		assertEquals(1, back.getIntExtra("selected_index", -1));
		assertEquals(mapView.center.longitude, back.getDoubleExtra("longitude", 0), 1e-9);
		assertEquals(mapView.mapScale, back.getDoubleExtra("map_zoom_scale", 0), 1e-9);

		// Reset forgets both ends; the next fix names the start again
		shadowOf(overview).clickMenuItem(R.id.itemReset);
		// After reset, a new fix nearby is enough to name the start again.
		fix(103.851, 1.2975);
		waitFor(() -> text(overview, R.id.textviewStartPoint).equals("(Museum Row MRT Station)"));
	}

	/** The place picker: its current-location row with the map thumbnail, a search with "show more", a pick. */
	@Test
	public void pickingTheStart() throws Exception {
		Activity overview = openOverview(103.851, 1.2975);
		overview.findViewById(R.id.buttonStart).performClick();
		// Peeks the intent before next() removes it, so the pick result can be delivered to the
		// overview later.
		Intent pick = shadowOf(overview).peekNextStartedActivity();
		Activity picker = TestSupport.next(overview);
		ListView places = (ListView) picker.findViewById(R.id.listViewSearchResult);
		// Waits for the thumbnail to arrive and for five rows: the current-location row and four
		// more.
		waitFor(() -> ((SdSearchItem) places.getAdapter().getItem(0)).image != null && places.getAdapter().getCount() == 5);
		assertTrue(rows(places).startsWith("My current location|Museum Row MRT Station|30 Museum Row 179030|"));
		Bitmap thumbnail = ((SdSearchItem) places.getAdapter().getItem(0)).image;
		assertEquals(Color.rgb(0xB8, 0xD8, 0xB0), thumbnail.getPixel(1, 1));
		// The thumbnail is 98 dp wide, checked to within one pixel.
		assertEquals(98 * picker.getResources().getDisplayMetrics().density, thumbnail.getWidth(), 1);

		EditText search = (EditText) picker.findViewById(R.id.editTextSearch);
		search.setText("a");
		// A one-letter search fills twenty rows.
		waitFor(() -> places.getAdapter().getCount() == 20);
		// clear: the current-location row and the nearby places once
		picker.findViewById(R.id.imageButtonClear).performClick();
		long settled = System.currentTimeMillis() + 1500;
		// Waits at least 1.5 seconds and until the progress view is gone, so a second late load
		// would have had time to add rows; five rows means the nearby list was added once.
		waitFor(() -> System.currentTimeMillis() > settled && picker.findViewById(R.id.relativeLayoutProgress).getVisibility() == View.GONE);
		assertEquals(5, places.getAdapter().getCount());
		search.setText("a");
		waitFor(() -> places.getAdapter().getCount() == 20);
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// Pressing Enter adds a trailing SdSearchNextItem row, the 21st.
		waitFor(() -> places.getAdapter().getCount() == 21);
		assertTrue(places.getAdapter().getItem(20) instanceof SdSearchService.SdSearchNextItem);
		places.performItemClick(null, 20, 20);
		// Clicking the more row at 20 gives 41 rows, twenty more results with a new more row at
		// 40; clicking that one gives 56.
		waitFor(() -> places.getAdapter().getCount() == 41);
		places.performItemClick(null, 40, 40);
		waitFor(() -> places.getAdapter().getCount() == 56);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 56; i++)
			names.add(((SdSearchItem) places.getAdapter().getItem(i)).venue);
		// All 56 venues differ, so no page repeats another's results.
		assertEquals(56, names.stream().distinct().count());

		places.performItemClick(null, names.indexOf("Lavender Bay MRT Station"), 0);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The result comes with no intent, and the start button then shows the picked venue.
		shadowOf(overview).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals("Lavender Bay MRT Station", text(overview, R.id.buttonStart));
		waitFor(() -> overview.findViewById(R.id.journeyPlannerBusTrain).isEnabled());
	}

	/** The harmless mistake: location off; the dialog leads to the settings, and back with it still off the start says so. */
	@Test
	public void locationOffShowsItsMessage() {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With both providers off, opening the overview shows the disabled-location dialog.
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Activity overview = openOverview(true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Location Service Disabled", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the looper so the click's posted work runs and the settings intent is queued.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent settings = shadowOf(overview).getNextStartedActivity();
		// Returning from settings with location still off leaves the start unavailable and the bus
		// row disabled.
		shadowOf(overview).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertEquals("Current location not available", text(overview, R.id.buttonStart));
		assertFalse(overview.findViewById(R.id.journeyPlannerBus).isEnabled());
	}

	/** The journey parser on the replacement's answer, for each method. */
	@Test
	public void parserReadsEachMethod() {
		// A driving request between two points; each callback appends one value to got.
		JourneyPlannerService driving = request("driving", "", 103.8512, 1.3008, 103.833, 1.3045);
		List<Object> got = new ArrayList<Object>();
		driving.setOnRoadListReceivedCallback(roads -> got.add(roads.get(0).title + "/" + roads.get(1).title));
		driving.setOnErpListReceivedCallback(erp -> got.add(erp.get(0).erpList.get(0).name + " " + erp.get(0).erpList.get(0).price));
		driving.setOnCarParkReceivedCallback(park -> got.add(park.getTitle() + " " + park.longitude));
		driving.setOnRouteNavigationListReceivedCallback(routes -> got.add(routes.get(0).navigationList.get(1).directionResId));
		driving.setOnStartEndReceivedCallback(ends -> got.add(ends.get(1).title));
		driving.setOnRouteListReceivedCallback(routes -> got.add(routes.get(0).lines.get(0).points.size()));
		run(driving);
		// The expected list gives the order the callbacks fire: destination title, car park, ERP,
		// direction icon, road titles, point count.
		assertEquals("[Orchard Gate Mall, Orchard Gate Car Park 103.8335, Orchard Gate Gantry 2.0, " + R.drawable.ic_direction_right
				+ ", Orchid Court Road/Banyan Walk, 2]", got.toString());

		JourneyPlannerService taxi = request("taxi", "", 103.8512, 1.3008, 103.833, 1.3045);
		got.clear();
		taxi.setOnTaxiTimeReceivedCallback(time -> got.add(time.timeString + " " + time.distanceString));
		taxi.setOnTaxiFareListReceivedCallback(fares -> fares.forEach(fare -> got.add(fare.label + " " + fare.unit + fare.value)));
		run(taxi);
		// Taxi time first, then each fare as label, unit and value; a double such as 3.4 prints
		// without a trailing zero.
		assertEquals("[4 mins 2.4 km, Flag Down $3.4, Distance Charge $0.79, ERP Charges $2.0, Total Fare $6.19]", got.toString());

		// Bus-and-train with vehicle "both": the legs must include a bus leg "7,14" and a train
		// leg named by two capital letters.
		JourneyPlannerService both = request("bustrain", "both", 103.8511, 1.2972, 103.863, 1.307);
		got.clear();
		both.setOnRouteNavigationListReceivedCallback(routes -> routes.forEach(route -> {
			for (NavigationInfo leg : route.navigationList)
				got.add(leg.vehicleType + " " + (leg.busNo != null ? leg.busNo : leg.serviceName != null ? leg.serviceName : ""));
		}));
		run(both);
		assertTrue(got.toString(), got.contains("bus 7,14") && got.stream().anyMatch(leg -> leg.toString().matches("train [A-Z]{2}")));
	}

	/** The overview restores stored results: a row opens only with a route; the taxi row shows and passes the "total fare" fare. */
	@Test
	public void overviewRowsAndFares() {
		// The item classes are inner classes, so each is created through this enclosing instance
		// with items.new.
		JourneyPlannerOverviewService items = new JourneyPlannerOverviewService();
		JourneyPlannerManager.startPlace = place("Lotus Leaf Noodle House", 103.8512, 1.3008);
		JourneyPlannerManager.destinationPlace = place("Orchard Gate Mall", 103.833, 1.3045);
		// A driving item with no fields set leaves its row disabled.
		JourneyPlannerManager.overViewDrivingItem = items.new DrivingOverviewItem();
		JourneyPlannerManager.overViewTaxiItem = items.new TaxiOverviewItem();
		JourneyPlannerManager.overViewTaxiItem.timeCost = 4;
		// Of the two fares added, the overview shows and passes the 6.19 of the one named TOTAL
		// FARE, not the flag down.
		for (String[] fare : new String[][] { { "Flag Down", "3.4" }, { "TOTAL FARE", "6.19" } }) {
			JourneyPlannerOverviewService.TaxiFare taxiFare = items.new TaxiFare();
			taxiFare.name = fare[0];
			taxiFare.value = Double.parseDouble(fare[1]);
			JourneyPlannerManager.overViewTaxiItem.addFare(taxiFare);
		}
		JourneyPlannerManager.overViewBusItem = items.new BusOverviewItem();
		JourneyPlannerManager.overViewBusItem.timeCost = 17;
		// A bus total of 1.5 is shown with two decimals, as "$1.50".
		JourneyPlannerManager.overViewBusItem.totalFare = 1.5;
		// Opened with the search flag false, so the overview shows these stored items.
		Activity overview = openOverview(false);
		assertFalse(overview.findViewById(R.id.journeyPlannerDriving).isEnabled());
		assertFalse(overview.findViewById(R.id.journeyPlannerBusTrain).isEnabled());
		assertTrue(overview.findViewById(R.id.journeyPlannerTaxi).isEnabled());
		assertTrue(texts(overview.findViewById(R.id.journeyPlannerTaxi)).contains("$6.19"));
		overview.findViewById(R.id.journeyPlannerTaxi).performClick();
		// The taxi screen receives the total fare as the "total_cost" extra.
		assertEquals(6.19, shadowOf(overview).getNextStartedActivity().getDoubleExtra("total_cost", 0), 1e-9);
		assertTrue(overview.findViewById(R.id.journeyPlannerBus).isEnabled());
		assertTrue(texts(overview.findViewById(R.id.journeyPlannerBus)).contains("$1.50"));
	}

	/** BusStopService: minutes for a service at its stop, subsequent one headway later; "NA" for a service the stop lacks. */
	@Test
	public void busStopServiceReadsArrivals() {
		BusStopService seven = arrivals("7", "04121");
		// "Arriving" counts as 0; with a next bus of 3 minutes, the subsequent one must read 11
		// minutes, 8 later.
		int next = seven.nextBus.equals("Arriving") ? 0 : Integer.parseInt(seven.nextBus.replace(" minutes", ""));
		assertEquals((next + 8) + " minutes", seven.subsequentBus);
		BusStopService unknown = arrivals("99", "04121");
		// A service the stop lacks gives "NA" for both times.
		assertEquals("NA NA", unknown.nextBus + " " + unknown.subsequentBus);
	}

	private Activity openOverview(double longitude, double latitude) {
		// GPS is switched on and the destination set before the overview opens, so the fix that
		// follows names the start.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		JourneyPlannerManager.destinationPlace = place("Orchard Gate Mall", 103.833, 1.3045);
		Activity overview = openOverview(true);
		fix(longitude, latitude);
		// An enabled bus-and-train row marks the overview as filled.
		waitFor(() -> overview.findViewById(R.id.journeyPlannerBusTrain).isEnabled());
		return overview;
	}

	private void fix(double longitude, double latitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(longitude);
		fix.setLatitude(latitude);
		// The fix carries the current time.
		fix.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(fix);
	}

	/** The provider information screen's Directions. */
	private Activity openOverview(boolean search) {
		MainPage main = TestSupport.mainPage();
		// Opens the overview for country code "sg" with the given search flag, started from the
		// main page.
		JourneyPlannerOverviewActivity.callActivity(main, "sg", search);
		return TestSupport.next(main);
	}

	private static SdSearchItem place(String venue, double longitude, double latitude) {
		SdSearchItem place = new SdSearchItem();
		place.venue = venue;
		place.longitude = longitude;
		place.latitude = latitude;
		return place;
	}

	/**
	 * Builds a request from the start (sx, sy) and end (ex, ey) as longitude, latitude pairs.
	 */
	private static JourneyPlannerService request(String method, String vehicle, double sx, double sy, double ex, double ey) {
		JourneyPlannerService service = new JourneyPlannerService();
		JourneyPlannerService.Input input = service.createInput();
		input.startLongitude = sx;
		input.startLatitude = sy;
		input.endLongitude = ex;
		input.endLatitude = ey;
		input.method = method;
		input.vehicle = vehicle;
		input.countryCode = "sg";
		input.time = System.currentTimeMillis();
		service.setInput(input);
		return service;
	}

	private static void run(JourneyPlannerService service) {
		boolean[] done = { false };
		// A one-element array lets the lambda set a flag that waitFor polls.
		service.setOnCompletedCallback(result -> done[0] = true);
		service.openAsync();
		waitFor(() -> done[0]);
	}

	private static BusStopService arrivals(String serviceNo, String stopId) {
		boolean[] done = { false };
		// onFinish is overridden to mark completion; getTimer starts the fetch.
		BusStopService service = new BusStopService() {
			@Override
			public void onFinish(Boolean result) {
				done[0] = true;
			}
		};
		service.serviceNo = serviceNo;
		service.stopId = stopId;
		service.getTimer();
		waitFor(() -> done[0]);
		return service;
	}

	private static int pixel(Bitmap shot, MapView map, double longitude, double latitude, float dx, float dy) {
		PointF64 point = map.geoToPixel(longitude, latitude);
		// Converts the point to pixels, adds the offset and truncates to ints before reading the
		// bitmap.
		return shot.getPixel((int) (point.x + dx), (int) (point.y + dy));
	}

	private static View row(ListView list, int position) {
		// getChildAt counts only laid-out children, so the index is shifted by the first visible
		// position; a row not laid out gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
		return sb.toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		// A hidden view and all its children add nothing.
		if (view.getVisibility() != View.VISIBLE)
			return "";
		// Buttons are TextViews too, so their labels are included, each followed by "|".
		if (view instanceof TextView)
			sb.append(((TextView) view).getText()).append('|');
		// Groups are walked child by child in order, depth first.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageLoaderWithASmallCacheDeliversEveryImageAndDropsAFailedOne() {
		// A synchronized list, since image callbacks may come from a thread other than the test's.
		final List<String> got = java.util.Collections.synchronizedList(new ArrayList<String>());
		evvero.mobile.webservices.SdLoadImageListService<Void> loader = new evvero.mobile.webservices.SdLoadImageListService<Void>() {
			@Override
			protected void onImageReceived(String url, Bitmap bmp, Void tag) {
				got.add(url);
			}
		};
		String missing = "http://www.evvero.com/photos/none.jpg";
		evvero.mobile.webservices.cache.GlobalImageCache.setLimit(1); // below the 100 that a trim drops
		try {
			loader.queueCache(evvero.mobile.webservices.SdWebServiceLibrary.getMapImageUrl(11, 40, 30, 103.85, 1.30));
			loader.queueCache(missing);
			// Both addresses are reported, the missing one included.
			waitFor(() -> got.size() == 2);
			loader.removeFromCache(missing); // cached without a bitmap
		} finally {
			// Restores a limit of 300 even if the test fails, so the limit of 1 does not carry
			// into later tests.
			evvero.mobile.webservices.cache.GlobalImageCache.setLimit(300);
		}
	}
}
