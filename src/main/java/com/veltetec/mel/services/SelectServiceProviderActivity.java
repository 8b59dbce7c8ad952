package com.veltetec.mel.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltetec.mel.MenuActivity;
import com.veltetec.mel.R;
import com.veltetec.mel.services.GetServiceService.Input;
import com.veltetec.mel.services.GetServiceService.ServiceItem;

import java.util.ArrayList;

import evvero.mobile.core.Action;
import evvero.mobile.core.Action1;
import evvero.mobile.core.ui.PanoramicView;
import evvero.mobile.webservices.SdWebServiceBasic;

public class SelectServiceProviderActivity extends MenuActivity 
{
	/**
	 * These keys are shared by callActivity and onCreate. Renaming one breaks the handoff.
	 */
	protected static final String EXTRAS_SERVICE_ID = "service_id";
	protected static final String EXTRAS_ORGANISATION_TYPE_ID = "organisation_type_id";
	protected static final String EXTRAS_LONGITUDE = "longitude";
	protected static final String EXTRAS_LATITUDE = "latitude";
	protected static final String EXTRAS_ESTATE_ID = "estate_id";
	
	private int currentPage = 0;
	private String serviceId;
	private GetServiceService getServiceService;
	private ProgressDialog progressDialog;
	private String organisationTypeId;
	private PanoramicView panoramicView;
	private double longitude;
	private double latitude;
	private RelativeLayout layoutProvider;
	private RelativeLayout layoutPage;
	private TextView textViewProviderGroup;
	private TextView textViewPage;
	private ArrayList<ServiceItem> groupList = new ArrayList<ServiceItem>();
	private Button buttonNext;
	private Button buttonNext2;
	private Button buttonPrevious;
	private Button buttonPrevious2;
	private String estateId;

	private Action onStartLoadingCallback = new Action() {
		@Override
		public void doProcess() {
			showProgress();			
		}		
	};
	
	private Action onFinishLoadingCallback = new Action() {
		@Override
		public void doProcess() {
			hideProgress();
		}		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_service_provider_layout);

		super.initMenu();  //Initiate Menu

		textViewProviderGroup = (TextView)findViewById(R.id.textViewServiceProvider); 
		textViewPage = (TextView)findViewById(R.id.textViewPage); 	
		
