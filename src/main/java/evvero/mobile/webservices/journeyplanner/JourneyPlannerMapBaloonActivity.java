/*
 * Shows one journey-planner result on a map and steps a highlighted balloon through its points.
 * onCreate reads the route index, point index, method, vehicle, centre and scale from the
 * launching intent. It then wires the map, the overlay layer, the description layer and the
 * buttons. initialize builds mapItemList from lists held statically by JourneyPlannerManager. Map
 * taps, car-park selection and the previous/next buttons all change selectedIndex and then call
 * updatePoint, which keeps the layers and button visibility in step with that index; Back returns
 * the index, centre and scale to the caller.
 */
package evvero.mobile.webservices.journeyplanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.veltetec.mel.MenuActivity;
import com.veltetec.mel.R;

import java.util.ArrayList;

import evvero.mobile.core.Action1;
import evvero.mobile.core.MathTools;
import evvero.mobile.core.PointF64;
import evvero.mobile.gis.GeoPoint;
import evvero.mobile.gis.maps.MapView;
import evvero.mobile.gis.maps.configs.MapPresetCollection;

/**
 * The EXTRAS_ keys are read from the launching intent, and the point index, longitude, latitude
 * and scale keys are reused for the result sent back in onBackPressed.
 */
public class JourneyPlannerMapBaloonActivity extends MenuActivity {
	// The identifier key for the selected route index
	public static final String EXTRAS_SELECTED_ROUTE_INDEX = "selected_route_index";

	// The identifier key for the selected point index
	public static final String EXTRAS_SELECTED_INDEX = "selected_index";

	// The identifier key for the journey planner method
	public static final String EXTRAS_METHOD = "method";

	// The identifier key for the vehicle type
	public static final String EXTRAS_VEHICLE = "vehicle";

	// The identifier key for the longitude
	public static final String EXTRAS_LONGITUDE = "longitude";

	// The identifier key for the latitude
	public static final String EXTRAS_LATITUDE = "latitude";

	// The identifier key for the map zoom scale
	public static final String EXTRAS_MAP_ZOOM_SCALE = "map_zoom_scale";

	private TextView textViewIcon;
	private ImageView imageViewIcon;

	/**
	 * These are the manager's own list objects, assigned by reference in initialize, so changes
	 * made through them are seen by JourneyPlannerManager.
	 */
	private ArrayList<JourneyPlannerService.EndPoint> startEndList;
	private ArrayList<JourneyPlannerService.RouteNavigation> routeNavigationList;
	private ArrayList<JourneyPlannerService.RouteInfo> routeList;

	private JourneyPlannerService.RouteNavigation selectedRoute = null;
	/**
	 * Every selectable point in display order: start, then the selected route's navigation steps,
	 * then car parks, then end; selectedIndex indexes into this list.
	 */
	private ArrayList<JourneyPlannerService.IJpMapItem> mapItemList;

