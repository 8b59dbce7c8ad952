/*
 * Shows the detailed result of a bus or bus-and-train journey: the start, destination, mode and
 * summary figures come from the launching intent, and the routes either come from lists already
 * cached in JourneyPlannerManager's static fields or are requested from JourneyPlannerService. The
 * service callbacks store each list in the static field that matches vehicleNum and post UI
 * refreshes onto mainLayout. updateRouteInfo fills the header and the icon strip for one route,
 * and updateNavigations rebuilds journeyItemList (start point, steps, end point) for
 * JourneyPlannerAdapter. AlternateRouteAdapter fills a drop-down with every alternate route, and
 * picking one redraws both views. Tapping a step or the map button opens the map screen, and its
 * result moves the highlighted row here. selectedRoute and selectedIndex are the shared state that
 * ties the header, both lists and the map screen together.
 */
package evvero.mobile.webservices.journeyplanner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.veltetec.mel.MenuActivity;
import com.veltetec.mel.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import evvero.mobile.core.Action1;
import evvero.mobile.core.MathTools;
import evvero.mobile.core.SdLog;
import evvero.mobile.core.StringTools;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.CarParkInfo;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.EndPoint;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.IJpMapItem;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.NavigationInfo;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.RoadInfo;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.RouteInfo;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.RouteNavigation;
import evvero.mobile.webservices.nextbus.BusStopService;

/**
 * Screen state is kept in instance fields, but route results are read from and written to
 * JourneyPlannerManager statics, so a later instance of this screen can redraw them without a new
 * request.
 */
public class JourneyPlannerResultBusTrainActivity extends MenuActivity {
    /**
     * Keys for the intent extras read in onCreate. openMap passes method and vehicle to the map
     * screen under the same literal names.
     */
    public static final String EXTRAS_METHOD = "method";
    public static final String EXTRAS_VEHICLE = "vehicle";
    public static final String EXTRAS_TOTAL_COST = "total_cost";
    public static final String EXTRAS_TOTAL_DISTANCE = "total_distance";
    public static final String EXTRAS_TIME = "time";
    public static final String EXTRAS_TOTAL_TIME = "total_time";

    private String countryCode;
    private String startName;
    private double startLongitude;
    private double startLatitude;
    private String startAddress;
    private String destinationName;
    private double destinationLongitude;
    private double destinationLatitude;
    private String destinationAddress;
    private String method;
    /**
     * Only "bus" and "both" are recognised. Any other value, or null, leaves vehicleNum at -1, so
     * no cached list is read or written and no mode title is set.
     */
    private String vehicle; // bus, both
    private long time;

    /**
     * Starting header figures taken from the intent. totalDistance is never shown itself; it only
     * decides whether the distance text gets a loading placeholder.
     */
    private double totalCost;
    private String totalDistance;

    private ListView listViewResult;
    /**
     * Backing list of JourneyPlannerAdapter. updateNavigations clears and refills this same
     * instance, so the adapter only needs notifyDataSetChanged to pick up the new rows.
     */
    private ArrayList<IJpMapItem> journeyItemList = new ArrayList<IJpMapItem>();
    private JourneyPlannerService journeyPlannerService;
    private JourneyPlannerAdapter journeyPlannerAdapter;
    private AlternateRouteAdapter busTrainAlternateRoutesAdapter;
    /**
     * Holds one entry for each service-and-stop pair whose arrival lookup has been started.
     * getBusService searches it to avoid a second lookup for the same pair, and onDestroy cancels
     * every entry.
     */
    private ArrayList<BusStopServiceTag> busServiceTag = new ArrayList<BusStopServiceTag>();

    private RelativeLayout mainLayout;
    private ProgressBar loadingLayout;

    private TextView textViewCost;
    private TextView textViewDistance;
    private TextView textViewTime;
    private LinearLayout layoutBusTrainPath;
    private RelativeLayout layoutRouteComboButton;
    private Button buttonRouteAlternate;
    private RelativeLayout layoutDisable;
    private ListView listViewRouteList;

    private String totalTime;
    private LinearLayout header;
    private TextView textViewTitle;
    private ImageButton imageButtonMap;

    private NumberFormat numberFormat;
    /**
     * RoadInfo whose isSelected flag is currently set. updateRouteInfo reassigns it whenever the
     * requested route index exists in the road list.
     */
    private RoadInfo lastSelectedRoad = null;
    /**
     * 181 and 91 lie outside the valid longitude and latitude ranges. These are the values the map
     * screen receives until a row is tapped or the map returns a position.
     */
    private double lastLongitude = 181;
    private double lastLatitude = 91;
    /**
     * Stays -1 until the map screen returns a zoom scale. After that, each openMap passes the last
     * returned scale back.
     */
    private double mapZoomScale = -1;

    /**
     * Set once in onCreate from vehicle. It picks which group of JourneyPlannerManager lists every
     * read, write and has-result flag in this screen uses.
     */
    private int vehicleNum = -1; // 0 is bus, 1 is both--bus mrt
    /**
     * Index of the shown route in both the road list and the navigation list, which are read at
     * the same index. calculateJourneyPlan resets it to 0, and the route drop-down sets it.
     */
    private int selectedRoute = 0;
    /**
     * Row of journeyItemList that is highlighted and sent to the map. -1 means no row; the map
     * button treats that as row 0.
     */
    private int selectedIndex = -1;

    /**
     * Default title, replaced in onCreate when vehicle names a known mode.
     */
    String actTitle = "Directions";

    /**
     * Prefix for fares drawn in the summary and in the alternate route rows.
     */
    private String string_currency = null;

