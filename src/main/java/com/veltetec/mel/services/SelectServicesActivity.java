/*
 * Lets the user pick several services within a category, then uses the picked items' organisation
 * and provider counts to choose the next screen. populateData starts GetServiceService with the
 * category and estate ids. Each progress item is posted to the UI thread and appended to itemList,
 * which backs ServiceAdapter, and completion dismisses the dialog. Row clicks and the select-all
 * and deselect-all buttons change isChecked on the shared items and refresh the adapter. The Next
 * button joins the checked ids with commas and passes them on with the coordinates and estate id.
 */
package com.veltetec.mel.services;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltetec.mel.MainApp;
import com.veltetec.mel.MenuListActivity;
import com.veltetec.mel.R;
import com.veltetec.mel.provider.ServiceProviderInformationActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import evvero.mobile.core.Action1;
import evvero.mobile.webservices.SdWebServiceBasic;

public class SelectServicesActivity extends MenuListActivity {
	/**
	 * These keys must match the ones written by callActivity.
	 */
	private static final String EXTRAS_SERVICE_CATEGORY_ID = "service_category_id";
	private static final String EXTRAS_LONGITUDE = "longitude";
	private static final String EXTRAS_LATITUDE = "latitude";
	private static final String EXTRAS_ESTATE_ID = "estate_id";

	private double longitude = 0;
	private double latitude = 0;
	private String serviceCategoryId;
	private String estateId;

	Tracker tracker;

	private ServiceAdapter adapter;
	private ProgressDialog progressDialog;
	/**
	 * Kept so cancelPopulateData can cancel the request and detach its callbacks.
	 */
	private GetServiceService service;
	private ListView listView;
	private Button buttonSelectAll;
	private Button buttonDeselectAll;
	private Button buttonNext;

