package evvero.mobile.core;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Random;

/**
 * Shared numeric helpers: one random engine for the whole app and dp to pixel conversion.
 */
public class MathTools {
	public static final Random randomEngine = new Random();

	/**
	 * Rounds to the nearest pixel, so 20.3 dp is one pixel more than 20 dp at density 3. Before
	 * the activity is attached (as in a field initialiser) its resources cannot be read, so the
	 * system display metrics are used instead.
	 */
	public static int dpToPixel(float dp, Activity activity) {
		DisplayMetrics metrics;
		if (activity != null && activity.getBaseContext() != null)
			metrics = activity.getResources().getDisplayMetrics();
		else
			metrics = Resources.getSystem().getDisplayMetrics();
		return (int)(dp * metrics.density + 0.5f);
	}
}
