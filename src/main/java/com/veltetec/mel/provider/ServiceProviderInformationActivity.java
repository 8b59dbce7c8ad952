/*
 * Shows one provider service's details and lets the user call, mail, browse, map, route to or
 * bookmark it. onCreate reads the ids from the intent and wires the buttons. It then loads the
 * bookmark list and either shows the copy a bookmark saved or starts populateProviderInfo. The
 * first info item fills the header and, by its flags, starts up to three further services; their
 * items go both onto the page and into the lists that toggleBookmark saves as a snapshot. Every
 * service callback switches to the main thread before touching views or fields, and onDestroy
 * cancels whichever services were started.
 */
package com.veltetec.mel.provider;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltetec.mel.MenuActivity;
import com.veltetec.mel.R;
import com.veltetec.mel.bookmark.BookmarkItem;
import com.veltetec.mel.bookmark.BookmarkManager;
import com.veltetec.mel.services.GetServiceService;

import java.util.ArrayList;
import java.util.Arrays;

import evvero.mobile.core.Action;
import evvero.mobile.core.Action1;
import evvero.mobile.core.NetworkConnectionChecker;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerManager;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerOverviewActivity;
import evvero.mobile.webservices.search.SdSearchItem;

/**
 * The information page of one provider's service. serviceId may be a comma list of service ids.
 * The details come from GetServiceProviderInfoService; its flags say whether the additional info,
 * the township info and the provider's other services are asked for too. Opened from a bookmark
 * while offline, the page shows the copy the bookmark saved.
 */
public class ServiceProviderInformationActivity extends MenuActivity {
	private static final String EXTRAS_PROVIDER_ID = "provider_id";
	private static final String EXTRAS_SERVICE_ID = "service_id";
	private static final String EXTRAS_FROM_BOOKMARK = "from_bookmark";

	/**
	 * Both ids are passed unchanged to the services and together form the bookmark key.
	 */
	private String providerId;
	private String serviceId;
	/**
	 * True only when the page is opened through the four-argument callActivity with fromBookmark
	 * set.
	 */
	private boolean fromBookmark;

	private GetServiceProviderInfoService infoService;
	private GetProviderAdditionalInfoService additionalInfoService;
	private GetProviderAdditionalTownshipInfoService townshipService;
	private GetServiceService otherServicesService;

	/**
	 * Null until the first info item arrives or a saved copy is shown; the map, directions and
	 * nearby buttons return early while it is null.
	 */
	private GetServiceProviderInfoService.ProviderInfoItem providerInfoItem;
	/**
	 * These three lists mirror what the page has shown so far, and they are what a new bookmark
	 * stores.
	 */
	private ArrayList<GetProviderAdditionalInfoService.AdditionalInfoItem> additionalInfoItems = new ArrayList<GetProviderAdditionalInfoService.AdditionalInfoItem>();
	private ArrayList<GetServiceService.ServiceItem> otherServiceItems = new ArrayList<GetServiceService.ServiceItem>();
	private ArrayList<GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem> townshipItems = new ArrayList<GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem>();

	private BookmarkManager bookmarkManager;

