/*
 * Builds a journey-planner request URL from an Input and parses the XML reply with a SAX handler
 * that delivers each section to its own callback. The caller creates an Input with createInput,
 * fills it, passes it to setInput and registers one setter per section it wants; getUrl then reads
 * the Input. While parsing, the handler keeps one "current" object per element type and routes
 * each leaf element's text to whichever of them is open. Each section is handed to its callback as
 * soon as its closing tag is parsed, so several callbacks can fire during one reply, in document
 * order. cancel clears every section callback, after which the onX...Received methods do nothing.
 */
package evvero.mobile.webservices.journeyplanner;

import android.graphics.Color;

import com.veltetec.mel.R;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evvero.mobile.core.Action1;
import evvero.mobile.core.SdLog;
import evvero.mobile.gis.GeoPoint;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;
import evvero.mobile.webservices.SdWebServiceLibrary;

/**
 * Web service whose results leave through eight section callbacks rather than one data object,
 * since createData returns null and the handler only ever reports through the onX...Received
 * methods.
 */
public class JourneyPlannerService extends SdWebServiceBasic<JourneyPlannerService.Input> {
	public static final String DIRECTION_TURN_RIGHT = "turn_right";
	
	/**
	 * Section listeners; each stays null until its setter runs, and null means that section is
	 * parsed but dropped.
	 */
	private Action1<ArrayList<RouteInfo>> onRouteListReceivedCallback;
	private Action1<ArrayList<EndPoint>> onStartEndReceivedCallback;
	private Action1<CarParkInfo> onCarParkReceivedCallback;
	private Action1<ArrayList<RouteNavigation>> onRouteNavigationListReceivedCallback;
	private Action1<ArrayList<RoadInfo>> onRoadListReceivedCallback;
	private Action1<TaxiTimeInfo> onTaxiTimeReceivedCallback;
	private Action1<ArrayList<TaxiFareInfo>> onTaxiFareListReceivedCallback;
	private Action1<ArrayList<ErpGroup>> onErpListReceivedCallback;
	
	public class Progress {
		public SdWebServiceData item;
	}
	public class Result {
		public int total;
		public Exception err = null;
	}

	private Action1<Progress> progressChangedCallback = null;
	private Action1<Result> onCompletedCallback = null;
	
	public JourneyPlannerService() {
	}
	
	@Override
	protected String getUrl() {
		// Dereferences input for every argument, so setInput must have been given a non-null Input
		// before the base class asks for the URL.
		return SdWebServiceLibrary.getJourneyPlannerUrl(
				input.startLongitude, 
				input.startLatitude, 
				input.endLongitude, 
				input.endLatitude, 
				input.method, 
				input.vehicle, 
				input.countryCode, 
				input.isDetail, 
				input.time);
	}
	
	// -------------------------------------------------------------------------
	// Input
	// -------------------------------------------------------------------------
	public class Input {
		public double startLongitude;
		public double startLatitude;
		public double endLongitude;
		public double endLatitude;
		public String method;
		public String vehicle;
		public String countryCode;
		/**
		 * Private, and only code inside this file can reach it; nothing here assigns it, so every
		 * URL is built with isDetail true.
		 */
		private boolean isDetail = true;
		public long time;
	}
	
	public void setInput(Input input) {
		// Replaces any earlier Input; getUrl reads whichever one is held when the URL is built.
		this.input = input;
	}
	
	/**
	 * Input is an inner class bound to this service instance, so this factory is how callers
	 * outside the class get one tied to the right service.
	 */
	public Input createInput() {
		return new Input();
	}
	
	// -------------------------------------------------------------------------
	// Required Classes (object)
	// -------------------------------------------------------------------------
	public class EndPoint implements IJpMapItem {
		public String title;
		public String description;
		public String postal;
		public double longitude;
		public double latitude;
		
		@Override
		public double getLongitude() {
			return longitude;
		}
		@Override
		public double getLatitude() {
			return latitude;
		}
		@Override
		public String getTitle() {
			return title;
		}
		@Override
		public String getDescription() {
			// Plain concatenation, so a missing part appears as the text null, e.g. title "Home"
			// with no desc gives "Home, null".
			return title + ", " + description;
		}
		@Override
		public String getIconText(String category, String type, int index) {
			return "";
		}
		@Override
		public int getIconResId(String category, String type) {
			// Only the exact type "start" selects the start icon; any other type, including an
			// unknown one, gets the end icon, and a null type throws.
			if (type.equals("start")) {
				return R.drawable.ic_start_big;
			} else {
				return R.drawable.ic_end_big;
			}
		}
	}
	
