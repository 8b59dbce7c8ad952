package com.veltetec.mel;

import static com.veltetec.mel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TermsAndVersionTest {

	@Before
	public void setUp() {
		TestSupport.backend();
	}

	/** Lets this test's version answer arrive now: a late one would raise the next test's apiVersion. */
	@After
	public void tearDown() {
		waitFor(() -> MainApp.apiVersion == 3);
	}

	/** Answers the terms screen that a new MainPage opens, and hands its result back. */
	private static void answerTerms(MainPage main, TermsActivity terms, int button) {
		terms.findViewById(button).performClick();
		assertTrue(terms.isFinishing());
		shadowOf(main).receiveResult(new Intent(main, TermsActivity.class), shadowOf(terms).getResultCode(), null);
	}

	@Test
	public void termsAcceptedAreNotAskedAgain() {
		MainPage main = TestSupport.mainPage();
		TermsActivity terms = (TermsActivity) TestSupport.next(main);
		WebView page = (WebView) terms.findViewById(R.id.termsContentView);
		assertEquals("file:///android_asset/data/disclaimer", shadowOf(page).getLastLoadedUrl());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		answerTerms(main, terms, R.id.acceptButton);
		assertFalse(main.isFinishing());

		// After a restart the acceptance is read back: the next MainPage starts its splash and nothing after it.
		MainApp.disclaimerAccepted = false;
		((MainApp) RuntimeEnvironment.getApplication()).onCreate();
		assertEquals(SplashActivity.class.getName(),
				shadowOf(TestSupport.mainPage()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void termsDeclinedCloseMainPageAndAreAskedAgain() {
		MainPage main = TestSupport.mainPage();
		answerTerms(main, (TermsActivity) TestSupport.next(main), R.id.declineButton);
		assertTrue(main.isFinishing());
		assertEquals(TermsActivity.class.getName(),
				shadowOf(TestSupport.mainPage()).getNextStartedActivity().getComponent().getClassName());
	}

	/** Background tasks run one after another: after the second marker, those queued before have ended. */
	private static void waitForQueuedTasks() {
		for (int i = 0; i < 2; i++) {
			final AtomicBoolean done = new AtomicBoolean();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
			waitFor(done::get);
		}
	}

	@Test
	public void newerDataVersionCachesProvidersAndIsKept() throws Exception {
		// A back end that answers version 3 but cannot read its providers: the failed download keeps
		// no version, so the next launch downloads again.
		Path data = Files.createDirectories(Files.createTempDirectory("stubs").resolve("data"));
		Files.write(data.resolve("catalogue.json"), "{version:{version:3},providers:[0],services:[],categories:[]}".getBytes());
		String dir = System.getProperty("stubs.dir", "stubs");
		System.setProperty("stubs.dir", data.getParent().toString());
		try {
			TestSupport.mainPage();
			waitForQueuedTasks();
		} finally {
			System.setProperty("stubs.dir", dir);
		}
		assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("mel", Context.MODE_PRIVATE).getInt("apiVersion", 0));
		((MainApp) RuntimeEnvironment.getApplication()).onCreate();
		TestSupport.mainPage();
		waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("mel", Context.MODE_PRIVATE)
				.getInt("apiVersion", 0) == 3);
		File cache = new File(MainApp.systemCachePath, "providers");
		assertTrue(new String(Files.readAllBytes(cache.toPath()), "UTF-8").contains("<dataset total=\"30\">"));
	}

	@Test
	public void keptDataVersionIsNotDownloadedAgain() {
		MainApp.setApiVersion(3);
		MainApp.apiVersion = 0;
		((MainApp) RuntimeEnvironment.getApplication()).onCreate();
		TestSupport.mainPage();
		waitForQueuedTasks();
		assertFalse(new File(MainApp.systemCachePath, "providers").exists());
	}

	/** Presses update on the dialog that a new MainPage shows when the store has a newer app. */
	private static Intent update() {
		MainApp.versionCode = 0;
		final MainPage main = TestSupport.mainPage();
		// An earlier test's MainPage may still get its answer now: take this page's dialog.
		final Dialog[] dialog = new Dialog[1];
		waitFor(() -> (dialog[0] = ShadowDialog.getShownDialogs().stream()
				.filter(d -> ((ContextWrapper) d.getContext()).getBaseContext() == main).findFirst().orElse(null)) != null);
		((AlertDialog) dialog[0]).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void newerAppVersionOffersTheStore() {
		assertEquals(Uri.parse("market://details?id=com.veltetec.mel"), update().getData());
	}

	@Test
	public void withoutAStoreTheUpdateOpensTheWebPage() {
		Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.veltetec.mel");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertEquals(web, update().getData());
	}
}
