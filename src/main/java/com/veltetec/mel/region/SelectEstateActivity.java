/*
 * Shows the estates of the region passed in the intent as a grid of toggles and, on Next, routes
 * to the next search screen according to what the checked estates offer. onCreate reads the region
 * id, binds the adapter to itemList and starts requestEstate, whose progress callback appends each
 * EstateItem to itemList on the UI thread. Taps and the two select buttons flip each item's
 * isChecked, and openSelectServiceTypeActivity merges the checked items' counts and ids into a
 * single destination. Cancelling the loading dialog stops the request and closes the screen.
 */
package com.veltetec.mel.region;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltetec.mel.MainApp;
import com.veltetec.mel.MenuActivity;
import com.veltetec.mel.R;
import com.veltetec.mel.provider.ServiceProviderInformationActivity;
import com.veltetec.mel.region.GetEstateService.EstateItem;
import com.veltetec.mel.services.SelectOrganisationTypeActivity;
import com.veltetec.mel.services.SelectServiceProviderActivity;
import com.veltetec.mel.services.SelectServiceTypeActivity;
import com.veltetec.mel.services.SelectServicesActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import evvero.mobile.core.Action1;
import evvero.mobile.webservices.SdWebServiceBasic;

public class SelectEstateActivity extends MenuActivity {
	
	/**
	 * Intent extra key used by both callActivity and onCreate; regionId only arrives if both sides
	 * use the same key.
	 */
	private static final String EXTRAS_REGION_ID = "region_id";
	
	private GridView gridView;
	private EstateAdapter adapter;
	private Button buttonSelectAll;
	private Button buttonDeselectAll;
	private Button buttonNext;
	
	private GetEstateService service;
	
	/**
	 * Backing list shared with the adapter. It is changed only on the UI thread, and each change
	 * is followed by notifyDataSetChanged so the grid redraws.
	 */
	private ArrayList<EstateItem> itemList = new ArrayList<EstateItem>(); 
	private ProgressDialog progressDialog;	
	
	private String regionId;
	