	public class CarParkInfo implements IJpMapItem {
		public String dayStart;
		public String dayEnd;
		public String timeStart;
		public String timeEnd;
		public double charges;
		public double distance;
		public String placeId;
		public String placeName;
		public String streetname;
		public double longitude;
		public double latitude;
		public String distanceString;
		public double dx;
		public double dy;

		@Override
		public double getLongitude() {
			return longitude;
		}
		@Override
		public double getLatitude() {
			return latitude;
		}
		@Override
		public String getTitle() {
			// Falls back to the fixed label when the place name is null, empty or "No Address" in
			// any letter case, so the map never shows an empty or placeholder title.
			if (placeName == null || placeName.equals("") || placeName.equalsIgnoreCase("No Address"))
				return "Carpark";
			else
				return placeName;
		}
		@Override
		public String getDescription() {
			// Unlike getTitle this applies no fallback, so null parts print as null.
			return streetname + ", " + placeName;
		}
		@Override
		public String getIconText(String category, String type, int index) {
			// Letters markers by list position: index 0 gives "A", index 2 gives "C".
			return String.valueOf((char)('A' + index));
		}
		@Override
		public int getIconResId(String category, String type) {
			return R.drawable.ic_journey_planner_cp;
		}
		
	}
	
	public class LineInfo {
		public ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		public int color;
		/**
		 * Helper for building a line by hand; the XML handler instead adds an empty GeoPoint and
		 * fills its coordinates later from x and y.
		 */
		public void addPoint(double longitude, double latitude) {
			GeoPoint point = new GeoPoint(longitude, latitude);
			points.add(point);
		}
	}
	
	public class RouteInfo {
		public ArrayList<LineInfo> lines = new ArrayList<LineInfo>();
	}
	
	public interface IJpMapItem {
		double getLongitude();
		double getLatitude();
		String getTitle();
		String getDescription();
		int getIconResId(String category, String type);
		String getIconText(String category, String type, int index);
	}
	
	public class NavigationInfo implements IJpMapItem {
		public double longitude;
		public double latitude;
		public String title;
		public String description;
		public int index;
		public String distanceString;
		public String timeString;
		public double timeCost;
		public int mslink;
		public boolean inExpressway;
		public String directionEnum;
		/**
		 * Stays -1 until a direction_enum element is parsed for this step.
		 */
		public int directionResId = -1;
		public double time;
		public double distance;
		public String serviceName;
		public String vehicleType;
		public String busNo;
		
		public NavigationInfo() {
		}
		
		@Override
		public double getLongitude() {
			return longitude;
		}
		@Override
		public double getLatitude() {
			return latitude;
		}
		@Override
		public String getTitle() {
			return title;
		}
		@Override
		public String getDescription() {
			return description;
		}
		@Override
		public String getIconText(String category, String type, int position) {
			if (category.equals("bustrain"))
				return "";
			else
				return String.valueOf(index);
		}
		@Override
		public int getIconResId(String category, String type) {
			// For "bustrain" the icon follows the leg type: bus, walking or train; any other
			// category gets the white circle.
			if (category.equals("bustrain")) {
				if (type.equals("bus")) {
					return R.drawable.ic_bus;
				} else if (type.equals("walking")) {
					return R.drawable.ic_journey_planner_walk;
				} else if (type.equals("train")) {
					// Train legs pick a line icon from the two-letter service name, and any other
					// non-null name falls back to the LRT icon.
					if (serviceName != null) {
						if (serviceName.equals("CC"))
							return R.drawable.ic_mrt_center_line;
						else if (serviceName.equals("EW"))
							return R.drawable.ic_mrt_east_west_line;
						else if (serviceName.equals("NE"))
							return R.drawable.ic_mrt_north_east_line;
						else if (serviceName.equals("NS"))
							return R.drawable.ic_mrt_north_south_line;
						else
							return R.drawable.ic_lrt;
					} else {
						// -1 signals no icon for a train leg without a service name, as it does
						// below for an unrecognised leg type.
						return -1;
					}
				} else {
					return -1;
				}
			} else {
				return R.drawable.ic_journey_planner_circle_white;
			}
		}
		
	}
	