	private TextView textViewProviderName;
	private TextView textViewServiceType;
	private TextView textViewAddress;
	private TextView textViewOperatingHours;
	private TextView textViewFax;
	private Button buttonPhone;
	private Button buttonEmail;
	private Button buttonWebsite;
	private Button buttonBookmark;
	private LinearLayout layoutAdditionalInfo;
	private LinearLayout layoutTownship;
	private TextView textViewTownships;
	private LinearLayout layoutOtherServices;
	private OtherServicesView otherServicesView;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_provider_information_layout);
		super.initMenu();

		Bundle bundle = getIntent().getExtras();
		// Without extras the ids stay null, and the services are given null ids.
		if (bundle != null) {
			providerId = bundle.getString(EXTRAS_PROVIDER_ID);
			serviceId = bundle.getString(EXTRAS_SERVICE_ID);
			fromBookmark = bundle.getBoolean(EXTRAS_FROM_BOOKMARK, false);
		}

		textViewProviderName = (TextView) findViewById(R.id.textViewProviderName);
		textViewServiceType = (TextView) findViewById(R.id.textViewServiceType);
		textViewAddress = (TextView) findViewById(R.id.textViewAddress);
		textViewOperatingHours = (TextView) findViewById(R.id.textViewOperatingHours);
		textViewFax = (TextView) findViewById(R.id.textViewFax);
		layoutAdditionalInfo = (LinearLayout) findViewById(R.id.layoutAdditionalInfo);
		layoutTownship = (LinearLayout) findViewById(R.id.layoutTownship);
		textViewTownships = (TextView) findViewById(R.id.textViewTownships);
		layoutOtherServices = (LinearLayout) findViewById(R.id.layoutOtherServices);
		otherServicesView = (OtherServicesView) findViewById(R.id.otherServicesView);

		buttonPhone = (Button) findViewById(R.id.buttonPhone);
		buttonPhone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + providerInfoItem.phone)));
			}
		});

		buttonEmail = (Button) findViewById(R.id.buttonEmail);
		buttonEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + providerInfoItem.email)));
			}
		});

		buttonWebsite = (Button) findViewById(R.id.buttonWebsite);
		buttonWebsite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String website = providerInfoItem.website;
				if (!website.startsWith("http://") && !website.startsWith("https://")) {
					website = "http://" + website;
				}
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(website)));
			}
		});

		buttonBookmark = (Button) findViewById(R.id.buttonBookmark);
		buttonBookmark.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleBookmark();
			}
		});

		findViewById(R.id.buttonMap).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (providerInfoItem == null) return;
				MapActivity.callActivity(ServiceProviderInformationActivity.this, providerInfoItem.longitude, providerInfoItem.latitude, providerInfoItem.serviceProvider, getAddress(providerInfoItem));
			}
		});

		findViewById(R.id.buttonDirections).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (providerInfoItem == null) return;
				// The planner reads its end points from the manager; the start is left to the
				// current location.
				SdSearchItem destination = new SdSearchItem();
				destination.venue = providerInfoItem.serviceProvider;
				destination.address = getAddress(providerInfoItem);
				destination.postal = providerInfoItem.postal;
				destination.longitude = providerInfoItem.longitude;
				destination.latitude = providerInfoItem.latitude;
				// destinationPlace is static state in the manager, so it must be set before the
				// planner activity starts and reads it.
				JourneyPlannerManager.destinationPlace = destination;
				JourneyPlannerOverviewActivity.callActivity(ServiceProviderInformationActivity.this, "sg", true);
			}
		});

		findViewById(R.id.buttonNearby).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (providerInfoItem == null) return;
				NearbyAmenityActivity.callActivity(ServiceProviderInformationActivity.this, providerInfoItem.longitude, providerInfoItem.latitude);
			}
		});

		findViewById(R.id.buttonCallACab).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CallACabActivity.callActivity(ServiceProviderInformationActivity.this);
			}
		});

		// isBookmarked needs the list loaded, and so does the saved copy shown offline.
		final boolean showSaved = fromBookmark && !NetworkConnectionChecker.isConnectionAvailable(this);
		bookmarkManager = new BookmarkManager();
		// Both branches end in onBookmarksLoaded; when the list is already loaded it runs at once,
		// before the populate step below.
		if (!bookmarkManager.isLoaded()) {
			bookmarkManager.load(new Action() {
				@Override
				public void doProcess() {
					onBookmarksLoaded(showSaved);
				}
			});
		} else {
			onBookmarksLoaded(showSaved);
		}

		// When showSaved is true, loading is left to onBookmarksLoaded, which starts it only if no
		// saved copy is found, so the services are not started twice.
		if (!showSaved) {
			populateProviderInfo();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling the services stops further callbacks into this finished activity, and
		// dismissing the dialog keeps it from outliving the activity's window.
		cancelPopulating();
		super.onDestroy();
	}

	private void onBookmarksLoaded(boolean showSaved) {
		if (showSaved) {
			// getIndex gives -1 when no bookmark matches the key; the page then falls back to
			// loading the data.
			int index = bookmarkManager.getIndex(getBookmarkKey());
			if (index > -1) {
				showSavedCopy(bookmarkManager.getBookmarks().get(index));
			} else {
				populateProviderInfo();
			}
		}
		// Runs in every case, so the button reflects the loaded list even when showSaved is false.
		updateBookmarkButton();
	}

	//-------------------------------------------------------------------------------------
	//  loading
	//-------------------------------------------------------------------------------------

	private void showProgress() {
		// One dialog is reused across calls; only its message is set again.
		if (progressDialog == null) progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading___));
		progressDialog.show();
	}

	private void hideProgress() {
		if (progressDialog != null) progressDialog.dismiss();
	}

	private void cancelPopulating() {
		if (infoService != null) infoService.cancel();
		if (additionalInfoService != null) additionalInfoService.cancel();
		if (townshipService != null) townshipService.cancel();
		if (otherServicesService != null) otherServicesService.cancel();
		hideProgress();
	}

	private void populateProviderInfo() {
		// The dialog covers only the main info request and is hidden by that service's completion
		// callback; the follow-up services load without it.
		showProgress();

		// Each call creates a new service and overwrites the field, so cancelPopulating reaches
		// only the latest one.
		infoService = new GetServiceProviderInfoService();
		GetServiceProviderInfoService.Input input = infoService.getInput();
		input.providerId = providerId;
		input.serviceId = serviceId;
		// Each progress report carries one parsed item; only ProviderInfoItem instances are used,
		// and null reports or other items are ignored.
		infoService.setProgressChangedCallback(new Action1<SdWebServiceBasic<GetServiceProviderInfoService.Input>.Progress>() {
			public void doProcess(SdWebServiceBasic<GetServiceProviderInfoService.Input>.Progress progress) {
				if (progress != null && progress.item instanceof GetServiceProviderInfoService.ProviderInfoItem) {
					final GetServiceProviderInfoService.ProviderInfoItem item = (GetServiceProviderInfoService.ProviderInfoItem) progress.item;
					// Callbacks may come on a background thread (download) or this one (cache).
					runOnUiThread(new Runnable() {
						public void run() {
							// The field is set before updateBookmarkButton, which needs it
							// non-null to enable the button.
							providerInfoItem = item;
							showProviderInfo(item);
							updateBookmarkButton();

							// Each flag decides whether its follow-up service runs; when a flag is
							// false, that section is never filled.
							if (item.hasAdditionalInfo) populateAdditionalInfo();
							if (item.hasTownshipInfo) populateTownshipInfo();
							if (item.hasOtherServices) populateOtherServices();
						}
					});
				}
			}
		});
		infoService.setOnCompletedCallback(new Action1<SdWebServiceBasic<GetServiceProviderInfoService.Input>.Result>() {
			public void doProcess(SdWebServiceBasic<GetServiceProviderInfoService.Input>.Result result) {
				// Posted to the main thread like the progress callback, since hideProgress works
				// on the dialog.
				runOnUiThread(new Runnable() {
					public void run() {
						hideProgress();
					}
				});
			}
		});
		infoService.openSaveAsyncVersion();
	}

	private void populateAdditionalInfo() {
		additionalInfoService = new GetProviderAdditionalInfoService();
		GetProviderAdditionalInfoService.Input input = additionalInfoService.getInput();
		// Additional info is requested for the same provider and service pair as the main info,
		// while township and other services below take only providerId.
		input.providerId = providerId;
		input.serviceId = serviceId;
		additionalInfoService.setProgressChangedCallback(new Action1<SdWebServiceBasic<GetProviderAdditionalInfoService.Input>.Progress>() {
			public void doProcess(SdWebServiceBasic<GetProviderAdditionalInfoService.Input>.Progress progress) {
				if (progress != null && progress.item instanceof GetProviderAdditionalInfoService.AdditionalInfoItem) {
					final GetProviderAdditionalInfoService.AdditionalInfoItem item = (GetProviderAdditionalInfoService.AdditionalInfoItem) progress.item;
					runOnUiThread(new Runnable() {
						public void run() {
							additionalInfoItems.add(item);
							showAdditionalInfo(item);
						}
					});
				}
			}
		});
		additionalInfoService.openAsync();
	}

	private void populateTownshipInfo() {
		townshipService = new GetProviderAdditionalTownshipInfoService();
		townshipService.getInput().providerId = providerId;
		townshipService.setProgressChangedCallback(new Action1<SdWebServiceBasic<GetProviderAdditionalTownshipInfoService.Input>.Progress>() {
			public void doProcess(SdWebServiceBasic<GetProviderAdditionalTownshipInfoService.Input>.Progress progress) {
				if (progress != null && progress.item instanceof GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem) {
					final GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem item = (GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem) progress.item;
					runOnUiThread(new Runnable() {
						public void run() {
							townshipItems.add(item);
							showTownship(item);
						}
					});
				}
			}
		});
		townshipService.openAsync();
	}

	private void populateOtherServices() {
		otherServicesService = new GetServiceService();
		otherServicesService.getInput().providerId = providerId;
		otherServicesService.setProgressChangedCallback(new Action1<SdWebServiceBasic<GetServiceService.Input>.Progress>() {
			public void doProcess(SdWebServiceBasic<GetServiceService.Input>.Progress progress) {
				if (progress != null && progress.item instanceof GetServiceService.ServiceItem) {
					final GetServiceService.ServiceItem item = (GetServiceService.ServiceItem) progress.item;
					// The provider's services include the ones this page shows; only the others
					// are listed.
					if (serviceId != null && Arrays.asList(serviceId.split(",")).contains(item.id)) return;
					runOnUiThread(new Runnable() {
						public void run() {
							otherServiceItems.add(item);
							showOtherService(item);
						}
					});
				}
			}
		});
		otherServicesService.openAsync();
	}

	//-------------------------------------------------------------------------------------
	//  display
	//-------------------------------------------------------------------------------------

	private void showSavedCopy(BookmarkItem bookmark) {
		// The saved copy is shown without calling any service, so the map, directions, nearby and
		// bookmark buttons work offline from these stored items.
		providerInfoItem = bookmark.providerInfoItem;
		showProviderInfo(providerInfoItem);

		// A section is filled only when the saved main item still flags it and the bookmark stored
		// items for it; null arrays are skipped.
		if (providerInfoItem.hasAdditionalInfo && bookmark.additionalInfoItems != null) {
			for (GetProviderAdditionalInfoService.AdditionalInfoItem item : bookmark.additionalInfoItems) {
				// The items also go into the lists, so turning the bookmark off and on again saves
				// the same content.
				additionalInfoItems.add(item);
				showAdditionalInfo(item);
			}
		}
		if (providerInfoItem.hasTownshipInfo && bookmark.townshipItems != null) {
			for (GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem item : bookmark.townshipItems) {
				townshipItems.add(item);
				showTownship(item);
			}
		}
		if (providerInfoItem.hasOtherServices && bookmark.otherServiceItems != null) {
			for (GetServiceService.ServiceItem item : bookmark.otherServiceItems) {
				otherServiceItems.add(item);
				showOtherService(item);
			}
		}
	}

	private void showProviderInfo(GetServiceProviderInfoService.ProviderInfoItem item) {
		textViewProviderName.setText(item.serviceProvider);
		textViewServiceType.setText(item.serviceType);
		textViewAddress.setText(getAddress(item));
		// Name, type and address are always set, even when empty; the five rows below hide when
		// their value is missing.
		showText(textViewOperatingHours, R.string.provider_information_operating_hours, item.operatingHours);
		showText(textViewFax, R.string.provider_information_fax, item.fax);
		showText(buttonPhone, R.string.provider_information_phone, item.phone);
		showText(buttonEmail, R.string.provider_information_email, item.email);
		showText(buttonWebsite, R.string.provider_information_website, item.website);
	}

	/**
	 * Shows the formatted value, or hides the view when the provider has none.
	 */
	private void showText(TextView textView, int formatId, String value) {
		// For example, a fax of "" hides the view, while a value of "123" is shown through the
		// format resource.
		if (value == null || value.length() == 0) {
			textView.setVisibility(View.GONE);
		} else {
			// getString with an argument formats the resource string, putting the value into its
			// placeholder.
			textView.setText(getString(formatId, value));
			textView.setVisibility(View.VISIBLE);
		}
	}

	private void showAdditionalInfo(GetProviderAdditionalInfoService.AdditionalInfoItem item) {
		// Each item adds a bold title view and a content view, so the section grows by two views
		// per item, in arrival order.
		TextView textViewTitle = new TextView(this);
		textViewTitle.setText(item.title);
		textViewTitle.setTypeface(Typeface.DEFAULT_BOLD);
		layoutAdditionalInfo.addView(textViewTitle);

		TextView textViewContent = new TextView(this);
		textViewContent.setText(item.content);
		layoutAdditionalInfo.addView(textViewContent);

		layoutAdditionalInfo.setVisibility(View.VISIBLE);
	}

	private void showTownship(GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem item) {
		// Townships become one newline-separated text; a newline is added only before the second
		// and later names.
		if (textViewTownships.length() > 0) textViewTownships.append("\n");
		textViewTownships.append(item.townshipName);
		layoutTownship.setVisibility(View.VISIBLE);
	}

	private void showOtherService(GetServiceService.ServiceItem item) {
		otherServicesView.addService(item);
		// The view has no click hook: the button just added carries the service as its tag.
		otherServicesView.getChildAt(otherServicesView.getChildCount() - 1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GetServiceService.ServiceItem service = (GetServiceService.ServiceItem) v.getTag();
				// Opens a new page for the same provider with the chosen service's id.
				callActivity(ServiceProviderInformationActivity.this, providerId, service.id);
			}
		});
		layoutOtherServices.setVisibility(View.VISIBLE);
	}

	/**
	 * Block and street, building, unit, then country and postal code, each part left out when
	 * empty.
	 */
	private static String getAddress(GetServiceProviderInfoService.ProviderInfoItem item) {
		// Example: block "A", street "B", building null, unit " C ", country "D" and postal ""
		// give "A B, C, D". The inner joins build "A B" and "D", the blank parts drop out and the
		// rest are trimmed.
		return join(", ", join(" ", item.block, item.street), item.building, item.unit, join(" ", item.country, item.postal));
	}

	private static String join(String separator, String... parts) {
		StringBuilder text = new StringBuilder();
		for (String part : parts) {
			// Null, empty and all-whitespace parts are skipped, and the separator goes only
			// between kept parts, so an all-empty input gives "".
			if (part != null && part.trim().length() > 0) {
				if (text.length() > 0) text.append(separator);
				text.append(part.trim());
			}
		}
		return text.toString();
	}

	//-------------------------------------------------------------------------------------
	//  bookmark
	//-------------------------------------------------------------------------------------

	private BookmarkItem getBookmarkKey() {
		// A fresh key object is built for each lookup; it carries only the two ids, which is all
		// that getIndex, isBookmarked and removeBookmark are given here.
		BookmarkItem item = new BookmarkItem();
		item.providerId = providerId;
		item.serviceId = serviceId;
		return item;
	}

	private void updateBookmarkButton() {
		// The button stays disabled until both the bookmark list and the main info are present;
		// whichever arrives last enables it.
		boolean ready = bookmarkManager.isLoaded() && providerInfoItem != null;
		buttonBookmark.setEnabled(ready);
		// The label shows the remove text only when the page is already bookmarked.
		buttonBookmark.setText(ready && bookmarkManager.isBookmarked(getBookmarkKey())
				? R.string.provider_information_remove_bookmark : R.string.provider_information_add_bookmark);
	}

	private void toggleBookmark() {
		// Same condition that enables the button, so nothing is stored before the list and the
		// main info exist.
		if (!bookmarkManager.isLoaded() || providerInfoItem == null) return;

		if (bookmarkManager.isBookmarked(getBookmarkKey())) {
			bookmarkManager.removeBookmark(getBookmarkKey());
		} else {
			// The bookmark stores a snapshot of what has arrived so far, as arrays copied from the
			// three lists; items that arrive later are not in it.
			bookmarkManager.addBookmark(providerId, providerInfoItem.serviceProvider, serviceId, providerInfoItem.serviceType, providerInfoItem,
					additionalInfoItems.toArray(new GetProviderAdditionalInfoService.AdditionalInfoItem[0]),
					otherServiceItems.toArray(new GetServiceService.ServiceItem[0]),
					townshipItems.toArray(new GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem[0]));
		}
		// Saved after either change, so the stored list matches the one in memory.
		bookmarkManager.save();
		updateBookmarkButton();
	}

	public static void callActivity(Context context, String providerId, String serviceId) {
		// Ordinary navigation never asks for the saved copy.
		callActivity(context, providerId, serviceId, false);
	}

	public static void callActivity(Context context, String providerId, String serviceId, boolean fromBookmark) {
		Intent intent = new Intent(context, ServiceProviderInformationActivity.class);
		intent.putExtra(EXTRAS_PROVIDER_ID, providerId);
		intent.putExtra(EXTRAS_SERVICE_ID, serviceId);
		// The flag has an effect only when the device is offline at onCreate.
		intent.putExtra(EXTRAS_FROM_BOOKMARK, fromBookmark);
		context.startActivity(intent);
	}
}
