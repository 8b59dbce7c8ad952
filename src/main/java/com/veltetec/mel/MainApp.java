/*
 * Sets up app-wide state once per process. onCreate fills the static paths, copies the bundled
 * data files into the app path on first run, and loads the saved api version and disclaimer flag.
 * The static setters later change these in memory and in preferences together. Analytics trackers
 * are created lazily, one per TrackerName.
 */
package com.veltetec.mel;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import evvero.mobile.core.SdLog;
import evvero.mobile.webservices.cache.GlobalImageCache;

/**
 * The application: app-wide paths, the persisted data version and disclaimer state, the device id
 * and the analytics trackers. The quotes file that QuotesService reads from the app path is seeded
 * here from the one shipped in assets.
 */
public class MainApp extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private static final String PREFERENCES = "mel";

	/**
	 * Internal files directory; it stays null until onCreate sets it.
	 */
	public static String appPath;
	public static String systemCachePath;
	public static volatile int apiVersion;
	public static boolean disclaimerAccepted;
	public static int versionCode;
	public static String deviceId;
	public static String gaCategoryType = "";

	private static SharedPreferences preferences;

	private HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		appPath = getFilesDir().getAbsolutePath();
		systemCachePath = getCacheDir().getAbsolutePath();
		GlobalImageCache.initialize(systemCachePath + "/images");
		// Seeded before any activity starts, since the quotes and glossary loaders read these
		// files from appPath.
		seedAsset("data/quotes", new File(appPath, "quotes"));
		seedAsset("data/glossary", new File(appPath, "glossary"));

		preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		// Stays 0 until setApiVersion first stores a version.
		apiVersion = preferences.getInt("apiVersion", 0);
		disclaimerAccepted = preferences.getBoolean("disclaimerAccepted", false);
		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			// If the lookup fails, versionCode stays 0 and only a log line is written.
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			SdLog.e(SdLog.getStackTrace(e));
		}
	}

	public static void setApiVersion(int version) {
		apiVersion = version;
		// preferences is set in onCreate, so these setters must run after the application has
		// started; apply() writes to disk in the background while the field changes at once.
		preferences.edit().putInt("apiVersion", version).apply();
	}

	public static void acceptDisclaimer() {
		disclaimerAccepted = true;
		preferences.edit().putBoolean("disclaimerAccepted", true).apply();
	}

	/**
	 * Synchronized so that two callers asking at the same time get one shared tracker for a name
	 * instead of creating two.
	 */
	public synchronized Tracker getTracker(TrackerName trackerName) {
		Tracker tracker = trackers.get(trackerName);
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(this).newTracker(trackerName.name());
			trackers.put(trackerName, tracker);
		}
		return tracker;
	}

	private void seedAsset(String assetName, File target) {
		// An existing file is kept, so the copy written on first run is never replaced by a newer
		// asset.
		if (target.exists())
			return;
		try {
			InputStream in = getAssets().open(assetName);
			OutputStream out = new FileOutputStream(target);
			byte[] buffer = new byte[4096];
			int count;
			// Copies in 4096-byte chunks until read reports the end of the stream.
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
			out.close();
			in.close();
		} catch (Exception e) {
			SdLog.e(SdLog.getStackTrace(e));
		}
	}
}