	public class RouteNavigation {
		public ArrayList<NavigationInfo> navigationList = new ArrayList<NavigationInfo>();
	}
	
	/**
	 * Inherits every NavigationInfo field, so the handler's shared tags (x, y, title, desc, index,
	 * unit, time, time_cost, mslink, inExpressway) fill it through the same fallback chains.
	 */
	public class RoadInfo extends NavigationInfo {
		public String totalDistance;
		public String totalTimeString;
		public boolean isSelected;
		public double totalFare;
		public double totalWalk;
		
		public RoadInfo() {
			super();
		}
	}
	
	public class TaxiFareInfo {
		public String unit;
		public String label;
		public double value;
	}
	
	public class TaxiTimeInfo {
		public String distanceString;
		public String timeString;
		public double timeCost;
	}
	
	public class ErpGroup {
		public ArrayList<ErpInfo> erpList = new ArrayList<ErpInfo>();
	}
	
	public class ErpInfo {
		public String name;
		public int no;
		public double price;
		public double longitude;
		public double latitude;
	}
	
	// -------------------------------------------------------------------------
	// Event Handlers
	// -------------------------------------------------------------------------
	public void setOnRouteListReceivedCallback(Action1<ArrayList<RouteInfo>> callback) {
		onRouteListReceivedCallback = callback;
	}
	/**
	 * Each onX...Received method forwards to its listener only when one is set; with none, the
	 * parsed section is discarded without error.
	 */
	protected void onRouteListReceived(ArrayList<RouteInfo> routeList) {
		if (onRouteListReceivedCallback != null)
			onRouteListReceivedCallback.doProcess(routeList);
	}

	public void setOnStartEndReceivedCallback(Action1<ArrayList<EndPoint>> callback) {
		onStartEndReceivedCallback = callback;
	}
	protected void onStartEndReceived(ArrayList<EndPoint> startEnd) {
		if (onStartEndReceivedCallback != null)
			onStartEndReceivedCallback.doProcess(startEnd);
	}

	public void setOnCarParkReceivedCallback(Action1<CarParkInfo> callback) {
		onCarParkReceivedCallback = callback;
	}
	protected void onCarParkReceived(CarParkInfo carpark) {
		if (onCarParkReceivedCallback != null)
			onCarParkReceivedCallback.doProcess(carpark);
	}

	public void setOnRouteNavigationListReceivedCallback(Action1<ArrayList<RouteNavigation>> callback) {
		onRouteNavigationListReceivedCallback = callback;
	}
	protected void onRouteNavigationListReceived(ArrayList<RouteNavigation> routeNavigationList) {
		if (onRouteNavigationListReceivedCallback != null)
			onRouteNavigationListReceivedCallback.doProcess(routeNavigationList);
	}
	
	public void setOnRoadListReceivedCallback(Action1<ArrayList<RoadInfo>> callback) {
		onRoadListReceivedCallback = callback;
	}
	protected void onRoadListReceived(ArrayList<RoadInfo> roadList) {
		if (onRoadListReceivedCallback != null)
			onRoadListReceivedCallback.doProcess(roadList);
	}
	
	public void setOnTaxiTimeReceivedCallback(Action1<TaxiTimeInfo> callback) {
		onTaxiTimeReceivedCallback = callback;
	}
	protected void onTaxiTimeReceived(TaxiTimeInfo taxiTimeInfo) {
		if (onTaxiTimeReceivedCallback != null)
			onTaxiTimeReceivedCallback.doProcess(taxiTimeInfo);
	}
	
	public void setOnTaxiFareListReceivedCallback(Action1<ArrayList<TaxiFareInfo>> callback) {
		onTaxiFareListReceivedCallback = callback;
	}
	protected void onTaxiFareListReceived(ArrayList<TaxiFareInfo> taxiFareList) {
		if (onTaxiFareListReceivedCallback != null)
			onTaxiFareListReceivedCallback.doProcess(taxiFareList);
	}
	
	public void setOnErpListReceivedCallback(Action1<ArrayList<ErpGroup>> callback) {
		onErpListReceivedCallback = callback;
	}
	protected void onErpListReceived(ArrayList<ErpGroup> erpGroupList) {
		if (onErpListReceivedCallback != null)
			onErpListReceivedCallback.doProcess(erpGroupList);
	}
	
