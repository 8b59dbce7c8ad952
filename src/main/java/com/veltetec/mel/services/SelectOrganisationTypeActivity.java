/*
 * Lists organisation types for a chosen service and opens the provider-selection screen for the
 * one tapped. Launch extras supply a service id, coordinates and an optional estate id.
 * populateData starts a GetOrganisationTypeService request, and each record it reports is added on
 * the UI thread to itemList, which the adapter shows. A progress dialog stays up until the request
 * completes. Cancelling it stops the request and closes the screen, and onDestroy also stops any
 * request still running.
 */
package com.veltetec.mel.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veltetec.mel.MenuListActivity;
import com.veltetec.mel.R;

import java.util.ArrayList;
import java.util.List;

import evvero.mobile.core.Action1;
import evvero.mobile.webservices.SdWebServiceBasic;

public class SelectOrganisationTypeActivity extends MenuListActivity {

	private static final String EXTRAS_SERVICE_ID 		= "service_id";
	private static final String EXTRAS_LONGITUDE 		= "longitude";
	private static final String EXTRAS_LATITUDE			= "latitude";
	protected static final String EXTRAS_ESTATE_ID 		= "estate_id";
	
	
	private String serviceId			= null;
	private double longitude			= 0;
	private double latitude				= 0;
	private String estateId				= null;
	
	/**
	 * The same list object is handed to the adapter, so adding to it and calling
	 * notifyDataSetChanged is what updates the screen.
	 */
	private ArrayList<GetOrganisationTypeService.OrganisationTypeItem> itemList = new ArrayList<GetOrganisationTypeService.OrganisationTypeItem>();
	
	
	// Controls
	private OrganisationTypeAdapter adapter 	= null;
	private ListView listView					= null;
	private ProgressDialog progressDialog 		= null;
	
	// Services
	private GetOrganisationTypeService service	= null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_organisation_type_layout);
		super.initMenu();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			serviceId	= extras.getString(EXTRAS_SERVICE_ID);
			// Coordinates absent from the launch intent default to 0, and an absent estate id
			// stays null.
			longitude	= extras.getDouble(EXTRAS_LONGITUDE, 0d);
			latitude	= extras.getDouble(EXTRAS_LATITUDE, 0d);
			estateId	= extras.getString(EXTRAS_ESTATE_ID);
		}
		
		adapter = new OrganisationTypeAdapter(this, R.layout.default_list_view_item, itemList);
		setListAdapter(adapter);
		
		listView = getListView();
		// The load starts only after the adapter and listView exist, because the progress callback
		// posts to listView and notifies the adapter.
		populateData();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The bounds check ignores a position with no item yet in the list.
		if (itemList.size() > position) {
			GetOrganisationTypeService.OrganisationTypeItem item = itemList.get(position);
			openSelectServiceProviderActivity(item);
		}
	}

	@Override
	protected void onDestroy() {
		// The request is stopped and its callbacks detached before the activity is torn down, so
		// they no longer point at this screen.
		cancelPopulateData();
		super.onDestroy();
	}

	/**
	 * One dialog is made lazily and reused for every load.
	 */
	private ProgressDialog showProgress() {
		if (progressDialog == null)
			progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.show();
		
		return progressDialog;
	}
	
	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	private void openSelectServiceProviderActivity(GetOrganisationTypeService.OrganisationTypeItem item) {
		// The selected type's id is passed along with the service id, coordinates and estate id
		// this screen was started with.
		SelectServiceProviderActivity.callActivity(this, serviceId, item.id, longitude, latitude, estateId);
	}
	
	
	
	private void cancelPopulateData() {
		if (service != null) {
			service.cancel();
			service.setProgressChangedCallback(null);
			service.setOnCompletedCallback(null);
		}
		
		hideProgress();
	}
	
	private void populateData() {
		// Any earlier request is stopped and its callbacks removed before a new one begins.
		cancelPopulateData();
		
		ProgressDialog dialog = showProgress();
		// Cancelling the dialog abandons the load and closes the whole screen.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelPopulateData();
				SelectOrganisationTypeActivity.this.finish();
			}
		});
		
		service = new GetOrganisationTypeService();
		GetOrganisationTypeService.Input input = service.getInput();
		input.serviceId	= serviceId;
		input.estateId	= estateId;
		service.setProgressChangedCallback(new Action1<SdWebServiceBasic<GetOrganisationTypeService.Input>.Progress>() {
			public void doProcess(final SdWebServiceBasic<GetOrganisationTypeService.Input>.Progress progress) {
				if (progress != null && progress.item != null && progress.item instanceof GetOrganisationTypeService.OrganisationTypeItem) {
					final GetOrganisationTypeService.OrganisationTypeItem item = (GetOrganisationTypeService.OrganisationTypeItem) progress.item;
					// Changes to the list and adapter are posted to the list view so they run on
					// the UI thread.
					listView.post(new Runnable() {
						public void run() {
							// Add the item into the list
							itemList.add(item);
							// Notify the adapter that the data has changed
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
		// The dialog is hidden whatever the result; nothing else happens on completion.
		service.setOnCompletedCallback(new Action1<SdWebServiceBasic<GetOrganisationTypeService.Input>.Result>() {
			public void doProcess(SdWebServiceBasic<GetOrganisationTypeService.Input>.Result result) {
				hideProgress();
			}
		});
		
		service.openAsync();
	}
	
	
	
	/**
	 * This overload puts no estate id extra, so the started screen keeps estateId null.
	 */
	public static void callActivity(Context context, String serviceId, double longitude, double latitude) {
		Intent intent = new Intent(context, SelectOrganisationTypeActivity.class);
		intent.putExtra(EXTRAS_SERVICE_ID, serviceId);
		intent.putExtra(EXTRAS_LONGITUDE, longitude);
		intent.putExtra(EXTRAS_LATITUDE, latitude);
		context.startActivity(intent);
	}
	
	public static void callActivity(Context context, String serviceId, double longitude, double latitude, String estateId) {
		Intent intent = new Intent(context, SelectOrganisationTypeActivity.class);
		intent.putExtra(EXTRAS_SERVICE_ID, serviceId);
		intent.putExtra(EXTRAS_LONGITUDE, longitude);
		intent.putExtra(EXTRAS_LATITUDE, latitude);
		intent.putExtra(EXTRAS_ESTATE_ID, estateId);
		context.startActivity(intent);
	}
	
	
	
	public class OrganisationTypeAdapter extends ArrayAdapter<GetOrganisationTypeService.OrganisationTypeItem> {

		private LayoutInflater inflater	= null;
		
		public OrganisationTypeAdapter(Context context,
				int textViewResourceId,
				List<GetOrganisationTypeService.OrganisationTypeItem> objects) {
			super(context, textViewResourceId, objects);
			
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * A recycled row is reused when given, and only the item's name is shown.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.default_list_view_item, null);
			
			GetOrganisationTypeService.OrganisationTypeItem item = getItem(position);
			
			TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
			textViewName.setText(item.name);
			
			return convertView;
		}
		
	}
	
}
