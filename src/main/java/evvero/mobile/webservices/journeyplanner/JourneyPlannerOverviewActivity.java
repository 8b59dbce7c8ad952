/*
 * Lets the user pick a start and a destination, fills in a missing endpoint from a GPS fix that is
 * turned into a named place by a location search, and then asks for a journey overview that shows
 * time and cost for bus, bus plus train, taxi and driving. The endpoints, the chosen departure
 * time and the last overview items are static fields of JourneyPlannerManager, so the
 * place-selection screen and the result screens share them with this activity. Control flows from
 * a GPS fix to searchLocation, and from there to beginPopulateOverview, populateOverviewResult and
 * then updateOverviewItem once per received item, with each step posted back to the UI thread. New
 * requests should go through beginPopulateOverview, because it cancels the running location search
 * and the overview request before it starts another. Tapping a mode tile opens that mode's result
 * activity, passing the endpoints, departure time and totals as extras.
 */
package evvero.mobile.webservices.journeyplanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.veltetec.mel.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import evvero.mobile.core.Action1;
import evvero.mobile.core.SdLog;
import evvero.mobile.gis.GeoPoint;
import evvero.mobile.gis.gps.LocationService;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;
import evvero.mobile.webservices.SdWebServiceLibrary;
import evvero.mobile.webservices.search.SdSearchItem;
import evvero.mobile.webservices.search.SdSearchService;

/**
 * The fields below hold this screen's views and in-flight requests. The endpoints and cached
 * results live in static fields of JourneyPlannerManager, so they outlive a single instance of
 * this activity.
 */
public class JourneyPlannerOverviewActivity extends Activity
{
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog. They are a separate namespace
	 * from the request codes, so DATE_DIALOG_ID and INTENT_LOCATION_SOURCE_SETTING can both be 3.
	 */
	private static final int TIME_DIALOG_ID = 2;
    private static final int DATE_DIALOG_ID = 3;
	/**
	 * Request codes for startActivityForResult, also passed as the argument of selectPlace;
	 * onActivityResult tells the two picks apart by these values.
	 */
	private static final int SELECT_START = 0;
	private static final int SELECT_DESTINATION = 1;
	/**
	 * Extra keys read in onCreate. onCreate reads getExtras() without a null check, so the
	 * activity must be started with at least one extra, as both callActivity overloads do.
	 */
	public static final String EXTRAS_START_SEARCH = "start_search";
	public static final String EXTRAS_FROM_FAVORITES = "extras_from_favorites";
	private static final String EXTRAS_COUNTRY_CODE = "country_code";
	/**
	 * Request code for the system location settings screen; it differs from 0 and 1, so
	 * onActivityResult can tell it apart from a place pick.
	 */
	private static final int INTENT_LOCATION_SOURCE_SETTING = 3;
	
	private static final String NO_RESULT = "No Result";
	
	private Button buttonStart;
	private Button buttonDestination;
	private ImageButton imageButtonReverse;
	private LinearLayout layoutUpperResult;
	private LinearLayout layoutLowerResult;
	private RelativeLayout mainLayout;
	private TextView textViewStartPoint;
	private TextView textViewEndPoint;
	private Button buttonPickTime;
	private Button buttonPickDate;
	
	/**
	 * The four mode tiles; updateOverviewItem and updateDisplay fill them, and disableAll and
	 * beginPopulateOverview reset them together.
	 */
	private JourneyPlannerOverviewItemView overviewBus;
	private JourneyPlannerOverviewItemView overviewTaxi;
	private JourneyPlannerOverviewItemView overviewBusMrt;
	private JourneyPlannerOverviewItemView overviewDriving;
	
	private LocationService locationService;
	private String countryCode;
	private String routeId;
	/**
	 * The overview request now running, or the last one; cancelPopulating cancels it and detaches
	 * its callbacks before a new one replaces it.
	 */
	private JourneyPlannerOverviewService overviewService = null;
	/**
	 * The reverse location search now running; cancelSearchLocation cancels it before
	 * searchLocation creates the next one.
	 */
	private JourneyPlannerSearchLocationService searchLocationService = null;
	
	/**
	 * Last GPS fix, 0.0 until the first fix arrives. It is the search input, and openResult and
	 * selectPlace fall back to it when an endpoint is null.
	 */
	private double currentLongitude;
	private double currentLatitude;
	
	/**
	 * Cleared at the start of each location search and set once a named place has been handled;
	 * the completion callback reads it to decide whether to show "not found".
	 */
	private boolean locationSearchValid = false;
	/**
	 * When set, updateDisplay always sends a new overview request instead of redrawing cached
	 * items.
	 */
	private boolean isFromFavorite = false;
	/**
	 * Value of the "total fare" entry of the latest taxi item, or 0 if there is none; it is shown
	 * on the taxi tile and passed as total_cost when the tile is tapped.
	 */
	private double totalTaxiFares;
	
	/**
	 * Departure time in epoch milliseconds. It starts as the launch time, is rebuilt by
	 * updateDateTime, and is sent as the request time, stored in overViewDateTime and passed to
	 * result screens as "time".
	 */
	private long selectedFulltime;
	/**
	 * Components of the departure time in java.util.Date form: a full year, a zero-based month (as
	 * both Date.getMonth and DatePicker use) and a 24-hour hour.
	 */
	private int selectedYear;
	private int selectedMonth;
	private int selectedDate;
	private int selectedHour;
	private int selectedMinute;
		
	/**
	 * US-locale formatter with exactly two fraction digits and grouping, so a fare of 3.5 shows as
	 * "3.50" and 1234.5 as "1,234.50".
	 */
	private NumberFormat numberFormat;
	private static final String STRING_WAITING_FOR_GPS = "Waiting for gps location...";
	private static final String STRING_SEARCHING_LOCATION = "Searching location...";
	private static final String STRING_CURRENT_LOCATION_NOT_FOUND = "Current location not available";
	private static final String STRING_OR_TAP_TO_SELECT_LOCATION = "Or tap to search location";
	private static final String STRING_TAP_HERE_TO_SEARCH_LOCATION = "Tap here to search location";
	private static final String STRING_TAP_TO_SELECT_LOCATION = "Tap to search location";
    /**
     * Currency prefix and zero placeholders for the tiles; resetOverviewItems shows a distance
     * rather than a cost on the driving tile.
     */
    private String string_currency = null;
    private String string_0_time = null;
    private String string_0_currency = null;
    private String string_0_distance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Content must be set before the findViewById calls below, which otherwise return null.
		setContentView(R.layout.journey_planner_overview_layout);
		string_currency = "$";
        string_0_time = "0 min";
        string_0_currency = "$0.00";
        string_0_distance = "0 km";
		
		numberFormat = DecimalFormat.getInstance(Locale.US);
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(2);
		
