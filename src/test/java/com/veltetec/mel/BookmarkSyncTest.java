/*
 * Checks the bookmark check that runs once the main page starts: a bookmark for a service its
 * provider does not offer is removed from the saved file, and when the back end fails, the
 * bookmarks and the file stay as they were. setUp rebuilds the same two-bookmark file before each
 * test, and the tests read the file's raw text to see what was saved.
 */
package com.veltetec.mel;

import static com.veltetec.mel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.veltetec.mel.bookmark.BookmarkManager;
import com.veltetec.mel.provider.GetServiceProviderInfoService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookmarkSyncTest {

	private BookmarkManager manager = new BookmarkManager();

	/** Bookmarks for 26/301 (offered) and 26/101 (not offered by provider 26), as read back from the file. */
	@Before
	public void setUp() {
		TestSupport.backend();
		manager.load(bookmarks());
		manager.addBookmark("26", "Jurong Community Day Centre", "301", "Day Rehabilitation", new GetServiceProviderInfoService.ProviderInfoItem(), null, null, null);
		manager.addBookmark("26", "Jurong Community Day Centre", "101", "GP Consultation", new GetServiceProviderInfoService.ProviderInfoItem(), null, null, null);
		// Saving and then loading again leaves the manager holding the bookmarks as read back from
		// the file, so each test starts from what is on disk.
		manager.save(bookmarks());
		manager.load(bookmarks());
	}

	private static String bookmarks() {
		return MainApp.appPath + "/bookmarks";
	}

	private static String file() throws Exception {
		return new String(Files.readAllBytes(Paths.get(bookmarks())), StandardCharsets.UTF_8);
	}

	@Test
	public void startDropsInactiveBookmark() throws Exception {
		TestSupport.mainPage();
		// The removal may land after mainPage() returns, so the test polls until the 101 entry
		// leaves the file.
		waitFor(() -> !file().contains("<service_id>101</service_id>"));
		assertTrue(file().contains("<service_id>301</service_id>"));
		// A fresh manager reading the file shows that the removal was saved, leaving only the 301
		// bookmark.
		BookmarkManager restarted = new BookmarkManager();
		restarted.load(bookmarks());
		assertEquals(1, restarted.getBookmarks().size());
	}

	@Test
	public void failedCheckKeepsBookmarks() throws Exception {
		String before = file();
		// The back end cannot read its data, so it answers 500 with a plain-text body the sync cannot parse.
		String stubsDir = System.getProperty("stubs.dir");
		System.setProperty("stubs.dir", "/nonexistent");
		try {
			TestSupport.mainPage();
			// Tasks run one after another: once this one runs, the check has completed.
			final AtomicBoolean done = new AtomicBoolean();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
			waitFor(done::get);
		} finally {
			// System.setProperty rejects a null value, so an absent original is restored by
			// clearing the property.
			if (stubsDir == null) System.clearProperty("stubs.dir");
			else System.setProperty("stubs.dir", stubsDir);
		}
		assertEquals(2, manager.getBookmarks().size());
		// Nothing was dropped: the file text is identical to the snapshot taken before the check.
		assertEquals(before, file());
	}
}