    /**
     * Reads the launch extras, builds the views, then either redraws cached results or starts a
     * request. getExtras() is used without a null check, so the launching intent must carry a
     * bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // US locale with exactly two fraction digits, for example 2.5 formats as "2.50" and 1234.5
        // as "1,234.50".
        numberFormat = DecimalFormat.getInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);

        string_currency = "$";

        // The title is set once with the default and again further down, once the mode from the
        // intent is known.
        setTitle(actTitle);

        Bundle extras = getIntent().getExtras();
        countryCode = extras.getString("country_code");
        startName = extras.getString("start_name");
        startLongitude = extras.getDouble("start_longitude", 0.0);
        startLatitude = extras.getDouble("start_latitude", 0.0);
        startAddress = extras.getString("start_address");
        destinationName = extras.getString("destination_name");
        destinationLongitude = extras.getDouble("destination_longitude", 0.0);
        destinationLatitude = extras.getDouble("destination_latitude", 0.0);
        destinationAddress = extras.getString("destination_address");
        method = extras.getString(EXTRAS_METHOD);
        vehicle = extras.getString(EXTRAS_VEHICLE);
        time = extras.getLong(EXTRAS_TIME);
        totalCost = extras.getDouble(EXTRAS_TOTAL_COST);
        totalDistance = extras.getString(EXTRAS_TOTAL_DISTANCE);
        totalTime = extras.getString(EXTRAS_TOTAL_TIME);

        // Maps the mode string to vehicleNum and a mode title. "bus" and "both" are checked
        // separately, but only one can match.
        if(vehicle != null) {
            if(vehicle.equals("bus")) {
                vehicleNum = JourneyPlannerManager.VEHICLE_NUMBER_BUS;
                actTitle = getString(R.string.journey_planner_title_bus);
            }

            if(vehicle.equals("both")) {
                vehicleNum = JourneyPlannerManager.VEHICLE_NUMBER_BUS_TRAIN;
                actTitle = getString(R.string.journey_planner_title_bus_train);
            }
        }

        setTitle(actTitle);

        // The content view must be set before any findViewById call. Everything after this line
        // depends on the views it inflates.
        setContentView(R.layout.journey_planner_result_detail_bus_train_layout);
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);

        // Must run before the header texts are used below and before calculateJourneyPlan disables
        // imageButtonMap. It also creates listViewRouteList, which the overlay listener reads.
        initializeHeader();

        listViewResult = (ListView) findViewById(R.id.listViewResult);
        if (listViewResult != null) {
            journeyPlannerAdapter = new JourneyPlannerAdapter(this, R.layout.journey_planner_result_item_layout, journeyItemList);
            listViewResult.setAdapter(journeyPlannerAdapter);

            // Stores the tapped row's coordinates and then opens the map at that row. A position
            // past the list end still opens the map, with the previous coordinates.
            listViewResult.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (journeyItemList.size() > position) {
                        IJpMapItem mapItem = journeyItemList.get(position);
                        lastLongitude = mapItem.getLongitude();
                        lastLatitude = mapItem.getLatitude();
                    }
                    openMap(position);
                }
            });
        }

        loadingLayout = (ProgressBar) findViewById(R.id.progressBarLoading);
        // Overlay shown together with the route drop-down. Tapping it closes both, the same as
        // choosing nothing.
        layoutDisable = (RelativeLayout) findViewById(R.id.relativeLayoutHide);
        layoutDisable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listViewRouteList != null) listViewRouteList.setVisibility(View.GONE);
                layoutDisable.setVisibility(View.GONE);
            }
        });


        // These views come from initializeHeader. They show the intent's figures until
        // updateRouteInfo replaces them with the chosen route's values.
        if(textViewTime != null && totalTime != null) {
            textViewTime.setText(totalTime);
        }

        if(textViewCost != null) {
            textViewCost.setText(string_currency + numberFormat.format(totalCost));
        }


        // Shows a loading placeholder instead of totalDistance. updateRouteInfo later replaces it
        // with the walking distance of the selected route.
        if(this.textViewDistance != null && totalDistance != null) {
            textViewDistance.setText(getString(R.string.loading___));
        }

        // The has-result flags are only set in calculateJourneyPlan's completed callback, so
        // cached lists are reused only after a request for the same mode has finished. Otherwise a
        // new request starts and the spinner stays up until it completes.
        setLoadingVisible(true);
        if((vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS && JourneyPlannerManager.busHasResult) || (vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS_TRAIN && JourneyPlannerManager.busTrainHasResult)) {
            updateDisplay();
        } else {
            calculateJourneyPlan();
        }
    }

    /**
     * Redraws from the cached manager lists: route 0's summary, its steps, and a drop-down adapter
     * for the mode's road list. Used only when the has-result flag is already set, so no request
     * is made.
     */
    private void updateDisplay() {
        updateAlternateRoute();
        updateRouteInfo(0);
        updateNavigations(0);

        if (vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS && JourneyPlannerManager.busRoadList != null) {
            // The resource passed is not used for drawing, because AlternateRouteAdapter.getView
            // inflates its own row layout and never calls the base getView.
            busTrainAlternateRoutesAdapter = new AlternateRouteAdapter(this, R.id.linearLayoutBusTrainPath, JourneyPlannerManager.busRoadList);
            if(listViewRouteList != null && busTrainAlternateRoutesAdapter != null) {
                listViewRouteList.setAdapter(busTrainAlternateRoutesAdapter);
            }
        }
        else if (vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS_TRAIN && JourneyPlannerManager.busTrainRoadList != null) {
            busTrainAlternateRoutesAdapter = new AlternateRouteAdapter(this, R.id.linearLayoutBusTrainPath, JourneyPlannerManager.busTrainRoadList);
            if(listViewRouteList != null && busTrainAlternateRoutesAdapter != null) {
                listViewRouteList.setAdapter(busTrainAlternateRoutesAdapter);
            }
        }

        // Hides the spinner shown in onCreate, since no request will complete to hide it.
        setLoadingVisible(false);

    }

