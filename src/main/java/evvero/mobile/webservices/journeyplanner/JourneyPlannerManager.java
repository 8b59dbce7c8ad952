/*
 * Keeps the journey planner's working state in static fields that the whole app shares: the chosen
 * start and destination, the country code, the current location, and one set of result lists per
 * travel mode (driving, taxi, bus, bus plus train), each with its own has-result flag. The
 * overview items sit beside those lists. Each mode has a reset method that empties its lists in
 * place. resetOverViewResult clears the overview items and then runs all four mode resets. The
 * static helpers turn a direction string into a drawable id and a train service code into a line
 * colour. A further helper checks whether a searched place has usable coordinates.
 */
package evvero.mobile.webservices.journeyplanner;

import android.graphics.Color;

import com.veltetec.mel.R;

import java.util.ArrayList;

import evvero.mobile.webservices.journeyplanner.JourneyPlannerOverviewService.BusOverviewItem;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerOverviewService.BusTrainOverviewItem;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerOverviewService.DrivingOverviewItem;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerOverviewService.TaxiOverviewItem;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.CarParkInfo;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.EndPoint;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.ErpGroup;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.RoadInfo;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.RouteInfo;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.RouteNavigation;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.TaxiFareInfo;
import evvero.mobile.webservices.journeyplanner.JourneyPlannerService.TaxiTimeInfo;
import evvero.mobile.webservices.search.SdSearchItem;

public class JourneyPlannerManager {
	
	public static final int VEHICLE_NUMBER_BUS = 0;
	public static final int VEHICLE_NUMBER_BUS_TRAIN = 1;
	
	public static final String VEHICLE_BUS_TRAIN = "both";
	
	public static final String VEHICLE_TRAIN = "train";
	public static final String VEHICLE_BUS = "bus";
	public static final String VEHICLE_WALKING = "walking";
	
	/**
	 * The numeric method indexes 0 to 2 sit beside the string method names below, but nothing in
	 * this class converts one into the other.
	 */
	public static final int METHOD_NUMBER_DRIVING = 0;
	public static final int METHOD_NUMBER_TAXI = 1;
	public static final int METHOD_NUMBER_BUS_TRAIN = 2;
	
	public static final String METHOD_BUS_TRAIN = "bustrain";
	public static final String METHOD_DRIVING = "driving";
	public static final String METHOD_TAXI = "taxi";
	
	/**
	 * Color.rgb gives a fully opaque colour, so the default and bus lines draw solid, while the
	 * walking line is partly transparent because its alpha is 135.
	 */
	public static final int LINE_COLOR_DEFAULT = Color.rgb(102, 153, 204);
	public static final int LINE_COLOR_BUS = Color.rgb(102, 153, 204);
	public static final int LINE_COLOR_WALK = Color.argb(135, 120, 120, 120);
	
	public static final int LINE_COLOR_CENTER_LINE = Color.rgb(246, 208, 37);
	public static final int LINE_COLOR_EAST_WEST_LINE = Color.rgb(0, 153, 51);
	public static final int LINE_COLOR_NORTH_EAST_LINE = Color.rgb(111, 17, 167);
	public static final int LINE_COLOR_NORTH_SOUTH_LINE = Color.rgb(210, 15, 13);
	public static final int LINE_COLOR_LRT = Color.rgb(153, 153, 153);
	
	/**
	 * This is the same alpha value used in LINE_COLOR_WALK, and nothing in this class reads the
	 * constant.
	 */
	public static final int LINE_ALPHA_CHANNEL = 135;
	public static final String MRT_SERVICE_CENTRE = "CC";
	public static final String MRT_SERVICE_EAST_WEST = "EW";
	public static final String MRT_SERVICE_NORTH_EAST = "NE";
	public static final String MRT_SERVICE_NORTH_SOUTH = "NS";
	public static final String MRT_SERVICE_CHANGI = "CG";
	public static final String LRT_SERVICE = "LRT";
	
	/**
	 * Both are null until assigned, and isEndPointValid returns false for null, so an unset place
	 * counts as invalid.
	 */
	public static SdSearchItem startPlace = null;
	public static SdSearchItem destinationPlace = null;
	
