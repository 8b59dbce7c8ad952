/*
 * Shows a taxi journey result: a header with fare and travel time, a dropdown of fare components,
 * and a list of route steps from start to destination. Results live in static fields of
 * JourneyPlannerManager. onCreate redraws from them when taxiHasResult is set; otherwise
 * calculateJourneyPlan starts a JourneyPlannerService whose callbacks fill those fields and post
 * updateRouteInfo and updateNavigations to the UI thread. Tapping a step or the map button opens
 * JourneyPlannerMapBaloonActivity, and onActivityResult takes back the chosen index, position and
 * zoom so the list can highlight and scroll to that step.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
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
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.EndPoint;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.ErpGroup;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.IJpMapItem;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.NavigationInfo;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.RoadInfo;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.RouteInfo;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.RouteNavigation;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.TaxiFareInfo;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.TaxiTimeInfo;

public class JourneyPlannerResultTaxiActivity extends MenuActivity {
    /**
     * Keys for intent extras; onCreate reads time, total cost, total distance and total time
     * through these, while the start, destination, method and vehicle keys are read as string
     * literals.
     */
    public static final String EXTRAS_TOTAL_DISTANCE = "total_distance";
    public static final String EXTRAS_TOTAL_TIME = "total_time";
    public static final String EXTRAS_TOTAL_COST = "total_cost";
    public static final String EXTRAS_METHOD = "method";
    public static final String EXTRAS_VEHICLE = "vehicle";
    public static final String EXTRAS_TIME = "time";

    private String countryCode;
    private String startName;
    private double startLongitude;
    private double startLatitude;
    private String startAddress;
    private String destinationName;
    private double destinationLongitude;
    private double destinationLatitude;
    private String destinationAddress;
    /**
     * Rows of the step list in display order: start EndPoint, navigation steps, end EndPoint. The
     * adapter wraps this same list object, so updates clear and refill it rather than assigning a
     * new list.
     */
    private ArrayList<JourneyPlannerService.IJpMapItem> journeyItemList = new ArrayList<>();
    /**
     * These start just outside the valid longitude (±180) and latitude (±90) ranges and are
     * overwritten when a step is tapped, the map button is used or the map screen returns a
     * position.
     */
    private double lastLongitude = 181;
    private double lastLatitude = 91;
    private JourneyPlannerAdapter journeyPlannerAdapter;
    // UI Component
    private ListView listViewResult;
    private RelativeLayout layoutDisable;
    private LinearLayout header;
    private NumberFormat numberFormat;
    private double totalCost;
    private String totalDistance;
    private String totalTime;
    private TextView textViewDistance;
    private TextView textViewTime;
    private TextView textViewCost;
    private ImageButton imageButtonMap;
    private ProgressBar loadingLayout;

    private RoadInfo lastSelectedRoad = null;
    /**
     * Stays -1 until the map screen returns a zoom scale; the current value is sent back to the
     * map each time it is opened.
     */
    private double mapZoomScale = -1;
    /**
     * Reset to 0 when a plan is calculated and sent to the map as selected_route_index;
     * updateRouteInfo and updateNavigations are likewise always called with route 0 here.
     */
    private int selectedRoute = 0;
    /**
     * -1 means no step is highlighted; the map result sets it, and JourneyPlannerAdapter paints
     * the row whose position equals it in the selected colour.
     */
    private int selectedIndex = -1;
    private RelativeLayout mainLayout;
    private TableLayout tableLayoutTaxiFare;
    /**
     * Fare components shown in the dropdown, excluding the "Total Fare" entry; created in
     * initializeHeader and wrapped by taxiFareListAdapter, so it is only cleared and refilled.
     */
    private ArrayList<TaxiFareInfo> taxiFareList;
    private TaxiFareListAdapter taxiFareListAdapter;
    private ListView listViewTaxiFare;
    private String method;
    private String vehicle;

    private JourneyPlannerService journeyPlannerService;
    private long time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // US locale with exactly two fraction digits, e.g. 12.5 formats as "12.50" and 1234.5 as
        // "1,234.50", whatever the device locale.
        numberFormat = DecimalFormat.getInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);

        // Set title
        setTitle(getString(R.string.journey_planner_title_taxi));

        // Get extra parameters
        Bundle param = getIntent().getExtras();
        countryCode = param.getString("country_code");
        startName = param.getString("start_name");
        startLongitude = param.getDouble("start_longitude", 0);
        startLatitude = param.getDouble("start_latitude", 0);
        startAddress = param.getString("start_address");
        destinationName = param.getString("destination_name");
        destinationLongitude = param.getDouble("destination_longitude", 0);
        destinationLatitude = param.getDouble("destination_latitude", 0);
        destinationAddress = param.getString("destination_address");
        countryCode = param.getString("country_code");
        method = param.getString("method");
        vehicle = param.getString("vehicle");
        time = param.getLong(EXTRAS_TIME);

        // These caller-supplied totals fill the header until cached or freshly received taxi time
        // and fare replace them.
        totalCost = param.getDouble(EXTRAS_TOTAL_COST);
        totalDistance = param.getString(EXTRAS_TOTAL_DISTANCE);
        totalTime = param.getString(EXTRAS_TOTAL_TIME);

        // Set content view
        setContentView(R.layout.journey_planner_result_detail_taxi_layout);

        // Initialize common menu
        super.initMenu();

        // Get main layout
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);

        // Initialize header
        initializeHeader();

        // Get ListView Result
        listViewResult = (ListView) findViewById(R.id.listViewResult);
        if (listViewResult != null) {
            journeyPlannerAdapter = new JourneyPlannerAdapter(this,
                    R.layout.journey_planner_result_item_layout,
                    journeyItemList);
            listViewResult.setAdapter(journeyPlannerAdapter);

            listViewResult
                    .setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView,
                                                View view, int position, long id) {
                            // A position beyond the list keeps the previous coordinates; openMap
                            // still runs with the tapped position so the map receives the chosen
                            // index.
                            if (journeyItemList.size() > position) {
                                IJpMapItem ijp = journeyItemList.get(position);
                                lastLongitude = ijp.getLongitude();
                                lastLatitude = ijp.getLatitude();
                            }
                            openMap(position);
                        }
                    });
        }

        loadingLayout = (ProgressBar) findViewById(R.id.progressBarLoading);

        // Overlay that closes the fare list when tapped
        layoutDisable = (RelativeLayout) findViewById(R.id.relativeLayoutHide);

        // The overlay and the fare dropdown are shown and hidden together; tapping the overlay
        // closes both.
        layoutDisable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listViewTaxiFare != null) {
                    listViewTaxiFare.setVisibility(View.GONE);
                }
                layoutDisable.setVisibility(View.GONE);
            }
        });

        // Header starts from the extras; updateRouteInfo later overwrites it with the service
        // values.
        if (textViewTime != null) {
            if (totalTime != null) {
                textViewTime.setText(totalTime);
            }
        }
        if (textViewCost != null) {
            // e.g. a totalCost of 12.5 shows as "$12.50".
            textViewCost.setText("$" + numberFormat.format(totalCost));
        }

        // The spinner is hidden either by updateDisplay right away or, for a new request, by the
        // completed callback.
        setLoadingVisible(true);
        // A cached result from an earlier request is reused instead of querying the service again.
        if (JourneyPlannerManager.taxiHasResult) {
            updateDisplay();
        } else {
            calculateJourneyPlan();
        }
    }

    /**
     * Draws route 0 from the JourneyPlannerManager cache: header and fares first, then the step
     * list.
     */
    private void updateDisplay() {
        updateRouteInfo(0);
        updateNavigations(0);
        setLoadingVisible(false);
    }

    private void setLoadingVisible(boolean visible) {
        if (visible)
            loadingLayout.setVisibility(View.VISIBLE);
        else
            loadingLayout.setVisibility(View.GONE);
    }

    private void initializeHeader() {
        // Get header
        header = (LinearLayout) findViewById(R.id.linearLayoutTaxiHeader);
        textViewCost = (TextView) findViewById(R.id.TextViewTaxiFare);
        textViewTime = (TextView) findViewById(R.id.textViewTaxiTime);
        imageButtonMap = (ImageButton) findViewById(R.id.imageButtonTaxiMap);
        // The map button opens the map at the highlighted step, or at step 0 when nothing is
        // highlighted yet.
        imageButtonMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                // Copies the step's coordinates only if the list already holds that many items;
                // otherwise the last known position is sent.
                if (selectedIndex > -1 && journeyItemList.size() > selectedIndex) {
                    IJpMapItem ijp = journeyItemList.get(selectedIndex);
                    lastLongitude = ijp.getLongitude();
                    lastLatitude = ijp.getLatitude();
                }
                openMap(selectedIndex);
            }
        });

        tableLayoutTaxiFare = (TableLayout) findViewById(R.id.tableLayoutTaxiFare);
        // Tapping the fare table toggles the dropdown, keeping the overlay in the same state as
        // the list.
        tableLayoutTaxiFare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (listViewTaxiFare.getVisibility() == View.VISIBLE) {
                    listViewTaxiFare.setVisibility(View.GONE);
                    layoutDisable.setVisibility(View.GONE);
                } else {
                    listViewTaxiFare.setVisibility(View.VISIBLE);
                    layoutDisable.setVisibility(View.VISIBLE);
                }
            }
        });

        // Created empty here; updateRouteInfo fills it once fare data is available.
        taxiFareList = new ArrayList<TaxiFareInfo>();
        taxiFareListAdapter = new TaxiFareListAdapter(this,
                R.id.tableLayoutTaxiFare, taxiFareList);
        listViewTaxiFare = (ListView) findViewById(R.id.listViewTaxiFare);
        listViewTaxiFare.setAdapter(taxiFareListAdapter);

        if (header != null) {
            header.setVisibility(View.VISIBLE);
        }
    }

    private void openMap(int selected) {
        // Closes the dropdown and overlay first so they are not still open when the user comes
        // back from the map.
        if (listViewTaxiFare != null) {
            listViewTaxiFare.setVisibility(View.GONE);
        }
        if (layoutDisable != null) {
            layoutDisable.setVisibility(View.GONE);
        }
        Intent intent = new Intent(this,
                JourneyPlannerMapBaloonActivity.class);
        // The map screen gets the route, the step index, the travel mode and the last position and
        // zoom, which it can return through onActivityResult.
        intent.putExtra("selected_route_index", selectedRoute);
        intent.putExtra("selected_index", selected);
        intent.putExtra("method", method);
        intent.putExtra("vehicle", vehicle);
        intent.putExtra("longitude", lastLongitude);
        intent.putExtra("latitude", lastLatitude);
        intent.putExtra("map_zoom_scale", mapZoomScale);
        // The layout id doubles as the request code, and onActivityResult checks for the same
        // value.
        startActivityForResult(intent,
                R.layout.journey_planner_result_map_layout);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open fare dropdown and only leaves the screen when it is already
        // closed.
        if (listViewTaxiFare != null
                && listViewTaxiFare.getVisibility() == View.VISIBLE) {
            listViewTaxiFare.setVisibility(View.GONE);
            layoutDisable.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    private void calculateJourneyPlan() {
        selectedRoute = 0;
        JourneyPlannerManager.resetDrivingResult();
        // The map button stays disabled until the completed callback enables it again, so the map
        // cannot open on a partial result.
        imageButtonMap.setEnabled(false);

        if (taxiFareList != null) {
            taxiFareList.clear();
        }

        // Any earlier request is cancelled so its callbacks do not overwrite the new result.
        if (journeyPlannerService != null) {
            journeyPlannerService.cancel();
        }
        // Start service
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
        // Route list, start/end points and ERP groups are only stored; updateNavigations reads
        // taxiStartEnd when the navigation callback fires, so endpoints appear in that redraw only
        // if they were stored by then.
        journeyPlannerService
                .setOnRouteListReceivedCallback(new Action1<ArrayList<RouteInfo>>() {
                    @Override
                    public void doProcess(ArrayList<RouteInfo> result) {
                        JourneyPlannerManager.taxiRouteList = result;
                    }
                });
        journeyPlannerService
                .setOnStartEndReceivedCallback(new Action1<ArrayList<EndPoint>>() {
                    @Override
                    public void doProcess(ArrayList<EndPoint> result) {
                        JourneyPlannerManager.taxiStartEnd = result;
                    }
                });
        journeyPlannerService
                .setOnRouteNavigationListReceivedCallback(new Action1<ArrayList<RouteNavigation>>() {
                    @Override
                    public void doProcess(
                            final ArrayList<RouteNavigation> result) {
                        JourneyPlannerManager.taxiRouteNavigationList = result;
                        // Posting to mainLayout queues the redraw on the UI thread, which owns the
                        // list and its adapter.
                        mainLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                updateNavigations(0);
                            }
                        });
                    }
                });
        journeyPlannerService
                .setOnTaxiTimeReceivedCallback(new Action1<TaxiTimeInfo>() {
                    @Override
                    public void doProcess(final TaxiTimeInfo result) {
                        JourneyPlannerManager.taxiTime = result;
                        // The time and fare callbacks both redraw via updateRouteInfo, which
                        // rebuilds the fare list from scratch, so calling it twice does not
                        // duplicate rows.
                        mainLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                updateRouteInfo(0);
                            }
                        });
                    }
                });
        journeyPlannerService
                .setOnTaxiFareListReceivedCallback(new Action1<ArrayList<TaxiFareInfo>>() {
                    @Override
                    public void doProcess(final ArrayList<TaxiFareInfo> result) {
                        JourneyPlannerManager.taxiFareList = result;
                        mainLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                updateRouteInfo(0);
                            }
                        });
                    }
                });
        journeyPlannerService
                .setOnErpListReceivedCallback(new Action1<ArrayList<ErpGroup>>() {
                    @Override
                    public void doProcess(ArrayList<ErpGroup> result) {
                        JourneyPlannerManager.taxiErpGroupList = result;
                    }
                });
        journeyPlannerService
                .setOnCompletedCallback(new Action1<SdWebServiceBasic<JourneyPlannerService.Input>.Result>() {
                    @Override
                    public void doProcess(
                            SdWebServiceBasic<JourneyPlannerService.Input>.Result result) {
                        // Sets taxiHasResult last so that a later onCreate takes the cached path
                        // through updateDisplay instead of calling the service again.
                        mainLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                setLoadingVisible(false);
                                imageButtonMap.setEnabled(true);
                                JourneyPlannerManager.taxiHasResult = true;
                            }
                        });
                    }
                });
        // Started only after every callback has been registered.
        journeyPlannerService.openAsync();
    }

    /**
     * Rebuilds the header time, header fare and dropdown from the cache. For example, fares
     * [Booking $3.00, Total Fare $12.5] give a header of "$12.50" and a dropdown holding only the
     * booking row.
     */
    private void updateRouteInfo(int index) {
        if (textViewTime != null) {
            if (JourneyPlannerManager.taxiTime != null) {
                textViewTime.setText(JourneyPlannerManager.taxiTime.timeString);
            }
        }

        if (taxiFareList != null) {
            // Clearing and notifying before refilling leaves the dropdown empty when no fare list
            // has been cached.
            taxiFareList.clear();
        }

        if (taxiFareListAdapter != null) {
            taxiFareListAdapter.notifyDataSetChanged();
        }

        if (textViewCost != null && JourneyPlannerManager.taxiFareList != null) {
            for (TaxiFareInfo item : JourneyPlannerManager.taxiFareList) {
                // The total is matched by label, ignoring case, and goes to the header; each other
                // item goes to the dropdown in the service's order.
                if (item.label.equalsIgnoreCase("Total Fare")) {
                    textViewCost.setText(item.unit
                            + numberFormat.format(item.value));
                } else {
                    if (taxiFareList != null) {
                        taxiFareList.add(item);
                    }
                }
            }
            if (taxiFareListAdapter != null)
                taxiFareListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the step list: start point, then the steps of route index, then end point. With two
     * endpoints and three steps that gives five rows, start at 0, steps at 1 to 3 and end at 4,
     * which the adapter relies on.
     */
    private void updateNavigations(int index) {
        journeyItemList.clear();

        ArrayList<EndPoint> taxiStartEnd = JourneyPlannerManager.taxiStartEnd;
        ArrayList<RouteNavigation> taxiRouteNavigationList = JourneyPlannerManager.taxiRouteNavigationList;
        // Each part is optional: a missing start/end list or a route index beyond the navigation
        // list simply leaves those rows out.
        if (taxiStartEnd != null && taxiStartEnd.size() > 0) {
            journeyItemList.add(taxiStartEnd.get(0));
        }
        if (taxiRouteNavigationList != null
                && taxiRouteNavigationList.size() > index) {
            RouteNavigation routeNavigation = taxiRouteNavigationList.get(index);
            for (NavigationInfo item : routeNavigation.navigationList) {
                journeyItemList.add(item);
            }
        }

        if (taxiStartEnd != null && taxiStartEnd.size() > 1) {
            journeyItemList.add(taxiStartEnd.get(1));
        }

        // Must be called after changing journeyItemList, since the adapter reads the same list
        // object.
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
        // Only a successful return from the map screen started by openMap is handled; anything
        // else is passed straight to the superclass.
        if (requestCode == R.layout.journey_planner_result_map_layout
                && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();

            selectedIndex = extras.getInt("selected_index");
            lastLongitude = extras.getDouble("longitude");
            lastLatitude = extras.getDouble("latitude");
            mapZoomScale = extras.getDouble("map_zoom_scale");
            // The new selectedIndex is redrawn and scrolled to only when it fits in the current
            // list; exceptions during that are logged rather than thrown.
            if (journeyItemList.size() > selectedIndex) {
                try {
                    if (journeyPlannerAdapter != null) {
                        journeyPlannerAdapter.notifyDataSetChanged();
                    }

                    listViewResult.requestFocus();
                    listViewResult.setSelection(selectedIndex);
                } catch (Exception ex) {
                    SdLog.e(ex.getMessage());
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Draws journeyItemList rows, choosing the layout by item type (navigation step, start/end
     * point or car park) and by position in the list.
     */
    private class JourneyPlannerAdapter extends
            ArrayAdapter<IJpMapItem> {
        private ArrayList<IJpMapItem> directionList;
        private Context context;
        private LayoutInflater inflatter;
        private int carparkBackgroundColor;
        private int selectedBackgroundColor;

        public JourneyPlannerAdapter(Context context, int textViewResourceId,
                                     ArrayList<IJpMapItem> directList) {
            super(context, textViewResourceId, directList);
            this.directionList = directList;
            this.context = context;
            // Car park rows use light grey; the selected row uses a blue that overrides it.
            carparkBackgroundColor = Color.rgb(200, 200, 200);
            selectedBackgroundColor = Color.rgb(51, 153, 255);
            inflatter = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Rows are recycled, so every row is reset to hidden layouts and the default background
         * before the layout for this item is shown.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuse the recycled row if there is one
            View defaultView = convertView;

            IJpMapItem directions = directionList.get(position);

            if (defaultView == null) {
                defaultView = inflatter
                        .inflate(
                                R.layout.journey_planner_result_item_layout_3,
                                null);
            }

            if (directions != null && defaultView != null) {
                // Set background color
                defaultView
                        .setBackgroundResource(android.R.color.background_light);
                // Update default icon layout
                LinearLayout defaultLayout = (LinearLayout) defaultView
                        .findViewById(R.id.layoutInfo);
                defaultLayout.setVisibility(View.GONE);

                // Update start layout
                LinearLayout startLayout = (LinearLayout) defaultView
                        .findViewById(R.id.layoutStart);
                startLayout.setVisibility(View.GONE);

                // Update end layout
                LinearLayout endLayout = (LinearLayout) defaultView
                        .findViewById(R.id.layoutEnd);
                endLayout.setVisibility(View.GONE);

                // Navigation steps show title, description, optional distance, a direction icon, a
                // step number and a coloured connector line.
                if (directions instanceof JourneyPlannerService.NavigationInfo) {
                    defaultLayout.setVisibility(View.VISIBLE);

                    TextView textViewDirectionTitle = (TextView) defaultView
                            .findViewById(R.id.textViewDirectionTitle);
                    if (textViewDirectionTitle != null)
                        textViewDirectionTitle.setText(directions.getTitle());

                    TextView textViewDirection = (TextView) defaultView
                            .findViewById(R.id.textViewDirection);
                    if (textViewDirection != null)
                        textViewDirection.setText(directions.getDescription());

                    TextView textViewCarPark = (TextView) defaultView
                            .findViewById(R.id.textViewCarpark);
                    NavigationInfo navInfo = (NavigationInfo) directions;
                    TextView textViewDistance = (TextView) defaultView
                            .findViewById(R.id.textViewDistance);
                    // A null or empty distance string hides the distance text.
                    if (textViewDistance != null) {
                        textViewDistance.setVisibility(View.VISIBLE);
                        if (navInfo.distanceString != null
                                && !navInfo.distanceString.equals("")) {
                            textViewDistance.setVisibility(View.VISIBLE);
                            textViewDistance.setText(navInfo.distanceString);
                        } else {
                            textViewDistance.setVisibility(View.GONE);
                        }
                    }

                    ImageView imageViewDirection = (ImageView) defaultView
                            .findViewById(R.id.imageViewDirection);
                    if (imageViewDirection != null) {
                        // first or last location
                        if (position > 0
                                && position < directionList.size() - 1) {
                            // A directionResId of -1 or less means there is no icon, so the icon
                            // view is hidden.
                            if (navInfo.directionResId > -1) {
                                imageViewDirection
                                        .setImageResource(navInfo.directionResId);
                                imageViewDirection.setVisibility(View.VISIBLE);
                            } else {
                                imageViewDirection.setVisibility(View.GONE);
                            }
                        } else {
                            imageViewDirection.setVisibility(View.GONE);
                        }
                    }

                    ImageView imageViewAvatar = (ImageView) defaultView
                            .findViewById(R.id.imageViewAvatar);
                    imageViewAvatar.setVisibility(View.VISIBLE);
                    imageViewAvatar
                            .setImageResource(R.drawable.ic_journey_planner_circle_white);

                    TextView textViewAvatar = (TextView) defaultView
                            .findViewById(R.id.textViewAvatar);
                    if (textViewAvatar != null) {
                        // Middle rows are numbered by position, e.g. with five rows positions 1 to
                        // 3 show "1" to "3", and the first and last rows show no number.
                        if (position == 0
                                || position == directionList.size() - 1) {
                            textViewAvatar.setVisibility(View.GONE);
                        } else {
                            textViewAvatar.setVisibility(View.VISIBLE);
                            textViewAvatar.setText(String.valueOf(position));
                        }
                    }

                    View imageViewInfoLine = defaultView
                            .findViewById(R.id.linearLayoutInfoLine);
                    if (imageViewInfoLine != null) {
                        // first or last location
                        if (position == 0
                                || position == directionList.size() - 1) {
                            imageViewInfoLine.setVisibility(View.GONE);
                        } else {
                            imageViewInfoLine.setVisibility(View.VISIBLE);
                            // line color by vehicle type
                            if (navInfo.vehicleType != null) {
                                if (navInfo.vehicleType.equals("train")) {
                                    imageViewInfoLine
                                            .setBackgroundColor(JourneyPlannerManager
                                                    .getMRTServiceColor(navInfo.serviceName));
                                } else if (navInfo.vehicleType.equals("bus")) {
                                    imageViewInfoLine
                                            .setBackgroundColor(JourneyPlannerManager.LINE_COLOR_BUS);
                                } else if (navInfo.vehicleType.equals("walking")) {
                                    imageViewInfoLine
                                            .setBackgroundColor(JourneyPlannerManager.LINE_COLOR_WALK);
                                } else {
                                    imageViewInfoLine
                                            .setBackgroundColor(JourneyPlannerManager.LINE_COLOR_DEFAULT);
                                }
                            } else {
                                imageViewInfoLine
                                        .setBackgroundColor(JourneyPlannerManager.LINE_COLOR_DEFAULT);
                            }
                        }
                    }

                    if (textViewCarPark != null) {
                        textViewCarPark.setVisibility(View.GONE);
                    }
                } else if (directions instanceof JourneyPlannerService.EndPoint) {
                    if (position == 0) {
                        startLayout.setVisibility(View.VISIBLE);
                        TextView textViewStartTitle = (TextView) startLayout
                                .findViewById(R.id.textViewStartTitle);
                        textViewStartTitle.setText(directions.getTitle());
                        TextView textViewStartInfo1 = (TextView) startLayout
                                .findViewById(R.id.textViewStartInfo1);
                        textViewStartInfo1.setText(directions.getDescription());
                    } else if (position == directionList.size() - 1) {
                        endLayout.setVisibility(View.VISIBLE);
                        TextView textViewEndTitle = (TextView) endLayout
                                .findViewById(R.id.textViewEndTitle);
                        textViewEndTitle.setText(directions.getTitle());
                        TextView textViewEndInfo1 = (TextView) endLayout
                                .findViewById(R.id.textViewEndInfo1);
                        textViewEndInfo1.setText(directions.getDescription());
                    }
                } else if (directions instanceof JourneyPlannerService.CarParkInfo) {
                    defaultView.setBackgroundColor(carparkBackgroundColor);
                    defaultLayout.setVisibility(View.VISIBLE);

                    TextView textViewDistance = (TextView) defaultView
                            .findViewById(R.id.textViewDistance);
                    if (textViewDistance != null) {
                        textViewDistance.setVisibility(View.GONE);
                    }

                    ImageView imageViewDirection = (ImageView) defaultView
                            .findViewById(R.id.imageViewDirection);
                    if (imageViewDirection != null) {
                        imageViewDirection.setVisibility(View.VISIBLE);
                        imageViewDirection
                                .setImageResource(R.drawable.ic_journey_planner_cp);
                    }

                    ImageView imageViewAvatar = (ImageView) defaultView
                            .findViewById(R.id.imageViewAvatar);
                    imageViewAvatar.setVisibility(View.INVISIBLE);

                    TextView textViewAvatar = (TextView) defaultView
                            .findViewById(R.id.textViewAvatar);
                    if (textViewAvatar != null) {
                        textViewAvatar.setVisibility(View.GONE);
                    }

                    View imageViewInfoLine = defaultView
                            .findViewById(R.id.linearLayoutInfoLine);
                    if (imageViewInfoLine != null) {
                        imageViewInfoLine.setVisibility(View.VISIBLE);
                        imageViewInfoLine
                                .setBackgroundColor(JourneyPlannerManager.LINE_COLOR_DEFAULT);
                    }

                    TextView textViewCarPark = (TextView) defaultView
                            .findViewById(R.id.textViewCarpark);
                    if (textViewCarPark != null) {
                        textViewCarPark.setVisibility(View.VISIBLE);
                        // Letter is position minus (list size minus drivingCarParks size), plus 1,
                        // plus 0x41 ('A'). With 10 rows, 3 car parks and position 7: 7 - 7 + 1 +
                        // 65 = 66, shown as "B".
                        textViewCarPark.setText(String
                                .valueOf((char) ((position - (directionList
                                        .size() - JourneyPlannerManager.drivingCarParks
                                        .size()))
                                        + 1 + 0x41)));
                    }
                }

                // Applied last so the selected colour wins over both the light and the car park
                // backgrounds.
                if (selectedIndex == position) {
                    defaultView.setBackgroundColor(selectedBackgroundColor);
                }
            } else {
                textViewDistance.setVisibility(View.GONE);
            }

            if (defaultView == null) {
                defaultView = new TextView(context);
                SdLog.e("Null Nearby Tips Convert View On " + position);
            }

            return defaultView;
        }
    }

    /**
     * Draws taxiFareList rows as label and formatted amount; any "Total Fare" item that reaches
     * the list gets its row hidden.
     */
    private class TaxiFareListAdapter extends
            ArrayAdapter<JourneyPlannerService.TaxiFareInfo> {
        private LayoutInflater inflatter;
        private ArrayList<JourneyPlannerService.TaxiFareInfo> taxiFareList;
        private Context context;
        private int carparkBackgroundColor;

        public TaxiFareListAdapter(Context context, int textViewResourceId,
                                   ArrayList<JourneyPlannerService.TaxiFareInfo> taxiFareList) {
            super(context, textViewResourceId, taxiFareList);
            this.taxiFareList = taxiFareList;
            this.context = context;
            carparkBackgroundColor = Color.rgb(200, 200, 200);
            inflatter = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int index, View convertView, ViewGroup parent) {
            // Reuse the recycled row if there is one
            View defaultView = convertView;

            JourneyPlannerService.TaxiFareInfo taxiFare = taxiFareList
                    .get(index);

            if (defaultView == null) {
                defaultView = inflatter.inflate(
                        R.layout.journey_planner_taxi_fare_item, null);
            }

            if (taxiFare != null && defaultView != null) {

                // The total fare is shown in the header, not in the list
                if (taxiFare.label.equalsIgnoreCase("Total Fare")) {
                    defaultView.setVisibility(View.GONE);
                } else {
                    defaultView.setVisibility(View.VISIBLE);
                    // Tagging the row with its index lets a view identify which fare it shows.
                    defaultView.setTag(index);
                    defaultView
                            .setBackgroundResource(android.R.color.background_light);

                    TextView textViewFareName = (TextView) defaultView
                            .findViewById(R.id.textViewFareName);
                    if (textViewFareName != null) {
                        textViewFareName.setText(taxiFare.label);
                    }

                    TextView textViewFareValue = (TextView) defaultView
                            .findViewById(R.id.textViewFareValue);
                    if (textViewFareValue != null) {
                        // Unit and amount are joined directly, e.g. unit "$" and value 3 give
                        // "$3.00".
                        textViewFareValue.setText(taxiFare.unit
                                + numberFormat.format(taxiFare.value));
                    }
                }
            }

            if (defaultView == null) {
                defaultView = new TextView(context);
                SdLog.e("Null Nearby Tips Convert View On " + index);
            }

            return defaultView;
        }
    }
}
