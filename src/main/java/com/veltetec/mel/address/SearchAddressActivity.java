/*
 * Shows an address picker whose first row is the device's current location, followed by saved
 * history or, while text is entered, live search results. A location fix fills the first row's
 * coordinates, and a reverse lookup then replaces its name and address. Typing cancels any running
 * search and starts a new one, whose results are appended on the UI thread. Choosing a row sends
 * an analytics event, opens the service type screen with its coordinates and records the row in
 * history. The same currentLocation object is reused in every listing, and list changes go through
 * itemList and the adapter on the UI thread.
 */
package com.veltetec.mel.address;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltetec.mel.MainApp;
import com.veltetec.mel.MenuListActivity;
import com.veltetec.mel.R;
import com.veltetec.mel.services.SelectServiceTypeActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import evvero.mobile.core.Action;
import evvero.mobile.core.Action1;
import evvero.mobile.core.MathTools;
import evvero.mobile.core.NetworkConnectionChecker;
import evvero.mobile.core.SdLog;
import evvero.mobile.gis.GeoPoint;
import evvero.mobile.gis.gps.LocationService;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.WebServiceLibrary;

public class SearchAddressActivity extends MenuListActivity {

    /**
     * The adapter's backing list. Index 0 is currentLocation in every state this class builds, so
     * a click position indexes straight into it.
     */
    ArrayList<ResultItem> itemList = new ArrayList<ResultItem>();
    SearchItemAdapter adapter;
    ListView listView;
    EditText editTextSearch;
    private LocationService locationService;
    /**
     * Request code for the location settings screen, matched in onActivityResult.
     */
    private static final int INTENT_LOCATION_SOURCE_SETTING = 3;

    /**
     * Map thumbnail size in pixels; onCreate replaces these defaults with 100 by 70 dp converted
     * for the screen density.
     */
    int imageWidth = 100;
    int imageHeight = 70;

    private GetPlaceInLocationService getPlaceInLocationService;
    /**
     * The running search. cancelSearch sets it to null and search replaces it, and queued results
     * compare against it to drop stale ones.
     */
    private SearchService service;

    /**
     * A single row object changed in place by the location fix, the reverse lookup and the
     * settings dialogs. It is re-added at the top whenever the list is rebuilt.
     */
    ResultItem currentLocation = new ResultItem();
    private final static String STRING_CURRENT_LOCATION_NOT_FOUND = "Current location not available";
    private Tracker tracker;

