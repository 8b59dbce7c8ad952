/*
 * Lets the user pick a journey start or destination from one list that mixes a row for the
 * passed-in place, free-text search results and nearby places. onCreate wires the search box,
 * clear button and list. It then seeds the list with the passed-in place, starts a reverse lookup
 * that rewrites that row's name and address, and starts a nearby-places search. The search
 * services hand items to callbacks that post additions to the list view's queue. Typing or
 * pressing Enter first cancels the running services and empties the list. Picking an item stores
 * it in JourneyPlannerManager by select type and finishes with RESULT_OK.
 */
package evvero.mobile.webservices.journeyplanner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltetec.mel.MenuActivity;
import com.veltetec.mel.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import evvero.mobile.core.Action1;
import evvero.mobile.core.MathTools;
import evvero.mobile.core.SdLog;
import evvero.mobile.webservices.SdLoadImageListService;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;
import evvero.mobile.webservices.SdWebServiceLibrary;
import evvero.mobile.webservices.nearby.SdNearbyPlacesService;
import evvero.mobile.webservices.search.SdSearchItem;
import evvero.mobile.webservices.search.SdSearchService;

/**
 * Reads "country_code", the "start_*" place keys, "longitude"/"latitude" for the nearby centre,
 * and the two EXTRAS_* keys below from the launching intent.
 */
public class JourneyPlannerSelectPlaceActivity extends MenuActivity 
{
	/**
	 * The select type decides where onItemSelected stores the pick: TYPE_START goes to startPlace,
	 * TYPE_DESTINATION to destinationPlace. Any other value, including the default 0, stores
	 * nothing but still finishes with RESULT_OK.
	 */
	public static final String EXTRAS_ICON_RES_ID = "icon_res_id";
	public static final String EXTRAS_SELECT_TYPE = "extras_select_type";
	public static final int TYPE_START = 1;
	public static final int TYPE_DESTINATION = 2;

	/**
	 * -1 means no header icon, and the header avatar is then hidden.
	 */
	private int iconResId = -1;
	private String countryCode;
	/**
	 * The selected place seeds the current-location row. The reverse lookup and onItemSelected
	 * overwrite it, so a later addSelectedPlace shows the looked-up values.
	 */
	private String selectedPlaceName;
	private double selectedLongitude;
	private double selectedLatitude;
	/**
	 * Centre of the nearby search, kept apart from the selected place; nothing in this class
	 * changes it after onCreate.
	 */
	private double viewLongitude;
	private double viewLatitude;

	private int selectType = 0;
	private String selectedAddress;

	/**
	 * Static, so it outlives this activity and is shared by every instance. Only the Enter handler
	 * sets it, so a next-page request always repeats the last query submitted with Enter.
	 */
	private static String lastQuery = "";

	private SdSearchService searchService;
	private SdNearbyPlacesService nearbyPlaceService;

	private LinearLayout mainLayout;
	private EditText editTextSearch;
	private ListView listViewResult;
	private ImageButton clearImageButton;
	private ImageButton imageButtonFavorite;
	private ImageView imageViewAvatar;
	private RelativeLayout searchProgressLayout;
	/**
	 * The adapter is built on this same list object, so each change to it must be followed by
	 * notifyDataSetChanged.
	 */
	public ArrayList<SdWebServiceData> resultItems;
	private String TEXT_LOADING = null;
	private SdLoadImageListService<SdWebServiceData> imageLoader;
	/**
	 * True after Enter and false after any typed change. The search completion callback adds its
	 * result item only while it is true.
	 */
	private boolean isNotAutoComplete = false;
	private SearchListViewAdapter adapter;
	/**
	 * Points at the row added most recently by addSelectedPlace; it stays set even after
	 * clearResult removes that row from the list.
	 */
	private CurrentLocationItem currentLocationItem;
	
	private JourneyPlannerSearchLocationService searchLocationService = null;
	/**
	 * Set after the first place result is handled and never reset, so later progress items from
	 * the lookup are ignored.
	 */
	private boolean locationResultValid = false;
	
	private String string_company = null;
	private String string_location = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// TEXT_LOADING is loaded here because the lookup's completion callback compares the row's
		// address against it.
		TEXT_LOADING = getString(R.string.loading___);
		string_company = getString(R.string.journey_planner_item_type_company);
		string_location = getString(R.string.journey_planner_item_type_location);