		buttonNext = (Button)findViewById(R.id.buttonNext);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNext();
			}
		});
		
		buttonNext2 = (Button)findViewById(R.id.buttonNextPage);
		buttonNext2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNext();				
			}
		});

		buttonPrevious = (Button)findViewById(R.id.buttonPrevious);
		buttonPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrevious();
			}
		});
		
		buttonPrevious2 = (Button)findViewById(R.id.buttonPreviousPage);
		buttonPrevious2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrevious();				
			}
		});
		
		panoramicView = (PanoramicView)findViewById(R.id.panoramicView);
		// Swiping calls openPage, which updates the title, counter and buttons and loads that
		// page's providers.
		panoramicView.setOnPageChangedCallback(new Action1<Integer>() {
			@Override
			public void doProcess(Integer page) {
				openPage(page);				
			}
		});
		
		layoutProvider = (RelativeLayout)findViewById(R.id.layoutProvider);
		layoutPage = (RelativeLayout)findViewById(R.id.layoutPage);
		
		// Getting the input for the service to connect
		Bundle extras = getIntent().getExtras();
		// Without extras, the ids stay null and the coordinates stay 0.
		if (extras != null) 
		{
			serviceId = extras.getString(EXTRAS_SERVICE_ID);
			organisationTypeId = extras.getString(EXTRAS_ORGANISATION_TYPE_ID);
			// The coordinates are only passed on to each page's list view. They are not sent with
			// the group request.
			longitude = extras.getDouble(EXTRAS_LONGITUDE, 0);
			latitude = extras.getDouble(EXTRAS_LATITUDE, 0);
			estateId = extras.getString(EXTRAS_ESTATE_ID);
		}
		
		populateServiceProviderGroup();
	}
	
	@Override
	protected void onDestroy()
	{
		cancelPopulateServiceProviderGroup();
		super.onDestroy();
	}
	
	/**
	 * One dialog is reused for the group request and for every page's provider loading.
	 */
	private ProgressDialog showProgress()
	{
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(this);			
		}
		
		progressDialog.setMessage("Loading...");
		progressDialog.show();
		
		return progressDialog;
	}
	
	private void hideProgress()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
	}
	
	private void showNext()
	{
		// With 3 groups, Next stops at index 2. With none, size - 1 is -1 and nothing opens.
		if (currentPage < groupList.size() - 1)
		{
			openPage(currentPage + 1);
		}
	}
	
	private void showPrevious()
	{
		if (currentPage > 0)
		{
			openPage(currentPage - 1);
		}
	}
	
	private void cancelPopulateServiceProviderGroup()
	{
		if (getServiceService != null)
		{
			// Callbacks are cleared after cancelling so a late progress or result from the old
			// request cannot add pages or reopen page 0.
			getServiceService.cancel();			
			getServiceService.setProgressChangedCallback(null);
			getServiceService.setOnCompletedCallback(null);
		}
		
		hideProgress();
	}

	private void populateServiceProviderGroup()
	{
		//Cancel all connection in background
		cancelPopulateServiceProviderGroup();
		
		//Show the loading screen 
		ProgressDialog progressDialog = showProgress();
		
		// Cancel the loading process
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelPopulateServiceProviderGroup();						
				finish();
			}
		});		
		
		//Create new connection service GetService and pass the required input from preCondition
		getServiceService = new GetServiceService();
		Input input = getServiceService.getInput();

		input.serviceId = serviceId;
		input.organisationTypeId = organisationTypeId;
		input.estateId = estateId;
			
		//Call the Progress Changed Callback with the Service Item received
		getServiceService.setProgressChangedCallback(new Action1<SdWebServiceBasic<GetServiceService.Input>.Progress>()
		{
			//The items of the progress parameter are values of GetServiceService.ServiceItem
			//Each received item is added to the group list and as a page of the panoramic view
			@Override
			public void doProcess(final SdWebServiceBasic<GetServiceService.Input>.Progress progress)
			{
				if (progress != null && progress.item instanceof GetServiceService.ServiceItem)
				{			
					final ServiceItem group = (ServiceItem) progress.item;
					
					// The group is appended here at once, but its page is added later on the UI
					// thread. Indexes in groupList match page indexes in panoramicView only
					// because pages are posted in the same order.
					groupList.add(group);
	
					//Add the page on the UI thread
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							ServiceProviderListView pageListView = new ServiceProviderListView(SelectServiceProviderActivity.this);
							pageListView.setData(group, organisationTypeId, longitude, latitude, estateId);
							pageListView.setOnStartLoadingCallback(onStartLoadingCallback);
							pageListView.setOnFinishedLoadingCallback(onFinishLoadingCallback);
								
							panoramicView.addPage(pageListView);
							
						}
					});
				}
			}
		});
				
		//Once GetServiceService finish the process of retrieving the data, it will call back as a Result
		//When it is done retrieving the data, show the panel that holds the ListView
		//After that it will set the first page to load in the openPage
		getServiceService.setOnCompletedCallback(new Action1<SdWebServiceBasic<Input>.Result>()
		{
			@Override
			public void doProcess(SdWebServiceBasic<Input>.Result result)
			{
				// Posting queues this behind any page-adding runnables posted earlier, so
				// openPage(0) runs after those pages are in panoramicView.
				textViewProviderGroup.post(new Runnable()
				{							
					@Override
					public void run()
					{
						layoutProvider.setVisibility(View.VISIBLE);
						layoutPage.setVisibility(View.VISIBLE);
						
						// With no group no page loads to hide the dialog; a first page shows it again.
						hideProgress();
						openPage(0);
					}
				});
			}				
		});

		//Start the GetServiceService
		getServiceService.openAsync();
	}

	//Default Index page will start with 0
	private void openPage(int index)
	{
		// An out-of-range index skips only the title. currentPage, goToPage and the counter still
		// use it, so with no groups the counter reads "1/0".
		if (index >= 0 && groupList.size() > index)
		{
			// Display again the group name once user move the page through panoramicView
			ServiceItem group = groupList.get(index);
			
			textViewProviderGroup.setText(group.name);
		}
		
		//Re-set current page to index
		currentPage = index;
		
		//Goes to the current page 
		panoramicView.goToPage(index);
		
		//Load the providers of the current page if they are not loaded yet
		loadProviders(index);
		
		//Display the current page
		textViewPage.setText((index + 1) + "/" + groupList.size());
		
		//When the current page is the first page, the Previous button will be hidden. Else the Previous button will be displayed
		if(index <= 0 )
		{
			buttonPrevious.setVisibility(View.INVISIBLE);
			buttonPrevious2.setVisibility(View.GONE);
		}
		else
		{
			buttonPrevious.setVisibility(View.VISIBLE);
			buttonPrevious2.setVisibility(View.VISIBLE);
		}
		
		//When the current page is the last page, the Next button will be hidden. Else the Next button will be displayed
		if(index + 1 > groupList.size() - 1)
		{
			buttonNext.setVisibility(View.INVISIBLE);
			buttonNext2.setVisibility(View.GONE);
		}
		else
		{
			buttonNext.setVisibility(View.VISIBLE);
			buttonNext2.setVisibility(View.VISIBLE);
		}	
	}

	private void loadProviders(int currentPage)
	{
		//If Current Page is not negative and less than Group List size
		if (currentPage >= 0 && groupList.size() > currentPage)
		{
			//Get the View from the panoramicView with the current page 
			View view = panoramicView.getCurrentPage();

			//If the view is ServiceProviderListView and it hasn't loaded any data(of ListView), load provider will be called. Else nothing will be called
			if (view instanceof ServiceProviderListView)
			{
				ServiceProviderListView pageListView = (ServiceProviderListView)view; 

				if (!pageListView.isLoaded())
				{
					// totalPage is set before loadProvider, and only on the first load of each
					// page.
					pageListView.totalPage = groupList.size();
					pageListView.loadProvider();
				}
			}
		}
	}

	/**
	 * This overload sends no estate id, so estateId is null in onCreate and in the request input.
	 */
	public static void callActivity(Context packageContext, String serviceId, String organisationTypeId, double longitude, double latitude)
	{
		Intent intent = new Intent(packageContext, SelectServiceProviderActivity.class);
		intent.putExtra(EXTRAS_SERVICE_ID, serviceId);
		intent.putExtra(EXTRAS_ORGANISATION_TYPE_ID, organisationTypeId);
		intent.putExtra(EXTRAS_LONGITUDE, longitude);
		intent.putExtra(EXTRAS_LATITUDE, latitude);
		packageContext.startActivity(intent);
	}

	public static void callActivity(Context packageContext, String serviceId, String organisationTypeId, double longitude, double latitude, String estateId)
	{
		Intent intent = new Intent(packageContext, SelectServiceProviderActivity.class);
		intent.putExtra(EXTRAS_SERVICE_ID, serviceId);
		intent.putExtra(EXTRAS_ORGANISATION_TYPE_ID, organisationTypeId);
		intent.putExtra(EXTRAS_LONGITUDE, longitude);
		intent.putExtra(EXTRAS_LATITUDE, latitude);
		intent.putExtra(EXTRAS_ESTATE_ID, estateId);
		packageContext.startActivity(intent);
	}
}