	public static String countryCode = null;
	
	/**
	 * Both stay 0.0 until a location is assigned, and 0.0 is the same value isEndPointValid
	 * rejects on a searched place.
	 */
	public static double currentLongitude = 0.0;
	public static double currentLatitude = 0.0;
	
	public static boolean drivingHasResult = false;
	public static ArrayList<RouteInfo> drivingRouteList = null;
	public static ArrayList<EndPoint> drivingStartEnd = null;
	/**
	 * Only this list is created up front; the other result lists stay null until something assigns
	 * them, which is why each reset checks for null before clearing.
	 */
	public static ArrayList<CarParkInfo> drivingCarParks = new ArrayList<CarParkInfo>();
	public static ArrayList<RouteNavigation> drivingRouteNavigationList = null;
	public static ArrayList<RoadInfo> drivingRoadList = null;
	public static ArrayList<ErpGroup> drivingErpGroupList = null;
	
	public static boolean taxiHasResult = false;
	public static ArrayList<RouteInfo> taxiRouteList = null;
	public static ArrayList<EndPoint> taxiStartEnd = null;
	public static ArrayList<RouteNavigation> taxiRouteNavigationList = null;
	public static ArrayList<ErpGroup> taxiErpGroupList = null;
	public static TaxiTimeInfo taxiTime = null;
	public static ArrayList<TaxiFareInfo> taxiFareList = null;
	
	public static boolean busHasResult = false;
	public static ArrayList<RouteInfo> busRouteList = null;
	public static ArrayList<EndPoint> busStartEnd = null;
	public static ArrayList<RouteNavigation> busRouteNavigationList = null;
	public static ArrayList<RoadInfo> busRoadList = null;
	
	public static boolean busTrainHasResult = false;
	public static ArrayList<RouteInfo> busTrainRouteList = null;
	public static ArrayList<EndPoint> busTrainStartEnd = null;
	public static ArrayList<RouteNavigation> busTrainRouteNavigationList = null;
	public static ArrayList<RoadInfo> busTrainRoadList = null;
	
	public static DrivingOverviewItem overViewDrivingItem = null;
	public static TaxiOverviewItem overViewTaxiItem = null;
	public static BusOverviewItem overViewBusItem = null;
	public static BusTrainOverviewItem overViewBusTrainItem = null;
	/**
	 * This is -1 until an overview time is stored, and resetOverViewResult leaves it unchanged.
	 */
	public static long overViewDateTime = -1;
	
	public static final String DIRECTION_STRAIGHT 			= "straight";
	public static final String DIRECTION_U_TURN 			= "u_turn";	
	public static final String DIRECTION_TURN_LEFT 			= "turn_left";
	public static final String DIRECTION_TURN_RIGHT 		= "turn_right";
	public static final String DIRECTION_SLIGHT_LEFT 		= "slight_left";	
	public static final String DIRECTION_SLIGHT_RIGHT 		= "slight_right";
	
	/**
	 * The lists are cleared rather than set to null, so any code still holding one of these
	 * references sees it become empty, and later code can refill the same objects.
	 */
	public static void resetDrivingResult(){
		drivingHasResult = false;
		if(drivingRouteList != null) drivingRouteList.clear();
		if(drivingStartEnd != null) drivingStartEnd.clear();
		if(drivingCarParks != null) drivingCarParks.clear();
		if(drivingRouteNavigationList != null) drivingRouteNavigationList.clear();
		if(drivingRoadList != null) drivingRoadList.clear();
		if(drivingErpGroupList != null) drivingErpGroupList.clear();
	}
	
	public static void resetTaxiResult(){
		taxiHasResult = false;
		if(taxiRouteList != null) taxiRouteList.clear();
		if(taxiStartEnd != null) taxiStartEnd.clear();
		if(taxiRouteNavigationList != null) taxiRouteNavigationList.clear();
		// taxiTime is a single object, not a list, so it is set to null instead of cleared.
		taxiTime = null;
		if(taxiFareList != null) taxiFareList.clear();
		if(taxiErpGroupList != null) taxiErpGroupList.clear();
	}
	