	/**
	 * Also detaches the section callbacks, so a cancelled reply fills no list and posts to no view.
	 */
	@Override
	public void cancel() {
		// Base cancellation runs first; the listeners are then cleared so any endElement still
		// running finds them null.
		super.cancel();
		onRouteListReceivedCallback = null;
		onStartEndReceivedCallback = null;
		onCarParkReceivedCallback = null;
		onRouteNavigationListReceivedCallback = null;
		onRoadListReceivedCallback = null;
		onTaxiTimeReceivedCallback = null;
		onTaxiFareListReceivedCallback = null;
		onErpListReceivedCallback = null;
	}
	
	// -------------------------------------------------------------------------
	// Others
	// -------------------------------------------------------------------------
	@Override
	protected DefaultXmlHandler createXmlHandler() {
		// A new handler per call, so its current-object state starts empty for each reply.
		return new JourneyPlannerHandler();
	}

	@Override
	protected SdWebServiceData createData() {
		// No data object is produced; parsed results reach callers only through the section
		// callbacks.
		return null;
	}
	
	/**
	 * Stateful SAX handler: startElement opens the object for an element, characters gathers text,
	 * and endElement stores that text into whichever open object the element applies to or fires
	 * the section callback.
	 */
	private class JourneyPlannerHandler extends DefaultXmlHandler {
		/**
		 * Shared text accumulator, reset at every start tag and read at end tags.
		 */
		private StringBuffer buffer = new StringBuffer();
		/**
		 * The list fields hold the section being built; the current fields hold the innermost open
		 * object of each kind, and their null or non-null state decides where shared tags such as
		 * x, y or title go.
		 */
		private ArrayList<RouteInfo> routeList = null;
		private RouteInfo currentRoute = null;
		private LineInfo currentLine = null;
		private GeoPoint currentPoint = null;
		private boolean inStartEnd = false;
		private ArrayList<EndPoint> startEnd = null;
		private EndPoint currentEndPoint = null;
		private CarParkInfo currentCarpark = null;
		private ArrayList<RouteNavigation> routeNavigationList = null;
		private RouteNavigation currentRouteNavigation = null;
		private NavigationInfo currentNavigation = null;
		private ArrayList<RoadInfo> roadList = null;
		private RoadInfo currentRoadInfo = null;
		private ArrayList<ErpGroup> erpGroupList = null;
		private ErpGroup currentErpGroup = null;
		private ErpInfo currentErpInfo = null;
		private TaxiTimeInfo currentTaxiTime = null;
		private ArrayList<TaxiFareInfo> taxiFareList = null;
		private TaxiFareInfo currentTaxiFare = null;
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Clearing here means a leaf element's end tag sees only its own text, even when
			// characters() delivers it in several chunks.
			buffer.setLength(0);
			if (localName.equals("routes")) {
				routeList = new ArrayList<RouteInfo>();
			} else if (localName.equals("route")) {
				// Child elements are only created inside an open parent list, so a route, line or
				// point outside its container is ignored.
				if (routeList != null) {
					currentRoute = new RouteInfo();
					routeList.add(currentRoute);
				}
			} else if (localName.equals("lines")) {
				if (currentRoute != null) {
					currentLine = new LineInfo();
					// Each line starts opaque blue, so it keeps a colour when its color element is
					// missing, empty or unparsable.
					currentLine.color = Color.parseColor("#0000FF");
					currentRoute.lines.add(currentLine);
				}
			} else if (localName.equals("pt")) {
				if (currentLine != null) {
					// Coordinates are not known yet; the x and y end tags fill this point while
					// currentPoint still refers to it.
					currentPoint = new GeoPoint();
					currentLine.points.add(currentPoint);
				}
			} else if (localName.equals("start_end")) {
				startEnd = new ArrayList<EndPoint>();
				// Flag that lets a sub element create an EndPoint only inside start_end; outside
				// it sub is ignored.
				inStartEnd = true;
			} else if (localName.equals("sub")) {
				if (inStartEnd && startEnd != null) {
					currentEndPoint = new EndPoint();
					startEnd.add(currentEndPoint);
				}
			} else if (localName.equals("carpark")) {
				// A new carpark replaces the previous one; its fields come from carpark-specific
				// tag names, so it never competes with the x/y chains.
				currentCarpark = new CarParkInfo();
			} else if (localName.equals("journey")) {
				// Each journey element starts a fresh list, so a list already handed to the
				// callback is not added to by a later journey.
				routeNavigationList = new ArrayList<RouteNavigation>();
			} else if (localName.equals("datas")) {
				if (routeNavigationList != null) {
					currentRouteNavigation = new RouteNavigation();
					routeNavigationList.add(currentRouteNavigation);
				}
			} else if (localName.equals("data")) {
				if (currentRouteNavigation != null) {
					currentNavigation = new NavigationInfo();
					currentRouteNavigation.navigationList.add(currentNavigation);
				}
			} else if (localName.equals("roads")) {
				roadList = new ArrayList<RoadInfo>();
			} else if (localName.equals("road")) {
				if (roadList != null) {
					currentRoadInfo = new RoadInfo();
					roadList.add(currentRoadInfo);
				}
			} else if (localName.equals("taxi_time")) {
				// The taxi time, taxi fare and ERP branches follow the same pattern: the container
				// creates the list or object, and each child is created only while that container
				// is open.
				currentTaxiTime = new TaxiTimeInfo();
			} else if (localName.equals("taxi_fare")) {
				taxiFareList = new ArrayList<TaxiFareInfo>();
			} else if (localName.equals("fare")) {
				if (taxiFareList != null) {
					currentTaxiFare = new TaxiFareInfo();
					taxiFareList.add(currentTaxiFare);
				}
			} else if (localName.equals("erp_datas")) {
				erpGroupList = new ArrayList<ErpGroup>();
			} else if (localName.equals("erp_data")) {
				if (erpGroupList != null) {
					currentErpGroup = new ErpGroup();
					erpGroupList.add(currentErpGroup);
				}
			} else if (localName.equals("erp")) {
				if (currentErpGroup != null) {
					currentErpInfo = new ErpInfo();
					currentErpGroup.erpList.add(currentErpInfo);
				}
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Sections are delivered at their closing tag, once all their children are filled in;
			// the listener runs inside this call, before the parser reads further XML.
			if (localName.equals("routes")) {
				if (routeList != null) {
					onRouteListReceived(routeList);
				}
			} else if (localName.equals("route")) {
				// Clearing the open route, line or point ends its claim on later child tags, so
				// coordinates that follow go to the next open object in the x/y chains.
				if (currentRoute != null) {
					currentRoute = null;
				}
			} else if (localName.equals("lines")) {
				if (currentLine != null) {
					currentLine = null;
				}
			} else if (localName.equals("color")) {
				if (currentLine != null) {
					try {
						// The text is passed to Color.parseColor, e.g. "#FF0000" gives red; an
						// unknown format throws, is logged, and the line keeps the blue set at its
						// start.
						String colorString = buffer.toString();
						if (colorString != null && !colorString.equals("")) {
							currentLine.color = Color.parseColor(colorString);
						} else {
							currentLine.color = Color.parseColor("#0000FF");
						}
					} catch (Exception e) {
						SdLog.e(e.getMessage());
					}
				}
			} else if (localName.equals("pt")) {
				currentPoint = null;
			} else if (localName.equals("x")) {
				try {
					// A non-numeric or empty value throws before any field is touched, so the
					// target keeps its previous coordinate (0.0 if never set).
					double longitude = Double.parseDouble(buffer.toString());
					// Order sets precedence when several objects are open: a route point wins,
					// then a start/end point, a navigation step, a road and finally an ERP entry.
					if (currentPoint != null) {
						currentPoint.longitude = longitude;
					} else if (currentEndPoint != null) {
						currentEndPoint.longitude = longitude;
					} else if (currentNavigation != null) {
						currentNavigation.longitude = longitude;
					} else if (currentRoadInfo != null) {
						currentRoadInfo.longitude = longitude;
					} else if (currentErpInfo != null) {
						currentErpInfo.longitude = longitude;
					}
				} catch (Exception e) {
					SdLog.e(e.getMessage());
				}
			} else if (localName.equals("y")) {
				try {
					double latitude = Double.parseDouble(buffer.toString());
					if (currentPoint != null) {
						currentPoint.latitude = latitude;
					} else if (currentEndPoint != null) {
						currentEndPoint.latitude = latitude;
					} else if (currentNavigation != null) {
						currentNavigation.latitude = latitude;
					} else if (currentRoadInfo != null) {
						currentRoadInfo.latitude = latitude;
					} else if (currentErpInfo != null) {
						currentErpInfo.latitude = latitude;
					}
				} catch (Exception e) {
					SdLog.e(e.getMessage());
				}
			} else if (localName.equals("start_end")) {
				if (startEnd != null) {
					onStartEndReceived(startEnd);
				}
				// Cleared whether or not a list existed, so later sub elements outside start_end
				// create nothing.
				inStartEnd = false;
			} else if (localName.equals("sub")) {
				// Only inside start_end does closing sub release the end point; until then it
				// keeps priority for title, desc, postal, x and y.
				if (inStartEnd) {
					currentEndPoint = null;
				}
			} else if (localName.equals("title")) {
				// Text tags try the start/end point, then the navigation step, then the road; an
				// element with none of these open is dropped.
				if (currentEndPoint != null) {
					currentEndPoint.title = buffer.toString();
				} else if (currentNavigation != null) {
					currentNavigation.title = buffer.toString();
				} else if (currentRoadInfo != null) {
					currentRoadInfo.title = buffer.toString();
				}
			} else if (localName.equals("desc")) {
				if (currentEndPoint != null) {
					currentEndPoint.description = buffer.toString();
				} else if (currentNavigation != null) {
					currentNavigation.description = buffer.toString();
				} else if (currentRoadInfo != null) {
					currentRoadInfo.description = buffer.toString();
				}
			} else if (localName.equals("postal")) {
				if (currentEndPoint != null) {
					currentEndPoint.postal = buffer.toString();
				}
			} else if (localName.equals("carpark")) {
				if (currentCarpark != null) {
					onCarParkReceived(currentCarpark);
					// Delivered one carpark at a time at each closing tag, then released so later
					// carpark tags fill nothing until a new carpark opens.
					currentCarpark = null;
				}
			} else if (localName.equals("distsq_place")) {
				// Numeric carpark fields share one rule: parse failures are logged and leave the
				// field at its previous value, e.g. an empty charges element keeps 0.0.
				if (currentCarpark != null) {
					try {
						double distance = Double.parseDouble(buffer.toString());
						currentCarpark.distance = distance;
					} catch (Exception e) {
						SdLog.e(e.getMessage());
					}
				}
			} else if (localName.equals("day_start")) {
				if (currentCarpark != null) {
					currentCarpark.dayStart = buffer.toString();
				}
			} else if (localName.equals("day_end")) {
				if (currentCarpark != null) {
					currentCarpark.dayEnd = buffer.toString();
				}
			} else if (localName.equals("time_start")) {
				if (currentCarpark != null) {
					currentCarpark.timeStart = buffer.toString();
				}
			} else if (localName.equals("time_end")) {
				if (currentCarpark != null) {
					currentCarpark.timeEnd = buffer.toString();
				}
			} else if (localName.equals("charges")) {
				if (currentCarpark != null) {
					try {
						double charges = Double.parseDouble(buffer.toString());
						currentCarpark.charges = charges;
					} catch (Exception e) {
						SdLog.e(e.getMessage());
					}
				}
			} else if (localName.equals("place_id")) {
				if (currentCarpark != null) {
					currentCarpark.placeId = buffer.toString();
				}
			} else if (localName.equals("place_name")) {
				if (currentCarpark != null) {
					currentCarpark.placeName = buffer.toString();
				}
			} else if (localName.equals("streetname")) {
				if (currentCarpark != null) {
					currentCarpark.streetname = buffer.toString();
				}
			} else if (localName.equals("longitude")) {
				if (currentCarpark != null) {
					try {
						double longitude = Double.parseDouble(buffer.toString());
						currentCarpark.longitude = longitude;
					} catch (Exception e) {
						SdLog.e(e.getMessage());
					}
				}
			} else if (localName.equals("latitude")) {
				if (currentCarpark != null) {
					try {
						double latitude = Double.parseDouble(buffer.toString());
						currentCarpark.latitude = latitude;
					} catch (Exception e) {
						SdLog.e(e.getMessage());
					}
				}
			} else if (localName.equals("distance")) {
				// The text distance tag feeds distanceString, separate from the numeric
				// distsq_place value stored in distance.
				if (currentCarpark != null) {
					currentCarpark.distanceString = buffer.toString();
				}
			} else if (localName.equals("dx")) {
				if (currentCarpark != null) {
					try {
						double dx = Double.parseDouble(buffer.toString());
						currentCarpark.dx = dx;
					} catch (Exception e) {
						SdLog.e(e.getMessage());
					}
				}
			} else if (localName.equals("dy")) {
				if (currentCarpark != null) {
					try {
						double dy = Double.parseDouble(buffer.toString());
						currentCarpark.dy = dy;
					} catch (Exception e) {
						SdLog.e(e.getMessage());
					}
				}
			} else if (localName.equals("journey")) {
				// Hands over every datas group collected under this journey, each holding its
				// steps in document order.
				if (routeNavigationList != null) {
					onRouteNavigationListReceived(routeNavigationList);
				}
			} else if (localName.equals("datas")) {
				currentRouteNavigation = null;
			} else if (localName.equals("data")) {
				currentNavigation = null;
			} else if (localName.equals("index")) {
				try {
					int index = Integer.parseInt(buffer.toString());
					if (currentNavigation != null) {
						currentNavigation.index = index;
					} else if (currentRoadInfo != null) {
						currentRoadInfo.index = index;
					}
				} catch (Exception e) {
					SdLog.e(e.getMessage());
				}
			} else if (localName.equals("unit")) {
				// unit means a distance label for a step or road, but the unit of a fare when only
				// a taxi fare is open.
				if (currentNavigation != null) {
					currentNavigation.distanceString = buffer.toString();
				} else if (currentRoadInfo != null) {
					currentRoadInfo.distanceString = buffer.toString();
				} else if (currentTaxiFare != null) {
					currentTaxiFare.unit = buffer.toString();
				}
			} else if (localName.equals("time")) {
				// time becomes the display time of a step or road, or of the taxi estimate when
				// neither is open.
				if (currentNavigation != null) {
					currentNavigation.timeString = buffer.toString();
				} else if (currentRoadInfo != null) {
					currentRoadInfo.timeString = buffer.toString();
				} else if (currentTaxiTime != null) {
					currentTaxiTime.timeString = buffer.toString();
				}
			} else if (localName.equals("time_cost")) {
				try {
					// Parsed before the target is chosen, so a bad number is logged and no open
					// object changes.
					double timeCost = Double.parseDouble(buffer.toString());
					if (currentNavigation != null) {
						currentNavigation.timeCost = timeCost;
					} else if (currentRoadInfo != null) {
						currentRoadInfo.timeCost = timeCost;
					} else if (currentTaxiTime != null) {
						currentTaxiTime.timeCost = timeCost;
					}
				} catch (Exception e) {
					SdLog.e(e.getMessage());
				}
			} else if (localName.equals("mslink")) {
				try {
					int mslink = Integer.parseInt(buffer.toString());
					if (currentNavigation != null) {
						currentNavigation.mslink = mslink;
					} else if (currentRoadInfo != null) {
						currentRoadInfo.mslink = mslink;
					}
				} catch (Exception e) {
					SdLog.e(e.getMessage());
				}
			} else if (localName.equals("inExpressway")) {
				try {
					int inExpresswayValue = Integer.parseInt(buffer.toString());
					// Only the integer 1 means true; any other integer such as 0 or 2 gives false,
					// and non-integer text is logged and leaves the flag unchanged.
					boolean inExpressway = (inExpresswayValue == 1);
					if (currentNavigation != null) {
						currentNavigation.inExpressway = inExpressway;
					} else if (currentRoadInfo != null) {
						currentRoadInfo.inExpressway = inExpressway;
					}
				} catch (Exception e) {
					SdLog.e(e.getMessage());
				}
			} else if (localName.equals("direction_enum")) {
				if (currentNavigation != null) {
					String directionEnum = buffer.toString();
					// buffer.toString() never returns null, so every direction_enum inside an open
					// step stores both the raw value and the drawable id looked up from it.
					if (directionEnum != null) {
						currentNavigation.directionEnum = directionEnum;
						currentNavigation.directionResId = JourneyPlannerManager.getDirectionDrawableId(directionEnum);
					}
				}
			} else if (localName.equals("std_time")) {
				try {
					double time = Double.parseDouble(buffer.toString());
					if (currentNavigation != null) {
						currentNavigation.time = time;
					}
				} catch (Exception e) {
					SdLog.e(e.getMessage());
				}
			} else if (localName.equals("std_distance")) {
				try {
					double distance = Double.parseDouble(buffer.toString());
					if (currentNavigation != null) {
						currentNavigation.distance = distance;
					}
				} catch (Exception e) {
					SdLog.e(e.getMessage());
				}
			} else if (localName.equals("vehicletype")) {
				if (currentNavigation != null) {
					currentNavigation.vehicleType = buffer.toString();
				}
			} else if (localName.equals("service_name")) {
				if (currentNavigation != null) {
					currentNavigation.serviceName = buffer.toString();
				}
			} else if (localName.equals("bus_no")) {
				if (currentNavigation != null) {
					currentNavigation.busNo = buffer.toString();
				}
			} else if (localName.equals("roads")) {
				if (roadList != null) {
					onRoadListReceived(roadList);
				}
			} else if (localName.equals("road")) {
				// Closing road releases it so text tags after it fall through to the taxi objects.
				currentRoadInfo = null;
			} else if (localName.equals("taxi_time")) {
				if (currentTaxiTime != null) {
					// The taxi estimate is delivered and released at its closing tag, so any later
					// length or time tags have no target.
					onTaxiTimeReceived(currentTaxiTime);
					currentTaxiTime = null;
				}
			} else if (localName.equals("length")) {
				if (currentTaxiTime != null) {
					// length and total_length both write distanceString for the taxi estimate, so
					// whichever closes last wins.
					currentTaxiTime.distanceString = buffer.toString();
				}
			} else if (localName.equals("taxi_fare")) {
				if (taxiFareList != null) {
					onTaxiFareListReceived(taxiFareList);
				}
			} else if (localName.equals("fare")) {
				// Releasing the fare keeps unit, label and value from landing on it after it
				// closes.
				currentTaxiFare = null;
			} else if (localName.equals("label")) {
				if (currentTaxiFare != null) {
					currentTaxiFare.label = buffer.toString();
				}
			} else if (localName.equals("value")) {
				try {
					double value = Double.parseDouble(buffer.toString());
					if (currentTaxiFare != null) {
						currentTaxiFare.value = value;
					}
				} catch (Exception e) {
					SdLog.e(e.getMessage());
				}
			} else if (localName.equals("total_length")) {
				// total_length fills the road's total distance when a road is open, otherwise the
				// taxi distance.
				try {
					if (currentRoadInfo != null) {
						currentRoadInfo.totalDistance = buffer.toString();
					} else if (currentTaxiTime != null) {
						currentTaxiTime.distanceString = buffer.toString();
					}
				} catch (Exception e) {
					SdLog.e(e.getMessage());
				}
			} else if (localName.equals("total_time")) {
				if (currentRoadInfo != null) {
					currentRoadInfo.totalTimeString = buffer.toString();
				} else if (currentTaxiTime != null) {
					currentTaxiTime.timeString = buffer.toString();
				}
			} else if (localName.equals("erp_datas")) {
				// Each erp_data group holds its ERP entries in document order; x and y reach an
				// entry only when no point, end point, step or road is open.
				if (erpGroupList != null) {
					onErpListReceived(erpGroupList);
				}
			} else if (localName.equals("erp_data")) {
				currentErpGroup = null;
			} else if (localName.equals("erp")) {
				currentErpInfo = null;
			} else if (localName.equals("name")) {
				if (currentErpInfo != null) {
					currentErpInfo.name = buffer.toString();
				}
			} else if (localName.equals("no")) {
				try {
					// Integer.parseInt rejects decimals and empty text, so such values are logged
					// and the number stays 0.
					int no = Integer.parseInt(buffer.toString());
					if (currentErpInfo != null) {
						currentErpInfo.no = no;
					}
				} catch (Exception e) {
					SdLog.e(e.getMessage());
				}
			} else if (localName.equals("price")) {
				try {
					double price = Double.parseDouble(buffer.toString());
					if (currentErpInfo != null) {
						currentErpInfo.price = price;
					}
				} catch (Exception e) {
					SdLog.e(e.getMessage());
				}
			} else if (localName.equals("total_fare")) {
				try {
					// total_fare and total_walk apply only to an open road; outside one they are
					// parsed and then discarded.
					double totalFare = Double.parseDouble(buffer.toString());
					if (currentRoadInfo != null) {
						currentRoadInfo.totalFare = totalFare;
					}
				} catch (Exception e) {
					SdLog.e(e.getMessage());
				}
			} else if (localName.equals("total_walk")) {
				try {
					double totalWalk = Double.parseDouble(buffer.toString());
					if (currentRoadInfo != null) {
						currentRoadInfo.totalWalk = totalWalk;
					}
				} catch (Exception e) {
					SdLog.e(e.getMessage());
				}
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX may split one text node across several calls, so chunks are appended rather than
			// assigned.
			buffer.append(ch, start, length);
		}
	}

}