	/**
	 * The backing list the adapter wraps. isChecked on its items is the selection state that Next
	 * reads.
	 */
	private ArrayList<GetServiceService.ServiceItem> itemList = new ArrayList<GetServiceService.ServiceItem>();

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.select_services_layout);

        super.initMenu();

		tracker = ((MainApp) getApplication()).getTracker(MainApp.TrackerName.APP_TRACKER);

		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			serviceCategoryId = extras.getString(EXTRAS_SERVICE_CATEGORY_ID);
			longitude = extras.getDouble(EXTRAS_LONGITUDE, 0);
			latitude = extras.getDouble(EXTRAS_LATITUDE, 0);
			estateId = extras.getString(EXTRAS_ESTATE_ID);
		}

		adapter = new ServiceAdapter(this, R.layout.services_item_layout, itemList);
		this.setListAdapter(adapter);
		listView = this.getListView();

		buttonSelectAll = (Button) this.findViewById(R.id.buttonSelectAll);
		buttonSelectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				for (GetServiceService.ServiceItem item : itemList) {
					item.isChecked = true;
				}

				adapter.notifyDataSetChanged();
			}
		});

		buttonDeselectAll = (Button) this.findViewById(R.id.buttonDeselectAll);
		buttonDeselectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				for (GetServiceService.ServiceItem item : itemList) {
					item.isChecked = false;
				}

				adapter.notifyDataSetChanged();
			}
		});

		buttonNext = (Button) this.findViewById(R.id.buttonNext);
		buttonNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openSelectOrganisationTypeActivity();
			}
		});

		this.populateData();
	}

    @Override
    protected void onDestroy() {
        // Stops the request and detaches its callbacks when the screen is destroyed.
        cancelPopulateData();
        super.onDestroy();
    }

    /**
     * One dialog instance is reused; each call resets the message and shows it.
     */
    private ProgressDialog showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        progressDialog.setMessage("Loading...");
        progressDialog.show();

        return progressDialog;
    }

    private void hideProgress() {
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    	}
    }

	/**
	 * Walks the checked items in list order, joining their ids with commas (ids 4 and 9 give
	 * "4,9"), and estimates how many organisation types and organisations the selection spans.
	 * While a counter is at most 1, it takes each positive count it sees. For an item whose count
	 * is 1, an id that differs from the first recorded single id adds one. Example: two checked
	 * items, each with organisationsCount 1, with ids "a" then "b", take the counter to 1 and then
	 * 2, so the organisation type screen opens.
	 */
	private void openSelectOrganisationTypeActivity() {
		String selectedIds = "";
		int maxOrganisationTypeCount = 0;
		int maxOrganisationsCount = 0;
		String lastOrganisationTypeId = null;
		String lastOrganisationId = null;
		for (final GetServiceService.ServiceItem item : itemList) {
			if (item.isChecked) {
				tracker.send(new HitBuilders.EventBuilder().setCategory(MainApp.gaCategoryType + " - Select Services").setAction("Next Clicked").setLabel(item.name).build());

				if (!selectedIds.equals("")) {
					selectedIds += ",";
				}

				selectedIds += item.id;

				// Once the counter is above 1, it grows only through mismatching ids.
				if (maxOrganisationTypeCount <= 1 && item.organisationsCount > 0) {
					maxOrganisationTypeCount = item.organisationsCount;
				}

				if (item.organisationsCount == 1) {
					// A null id on either side counts as a match. The first id recorded is kept
					// and never replaced.
					if (lastOrganisationTypeId == null || item.organisationsId == null || lastOrganisationTypeId.equals(item.organisationsId)) {
						if (lastOrganisationTypeId == null) {
							lastOrganisationTypeId = item.organisationsId;
						}
					} else {
						maxOrganisationTypeCount++;
					}
				}

				// The same counting is applied to providers, recording the first single provider
				// id.
				if (maxOrganisationsCount <= 1 && item.providersCount > 0) {
					maxOrganisationsCount = item.providersCount;
				}

				if (item.providersCount == 1) {
					if (lastOrganisationId == null || item.providersId == null || lastOrganisationId.equals(item.providersId)) {
						if (lastOrganisationId == null) {
							lastOrganisationId = item.providersId;
						}
					} else {
						maxOrganisationsCount++;
					}
				}
			}
		}

		// An empty id string means no item was checked, which shows the alert below.
		if (selectedIds != null && selectedIds.length() > 0) {
			// More than one organisation type opens the type screen. Exactly one opens the
			// provider list when there are several organisations, or the provider information when
			// there is one. A 0 count opens nothing.
			if (maxOrganisationTypeCount > 1) {
				// open select organisation type
				SelectOrganisationTypeActivity.callActivity(this,
						selectedIds,
						longitude,
						latitude,
						estateId);
			} else if (maxOrganisationTypeCount == 1) {
				// lastOrganisationTypeId is the single organisation type recorded in the loop.
				if (maxOrganisationsCount > 1) {
					// open select organisation
					SelectServiceProviderActivity.callActivity(this,
							selectedIds,
							lastOrganisationTypeId,
							longitude,
							latitude,
							estateId);
				} else if (maxOrganisationsCount == 1) {
					// open select information
					ServiceProviderInformationActivity.callActivity(this,
							lastOrganisationId,
							selectedIds);
				}
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Please select at least one service");
			builder.setPositiveButton("OK", null);
			builder.show();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The size check ignores clicks on positions the list does not hold.
		if (itemList.size() > position) {
			GetServiceService.ServiceItem item = itemList.get(position);
			item.isChecked = !item.isChecked;

			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Renders each service row green with white text when checked and grey with black text
	 * otherwise, reusing recycled rows.
	 */
	public class ServiceAdapter extends ArrayAdapter<GetServiceService.ServiceItem> {
		private LayoutInflater inflater;

		public ServiceAdapter(Context context, int textViewResourceId, List<GetServiceService.ServiceItem> objects) {
			super(context, textViewResourceId, objects);

			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Inflating with a null parent means the root's layout params from the XML are not
				// applied.
				view = inflater.inflate(R.layout.services_item_layout, null);
			}

			GetServiceService.ServiceItem item = getItem(position);

			TextView nameLabel = (TextView) view.findViewById(R.id.textViewName);
			nameLabel.setText(item.name);

			LinearLayout layoutBackground = (LinearLayout) view.findViewById(R.id.layoutBackground);
			// Both branches set the background and the text colour, so a recycled row never keeps
			// the previous item's look.
			if (item.isChecked) {
				layoutBackground.setBackgroundResource(R.drawable.left_green);
				nameLabel.setTextColor(Color.WHITE);
			} else {
				layoutBackground.setBackgroundResource(R.drawable.left_grey);
				nameLabel.setTextColor(Color.BLACK);
			}

			return view;
		}
	}

	private void cancelPopulateData() {
		if (service != null) {
			service.cancel();
			service.setProgressChangedCallback(null);
			service.setOnCompletedCallback(null);
		}

		hideProgress();
	}

	/**
	 * Same restart pattern as the category screen: cancel any earlier request, show a cancellable
	 * dialog, set the inputs and start the request.
	 */
	private void populateData() {
		this.cancelPopulateData();

		this.showProgress().setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				cancelPopulateData();
				finish();
			}
		});

		service = new GetServiceService();
		GetServiceService.Input input = service.getInput();
		input.serviceCategoryId = serviceCategoryId;
		input.estateId = estateId;

		service.setProgressChangedCallback(new Action1<SdWebServiceBasic<GetServiceService.Input>.Progress>() {

			@Override
			public void doProcess(SdWebServiceBasic<GetServiceService.Input>.Progress progress) {
				// Each item is added inside listView.post, so the list change and the adapter
				// refresh run together on the UI thread.
				if (progress != null && progress.item instanceof GetServiceService.ServiceItem) {
					final GetServiceService.ServiceItem item = (GetServiceService.ServiceItem)progress.item;

					listView.post(new Runnable() {

						@Override
						public void run() {
							itemList.add(item);
							adapter.notifyDataSetChanged();
						}
					});
				}

			}
		});
		service.setOnCompletedCallback(new Action1<SdWebServiceBasic<GetServiceService.Input>.Result>() {

			@Override
			public void doProcess(SdWebServiceBasic<GetServiceService.Input>.Result result) {
				// Posting the dismissal queues it behind item posts already waiting, because the
				// UI thread runs its messages in order.
				listView.post(new Runnable() {

					@Override
					public void run() {
						hideProgress();
					}
				});
			}
		});

		service.openAsync();
	}

	/**
	 * The category id is passed as a string, together with the coordinates and estate id that
	 * onCreate reads back.
	 */
	public static void callActivity(Context context, String serviceCategoryId, double longitude, double latitude, String estateId) {
		Intent intent = new Intent(context, SelectServicesActivity.class);
		intent.putExtra(EXTRAS_SERVICE_CATEGORY_ID, serviceCategoryId);
		intent.putExtra(EXTRAS_LONGITUDE, longitude);
		intent.putExtra(EXTRAS_LATITUDE, latitude);
		intent.putExtra(EXTRAS_ESTATE_ID, estateId);
		context.startActivity(intent);
    }
}