	/**
	 * Initialize Map Activity.
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.journey_planner_title));

		Bundle extras = getIntent().getExtras();
		// Missing extras fall back to route 0, point 0 and a scale of -1; the -1 is later replaced
		// by the map's best scale.
		selectedRouteIndex = extras.getInt(EXTRAS_SELECTED_ROUTE_INDEX, 0);
		selectedIndex = extras.getInt(EXTRAS_SELECTED_INDEX, 0);
		method = extras.getString(EXTRAS_METHOD);
		vehicle = extras.getString(EXTRAS_VEHICLE);
		longitude = extras.getDouble(EXTRAS_LONGITUDE);
		latitude = extras.getDouble(EXTRAS_LATITUDE);
		mapZoomScale = extras.getDouble(EXTRAS_MAP_ZOOM_SCALE, -1);

		// if data is wrong
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }

        // initialize calls method.equals, so without a method the activity closes before any view
        // is built.
        if (method == null) {
            finish();
            return;
        }

		// Tap hit radius used by getClickedItemIndex: 20 dp converted to pixels for this screen.
		pointTolerance = MathTools.dpToPixel(20, this);

		setContentView(R.layout.journey_planner_result_map_baloon_layout);

		super.initMenu();

		mapView = (MapView) findViewById(R.id.mobilegismapsMapView);
		// The preset arrives through a callback; gotoPosition there re-applies the start view once
		// a preset is set, and it does nothing while the map has no centre.
		MapView.loadOfflinePreset(new Action1<MapPresetCollection>() {
            @Override
            public void doProcess(MapPresetCollection presets) {
                if (presets != null) {
                    mapView.setPreset(presets.get(0));
                    gotoPosition(longitude, latitude, mapZoomScale);
                }
            }
        });

		// -1 marks a scale the caller did not supply.
		if (mapZoomScale == -1) {
			mapZoomScale = mapView.getBestScale();
		}

		// Initialize Overlay Layer
		jpLayer = new JourneyPlannerLayerBaloon(this);
		// The layer starts at index 0; the real highlight is pushed later through
		// setSelectedPointLocation in updatePoint.
		jpLayer.selectedRouteIndex = selectedRouteIndex;
		jpLayer.selectedIndex = 0;
		jpLayer.method = method;

		jpLayer.setOnCarparkSelectedCallback(new Action1<Integer>() {
			@Override
			public void doProcess(Integer carParkIndex) {
                int count = 0;
                if (selectedRoute != null) {
                    count += selectedRoute.navigationList.size();
                }
				if (JourneyPlannerManager.drivingStartEnd != null) {
                    count += JourneyPlannerManager.drivingStartEnd.size();
                }

				// Car parks follow the start point and the route's steps in mapItemList. With 5
				// navigation steps, 2 driving start/end points and carParkIndex 0, count is 7 and
				// the index is 7 + 0 - 1 = 6, the slot after start (0) and steps (1 to 5).
				selectedIndex = count + carParkIndex - 1;
				updatePoint();
				
				JourneyPlannerService.CarParkInfo carPark = JourneyPlannerManager.drivingCarParks.get(carParkIndex);
				// The highlight is set again straight from the car park's coordinates before
				// redrawing.
				jpLayer.setSelectedPointLocation(carPark.longitude, carPark.latitude);
				mapView.redraw();
			}
		});

		mapView.addLayer(jpLayer, 0);

		mapView.setOnMapClicked(new Action1<MapView.OnMapClickEventArgs>() {
            @Override
            public void doProcess(MapView.OnMapClickEventArgs event) {
                // A hit is the first item within pointTolerance pixels on both axes; taps
                // elsewhere leave the selection and the description layer unchanged.
                int index = getClickedItemIndex(event.pixelLocation);
                if (index > -1) {
                    descriptionLayer.setVisibility(View.VISIBLE);
                    selectedIndex = index;
                    updatePoint();
                    mapView.redraw();
                }
            }
        });

		// Initialize Description Layer
		descriptionLayer = new JourneyPlannerDescriptionLayer(this);
		descriptionLayer.setOnClickedCallback(new Action1<JourneyPlannerDescriptionLayer>() {
			@Override
			public void doProcess(JourneyPlannerDescriptionLayer layer) {
				// Tapping the description hides it and unchecks buttonHideInfo so the toggle state
				// matches the layer.
				descriptionLayer.setVisibility(View.GONE);
				buttonHideInfo.setChecked(false);
			}
		});

		mapView.addLayer(descriptionLayer);

		RelativeLayout relativeLayoutDescription = (RelativeLayout) findViewById(R.id.relativeLayoutDescription);
		if (relativeLayoutDescription != null) {
            relativeLayoutDescription.setBackgroundColor(Color.TRANSPARENT);
        }

		textViewDescription = (TextView) findViewById(R.id.textViewDescription);
		textViewDescription.setVisibility(View.GONE);

		imageButtonPrevious = (ImageView) findViewById(R.id.imageButtonLeft);
		if (imageButtonPrevious != null) {
			imageButtonPrevious.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					descriptionLayer.setVisibility(View.VISIBLE);
					// Previous stops at 0; updatePoint still runs to refresh the balloon and the
					// buttons.
					if (selectedIndex > 0) {
						selectedIndex--;
					}

					updatePoint();
					moveToPoint();
				}
			});
		}

		imageButtonNext = (ImageView) findViewById(R.id.imageButtonRight);
		if (imageButtonNext != null) {
            imageButtonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    descriptionLayer.setVisibility(View.VISIBLE);
                    // Next advances while another item follows, with or without a route.
                    if (mapItemList.size() > selectedIndex + 1) {
                        selectedIndex++;
                    }

                    updatePoint();
                    moveToPoint();
                }
            });
        }

		imageButtonOverlay = (ToggleButton) findViewById(R.id.buttonOverlay);
		if (imageButtonOverlay != null) {
			imageButtonOverlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (jpLayer != null) {
                        // Toggling only flips the layer flag and redraws; the selection is
                        // untouched.
                        jpLayer.isUsingOverlay = isChecked;
                        mapView.redraw();
                    }
                }
            });
		}

		imageViewIcon = (ImageView) findViewById(R.id.imageViewIcon);
		textViewIcon = (TextView) findViewById(R.id.textViewIcon);
		// Unlike the arrow and overlay buttons, this one is used without a null check, so the
		// layout must provide it.
		buttonHideInfo = (ToggleButton) findViewById(R.id.buttonHideInfo);
		buttonHideInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    descriptionLayer.setVisibility(View.VISIBLE);
                } else {
                    descriptionLayer.setVisibility(View.GONE);
                }
            }
        });

		// set position and location
		initialize();
		// Order matters: jpLayer already exists, so initialize can hand it the route lists; the
		// layer then initializes; updatePoint needs mapItemList and both arrow buttons;
		// gotoPosition runs last with the resolved scale.
		jpLayer.initialize(this);

		updatePoint();

		gotoPosition(longitude, latitude, mapZoomScale);
	}

	/**
	 * These defaults are overwritten in onCreate from the intent extras.
	 */
	private int selectedRouteIndex = 0;
	private int selectedIndex = 0;
	private String method = "driving";
	private String vehicle = null;
	private double longitude;
	private double latitude;
	private double mapZoomScale;
	private ToggleButton imageButtonOverlay;
	private ToggleButton buttonHideInfo;
	private ImageView imageButtonNext;
	private ImageView imageButtonPrevious;
	private TextView textViewDescription;
	private JourneyPlannerDescriptionLayer descriptionLayer;
	private MapView mapView;
	/**
	 * onCreate replaces this default with 20 dp in pixels.
	 */
	private int pointTolerance = 20;
	private JourneyPlannerLayerBaloon jpLayer;

