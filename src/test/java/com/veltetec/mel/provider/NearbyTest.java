/*
 * Opens nearby amenity categories for a fixed point and checks the resulting lists: names,
 * distances, thumbnails drawn into bitmaps, paging when the "more" row is reached, the map opened
 * from a row, and the empty view for a category with no places. Native graphics mode makes drawing
 * produce real pixels, which thumbnailColour reads. The distance text format is checked directly
 * on StringTools.
 */
package com.veltetec.mel.provider;

import static com.veltetec.mel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltetec.mel.R;
import com.veltetec.mel.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import evvero.mobile.core.StringTools;
import evvero.mobile.gis.maps.MapView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearbyTest {

	@Before
	public void setUp() {
		TestSupport.backend();
	}

	/**
	 * Starts the amenity grid for longitude 103.85 and latitude 1.30, taps the given cell and
	 * returns the list screen that the tap starts; cell 4 is All F&B and cell 11 is a category
	 * with nothing nearby.
	 */
	private static Activity open(int cell) {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		NearbyAmenityActivity.callActivity(caller, 103.85, 1.30);
		Activity grid = TestSupport.next(caller);
		GridView gridView = (GridView) grid.findViewById(R.id.gridView);
		gridView.performItemClick(gridView.getChildAt(cell), cell, cell);
		return TestSupport.next(grid);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void amenityGridListsPlacesPageByPageAndOpensTheMap() {
		final Activity nearby = open(4);
		assertEquals("All F&B", text(nearby.getWindow().getDecorView(), R.id.textViewTitle));
		final ListView list = (ListView) nearby.findViewById(android.R.id.list);
		// The first page has 21 rows: 20 places and the "more" row.
		waitFor(() -> list.getCount() == 21);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Lotus Leaf Noodle House", text(first, R.id.textViewName));
		// At 160 m the place is under a kilometre, so the distance is shown in whole metres.
		assertEquals("160 metres", text(first, R.id.textViewDistance));
		// A place with a photo shows it resized (tan), one without shows a map (green-grey).
		assertEquals(0xFFE0A060, thumbnailColour(list.getChildAt(0)));
		// Both thumbnails are compared with fixed colours, so each row's image has to be drawn
		// before its pixel is read.
		assertEquals(0xFFB8D8B0, thumbnailColour(list.getChildAt(1)));

		// 20 places and a "more" row; reaching it loads the rest from the 21st nearest, with no "more" row after.
		list.setSelection(20);
		// Selecting row 20, the "more" row, loads the next page: 20 places plus 3 more, with no
		// "more" row after them, make 23 rows.
		waitFor(() -> list.getCount() == 23);
		assertEquals("Green Bamboo Vegetarian", text(list.getAdapter().getView(20, null, list), R.id.textViewName));
		// Row 22 is the last place, and its distance is over a kilometre, so it is shown in
		// kilometres with two decimals.
		assertEquals("2.40 kilometres", text(list.getAdapter().getView(22, null, list), R.id.textViewDistance));

		// Tapping the first place opens the map on its coordinates and name.
		list.performItemClick(list.getChildAt(0), 0, 0);
		MapActivity map = (MapActivity) TestSupport.next(nearby);
		final MapView mapView = (MapView) map.findViewById(R.id.mapView);
		waitFor(() -> mapView.center != null);
		assertEquals(103.8512, mapView.center.longitude, 1e-9);
		assertEquals("Lotus Leaf Noodle House", text(map.getWindow().getDecorView(), R.id.textView1d));
	}

	private static int thumbnailColour(View row) {
		final ImageView image = (ImageView) row.findViewById(R.id.imageView);
		// The image gets its drawable later, so the pixel is read only once the drawable is there.
		waitFor(() -> image.getDrawable() != null);
		Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		image.draw(new Canvas(bitmap));
		// Reading the centre pixel gives one ARGB colour to compare, away from the edges.
		return bitmap.getPixel(image.getWidth() / 2, image.getHeight() / 2);
	}

	@Test
	public void distanceTextIsWholeMetresBelowAKilometreElseKilometres() {
		assertEquals("0 metres", StringTools.getStringOfDistance(0f));
		// 999.4 is still below 1000, and the fraction is dropped, giving whole metres.
		assertEquals("999 metres", StringTools.getStringOfDistance(999.4f));
		assertEquals("1.00 kilometres", StringTools.getStringOfDistance(1000f));
		// 2403 / 1000 = 2.403, shown with two decimals as 2.40.
		assertEquals("2.40 kilometres", StringTools.getStringOfDistance(2403f));
	}

	@Test
	public void categoryWithNothingNearbyShowsTheEmptyView() {
		Activity nearby = open(11);
		final View empty = nearby.findViewById(R.id.layoutEmpty);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		// The list has no rows, and the empty view is shown in their place.
		assertEquals(0, ((ListView) nearby.findViewById(android.R.id.list)).getCount());
	}
}