    /**
     * GONE rather than INVISIBLE, so the hidden spinner takes no space in the layout.
     */
    private void setLoadingVisible(boolean visible) {
        if(visible) loadingLayout.setVisibility(View.VISIBLE);
        else loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Finds the header views and wires four listeners: the map button, the route container and its
     * button (both toggle the drop-down), and the drop-down's item selection.
     */
    private void initializeHeader() {
        header = (LinearLayout) findViewById(R.id.LinearLayoutBusTrainHeader);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewCost = (TextView) findViewById(R.id.TextViewBusTrainFare);
        textViewTime = (TextView) findViewById(R.id.TextViewBusTrainTime);
        textViewDistance = (TextView) findViewById(R.id.textViewBusTrainDistance);
        layoutBusTrainPath = (LinearLayout) findViewById(R.id.linearLayoutBusTrainPath);

        // Header label by mode. Any other value keeps whatever text the layout holds.
        if(vehicle != null) {
            if(vehicle.equals("bus")) textViewTitle.setText("Bus");
            if(vehicle.equals("both")) textViewTitle.setText("Bus/MRT");
        }

        imageButtonMap = (ImageButton) findViewById(R.id.imageButtonBusTrainMap);
        imageButtonMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no row selected, the map opens at row 0. Coordinates are only updated when
                // the list has that row.
                if(selectedIndex < 0) selectedIndex = 0;
                if(journeyItemList.size() > selectedIndex) {
                    IJpMapItem mapItem = journeyItemList.get(selectedIndex);
                    lastLongitude = mapItem.getLongitude();
                    lastLatitude = mapItem.getLatitude();
                }

                openMap(selectedIndex);
            }
        });

        layoutRouteComboButton = (RelativeLayout) findViewById(R.id.relativeLayoutBusTrainPath);
        layoutRouteComboButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drop-down only toggles when the current mode has more than one route. With
                // one route, none or an unknown mode, a tap does nothing.
                if((vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS && JourneyPlannerManager.busRouteList != null && JourneyPlannerManager.busRouteList.size() > 1) || (vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS_TRAIN && JourneyPlannerManager.busTrainRouteList != null && JourneyPlannerManager.busTrainRouteList.size() > 1)) {
                    if(listViewRouteList.getVisibility() == View.VISIBLE) {
                        listViewRouteList.setVisibility(View.GONE);
                        layoutDisable.setVisibility(View.GONE);

                    } else {
                        listViewRouteList.setVisibility(View.VISIBLE);
                        layoutDisable.setVisibility(View.VISIBLE);
                    }

                }
            }
        });

        buttonRouteAlternate = (Button) findViewById(R.id.buttonBusTrainPath);
        buttonRouteAlternate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule and toggle as the container listener above, so either the container or
                // its button opens and closes the list.
                if((vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS && JourneyPlannerManager.busRouteList != null && JourneyPlannerManager.busRouteList.size() > 1) || (vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS_TRAIN && JourneyPlannerManager.busTrainRouteList != null && JourneyPlannerManager.busTrainRouteList.size() > 1)) {
                    if(listViewRouteList.getVisibility() == View.VISIBLE) {
                        listViewRouteList.setVisibility(View.GONE);
                        layoutDisable.setVisibility(View.GONE);

                    } else {
                        listViewRouteList.setVisibility(View.VISIBLE);
                        layoutDisable.setVisibility(View.VISIBLE);
                    }

                }
            }
        });

        listViewRouteList = (ListView) findViewById(R.id.listViewBusTrainRoute);
        listViewRouteList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The order matters. The old road's flag is cleared, updateRouteInfo then points
                // lastSelectedRoad at the new road, and only after that is its flag set. If the
                // road list is shorter than position, lastSelectedRoad stays the old road and is
                // marked again.
                if (lastSelectedRoad != null) {
                    lastSelectedRoad.isSelected = false;
                }

                selectedRoute = position;
                updateRouteInfo(selectedRoute);
                updateNavigations(selectedRoute);

                if (lastSelectedRoad != null) {
                    lastSelectedRoad.isSelected = true;
                }

                // Redraws the drop-down rows so that the marker icon, drawn where position equals
                // selectedRoute, moves to the chosen route.
                if(busTrainAlternateRoutesAdapter != null) {
                    busTrainAlternateRoutesAdapter.notifyDataSetChanged();
                }

                listViewRouteList.setVisibility(View.GONE);
                layoutDisable.setVisibility(View.GONE);
            }
        });

        if (header != null) {
            header.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the drop-down and overlay, then opens the map with the route index, the row index, the
     * mode and the last position and zoom. The parameter shadows the selectedIndex field, so a tap
     * on a list row sends that row and leaves the field unchanged.
     */
    private void openMap(int selectedIndex) {
        if(listViewRouteList != null) listViewRouteList.setVisibility(View.GONE);
        if(layoutDisable != null) layoutDisable.setVisibility(View.GONE);

        Intent intent = new Intent(JourneyPlannerResultBusTrainActivity.this, JourneyPlannerMapBaloonActivity.class);
        intent.putExtra("selected_route_index", selectedRoute);
        intent.putExtra("selected_index", selectedIndex);
        intent.putExtra("method", method);
        intent.putExtra("vehicle", vehicle);
        intent.putExtra("longitude", lastLongitude);
        intent.putExtra("latitude", lastLatitude);
        intent.putExtra("map_zoom_scale", mapZoomScale);

        // The request code is a layout resource id. onActivityResult matches the same id to
        // recognise the map screen's answer.
        startActivityForResult(intent, R.layout.journey_planner_result_map_layout);
    }

    @Override
    public void onBackPressed() {

        // While the drop-down is open, Back only closes it and the overlay; a second press leaves
        // the screen.
        if (listViewRouteList != null && listViewRouteList.getVisibility() == View.VISIBLE) {
            listViewRouteList.setVisibility(View.GONE);
            layoutDisable.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Starts a new request for the current mode. Route selection is reset, the route container and
     * map button are disabled until data arrives, and any earlier service is cancelled before a
     * new one is built from the fields read in onCreate.
     */
    private void calculateJourneyPlan() {
        selectedRoute = 0;

        JourneyPlannerManager.resetDrivingResult();
        if (layoutRouteComboButton != null) {
            layoutRouteComboButton.setEnabled(false);
        }
        imageButtonMap.setEnabled(false);

        if (journeyPlannerService != null) {
            journeyPlannerService.cancel();
        }
        journeyPlannerService = new JourneyPlannerService();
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

        // The route list is only stored; nothing is redrawn here. It is what the drop-down toggles
        // read to check for more than one route.
        journeyPlannerService.setOnRouteListReceivedCallback(new Action1<ArrayList<RouteInfo>>() {
            @Override
            public void doProcess(ArrayList<RouteInfo> result) {
                if (vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS) {
                    JourneyPlannerManager.busRouteList = result;
                } else if (vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS_TRAIN) {
                    JourneyPlannerManager.busTrainRouteList = result;
                }
            }
        });

        // Stores the start and end points that updateNavigations places at the first and last
        // rows.
        journeyPlannerService.setOnStartEndReceivedCallback(new Action1<ArrayList<JourneyPlannerService.EndPoint>>() {
            @Override
            public void doProcess(ArrayList<JourneyPlannerService.EndPoint> result) {
                if (vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS) {
                    JourneyPlannerManager.busStartEnd = result;
                } else if (vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS_TRAIN) {
                    JourneyPlannerManager.busTrainStartEnd = result;
                }
            }
        });

        // post runs the step refresh on the main thread, whichever thread delivers the callback.
        // The list is stored first so updateNavigations reads the new value.
        journeyPlannerService.setOnRouteNavigationListReceivedCallback(new Action1<ArrayList<RouteNavigation>>() {
            @Override
            public void doProcess(final ArrayList<RouteNavigation> result) {
                if (vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS) {
                    JourneyPlannerManager.busRouteNavigationList = result;
                } else if (vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS_TRAIN) {
                    JourneyPlannerManager.busTrainRouteNavigationList = result;
                }

                mainLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        updateNavigations(0);
                    }
                });
            }
        });

        // Stores the alternate roads and then, on the main thread, shows route 0's summary and
        // re-enables the route container that calculateJourneyPlan disabled.
        journeyPlannerService.setOnRoadListReceivedCallback(new Action1<ArrayList<RoadInfo>>() {
            @Override
            public void doProcess(ArrayList<RoadInfo> result) {
                if (vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS) {
                    JourneyPlannerManager.busRoadList = result;
                } else if (vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS_TRAIN) {
                    JourneyPlannerManager.busTrainRoadList = result;
                }

                mainLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAlternateRoute();
                    }
                });
            }
        });

        // The result object is not read here; reaching this callback is what marks the mode's data
        // as complete. It hides the spinner, enables the map, binds the drop-down to the stored
        // road list and sets the has-result flag, so a later onCreate redraws from cache.
        journeyPlannerService.setOnCompletedCallback(new Action1<SdWebServiceBasic<JourneyPlannerService.Input>.Result>() {
            @Override
            public void doProcess(SdWebServiceBasic<JourneyPlannerService.Input>.Result result) {
                mainLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        setLoadingVisible(false);
                        imageButtonMap.setEnabled(true);
                        if (vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS) {
                            busTrainAlternateRoutesAdapter = new AlternateRouteAdapter(JourneyPlannerResultBusTrainActivity.this, R.id.linearLayoutBusTrainPath, JourneyPlannerManager.busRoadList);
                            JourneyPlannerManager.busHasResult = true;
                            if (listViewRouteList != null && busTrainAlternateRoutesAdapter != null) {
                                listViewRouteList.setAdapter(busTrainAlternateRoutesAdapter);
                            }
                        } else if (vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS_TRAIN) { // bus train
                            busTrainAlternateRoutesAdapter = new AlternateRouteAdapter(JourneyPlannerResultBusTrainActivity.this, R.id.linearLayoutBusTrainPath, JourneyPlannerManager.busTrainRoadList);
                            JourneyPlannerManager.busTrainHasResult = true;
                            if (listViewRouteList != null && busTrainAlternateRoutesAdapter != null) {
                                listViewRouteList.setAdapter(busTrainAlternateRoutesAdapter);
                            }
                        }
                    }
                });
            }
        });

        // Started only after every callback is registered, so no delivery finds a callback
        // missing.
        journeyPlannerService.openAsync();
    }

    /**
     * Shows route 0 and re-enables the route container disabled during calculateJourneyPlan.
     */
    private void updateAlternateRoute() {
        updateRouteInfo(0);
        if (layoutRouteComboButton != null) {
            layoutRouteComboButton.setEnabled(true);
        }
    }

    /**
     * Fills the summary texts and the icon strip for one route index. The road list and navigation
     * list are both read at that index, so they are expected to be index-aligned.
     */
    private void updateRouteInfo(int selectedIndex) {
        // The separate alternate-route button is hidden and the container shown; taps on the
        // container open the drop-down.
        if(buttonRouteAlternate != null) buttonRouteAlternate.setVisibility(View.GONE);
        if(layoutRouteComboButton != null) layoutRouteComboButton.setVisibility(View.VISIBLE);

        ArrayList<RoadInfo> roadList = null;
        ArrayList<RouteNavigation> navigationList = null;

        if(vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS) {
             roadList = JourneyPlannerManager.busRoadList;
             navigationList = JourneyPlannerManager.busRouteNavigationList;
        } else if(vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS_TRAIN) {
            roadList = JourneyPlannerManager.busTrainRoadList;
            navigationList = JourneyPlannerManager.busTrainRouteNavigationList;
        }

        // An index past the end of the road list leaves the texts and lastSelectedRoad unchanged.
        if(roadList != null && roadList.size() > selectedIndex) {
            RoadInfo item = roadList.get(selectedIndex);
            lastSelectedRoad = item;
            if(textViewTime != null) {
                textViewTime.setText(item.totalTimeString);
            }

            if(textViewCost != null) {
                // Same "$" prefix that string_currency holds, formatted with two decimals, for
                // example a fare of 1.5 shows "$1.50".
                textViewCost.setText("$" + numberFormat.format(item.totalFare));
            }

            if(textViewDistance != null) {
                textViewDistance.setText(StringTools.getStringOfDistanceShort(item.totalWalk));
            }
        }

        if(navigationList != null && navigationList.size() > selectedIndex) {

            // The drop-down style background is used only when there is more than one route to
            // choose from.
            if(navigationList.size() > 1) layoutRouteComboButton.setBackgroundResource(R.drawable.sd_btn_dropdown);
            else layoutRouteComboButton.setBackgroundResource(R.drawable.sd_btn);


            // The strip is rebuilt from empty on every call, so switching routes never leaves the
            // previous route's icons behind.
            layoutBusTrainPath.removeAllViews();

            // Height taken before any icon is added. The loop stops adding icons once the strip
            // reports a height greater than this.
            int height = layoutBusTrainPath.getHeight();
            RouteNavigation item = navigationList.get(selectedIndex);

            int i = 0;

            // Walking steps get an icon only when first or last, and a middle walk adds nothing,
            // not even an arrow. Every other step gets an arrow first unless it is step 0. For
            // example, steps walk, bus "10,14", train "NE", walk draw walk, arrow, badge "10",
            // arrow, NE icon, arrow, walk.
            for(NavigationInfo nav : item.navigationList) {
                if(layoutBusTrainPath.getHeight() > height) break;

                if(nav.vehicleType.equals("walking")) {
                    if(i == 0 || i == item.navigationList.size() - 1) {
                        if(i > 0) {
                            ImageView arrowImg = new ImageView(JourneyPlannerResultBusTrainActivity.this);
                            arrowImg.setImageResource(R.drawable.ic_bus_train_arrow);
                            // Arrows get 3dp of padding on each side, converted to pixels for the
                            // device.
                            int pad = MathTools.dpToPixel(3, JourneyPlannerResultBusTrainActivity.this);
                            arrowImg.setPadding(pad, 0, pad, 0);
                            layoutBusTrainPath.addView(arrowImg);
                        }

                        ImageView walkImg = new ImageView(JourneyPlannerResultBusTrainActivity.this);
                        walkImg.setImageResource(R.drawable.ic_journey_planner_walk);
                        layoutBusTrainPath.addView(walkImg);
                    }

                } else {
                    if(i > 0) {
                        ImageView arrowImg = new ImageView(JourneyPlannerResultBusTrainActivity.this);
                        arrowImg.setImageResource(R.drawable.ic_bus_train_arrow);
                        int pad = MathTools.dpToPixel(3, JourneyPlannerResultBusTrainActivity.this);
                        arrowImg.setPadding(pad, 0, pad, 0);
                        layoutBusTrainPath.addView(arrowImg);
                    }

                    // Bus steps draw a badge image with the service number laid over it in white
                    // bold text on one line.
                    if(nav.vehicleType.equals("bus")) {
                        RelativeLayout r = new RelativeLayout(JourneyPlannerResultBusTrainActivity.this);
                        ImageView img = new ImageView(JourneyPlannerResultBusTrainActivity.this);
                        img.setImageResource(R.drawable.ic_bus_number);
                        r.addView(img);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                        // A 25dp left margin places the number on the badge image.
                        params.setMargins(MathTools.dpToPixel(25, JourneyPlannerResultBusTrainActivity.this), 0, 0, 0);

                        String v = "";
                        // Only the first comma-separated number is shown, for example "10,14"
                        // gives "10".
                        String[] vArr = nav.busNo.split(",");
                        if(vArr != null && vArr.length > 0) {
                            v = vArr[0];
                        }

                        TextView vT = new TextView(JourneyPlannerResultBusTrainActivity.this);
                        vT.setText(v);
                        vT.setTypeface(vT.getTypeface(), Typeface.BOLD);
                        vT.setTextColor(Color.WHITE);
                        vT.setLayoutParams(params);
                        vT.setLines(1);

                        r.addView(vT);

                        layoutBusTrainPath.addView(r);
                    }

                    else if(nav.vehicleType.equals("train")) {
                        ImageView trainImg = new ImageView(JourneyPlannerResultBusTrainActivity.this);

                        if(nav.serviceName.equals("CC")) trainImg.setImageResource(R.drawable.ic_mrt_center_line);
                        else if(nav.serviceName.equals("EW")) trainImg.setImageResource(R.drawable.ic_mrt_east_west_line);
                        else if(nav.serviceName.equals("CG")) trainImg.setImageResource(R.drawable.ic_mrt_east_west_line);
                        else if(nav.serviceName.equals("NE")) trainImg.setImageResource(R.drawable.ic_mrt_north_east_line);
                        else if(nav.serviceName.equals("NS")) trainImg.setImageResource(R.drawable.ic_mrt_north_south_line);
                        else trainImg.setImageResource(R.drawable.ic_lrt);

                        layoutBusTrainPath.addView(trainImg);
                    }
                }

                i++;
            }


            while (layoutBusTrainPath.getHeight() > height) {
                layoutBusTrainPath.removeViewAt(layoutBusTrainPath.getChildCount());
            }

        }


    }

    /**
     * Rebuilds the journey item list for the given route
     */
    private void updateNavigations(int selectedIndex) {
        // Rows go in a fixed order: the first EndPoint, then every step of the route, then the
        // second EndPoint. JourneyPlannerAdapter relies on this, drawing an EndPoint at position 0
        // as the start and at the last position as the end. For example, two endpoints and three
        // steps give rows 0 start, 1 to 3 steps, 4 end.
        journeyItemList.clear();

        ArrayList<EndPoint> startEndList = null;
        ArrayList<RouteNavigation> navigationList = null;

        // vehicleNum holds a single value, so at most one of these two blocks runs. An unknown
        // mode leaves both lists null and the rows empty.
        if(vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS) {
             startEndList = JourneyPlannerManager.busStartEnd;
             navigationList = JourneyPlannerManager.busRouteNavigationList;
        }

        if(vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS_TRAIN) {
            startEndList = JourneyPlannerManager.busTrainStartEnd;
            navigationList = JourneyPlannerManager.busTrainRouteNavigationList;
        }

            /*
            Start and End points
            */
        if (startEndList != null && startEndList.size() > 0) {
            journeyItemList.add(startEndList.get(0));
        }

        // An index past the navigation list adds no steps, so only the endpoint rows show.
        if(navigationList != null && navigationList.size() > selectedIndex) {
            RouteNavigation item = navigationList.get(selectedIndex);
            for (NavigationInfo navigationInfo : item.navigationList) {
                journeyItemList.add(navigationInfo);
            }
        }

        /*
        Seperate last for end point.
        */
        if (startEndList != null && startEndList.size() > 1) {
            journeyItemList.add(startEndList.get(1));
        }

        // Required after the refill, because the adapter wraps this same list and would otherwise
        // show stale rows.
        journeyPlannerAdapter.notifyDataSetChanged();

    }

    /**
     * Finds the bus service tag for the given service and stop
     */
    private BusStopServiceTag getBusService(String serviceNo, String stopId) {
        // A null service or stop never matches. Otherwise the first entry equal on both fields is
        // returned, or null if none matches.
        if (serviceNo == null || stopId == null) {
            return null;
        }

        for (BusStopServiceTag item : busServiceTag) {
            if (item.serviceNo != null && item.stopId != null && item.serviceNo.equals(serviceNo) && item.stopId.equals(stopId)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Ties one arrival lookup, for a service at a stop, to the row view whose two texts show its
     * next and subsequent times. The texts are found once, in the constructor, from the view given
     * then.
     */
    private class BusStopServiceTag {
        public String serviceNo;
        public String stopId;
        private BusStopService mService;
        private TextView mTextViewNextBus;
        private TextView mTextViewSubsequentBus;
        private View mConvertView;

        public BusStopServiceTag(String serviceNo, String stopId, View convertView) {
            this.serviceNo = serviceNo;
            this.stopId = stopId;
            this.mConvertView = convertView;

            if (mConvertView != null) {
                mTextViewNextBus = (TextView) this.mConvertView.findViewById(R.id.textViewNextBus);
                mTextViewSubsequentBus = (TextView) this.mConvertView.findViewById(R.id.textViewSubsequentBus);
            }
        }

        /**
         * Cancels any earlier lookup first, so each tag has at most one running, then shows
         * loading texts and starts a new BusStopService with the tag's service and stop.
         */
        public void start() {
            this.cancel();

            if (mTextViewNextBus != null) {
                mTextViewNextBus.setText("Next Bus: Loading...");
            }
            if (mTextViewSubsequentBus != null) {
                mTextViewSubsequentBus.setText("Subsequent Bus: Loading...");
            }

            mService = new BusStopService() {
                @Override
                public void onFinish(Boolean cancelled) {
                    if (cancelled) {
                        if (mTextViewNextBus != null) {
                            mTextViewNextBus.setText("Next Bus: " + nextBus);
                        }
                        if (mTextViewSubsequentBus != null) {
                            mTextViewSubsequentBus.setText("Subsequent Bus: " + subsequentBus);
                        }
                    }
                }
            };
            mService.serviceNo = this.serviceNo;
            mService.stopId = this.stopId;
            mService.getTimer();
        }

        /**
         * Does nothing before start has been called.
         */
        public void cancel() {
            if (mService != null) {
                mService.cancel();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the journey request and every bus arrival lookup started from the rows, so none
        // is left running after the screen is gone.
        if (journeyPlannerService != null) {
            journeyPlannerService.cancel();
        }
        for (BusStopServiceTag item : busServiceTag) {
            item.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the map screen
        if (requestCode == R.layout.journey_planner_result_map_layout && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            this.selectedIndex = extras.getInt("selected_index");
            this.lastLongitude = extras.getDouble("longitude");
            this.lastLatitude = extras.getDouble("latitude");
            this.mapZoomScale = extras.getDouble("map_zoom_scale");

            // The row index is checked against the list. The redraw moves the highlight to the new
            // selectedIndex, and setSelection scrolls to it.
            if (journeyItemList.size() > this.selectedIndex) {
                try {
                    if (journeyPlannerAdapter != null) {
                        journeyPlannerAdapter.notifyDataSetChanged();
                    }
                    this.listViewResult.requestFocus();
                    this.listViewResult.setSelection(this.selectedIndex);
                } catch (Exception e) {
                    SdLog.e(e.getMessage());
                }
            }
        }

        // Called in every case, including answers from other requests.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Draws journeyItemList. Each row inflates one layout with three sections (start, info, end).
     * All three are hidden on every bind and then one is shown, because recycled views still hold
     * the previous row's state.
     */
    private class JourneyPlannerAdapter extends ArrayAdapter<IJpMapItem> {

        private ArrayList<IJpMapItem> directionList;
        private Context context;
        private LayoutInflater inflatter;
        /**
         * Grey for car park rows and blue for the selected row. Both replace the default
         * background set at the start of getView.
         */
        private int carparkBackgroundColor;
        private int selectedBackgroundColor;
        private View.OnClickListener onInfoClickCallback;
        private CompoundButton.OnCheckedChangeListener onBusArrivalCheckedChangedCallback;
        private View.OnClickListener onBusRefreshClickCallback;

        public JourneyPlannerAdapter(Context context, int resource, ArrayList<IJpMapItem> directionList) {
            super(context, resource, directionList);
            this.directionList = directionList;
            this.context = context;
            this.carparkBackgroundColor = Color.rgb(200, 200, 200);
            this.selectedBackgroundColor = Color.rgb(51, 153, 255);

            inflatter = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A row's tag holds its item, so getPosition finds its index and performItemClick
            // sends the tap through the list's item listener, which stores the coordinates and
            // opens the map. An item not in the list gives -1, and nothing happens.
            onInfoClickCallback = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view != null && (view.getTag() instanceof IJpMapItem)) {
                        IJpMapItem item = (IJpMapItem) view.getTag();
                        int i = JourneyPlannerAdapter.this.getPosition(item);

                        if (i > -1) {
                            JourneyPlannerResultBusTrainActivity.this.listViewResult.performItemClick(JourneyPlannerResultBusTrainActivity.this.listViewResult, i, view.getId());
                        }
                    }
                }
            };

            // The toggle's tag is its row view, and the row view's tag is the item. The arrival
            // area is shown or hidden with the toggle. The stop id is the title text between "(B"
            // and ")". A lookup starts only the first time a service-and-stop pair is toggled,
            // whether the toggle was turned on or off.
            onBusArrivalCheckedChangedCallback = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (button != null && (button.getTag() instanceof View)) {
                        View view = (View) button.getTag();
                        if (view.getTag() instanceof NavigationInfo) {
                            LinearLayout layout = (LinearLayout) view.findViewById(R.id.busArrivalLayout);
                            layout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                            NavigationInfo item = (NavigationInfo) view.getTag();

                            String stopId = (item.title != null ? StringTools.getStringBetween(item.title, "(B", ")", 0) : "");

                            BusStopServiceTag busService = getBusService(item.busNo, stopId);
                            if (busService == null) {
                                busService = new BusStopServiceTag(item.busNo, stopId, view);
                                busServiceTag.add(busService);
                                busService.start();
                            }
                        }
                    }
                }
            };

            // Restarts an existing lookup for the row's service and stop. If the toggle was never
            // used, no tag exists and the tap does nothing.
            onBusRefreshClickCallback = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view != null && (view.getTag() instanceof NavigationInfo)) {
                        NavigationInfo item = (NavigationInfo) view.getTag();

                        String stopId = (item.title != null ? StringTools.getStringBetween(item.title, "(B", ")", 0) : "");

                        BusStopServiceTag busService = getBusService(item.busNo, stopId);
                        if (busService != null) {
                            busService.start();
                        }
                    }
                }
            };
        }

        /**
         * Reuses convertView when given; otherwise it inflates the three-section row layout. The
         * resource passed to the constructor is not used.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final IJpMapItem item = directionList.get(position);
            View view;

            if (convertView == null) {
                view = inflatter.inflate(R.layout.journey_planner_result_item_layout_3, null);
            } else {
                view = convertView;
            }

            if (item != null && view != null) {

                // Reset first, because selected and car park rows change the background and the
                // view may be recycled.
                view.setBackgroundResource(android.R.color.background_light);

                LinearLayout layoutStart = (LinearLayout) view.findViewById(R.id.layoutStart);
                layoutStart.setVisibility(View.GONE);

                LinearLayout layoutInfo = (LinearLayout) view.findViewById(R.id.layoutInfo);
                layoutInfo.setVisibility(View.GONE);

                LinearLayout layoutEnd = (LinearLayout) view.findViewById(R.id.layoutEnd);
                layoutEnd.setVisibility(View.GONE);

                // Clears any row click handler left from a recycled bus row. Only bus rows below
                // get one back; other rows rely on the list's item click.
                view.setOnClickListener(null);
                view.setClickable(false);
                // The row tag is read by the info callback and, through the toggle's tag, by the
                // arrival callback.
                view.setTag(item);

                if (item instanceof NavigationInfo) {
                    layoutInfo.setVisibility(View.VISIBLE);

                    TextView textView = (TextView) view.findViewById(R.id.textViewDirectionTitle);
                    if (textView != null) {
                        textView.setText(item.getTitle());
                    }

                    textView = (TextView) view.findViewById(R.id.textViewDirection);
                    if (textView != null) {
                        textView.setText(item.getDescription());
                    }

                    TextView textViewCarpark = (TextView) view.findViewById(R.id.textViewCarpark);

                    // The toggle and arrival area are hidden for every step, then shown again
                    // below only for bus steps.
                    ToggleButton toggleButtonBusArrival = (ToggleButton) view.findViewById(R.id.toggleButtonBusArrival);
                    if (toggleButtonBusArrival != null) {
                        toggleButtonBusArrival.setVisibility(View.GONE);
                    }
                    LinearLayout busArrivalLayout = (LinearLayout) view.findViewById(R.id.busArrivalLayout);
                    if (busArrivalLayout != null) {
                        busArrivalLayout.setVisibility(View.GONE);
                    }

                    NavigationInfo journeyPlannerRouteInfo = (NavigationInfo) item;

                    textView = (TextView) view.findViewById(R.id.textViewDistance);
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                        // The time text is shown only when timeString is non-null and non-empty;
                        // otherwise it is hidden.
                        if (journeyPlannerRouteInfo.timeString != null && !journeyPlannerRouteInfo.timeString.equals("")) {
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(journeyPlannerRouteInfo.timeString);
                        } else {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    ImageView imageView = (ImageView) view.findViewById(R.id.imageViewDirection);
                    if (imageView != null) {
                        imageView.setVisibility(View.GONE);
                    }

                    imageView = (ImageView) view.findViewById(R.id.imageViewAvatar);
                    imageView.setVisibility(View.VISIBLE);

                    // Step icon by vehicle type. Train icons follow the same serviceName rules as
                    // the strip, and a train with no serviceName leaves the image as it was.
                    if (journeyPlannerRouteInfo.vehicleType.equals("bus")) {
                        imageView.setImageResource(R.drawable.ic_bus);
                    } else if (journeyPlannerRouteInfo.vehicleType.equals("walking")) {
                        imageView.setImageResource(R.drawable.ic_journey_planner_walk);
                    } else if(journeyPlannerRouteInfo.vehicleType.equals("train") && journeyPlannerRouteInfo.serviceName != null) {
                        if(journeyPlannerRouteInfo.serviceName.equals("CC")) imageView.setImageResource(R.drawable.ic_mrt_center_line);
                        else if(journeyPlannerRouteInfo.serviceName.equals("EW")) imageView.setImageResource(R.drawable.ic_mrt_east_west_line);
                        else if(journeyPlannerRouteInfo.serviceName.equals("CG")) imageView.setImageResource(R.drawable.ic_mrt_east_west_line);
                        else if(journeyPlannerRouteInfo.serviceName.equals("NE")) imageView.setImageResource(R.drawable.ic_mrt_north_east_line);
                        else if(journeyPlannerRouteInfo.serviceName.equals("NS")) imageView.setImageResource(R.drawable.ic_mrt_north_south_line);
                        else imageView.setImageResource(R.drawable.ic_lrt);
                    }


                    TextView textViewAvatar = (TextView) view.findViewById(R.id.textViewAvatar);
                    if (textViewAvatar != null) {
                        textViewAvatar.setVisibility(View.GONE);
                    }

                    View directionLine = (View) view.findViewById(R.id.linearLayoutInfoLine);
                    if (directionLine != null) {
                        // The connecting line is hidden on the first and last rows and coloured by
                        // vehicle type in between. Train colours come from the service name
                        // through JourneyPlannerManager.
                        if (position == 0 || position == directionList.size() - 1) {
                            directionLine.setVisibility(View.GONE);
                        } else {
                            directionLine.setVisibility(View.VISIBLE);
                            if(journeyPlannerRouteInfo.vehicleType != null) {
                                if(journeyPlannerRouteInfo.vehicleType.equals("train")) {
                                    directionLine.setBackgroundColor(JourneyPlannerManager.getMRTServiceColor(journeyPlannerRouteInfo.serviceName));
                                } else if(journeyPlannerRouteInfo.vehicleType.equals("bus")) {
                                    directionLine.setBackgroundColor(JourneyPlannerManager.LINE_COLOR_BUS);
                                } else if(journeyPlannerRouteInfo.vehicleType.equals("walking")) {
                                    directionLine.setBackgroundColor(JourneyPlannerManager.LINE_COLOR_WALK);
                                } else {
                                    directionLine.setBackgroundColor(JourneyPlannerManager.LINE_COLOR_DEFAULT);
                                }
                            } else {
                                directionLine.setBackgroundColor(JourneyPlannerManager.LINE_COLOR_DEFAULT);
                            }
                        }
                    }

                    if (textViewCarpark != null) {
                        textViewCarpark.setVisibility(View.GONE);
                    }

                    // A row with its own click listener takes the touch, so the list's item click
                    // would not fire. onInfoClickCallback forwards it. The toggle and refresh
                    // button are tagged here for their callbacks.
                    if (journeyPlannerRouteInfo.vehicleType != null && journeyPlannerRouteInfo.vehicleType.equals("bus")) {
                        view.setOnClickListener(onInfoClickCallback);

                        if (toggleButtonBusArrival != null) {
                            toggleButtonBusArrival.setVisibility(View.VISIBLE);
                            toggleButtonBusArrival.setTag(view);
                            toggleButtonBusArrival.setOnCheckedChangeListener(onBusArrivalCheckedChangedCallback);

                            // A recycled toggle keeps its checked state, so the arrival area is
                            // reopened to match it.
                            if (toggleButtonBusArrival.isChecked() && busArrivalLayout != null) {
                                busArrivalLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        Button buttonRefresh = (Button) view.findViewById(R.id.buttonBusArrivalRefresh);
                        if (buttonRefresh != null) {
                            buttonRefresh.setTag(item);
                            buttonRefresh.setOnClickListener(onBusRefreshClickCallback);
                        }
                    }
                } else if (item instanceof EndPoint) {
                    /*
                    Start and End points
                    */

                    if (position == 0) {
                        layoutStart.setVisibility(View.VISIBLE);

                        TextView textView = (TextView) layoutStart.findViewById(R.id.textViewStartTitle);
                        textView.setText(item.getTitle());

                        textView = (TextView) layoutStart.findViewById(R.id.textViewStartInfo1);
                        textView.setText(item.getDescription());
                    } else if (position == directionList.size() - 1) {
                        layoutEnd.setVisibility(View.VISIBLE);

                        TextView textView = (TextView) layoutEnd.findViewById(R.id.textViewEndTitle);
                        textView.setText(item.getTitle());

                        textView = (TextView) layoutEnd.findViewById(R.id.textViewEndInfo1);
                        textView.setText(item.getDescription());
                    }

                } else if (item instanceof CarParkInfo) {
                    /*
                    CarPark item
                     */
                    view.setBackgroundColor(this.carparkBackgroundColor);

                    layoutInfo.setVisibility(View.VISIBLE);

                    TextView textView = (TextView) view.findViewById(R.id.textViewDistance);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }

                    ImageView imageView = (ImageView) view.findViewById(R.id.imageViewDirection);

                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageResource(R.drawable.ic_journey_planner_cp);
                    }

                    imageView = (ImageView) view.findViewById(R.id.imageViewAvatar);
                    imageView.setVisibility(View.INVISIBLE);

                    TextView textViewAvatar = (TextView) view.findViewById(R.id.textViewAvatar);
                    if (textViewAvatar != null) {
                        textViewAvatar.setVisibility(View.GONE);
                    }

                    LinearLayout lineLayout = (LinearLayout) view.findViewById(R.id.linearLayoutLine);

                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.VISIBLE);
                        lineLayout.setBackgroundColor(JourneyPlannerManager.LINE_COLOR_DEFAULT);
                    }

                    lineLayout = (LinearLayout) view.findViewById(R.id.linearLayoutStartLine);
                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.GONE);
                    }

                    lineLayout = (LinearLayout) view.findViewById(R.id.linearLayoutEndLine);
                    if (lineLayout != null)
                        lineLayout.setVisibility(View.GONE);

                    TextView textViewCarpark = (TextView) view.findViewById(R.id.textViewCarpark);
                    if (textViewCarpark != null) {
                        textViewCarpark.setVisibility(View.VISIBLE);
                        // 65 is the code of "A". For example, with 7 rows and 2 entries in
                        // drivingCarParks, position 5 gives 5 - 5 + 1 + 65 = 66, which is "B", and
                        // position 6 gives "C".
                        textViewCarpark.setText(String.valueOf((char) (position - (directionList.size() - JourneyPlannerManager.drivingCarParks.size()) + 1 + 65)));
                    }
                }

                /*
                Change background color of selected item
                 */
                if (JourneyPlannerResultBusTrainActivity.this.selectedIndex == position) {
                    view.setBackgroundColor(this.selectedBackgroundColor);
                }

            } else {
                // A null item leaves the row as it is and hides the header's distance text
                // instead.
                JourneyPlannerResultBusTrainActivity.this.textViewDistance.setVisibility(View.GONE);
            }

            // Falls back to a plain TextView and logs, so the list is never given a null view.
            if (view == null) {
                view = new TextView(context);
                SdLog.e("Null Nearby Tips Convert View On " + position);
            }
            return view;
        }
    }

    /**
     * One row per RoadInfo, with position equal to a route index. The icon strip comes from the
     * navigation entry at the same index.
     */
    private class AlternateRouteAdapter extends ArrayAdapter<RoadInfo> {
        private ArrayList<RoadInfo> directionList;
        private LayoutInflater inflatter;
        private Context context;

        public AlternateRouteAdapter(Context context, int resource, ArrayList<RoadInfo> directionList) {
            super(context, resource, directionList);
            this.directionList = directionList;
            this.context = context;
            inflatter = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RoadInfo item = directionList.get(position);

            if (convertView == null) {
                convertView = inflatter.inflate(R.layout.journey_planner_bus_train_route_item, null);
            }

            if (item != null && convertView != null) {

                ArrayList<RouteNavigation> routeInfoList = null;

                // Reads the mode's live navigation list from the manager each time a row is drawn,
                // so a newer list shows on the next redraw.
                if(vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS) routeInfoList = JourneyPlannerManager.busRouteNavigationList;
                else if(vehicleNum == JourneyPlannerManager.VEHICLE_NUMBER_BUS_TRAIN) routeInfoList = JourneyPlannerManager.busTrainRouteNavigationList;

                LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.linearLayoutBusTrainPath);

                if(layout != null) {
                    // Same icon rules as updateRouteInfo's strip, but without the height limit;
                    // the strip is cleared first because rows are recycled.
                    layout.removeAllViews();

                    if(routeInfoList != null && routeInfoList.size() > position) {
                        RouteNavigation navigation = routeInfoList.get(position);
                        int i = 0;
                        for(NavigationInfo nav : navigation.navigationList) {
                            if(nav.vehicleType.equals("walking")) {
                                if(i == 0 || i == navigation.navigationList.size() - 1) {
                                    if(i > 0) {
                                        ImageView arrowImg = new ImageView(JourneyPlannerResultBusTrainActivity.this);
                                        arrowImg.setImageResource(R.drawable.ic_bus_train_arrow);
                                        int pad = MathTools.dpToPixel(3, JourneyPlannerResultBusTrainActivity.this);
                                        arrowImg.setPadding(pad, 0, pad, 0);
                                        layout.addView(arrowImg);
                                    }

                                    ImageView walkImg = new ImageView(JourneyPlannerResultBusTrainActivity.this);
                                    walkImg.setImageResource(R.drawable.ic_journey_planner_walk);
                                    layout.addView(walkImg);
                                }

                            } else {
                                if(i > 0) {
                                    ImageView arrowImg = new ImageView(JourneyPlannerResultBusTrainActivity.this);
                                    arrowImg.setImageResource(R.drawable.ic_bus_train_arrow);
                                    int pad = MathTools.dpToPixel(3, JourneyPlannerResultBusTrainActivity.this);
                                    arrowImg.setPadding(pad, 0, pad, 0);
                                    layout.addView(arrowImg);
                                }

                                if(nav.vehicleType.equals("bus")) {
                                    RelativeLayout r = new RelativeLayout(JourneyPlannerResultBusTrainActivity.this);
                                    ImageView img = new ImageView(JourneyPlannerResultBusTrainActivity.this);
                                    img.setImageResource(R.drawable.ic_bus_number);
                                    r.addView(img);

                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                                    params.setMargins(MathTools.dpToPixel(25, JourneyPlannerResultBusTrainActivity.this), 0, 0, 0);

                                    String v = "";
                                    String[] vArr = nav.busNo.split(",");
                                    if(vArr != null && vArr.length > 0) {
                                        v = vArr[0];
                                    }

                                    TextView vT = new TextView(JourneyPlannerResultBusTrainActivity.this);
                                    vT.setText(v);
                                    vT.setTypeface(vT.getTypeface(), Typeface.BOLD);

                                    vT.setTextColor(Color.WHITE);
                                    vT.setLayoutParams(params);
                                    vT.setLines(1);

                                    r.addView(vT);

                                    layout.addView(r);
                                }

                                else if(nav.vehicleType.equals("train")) {
                                    ImageView trainImg = new ImageView(JourneyPlannerResultBusTrainActivity.this);

                                    if(nav.serviceName.equals("CC")) trainImg.setImageResource(R.drawable.ic_mrt_center_line);
                                    else if(nav.serviceName.equals("EW")) trainImg.setImageResource(R.drawable.ic_mrt_east_west_line);
                                    else if(nav.serviceName.equals("CG")) trainImg.setImageResource(R.drawable.ic_mrt_east_west_line);
                                    else if(nav.serviceName.equals("NE")) trainImg.setImageResource(R.drawable.ic_mrt_north_east_line);
                                    else if(nav.serviceName.equals("NS")) trainImg.setImageResource(R.drawable.ic_mrt_north_south_line);
                                    else trainImg.setImageResource(R.drawable.ic_lrt);

                                    layout.addView(trainImg);
                                }
                            }

                            i++;
                        }
                    }
                }

                // Each row shows its route's walking distance, total time and fare with the
                // string_currency prefix.
                TextView textView = (TextView) convertView.findViewById(R.id.textViewBusTrainDistance);
                if(textView != null) {
                    textView.setText(StringTools.getStringOfDistanceShort(item.totalWalk));
                }

                textView = (TextView) convertView.findViewById(R.id.TextViewBusTrainTime);
                if(textView != null) {
                    textView.setText(item.totalTimeString);
                }

                textView = (TextView) convertView.findViewById(R.id.TextViewBusTrainFare);
                if(textView != null) {
                    textView.setText(string_currency + numberFormat.format(item.totalFare));
                }

                ImageView avatar = (ImageView) convertView.findViewById(R.id.imageViewAvatar);
                if(avatar != null) {
                    // The marker icon shows only on the row equal to selectedRoute. The drop-down
                    // listener calls notifyDataSetChanged after changing it, so the marker moves.
                    if(position == selectedRoute) {
                        avatar.setVisibility(View.VISIBLE);
                    } else {
                        avatar.setVisibility(View.GONE);
                    }
                }
            }



            // Falls back to a plain TextView and logs, so the drop-down is never given a null
            // view.
            if (convertView == null) {
                convertView = new TextView(context);
                SdLog.e("Null Nearby Tips Convert View On " + position);
            }
            return convertView;
        }
    }
}