	/**
	 * Converts each item's geographic position to screen pixels and compares it with the tap. The
	 * hit area is a square of side 2 * pointTolerance with strict edges, and list order decides
	 * between overlapping items. Returns -1 when nothing is near.
	 */
	private int getClickedItemIndex(Point point) {
		int index = 0;
		for (JourneyPlannerService.IJpMapItem mapItem : mapItemList) {
			PointF64 pointF = mapView.geoToPixel(mapItem.getLongitude(), mapItem.getLatitude());

			if (Math.abs(point.x - pointF.x) < pointTolerance) {
				if (Math.abs(point.y - pointF.y) < pointTolerance) {
					return index;
				}
			}

			index++;
		}

		return -1;
	}

	private void initialize() {
		mapItemList = new ArrayList<>();

		// String comparison chooses the manager lists: driving, taxi, or bustrain with vehicle bus
		// or both. Any other combination leaves all three lists null, so mapItemList holds only
		// car parks, if there are any.
		if (method.equals("driving")) {
			// Get Information from Journey Planner Manager
			startEndList = JourneyPlannerManager.drivingStartEnd;
			routeNavigationList = JourneyPlannerManager.drivingRouteNavigationList;
			routeList = JourneyPlannerManager.drivingRouteList;
		} else if (method.equals("taxi")) {
			// Get Information from Journey Planner Manager
            startEndList = JourneyPlannerManager.taxiStartEnd;
            routeNavigationList = JourneyPlannerManager.taxiRouteNavigationList;
			routeList = JourneyPlannerManager.taxiRouteList;
		} else if (method.equals("bustrain") && vehicle != null) {

			if (vehicle.equals("bus")) {
				// Get Information from Journey Planner Manager
				startEndList = JourneyPlannerManager.busStartEnd;
				routeNavigationList = JourneyPlannerManager.busRouteNavigationList;
				routeList = JourneyPlannerManager.busRouteList;
			} else if (vehicle.equals("both")) {
				// Get Information from Journey Planner Manager
				startEndList = JourneyPlannerManager.busTrainStartEnd;
				routeNavigationList = JourneyPlannerManager.busTrainRouteNavigationList;
				routeList = JourneyPlannerManager.busTrainRouteList;
			}
		}

		// An out-of-range route index leaves selectedRoute null, so no navigation steps are
		// listed.
		if (routeNavigationList != null) {
			if (routeNavigationList.size() > selectedRouteIndex) {
				selectedRoute = routeNavigationList.get(selectedRouteIndex);
			}
		}

		updateRoute();

		if (startEndList != null && startEndList.size() > 0) {
			mapItemList.add(startEndList.get(0));
		}

		if (selectedRoute != null) {
			int index = 0;

			for (JourneyPlannerService.NavigationInfo nav : selectedRoute.navigationList) {
				// For bustrain the first step is moved onto the start point's coordinates; this
				// writes into the NavigationInfo object held by the manager.
				if (method.equals("bustrain") && index == 0) {
					if (startEndList != null && startEndList.size() > 0) {
						JourneyPlannerService.EndPoint startPoint = startEndList.get(0);
						nav.longitude = startPoint.longitude;
						nav.latitude = startPoint.latitude;
					}
				}

				mapItemList.add(nav);
				index++;
			}
		}

		// Car parks come from the driving list whatever the method.
		if (JourneyPlannerManager.drivingCarParks != null) {
			for (JourneyPlannerService.CarParkInfo carPark : JourneyPlannerManager.drivingCarParks) {
				mapItemList.add(carPark);
			}
		}

		// The second start/end entry is the end point and is placed last.
		if (startEndList != null && startEndList.size() > 1) {
			mapItemList.add(startEndList.get(1));
		}

		// pass the route data to the overlay layer
		if (jpLayer != null) {
			// The overlay receives the same list references for drawing.
			jpLayer.routeList = routeList;
			jpLayer.startEndList = startEndList;
			jpLayer.routeNavigationList = routeNavigationList;
		}
	}