	Tracker tracker;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.select_estate_layout);
		super.initMenu();
		
		// Get tracker.
		tracker = ((MainApp) getApplication()).getTracker(
				MainApp.TrackerName.APP_TRACKER);
				
		// Initialise Value
		Bundle extras = getIntent().getExtras();
		// Without extras, regionId stays null and the service leaves the region out of its query.
		if (extras != null) {
			regionId	= extras.getString(EXTRAS_REGION_ID);
		}

		adapter = new EstateAdapter(this, R.layout.services_item_layout, itemList);

		gridView = (GridView)findViewById(R.id.gridView);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores a position past the end of the list; otherwise toggles the tapped estate
				// and redraws the grid.
				if (itemList.size() > position) {
					EstateItem item = itemList.get(position);
					item.isChecked = !item.isChecked;
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		buttonSelectAll = (Button)findViewById(R.id.buttonSelectAll);
		buttonSelectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAll();
			}
		});
		
		buttonDeselectAll = (Button)findViewById(R.id.buttonDeselectAll);
		buttonDeselectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deselectAll();
			}
		});
		
		buttonNext = (Button)findViewById(R.id.buttonNext);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSelectServiceTypeActivity();
			}
		});
		
		requestEstate();
	}
	
	/**
	 * Reuses one dialog across calls and returns it so the caller can attach a cancel listener.
	 */
	private ProgressDialog showProgress() {
		if (progressDialog == null)
			progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.show();
		return progressDialog;
	}
	
	private void hideProgress() {
		if (progressDialog != null)
			progressDialog.dismiss();		
	}

	public class EstateAdapter extends ArrayAdapter<EstateItem> {

		private LayoutInflater inflater;

		public EstateAdapter(Context context, int textViewResourceId, List<EstateItem> objects) {
			super(context, textViewResourceId, objects);

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Recycles convertView when one is given. Both the checked and unchecked branches set the
		 * background and the text colour, because a recycled view still carries the look of the
		 * estate it showed before.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			if (view == null)
				view = inflater.inflate(R.layout.services_item_layout, null);

			EstateItem item = getItem(position);

			TextView textViewName = (TextView)view.findViewById(R.id.textViewName);
			textViewName.setText(item.name);
			
			LinearLayout layoutBackground = (LinearLayout)view.findViewById(R.id.layoutBackground);
			if (item.isChecked) {
				layoutBackground.setBackgroundResource(R.drawable.left_green);
				textViewName.setTextColor(Color.WHITE);
			} else {
				layoutBackground.setBackgroundResource(R.drawable.left_grey);
				textViewName.setTextColor(Color.BLACK);
			}
			
			return view;
		}
	}
	
	/**
	 * Merges the checked estates into one route. Each level's total starts at 0. While a total is
	 * 0 or 1, the estate's own count overwrites it. When an estate has exactly one entry whose id
	 * differs from the id picked so far, the total goes up by one. Example: two checked estates
	 * with one service category each, ids a and b. After the first, the total is 1 and a is
	 * picked. The second sets the total to 1, then sees that b differs, making 2, so the service
	 * type screen opens.
	 */
	private void openSelectServiceTypeActivity() {
		String estateIds = "";
		int totalServiceCategories = 0;
		String selectedServiceCategoryId = null;
		int totalServices = 0;
		String selectedServiceId = null;
		int totalOrganisationTypes = 0;
		String selectedOrganisationTypeId = null;
		int totalProviders = 0;
		String selectedProviderId = null;
		
		for (EstateItem item : itemList) {
			if (item.isChecked) {
				
				// GA
				tracker.send(new HitBuilders.EventBuilder().setCategory("Search By Region - Select Estate")
				        .setAction("Next Clicked")
				        .setLabel(item.name)
				        .build());
				
				// Builds a comma-separated id list, so ids 7 and 9 give 7,9.
				if (!estateIds.equals("")) {
					estateIds += ",";
				}
				estateIds += item.id;
				
				// Once a total exceeds 1 it is never overwritten. A later estate with count 0,
				// however, resets a total of 0 or 1 back to 0.
				if (totalServiceCategories <= 1)
					totalServiceCategories = item.serviceCategoriesCount;
				if (item.serviceCategoriesCount == 1) {
					if (selectedServiceCategoryId != null && item.serviceCategoriesId != null && !selectedServiceCategoryId.equals(item.serviceCategoriesId)) {
						totalServiceCategories += 1;
					} else {
						selectedServiceCategoryId = item.serviceCategoriesId;
					}
				}
				
				if (totalServices <= 1)
					totalServices = item.servicesCount;
				if (item.servicesCount == 1) {
					if (selectedServiceId != null && item.servicesId != null && !selectedServiceId.equals(item.servicesId)) {
						totalServices += 1;
					} else {
						selectedServiceId = item.servicesId;
					}
				}
				
				if (totalOrganisationTypes <= 1)
					totalOrganisationTypes = item.organisationTypesCount;
				if (item.organisationTypesCount == 1) {
					if (selectedOrganisationTypeId != null && item.organisationTypesId != null && !selectedOrganisationTypeId.equals(item.organisationTypesId)) {
						totalOrganisationTypes += 1;
					} else {
						selectedOrganisationTypeId = item.organisationTypesId;
					}
				}
				
				if (totalProviders <= 1)
					totalProviders = item.providerCount;
				if (item.providerCount == 1) {
					if (selectedProviderId != null && item.providerId != null && !selectedProviderId.equals(item.providerId)) {
						totalProviders += 1;
					} else {
						selectedProviderId = item.providerId;
					}
				}
				
			}
		}
		
		// Walks the levels from service category down to provider. The first level with more than
		// one choice opens its picker, and when every level has exactly one, the provider
		// information screen opens. A level whose total is 0 ends the walk without navigating.
		if (estateIds != null && estateIds.length() > 0) {
			if (totalServiceCategories > 1) {
				SelectServiceTypeActivity.callActivity(this, estateIds);
			} else if (totalServiceCategories == 1) {
				if (totalServices > 1) {
					SelectServicesActivity.callActivity(this, selectedServiceCategoryId, 0, 0, estateIds);
				} else if (totalServices == 1) {
					if (totalOrganisationTypes > 1) {
						SelectOrganisationTypeActivity.callActivity(this, selectedServiceId, 0, 0, estateIds);
					} else if (totalOrganisationTypes == 1) {
						if (totalProviders > 1) {
							SelectServiceProviderActivity.callActivity(this, selectedServiceId, selectedOrganisationTypeId, 0, 0, estateIds);
						} else if (totalProviders == 1) {
							ServiceProviderInformationActivity.callActivity(this, selectedProviderId, selectedServiceId);
						}
					}
				}
			}
		} else {
			// An empty id list means no estate is checked, so the user is asked to pick one.
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage("Please select at least one estate");
			dialog.setPositiveButton("OK", null);
			dialog.show();
		}
	}
	
	/**
	 * selectAll and deselectAll set every item's flag and redraw once after the loop.
	 */
	private void selectAll() {
		for (EstateItem item : itemList) {
			item.isChecked = true;
		}
		adapter.notifyDataSetChanged();
	}
	
	private void deselectAll() {
		for (EstateItem item : itemList) {
			item.isChecked = false;
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Stops any running request and clears its callbacks before the service field is replaced,
	 * then hides the dialog.
	 */
	private void cancelRequestEstate() {
		if (service != null) {
			service.cancel();
			service.setProgressChangedCallback(null);
			service.setOnCompletedCallback(null);
		}
		hideProgress();
	}
	
	/**
	 * Each call restarts loading by cancelling and detaching the previous request first.
	 */
	private void requestEstate() {
		cancelRequestEstate();
		
		// Cancelling the dialog, for example with the back key, stops the request and closes the
		// screen.
		showProgress().setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				cancelRequestEstate();
				finish();
			}
		});
		
		service = new GetEstateService();
		service.getInput().regionId = regionId;
		service.setProgressChangedCallback(new Action1<SdWebServiceBasic<GetEstateService.Input>.Progress>() {
			@Override
			public void doProcess(evvero.mobile.webservices.SdWebServiceBasic<GetEstateService.Input>.Progress progress) {
				// Each progress event carries one parsed record. The record is added inside
				// gridView.post so that the list and the adapter change on the UI thread.
				if (progress != null && progress.item instanceof GetEstateService.EstateItem) {
					final EstateItem estateItem = (EstateItem)progress.item;
					gridView.post(new Runnable() {
						@Override
						public void run() {
							itemList.add(estateItem);
							adapter.notifyDataSetChanged();
						}
					});
					
				}
			}
		});
		service.setOnCompletedCallback(new Action1<SdWebServiceBasic<GetEstateService.Input>.Result>() {
			@Override
			public void doProcess(evvero.mobile.webservices.SdWebServiceBasic<GetEstateService.Input>.Result result) {
				// Completion only hides the dialog; items arrive through the progress callback,
				// not here.
				gridView.post(new Runnable() {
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
	 * Entry point used by the region screen; regionId travels in the intent under
	 * EXTRAS_REGION_ID.
	 */
	public static void callActivity(Context context, String regionId)
    {
		Intent intent = new Intent(context, SelectEstateActivity.class);
		intent.putExtra(EXTRAS_REGION_ID, regionId);
    	context.startActivity(intent);
    }
}