		resultItems = new ArrayList<SdWebServiceData>();
		setContentView(R.layout.journey_planner_place_layout);

		super.initMenu();

		// Converts the dp sizes to pixels for this screen: a 98x70 dp map thumbnail for the
		// current-location row and 50x50 dp list images.
		selectedMapWidth = MathTools.dpToPixel(98,this);
		selectedMapHeight = MathTools.dpToPixel(70,this);
		imageWidth = MathTools.dpToPixel(50,this);
		imageHeight = MathTools.dpToPixel(50,this);

		Bundle bundle = getIntent().getExtras();
		countryCode = bundle.getString("country_code");
		selectedPlaceName = bundle.getString("start_name");
		selectedAddress = bundle.getString("start_address");
		selectedLongitude = bundle.getDouble("start_longitude",0);
		selectedLatitude = bundle.getDouble("start_latitude",0);
		viewLongitude = bundle.getDouble("longitude",0);
		viewLatitude = bundle.getDouble("latitude",0);
		iconResId = bundle.getInt(EXTRAS_ICON_RES_ID, -1);
		selectType = bundle.getInt(EXTRAS_SELECT_TYPE, 0);
		
		editTextSearch = (EditText) findViewById(R.id.editTextSearch);
		if(editTextSearch != null)
		{
			editTextSearch.setOnKeyListener(new View.OnKeyListener() 
			{
				public boolean onKey(View v, int keyCode, KeyEvent event) 
				{
					// Enter arrives as both a key-down and a key-up event. Both cancel and clear,
					// but only key-up starts the search, so one press runs one search. Returning
					// true consumes the key in both cases.
					if (keyCode == KeyEvent.KEYCODE_ENTER) 
					{
						cancelSearchNearby();
						cancelSearch();
						clearResult();
						if (event.getAction() == KeyEvent.ACTION_UP) 
						{
							isNotAutoComplete = true;
							lastQuery = editTextSearch.getText().toString();
							// First page: results 0 to 19.
							search(lastQuery,0,20);
						}
						return true;
					}
					return false;
				}
			});
			editTextSearch.addTextChangedListener(new TextWatcher()
			{
				@Override         
				
				public void afterTextChanged(Editable editable)
				{
					try
					{
						// Each edit counts as autocomplete, so the completion callback of this
						// search adds nothing.
						isNotAutoComplete = false;
						cancelSearchNearby();
						cancelSearch();
						clearResult();
						if(editable.length() > 0)
						{
							// Each change starts a new first-page search for the whole current
							// text; the previous one was cancelled just above.
							search(editable.toString(),0,20);
							clearImageButton.setVisibility(View.VISIBLE);
						}
						else
						{
							// An emptied box restores the default list: the current-location row
							// first, then the nearby places.
							if(currentLocationItem != null)
								addSelectedPlace();
							
							searchNearby();
							clearImageButton.setVisibility(View.GONE);
						}
					}
					catch(Exception exp)
					{
						SdLog.e(exp.getMessage());
						exp.printStackTrace();
					}
				}

				@Override         
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
					
				}

				@Override         
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
			});
			editTextSearch.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					
				}
			});
		}
		searchProgressLayout = (RelativeLayout) findViewById(R.id.relativeLayoutProgress);
		clearImageButton = (ImageButton) findViewById(R.id.imageButtonClear);
		if(clearImageButton != null)
		{
			clearImageButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					cancelSearchNearby();
					cancelSearch();
	
					// setText("") runs the text watcher before returning. Its nearby search is
					// cancelled and the clearResult below drops what the watcher added, so the
					// current-location row and the nearby places are added once, by the calls below.
					editTextSearch.setText("");
					cancelSearchNearby();
					clearResult();
					clearImageButton.setVisibility(View.GONE);
					// The progress layout stays visible until the nearby search's completion
					// callback hides it.
					searchProgressLayout.setVisibility(View.VISIBLE);
					addSelectedPlace();
					searchNearby();
				}
			});
		}
		listViewResult = (ListView) findViewById(R.id.listViewSearchResult);
		if(listViewResult != null)
		{
			adapter = new SearchListViewAdapter(this,R.layout.jp_searchiresultitem,resultItems);
			listViewResult.setAdapter(adapter);
			listViewResult.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Positions map straight onto resultItems because the adapter is built on that
					// list.
					final SdWebServiceData data = resultItems.get(position);
					if(data instanceof SdSearchService.SdSearchNextItem)
					{
						// "show more" item: drop it and fetch the next results
						resultItems.remove(position);
						adapter.notifyDataSetChanged();
						// The next-page row followed the rows already loaded, so its position is the
						// index of the first row still to come. A row at 20 asks for 20 more from 20.
						final int start = position;
						search(lastQuery,start,20);
					}
					else if(data instanceof SdSearchItem)
					{
						// cancelSearch also stops the reverse lookup, so no lookup callback edits
						// the list while the activity finishes.
						cancelSearch();
						onItemSelected((SdSearchItem)data);
					}
					else if(data instanceof SdNearbyPlacesService.SdNearbyPlacesItem)
					{
						cancelSearch();
						cancelSearchNearby();
						// Nearby places are copied into an SdSearchItem of landmark type so that
						// onItemSelected handles one item type.
						SdNearbyPlacesService.SdNearbyPlacesItem item = (SdNearbyPlacesService.SdNearbyPlacesItem)data;
						SdSearchItem sdItem = new SdSearchItem();
						sdItem.address = item.address;
						sdItem.venue = item.venue;
						sdItem.longitude = item.longitude;
						sdItem.latitude = item.latitude;
						sdItem.type = SdSearchService.TYPE_LANDMARK;
						onItemSelected(sdItem);
					}
				}
			});

		}

		imageViewAvatar = (ImageView) findViewById(R.id.imageViewAvatar);
		
		if(imageViewAvatar != null)
		{
			// setImageResource throws for an id that is not a resource, and the catch then hides
			// the avatar instead of showing a broken one.
			if(iconResId != -1)
			{
				try
				{
					imageViewAvatar.setImageResource(iconResId);
					imageViewAvatar.setVisibility(View.VISIBLE);
				}
				catch(Exception exp)
				{
					imageViewAvatar.setImageBitmap(null);
					imageViewAvatar.setVisibility(View.GONE);
				}
			}
			else
			{
				imageViewAvatar.setVisibility(View.GONE);
			}
		}
		
		// Receives the map thumbnail queued by addSelectedPlace and casts its tag to SdSearchItem,
		// so every tag queued must be one. The update is posted to the list view so it runs on the
		// UI thread. Each bitmap is kept in bitmapList so that onDestroy can recycle it.
		imageLoader = new SdLoadImageListService<SdWebServiceData>()
		{
			@Override
			protected void onImageReceived(String url, final Bitmap bmp, final SdWebServiceData tag)
			{
				listViewResult.post(new Runnable()
				{
					@Override
					public void run()
					{
						if(bmp != null)
						{
							((SdSearchItem)tag).image = bmp;
							bitmapList.add(bmp);
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		};
		
		// The current-location row is added first so that it sits at index 0, where both lookup
		// callbacks look for it; nearby results are appended after it.
		searchProgressLayout.setVisibility(View.VISIBLE);
		addSelectedPlace();
		searchLocation();
		searchNearby();

	}

	/**
	 * Appends a current-location row built from the selected fields without clearing the list, so
	 * callers clear it first. It then queues the row's map thumbnail at the pixel size set in
	 * onCreate.
	 */
	private void addSelectedPlace()
	{
		currentLocationItem = new CurrentLocationItem();
		currentLocationItem.venue = selectedPlaceName;
		currentLocationItem.longitude = selectedLongitude;
		currentLocationItem.latitude = selectedLatitude;
		currentLocationItem.address = selectedAddress;
		String mapUrl = SdWebServiceLibrary.getMapImageUrl(
				11,selectedMapWidth, selectedMapHeight, 
				currentLocationItem.longitude, currentLocationItem.latitude);

		resultItems.add(currentLocationItem);
		imageLoader.queueCache(mapUrl, currentLocationItem);
	}
	
	private void searchLocation()
	{
		// A lookup still running is cancelled before a new one replaces it.
		if(searchLocationService != null)
		{
			searchLocationService.cancel();
		}
		searchLocationService = new JourneyPlannerSearchLocationService();
		final JourneyPlannerSearchLocationService.Input input = searchLocationService.createInput();
		
		input.longitude = selectedLongitude;
		input.latitude = selectedLatitude;
		searchLocationService.input = input;
		
		searchLocationService.setProgressChangedCallback(new Action1<SdWebServiceBasic<JourneyPlannerSearchLocationService.Input>.Progress>()
		{
			@Override
			public void doProcess(SdWebServiceBasic<JourneyPlannerSearchLocationService.Input>.Progress progress)
			{
				if(    progress != null
					&& progress.item != null
					&& progress.item instanceof JourneyPlannerSearchLocationService.JpPlaceInLocation)
				{
					// Only the first place reported is applied.
					if(!locationResultValid)
					{
						JourneyPlannerSearchLocationService.JpPlaceInLocation placeInLocation = (JourneyPlannerSearchLocationService.JpPlaceInLocation)progress.item;
						
						// The row is updated only while index 0 holds a CurrentLocationItem. Once
						// typing has cleared the list, index 0 may hold a search result and
						// nothing changes.
						if(	resultItems.size() > 0)
						{
							SdWebServiceData data = resultItems.get(0);
							if(data instanceof SdSearchItem)
							{	
								SdSearchItem item = (SdSearchItem)data;
								if(   item instanceof CurrentLocationItem)
								{
									// Joins the non-null parts with single spaces. For example,
									// block "12", a null street and postal "5" give "12 5"; all
									// three null give "".
									String address = "";
									if(placeInLocation.block != null)
										address += placeInLocation.block;
									if(placeInLocation.streetName != null)
									{
										if(address.length() > 0)
											address += " ";
										address += placeInLocation.streetName;
									}
									if(placeInLocation.postal != null)
									{
										if(address.length() > 0)
											address += " ";
										address += placeInLocation.postal;
									}
	
									// The selected fields are updated as well, so a row re-added
									// later by the clear button or an emptied box shows the
									// looked-up place.
									selectedPlaceName = placeInLocation.placeName;
									selectedAddress = address;
									selectedLongitude = placeInLocation.longitude;
									selectedLatitude = placeInLocation.latitude;
	
									item.longitude = placeInLocation.longitude;
									item.latitude = placeInLocation.latitude;
									item.address = address;
									
									item.venue = placeInLocation.placeName;
									listViewResult.post(new Runnable()
									{
	
										@Override
										public void run()
										{
											adapter.notifyDataSetChanged();
										}
	
									});
								}
							}
						}
					}
					// Set even when index 0 was not the current-location row, so that first result
					// is dropped rather than kept for later.
					locationResultValid = true;
				}
			}
		});
		
		searchLocationService.setOnCompletedCallback(new Action1<SdWebServiceBasic<JourneyPlannerSearchLocationService.Input>.Result>()
		{
			@Override
			public void doProcess(SdWebServiceBasic<JourneyPlannerSearchLocationService.Input>.Result result)
			{
				// If the row's address still reads the loading text once the lookup ends, it is
				// replaced with "Not found". Any other address is left as it was.
				if(resultItems.size() > 0)
				{
					SdWebServiceData data = resultItems.get(0);
					if(data instanceof SdSearchItem)
					{	
						SdSearchItem item = (SdSearchItem)data;
						if(   item instanceof CurrentLocationItem
							&&item.address != null
							&&item.address.equals(TEXT_LOADING))
						{
							item.address = "Not found";
							
							listViewResult.post(new Runnable()
							{
								@Override
								public void run()
								{
									adapter.notifyDataSetChanged();
								}
							});
						}
					}
				}
			}
		});
		
		searchLocationService.openAsync();
	}

	private int selectedMapWidth = 98;
	private int selectedMapHeight = 70;
	private int imageWidth = 50;
	private int imageHeight = 50;
	/**
	 * The place is stored and the activity finished only when JourneyPlannerManager accepts it as
	 * an end point; otherwise a toast is shown and the list stays open.
	 */
	protected void onItemSelected(SdSearchItem sdSearchItem)
	{
		if(JourneyPlannerManager.isEndPointValid(sdSearchItem))
		{
			if(selectType == TYPE_START)
				JourneyPlannerManager.startPlace = sdSearchItem;
			else if(selectType == TYPE_DESTINATION)
				JourneyPlannerManager.destinationPlace = sdSearchItem;

			selectedPlaceName = sdSearchItem.venue;
			selectedLongitude = sdSearchItem.longitude;
			selectedLatitude = sdSearchItem.latitude;
			selectedAddress = sdSearchItem.address;
			// The caller receives no data in the result intent and reads the choice from
			// JourneyPlannerManager.
			setResult(RESULT_OK);
			finish();
	    	
		}
		else
		{
    		Toast.makeText(this,"Location not valid",Toast.LENGTH_LONG).show();			
		}
	}
    
    /**
     * Also removes the current-location row, so callers that want it back must call
     * addSelectedPlace again. Failures are logged and swallowed.
     */
    public void clearResult()
    {
    	try
    	{
			resultItems.clear();
    		adapter.notifyDataSetChanged();
    	}
    	catch(Exception exp)
    	{
    		SdLog.e(exp.getMessage());
    		exp.printStackTrace();
    	}
    }

	/**
	 * Stops the reverse lookup as well as the text search, then hides the progress layout. The
	 * callbacks are detached as well as cancelled, so those services are left without handlers in
	 * this activity.
	 */
	private void cancelSearch()
	{
		if(searchLocationService != null)
		{
			searchLocationService.cancel();
			searchLocationService.setProgressChangedCallback(null);
			searchLocationService.setOnCompletedCallback(null);
		}
		
		removeLoadingItem();
		if(searchService != null)
		{
			searchService.cancel();
			searchService.setProgressChangedCallback(null);
			searchService.setOnCompletedCallback(null);
		}
	}
	
	/**
	 * Hides the progress layout and stops the nearby search, detaching its callbacks.
	 */
	private void cancelSearchNearby()
	{
		removeLoadingItem();
		if(nearbyPlaceService != null)
		{
			nearbyPlaceService.cancel();
			nearbyPlaceService.setProgressChangedCallback(null);
			nearbyPlaceService.setOnCompletedCallback(null);
		}
	}
	
	/**
	 * Builds a new service on each call and replaces the field. The typing and Enter paths cancel
	 * the old one before calling this.
	 */
	private void search(String query, int start, final int limit)
	{
		searchService = new SdSearchService();
		// Progress is shown until the completion callback hides it.
		searchProgressLayout.setVisibility(View.VISIBLE);
		SdSearchService.Input searchInput = searchService.createInput();
		searchInput.query = query;
		searchInput.start = start;
		searchInput.limit = limit;
		searchInput.countryCode = countryCode;
		searchInput.act = "location";
		searchService.setInput(searchInput);

		searchService.setProgressChangedCallback(new Action1<SdSearchService.Progress>()
		{
			@Override
			public void doProcess(SdSearchService.Progress progress)
			{
				if(progress != null)
				{
					// Each item the service reports is appended in arrival order, including any
					// next-page row, which then ends the list.
					invokeAddSearchItem(progress.item);
				}
			}
		});
		searchService.setOnCompletedCallback(new Action1<SdSearchService.Result>()
		{
			@Override
			public void doProcess(SdSearchService.Result result)
			{
				if(result != null && result.item != null)
				{
					// The completed result's own item is appended only for searches submitted with
					// Enter.
					if(isNotAutoComplete)
						invokeAddSearchItem(result.item);
				}

    	        invokeRemoveLoadingItem();
			}
		});
		searchService.openAsync();
	}

	/**
	 * Asks for 15 places within distance 200 of the view coordinates, with category "0", starting
	 * at result 0. The list is not cleared first, so results follow whatever rows are present.
	 */
	private void searchNearby()
	{
		nearbyPlaceService = new SdNearbyPlacesService();
		
		SdNearbyPlacesService.Input nearbyInput = nearbyPlaceService.createInput();
		nearbyInput.start = 0;
		nearbyInput.limit = 15;
		nearbyInput.categoryId = "0";
		nearbyInput.countryCode = countryCode;
		nearbyInput.distance = 200;
		nearbyInput.longitude = viewLongitude;
		nearbyInput.latitude  = viewLatitude;

		nearbyPlaceService.setInput(nearbyInput);
		nearbyPlaceService.setProgressChangedCallback(new Action1<SdNearbyPlacesService.Progress>()
		{
			@Override
			public void doProcess(SdNearbyPlacesService.Progress progress)
			{
				// Progress items of any other type are ignored.
				if(	   progress != null
					&& progress.item != null
					&& progress.item instanceof SdNearbyPlacesService.SdNearbyPlacesItem)
				{
					SdNearbyPlacesService.SdNearbyPlacesItem item = (SdNearbyPlacesService.SdNearbyPlacesItem)progress.item;
					invokeAddSearchItem(item);
				}
			}
		});
		nearbyPlaceService.setOnCompletedCallback(new Action1<SdNearbyPlacesService.Result>()
		{

			@Override
			public void doProcess(SdNearbyPlacesService.Result result)
			{
				// The completion callback only hides the progress layout; it adds no item.
				invokeRemoveLoadingItem();
			}
		});
		nearbyPlaceService.openAsync();
	}

	/**
	 * Appends at the end of the list and refreshes the adapter, logging any failure. The empty
	 * type branches do nothing.
	 */
	private void addSearchItem(SdWebServiceData item)
	{
		try
		{
			resultItems.add(item);
			adapter.notifyDataSetChanged();
			if(item instanceof SdSearchItem)
			{
			}
			else if(item instanceof SdNearbyPlacesService.SdNearbyPlacesItem)
			{
			}
		}
		catch(Exception exp)
		{
			SdLog.e(exp.getMessage());
			exp.printStackTrace();
		}
	}
	
	/**
	 * Hides the progress layout only; despite the name, no list row is removed.
	 */
	private void removeLoadingItem()
	{
		try
		{
			searchProgressLayout.setVisibility(View.GONE);
		}
		catch(Exception exp)
		{
			SdLog.e(exp.getMessage());
		}
	}
	
	/**
	 * Posting to the list view makes the list change and refresh run on the UI thread, in the
	 * order posted.
	 */
	private void invokeAddSearchItem(final SdWebServiceData item)
	{
		try
		{
			listViewResult.post(new Runnable()
			{
				@Override
				public void run()
				{
					addSearchItem(item);
				}
			});
		}
		catch(Exception exp)
		{
			SdLog.e(exp.getMessage());
		}
	}
	
	/**
	 * Hides the progress layout through the same UI-thread queue, so it runs after any additions
	 * posted before it.
	 */
	private void invokeRemoveLoadingItem()
	{
		try
		{
			listViewResult.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeLoadingItem();
				}
			});
		}
		catch(Exception exp)
		{
			SdLog.e(exp.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Closes this screen too when a child activity started with this layout's id as request
		// code returns RESULT_OK.
		if(    requestCode == R.layout.journey_planner_place_layout
			&& resultCode == RESULT_OK)
		{
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		// The services are stopped before the image loader is closed and the bitmaps are recycled,
		// so no callback reaches views that are being torn down.
		cancelSearch();
		cancelSearchNearby();
		if(imageLoader != null)
		{
			imageLoader.close();
		}
        // Recycling frees each received map thumbnail, including the one the current-location row
        // refers to.
        for (Bitmap bitmap : bitmapList)
        {
			bitmap.recycle();
		}
        bitmapList.clear();
        
		super.onDestroy();
	}

	/**
	 * Holds every map thumbnail received by the image loader until onDestroy.
	 */
	private ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();
	/**
	 * Draws the four row kinds from one layout by showing one section per item type. It reads the
	 * same list object that the activity changes.
	 */
	public class SearchListViewAdapter extends ArrayAdapter<SdWebServiceData> 
	{
		private LayoutInflater inflatter;
		private ArrayList<SdWebServiceData> items=null;
		private Context context;
		/**
		 * Default color for nearby names; it is restored on each bind because a recycled view may
		 * still be red.
		 */
		private int textColor;

		public SearchListViewAdapter(Context context,int textViewResourceId,ArrayList<SdWebServiceData> objects) 
		{
			super(context, textViewResourceId,objects);
			this.items = objects;
			this.context  = context;
			textColor = getResources().getColor(android.R.color.primary_text_light);
			inflatter = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		
		@Override
		public View getView(final int position, View v, ViewGroup parent)
		{
			final SdWebServiceData data = items.get(position);
			// Reuses the recycled view when given one and inflates a new one only otherwise.
			if(v == null) 
				v = inflatter.inflate(R.layout.jp_searchiresultitem, null);
			if(    data != null
				&& v != null)
			{
				// Every section starts hidden because a recycled view may come from a row of
				// another type. Each branch then shows only the parts it needs.
				LinearLayout listItemLayout = (LinearLayout) v.findViewById(R.id.listItemLayout);
				listItemLayout.setVisibility(View.GONE);
				LinearLayout showMoreLayout = (LinearLayout) v.findViewById(R.id.showMoreLayout);
				
				showMoreLayout.setVisibility(View.GONE);

				ImageView avatar = (ImageView) v.findViewById(R.id.imageViewAvatar);
				ImageView selectedAvatar = (ImageView) v.findViewById(R.id.imageViewSelectedAvatar);
				TextView textMyCurrentLocation = (TextView) v.findViewById(R.id.textMyCurrentLocation);
				textMyCurrentLocation.setVisibility(View.GONE);
				
				if(data instanceof SdSearchService.SdSearchNextItem)
				{
					showMoreLayout.setVisibility(View.VISIBLE);
				}
				else if(data instanceof CurrentLocationItem)
				{
					listItemLayout.setVisibility(View.VISIBLE);
					avatar.setVisibility(View.GONE);
					selectedAvatar.setVisibility(View.VISIBLE);
					SdSearchItem item = (SdSearchItem)data;
					textMyCurrentLocation.setVisibility(View.VISIBLE);

					TextView boldText = (TextView) v.findViewById(R.id.searchResultName);
					if(boldText != null) 
						boldText.setText(item.venue);	

					TextView normalText = (TextView) v.findViewById(R.id.searchResultAddress);
					if(normalText != null) 
						normalText.setText(item.address);
					// Shows the map thumbnail once the image loader has set it; until then
					// item.image is whatever the row was created with.
					selectedAvatar.setImageBitmap(item.image);
				}
				else if(data instanceof SdSearchItem)
				{
					listItemLayout.setVisibility(View.VISIBLE);
					avatar.setVisibility(View.VISIBLE);
					selectedAvatar.setVisibility(View.GONE);
					SdSearchItem item = (SdSearchItem)data;
					TextView boldText = (TextView) v.findViewById(R.id.searchResultName);
					if(boldText != null) 
						boldText.setText(item.venue);	

					TextView normalText = (TextView) v.findViewById(R.id.searchResultAddress);
					if(normalText != null) 
						normalText.setText(item.address);
					// Glide loads a resized, cropped image, shows the place_icons_10 placeholder
					// while waiting, and caches on disk.
					if(item.imageUrl != null)
					{
						Glide.with(getContext())
							  .load(SdWebServiceLibrary.getImageResizeUrl(item.imageUrl,imageWidth,imageHeight,
									  					SdWebServiceLibrary.SCALE_TYPE_CROP))
							  .thumbnail(0.5f)
							  .diskCacheStrategy(DiskCacheStrategy.ALL)
							  .placeholder(R.drawable.place_icons_10)
							  .into(avatar);
					}
				}
				else if(data instanceof SdNearbyPlacesService.SdNearbyPlacesItem)
				{
					listItemLayout.setVisibility(View.VISIBLE);
					avatar.setVisibility(View.VISIBLE);
					selectedAvatar.setVisibility(View.GONE);
					SdNearbyPlacesService.SdNearbyPlacesItem item = (SdNearbyPlacesService.SdNearbyPlacesItem)data;
					
					TextView name_text = (TextView) v.findViewById(R.id.searchResultName);
					if(name_text != null) 
					{
						name_text.setText(item.venue);
						// A nearby place named exactly "My Current Location" has its name drawn in
						// red.
						if(    item.venue != null
							&& item.venue.equals("My Current Location"))
						{
							name_text.setTextColor(Color.RED);	
						}
						else
							name_text.setTextColor(textColor);	
					}
					TextView addressText = (TextView) v.findViewById(R.id.searchResultAddress);
					if(addressText != null) 
						addressText.setText(item.address);	
					if(item.imageUri != null)
					{
						Glide.with(getContext())
						  .load(SdWebServiceLibrary.getImageResizeUrl(item.imageUri,imageWidth,imageHeight,
								  									SdWebServiceLibrary.SCALE_TYPE_CROP))
						  .thumbnail(0.5f)
						  .diskCacheStrategy(DiskCacheStrategy.ALL)
						  .placeholder(R.drawable.place_icons_10) 
						  .into(avatar);
					}
				}
				else
				{
					SdLog.e("Search View Wrong Data Type On "+position);
				}
			}
			
			// If no view could be inflated, an empty TextView is returned so the list still gets a
			// view for this position.
			if(v == null)
			{
				v = new TextView(context);
				SdLog.e("Null Search Convert View On "+position);
			}
			return v;
		}
	}
}