	/**
	 * Keeps the current selectedRoute when selectedRouteIndex is past the end of the list.
	 */
	public void updateRoute() {
		if (routeNavigationList != null) {
			if (routeNavigationList.size() > selectedRouteIndex) {
				selectedRoute = routeNavigationList.get(selectedRouteIndex);
			}
		}
	}

	public void moveToPoint() {
		moveToPoint(true);
	}

	/**
	 * Pans to the selected item at the map's go-to scale and does nothing when selectedIndex is
	 * past the end; the call to updatePoint also refreshes the balloon.
	 */
	public void moveToPoint(boolean animate) {
		if (mapItemList.size() > this.selectedIndex) {
			JourneyPlannerService.IJpMapItem point = updatePoint();
			if (point != null) {
				mapView.goToAnimate(point.getLongitude(), point.getLatitude(), mapView.getGoToScale(), animate);
			}
		}
	}

	/**
	 * Syncs the arrow buttons, the overlay highlight and the description layer with selectedIndex.
	 * With 4 items, index 0 hides Previous, index 3 hides Next, and index 5 shows item 3 instead
	 * of failing. An empty list returns null and changes only the buttons.
	 */
	private JourneyPlannerService.IJpMapItem updatePoint() {
		if (selectedIndex == 0) {
			imageButtonPrevious.setVisibility(View.INVISIBLE);
		} else {
			imageButtonPrevious.setVisibility(View.VISIBLE);
		}

		if (selectedIndex >= mapItemList.size() - 1) {
			imageButtonNext.setVisibility(View.INVISIBLE);
		} else {
			imageButtonNext.setVisibility(View.VISIBLE);
		}

		if (mapItemList.size() > this.selectedIndex) {
			JourneyPlannerService.IJpMapItem item = mapItemList.get(this.selectedIndex);
			jpLayer.setSelectedPointLocation(item.getLongitude(), item.getLatitude());

			descriptionLayer.item = item;
			descriptionLayer.longitude = item.getLongitude();
			descriptionLayer.latitude = item.getLatitude();
			descriptionLayer.updateDescription();

			return item;
		} else if (mapItemList.size() > 0) {
			JourneyPlannerService.IJpMapItem item = mapItemList.get(mapItemList.size()-1);
			jpLayer.setSelectedPointLocation(item.getLongitude(), item.getLatitude());
			
			descriptionLayer.item = item;
			descriptionLayer.longitude = item.getLongitude();
			descriptionLayer.latitude = item.getLatitude();
			descriptionLayer.updateDescription();
			return item;
		}

		return null;
	}

	@Override
    protected void onDestroy() {
        if (jpLayer != null) {
            // The overlay layer is released before the activity is torn down.
            jpLayer.destroy();
        }
        super.onDestroy();
    }

	/**
	 * x is longitude, y latitude. Does nothing until the map has a centre. A scale of -1 becomes
	 * the map's go-to scale. An index past the end selects the last item, as updatePoint does.
	 */
	private void gotoPosition(double x, double y, double s) {
		if (mapView != null && mapView.center != null) {
			if (selectedIndex > -1 && mapItemList.size() > 0) {
				JourneyPlannerService.IJpMapItem item = this.mapItemList.get(Math.min(selectedIndex, mapItemList.size() - 1));
				jpLayer.setSelectedPointLocation(item.getLongitude(), item.getLatitude());
				if(s == -1) {
					s = mapView.getGoToScale();
				}
			}

			// The map is centred on the given coordinates, not on the item; the item only sets the
			// highlight.
			mapView.center.longitude = x;
			mapView.center.latitude = y;
			mapView.mapScale = s;
			mapView.redraw();
		}
	}

	@Override
	public void onBackPressed() {
		// Sends back the point index and the current view under the same keys that are read as
		// input, so a caller can pass them in again to restore this view.
		Intent resultIntent = new Intent();
		resultIntent.putExtra(EXTRAS_SELECTED_INDEX, selectedIndex);

		GeoPoint center = mapView.center;
		resultIntent.putExtra(EXTRAS_LONGITUDE, center.longitude);
		resultIntent.putExtra(EXTRAS_LATITUDE, center.latitude);
		resultIntent.putExtra(EXTRAS_MAP_ZOOM_SCALE, mapView.mapScale);
		
		setResult(Activity.RESULT_OK, resultIntent);
		super.onBackPressed();
	}
}
