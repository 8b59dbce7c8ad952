/*
 * Builds MainPage from a launcher intent; if MainPage started another activity, that one is built
 * from the recorded intent as well. Both are then given time to load before each one's view tree
 * is walked and drawn. The test makes no assertions, so it fails only if something throws.
 */
package com.veltetec.mel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app as its launcher does, with the back-end replacement answering, runs
 * the main looper a few seconds, prints the texts on screen and writes a screenshot of each screen under target/.
 * Run it with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.backend();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.veltetec.mel", "com.veltetec.mel.MainPage");
		Activity main = Robolectric.buildActivity(MainPage.class, launcher).setup().get();
		Activity top = main;
		// Only one recorded start is followed; any further activities MainPage started stay
		// unbuilt.
		Intent next = shadowOf(main).getNextStartedActivity();
		if (next != null)
			top = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// 40 rounds of 100 ms, about four seconds in all. idleFor advances the looper clock so
		// delayed messages fire, and the sleep gives background threads real time to finish.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		for (Activity activity : new Activity[] { main, top }) {
			// When MainPage opened another screen, it is labelled as behind, since the second
			// activity covers it.
			if (activity == main && top != main)
				System.out.println("--- " + main.getLocalClassName() + " (behind)");
			else
				System.out.println("--- " + activity.getLocalClassName());
			View root = activity.getWindow().getDecorView();
			print(root);
			// The decor view must already be laid out, because createBitmap throws on a zero width
			// or height.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File("target/" + activity.getLocalClassName() + ".png");
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screenshot: " + file.getAbsolutePath());
		}
	}

	private static void print(View view) {
		// An invisible or gone view is skipped together with its whole subtree. Only non-empty
		// texts are printed, in depth-first order.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
