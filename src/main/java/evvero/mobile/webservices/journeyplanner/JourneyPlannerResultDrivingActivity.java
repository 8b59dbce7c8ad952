/*
 * Shows the result of a driving journey: a header with the toll (ERP) cost, travel time and
 * distance of the chosen route, and a list of steps running from start to end. On creation the
 * screen either reuses results already held in JourneyPlannerManager's static fields or asks
 * JourneyPlannerService for them. The service callbacks store each part of the answer in the
 * manager and post UI refreshes. Picking an alternate route in the dropdown rebuilds the header
 * and the step list from the same cached data. Tapping a step or the map button opens a map
 * screen, which can send back a selected index, a position and a zoom.
 */
package evvero.mobile.webservices.journeyplanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltetec.mel.MenuActivity;
import com.veltetec.mel.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import evvero.mobile.core.Action1;
import evvero.mobile.core.SdLog;
import evvero.mobile.webservices.SdWebServiceBasic;

public class JourneyPlannerResultDrivingActivity extends MenuActivity {

    /**
     * Intent extra keys; only the three total keys are read through these constants in onCreate,
     * and the other extras are read by literal names.
     */
    public static final String EXTRAS_METHOD = "method";
    public static final String EXTRAS_VEHICLE = "vehicle";
    public static final String EXTRAS_TIME = "time";
    public static final String EXTRAS_TOTAL_COST = "total_cost";
    public static final String EXTRAS_TOTAL_DISTANCE = "total_distance";
    public static final String EXTRAS_TOTAL_TIME = "total_time";
    /**
     * US locale with exactly two fraction digits, so a cost of 1.5 is shown as "1.50" whatever the
     * device locale.
     */
    private NumberFormat numberFormat;
    private RelativeLayout mainLayout, layoutDisable;
    private LinearLayout header;
    private TextView textViewCost, textViewTime, textViewDistance;
    private ImageButton imageButtonMap;
    private Button buttonRouteAlternate;
    private ListView listViewResult, listViewRouteList;

    private ProgressBar loadingLayout;

    private String startName, destinationName;
    private String startAddress, destinationAddress;
    private double startLongitude, startLatitude, destinationLongitude, destinationLatitude;
    private String totalDistance, totalTime;
    private double totalCost;
    private String countryCode, method, vehicle;
    private long time;

    /**
     * Road whose isSelected flag is currently set; it is cleared before another route is chosen
     * and set again after updateRouteInfo replaces it.
     */
    private JourneyPlannerService.RoadInfo lastSelectedRoad;
    private AlternateRouteAdapter alternateRoutesAdapter;
    private JourneyPlannerAdapter journeyPlannerAdapter;
    /**
     * Backing list shared with journeyPlannerAdapter; updateNavigations clears and refills it in
     * place, so the adapter always sees the same list object.
     */
    private ArrayList<JourneyPlannerService.IJpMapItem> journeyItemList = new ArrayList<JourneyPlannerService.IJpMapItem>();
    private JourneyPlannerService journeyPlannerService;
    /**
     * 181 and 91 lie outside the valid longitude (±180) and latitude (±90) ranges, so they mark
     * that no position has been picked yet.
     */
    private double lastLongitude = 181.0;
    private double lastLatitude = 91.0;
    /**
     * -1 marks that no zoom has come back from the map screen yet; onActivityResult replaces it.
     */
    private double mapZoomScale;
    /**
     * Index of the alternate route shown, used for drivingRoadList, drivingErpGroupList and
     * drivingRouteNavigationList alike; it differs from selectedIndex, which is a row in the step
     * list.
     */
    private int selectedRoute;
    /**
     * -1 means no step is highlighted; the map button treats it as 0, and onActivityResult sets it
     * from the map screen.
     */
    private int selectedIndex = -1;
    private String string_currency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Per-screen selection state is reset here, because the journey data itself may outlive
        // the screen in JourneyPlannerManager.
        lastSelectedRoad = null;
        mapZoomScale = -1;
        selectedRoute = 0;

        numberFormat = DecimalFormat.getInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        string_currency = "$";

        setTitle(getString(R.string.journey_planner_title_driving));