    private SearchHistoryManager historyManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_address_layout);
        super.initMenu();

        tracker = ((MainApp) getApplication()).getTracker(MainApp.TrackerName.APP_TRACKER);

        NetworkConnectionChecker.checkConnection(this, false);

        // Handles location fixes. The update is posted to the list view so that the fields and the
        // adapter change on the UI thread. The service is disabled at the first fix handled, and
        // that fix starts the reverse lookup.
        locationService = new LocationService() {
            @Override
            public void onPositionChanged(LocationService sender, final GeoPoint point) {
                if (currentLocation != null && point != null) {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            locationService.disable();

                            currentLocation.longitude = point.longitude;
                            currentLocation.latitude = point.latitude;
                            currentLocation.isCurrentLocationOk = true;
                            adapter.notifyDataSetChanged();

                            requestPlaceInLocation();
                        }
                    });
                }
            }
        };

        // Placeholder until a fix arrives; while isCurrentLocationOk is false, clicks on this row
        // are ignored.
        currentLocation.name = "Loading...";
        currentLocation.isCurrentLocation = true;
        currentLocation.isCurrentLocationOk = false;
        itemList.add(currentLocation);


        historyManager = new SearchHistoryManager();
        // History loads in the background, and the callback appends it under the current-location
        // row. The callback runs through a Handler on this thread, so it cannot run before
        // onCreate returns and listView and adapter are set below.
        historyManager.load(new Action() {
            @Override
            public void doProcess() {
                ArrayList<ResultItem> history = historyManager.getHistory();
                if (history != null) {
                    SearchAddressActivity.this.itemList.addAll(history);
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });

        adapter = new SearchItemAdapter(this, R.layout.search_address_item, itemList);
        setListAdapter(adapter);

        imageWidth = MathTools.dpToPixel(100, this);
        imageHeight = MathTools.dpToPixel(70, this);

        listView = getListView();

        editTextSearch = (EditText) findViewById(R.id.editTextSearch);
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit drops the running search first, so results of an older query are not
                // appended to the new list.
                cancelSearch();

                itemList.clear();
                adapter.notifyDataSetChanged();

                // For non-empty text, search re-adds the current-location row and then streams
                // results. Empty text restores the current-location row and the history.
                if (s.length() > 0)
                    search(s.toString());
                else {
                    itemList.add(currentLocation);
                    adapter.notifyDataSetChanged();

                    ArrayList<ResultItem> list = historyManager.getHistory();
                    if (list != null) {
                        itemList.addAll(list);
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Updates start only when a usable provider is enabled. Otherwise the user is asked to
        // open location settings, and the outcome is handled in onActivityResult. An exception
        // from the check is logged, and the row keeps showing Loading.
        locationService.initialize(this);
        try {
            if (isProviderEnabled()) {
                locationService.enable();
            } else {
                showGpsDisabledAlert();
            }
        } catch (Exception ex) {
            SdLog.e(ex.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // Stops location updates and detaches both requests, so no late callback touches this
        // activity's views.
        locationService.disable();
        cancelRequestPlaceInLocation();
        cancelSearch();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Positions past the end of itemList are ignored.
        if (itemList.size() > position) {
            ResultItem item = itemList.get(position);

            // The current-location row is clickable only after a fix or a lookup has set
            // isCurrentLocationOk; every other row always is.
            if (!item.isCurrentLocation || (item.isCurrentLocationOk)) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(MainApp.gaCategoryType + " - Address")
                        .setAction("Address Clicked")
                        .setLabel(item.postal)
                        .build());

                // Opens the next screen, then records the row. addHistory skips an entry with the
                // same coordinates and keeps at most ten, newest first, and save writes the file
                // in the background.
                SelectServiceTypeActivity.callActivity(this, item.longitude, item.latitude);

                historyManager.addHistory(item);
                historyManager.save();
            }
        }
    }

    public class SearchItemAdapter extends ArrayAdapter<ResultItem> {

        private LayoutInflater inflater;

        public SearchItemAdapter(Context context, int textViewResourceId, List<ResultItem> objects) {
            super(context, textViewResourceId, objects);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Both row layouts live in the one inflated view, and exactly one is made visible per
            // row, so a recycled view gets both visibilities set again.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.search_address_item, null);

            ResultItem item = getItem(position);

            LinearLayout layoutCurrent = (LinearLayout) convertView.findViewById(R.id.layoutCurrentLocation);
            LinearLayout layoutItem = (LinearLayout) convertView.findViewById(R.id.layoutItem);

            if (item.isCurrentLocation) {
                layoutCurrent.setVisibility(View.VISIBLE);
                layoutItem.setVisibility(View.GONE);

                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                // The map image URL is built from the row's coordinates at the thumbnail pixel
                // size, and these are 0 until a fix arrives. Glide shows the offline placeholder
                // until the image loads, then caches it on disk.
                String url = WebServiceLibrary.getMapImageUrl(10, imageWidth, imageHeight, item.longitude, item.latitude);

                Glide.with(getContext())
                        .load(url)
                        .placeholder(R.drawable.offline_map_sg)
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imageView);

                TextView textViewName  = (TextView) convertView.findViewById(R.id.textViewCurrentLocation);
                textViewName.setText(item.name);

                TextView textViewAddress  = (TextView) convertView.findViewById(R.id.textViewCurrentAddress);
                textViewAddress.setText(item.address);

                // A null or empty address hides the second line, for example before the lookup
                // answers or after a dialog clears it.
                if (item.address == null || item.address.equals(""))
                    textViewAddress.setVisibility(View.GONE);
                else
                    textViewAddress.setVisibility(View.VISIBLE);
            }
            else {
                layoutCurrent.setVisibility(View.GONE);
                layoutItem.setVisibility(View.VISIBLE);

                TextView textViewName  = (TextView) convertView.findViewById(R.id.textViewName);
                textViewName.setText(item.name);

                TextView textViewAddress  = (TextView) convertView.findViewById(R.id.textViewAddress);
                textViewAddress.setText(item.address);
            }

            return convertView;
        }
    }

    /**
     * Stops the reverse lookup and removes its callbacks, so a reply already in flight cannot
     * update the row. The field still holds the old object.
     */
    private void cancelRequestPlaceInLocation() {
        if (getPlaceInLocationService != null) {
            getPlaceInLocationService.cancel();
            getPlaceInLocationService.setProgressChangedCallback(null);
            getPlaceInLocationService.setOnCompletedCallback(null);
        }
    }

    /**
     * Cancels the previous lookup first, so repeated fixes leave only the last request live. The
     * request uses the fix coordinates stored in currentLocation.
     */
    private void requestPlaceInLocation() {
        cancelRequestPlaceInLocation();

        getPlaceInLocationService = new GetPlaceInLocationService();
        GetPlaceInLocationService.Input input = getPlaceInLocationService.getInput();

        input.longitude = currentLocation.longitude;
        input.latitude = currentLocation.latitude;

        // For each returned PlaceItem, the row takes the place's name, address, postal code and
        // coordinates, which replace those of the fix, and the row is enabled for clicks.
        getPlaceInLocationService.setProgressChangedCallback(new Action1<SdWebServiceBasic<GetPlaceInLocationService.Input>.Progress>() {
            @Override
            public void doProcess(SdWebServiceBasic<GetPlaceInLocationService.Input>.Progress parameter) {
                if (parameter != null) {
                    if (parameter.item instanceof GetPlaceInLocationService.PlaceItem) {
                        final GetPlaceInLocationService.PlaceItem placeItem = (GetPlaceInLocationService.PlaceItem) parameter.item;

                        if (currentLocation != null) {
                            // The row is changed on the UI thread, where the adapter reads it.
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    currentLocation.name = placeItem.name;
                                    // For example, block "10", street "Main St", postal "123456" gives
                                    // "10 Main St 123456". A missing part is left out.
                                    currentLocation.address = ((placeItem.block != null ? placeItem.block + " " : "")
                                            + (placeItem.streetname != null ? placeItem.streetname + " " : "")
                                            + (placeItem.postal != null ? placeItem.postal : "")).trim();
                                    currentLocation.longitude = placeItem.longitude;
                                    currentLocation.latitude = placeItem.latitude;
                                    currentLocation.postal = placeItem.postal;

                                    currentLocation.isCurrentLocationOk = true;
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }
        });

        getPlaceInLocationService.openAsync();
    }

    /**
     * Setting the field to null makes queued result runnables of this search fail their identity
     * check and return.
     */
    private void cancelSearch() {
        if (service != null) {
            service.cancel();
            service.setProgressChangedCallback(null);
            service.setOnCompletedCallback(null);
            service = null;
        }
    }

    /**
     * Each result is posted to the UI thread and appended in arrival order after the
     * current-location row, unless the search has been cancelled or replaced by then.
     */
    private void search(String query) {
        cancelSearch();

        service = new SearchService();
        // Captured so that each posted result can check that this search is still the current one.
        final SearchService current = service;

        // Only the query is set; start and limit keep their defaults, so the first 20 results are
        // requested.
        SearchService.Input input = service.getInput();
        input.query = query;

        // Re-adds the current-location row to the list that onTextChanged has just cleared.
        itemList.add(currentLocation);

        service.setProgressChangedCallback(new Action1<SdWebServiceBasic<SearchService.Input>.Progress>() {
            @Override
            public void doProcess(SdWebServiceBasic.Progress parameter) {
                if (parameter != null) {
                    if (parameter.item instanceof SearchItem) {
                        final SearchItem item = (SearchItem) parameter.item;
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (service != current)
                                    return;
                                ResultItem resultItem = new ResultItem();

                                resultItem.name = item.venue;
                                resultItem.address = item.address;
                                resultItem.longitude = item.longitude;
                                resultItem.latitude = item.latitude;
                                resultItem.postal = item.postal;

                                itemList.add(resultItem);
                                adapter.notifyDataSetChanged();
                            }
                        });

                    }
                }
            }
        });

        service.openAsync();
    }





    /**
     * Offers the location settings screen. Yes starts it for a result. Skip, or dismissing the
     * dialog, marks the current-location row as unavailable, and with isCurrentLocationOk still
     * false the row stays unclickable.
     */
    private void showGpsDisabledAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Location Service Disabled");
        builder.setMessage("Auto location is disabled, would you like to enable it in system settings?");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, INTENT_LOCATION_SOURCE_SETTING);
            }
        });

        builder.setNegativeButton("Skip", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                currentLocation.name = STRING_CURRENT_LOCATION_NOT_FOUND;
                currentLocation.address = null;
                adapter.notifyDataSetChanged();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                currentLocation.name = STRING_CURRENT_LOCATION_NOT_FOUND;
                currentLocation.address = null;
                adapter.notifyDataSetChanged();
            }
        });

        builder.show();
    }

    /**
     * Counts as enabled when at least one enabled provider exists other than a lone passive one.
     * Example: [gps, passive] gives true, while [passive], an empty list or null gives false.
     */
    private boolean isProviderEnabled() {
        LocationManager manager = locationService.getLocationManager();
        List<String> list = manager.getProviders(true);

        if (list != null && list.size() > 0) {
            if (list.size() == 1) {
                if (list.get(0).equalsIgnoreCase("passive"))
                    return false;
            }
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not read; the provider check is simply run again. If no provider is
        // enabled yet, the row shows the not-available text.
        if (requestCode == INTENT_LOCATION_SOURCE_SETTING) {
            if (isProviderEnabled()) {
                locationService.enable();
            }
            else {
                currentLocation.name = STRING_CURRENT_LOCATION_NOT_FOUND;
                currentLocation.address = null;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts this screen from any context.
     */
    public static void callActivity(Context context) {
        Intent intent = new Intent(context, SearchAddressActivity.class);
        context.startActivity(intent);
    }
}
