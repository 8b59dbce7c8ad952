/*
 * Shows providers one service at a time, with each service as a page. onCreate reads the intent
 * extras, and populateServiceProviderGroup fetches the services into groupList through
 * GetServiceService. When that request completes, the first page opens. openPage sets currentPage,
 * the title, the counter and the buttons, and loadProviders fills providerList (the adapter's
 * backing list) from a group's cache or requests the group's first server page through
 * GetProviderService. Provider rows arrive through progress callbacks posted to the list view.
 * Drawing a "more" row asks for the next server page, and tapping a provider opens its information
 * screen.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltetec.mel.MenuListActivity;
import com.veltetec.mel.R;
import com.veltetec.mel.provider.ServiceProviderInformationActivity;

import java.util.ArrayList;
import java.util.List;

import evvero.mobile.core.Action1;
import evvero.mobile.webservices.SdWebServiceBasic;

public class SelectServiceProviderActivity2  extends MenuListActivity {
	
	/**
	 * Intent extra keys written by both callActivity overloads and read in onCreate; only the
	 * six-argument overload puts the estate id.
	 */
	protected static final String EXTRAS_SERVICE_ID = "service_id";
	protected static final String EXTRAS_ORGANISATION_TYPE_ID = "organisation_type_id";
	protected static final String EXTRAS_LONGITUDE = "longitude";
	protected static final String EXTRAS_LATITUDE = "latitude";
	protected static final String EXTRAS_ESTATE_ID = "estate_id";
	
	private TextView textViewProviderGroup;
	private TextView textViewPage;
	private Button buttonNext;
	private Button buttonPrevious;
	private Button buttonNext2;
	private Button buttonPrevious2;
	private RelativeLayout layoutProvider;
	private RelativeLayout layoutPage;
	
	private String serviceId;
	private String organisationTypeId;
	private double longitude;
	private double latitude;
	private String estateId;

	private ListView listView = null;
	/**
	 * A single shared placeholder row kept last in providerList while a later server page loads;
	 * contains and remove find it by this instance.
	 */
	private ListViewItem loadingItem = null;
	private ProgressDialog progressDialog = null;
	private GetServiceService getServiceService = null;
	private GetProviderService getProviderService = null;
	/**
	 * One ProviderGroup per service item, in the order the service request reported them;
	 * currentPage indexes into it.
	 */
	private ArrayList<ProviderGroup> groupList = new ArrayList<ProviderGroup>();
	/**
	 * Holds only the rows of the shown group; loadProviders clears and refills it on every page
	 * change.
	 */
	private ArrayList<ListViewItem> providerList = new ArrayList<ListViewItem>();
	private ProviderAdapter adapter = null;
	
	/**
	 * Index into groupList, not a server page number; server paging is counted per group in
	 * ProviderGroup.loadedPage.
	 */
	private int currentPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_service_provider_layout);
		
		super.initMenu();
		
		// The adapter wraps providerList itself, so edits to that list appear after
		// notifyDataSetChanged.
		adapter = new ProviderAdapter(this, R.layout.service_provider_item_layout, providerList);
		this.setListAdapter(adapter);
		listView = getListView();
		
		textViewProviderGroup = (TextView)findViewById(R.id.textViewServiceProvider);
		textViewPage = (TextView)findViewById(R.id.textViewPage);
		
		// Each direction has two buttons with the same action; openPage hides the first of each
		// pair as INVISIBLE and the second as GONE.
		buttonNext = (Button)findViewById(R.id.buttonNext);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showNext();
			}
		});
		buttonNext2 = (Button)findViewById(R.id.buttonNextPage);
		buttonNext2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showNext();
			}
		});
		
		buttonPrevious = (Button)findViewById(R.id.buttonPrevious);
		buttonPrevious.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPrevious();
			}
		});
		buttonPrevious2 = (Button)findViewById(R.id.buttonPreviousPage);
		buttonPrevious2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPrevious();
			}
		});
		
		layoutProvider = (RelativeLayout)findViewById(R.id.layoutProvider);
		layoutPage = (RelativeLayout)findViewById(R.id.layoutPage);
		
		// Without extras the ids stay null and both coordinates stay 0, which requestProvider
		// treats as no location.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			serviceId = bundle.getString(EXTRAS_SERVICE_ID);
			organisationTypeId = bundle.getString(EXTRAS_ORGANISATION_TYPE_ID);
			longitude = bundle.getDouble(EXTRAS_LONGITUDE, 0);
			latitude = bundle.getDouble(EXTRAS_LATITUDE, 0);
			estateId = bundle.getString(EXTRAS_ESTATE_ID);
		}
		
        loadingItem = new ListViewItem();
		loadingItem.type = ListViewItem.TYPE_LOADING;
		
		populateServiceProviderGroup();
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	
		// The position is looked up in the group's own cached rows; these match the shown rows in
		// order because the loading placeholder only ever sits last. Loading and "more" rows, and
		// rows without provider data, open nothing.
		if(currentPage >= 0 && groupList.size() > currentPage) {
			ProviderGroup item = groupList.get(currentPage);
	    	if(item.service != null) {
	    		if(item.providerList != null) {
	    			if(item.providerList.size() > position) {
				    	ListViewItem providerItem = item.providerList.get(position);
				    	if(providerItem.type == ListViewItem.TYPE_ITEM && providerItem.item != null) {
				    		ServiceProviderInformationActivity.callActivity(this, providerItem.item.id, item.service.id);
				    	}
	    			}
	    		}
	    	}
		}
    }
	
	@Override
	protected void onDestroy() {
		// Both requests are cancelled and their callbacks detached, so no callback reaches this
		// screen's views after it is destroyed.
		cancelPopulateServiceProviderGroup();
		cancelRequestProvider();
		super.onDestroy();
	}
	
	/**
	 * One dialog is reused for every load, so the cancel listener set in
	 * populateServiceProviderGroup stays on it when requestProvider shows it for a first page.
	 */
	private ProgressDialog showProgress() {
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setMessage("Loading...");
		progressDialog.show();
		return progressDialog;
	}
	
	private void hideProgress() {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	private void showNext() {
		// With three groups, next only works from indexes 0 and 1, and previous only from 1 and 2.
		if(currentPage < groupList.size() - 1) {
			openPage(currentPage + 1);
		}
	}
	
	private void showPrevious() {
		if(currentPage > 0) {
			openPage(currentPage - 1);
		}
	}
	
	/**
	 * Besides cancelling, the callbacks are cleared so a late result of the old request adds no
	 * groups and opens no page.
	 */
	private void cancelPopulateServiceProviderGroup() {
		if(getServiceService != null) {
			getServiceService.cancel();
			getServiceService.setProgressChangedCallback(null);
			getServiceService.setOnCompletedCallback(null);
		}
		hideProgress();
	}
	private void populateServiceProviderGroup() {
		cancelPopulateServiceProviderGroup();
		// Cancelling the dialog while services or a group's first page load closes the screen, since
		// there is nothing to show.
		showProgress().setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelPopulateServiceProviderGroup();
				cancelRequestProvider();
				finish();
			}
		});
		
		// A fresh request object is built on each call; the previous one was cancelled at the
		// start of this method.
		getServiceService = new GetServiceService();
		GetServiceService.Input input = getServiceService.getInput();
		input.serviceId = this.serviceId;
		input.organisationTypeId = this.organisationTypeId;
		
		getServiceService.setProgressChangedCallback(new Action1<SdWebServiceBasic<GetServiceService.Input>.Progress>() {
			@Override
			public void doProcess(SdWebServiceBasic<GetServiceService.Input>.Progress progress) {
				// Each ServiceItem becomes an empty group whose providers load later; other
				// progress items are ignored.
				if(progress != null) {
					if(progress.item instanceof GetServiceService.ServiceItem) {
						GetServiceService.ServiceItem item = (GetServiceService.ServiceItem)progress.item;
						ProviderGroup group = new ProviderGroup(item);
						groupList.add(group);
					}
				}
			}
		});
		
		getServiceService.setOnCompletedCallback(new Action1<SdWebServiceBasic<GetServiceService.Input>.Result>() {
			@Override
			public void doProcess(SdWebServiceBasic<GetServiceService.Input>.Result result) {
				// Posted so the views change on the list view's thread; openPage(0) with an empty
				// groupList only sets the counter and buttons.
				listView.post(new Runnable() {
					@Override
					public void run() {
						layoutProvider.setVisibility(View.VISIBLE);
						layoutPage.setVisibility(View.VISIBLE);
						// With no group no page loads to hide the dialog; a first page shows it again.
						hideProgress();
						openPage(0);
					}
				});
			}
		});
		
		getServiceService.openAsync();
	}
	
	/**
	 * Acts only on the request most recently started by requestProvider; unlike the service
	 * cancel, it leaves the dialog alone.
	 */
	private void cancelRequestProvider() {
		if(getProviderService != null) {
			getProviderService.cancel();
			getProviderService.setProgressChangedCallback(null);
			getProviderService.setOnCompletedCallback(null);
		}
	}
	/**
	 * page is the 1-based server page; page 1 blocks with the dialog, and later pages append the
	 * loading row so existing rows stay usable.
	 */
	private void requestProvider(final ProviderGroup group, final int page) {
		if(group != null) {
			if(group.service != null) {
				if(page == 1) {
					showProgress();
				}
				else {
					providerList.add(loadingItem);
					adapter.notifyDataSetChanged();
				}
				
				getProviderService = new GetProviderService();
				GetProviderService.Input input = getProviderService.getInput();
				input.organisationTypeId = this.organisationTypeId;
				input.serviceId = group.service.id;
				// Location and page are set only when a coordinate is non-zero, so without a
				// location the request keeps its default page.
				if(longitude != 0 || latitude != 0) {
					input.longitude = this.longitude;
					input.latitude = this.latitude;
					input.page = page;
				}
				input.estateId = this.estateId;
				
				// Each provider is stored in its group first. If the group is shown, the provider
				// is inserted before the loading row, so [A, B, loading] becomes [A, B, C,
				// loading].
				getProviderService.setProgressChangedCallback(new Action1<SdWebServiceBasic<GetProviderService.Input>.Progress>() {
					@Override
					public void doProcess(SdWebServiceBasic<GetProviderService.Input>.Progress progress) {
						if(progress != null) {
							if(progress.item instanceof GetProviderService.ProviderItem) {
								final GetProviderService.ProviderItem item = (GetProviderService.ProviderItem)progress.item;
								listView.post(new Runnable() {
									@Override
									public void run() {
										ListViewItem listViewItem = new ListViewItem();
										listViewItem.item = item;
										group.addProvider(listViewItem);
										// A group no longer shown keeps its rows for when it is opened again.
										if(group != groupList.get(currentPage)) {
											return;
										}
										
										if(providerList.contains(loadingItem)) {
											providerList.add(providerList.size() - 1, listViewItem);
										}
										else {
											providerList.add(listViewItem);
										}
										adapter.notifyDataSetChanged();
									}
								});
							}
						}
					}
				});
				
				getProviderService.setOnCompletedCallback(new Action1<SdWebServiceBasic<GetProviderService.Input>.Result>() {
					@Override
					public void doProcess(final SdWebServiceBasic<GetProviderService.Input>.Result result) {
						// isLoaded is set on the callback's own thread, before the posted work
						// runs.
						group.isLoaded = true;
						listView.post(new Runnable() {
							@Override
							public void run() {
								// Counts finished requests per group: after the first page it is
								// 1, so the next "more" row asks for page 2.
								group.loadedPage += 1;
								// Compared by identity, since another page may have been opened
								// while this request ran.
								boolean shown = group == groupList.get(currentPage);
								if(result != null) {
									// A "more" row is added when the server reports more results
									// than the group's providers, e.g. a total of 25 with 10 listed.
									if(group.providerList != null && result.total > group.providerList.size()) {
										ListViewItem listViewItem = new ListViewItem();
										listViewItem.type = ListViewItem.TYPE_MORE;
										if(shown) {
											providerList.add(listViewItem);
										}
										group.addProvider(listViewItem);
									}
								}
								// For a group that is no longer shown, the new "more" row is only
								// cached; the shown list and dialog are left alone.
								if(!shown) {
									return;
								}
								
								if(providerList.contains(loadingItem)) {
									providerList.remove(loadingItem);
								}
								adapter.notifyDataSetChanged();
								hideProgress();
							}
						});
					}
				});
				
				getProviderService.openAsync();
			}
		}
	}

	/**
	 * An out-of-range index leaves currentPage and the list unchanged but still updates the
	 * counter and buttons. The counter is 1-based, so index 0 of four groups shows "1/4".
	 */
	private void openPage(int pageIndex) {
		if(pageIndex >= 0 && groupList.size() > pageIndex) {
			currentPage = pageIndex;
			ProviderGroup group = groupList.get(pageIndex);
			if(group.service != null) {
				GetServiceService.ServiceItem service = group.service;
				textViewProviderGroup.setText(service.name);
			}
			loadProviders(pageIndex);
		}
		
		textViewPage.setText((pageIndex + 1) + "/" + groupList.size());
		
		if(pageIndex <= 0) {
			buttonPrevious.setVisibility(View.INVISIBLE);
			buttonPrevious2.setVisibility(View.GONE);
		}
		else {
			buttonPrevious.setVisibility(View.VISIBLE);
			buttonPrevious2.setVisibility(View.VISIBLE);
		}
		// Next is hidden on the last index: with four groups, index 3 gives 4 > 3.
		if(pageIndex + 1 > groupList.size() - 1) {
			buttonNext.setVisibility(View.INVISIBLE);
			buttonNext2.setVisibility(View.GONE);
		}
		else {
			buttonNext.setVisibility(View.VISIBLE);
			buttonNext2.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A loaded group's cached rows, including any "more" row, are copied back. An unloaded group
	 * leaves the list empty until its first server page arrives.
	 */
	private void loadProviders(int pageIndex) {
		if(pageIndex >= 0 && groupList.size() > pageIndex) {
			providerList.clear();
			ProviderGroup group = groupList.get(pageIndex);
			if(group.isLoaded) {
				if(group.providerList != null) {
					providerList.addAll(group.providerList);
				}
				adapter.notifyDataSetChanged();
			}
			else {
				requestProvider(group, 1);
			}
		}
	}
	
	/**
	 * Without an estate id, onCreate reads null for it because the extra is absent.
	 */
	public static void callActivity(Context context, String serviceId, String organisationTypeId, double longitude, double latitude) {
		Intent intent = new Intent(context, SelectServiceProviderActivity2.class);
		intent.putExtra(EXTRAS_SERVICE_ID, serviceId);
		intent.putExtra(EXTRAS_ORGANISATION_TYPE_ID, organisationTypeId);
		intent.putExtra(EXTRAS_LONGITUDE, longitude);
		intent.putExtra(EXTRAS_LATITUDE, latitude);
		context.startActivity(intent);
	}
	
	public static void callActivity(Context context, String serviceId, String organisationTypeId, double longitude, double latitude, String estateId) {
		Intent intent = new Intent(context, SelectServiceProviderActivity2.class);
		intent.putExtra(EXTRAS_SERVICE_ID, serviceId);
		intent.putExtra(EXTRAS_ORGANISATION_TYPE_ID, organisationTypeId);
		intent.putExtra(EXTRAS_LONGITUDE, longitude);
		intent.putExtra(EXTRAS_LATITUDE, latitude);
		intent.putExtra(EXTRAS_ESTATE_ID, estateId);
		context.startActivity(intent);
	}
	
    /**
     * Cached state of one service: its rows (null until the first row is added), whether a request
     * finished, and how many server pages have completed.
     */
    public class ProviderGroup {
    	public GetServiceService.ServiceItem service = null;
    	public ArrayList<ListViewItem> providerList = null;
    	public boolean isLoaded = false;
    	public int loadedPage = 0;
    	
    	public ProviderGroup(GetServiceService.ServiceItem service) {
    		this.service = service;
    	}
    	
    	/**
    	 * Creates the row list on first use, so providerList stays null for a group that never
    	 * received a row.
    	 */
    	public void addProvider(ListViewItem item) {
    		if(providerList == null) {
    			providerList = new ArrayList<ListViewItem>();
    		}
    		providerList.add(item);
    	}
    }
	
	/**
	 * A row is a provider (TYPE_ITEM with item set), the loading placeholder, or the "more" marker
	 * that triggers the next server page.
	 */
	public class ListViewItem {
    	public static final int TYPE_ITEM = 0;
    	public static final int TYPE_LOADING = 1;
    	public static final int TYPE_MORE = 2;
    	
    	public int type = TYPE_ITEM;
    	public GetProviderService.ProviderItem item = null;
    }
	
	/**
	 * All row types share one layout; getView switches between its item and loading sections.
	 */
	public class ProviderAdapter extends ArrayAdapter<ListViewItem> {
		private LayoutInflater inflater;
		
		public ProviderAdapter(Context context, int textViewResourceId, List<ListViewItem> objects) {
			super(context, textViewResourceId, objects);
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled row views are reused, so each branch sets the visibility of both sections
			// it shows.
			if(v == null) {
				v = inflater.inflate(R.layout.service_provider_item_layout, null);
			}
			
			ListViewItem item = getItem(position);
			
			LinearLayout layoutItem = (LinearLayout)v.findViewById(R.id.layoutItem);
			LinearLayout layoutLoading = (LinearLayout)v.findViewById(R.id.layoutLoading);
			
			if(item.type == ListViewItem.TYPE_ITEM && item.item != null) {
				layoutItem.setVisibility(View.VISIBLE);
				layoutLoading.setVisibility(View.GONE);
				
				GetProviderService.ProviderItem providerItem = item.item;
				
				TextView textViewText1 = (TextView)v.findViewById(R.id.textViewText1);
				TextView textViewText2 = (TextView)v.findViewById(R.id.textViewText2);
				textViewText1.setText(providerItem.name);
				textViewText2.setText(providerItem.address);

				TextView textViewText3 = (TextView)v.findViewById(R.id.textViewText3);
				// Distance is optional; without it the line is removed from the layout instead of
				// shown empty.
				if(providerItem.distance != null) {
					textViewText3.setText(providerItem.distance + " kilometres");
					textViewText3.setVisibility(View.VISIBLE);
				}
				else {
					textViewText3.setVisibility(View.GONE);
				}
			}
			else if(item.type == ListViewItem.TYPE_LOADING) {
				layoutItem.setVisibility(View.GONE);
				layoutLoading.setVisibility(View.VISIBLE);
			}
			else if(item.type == ListViewItem.TYPE_MORE) {
				// Scrolling to the "more" placeholder replaces it by the next page of providers
				providerList.remove(position);
				if(groupList.size() > currentPage) {
					ProviderGroup group = groupList.get(currentPage);
					if(group.providerList.size() > position) {
						group.providerList.remove(position);
					}
					
					requestProvider(group, group.loadedPage + 1);
				}
			}
			
			return v;
		}
	}
}