        // getExtras() is used without a null check, so this screen must be started with an intent
        // that carries extras.
        Intent i = getIntent();
        Bundle extras = i.getExtras();
        countryCode = extras.getString("country_code");
        startName = extras.getString("start_name");
        startLongitude = extras.getDouble("start_longitude", 0);
        startLatitude = extras.getDouble("start_latitude", 0);
        startAddress = extras.getString("start_address");
        destinationName = extras.getString("destination_name");
        destinationLongitude = extras.getDouble("destination_longitude", 0);
        destinationLatitude = extras.getDouble("destination_latitude", 0);
        destinationAddress = extras.getString("destination_address");
        countryCode = extras.getString("country_code");
        method = extras.getString("method");
        vehicle = extras.getString("vehicle");
        time = extras.getLong("time");
        // Missing extras give the Bundle defaults: 0 for the cost and null for the distance and
        // time strings, which the null checks below then skip.
        totalCost = extras.getDouble(EXTRAS_TOTAL_COST);
        totalDistance = extras.getString(EXTRAS_TOTAL_DISTANCE);
        totalTime = extras.getString(EXTRAS_TOTAL_TIME);

        // The content view must be set before any findViewById call below, or every lookup returns
        // null.
        this.setContentView(R.layout.journey_planner_result_detail_driving_layout);

        initMenu();

