package com.veltetec.mel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import stubs.Backend;

/** Starts the back-end replacement and waits for the app's background work on the main looper. */
public final class TestSupport {

	public static void backend() {
		Backend.start();
	}

	/** Starts MainPage from its launcher intent and hands it the splash's RESULT_OK. */
	public static MainPage mainPage() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.veltetec.mel", MainPage.class.getName());
		MainPage main = Robolectric.buildActivity(MainPage.class, launcher).setup().get();
		ShadowActivity.IntentForResult splash = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(splash.intent, Activity.RESULT_OK, null);
		return main;
	}

	/** Creates, starts and resumes the activity that the given one started last. */
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds, for up to 20 s. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("timed out");
	}
}
