/*
 * Shows a paged list of providers for one service in a ListView, fetched with GetProviderService.
 * setData must be called before loadProvider, because both the request and the row click read the
 * service id. Each provider that arrives through a progress callback becomes a row. The completion
 * callback adds a "more" row when the server total exceeds the rows received, removes the loading
 * row and fires the finish callback. ProviderAdapter draws provider and loading rows; when asked
 * to draw a "more" row it removes it and requests the next page, so the next page loads once that
 * row scrolls into view.
 */
package com.veltetec.mel.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltetec.mel.R;
import com.veltetec.mel.provider.ServiceProviderInformationActivity;

import java.util.ArrayList;
import java.util.List;

import evvero.mobile.core.Action;
import evvero.mobile.core.Action1;
import evvero.mobile.webservices.SdWebServiceBasic;

public class ServiceProviderListView extends FrameLayout {
	
	private ListView listView = null;
	
	private GetServiceService.ServiceItem mService = null;
	private String mOrganisationTypeId = null;
	private String mEstateId = null;
	private double mLongitude = 0;
	private double mLatitude = 0;
	
	private ProgressDialog progressDialog = null;
	private Action onStartLoadingCallback = null;
	private Action onFinishedLoadingCallback = null;
	
	private Context mContext = null;
	
	/**
	 * Rows backing the adapter; ArrayAdapter keeps this same list, so changes made here appear
	 * after notifyDataSetChanged.
	 */
	private ArrayList<ListViewItem> providerList = new ArrayList<ListViewItem>();
	private ProviderAdapter adapter = null;
	/**
	 * A single shared placeholder instance; ListViewItem does not override equals, so contains and
	 * remove find it by identity.
	 */
	private ListViewItem loadingItem = null;
	/**
	 * Passed unchanged as totalpage on every request; nothing in this class updates it.
	 */
	public int totalPage = 0;
	/**
	 * Number of completed requests, used as the last loaded page when the next page is requested.
	 */
	int loadedPage = 0;
	/**
	 * Most recent request, replaced on each call to requestProvider.
	 */
	private GetProviderService getProviderService = null;
	
	public ServiceProviderListView(Context context) {
		super(context);
		
		initialize(context);
	}

