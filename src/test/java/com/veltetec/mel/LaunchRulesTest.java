/*
 * Unrelated checks gathered in one class: UTM coordinates from TranverseMercatorFormula on each
 * side of the equator, QuotesService parsing of a dataset and of a non-XML body, and
 * GetAllProviderService calling back once per load on the main looper.
 */
package com.veltetec.mel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import com.veltetec.mel.provider.GetAllProviderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import evvero.mobile.core.PointF64;
import evvero.mobile.gis.GeographicCoordinateSystem;
import evvero.mobile.gis.projectionformulas.TranverseMercatorFormula;
import evvero.mobile.webservices.SdWebServiceBasic;

@RunWith(RobolectricTestRunner.class)
public class LaunchRulesTest {

	@Test
	public void projectsToUtmZone48() {
		// Longitude 103.8198 gives zone floor(283.8198 / 6) + 1 = 48, with central meridian 48 * 6
		// - 183 = 105, so the point lies west of it and its easting is below 500000.
		PointF64 pt = new TranverseMercatorFormula().project(103.8198, 1.3521,
				GeographicCoordinateSystem.getWgs1984Gcs());
		assertEquals(368700.27, pt.x, 0.05);
		assertEquals(149479.87, pt.y, 0.05);
		// South of the equator the false northing applies.
		assertEquals(9834122.19, new TranverseMercatorFormula().project(106.8, -1.5,
				GeographicCoordinateSystem.getWgs1984Gcs()).y, 0.5);
	}

	@Test
	public void parsesDatasetAndReportsErrorBody() throws Exception {
		final ArrayList<QuotesService.QuoteItem> items = new ArrayList<QuotesService.QuoteItem>();
		QuotesService service = new QuotesService();
		// Each parsed data element reaches the progress callback as its item, collected in order.
		service.setProgressChangedCallback(progress -> items.add((QuotesService.QuoteItem) progress.item));
		SdWebServiceBasic<Void>.Result result = service.loadFromStream(new ByteArrayInputStream(
				"<dataset total=\"2\"><data><quote>A</quote><source>B</source></data><data><quote>C</quote></data></dataset>"
						.getBytes("UTF-8")));
		assertNull(result.err);
		assertEquals(2, result.total);
		assertEquals("B", items.get(0).source);
		// The second data element has no source tag, so its field stays null rather than empty.
		assertNull(items.get(1).source);

		// A body that is not XML must come back as an error result, not as an empty success.
		assertNotNull(service.loadFromStream(new ByteArrayInputStream("Not Found".getBytes("UTF-8"))).err);
	}

	@Test
	public void loadsDeliverTheirResultOnceOnTheCallersThread() {
		TestSupport.backend();
		final ArrayList<SdWebServiceBasic<Void>.Result> results = new ArrayList<SdWebServiceBasic<Void>.Result>();
		GetAllProviderService service = new GetAllProviderService();
		// A call off the main looper records null, which later fails the test when its err is
		// read.
		service.setOnCompletedCallback(result -> results.add(Looper.myLooper() == Looper.getMainLooper() ? result : null));
		service.open();
		service.openSave(); // no saved copy yet: fetched and saved
		// Both calls have completed and called back before they return.
		assertEquals(2, results.size());
		service.loadFromFileAsync();
		// loadFromFileAsync calls back later, so the test polls; exactly three results then means
		// no load reported twice.
		TestSupport.waitFor(() -> results.size() > 2);
		assertEquals(3, results.size());
		assertTrue(results.get(0).total > 0);
		for (SdWebServiceBasic<Void>.Result result : results) {
			assertNull(result.err);
			assertEquals(results.get(0).total, result.total);
		}
	}
}