	public static void resetBusResult(){
		busHasResult = false;
		if(busRouteList != null) busRouteList.clear();
		if(busStartEnd != null) busStartEnd.clear();
		if(busRouteNavigationList != null) busRouteNavigationList.clear();
		if(busRoadList != null) busRoadList.clear();
	}
	
	public static void resetBusTrainResult(){
		busTrainHasResult = false;
		if(busTrainRouteList != null) busTrainRouteList.clear();
		if(busTrainStartEnd != null) busTrainStartEnd.clear();
		if(busTrainRouteNavigationList != null) busTrainRouteNavigationList.clear();
		if(busTrainRoadList != null) busTrainRoadList.clear();
	}
	
	/**
	 * The overview items are dropped first and then every mode's results are reset. The start and
	 * destination places, the country code, the location and overViewDateTime are not touched.
	 */
	public static void resetOverViewResult(){
		overViewDrivingItem = null;
		overViewTaxiItem = null;
		overViewBusItem = null;
		overViewBusTrainItem = null;
		resetDrivingResult();
		resetTaxiResult();
		resetBusResult();
		resetBusTrainResult();
	}
	
	/**
	 * The match is exact and case-sensitive, so "Turn_Left" or any unlisted string returns -1,
	 * just as null does. Callers must check for -1 before using the result as a resource id.
	 */
	public static int getDirectionDrawableId(String direction){
		if(direction == null) return -1;
		if(direction.equals(DIRECTION_STRAIGHT)){			
			return R.drawable.ic_direction_straight;	
		} else if(direction.equals(DIRECTION_U_TURN)){
			return R.drawable.ic_direction_u_turn;
		} else if(direction.equals(DIRECTION_TURN_LEFT)){			
			return R.drawable.ic_direction_left;
		} else if(direction.equals(DIRECTION_TURN_RIGHT)){			
			return R.drawable.ic_direction_right;
		} else if(direction.equals(DIRECTION_SLIGHT_LEFT)){
			return R.drawable.ic_direction_slip_left;
		} else if(direction.equals(DIRECTION_SLIGHT_RIGHT)){
			return R.drawable.ic_direction_slip_right;
		}
		return -1;
	}
	
	/**
	 * A null or unlisted code, for example "XY", falls through to LINE_COLOR_DEFAULT. The match is
	 * exact, so "ew" in lower case also gets the default.
	 */
	public static int getMRTServiceColor(String train){
		if(train == null) return LINE_COLOR_DEFAULT;
		if(train.equals(MRT_SERVICE_CENTRE)){
			return LINE_COLOR_CENTER_LINE;
		}
		else if(train.equals(MRT_SERVICE_EAST_WEST)){
			return LINE_COLOR_EAST_WEST_LINE;
		}
		else if(train.equals(MRT_SERVICE_CHANGI)){
			return LINE_COLOR_EAST_WEST_LINE;
		}
		else if(train.equals(MRT_SERVICE_NORTH_SOUTH)){
			return LINE_COLOR_NORTH_SOUTH_LINE;
		}
		else if(train.equals(MRT_SERVICE_NORTH_EAST)){
			return LINE_COLOR_NORTH_EAST_LINE;
		}
		else if(train.equals(LRT_SERVICE)){
			return LINE_COLOR_LRT;
		}
		
		return LINE_COLOR_DEFAULT;
	}
	
	/**
	 * The first test rejects coordinates outside the world range, so 180 and 90 pass but 180.5
	 * fails. The second test rejects an exact zero on either axis, so a point at latitude 1.3 and
	 * longitude 0 is refused, even though it lies within range.
	 */
	public static boolean isEndPointValid(SdSearchItem endPoint){
		if(endPoint == null) return false;
		if(Math.abs(endPoint.longitude) > 180 || Math.abs(endPoint.latitude) > 90) return false;
		if(endPoint.longitude == 0 || endPoint.latitude == 0) return false;
		return true;
	}

}
