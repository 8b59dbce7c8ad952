/*
 * Lists the services of one provider whose id arrives as an intent extra set by callActivity. On
 * create it starts a GetServiceService request for that id behind a progress dialog. Each service
 * item reported as progress is posted to the UI thread, appended to itemList and shown through the
 * adapter, and completion dismisses the dialog. Tapping a row opens the information screen with
 * the provider id and that service's id, and destroying the activity cancels the request.
 */
package com.veltetec.mel.provider;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.veltetec.mel.services.GetServiceService;

import java.util.ArrayList;
import java.util.List;

import evvero.mobile.core.Action1;
import evvero.mobile.webservices.SdWebServiceBasic;

public class SelectServiceActivity extends MenuListActivity {
	/**
	 * Extra key shared by callActivity, which writes it, and onCreate, which reads it.
	 */
	private static final String EXTRAS_PROVIDER_ID = "provider_id";
	
	private GetServiceService service;
	private ServiceAdapter adapter;
	/**
	 * Backing list handed to the ArrayAdapter, so appending here and calling notifyDataSetChanged
	 * shows the new rows.
	 */
	private ArrayList<GetServiceService.ServiceItem> itemList = new ArrayList<GetServiceService.ServiceItem>();
	private ListView listView;
	private ProgressDialog progressDialog;
	private String providerId;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_service_layout);
        
        super.initMenu();
        
        Bundle bundle = getIntent().getExtras();
        // With no extras providerId stays null and is still sent as the request input.
        if(bundle != null) providerId = bundle.getString(EXTRAS_PROVIDER_ID);
        
        adapter = new ServiceAdapter(this, R.layout.default_list_view_item, itemList);
        this.setListAdapter(adapter);
        listView = this.getListView();
        
        populateService();
    }
	
	@Override protected void onListItemClick(ListView l, View v, int position, long id) {
  		super.onListItemClick(l, v, position, id);

  		// Guards against a tap on a position the list no longer has.
  		if(itemList.size() > position) {
  			GetServiceService.ServiceItem item = itemList.get(position);
  			ServiceProviderInformationActivity.callActivity(this, providerId, item.id);
  		}
  	}
	
	@Override protected void onDestroy() {
		cancelPopulateServices();
		super.onDestroy();
	}
	
	private void showProgress() {
		// One dialog is created lazily and then reused for each load.
		if(progressDialog == null) progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.show();
	}
	private void hideProgress() { if(progressDialog != null) progressDialog.dismiss(); }
	
	private void cancelPopulateServices() {
		if(service != null) {
			service.cancel();
			service.setProgressChangedCallback(null);
			service.setOnCompletedCallback(null);
		}
		hideProgress();
	}
	
	private void populateService() {
		// Stops any earlier request and hides its dialog before a new one starts.
		cancelPopulateServices();
		showProgress();
		
		service = new GetServiceService();
		service.getInput().providerId = providerId;
		service.setProgressChangedCallback(new Action1<SdWebServiceBasic<GetServiceService.Input>.Progress>(){
			public void doProcess(SdWebServiceBasic<GetServiceService.Input>.Progress progress) {
				if(progress != null){
					if(progress.item instanceof GetServiceService.ServiceItem){
						final GetServiceService.ServiceItem item = (GetServiceService.ServiceItem) progress.item;
						// Posting keeps every list change on the UI thread, applied in the order
						// the items arrive.
						listView.post(new Runnable(){
							public void run() {
								itemList.add(item);
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			}
		});
		service.setOnCompletedCallback(new Action1<SdWebServiceBasic<GetServiceService.Input>.Result>() {
			public void doProcess(SdWebServiceBasic<GetServiceService.Input>.Result result) {
				listView.post(new Runnable(){
					public void run() {
						// The result is not inspected, so the dialog closes whether or not the
						// request failed.
						hideProgress();
					}
				});
			}
		});
		service.openAsync();
	}
	
	public static void callActivity(Context context, String providerId) {
		Intent intent = new Intent(context, SelectServiceActivity.class);
		intent.putExtra(EXTRAS_PROVIDER_ID, providerId);
		context.startActivity(intent);
	}
	
	public class ServiceAdapter extends ArrayAdapter<GetServiceService.ServiceItem> {
		private LayoutInflater inflater;
		
		public ServiceAdapter(Context context, int resourceId,	List<GetServiceService.ServiceItem> objects) {
			super(context, resourceId, objects);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses a recycled row when given one and otherwise inflates the same layout passed
			// to the superclass constructor.
			if(view == null) view = inflater.inflate(R.layout.default_list_view_item, null);
			
			GetServiceService.ServiceItem item = getItem(position);

			TextView textViewName = (TextView)view.findViewById(R.id.textViewName);
			textViewName.setText(item.name);
			
			return view;
		}
	}
}
