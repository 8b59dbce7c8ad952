/*
 * Checks the map screen and the MapView projection. The first test opens the map on a place
 * through MapActivity.callActivity and waits for the view to get a centre. It then checks that the
 * pin sits on the projected point, that the pin follows a drag, that tapping it toggles the label,
 * and that tapping the label finishes the screen. The second test sets a preset on a bare 400 by
 * 300 MapView and traces geoToPixel at a known scale. The third checks that the label text was
 * measured to its laid-out size. assertPinAt, tap and drag turn view bounds and pixels into
 * assertions and touch events.
 */
package com.veltetec.mel.provider;

import static com.veltetec.mel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.veltetec.mel.R;
import com.veltetec.mel.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import evvero.mobile.core.PointF64;
import evvero.mobile.gis.maps.MapView;
import evvero.mobile.gis.maps.configs.MapPreset;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	@Before
	public void setUp() {
		TestSupport.backend();
	}

	@Test
	public void mapCentresOnPlaceWithPinThatTogglesLabelAndFollowsDrag() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		MapActivity.callActivity(caller, 103.8512, 1.3008, "Lotus Leaf Noodle House", "12 Bras Lane, Singapore 189012");
		final MapActivity map = (MapActivity) TestSupport.next(caller);
		final MapView mapView = (MapView) map.findViewById(R.id.mapView);
		// The centre is null until it is set, so the reads below wait for it.
		waitFor(() -> mapView.center != null);
		assertEquals(103.8512, mapView.center.longitude, 1e-9);
		assertEquals(1.3008, mapView.center.latitude, 1e-9);
		// A map opened on a place uses its best scale.
		assertEquals(mapView.getBestScale(), mapView.mapScale, 1e-9);

		// The pin's tip is on the point, its label just above it.
		View pin = map.findViewById(R.id.imageViewPin);
		// The label's bottom edge meets the pin's top, as the assertion two lines down checks, so
		// the label sits directly above the pin.
		View label = map.findViewById(R.id.layout1);
		assertPinAt(pin, mapView.geoToPixel(103.8512, 1.3008));
		assertEquals(label.getBottom(), pin.getTop());
		assertEquals("Lotus Leaf Noodle House", ((TextView) map.findViewById(R.id.textView1d)).getText().toString());

		// Dragging the map moves the pin with it.
		PointF64 before = mapView.geoToPixel(103.8512, 1.3008);
		// The drag goes from (20, 20) to (80, 50), so the point's pixel should move by (60, 30),
		// within 1 px for rounding.
		drag(mapView, 20, 20, 80, 50);
		PointF64 after = mapView.geoToPixel(103.8512, 1.3008);
		assertEquals(before.x + 60, after.x, 1);
		assertEquals(before.y + 30, after.y, 1);
		assertPinAt(pin, after);

		// The first tap hides the label and the second shows it again; tapping the label itself
		// then finishes the screen.
		tap(pin);
		assertEquals(View.GONE, label.getVisibility());
		tap(pin);
		assertEquals(View.VISIBLE, label.getVisibility());
		tap(label);
		assertTrue(map.isFinishing());
	}

	@Test
	public void projectionPutsCentreInMiddleEastRightNorthUpAtScale() {
		MapView mapView = new MapView(Robolectric.buildActivity(Activity.class).setup().get());
		// A 400 by 300 layout puts the middle at (200, 150), the pixel that assertMiddle expects.
		mapView.layout(0, 0, 400, 300);
		MapPreset preset = new MapPreset();
		preset.longitude = 103.8198;
		preset.latitude = 1.3521;
		mapView.setPreset(preset);
		assertMiddle(mapView.geoToPixel(103.8198, 1.3521));
		// setPreset also makes the preset's scale the current one.
		assertEquals(preset.scale, mapView.mapScale, 1e-9);

		mapView.goTo(103.85, 1.30, 5, false);
		assertMiddle(mapView.geoToPixel(103.85, 1.30));
		// 0.001 degree is 111.32 Web Mercator metres, 22.26 pixels at 5 m a pixel.
		PointF64 east = mapView.geoToPixel(103.851, 1.30);
		// East adds to x: 200 + 22.26 = 222.26, while y stays on the middle row.
		assertEquals(222.26, east.x, 0.01);
		assertEquals(150, east.y, 1e-6);
		PointF64 north = mapView.geoToPixel(103.85, 1.301);
		assertEquals(200, north.x, 1e-6);
		// North lowers y: 150 - 22.26 = 127.74, while x stays unchanged.
		assertEquals(127.74, north.y, 0.01);

		mapView.goTo(103.85, 1.30, 5000, false);
		// Asking for 5000 m a pixel ends at the preset's maximum scale, so goTo caps the scale
		// there.
		assertEquals(preset.maxScale, mapView.mapScale, 1e-9);
	}

	private static void assertMiddle(PointF64 p) {
		assertEquals(200, p.x, 1e-6);
		assertEquals(150, p.y, 1e-6);
	}

	private static void assertPinAt(View pin, PointF64 p) {
		// Integer division finds the pin's horizontal middle, which must equal the truncated x of
		// the point.
		assertEquals((int) p.x, (pin.getLeft() + pin.getRight()) / 2);
		// The pin's tip is its bottom edge, so the bottom edge is compared with the point's
		// truncated y.
		assertEquals((int) p.y, pin.getBottom());
	}

	/** A finger tap on the middle of the view, sent to the window as the screen does. */
	private static void tap(View view) {
		int[] at = new int[2];
		// The root view expects window coordinates, so the middle is found from the view's
		// position in the window, not from its own left and top.
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		View root = view.getRootView();
		// Dispatching at the root lets normal hit testing pick the view under the finger, so a
		// view lying on top would take the tap.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling runs the click that the view posts on ACTION_UP before the caller checks what it
		// did.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void drag(View view, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		// The events go straight to the view in its own coordinates, passing through the midpoint
		// and then the end point, 10 ms apart.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void labelTextIsMeasuredToItsBox() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		MapActivity.callActivity(caller, 103.8512, 1.3008, "Lotus Leaf Noodle House", "12 Bras Lane, Singapore 189012");
		final MapActivity map = (MapActivity) TestSupport.next(caller);
		waitFor(() -> ((MapView) map.findViewById(R.id.mapView)).center != null);
		View text = map.findViewById(R.id.textView1d);
		// A positive height stops a view of zero size from passing the two equality checks.
		assertTrue(text.getHeight() > 0);
		assertEquals(text.getHeight(), text.getMeasuredHeight());
		assertEquals(text.getWidth(), text.getMeasuredWidth());
	}
}
