/*
 * Hosts the home screen: four search tiles that log an analytics event and open their search
 * screens, a custom menu tied to the menu and back keys, and a chain of startup work. onCreate
 * opens the splash screen, whose result may lead on to the terms screen. In parallel it checks the
 * server API version, which can start a provider download and offer an app update. It also loads
 * bookmarks and then asks the server which bookmarked provider/service pairs are still active.
 * Each web request is held in a field so that a repeat call or onDestroy can cancel it and detach
 * its callbacks first.
 */
package com.veltetec.mel;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.veltetec.mel.address.SearchAddressActivity;
import com.veltetec.mel.bookmark.BookmarkItem;
import com.veltetec.mel.bookmark.BookmarkManager;
import com.veltetec.mel.provider.GetAllProviderService;
import com.veltetec.mel.provider.SearchProviderActivity;
import com.veltetec.mel.region.SelectRegionActivity;
import com.veltetec.mel.services.SelectServiceTypeActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import evvero.mobile.core.Action;
import evvero.mobile.core.Action1;
import evvero.mobile.core.MathTools;
import evvero.mobile.core.NetworkConnectionChecker;
import evvero.mobile.gis.maps.configs.MapPresetCollection;
import evvero.mobile.webservices.SdWebServiceBasic;

public class MainPage extends MainPageMenuActivity {

	/**
	 * Request codes that onActivityResult uses to tell the splash result apart from the terms
	 * result.
	 */
	private static final int SPLASH_REQUEST_CODE = 0;
	private static final int DISCLAIMER_REQUEST_CODE = 1;

	// GA
    GoogleAnalytics analytics;
	/**
	 * Taken from MainApp in onCreate before any tile listener is set, since every tile click sends
	 * its event through it.
	 */
	Tracker tracker;
	private final static String ONESDK_APP_ID = "YOUR_ONESDK_APP_ID";
	private final static String ONESDK_DEVELOPER_KEY = "YOUR_ONESDK_DEVELOPER_KEY";

	/**
	 * Requests currently in flight; each is replaced by its request method and stopped in
	 * onDestroy.
	 */
	private GetAllProviderService allProviderService;
	private ApiVersionService apiVersionService;
	private CheckActiveProviderService checkActiveProviderService;

	/**
	 * Custom menu opened by the menu key and closed first by the back key; it is created after
	 * initLayout.
	 */
	private CustomMainMenu mMainMenu = null;

	/**
	 * Source of the saved bookmarks that syncActiveProvider filters and writes back.
	 */
	private BookmarkManager bookmarkManager;

	private MainPageItem itemByService;
	private MainPageItem itemByRegion;
	private MainPageItem itemByCurrentLocation;
	private MainPageItem itemBySearchProvider;
	private MainPageItem itemGlossary;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NetworkConnectionChecker.checkConnection(this, false);

		setContentView(R.layout.main);
		
		// ===========Get GA Tracker============
		tracker = ((MainApp) getApplication()).getTracker(MainApp.TrackerName.APP_TRACKER);


		// The splash screen opens over this page at once, and its result arrives in
		// onActivityResult.
		SplashActivity.callActivityForResult(this, SPLASH_REQUEST_CODE);