		// Each fix is handled on the UI thread through mainLayout.post, because the body changes
		// views and the shared endpoint fields.
		locationService = new LocationService()
		{
			@Override
			public void onPositionChanged(LocationService service, final GeoPoint point)
			{
				mainLayout.post(new Runnable()
				{
					public void run()
					{
						// Stops updates after the first fix, so one enable call yields at most one
						// fix and one location search.
						locationService.disable();
						currentLongitude = point.longitude;
			            currentLatitude = point.latitude;
			            
			            // Placeholder endpoint whose type marks it as "still to be resolved";
			            // searchLocation later replaces it with a named place.
			            CurrentLocationItem location = new CurrentLocationItem();
			        	location.venue = "My Current Location";
			        	
			        	// The destination check comes before the start assignment, so each fix
			        	// fills only one slot. With both null, the start is filled; with the start
			        	// set and the destination null, the destination is filled; with both set,
			        	// nothing is filled. Reversing the two blocks would put the same fix in
			        	// both slots.
			        	if (JourneyPlannerManager.startPlace != null && JourneyPlannerManager.destinationPlace == null)
			        	{
			        		JourneyPlannerManager.destinationPlace = location;
			        		JourneyPlannerManager.destinationPlace.longitude = currentLongitude;
		        			JourneyPlannerManager.destinationPlace.latitude = currentLatitude;
			        	}
			        	
			        	if (JourneyPlannerManager.startPlace == null)
			        	{
			        		JourneyPlannerManager.startPlace = location;
			        		JourneyPlannerManager.startPlace.longitude = currentLongitude;
		        			JourneyPlannerManager.startPlace.latitude = currentLatitude;
			        	}			            
			            
			            // Turns the raw coordinates just stored into a named place, and starts the
			            // overview when the search completes with both endpoints valid.
			            searchLocation();
					}
				});
			}
		};
		
		locationService.initialize(this);
		
		Bundle bundle = getIntent().getExtras();
		countryCode = bundle.getString(EXTRAS_COUNTRY_CODE);
		boolean isAutoSearch = bundle.getBoolean(EXTRAS_START_SEARCH, false);
		isFromFavorite = bundle.getBoolean(EXTRAS_FROM_FAVORITES, false);
		
		mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);
		
		// A null start means the GPS position will be used, so the label shows that until a fix or
		// a pick replaces it.
		String startText = JourneyPlannerManager.startPlace != null ? JourneyPlannerManager.startPlace.venue : "My Current Location";
		buttonStart = (Button)findViewById(R.id.buttonStart);
		buttonStart.setText(startText);
		buttonStart.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				selectPlace(SELECT_START);
			}			
		});
		
		String endText = getString(R.string.journey_planner_click_here_to_choose);
		endText = JourneyPlannerManager.destinationPlace != null ? JourneyPlannerManager.destinationPlace.venue: endText;
		buttonDestination = (Button)findViewById(R.id.buttonDestination);
		buttonDestination.setText(endText);
		// The destination label keeps the layout's default color unless the stored endpoint is
		// valid, so an unset choice stays visually distinct.
		if (JourneyPlannerManager.isEndPointValid(JourneyPlannerManager.destinationPlace)) buttonDestination.setTextColor(getResources().getColor(android.R.color.primary_text_light));
		buttonDestination.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				selectPlace(SELECT_DESTINATION);
			}			
		});
		
		imageButtonReverse =(ImageButton)findViewById(R.id.imageButtonSwap);
		// The swap exchanges the static endpoints, the button labels, their colors and the
		// sub-labels, clears the tiles, and asks again only when both endpoints are valid.
		imageButtonReverse.setOnClickListener(new View.OnClickListener()
        { 
			public void onClick(View v)
			{
				String temp = buttonStart.getText().toString();
				String temp2 = buttonDestination.getText().toString();
				SdSearchItem temp3 = JourneyPlannerManager.startPlace;
				JourneyPlannerManager.startPlace = JourneyPlannerManager.destinationPlace;
				JourneyPlannerManager.destinationPlace = temp3;
				
				buttonStart.setText(temp2);
				buttonDestination.setText(temp);
				
				// Colors move with the labels, so a grey "tap to search" placeholder keeps its
				// grey after the swap.
				ColorStateList colorTemp = buttonStart.getTextColors();
				buttonStart.setTextColor(buttonDestination.getTextColors());
				buttonDestination.setTextColor(colorTemp);
				
				// Stops the running overview first, so items for the old direction cannot land in
				// the tiles after they are cleared.
				cancelPopulating();
				
				String tempString = textViewStartPoint.getText().toString();
				textViewStartPoint.setText(textViewEndPoint.getText());
				textViewEndPoint.setText(tempString);
				
				// Marks all tiles as having no result and disables them, so figures for the old
				// direction cannot be tapped.
				disableAll();
				
				if (JourneyPlannerManager.isEndPointValid(JourneyPlannerManager.startPlace)
					&& JourneyPlannerManager.isEndPointValid(JourneyPlannerManager.destinationPlace))
				{
					beginPopulateOverview();
				}
			}
        });
		
		overviewBus = (JourneyPlannerOverviewItemView)findViewById(R.id.journeyPlannerBus);
		overviewBus.setTitle(getString(R.string.journey_planner_bus));
		overviewBus.setImageResource(R.drawable.ic_bus_big);
		// Tiles open a result screen only when the matching cached item exists; the bus and
		// bus-plus-train tiles both use mode "bustrain" and differ by the vehicle value "bus" or
		// "both".
		overviewBus.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (JourneyPlannerManager.overViewBusItem != null)
				{
					openResult("bustrain", "bus", JourneyPlannerManager.overViewBusItem.totalFare, JourneyPlannerManager.overViewBusItem.length, JourneyPlannerManager.overViewBusItem.time);			
				}
			}			
		});
		
		overviewBusMrt = (JourneyPlannerOverviewItemView)findViewById(R.id.journeyPlannerBusTrain);
		overviewBusMrt.setTitle(getString(R.string.journey_planner_bus_mrt));
		overviewBusMrt.setImageResource(R.drawable.ic_mrt_big);
		overviewBusMrt.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (JourneyPlannerManager.overViewBusTrainItem != null)
				{
					openResult("bustrain", "both", JourneyPlannerManager.overViewBusTrainItem.totalFare, JourneyPlannerManager.overViewBusTrainItem.length, JourneyPlannerManager.overViewBusTrainItem.time);
				}
			}			
		});
		
		overviewTaxi = (JourneyPlannerOverviewItemView)findViewById(R.id.journeyPlannerTaxi);
		overviewTaxi.setTitle(getString(R.string.journey_planner_taxi));
		overviewTaxi.setImageResource(R.drawable.ic_taxi_big);
		overviewTaxi.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (JourneyPlannerManager.overViewTaxiItem != null)
				{
					// Taxi cost comes from totalTaxiFares rather than from the item, and driving
					// passes 0 as the cost.
					openResult("taxi", "", totalTaxiFares, JourneyPlannerManager.overViewTaxiItem.length, JourneyPlannerManager.overViewTaxiItem.time);
				}
			}			
		});
		
		overviewDriving = (JourneyPlannerOverviewItemView)findViewById(R.id.journeyPlannerDriving);
		overviewDriving.setTitle(getString(R.string.journey_planner_drive));
		overviewDriving.setImageResource(R.drawable.ic_car_big);
		overviewDriving.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (JourneyPlannerManager.overViewDrivingItem != null)
				{
					openResult("driving", "", 0, JourneyPlannerManager.overViewDrivingItem.length, JourneyPlannerManager.overViewDrivingItem.time);
				}
			}			
		});
		
		textViewStartPoint = (TextView)findViewById(R.id.textviewStartPoint);
		textViewEndPoint = (TextView)findViewById(R.id.textviewEndPoint);
		
		// The departure defaults to the current moment; getYear counts from 1900, so 1900 is added
		// to get the full year the DatePicker expects.
		selectedFulltime = System.currentTimeMillis();
        Date date = new Date(selectedFulltime);
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        // Twelve-hour display with a marker, so 14:05 shows as "02:05 PM"; the TimePickerDialog is
        // also opened in twelve-hour mode to match.
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");
        
        selectedYear = date.getYear() + 1900;
        selectedMonth = date.getMonth();
        selectedDate = date.getDate();
        selectedHour = date.getHours();
        selectedMinute = date.getMinutes();
        
        String dateString = dateFormat.format(date);
        String timeString = timeFormat.format(date);
        
        buttonPickTime = (Button)findViewById(R.id.buttonPickTime);
		// findViewById returns null when the layout has no such view, so the picker wiring is
		// skipped in that case.
		if (buttonPickTime != null)
		{
			buttonPickTime.setText(timeString);
			buttonPickTime.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					showDialog(TIME_DIALOG_ID);
				}
			});
		}
		
		buttonPickDate = (Button)findViewById(R.id.buttonPickDate);
		
		if (buttonPickDate != null)
		{
			buttonPickDate.setText(dateString);
			buttonPickDate.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					showDialog(DATE_DIALOG_ID);
				}
			});
		}
        
        
		// initialize
		resetOverviewItems();
		// The false argument keeps the zero placeholders just set instead of the no-result state,
		// while still making the tiles unclickable.
		disableAll(false);
		
		// With both endpoints valid, the stored state is shown and a request may follow. With only
		// a start, it is shown and the destination waits for a pick. With no start, the GPS is
		// started to fill it.
		if(JourneyPlannerManager.isEndPointValid(JourneyPlannerManager.startPlace)
			&& JourneyPlannerManager.isEndPointValid(JourneyPlannerManager.destinationPlace))
		{			
			updateDisplay(isAutoSearch);
		}
		else
		{
			if (JourneyPlannerManager.startPlace != null)
			{				
				buttonStart.setText(JourneyPlannerManager.startPlace.venue);
			}
			else
			{
				buttonStart.setText(STRING_WAITING_FOR_GPS);
				textViewStartPoint.setText(STRING_OR_TAP_TO_SELECT_LOCATION);
				useGps();
			}
		}
	}
	
	private boolean isLocationIdValid(SdSearchItem sdSearchItem)
	{
		if (sdSearchItem == null) return false;
		
		if (sdSearchItem.type == SdSearchService.TYPE_LANDMARK && sdSearchItem.placeId != null && sdSearchItem.addressId != null) return true;
		if (sdSearchItem.type == SdSearchService.TYPE_BUSINESS && sdSearchItem.companyId != null && sdSearchItem.linkId != null) return true;
		
		return false;
	}
	
	/**
	 * The GPS is enabled only when isProviderEnabled reports a usable provider; otherwise the user
	 * is offered the settings screen. Exceptions are logged and leave the labels unchanged.
	 */
	private void useGps()
	{
		try
		{
			if (isProviderEnabled())
			{
				locationService.enable();
				
				// The "waiting" text goes on the slot that onPositionChanged will fill, following
				// the same start-then-destination rule.
				if (JourneyPlannerManager.startPlace == null)
				{
					buttonStart.setText(STRING_WAITING_FOR_GPS);
					textViewStartPoint.setText(STRING_OR_TAP_TO_SELECT_LOCATION);
				}
				
				if (JourneyPlannerManager.startPlace != null && JourneyPlannerManager.destinationPlace == null)
				{
					buttonDestination.setText(STRING_WAITING_FOR_GPS);
					textViewEndPoint.setText(STRING_OR_TAP_TO_SELECT_LOCATION);
				}
			}
			else
			{
				showGpsDisabledAlert();
			}
		}
		catch(Exception ex)
		{
			SdLog.e(ex.getMessage());
		}
	}
	
	/**
	 * Reports whether any enabled provider other than a lone passive one exists. For example, an
	 * empty list gives false, [passive] gives false, [network] gives true and [gps, passive] gives
	 * true.
	 */
	private boolean isProviderEnabled()
	{
		LocationManager locationManager = locationService.getLocationManager();
		boolean retVal = true;
		
		// The true argument limits the list to enabled providers.
		List<String> listProvider = locationManager.getProviders(true);
		
		
		if(listProvider == null || listProvider.size() <= 0) retVal = false;
		else if(listProvider.size() == 1)
		{
			String provider = listProvider.get(0);
			
			if(provider.equalsIgnoreCase(LocationManager.PASSIVE_PROVIDER)) retVal = false;
		}
		
		return retVal;
	}

	private void showGpsDisabledAlert()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Location Service Disabled");
		builder.setMessage("Auto location is disabled, would you like to enable it in system settings?");
		
		// The settings screen is opened for a result, so onActivityResult can check the providers
		// again when the user comes back.
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, INTENT_LOCATION_SOURCE_SETTING);
			}
		});
		
		// Skip and cancel have the same effect: only the first unset slot, the start before the
		// destination, is switched to a grey "tap to search" prompt.
		builder.setNegativeButton("Skip", new DialogInterface.OnClickListener()
		{					
			public void onClick(DialogInterface dialog, int which)
			{
				if(JourneyPlannerManager.startPlace == null)
				{
					buttonStart.setTextColor(getResources().getColor(android.R.color.darker_gray));
					buttonStart.setText(STRING_TAP_HERE_TO_SEARCH_LOCATION);
					textViewStartPoint.setText("");
				}
				else if(JourneyPlannerManager.destinationPlace == null)
				{
					buttonDestination.setTextColor(getResources().getColor(android.R.color.darker_gray));
					buttonDestination.setText(STRING_TAP_HERE_TO_SEARCH_LOCATION);
					textViewEndPoint.setText("");
				}
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				if(JourneyPlannerManager.startPlace == null)
				{
					buttonStart.setTextColor(getResources().getColor(android.R.color.darker_gray));
					buttonStart.setText(STRING_TAP_HERE_TO_SEARCH_LOCATION);
					textViewStartPoint.setText("");
				}
				else if(JourneyPlannerManager.destinationPlace == null)
				{
					buttonDestination.setTextColor(getResources().getColor(android.R.color.darker_gray));
					buttonDestination.setText(STRING_TAP_HERE_TO_SEARCH_LOCATION);
					textViewEndPoint.setText("");
				}				
			}
		});		
		builder.show();
	}
	
	/**
	 * Each tile is null-checked before use; the driving tile's second value is a distance, the
	 * others show a cost.
	 */
	private void resetOverviewItems()
	{
		if (overviewBus != null)
		{
			overviewBus.setValue(string_0_time, string_0_currency);
		}
		
		if (overviewBusMrt != null)
		{
			overviewBusMrt.setValue(string_0_time, string_0_currency);
		}
		
		if (overviewTaxi != null)
		{
			overviewTaxi.setValue(string_0_time, string_0_currency);
		}
		
		if (overviewDriving != null)
		{
			overviewDriving.setValue(string_0_time, string_0_distance);
		}
	}
	
	/**
	 * Starts a reverse search for the current fix. Only endpoints that are still
	 * CurrentLocationItem instances show "searching" and can be replaced by the result.
	 */
	private void searchLocation()
	{		
		// Cancels any earlier search first, so its progress callback cannot change the endpoints
		// during this one.
		cancelSearchLocation();
		locationSearchValid = false;
		if (JourneyPlannerManager.startPlace instanceof CurrentLocationItem)
		{
			buttonStart.setText(STRING_SEARCHING_LOCATION);
			textViewStartPoint.setText(STRING_OR_TAP_TO_SELECT_LOCATION);
		}
		
		if (JourneyPlannerManager.destinationPlace instanceof CurrentLocationItem)
		{
			buttonDestination.setText(STRING_SEARCHING_LOCATION);
			textViewEndPoint.setText(STRING_OR_TAP_TO_SELECT_LOCATION);
		}
		
		searchLocationService = new JourneyPlannerSearchLocationService();
		JourneyPlannerSearchLocationService.Input searchLocation = searchLocationService.createInput();		
		searchLocation.longitude = currentLongitude;
		searchLocation.latitude = currentLatitude;
		
		searchLocationService.input = searchLocation;
		
		// The progress callback may receive several items; it acts only on JpPlaceInLocation items
		// and uses the flag below to accept the first named one.
		searchLocationService.setProgressChangedCallback(new Action1<SdWebServiceBasic<JourneyPlannerSearchLocationService.Input>.Progress>()
		{
			public void doProcess(SdWebServiceBasic<JourneyPlannerSearchLocationService.Input>.Progress progress)
			{
				if (progress != null && progress.item != null)
				{
					if (progress.item instanceof JourneyPlannerSearchLocationService.JpPlaceInLocation)
					{
						// Each search clears this flag. Only its first named place replaces a
						// current-location endpoint, and later results are ignored.
						if (!locationSearchValid)
						{
							// Declared final so the posted runnable can capture it.
							final JourneyPlannerSearchLocationService.JpPlaceInLocation item = (JourneyPlannerSearchLocationService.JpPlaceInLocation)progress.item;
							
							// an unnamed place leaves the search open for the next result
							if (item.placeName == null || item.placeName.equals("")) return;
							
							// The endpoint replacement and the label changes run on the UI thread,
							// the thread that also reads these fields.
							mainLayout.post(new Runnable()
							{
								public void run()
								{
									SdSearchItem location = new SdSearchItem();
						        	location.venue = item.placeName;
						        	location.longitude = item.longitude;
						        	location.latitude = item.latitude;
						        	location.type = 3;
						        	
						        	// Joins block, street name and postal code with single spaces
						        	// and skips null parts; for example block "10", street "Main
						        	// Road" and no postal code give "10 Main Road".
						        	String address = "";
						        	
						        	if (item.block != null) address += item.block;
						        	if (item.streetName != null)
						        	{
						        		if (address.length() > 0) address += " ";
						        		address += item.streetName;
						        	}
						        	
						        	if (item.postal != null)
						        	{
						        		if (address.length() > 0) address += " ";
						        		address += item.postal;
						        	}
						        	
						        	location.address = address;
						        	location.placeId = item.placeId;
						        	location.addressId = item.addressId;
						        	
						        	// Once replaced, an endpoint is no longer a
						        	// CurrentLocationItem, so later searches leave it alone. If
						        	// both endpoints were placeholders, both get the same item
						        	// object.
						        	if (JourneyPlannerManager.startPlace instanceof CurrentLocationItem)
						        	{
						        		buttonStart.setText("Current location");
										textViewStartPoint.setText("(" + item.placeName + ")");
										JourneyPlannerManager.startPlace = location;
						        	}
						        	
						        	if (JourneyPlannerManager.destinationPlace instanceof CurrentLocationItem)
						        	{
						        		buttonDestination.setText("Current location");
										textViewEndPoint.setText("(" + item.placeName + ")");
										JourneyPlannerManager.destinationPlace = location;
						        	}														
								}
							});
						}					
						
						// Set on the callback thread, so the completion callback sees it even
						// before the posted runnable has run.
						locationSearchValid = true;
					}
				}
			}
		});
		
		searchLocationService.setOnCompletedCallback(new Action1<SdWebServiceBasic<JourneyPlannerSearchLocationService.Input>.Result>()
		{
			public void doProcess(SdWebServiceBasic<JourneyPlannerSearchLocationService.Input>.Result result)
			{
				// No named place was accepted, so any endpoint still waiting on the GPS is shown
				// in grey as not found.
				if (!locationSearchValid)
				{
					mainLayout.post(new Runnable()
					{
						public void run()
						{
							if (JourneyPlannerManager.startPlace instanceof CurrentLocationItem)
							{
								buttonStart.setTextColor(getResources().getColor(android.R.color.darker_gray));
								buttonStart.setText(STRING_CURRENT_LOCATION_NOT_FOUND);
								textViewStartPoint.setText("");
							}
							
							if (JourneyPlannerManager.destinationPlace instanceof CurrentLocationItem)
							{
								buttonDestination.setTextColor(getResources().getColor(android.R.color.darker_gray));
								buttonDestination.setText(STRING_CURRENT_LOCATION_NOT_FOUND);
								textViewEndPoint.setText("");
							}
						}
					});
				}
				
				// Starts the overview when both endpoints pass isEndPointValid; the start is
				// posted so it runs on the UI thread.
				if (JourneyPlannerManager.isEndPointValid(JourneyPlannerManager.startPlace)
					&& JourneyPlannerManager.isEndPointValid(JourneyPlannerManager.destinationPlace))
				{
					mainLayout.post(new Runnable()
					{
						public void run()
						{
							beginPopulateOverview();
						}
					});
				}
			}
		});
		
		searchLocationService.openAsync();
	}
	
	/**
	 * Besides cancelling, this detaches the progress callback, so an item already queued by the
	 * service cannot replace an endpoint later.
	 */
	private void cancelSearchLocation()
	{
		if (searchLocationService != null)
		{
			searchLocationService.cancel();
			searchLocationService.setProgressChangedCallback(null);
		}
	}
	
	/**
	 * Redraws the endpoint labels, then either sends a new request or rebuilds the tiles from
	 * cached manager items. The isStartSearch argument forces a new request even when cached items
	 * exist.
	 */
	private void updateDisplay(boolean isStartSearch)
	{
		//set location text color and text
		if (JourneyPlannerManager.isEndPointValid(JourneyPlannerManager.startPlace))
		{
			if (buttonStart != null)
			{
				String startText = JourneyPlannerManager.startPlace != null ? JourneyPlannerManager.startPlace.venue : "My Current Location";
				buttonStart.setText(startText);
				buttonStart.setTextColor(getResources().getColor(android.R.color.primary_text_light));
			}
		}
		else
		{
			if (buttonStart != null) buttonStart.setTextColor(getResources().getColor(android.R.color.darker_gray));
		}
		
		if (JourneyPlannerManager.isEndPointValid(JourneyPlannerManager.destinationPlace))
		{
			if (buttonDestination != null)
			{
				String endText = JourneyPlannerManager.destinationPlace != null ? JourneyPlannerManager.destinationPlace.venue: "My Current Location";
				buttonDestination.setText(endText);
				buttonDestination.setTextColor(getResources().getColor(android.R.color.primary_text_light));
			}
		}
		else 
		{
			if (buttonDestination != null) buttonDestination.setTextColor(getResources().getColor(android.R.color.darker_gray));
		}
		
		buttonStart.setEnabled(true);
		
		if(isFromFavorite)
		{
			beginPopulateOverview();
		}
		else
		{
			disableAll(true);
			
			//Populating time and date from previous selection
			if (JourneyPlannerManager.overViewDateTime > -1)
	        {
	        	Date date = new Date(JourneyPlannerManager.overViewDateTime);
		        
		        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");
		        
		        selectedYear = date.getYear() + 1900;
		        selectedMonth = date.getMonth();
		        selectedDate = date.getDate();
		        selectedHour = date.getHours();
		        selectedMinute = date.getMinutes();
		        
		        String dateString = dateFormat.format(date);
		        String timeString = timeFormat.format(date);
		        
		        if (buttonPickTime != null)
		        {
		        	buttonPickTime.setText(timeString);        
		        }
		        
		        if (buttonPickDate != null) 
		        {
					buttonPickDate.setText(dateString);
		        }
			}
			
			// True if at least one mode's item is cached from an earlier request.
			boolean hasResults = JourneyPlannerManager.overViewDrivingItem != null
								|| JourneyPlannerManager.overViewTaxiItem != null
								|| JourneyPlannerManager.overViewBusItem != null
								|| JourneyPlannerManager.overViewBusTrainItem != null;
		    
		    //Populating display from stored result
			if (!hasResults || isStartSearch)
			{
				beginPopulateOverview();
			}
			else
			{
				// A cached item re-enables its tile only when its timeCost is non-zero; otherwise
				// the tile stays in the no-result, disabled state set by disableAll(true) above.
				if (JourneyPlannerManager.overViewDrivingItem != null && overviewDriving != null && JourneyPlannerManager.overViewDrivingItem.timeCost != 0)
				{
					overviewDriving.setRow1Text(JourneyPlannerManager.overViewDrivingItem.time);
					overviewDriving.setRow2Text(JourneyPlannerManager.overViewDrivingItem.length);
					overviewDriving.setEnabled(true);
				}
				
				if (JourneyPlannerManager.overViewTaxiItem != null && overviewTaxi != null && JourneyPlannerManager.overViewTaxiItem.timeCost != 0)
				{
					// Reset before the lookup so a fare from an earlier item does not carry over
					// when this item has no total-fare entry.
					totalTaxiFares = 0;
					
					List<JourneyPlannerOverviewService.TaxiFare> listTaxiFares = JourneyPlannerManager.overViewTaxiItem.getFares();
					// The fare is looked up by name, ignoring case. If no entry matches, the total
					// is 0. The taxi click handler passes this field as the total cost.
					for (JourneyPlannerOverviewService.TaxiFare fare : listTaxiFares)
					{
						if (fare.name.equalsIgnoreCase("total fare"))
						{
							totalTaxiFares = fare.value;
							break;
						}
					}
					
					overviewTaxi.setRow1Text(JourneyPlannerManager.overViewTaxiItem.time);
					overviewTaxi.setRow2Text(string_currency + numberFormat.format(totalTaxiFares));
					overviewTaxi.setEnabled(true);
				}
				
				if (JourneyPlannerManager.overViewBusItem != null && overviewBus != null && JourneyPlannerManager.overViewBusItem.timeCost != 0)
				{							
					overviewBus.setRow1Text(JourneyPlannerManager.overViewBusItem.time);
					overviewBus.setRow2Text(string_currency + numberFormat.format(JourneyPlannerManager.overViewBusItem.totalFare));
					overviewBus.setEnabled(true);
				}
				
				if (JourneyPlannerManager.overViewBusTrainItem != null && overviewBusMrt != null && JourneyPlannerManager.overViewBusTrainItem.timeCost != 0)
				{							
					overviewBusMrt.setRow1Text(JourneyPlannerManager.overViewBusTrainItem.time);
					overviewBusMrt.setRow2Text(string_currency + numberFormat.format(JourneyPlannerManager.overViewBusTrainItem.totalFare));
					overviewBusMrt.setEnabled(true);
				}
			}
		}
	}
	

	/**
	 * Rebuilds the departure time from the picker fields. The deprecated Date constructor takes
	 * the year minus 1900 and a zero-based month, the reverse of the reading in onCreate. The
	 * overview is requested again so the tiles match the new time.
	 */
	private void updateDateTime()
	{
	  Date date = new Date(selectedYear - 1900, selectedMonth, selectedDate, selectedHour, selectedMinute);
      
      SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
      SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");
      
      String dateString = dateFormat.format(date);
      String timeString = timeFormat.format(date);
      
      buttonPickTime.setText(timeString);
      buttonPickDate.setText(dateString);
      selectedFulltime = date.getTime();
      
      if (JourneyPlannerManager.isEndPointValid(JourneyPlannerManager.startPlace)
    		  && JourneyPlannerManager.isEndPointValid(JourneyPlannerManager.destinationPlace))
	  {
		  beginPopulateOverview();
	  }
	}
	
	/**
	 * The picker callbacks store only the part they edit and then share updateDateTime, so a time
	 * change keeps the chosen date and the reverse also holds.
	 */
	private TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() 
	{
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
	    {
			selectedHour = hourOfDay;
			selectedMinute = minute;
			
			updateDateTime();
	    }
    };
    
    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
        	selectedYear = year;
        	selectedMonth = monthOfYear;
        	selectedDate = dayOfMonth;
        	
        	updateDateTime();
        }
    };
    
    /**
     * Dialogs are built from the current selected fields; any other id returns null, which tells
     * the framework there is no dialog for it.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        switch (id)
        {
        case TIME_DIALOG_ID:
        	// The false argument selects twelve-hour mode, matching the "hh:mm aa" button text.
        	return new TimePickerDialog(this, onTimeSetListener, selectedHour, selectedMinute, false);
            
        case DATE_DIALOG_ID:
        	return new DatePickerDialog(this, onDateSetListener, selectedYear, selectedMonth, selectedDate);
        }
    
        return null;
    }
	
	private void disableAll()
	{
		disableAll(true);
	}
	
	/**
	 * With true, every tile shows its no-result state; with false, the current text stays. In both
	 * cases all four tiles become unclickable.
	 */
	private void disableAll(boolean isShowNoResult)
	{
		if(isShowNoResult)
		{
			overviewBus.setNoResult();
			overviewBusMrt.setNoResult();
			overviewTaxi.setNoResult();
			overviewDriving.setNoResult();
		}		
		
		overviewBus.setEnabled(false);
		overviewBusMrt.setEnabled(false);
		overviewTaxi.setEnabled(false);
		overviewDriving.setEnabled(false);
	}
	
	/**
	 * Opens the result activity for mode "driving", "taxi" or "bustrain"; any other mode, or null,
	 * does nothing.
	 */
	private void openResult(String mode, String type, double totalCost, String totalDistance, String totalTime)
	{
		if (mode != null)
		{
			Intent intent = null;
			
			if (mode.equals("driving"))	intent = new Intent(this, JourneyPlannerResultDrivingActivity.class);
			else if (mode.equals("taxi")) intent = new Intent(this, JourneyPlannerResultTaxiActivity.class);
			else if (mode.equals("bustrain")) intent = new Intent(this, JourneyPlannerResultBusTrainActivity.class);
			
			if (intent != null)
			{
				// Defaults use the last GPS fix, with a "longitude, latitude" text as the address,
				// for an endpoint that is null.
				double startLongitude = currentLongitude;
				double startLatitude = currentLatitude;
				String startAddress = currentLongitude + ", " + currentLatitude;
				String startName = "My Current Location";
				
				double destinationLongitude = currentLongitude;
				double destinationLatitude = currentLatitude;
				String destinationAddress = currentLongitude + ", " + currentLatitude;
				String destinationName = "My Current Location";
				
				if (JourneyPlannerManager.startPlace != null)
				{
					startName = JourneyPlannerManager.startPlace.venue;
					startLongitude = JourneyPlannerManager.startPlace.longitude;
					startLatitude = JourneyPlannerManager.startPlace.latitude;
					startAddress = JourneyPlannerManager.startPlace.address;
				}
				
				if (JourneyPlannerManager.destinationPlace != null)
				{
					destinationName = JourneyPlannerManager.destinationPlace.venue;
					destinationLongitude = JourneyPlannerManager.destinationPlace.longitude;
					destinationLatitude = JourneyPlannerManager.destinationPlace.latitude;
					destinationAddress = JourneyPlannerManager.destinationPlace.address;
				}
				
				intent.putExtra("start_name", startName);
				intent.putExtra("start_longitude", startLongitude);
				intent.putExtra("start_latitude", startLatitude);
				intent.putExtra("start_address", startAddress);
				intent.putExtra("destination_name", destinationName);
				intent.putExtra("destination_longitude", destinationLongitude);
				intent.putExtra("destination_latitude", destinationLatitude);
				intent.putExtra("destination_address", destinationAddress);
				intent.putExtra("country_code", countryCode);
				intent.putExtra("method", mode);
				intent.putExtra("vehicle", type);
				intent.putExtra("time", selectedFulltime);
				intent.putExtra("total_cost", totalCost);
				intent.putExtra("total_distance", totalDistance);
				intent.putExtra("total_time", totalTime);
				
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Created on first use by populateOverviewResult, which runs on the UI thread, so runnables
	 * posted through it from the service callbacks run there.
	 */
	private Handler populateOverviewHandler = null;
	
	/**
	 * Clears the cached results first, so updateDisplay does not later reuse items from an earlier
	 * request. The departure time and country code are stored with the request.
	 */
	private void populateOverviewResult()
	{
		JourneyPlannerManager.resetOverViewResult();
		
		if (populateOverviewHandler == null) populateOverviewHandler = new Handler();
		
		if (JourneyPlannerManager.isEndPointValid(JourneyPlannerManager.startPlace)
			&& JourneyPlannerManager.isEndPointValid(JourneyPlannerManager.destinationPlace))
		{
			JourneyPlannerManager.overViewDateTime = selectedFulltime;
			JourneyPlannerManager.countryCode = countryCode;
			
			overviewService = new JourneyPlannerOverviewService();
			JourneyPlannerOverviewService.Input overviewInput = overviewService.createInput();
			overviewInput.startLongitude = JourneyPlannerManager.startPlace.longitude;
			overviewInput.startLatitude = JourneyPlannerManager.startPlace.latitude;
			overviewInput.endLongitude = JourneyPlannerManager.destinationPlace.longitude;
			overviewInput.endLatitude = JourneyPlannerManager.destinationPlace.latitude;			
			
			overviewInput.countryCode = countryCode;
			overviewInput.time = selectedFulltime;
			
			overviewService.setInput(overviewInput);
			
			overviewService.setOnItemReceivedCallback(new Action1<JourneyPlannerOverviewService.Progress>()
			{
				public void doProcess(final JourneyPlannerOverviewService.Progress progress)
				{
					// Null progress or items are ignored; each valid item is handed to
					// updateOverviewItem on the UI thread.
					if (progress != null && progress.item != null && populateOverviewHandler != null)
					{
						populateOverviewHandler.post(new Runnable()
						{
							public void run()
							{
								updateOverviewItem(progress.item);							
							}
						});
					}
				}
			});
			
			// Completion turns off every tile's spinner, including tiles for which no item
			// arrived.
			overviewService.setOnCompletedCallback(new Action1<SdWebServiceBasic<JourneyPlannerOverviewService.Input>.Result>()
			{
				public void doProcess(SdWebServiceBasic<JourneyPlannerOverviewService.Input>.Result result)
				{
					if (populateOverviewHandler != null)
					{
						populateOverviewHandler.post(new Runnable()
						{
							public void run()
							{
								// stop any outstanding populating
								overviewBus.setLoading(false);
								overviewBusMrt.setLoading(false);
								overviewTaxi.setLoading(false);
								overviewDriving.setLoading(false);							
							}
						});
					}
				}
			});
			
			overviewService.openAsync();
		}
	}
	
	/**
	 * Dispatches on the item's type. A tile is filled and enabled only when timeCost is non-zero,
	 * but the item is cached either way, so hasResults in updateDisplay also counts zero-time
	 * items. For example, a bus totalFare of 2.1 shows as "$2.10".
	 */
	private void updateOverviewItem(SdWebServiceData data)
	{
		if (data instanceof JourneyPlannerOverviewService.DrivingOverviewItem)
		{
			JourneyPlannerOverviewService.DrivingOverviewItem drivingItem = (JourneyPlannerOverviewService.DrivingOverviewItem)data;				
			
			if (drivingItem.timeCost != 0)
			{
				overviewDriving.setRow2Text(drivingItem.length);
				overviewDriving.setRow1Text(drivingItem.time);
				overviewDriving.setEnabled(true);
			}
			
			JourneyPlannerManager.overViewDrivingItem = drivingItem;
		}
		else if (data instanceof JourneyPlannerOverviewService.TaxiOverviewItem)
		{
			JourneyPlannerOverviewService.TaxiOverviewItem taxiItem = (JourneyPlannerOverviewService.TaxiOverviewItem)data;
			
			if (taxiItem.timeCost != 0)
			{
				totalTaxiFares = 0;
				
				List<JourneyPlannerOverviewService.TaxiFare> listTaxiFares = taxiItem.getFares();
				for (JourneyPlannerOverviewService.TaxiFare fare : listTaxiFares)
				{
					if (fare.name.equalsIgnoreCase("total fare"))
					{
						totalTaxiFares = fare.value;
						break;
					}
				}
				
				overviewTaxi.setRow1Text(taxiItem.time);
				overviewTaxi.setRow2Text(string_currency + numberFormat.format(totalTaxiFares));						
				overviewTaxi.setEnabled(true);
			}
			
			JourneyPlannerManager.overViewTaxiItem = taxiItem;						
		}
		else if (data instanceof JourneyPlannerOverviewService.BusOverviewItem)
		{
			JourneyPlannerOverviewService.BusOverviewItem busItem = (JourneyPlannerOverviewService.BusOverviewItem)data;
			
			if (busItem.timeCost != 0)
			{
				overviewBus.setRow2Text(string_currency + numberFormat.format(busItem.totalFare));
				overviewBus.setRow1Text(busItem.time);
				overviewBus.setEnabled(true);
			}
			
			JourneyPlannerManager.overViewBusItem = busItem;
		}
		else if (data instanceof JourneyPlannerOverviewService.BusTrainOverviewItem)
		{
			JourneyPlannerOverviewService.BusTrainOverviewItem busTrainItem = (JourneyPlannerOverviewService.BusTrainOverviewItem)data;
			
			if (busTrainItem.timeCost != 0)
			{
				overviewBusMrt.setRow2Text(string_currency + numberFormat.format(busTrainItem.totalFare));
				overviewBusMrt.setRow1Text(busTrainItem.time);
				overviewBusMrt.setEnabled(true);
			}
			
			JourneyPlannerManager.overViewBusTrainItem = busTrainItem;
		}
	}
	
	/**
	 * Opens the place picker for the start or the destination, using the request code as the
	 * selector. The GPS is stopped first so a late fix cannot overwrite an endpoint while the user
	 * chooses; onActivityResult turns it back on if a slot is still empty.
	 */
	private void selectPlace(int intentConstant)
	{
		if (locationService != null)
				locationService.disable();
		
		Intent intent = new Intent(JourneyPlannerOverviewActivity.this, JourneyPlannerSelectPlaceActivity.class);
		intent.putExtra("country_code", countryCode);
		
		if(intentConstant == SELECT_START)
		{
			if(JourneyPlannerManager.startPlace != null)
			{
				intent.putExtra("start_name", JourneyPlannerManager.startPlace.venue);
				intent.putExtra("start_address", JourneyPlannerManager.startPlace.address);
				intent.putExtra("start_longitude", JourneyPlannerManager.startPlace.longitude);
				intent.putExtra("start_latitude",JourneyPlannerManager.startPlace.latitude);
			}
			else
			{
				intent.putExtra("start_name", "My Current Location");
				intent.putExtra("start_longitude", currentLongitude);
				intent.putExtra("start_latitude", currentLatitude);
			}				
			
			intent.putExtra("icon_res_id", R.drawable.ic_s);
			intent.putExtra("extras_select_type", JourneyPlannerSelectPlaceActivity.TYPE_START);
		}
		else
		{
			// The destination branch reuses the "start_*" keys for its current value and sends no
			// address, while the select type tells the picker which endpoint it edits.
			if(JourneyPlannerManager.destinationPlace != null)
			{
				intent.putExtra("start_name", JourneyPlannerManager.destinationPlace.venue);						
				intent.putExtra("start_longitude", JourneyPlannerManager.destinationPlace.longitude);
				intent.putExtra("start_latitude",JourneyPlannerManager.destinationPlace.latitude);						
			}
			else
			{
				intent.putExtra("start_name", "My Current Location");
				intent.putExtra("start_longitude", currentLongitude);
				intent.putExtra("start_latitude", currentLatitude);
			}
			
			intent.putExtra("icon_res_id", R.drawable.ic_e);
			intent.putExtra("extras_select_type", JourneyPlannerSelectPlaceActivity.TYPE_DESTINATION);
		}
		
		// The last GPS fix is sent in all cases, separate from the endpoint values above.
		intent.putExtra("longitude", currentLongitude);
		intent.putExtra("latitude", currentLatitude);
		
		startActivityForResult(intent, intentConstant);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
        	// An inflation failure is swallowed, and the menu is still reported as shown.
        	getMenuInflater().inflate(R.menu.direction_menu, menu);
        }
        catch(Exception ex){}
        
    	return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
        	switch(item.getItemId())
            {
        		// Reset clears both endpoints and every cached result, returns the tiles to zero
        		// placeholders, and restarts the GPS so the start can fill from the next fix.
        		case R.id.itemReset:
					buttonStart.setText("My Current Location");
					buttonDestination.setText(getString(R.string.journey_planner_click_here_to_choose));
					buttonDestination.setTextColor(getResources().getColor(android.R.color.darker_gray));
					textViewStartPoint.setText(STRING_TAP_TO_SELECT_LOCATION);
					
					JourneyPlannerManager.startPlace = null;
					JourneyPlannerManager.destinationPlace = null;
					JourneyPlannerManager.resetOverViewResult();
					JourneyPlannerManager.resetBusResult();
					JourneyPlannerManager.resetBusTrainResult();
					JourneyPlannerManager.resetDrivingResult();
					JourneyPlannerManager.resetTaxiResult();
					resetOverviewItems();
					disableAll(false);
					useGps();
					
					return true;
					
        		// Refresh shows a toast in all cases but requests again only when both endpoints
        		// are valid.
        		case R.id.refresh:
        			Toast.makeText(this, getString(R.string.refreshing___), Toast.LENGTH_SHORT).show();
        			if (JourneyPlannerManager.isEndPointValid(JourneyPlannerManager.startPlace)
        					&& JourneyPlannerManager.isEndPointValid(JourneyPlannerManager.destinationPlace))
        			{
        				beginPopulateOverview();
        			}
        			return true;
            }
        }
        catch(Exception ex)
        {
        	
        }
        
        // Reached for unhandled item ids and for any exception in the handlers above.
        return false;        
    }
	
	/**
	 * A successful pick redraws both labels from the manager and restarts the overview through
	 * afterSelectLocation. For place picks, whether accepted or cancelled, the GPS is turned back
	 * on if either endpoint is still missing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == SELECT_START) || (requestCode == SELECT_DESTINATION))
		{
			if (resultCode == RESULT_OK)
			{
				if(requestCode == SELECT_START)
				{
					textViewStartPoint.setText("");
					buttonStart.setTextColor(getResources().getColor(android.R.color.primary_text_light));
					if (JourneyPlannerManager.startPlace != null)
					{
						buttonStart.setText(JourneyPlannerManager.startPlace.venue);
						// For items of this category, the address is shown under the name; for
						// other items the sub-label stays empty.
						if (JourneyPlannerManager.startPlace.category == SdWebServiceLibrary.NEARBY_CATEGORY_EXCEPTION_93)
						{
							textViewStartPoint.setText(JourneyPlannerManager.startPlace.address);
						}
					}
					if (JourneyPlannerManager.destinationPlace != null)
					{
						buttonDestination.setText(JourneyPlannerManager.destinationPlace.venue);
						buttonDestination.setTextColor(getResources().getColor(android.R.color.primary_text_light));
						if (JourneyPlannerManager.destinationPlace.category == SdWebServiceLibrary.NEARBY_CATEGORY_EXCEPTION_93)
						{
							textViewEndPoint.setText(JourneyPlannerManager.destinationPlace.address);
						}
					}
					
					afterSelectLocation();
	            	
	            }
				else if (requestCode == SELECT_DESTINATION)
				{
					textViewEndPoint.setText("");
					buttonDestination.setTextColor(getResources().getColor(android.R.color.primary_text_light));
					if (JourneyPlannerManager.startPlace != null)
					{
						buttonStart.setText(JourneyPlannerManager.startPlace.venue);
						buttonStart.setTextColor(getResources().getColor(android.R.color.primary_text_light));
					}
					if (JourneyPlannerManager.destinationPlace != null)
					{
						buttonDestination.setText(JourneyPlannerManager.destinationPlace.venue);
					}
					
					afterSelectLocation();
	            }				
			}
			if (JourneyPlannerManager.startPlace == null || JourneyPlannerManager.destinationPlace == null)
			{
				if (isProviderEnabled()) locationService.enable();
			}						
		}
		else if (requestCode == INTENT_LOCATION_SOURCE_SETTING)
		{
			if (isProviderEnabled())
			{
				locationService.enable();
					
				if (JourneyPlannerManager.startPlace instanceof CurrentLocationItem)
				{
					buttonStart.setText(STRING_WAITING_FOR_GPS);
					textViewStartPoint.setText(STRING_OR_TAP_TO_SELECT_LOCATION);
				}
				
				if (JourneyPlannerManager.destinationPlace instanceof CurrentLocationItem)
				{
					buttonDestination.setText(STRING_WAITING_FOR_GPS);
					textViewEndPoint.setText(STRING_OR_TAP_TO_SELECT_LOCATION);
				}
			}
			else
			{
				if(JourneyPlannerManager.startPlace == null)
				{
					buttonStart.setTextColor(getResources().getColor(android.R.color.darker_gray));
					buttonStart.setText(STRING_CURRENT_LOCATION_NOT_FOUND);
					textViewStartPoint.setText("");
				}
				
				if(JourneyPlannerManager.startPlace != null && JourneyPlannerManager.destinationPlace == null)
				{
					buttonDestination.setTextColor(getResources().getColor(android.R.color.darker_gray));
					buttonDestination.setText(STRING_CURRENT_LOCATION_NOT_FOUND);
					textViewEndPoint.setText("");
				}
			}
		}
	}
	
	/**
	 * Stops the old overview, then either requests a new one or, when an endpoint is still
	 * invalid, disables the tiles while keeping their current text.
	 */
	private void afterSelectLocation()
	{
		cancelPopulating();
		
		if (JourneyPlannerManager.isEndPointValid(JourneyPlannerManager.startPlace)
				&& JourneyPlannerManager.isEndPointValid(JourneyPlannerManager.destinationPlace))
		{
			beginPopulateOverview();
		}
		else
		{
			disableAll(false);
		}
	}
	
	/**
	 * Callbacks are detached as well as cancelled, so a request already in flight cannot post
	 * items or clear spinners after a newer one has started.
	 */
	private void cancelPopulating()
	{
		if (overviewService != null)
		{
			overviewService.cancel();
			overviewService.setOnItemReceivedCallback(null);
			overviewService.setOnCompletedCallback(null);
		}
	}
	
	/**
	 * Order matters: the tiles are cleared, both running services are stopped, and the spinners
	 * are turned on before the new request is sent.
	 */
	private void beginPopulateOverview()
	{
		disableAll();
		cancelSearchLocation();
		cancelPopulating();
		
		overviewBus.setLoading(true);
		overviewBusMrt.setLoading(true);
		overviewTaxi.setLoading(true);
		overviewDriving.setLoading(true);
		
		populateOverviewResult();
	}
	
    @Override
    protected void onDestroy()
    {
    	// Stops location updates so no fix is handled after the activity is gone.
    	if (locationService != null) locationService.disable();
    	super.onDestroy();
    }
	
	/**
	 * Starts this screen with only the country code; onCreate then reads the auto-search and
	 * favorites flags as false.
	 */
	public static void callActivity(Context context, String countryCode)
	{
		Intent intent = new Intent(context, JourneyPlannerOverviewActivity.class);
		intent.putExtra(EXTRAS_COUNTRY_CODE, countryCode);
		
		context.startActivity(intent);
	}
	
	/**
	 * Same as above, but a true startAutoSearch makes updateDisplay send a new request even when
	 * cached results exist.
	 */
	public static void callActivity(Context context, String countryCode, boolean startAutoSearch)
	{
		Intent intent = new Intent(context, JourneyPlannerOverviewActivity.class);
		intent.putExtra(EXTRAS_COUNTRY_CODE, countryCode);
		intent.putExtra(EXTRAS_START_SEARCH, startAutoSearch);
		
		context.startActivity(intent);
	}
}