        // mainLayout is used later to post work from the service callbacks onto the UI thread.
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);

        //Header
        initializeHeader();

        //Listview
        listViewResult = (ListView) findViewById(R.id.listViewResult);

        // The step adapter is created only when the layout has this list; updateNavigations later
        // calls it without a null check.
        if (listViewResult != null) {
            journeyPlannerAdapter = new JourneyPlannerAdapter(JourneyPlannerResultDrivingActivity.this, R.layout.journey_planner_result_item_layout, journeyItemList);
            listViewResult.setAdapter(journeyPlannerAdapter);

            listViewResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                    // Coordinates are copied only for positions that exist, so a stale click after
                    // the list was cleared leaves the last position as it was.
                    if (journeyItemList.size() > position) {
                        JourneyPlannerService.IJpMapItem item = journeyItemList.get(position);
                        lastLongitude = item.getLongitude();
                        lastLatitude = item.getLatitude();
                    }
                    openMap(position);
                }
            });
        }
        loadingLayout = (ProgressBar) findViewById(R.id.progressBarLoading);

        layoutDisable = (RelativeLayout) findViewById(R.id.relativeLayoutHide);
        // This overlay sits behind the open route dropdown; a tap on it closes both, just as the
        // back key does.
        layoutDisable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listViewRouteList != null) {
                    listViewRouteList.setVisibility(View.GONE);
                }
                layoutDisable.setVisibility(View.GONE);
            }
        });

        //set initial data
        if (textViewCost != null) {
            // The cost has no value from the extras at this point, so "loading" stays until
            // updateRouteInfo computes the toll sum.
            textViewCost.setText(this.getString(R.string.loading___));
        }
        // Time and distance from the caller are shown at once and are later replaced by the
        // selected road's own values.
        if (textViewTime != null && totalTime != null) {
            textViewTime.setText(totalTime);
        }
        if (textViewDistance != null && totalDistance != null) {
            textViewDistance.setText(totalDistance);
        }

        // When cached results exist, updateDisplay hides the spinner again at once; otherwise it
        // stays until the service's completion callback.
        setLoadingVisible(true);
        // drivingHasResult is set only in the completion callback, so a screen that is created
        // again reuses the last finished request instead of querying again.
        if (JourneyPlannerManager.drivingHasResult) {
            updateDisplay();
        } else {
            calculateJourneyPlan();
        }
    }

    /**
     * Rebuilds the whole screen from the manager's cached lists for route 0. It uses the same
     * steps as a fresh request, but all at once.
     */
    private void updateDisplay() {
        //update selected journey route
        updateAlternateRoute();
        updateRouteInfo(0);
        updateNavigations(0);
        //update adapter

        if (JourneyPlannerManager.drivingRoadList != null) {
            // A new adapter is bound over the shared static road list, so rows show whatever that
            // list holds at draw time.
            alternateRoutesAdapter = new AlternateRouteAdapter(this, R.layout.journey_planner_car_route_item, JourneyPlannerManager.drivingRoadList);
            if (listViewRouteList != null && alternateRoutesAdapter != null) {
                listViewRouteList.setAdapter(alternateRoutesAdapter);
            }
        }
        setLoadingVisible(false);
    }

    /**
     * loadingLayout is used without a null check, so the layout must contain progressBarLoading.
     */
    private void setLoadingVisible(boolean visible) {
        if (visible) {
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the header views and wires three controls: the map button, the route dropdown
     * toggle and the dropdown item click. The map button and both route views are used unguarded,
     * so the layout must define them.
     */
    private void initializeHeader() {
        //Header
        header = (LinearLayout) findViewById(R.id.linearLayoutDrivingHeader);
        textViewCost = (TextView) findViewById(R.id.textViewDrivingErp);
        textViewTime = (TextView) findViewById(R.id.textViewDrivingTime);
        textViewDistance = (TextView) findViewById(R.id.textViewDrivingDistance);
        imageButtonMap = (ImageButton) findViewById(R.id.imageButtonDrivingMap);
        imageButtonMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no step chosen yet, the map opens on the first item, which is normally the
                // start point.
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                // After the clamp, selectedIndex is never negative; the size check alone keeps an
                // empty list from throwing, and then the previous position is sent.
                if (selectedIndex > -1 && journeyItemList.size() > selectedIndex) {
                    JourneyPlannerService.IJpMapItem item = journeyItemList.get(selectedIndex);
                    lastLongitude = item.getLongitude();
                    lastLatitude = item.getLatitude();
                }
                openMap(selectedIndex);
            }
        });

        buttonRouteAlternate = (Button) findViewById(R.id.relativeLayoutDrivingPath);

        buttonRouteAlternate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dropdown opens only when the service sent more than one route; with zero or
                // one route a tap does nothing.
                if (JourneyPlannerManager.drivingRouteList != null && JourneyPlannerManager.drivingRouteList.size() > 1) {
                    if (listViewRouteList.getVisibility() == View.VISIBLE) {
                        listViewRouteList.setVisibility(View.GONE);
                        layoutDisable.setVisibility(View.GONE);
                    } else {
                        listViewRouteList.setVisibility(View.VISIBLE);
                        layoutDisable.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        listViewRouteList = (ListView) findViewById(R.id.listViewDrivingRoute);
        listViewRouteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The old road's flag is cleared first, because updateRouteInfo reassigns
                // lastSelectedRoad to the newly chosen road.
                if (lastSelectedRoad != null) {
                    lastSelectedRoad.isSelected = false;
                }
                // Route index and list position are treated as equal, so the dropdown rows must
                // follow the order of drivingRoadList.
                selectedRoute = position;
                updateRouteInfo(selectedRoute);
                updateNavigations(selectedRoute);
                // If position is out of range, updateRouteInfo leaves lastSelectedRoad unchanged,
                // and the old road is marked selected again.
                if (lastSelectedRoad != null) {
                    lastSelectedRoad.isSelected = true;
                }
                if (alternateRoutesAdapter != null) {
                    // Redraws the rows so the marker icon moves to the row matching the new
                    // selectedRoute.
                    alternateRoutesAdapter.notifyDataSetChanged();
                }
                listViewRouteList.setVisibility(View.GONE);
                layoutDisable.setVisibility(View.GONE);
            }
        });


        // The header is made visible only after all its listeners are wired.
        if (header != null) {
            header.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Starts the map screen for one step of the selected route. The dropdown and overlay are
     * closed first so they are not left open on return. The target row, the route, the last known
     * position and the zoom all travel as extras.
     */
    private void openMap(int index) {
        if (listViewRouteList != null) {
            listViewRouteList.setVisibility(View.GONE);
        }
        if (layoutDisable != null) {
            layoutDisable.setVisibility(View.GONE);
        }
        Intent journeyPlannerResultMapIntent = new Intent(JourneyPlannerResultDrivingActivity.this, JourneyPlannerMapBaloonActivity.class);
        journeyPlannerResultMapIntent.putExtra("selected_route_index", selectedRoute);
        journeyPlannerResultMapIntent.putExtra("selected_index", index);

        journeyPlannerResultMapIntent.putExtra("method", method);
        journeyPlannerResultMapIntent.putExtra("vehicle", vehicle);

        journeyPlannerResultMapIntent.putExtra("longitude", this.lastLongitude);
        journeyPlannerResultMapIntent.putExtra("latitude", this.lastLatitude);
        journeyPlannerResultMapIntent.putExtra("map_zoom_scale", this.mapZoomScale);
        // A layout resource id serves as the request code; onActivityResult matches on the same
        // id, so the two must stay equal.
        startActivityForResult(journeyPlannerResultMapIntent, R.layout.journey_planner_result_map_layout);
    }

    @Override
    public void onBackPressed() {
        // An open route dropdown is closed first, and only a second back press leaves the screen.
        if (listViewRouteList != null && listViewRouteList.getVisibility() == View.VISIBLE) {
            listViewRouteList.setVisibility(View.GONE);
            layoutDisable.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Calculate Journey Plan Driving Path
     */
    private void calculateJourneyPlan() {
        // A new request always starts on the first route, so the header and the list match the
        // indices the callbacks use.
        selectedRoute = 0;
        //clear previous result
        JourneyPlannerManager.resetDrivingResult();
        // The map stays disabled until the completion callback, so the map is never opened on
        // half-loaded data.
        imageButtonMap.setEnabled(false);
        // Any request still running is cancelled, so an older one cannot write into the freshly
        // reset manager lists.
        if (journeyPlannerService != null) {
            journeyPlannerService.cancel();
        }
        journeyPlannerService = new JourneyPlannerService();
        // Only coordinates, country, method, vehicle and time are sent; the start and destination
        // names and addresses are kept for display only.
        JourneyPlannerService.Input input = journeyPlannerService.createInput();
        input.startLongitude = startLongitude;
        input.startLatitude = startLatitude;
        input.endLongitude = destinationLongitude;
        input.endLatitude = destinationLatitude;
        input.countryCode = countryCode;
        input.method = method;
        input.vehicle = vehicle;
        input.time = time;

        journeyPlannerService.setInput(input);

        // This callback and the start/end, car park and ERP callbacks only store data. Their
        // effect on screen comes later, from the navigation, road and completion callbacks that
        // refresh the views.
        journeyPlannerService.setOnRouteListReceivedCallback(new Action1<ArrayList<JourneyPlannerService.RouteInfo>>() {
            @Override
            public void doProcess(ArrayList<JourneyPlannerService.RouteInfo> drivingRouteList) {
                JourneyPlannerManager.drivingRouteList = drivingRouteList;
            }
        });

        journeyPlannerService.setOnStartEndReceivedCallback(new Action1<ArrayList<JourneyPlannerService.EndPoint>>() {
            @Override
            public void doProcess(ArrayList<JourneyPlannerService.EndPoint> drivingStartEnd) {
                JourneyPlannerManager.drivingStartEnd = drivingStartEnd;
            }
        });

        journeyPlannerService.setOnCarParkReceivedCallback(new Action1<JourneyPlannerService.CarParkInfo>() {
            @Override
            public void doProcess(JourneyPlannerService.CarParkInfo carPark) {
                // Car parks arrive one at a time and are appended, so drivingCarParks builds up
                // across calls rather than being replaced.
                JourneyPlannerManager.drivingCarParks.add(carPark);
            }
        });

        journeyPlannerService.setOnRouteNavigationListReceivedCallback(new Action1<ArrayList<JourneyPlannerService.RouteNavigation>>() {
            @Override
            public void doProcess(ArrayList<JourneyPlannerService.RouteNavigation> drivingRouteNavigationList) {
                // The steps are stored before the refresh is posted, because updateNavigations
                // reads them back from the manager.
                JourneyPlannerManager.drivingRouteNavigationList = drivingRouteNavigationList;

                //post to the UI thread
                mainLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Always route 0: a new answer resets the list to the first route,
                        // matching selectedRoute reset above.
                        updateNavigations(0);
                    }
                });
            }
        });

        journeyPlannerService.setOnRoadListReceivedCallback(new Action1<ArrayList<JourneyPlannerService.RoadInfo>>() {
            @Override
            public void doProcess(ArrayList<JourneyPlannerService.RoadInfo> drivingRoadList) {
                // Storing the road list lets updateRouteInfo fill the dropdown button and header
                // from route 0 once the post runs.
                JourneyPlannerManager.drivingRoadList = drivingRoadList;

                //post to the UI thread
                mainLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAlternateRoute();
                    }
                });
            }
        });

        journeyPlannerService.setOnErpListReceivedCallback(new Action1<ArrayList<JourneyPlannerService.ErpGroup>>() {
            @Override
            public void doProcess(ArrayList<JourneyPlannerService.ErpGroup> drivingErpGroupList) {
                JourneyPlannerManager.drivingErpGroupList = drivingErpGroupList;
            }
        });

        journeyPlannerService.setOnCompletedCallback(new Action1<SdWebServiceBasic<JourneyPlannerService.Input>.Result>() {
            @Override
            public void doProcess(SdWebServiceBasic<JourneyPlannerService.Input>.Result result) {
                // The spinner is hidden and the map enabled whether or not the request succeeded;
                // the result argument is not inspected.
                setLoadingVisible(false);
                imageButtonMap.setEnabled(true);
                ArrayList<JourneyPlannerService.RoadInfo> roadList = JourneyPlannerManager.drivingRoadList;
                // The adapter is built over whatever road list was stored; ArrayAdapter treats a
                // null list as empty.
                alternateRoutesAdapter = new AlternateRouteAdapter(JourneyPlannerResultDrivingActivity.this, R.layout.journey_planner_car_route_item, roadList);

                // The flag is set before the adapter is bound, so a later onCreate takes the
                // cached path even if this screen is closed now.
                JourneyPlannerManager.drivingHasResult = true;

                if (listViewRouteList != null && alternateRoutesAdapter != null) {
                    listViewRouteList.setAdapter(alternateRoutesAdapter);
                }
            }
        });
        journeyPlannerService.openAsync();
    }

    /**
     * A new road list always shows route 0 in the header; the step list is refreshed by its own
     * callback.
     */
    private void updateAlternateRoute() {
        updateRouteInfo(0);
    }

    /**
     * Shows the header for one route: button title, toll sum, time and distance. An index that is
     * out of range, or a list that is null, leaves everything unchanged. For example, ERP prices
     * 1.0 and 0.5 in that route's group give 1.5, shown as "$1.50".
     */
    private void updateRouteInfo(int routeIndex) {
        if (JourneyPlannerManager.drivingRoadList != null && JourneyPlannerManager.drivingRoadList.size() > routeIndex) {
            JourneyPlannerService.RoadInfo selectedRoad = JourneyPlannerManager.drivingRoadList.get(routeIndex);
            lastSelectedRoad = selectedRoad;
            if (buttonRouteAlternate != null) {
                buttonRouteAlternate.setText(selectedRoad.title);
                // The dropdown style shows only when more than one road exists, and it tells the
                // user the button opens a list.
                if (JourneyPlannerManager.drivingRoadList.size() > 1) {
                    buttonRouteAlternate.setBackgroundResource(R.drawable.sd_btn_dropdown);
                } else {
                    buttonRouteAlternate.setBackgroundResource(R.drawable.sd_btn);
                }
            }
            double cost = 0;
            // ERP groups are matched to roads by index; a missing group leaves the cost at 0,
            // shown as "$0.00".
            if (JourneyPlannerManager.drivingErpGroupList != null && JourneyPlannerManager.drivingErpGroupList.size() > routeIndex) {
                for (JourneyPlannerService.ErpInfo erpInfo : JourneyPlannerManager.drivingErpGroupList.get(routeIndex).erpList) {
                    cost += erpInfo.price;
                }
            }
            if (textViewCost != null) {
                textViewCost.setText(string_currency + numberFormat.format(cost));
            }
            if (textViewTime != null) {
                textViewTime.setText(selectedRoad.totalTimeString);
            }
            if (textViewDistance != null) {
                textViewDistance.setText(selectedRoad.totalDistance);
            }
        }
    }

    /**
     * Rebuilds the step list in a fixed order: start point, the chosen route's steps, every car
     * park, then the end point. JourneyPlannerAdapter depends on this order: index 0 is the start,
     * the last index is the end, and car parks sit just before the end. For example, 4 steps and 2
     * car parks give 8 rows, with car parks at rows 5 and 6.
     */
    private void updateNavigations(int routeIndex) {
        // Cleared in place because the adapter holds this same list object.
        journeyItemList.clear();
        ArrayList<JourneyPlannerService.EndPoint> startEndList = JourneyPlannerManager.drivingStartEnd;
        ArrayList<JourneyPlannerService.RouteNavigation> drivingRouteNavigationList = JourneyPlannerManager.drivingRouteNavigationList;

        if (startEndList != null && startEndList.size() > 0) {
            journeyItemList.add(startEndList.get(0));
        }
        if (drivingRouteNavigationList != null && drivingRouteNavigationList.size() > routeIndex) {
            for (JourneyPlannerService.NavigationInfo navInfo : drivingRouteNavigationList.get(routeIndex).navigationList) {
                journeyItemList.add(navInfo);
            }
        }

        // Car parks are not split by route, so the same car parks follow the steps of every route.
        if (JourneyPlannerManager.drivingCarParks != null) {
            for (JourneyPlannerService.CarParkInfo carPark : JourneyPlannerManager.drivingCarParks) {
                journeyItemList.add(carPark);
            }
        }

        if (startEndList != null && startEndList.size() > 1) {
            journeyItemList.add(startEndList.get(1));
        }

        // journeyPlannerAdapter is used unguarded, so this needs the listViewResult branch in
        // onCreate to have run.
        journeyPlannerAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onDestroy() {
        // The journey request is cancelled, so it is not left running after the screen is gone.
        if (journeyPlannerService != null) {
            journeyPlannerService.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Anything other than a confirmed result from the map screen, such as a back press, leaves
        // the selection and position as they were.
        if (requestCode == R.layout.journey_planner_result_map_layout && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();

            // The map screen's selection, position and zoom are kept so the next openMap reopens
            // the map where the user left it.
            selectedIndex = extras.getInt("selected_index");
            lastLongitude = extras.getDouble("longitude");
            lastLatitude = extras.getDouble("latitude");
            mapZoomScale = extras.getDouble("map_zoom_scale");

            // Only an index inside the current list is highlighted and scrolled to. The adapter
            // colours the row whose index equals selectedIndex.
            if (journeyItemList.size() > selectedIndex) {
                try {
                    if (journeyPlannerAdapter != null) {
                        journeyPlannerAdapter.notifyDataSetChanged();

                    }
                    listViewResult.requestFocus();
                    listViewResult.setSelection(selectedIndex);
                } catch (Exception e) {
                    SdLog.e(e.getMessage());
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dropdown rows for the alternate routes, built from drivingRoadList. The row for
     * selectedRoute shows a marker icon.
     */
    private class AlternateRouteAdapter extends ArrayAdapter<JourneyPlannerService.RoadInfo> {
        private ArrayList<JourneyPlannerService.RoadInfo> directionList;
        private Context context;
        private LayoutInflater inflatter;

        public AlternateRouteAdapter(Context context, int textViewResourceId, ArrayList<JourneyPlannerService.RoadInfo> directionList) {
            // The resource given to super matters only to ArrayAdapter's own getView, which is
            // overridden here; rows always inflate journey_planner_car_route_item.
            super(context, textViewResourceId, directionList);
            this.directionList = directionList;
            this.context = context;
            inflatter = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            JourneyPlannerService.RoadInfo road = directionList.get(index);
            View viewRows = convertView;
            if (viewRows == null) {
                viewRows = inflatter.inflate(R.layout.journey_planner_car_route_item, null);
            }

            if (road != null && viewRows != null) {
                TextView textViewTitle = (TextView) viewRows.findViewById(R.id.textViewTitle);
                if (textViewTitle != null) {
                    // Routes are numbered from 1 for display, so index 0 reads "Route 1 via ...".
                    textViewTitle.setText("Route " + (index + 1) + " via " + road.title);
                }
                TextView textViewDesc = (TextView) viewRows.findViewById(R.id.textViewDesc);
                if (textViewDesc != null) {
                    // The same per-index ERP sum as updateRouteInfo, but here the raw double is
                    // joined into the text, so 1.5 reads "ERP $1.5" with no fixed decimals.
                    double cost = 0;
                    if (JourneyPlannerManager.drivingErpGroupList != null && JourneyPlannerManager.drivingErpGroupList.size() > index) {
                        for (JourneyPlannerService.ErpInfo erpInfo : JourneyPlannerManager.drivingErpGroupList.get(index).erpList) {
                            cost += erpInfo.price;
                        }
                    }
                    textViewDesc.setText("ERP $" + cost + ", " + road.totalTimeString + " " + getString(R.string.journey_planner_drive_over_distance) + " " + road.totalDistance + " km");
                }

                ImageView imageViewAvatar = (ImageView) viewRows.findViewById(R.id.imageViewAvatar);
                if (imageViewAvatar != null) {
                    // Both branches set visibility, because a recycled row may still show the
                    // marker from another route.
                    if (index == selectedRoute) {
                        imageViewAvatar.setVisibility(View.VISIBLE);
                    } else {
                        imageViewAvatar.setVisibility(View.GONE);
                    }
                }
            }

            // A plain TextView is returned when no row view exists, because getView must never
            // return null.
            if (viewRows == null) {
                viewRows = new TextView(this.context);
                SdLog.e("Null Nearby Tips Convert View On " + index);
            }
            return viewRows;
        }
    }

    /**
     * Step list rows. The row kind comes from the item's runtime type: NavigationInfo, EndPoint or
     * CarParkInfo. Its position in the list decides the start and end sections, the numbering and
     * the car park letters.
     */
    private class JourneyPlannerAdapter extends ArrayAdapter<JourneyPlannerService.IJpMapItem> {
        private ArrayList<JourneyPlannerService.IJpMapItem> directionList;
        private Context context;
        private LayoutInflater inflatter;

        private int carparkBackgroundColor;
        private int selectedBackgroundColor;

        public JourneyPlannerAdapter(Context context, int textViewResourceId, ArrayList<JourneyPlannerService.IJpMapItem> directionList) {
            super(context, textViewResourceId, directionList);
            this.directionList = directionList;
            this.context = context;
            // Car park rows get a light grey background; the row matching selectedIndex gets blue,
            // which is applied last so it overrides the grey.
            carparkBackgroundColor = Color.rgb(200, 200, 200);
            selectedBackgroundColor = Color.rgb(51, 153, 255);
            inflatter = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            JourneyPlannerService.IJpMapItem item = directionList.get(index);
            View viewRows = convertView;
            if (viewRows == null) {
                // The inflated layout is fixed here, whatever resource was given to the
                // constructor.
                viewRows = inflatter.inflate(R.layout.journey_planner_result_item_layout_3, null);
            }

            if (item != null && viewRows != null) {
                // Background and all three sections are reset first, because convertView may be a
                // recycled row that was a car park, highlighted or another kind.
                viewRows.setBackgroundResource(android.R.color.background_light);

                LinearLayout layoutStart = (LinearLayout) viewRows.findViewById(R.id.layoutStart);
                layoutStart.setVisibility(View.GONE);

                LinearLayout layoutDirection = (LinearLayout) viewRows.findViewById(R.id.layoutInfo);
                layoutDirection.setVisibility(View.GONE);

                LinearLayout layoutEnd = (LinearLayout) viewRows.findViewById(R.id.layoutEnd);
                layoutEnd.setVisibility(View.GONE);

                if (item instanceof JourneyPlannerService.NavigationInfo) {
                    layoutDirection.setVisibility(View.VISIBLE);
                    TextView textViewDirectionTitle = (TextView) viewRows.findViewById(R.id.textViewDirectionTitle);
                    if (textViewDirectionTitle != null) {
                        textViewDirectionTitle.setText(item.getTitle());
                    }
                    TextView textViewDirection = (TextView) viewRows.findViewById(R.id.textViewDirection);
                    if (textViewDirection != null) {
                        textViewDirection.setText(item.getDescription());
                    }
                    TextView textViewCarpark = (TextView) viewRows.findViewById(R.id.textViewCarpark);
                    JourneyPlannerService.NavigationInfo navInfo = (JourneyPlannerService.NavigationInfo) item;

                    TextView textViewDistance = (TextView) viewRows.findViewById(R.id.textViewDistance);
                    if (textViewDistance != null) {
                        textViewDistance.setVisibility(View.VISIBLE);
                        // A null or empty distance hides the field, so the step text spans the
                        // row.
                        if (navInfo.distanceString != null && !navInfo.distanceString.equals("")) {
                            textViewDistance.setVisibility(View.VISIBLE);
                            textViewDistance.setText(navInfo.distanceString);
                        } else {
                            textViewDistance.setVisibility(View.GONE);
                        }
                    }

                    ImageView imageViewDirection = (ImageView) viewRows.findViewById(R.id.imageViewDirection);
                    if (imageViewDirection != null) {
                        // Only inner rows get a direction arrow, and only when directionResId is
                        // not negative, so -1 marks a step with no icon.
                        if (index > 0 && index < directionList.size() - 1) {
                            int id = navInfo.directionResId;
                            if (id > -1) {
                                imageViewDirection.setImageResource(navInfo.directionResId);
                                imageViewDirection.setVisibility(View.VISIBLE);
                            } else {
                                imageViewDirection.setVisibility(View.GONE);
                            }
                        } else {
                            imageViewDirection.setVisibility(View.GONE);
                        }
                    }

                    ImageView imageViewAvatar = (ImageView) viewRows.findViewById(R.id.imageViewAvatar);
                    imageViewAvatar.setVisibility(View.VISIBLE);
                    // Set circle background for the step number
                    imageViewAvatar.setImageResource(R.drawable.ic_journey_planner_circle_white);
                    TextView textViewAvatar = (TextView) viewRows.findViewById(R.id.textViewAvatar);
                    if (textViewAvatar != null) {
                        // The step number is the list index itself, so the first step after the
                        // start reads 1; the first and last rows get no number.
                        if (index == 0 || index == directionList.size() - 1) {
                            textViewAvatar.setVisibility(View.GONE);
                        } else {
                            textViewAvatar.setVisibility(View.VISIBLE);
                            textViewAvatar.setText(String.valueOf(index));
                        }
                    }

                    View lineView = viewRows.findViewById(R.id.linearLayoutInfoLine);
                    if (lineView != null) {
                        if (index == 0 || index == directionList.size() - 1) {
                            lineView.setVisibility(View.GONE);
                        } else {
                            lineView.setVisibility(View.VISIBLE);

                            // The connector colour follows the step's mode: train uses the MRT
                            // line colour looked up by serviceName, bus and walking have their own
                            // colours, and anything else, including a null mode, gets the default.
                            if (navInfo.vehicleType != null) {
                                if (navInfo.vehicleType.equals("train")) {
                                    lineView.setBackgroundColor(JourneyPlannerManager.getMRTServiceColor(navInfo.serviceName));
                                } else if (navInfo.vehicleType.equals("bus")) {
                                    lineView.setBackgroundColor(JourneyPlannerManager.LINE_COLOR_BUS);
                                } else if (navInfo.vehicleType.equals("walking")) {
                                    lineView.setBackgroundColor(JourneyPlannerManager.LINE_COLOR_WALK);
                                } else {
                                    lineView.setBackgroundColor(JourneyPlannerManager.LINE_COLOR_DEFAULT);
                                }
                            } else {
                                lineView.setBackgroundColor(JourneyPlannerManager.LINE_COLOR_DEFAULT);
                            }
                        }
                    }

                    //hide carpark number
                    if (textViewCarpark != null) {
                        textViewCarpark.setVisibility(View.GONE);


                    }
                } else if (item instanceof JourneyPlannerService.EndPoint) {
                    // An EndPoint shows as start only at index 0 and as end only at the last
                    // index; anywhere else its row stays blank.
                    if (index == 0) {
                        layoutStart.setVisibility(View.VISIBLE);
                        TextView textViewStartName = (TextView) layoutStart.findViewById(R.id.textViewStartTitle);
                        textViewStartName.setText(item.getTitle());
                        TextView textViewStartInfo1 = (TextView) layoutStart.findViewById(R.id.textViewStartInfo1);
                        textViewStartInfo1.setText(item.getDescription());
                    } else if (index == directionList.size() - 1) {
                        layoutEnd.setVisibility(View.VISIBLE);
                        TextView textViewEndName = (TextView) layoutEnd.findViewById(R.id.textViewEndTitle);
                        textViewEndName.setText(item.getTitle());
                        TextView textViewEndInfo1 = (TextView) layoutEnd.findViewById(R.id.textViewEndInfo1);
                        textViewEndInfo1.setText(item.getDescription());
                    }

                } else if (item instanceof JourneyPlannerService.CarParkInfo) {
                    // Grey car park background; only a match with selectedIndex below can change
                    // it.
                    viewRows.setBackgroundColor(carparkBackgroundColor);
                    layoutDirection.setVisibility(View.VISIBLE);
                    TextView textViewDirectionTitle = (TextView) viewRows.findViewById(R.id.textViewDirectionTitle);
                    if (textViewDirectionTitle != null) {
                        textViewDirectionTitle.setText(item.getTitle());
                    }
                    TextView textViewDirection = (TextView) viewRows.findViewById(R.id.textViewDirection);
                    if (textViewDirection != null) {
                        textViewDirection.setVisibility(View.GONE);
                    }
                    TextView textViewDistance = (TextView) viewRows.findViewById(R.id.textViewDistance);
                    if (textViewDistance != null) {
                        textViewDistance.setVisibility(View.GONE);
                    }
                    ImageView imageViewDirection = (ImageView) viewRows.findViewById(R.id.imageViewDirection);
                    if (imageViewDirection != null) {
                        imageViewDirection.setVisibility(View.VISIBLE);
                        imageViewDirection.setImageResource(R.drawable.ic_journey_planner_cp);
                    }

                    ImageView imageViewAvatar = (ImageView) viewRows.findViewById(R.id.imageViewAvatar);
                    // INVISIBLE rather than GONE keeps the avatar's space, so car park text lines
                    // up with the numbered steps.
                    imageViewAvatar.setVisibility(View.INVISIBLE);
                    TextView textViewAvatar = (TextView) viewRows.findViewById(R.id.textViewAvatar);
                    if (textViewAvatar != null) {
                        textViewAvatar.setVisibility(View.GONE);
                    }

                    View lineView = viewRows.findViewById(R.id.linearLayoutInfoLine);
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                        lineView.setBackgroundColor(JourneyPlannerManager.LINE_COLOR_DEFAULT);
                    }

                    //update carpark letter (A, B, C, ...)
                    TextView textViewCarpark = (TextView) viewRows.findViewById(R.id.textViewCarpark);
                    if (textViewCarpark != null) {
                        textViewCarpark.setVisibility(View.VISIBLE);
                        // Car parks fill the rows just before the end point, so the first one sits
                        // at size minus car park count minus 1 and gets pos 0. For example, with 8
                        // rows and 2 car parks, index 5 gives 5 - 6 + 1 = 0 and index 6 gives 1.
                        int pos = index - (directionList.size() - JourneyPlannerManager.drivingCarParks.size()) + 1;
                        int asciiSymbol = 65;
                        // Adds the offset to 65, the code of 'A', so pos 0 shows "A" and pos 1
                        // shows "B".
                        char c = (char) (pos + asciiSymbol);
                        textViewCarpark.setText(String.valueOf(c));
                    }
                }

                // Checked after every branch, so the highlight wins over the car park grey.
                if (selectedIndex == index) {
                    viewRows.setBackgroundColor(selectedBackgroundColor);
                }
            } else {
                textViewDistance.setVisibility(View.GONE);
            }

            // A plain TextView is returned when no row view exists, because getView must never
            // return null.
            if (viewRows == null) {
                viewRows = new TextView(this.context);
                SdLog.e("Null Nearby Tips Convert View On " + index);
            }
            return viewRows;
        }
    }
}