		itemByService = (MainPageItem) findViewById(R.id.mainPageItemByServices);
		// Each tile stores its category in the shared static MainApp.gaCategoryType, sends a
		// "Clicked" event under that category, then opens its search screen.
		itemByService.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainApp.gaCategoryType = "Search by Services";
				tracker.send(new HitBuilders.EventBuilder()
				.setCategory(MainApp.gaCategoryType)
				.setAction("Clicked")
				.build());
				SelectServiceTypeActivity.callActivity(MainPage.this);

			}
		});

		itemByRegion = (MainPageItem) findViewById(R.id.mainPageItemByRegion);
		itemByRegion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainApp.gaCategoryType = "Search by Region";
				tracker.send(new HitBuilders.EventBuilder()
				.setCategory(MainApp.gaCategoryType)
				.setAction("Clicked")
				.build());
				SelectRegionActivity.callActivity(MainPage.this);

			}
		});

		itemByCurrentLocation = (MainPageItem) findViewById(R.id.mainPageItemByCurrentLocation);
		itemByCurrentLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainApp.gaCategoryType = "Search by Location";
				tracker.send(new HitBuilders.EventBuilder()
				.setCategory(MainApp.gaCategoryType)
				.setAction("Clicked")
				.build());
				SearchAddressActivity.callActivity(MainPage.this);

			}
		});

		itemBySearchProvider = (MainPageItem) findViewById(R.id.mainPageItemBySearchProvider);
		itemBySearchProvider.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainApp.gaCategoryType = "Search By Service Provider";
				tracker.send(new HitBuilders.EventBuilder()
				.setCategory(MainApp.gaCategoryType)
				.setAction("Clicked")
				.build());
				SearchProviderActivity.callActivity(MainPage.this);
			}
		});

		// initLayout looks up views in the content set above, so it has to run after
		// setContentView.
		super.initLayout();
		mMainMenu = new CustomMainMenu(this);

		requestApiVersion();

		bookmarkManager = new BookmarkManager();
		// Syncing reads the bookmark list, so when the list is not yet loaded the sync runs from
		// the load callback instead of right away.
		if (!bookmarkManager.isLoaded()) {
			bookmarkManager.load(new Action() {

				@Override
				public void doProcess() {
					syncActiveProvider();
				}
			});
		} else {
			syncActiveProvider();
		}

		loadOnlinePreset();
	}

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Fetches the online map preset on a pool thread after a ten-second wait. Any exception is
	 * turned into text in the returned state instead of escaping.
	 */
	private void loadOnlinePreset() {
		AsyncTask<Integer, Integer, LoadPresetState> task = new AsyncTask<Integer, Integer, LoadPresetState>() {
			
			@Override
			protected LoadPresetState doInBackground(Integer... params) {
				LoadPresetState state = new LoadPresetState();
				state.res = "online preset loaded";
				try {
					Thread.sleep(1000 * 10);
					// The random integer appended as a query string makes each request URL differ
					// from the previous one.
					state.col = MapPresetCollection.createOnline("http://www.evvero.com/map/preset.xml?" + MathTools.randomEngine.nextInt());
				} catch (Exception ex) {
					state.res = ex.toString();
				}
				return state;
			}
		};
		
		try {
			// THREAD_POOL_EXECUTOR lets this task run beside other AsyncTasks instead of holding
			// them in a queue behind its ten-second sleep.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Integer)null);
		} catch (Exception ex) {
			
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is handed to the custom menu, with the content root as the anchor, and
		// returning true keeps the default handling from also acting on it.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mMainMenu.doMenu(findViewById(android.R.id.content));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// An open menu takes the first back press; only when the menu is hidden does back ask
		// whether to quit.
		if (mMainMenu.isShowing()) {
			mMainMenu.hide();
			return;
		}
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setMessage("Quit application?");

		dlg.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				superOnBackPressed();
			}
		});

		dlg.setNegativeButton("No", null);

		dlg.show();
	}

	/**
	 * Runs the inherited back handling, which finishes the activity, and so skips this class's
	 * override that would show the quit dialog again; the dialog's Yes button uses it.
	 */
	private void superOnBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stops any running version request and clears its callbacks, so this page's handlers are not
	 * called for it afterwards.
	 */
	private void cancelRequestApiVersion() {
		if (apiVersionService != null) {
			apiVersionService.cancel();
			apiVersionService.setProgressChangedCallback(null);
			apiVersionService.setOnCompletedCallback(null);
		}
	}

	private void requestApiVersion() {
		// A new check always replaces the previous one, so at most one version request is live at
		// a time.
		cancelRequestApiVersion();

		apiVersionService = new ApiVersionService();
		apiVersionService
				.setProgressChangedCallback(new Action1<SdWebServiceBasic<Void>.Progress>() {

					@Override
					public void doProcess(SdWebServiceBasic<Void>.Progress result) {
						// Progress can arrive without a result; that case is ignored, and items of
						// other types are skipped below.
						if (result == null) {
							return;
						}

						if (result.item instanceof ApiVersionService.VersionItem) {
							ApiVersionService.VersionItem versionItem = (ApiVersionService.VersionItem) result.item;
							// Providers are downloaded again only when the server reports a higher
							// API version. The new version is kept in memory here and persisted when
							// the download completes without error.
							if (versionItem.version > MainApp.apiVersion) {
								MainApp.apiVersion = versionItem.version;

								// Posting through a tile view puts the provider download on the UI
								// thread's queue, as runOnUiThread does for the dialog below.
								itemByService.post(new Runnable() {

									@Override
									public void run() {
										requestAllProvider();
									}
								});
							}

							// A larger app version from the server than MainApp.versionCode offers
							// an update, for example 12 against 10.
							if (versionItem.androidAppVersion > MainApp.versionCode) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// there is a newer version
										AlertDialog.Builder builder = new AlertDialog.Builder(
												MainPage.this);

										builder.setTitle(R.string.app_version_checker_dialog_title);
										builder.setMessage("There is a newer version of the app, would you like to update now?");
										builder.setPositiveButton(
												R.string.app_version_checker_dialog_positive_button,
												new DialogInterface.OnClickListener() {

													public void onClick(
															DialogInterface dialog,
															int which) {
														final String appPackageName = getPackageName();
														// The market: scheme opens the store app; if no app
														// handles it, ActivityNotFoundException falls back
														// to the store's web page for the same package.
														try {
															startActivity(new Intent(
																	Intent.ACTION_VIEW,
																	Uri.parse("market://details?id="
																			+ appPackageName)));
														} catch (ActivityNotFoundException anfe) {
															startActivity(new Intent(
																	Intent.ACTION_VIEW,
																	Uri.parse("http://play.google.com/store/apps/details?id="
																			+ appPackageName)));
														}
													}
												});
										// The negative button has no listener, so choosing it only
										// closes the dialog.
										builder.setNegativeButton(
												R.string.app_version_checker_dialog_negative_button,
												null);
										builder.show();
									}
								});
							}
						}
					}
				});
		apiVersionService.openAsync();
	}

	// ===============get all provider===============
	private void cancelRequestAllProvider() {
		if (allProviderService != null) {
			allProviderService.cancel();
			allProviderService.setProgressChangedCallback(null);
			allProviderService.setOnCompletedCallback(null);
		}
	}

	/**
	 * Starts a fresh full provider download after cancelling any earlier one. It is only called
	 * once the version check has raised MainApp.apiVersion.
	 */
	private void requestAllProvider() {
		cancelRequestAllProvider();

		allProviderService = new GetAllProviderService();
		allProviderService
				.setOnCompletedCallback(new Action1<SdWebServiceBasic<Void>.Result>() {

					@Override
					public void doProcess(SdWebServiceBasic<Void>.Result result) {
						// Completion handling is posted to the UI thread queue before MainApp is
						// touched.
						itemByService.post(new Runnable() {

							@Override
							public void run() {
								// This persists the version that triggered the download once it
								// has succeeded, so a failed one is downloaded again next launch.
								if (result.err == null) {
									MainApp.setApiVersion(MainApp.apiVersion);
								}
							}
						});
					}
				});

		allProviderService.downloadSaveAsync();
	}

	@Override
	protected void onDestroy() {
		// All three requests are stopped and detached before the activity goes, so none of their
		// callbacks run against a destroyed page.
		cancelRequestApiVersion();
		cancelRequestAllProvider();
		cancelSyncActiveProvider();
		super.onDestroy();
	}

	// ================sync active provider=================
	private void cancelSyncActiveProvider() {
		if (checkActiveProviderService != null) {
			checkActiveProviderService.cancel();
			checkActiveProviderService.setProgressChangedCallback(null);
			checkActiveProviderService.setOnCompletedCallback(null);
		}
	}

	/**
	 * tempBookmarks starts as a shallow copy of the saved list and loses each bookmark as soon as
	 * it is matched. bookmarks collects the matched ones in the order the server reports them.
	 */
	private void syncActiveProvider() {
		cancelSyncActiveProvider();

		final ArrayList<BookmarkItem> bookmarks = new ArrayList<BookmarkItem>();
		final ArrayList<BookmarkItem> tempBookmarks = (ArrayList<BookmarkItem>) bookmarkManager
				.getBookmarks().clone();

		ArrayList<CheckActiveProviderService.InputItem> inputItems = new ArrayList<CheckActiveProviderService.InputItem>();
		for (BookmarkItem bookmarkItem : tempBookmarks) {
			CheckActiveProviderService.InputItem inputItem = new CheckActiveProviderService.InputItem();
			try {
				// An id that does not parse leaves the field at whatever InputItem starts with,
				// and the item is still sent.
				inputItem.providerID = Integer.parseInt(bookmarkItem.providerId);
			} catch (Exception ex) {
			}

			try {
				inputItem.serviceID = Integer.parseInt(bookmarkItem.serviceId);
			} catch (Exception ex) {
			}

			inputItems.add(inputItem);
		}

		checkActiveProviderService = new CheckActiveProviderService();
		checkActiveProviderService.input = new CheckActiveProviderService.Input();
		checkActiveProviderService.input.items = inputItems
				.toArray(new CheckActiveProviderService.InputItem[0]);

		checkActiveProviderService
				.setProgressChangedCallback(new Action1<SdWebServiceBasic<CheckActiveProviderService.Input>.Progress>() {

					@Override
					public void doProcess(SdWebServiceBasic<CheckActiveProviderService.Input>.Progress result) {
						// Each progress item names one active pair, and the first bookmark with
						// both ids equal moves from tempBookmarks to bookmarks. Example: a
						// bookmark with providerId "12" and serviceId "3" moves when the item
						// reports 12 and 3.
						if (result.item != null
								&& result.item instanceof CheckActiveProviderService.ActiveProvider) {
							CheckActiveProviderService.ActiveProvider activeProvider = (CheckActiveProviderService.ActiveProvider) result.item;

							for (BookmarkItem itemBookmarks : tempBookmarks) {
								// A bookmark whose ids do not parse is never matched, so it is
								// dropped when the check succeeds.
								try {
									int providerId = Integer
											.parseInt(itemBookmarks.providerId);
									int serviceId = Integer
											.parseInt(itemBookmarks.serviceId);
									if (providerId == activeProvider.providerID
											&& serviceId == activeProvider.serviceID) {
										// Returning straight after the removal leaves the for-each
										// loop before it can advance over the changed list, which
										// would throw ConcurrentModificationException. It also
										// means one active item claims at most one bookmark.
										tempBookmarks.remove(itemBookmarks);
										bookmarks.add(itemBookmarks);
										return;
									}

								} catch (Exception ex) {
								}
							}
						}
					}
				});

		checkActiveProviderService
				.setOnCompletedCallback(new Action1<SdWebServiceBasic<CheckActiveProviderService.Input>.Result>() {

					@Override
					public void doProcess(SdWebServiceBasic<CheckActiveProviderService.Input>.Result result) {
						// Only a request without error rewrites the list, replacing it with the
						// matched bookmarks and saving it. On error the saved bookmarks stay as
						// they were, while an answer with no matches and no error empties the
						// list.
						if (result.err == null) {
							bookmarkManager.getBookmarks().clear();
							bookmarkManager.getBookmarks().addAll(bookmarks);
							bookmarkManager.save();
						}
					}
				});

		checkActiveProviderService.downloadSaveAsync();
	}

	private void showDisclaimer() {
		startActivityForResult(new Intent(this, TermsActivity.class),
				DISCLAIMER_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK from the splash or terms screen finishes this page. A
		// successful splash shows the terms only while MainApp reports them as not yet accepted.
		if (requestCode == SPLASH_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				if (!MainApp.disclaimerAccepted) {
					showDisclaimer();
				}
			} else {
				finish();
			}
		} else if (requestCode == DISCLAIMER_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				MainApp.acceptDisclaimer();
			} else {
				finish();
			}
		}
	}

	/**
	 * Outcome of the preset load: col holds the collection when creation succeeded, and res holds
	 * either the fixed message or the exception text.
	 */
	public class LoadPresetState {
		public MapPresetCollection col;
		public String res;
	}
}