	public ServiceProviderListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialize(context);
	}
	
	public ServiceProviderListView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		
		initialize(context);
	}
	
	/**
	 * All three constructors end here. Inflating into this frame comes first so that findViewById
	 * can find the list, which is then bound to an adapter over providerList.
	 */
	private void initialize(Context context){
		mContext = context;
		
		LayoutInflater inflater = (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		inflater.inflate(R.layout.service_provider_list_layout, this);
		
		loadingItem = new ListViewItem();
		loadingItem.type = ListViewItem.TYPE_LOADING;
		
		adapter = new ProviderAdapter(mContext, R.layout.service_provider_item_layout, providerList);
		listView = (ListView)findViewById(R.id.listViewProvider);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only real provider rows open the detail screen; loading rows, more rows and
				// out-of-range positions are ignored. mService must already be set by setData.
				if(providerList != null){
					if(providerList.size() > position){
						ListViewItem item = providerList.get(position);
						if(item.type == ListViewItem.TYPE_ITEM){
							if(item.item != null){
								GetProviderService.ProviderItem providerItem = item.item;
								
								ServiceProviderInformationActivity.callActivity(mContext, providerItem.id, mService.id);
								
							}
						}
					}
				}
			}
			
		});
		
	}
	
	/**
	 * Only stores the query, which takes effect on the next request; rows already shown are not
	 * cleared.
	 */
	public void setData(GetServiceService.ServiceItem serviceItem, String organisationTypeId, double longitude, double latitude, String estateId){
		mService = serviceItem;
		mOrganisationTypeId = organisationTypeId;
		mLongitude = longitude;
		mLatitude = latitude;
		mEstateId = estateId;
	}
	
	private void cancelRequestProvider(){
		if(getProviderService != null){
			getProviderService.cancel();
			getProviderService.setProgressChangedCallback(null);
			getProviderService.setOnCompletedCallback(null);
		}
	}
	
	/**
	 * Pages start at 1. Page 1 fires the start callback instead of showing a loading row, while
	 * later pages append the loading row below the providers already shown.
	 */
	private void requestProvider(final int page, int totalpage){
		if(page == 1){
			onStartLoading();
		}else{
			providerList.add(loadingItem);
			adapter.notifyDataSetChanged();
		}
		
		getProviderService = new GetProviderService();
		GetProviderService.Input input = getProviderService.getInput();
		input.organisationTypeId = mOrganisationTypeId;
		input.serviceId = mService.id;
		// Coordinates and the page number go on the input only when at least one coordinate is
		// non-zero; when both are zero these fields are left as the input holds them.
		if(mLongitude != 0 || mLatitude != 0){
			input.longitude = mLongitude;
			input.latitude = mLatitude;
			input.page = page;
		}
		input.estateId = mEstateId;
		input.totalpage = totalpage;
		
		getProviderService.setProgressChangedCallback(new Action1<SdWebServiceBasic<GetProviderService.Input>.Progress>(){
			@Override
			public void doProcess(SdWebServiceBasic<GetProviderService.Input>.Progress progress) {
				// Only progress values that carry a ProviderItem become rows; any other value is
				// ignored.
				if(progress != null){
					if(progress.item instanceof GetProviderService.ProviderItem){
						final GetProviderService.ProviderItem item = (GetProviderService.ProviderItem)progress.item;
						
						// The row is added inside listView.post so the list and the adapter are
						// changed on the UI thread.
						listView.post(new Runnable(){

							@Override
							public void run() {
								ListViewItem listItem = new ListViewItem();
								listItem.item = item;
								
								// keep the loading row at the end of the list
								if(providerList.contains(loadingItem)){
									providerList.add(providerList.size() - 1, listItem);
								}else{
									providerList.add(listItem);
								}
								adapter.notifyDataSetChanged();
							}
							
						});
					}
				}
			}
		});
		getProviderService.setOnCompletedCallback(new Action1<SdWebServiceBasic<GetProviderService.Input>.Result>(){
			@Override
			public void doProcess(final SdWebServiceBasic<GetProviderService.Input>.Result completed) {
				listView.post(new Runnable(){

					@Override
					public void run() {
						// Incremented even when completed is null. For example, after page 1
						// completes loadedPage is 1, so the next more row requests page 2.
						loadedPage ++;
						if(completed != null){
							// The size still includes the loading row here, so it is not counted.
							// With total 21, 20 providers and the loading row give 21 rows, and a
							// "more" row is added.
							if(completed.total > providerList.size() - (providerList.contains(loadingItem) ? 1 : 0)){
								ListViewItem item = new ListViewItem();
								item.type = ListViewItem.TYPE_MORE;
								providerList.add(item);
							}
						}
						
						// The loading row is removed after the more row is added, so the more row
						// ends up last.
						if(providerList.contains(loadingItem)){
							providerList.remove(loadingItem);
						}
						adapter.notifyDataSetChanged();
						
						onFinishedLoading();
					}
					
				});
				
			}
		});
		
		getProviderService.openAsync();
	}
	
	/**
	 * Always starts from page 1; rows from an earlier load are not cleared, so new rows are
	 * appended to them.
	 */
	public void loadProvider(){
		requestProvider(1, totalPage);
	}
	
	public boolean isLoaded(){
		// True once any row exists, including a loading or more row. Page 1 adds no loading row,
		// so this stays false until a provider or more row has been added.
		return providerList.size() >= 1;
	}
	
	public void setOnStartLoadingCallback(Action onStartLoadingCallback){
		this.onStartLoadingCallback = onStartLoadingCallback;
	}
	
	private void onStartLoading(){
		if(onStartLoadingCallback!=null){
			onStartLoadingCallback.doProcess();
		}
	}
	
	public void setOnFinishedLoadingCallback(Action onFinishedLoadingCallback){
		this.onFinishedLoadingCallback = onFinishedLoadingCallback;
	}
	
	/**
	 * Runs on the UI thread after every completed page, while the start callback runs only for
	 * page 1.
	 */
	private void onFinishedLoading(){
		if(onFinishedLoadingCallback!=null){
			onFinishedLoadingCallback.doProcess();
		}
	}
	
	/**
	 * One list row: type selects a provider, loading or more row, and item is set only for
	 * provider rows.
	 */
	public class ListViewItem{
		public static final int TYPE_ITEM = 0;
		public static final int TYPE_LOADING = 1;
		public static final int TYPE_MORE = 2;
		public GetProviderService.ProviderItem item = null;
		public int type = TYPE_ITEM;
	}
	
	public class ProviderAdapter extends ArrayAdapter<ListViewItem>{
		
		private LayoutInflater inflater = null;
		
		public ProviderAdapter(Context context, int textViewResourceId, List<ListViewItem> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// All row types share one layout and switch between its item and loading sections, so
			// a recycled view can be reused for any type.
			if(view == null){
				view = inflater.inflate(R.layout.service_provider_item_layout, null);
			}
			
			ListViewItem item = getItem(position);
			
			LinearLayout layoutItem = (LinearLayout)view.findViewById(R.id.layoutItem);
			LinearLayout layoutLoading = (LinearLayout)view.findViewById(R.id.layoutLoading);
			
			if(item.type == ListViewItem.TYPE_ITEM){
				if(item.item != null){
					layoutItem.setVisibility(View.VISIBLE);
					layoutLoading.setVisibility(View.GONE);
					
					GetProviderService.ProviderItem providerItem = item.item;

					TextView text1 = (TextView)view.findViewById(R.id.textViewText1);
					text1.setText(providerItem.name);
					TextView text2 = (TextView)view.findViewById(R.id.textViewText2);
					text2.setText(providerItem.address);
					TextView text3 = (TextView)view.findViewById(R.id.textViewText3);
					// The distance line is hidden when there is no distance, so a recycled row
					// never shows a distance left over from an earlier provider.
					if(providerItem.distance != null) {
						text3.setText(providerItem.distance + " kilometres");
						text3.setVisibility(View.VISIBLE);
					} else {
						text3.setVisibility(View.GONE);
					}
				}
			}else if(item.type == ListViewItem.TYPE_LOADING){
				layoutItem.setVisibility(View.GONE);
				layoutLoading.setVisibility(View.VISIBLE);
			}else if(item.type == ListViewItem.TYPE_MORE){
				// showing the "more" row replaces it and loads the next page
				providerList.remove(position);
				if(providerList.size() > position)
					providerList.remove(position);
				// Requests loadedPage + 1; with two pages loaded this asks for page 3.
				requestProvider(loadedPage + 1, totalPage);
			}
			
			return view;
		}
		
		
	}
}
