/*
 * Builds the request URLs for the evvero API and names the XML tags read from its replies. Each
 * builder joins a fixed address with query parameters in a fixed order. Doubles go in through
 * Java's default number-to-text conversion, and only the journey time, the search query and an
 * external image address pass through URLEncoder. Shorter overloads fill in defaults and delegate
 * to the full form, so a parameter change belongs in the full form. The class keeps no state, so
 * its methods can be called in any order.
 */
package evvero.mobile.webservices;

import com.veltetec.mel.MainApp;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static builders for the evvero API request URLs, plus the XML tag names read from its
 * replies. Every method only joins strings; none sends a request or checks its arguments.
 */
public class SdWebServiceLibrary {
    public static final String COUNTRY_CODE = "country_code";
    /**
     * Page size used by the short getNearbyPlaceUri overload, which asks for 15 results starting
     * at 0.
     */
    public static final int LIMIT_DEFAULT = 15;
    /**
     * The scale constants are 0, 1 and 2; getImageResizeUrl sends whatever int it is given as
     * scale, without checking it against them.
     */
    public static final int SCALE_TYPE_CROP = 1;
    public static final int SCALE_TYPE_KEEP_ASPECT_RATIO = 2;
    public static final int SCALE_TYPE_STRETCH = 0;
    public static final int SEARCH_TYPE_PLACE = 1;
    public static final String WEB_SERVICE_HOST = "http://www.evvero.com/";
    public static final int NEARBY_CATEGORY_EXCEPTION_93 = 93;
    
    /**
     * These are the same strings as DATASET, DATA, GLOBAL_STATE_ID and TOTAL in WebServiceLibrary.
     */
    public final static String DATASET = "dataset";
    public final static String DATA = "data";

    public final static String GLOBAL_STATE_ID = "stid";
    public final static String JOURNEY_PLANNER_CURRENT_LOCATION = "My Current Location";
    public final static String TOTAL = "total";
    
    // Nearby Places tag/id
    public final static String NEARBY_PLACES_TOTAL_BUSINESS = "tbiz";
    /**
     * Longitude is the x tag and latitude the y tag, matching the x and y query parameters that
     * the nearby builders send.
     */
    public final static String NEARBY_PLACES_ADDRESS_ID = "aid";
    public final static String NEARBY_PLACES_PLACE_NAME = "pcn";
    public final static String NEARBY_PLACES_LINK_ID = "lid";
    public final static String NEARBY_PLACES_PLACE_ID = "pid";
    public final static String NEARBY_PLACES_CATEGORY_ID = "cat";
    public final static String NEARBY_PLACES_LONGITUDE = "x";
    public final static String NEARBY_PLACES_ADDRESS = "a";
    public final static String NEARBY_PLACES_IMAGE_URL = "img";
    public final static String NEARBY_PLACES_DISTANCE = "d";
    public final static String NEARBY_PLACES_TYPE = "t";
    public final static String NEARBY_PLACES_VENUE = "v";
    public final static String NEARBY_PLACES_LATITUDE = "y";

    // Nearby List tag/id
    public final static String NEARBY_ICO = "ico";
    /**
     * Nearby list tags reuse the nearby place strings for the fields they share, so a tag like aid
     * or d has the same text under either name; NEARBY_ICO and NEARBY_LIST_ICON are both ico.
     */
    public final static String NEARBY_LIST_ADDRESS = "a";
    public final static String NEARBY_LIST_ADDRESS_ID = "aid";
    public final static String NEARBY_LIST_BUS = "bus";
    public final static String NEARBY_LIST_CATEGORY = "cat";
    public final static String NEARBY_LIST_COMPANY_ID = "cid";
    public final static String NEARBY_LIST_DISTANCE = "d";
    public final static String NEARBY_LIST_ICON = "ico";
    public final static String NEARBY_LIST_IMAGE_URL = "img";
    public final static String NEARBY_LIST_IS_RESTAURANT = "res";
    public final static String NEARBY_LIST_LATITUDE = "y";
    public final static String NEARBY_LIST_LINK_ID = "lid";
    public final static String NEARBY_LIST_LONGITUDE = "x";
    public final static String NEARBY_LIST_PHONE = "ph";
    public final static String NEARBY_LIST_PLACE_ID = "pid";
    public final static String NEARBY_LIST_PLACE_NAME = "pcn";
    public final static String NEARBY_LIST_PREMIUM = "prem";
    public final static String NEARBY_LIST_SIDE_BANNER = "sb";
    public final static String NEARBY_LIST_TYPE = "t";
    public final static String NEARBY_LIST_VENUE = "v";
    
    
    //Place
    public final static String JOURNEY_PLANNER_DISTSQ_PLACE = "distsq_place";
    public final static String JOURNEY_PLANNER_PLACE_PLACE_NAME = "place_name";
    public final static String JOURNEY_PLANNER_PLACE_PLACE_ID = "place_id";
    public final static String JOURNEY_PLANNER_PLACE_ID = "place_id";
    public final static String JOURNEY_PLANNER_PLACE_NAME = "place_name";
    public final static String JOURNEY_PLANNER_PLACE_BLOCK = "block";
    public final static String JOURNEY_PLANNER_PLACE_STREET_NAME = "street_name";
    public final static String JOURNEY_PLANNER_PLACE_POSTAL = "postal";
    public final static String JOURNEY_PLANNER_PLACE_DISTSQ = "distsq";
    public final static String JOURNEY_PLANNER_PLACE_LONGITUDE = "long";
    public final static String JOURNEY_PLANNER_PLACE_LATITUDE = "lat";
    public final static String JOURNEY_PLANNER_PLACE_ADDRESS_ID = "address_id";
    public final static String JOURNEY_PLANNER_PLACE_VM_ADDRESS_ID = "vm_address_id";
    public final static String JOURNEY_PLANNER_PLACE_VM_PLACE_ID = "vm_place_id";
    
    //Location
    public final static String JOURNEY_PLANNER_NAME = "name";
    public final static String JOURNEY_PLANNER_ERP = "erp";
    public final static String JOURNEY_PLANNER_STREETNAME = "streetname";
    public final static String JOURNEY_PLANNER_LONGITUDE = "longitude";
    public final static String JOURNEY_PLANNER_LATITUDE = "latitude";

    //Result
    public final static String JOURNEY_PLANNER_ERP_DATA = "erp_data";
    public final static String JOURNEY_PLANNER_DESTINATION_NAME = "destination_name";
    public final static String JOURNEY_PLANNER_DESTINATION_ADDRESS = "destination_address";
    public final static String JOURNEY_PLANNER_DESTINATION_LONGITUDE = "destination_longitude";
    public final static String JOURNEY_PLANNER_DESTINATION_LATITUDE = "destination_latitude";
    public static final String JOURNEY_PLANNER_START_NAME = "start_name";
    public static final String JOURNEY_PLANNER_START_ADDRESS = "start_address";

    //Suggest
    public final static String JOURNEY_PLANNER_DATAS = "datas";
    public final static String JOURNEY_PLANNER_DESC = "desc";

    //Overview
    public final static String JOURNEY_PLANNER_BUSTRAIN = "bustrain";
    public final static String JOURNEY_PLANNER_DRIVING = "driving";
    public final static String JOURNEY_PLANNER_TAXI = "taxi";
    public final static String JOURNEY_PLANNER_INFOS = "infos";
    
    //Journey
    public final static String JOURNEY_PLANNER_MSLINK = "mslink";
    public final static String JOURNEY_PLANNER_COLOR = "color";
    public final static String JOURNEY_PLANNER_PRICE = "price";
    public final static String JOURNEY_PLANNER_TOTAL_FARE = "total_fare";
    public final static String JOURNEY_PLANNER_TAXI_FARE = "taxi_fare";
    public final static String JOURNEY_PLANNER_TOTAL_TIME = "total_time";
    public final static String JOURNEY_PLANNER_TIME_COST = "time_cost";
    public final static String JOURNEY_PLANNER_TAXI_TIME = "taxi_time";
    public final static String JOURNEY_PLANNER_TOTAL_LENGTH = "total_length";
    public final static String JOURNEY_PLANNER_LENGTH = "length";
    public final static String JOURNEY_PLANNER_STD_DISTANCE = "std_distance";
    public final static String JOURNEY_PLANNER_START_END = "start_end";
    public final static String JOURNEY_PLANNER_START_LATITUDE = "start_latitude";
    public final static String JOURNEY_PLANNER_START_LONGITUDE = "start_longitude";
    public final static String JOURNEY_PLANNER_JOURNEY = "journey";
    public final static String JOURNEY_PLANNER_LINES = "lines";
    public final static String JOURNEY_PLANNER_STD_TIME = "std_time";
    public final static String JOURNEY_PLANNER_INDEX = "index";
    public final static String JOURNEY_PLANNER_DISTANCE = "distance";
    public final static String JOURNEY_PLANNER_CHARGES = "charges";
    public final static String JOURNEY_PLANNER_FARE = "fare";
    public final static String JOURNEY_PLANNER_BUS = "bus";
    public final static String JOURNEY_PLANNER_SUB = "sub";
    public final static String JOURNEY_PLANNER_ROUTES = "routes";
    public final static String JOURNEY_PLANNER_CARPARK = "carpark";
    public final static String JOURNEY_PLANNER_CARPARKS = "carparks";
    public final static String JOURNEY_PLANNER_ROUTE = "route";
    public final static String JOURNEY_PLANNER_ROAD = "road";
    public final static String JOURNEY_PLANNER_ROADS = "roads";
    public final static String JOURNEY_PLANNER_DIRECTION_ENUM = "direction_enum";
    public final static String JOURNEY_PLANNER_POINT = "pt";
    /**
     * Journey points use the same x and y keys as nearby replies, and offsets use dx and dy.
     */
    public final static String JOURNEY_PLANNER_X = "x";
    public final static String JOURNEY_PLANNER_Y = "y";
    public static final String JOURNEY_PLANNER_TITLE = "title";
    public static final  String JOURNEY_PLANNER_POSTAL = "postal";
    public static final  String JOURNEY_PLANNER_TIME = "time";
    public static final  String JOURNEY_PLANNER_TOTAL_WALK = "total_walk";
    public static final  String JOURNEY_PLANNER_BUS_NO = "bus_no";
    public static final  String JOURNEY_PLANNER_NO = "no";
    public static final  String JOURNEY_PLANNER_VEHICLE_TYPE = "vehicletype";
    public static final  String JOURNEY_PLANNER_SERVICE_NAME = "service_name";
    public static final  String JOURNEY_PLANNER_TOTAL_DATA = "total_data";
    public static final String JOURNEY_PLANNER_DY = "dy";
    public static final String JOURNEY_PLANNER_DX = "dx";
    public static final String JOURNEY_PLANNER_LABEL = "label";
    public static final String JOURNEY_PLANNER_POINTS = "pts";
    public static final String JOURNEY_PLANNER_VALUE = "value";
    public static final String JOURNEY_PLANNER_UNIT = "unit";

    /**
     * Same text as JOURNEY_PLANNER_LATITUDE and JOURNEY_PLANNER_LONGITUDE.
     */
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";

    public static final String JOURNEY_PLANNER_START_TYPE = "start_type";
    public static final String JOURNEY_PLANNER_IN_EXPRESSWAY = "inExpressway";
    public static final String JOURNEY_PLANNER_DAY_END = "day_end";
    public static final String JOURNEY_PLANNER_DAY_START = "day_start";
    public static final String JOURNEY_PLANNER_START_ID1 = "start_id1";
    public static final String JOURNEY_PLANNER_START_ID2 = "start_id2";
    public static final String JOURNEY_PLANNER_TIME_START = "time_start";
    public static final String JOURNEY_PLANNER_TIME_END = "time_end";
    public static final String JOURNEY_PLANNER_ERP_DATAS = "erp_datas";

    /**
     * Builds a journey request between two points at the moment time, in milliseconds since the
     * epoch. Coordinates print through Double.toString, so 0.0001 would appear as 1.0E-4. methods
     * must not be null, because equalsIgnoreCase is called on it.
     */
    public static String getJourneyPlannerOverviewUrl(double startLongitude, double startLatitude, double endLongitude,
            double endLatitude, String methods, String vehicle, String country, boolean withDetails, long time) {
        // the service expects 1 to leave the infos and route out
        int noDetails = !withDetails ? 1 : 0;
        // Both formatters use the default time zone: the date as zero-padded month/day/year, the
        // time as 24-hour hour and minute.
        Date date = new Date(time);
        // Formatters are made fresh on each call, so concurrent calls share no SimpleDateFormat,
        // which is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        String dateText = dateFormat.format(date);
        // Only the time is encoded: 14:30 becomes 14%3A30, while the slashes of the date go in as
        // they are.
        String timeText = URLEncoder.encode(timeFormat.format(date));
        // vehicle is added only when methods equals bustrain ignoring case, so BusTrain includes
        // it and driving leaves it out. no_infos and no_route both take the one noDetails value,
        // so withDetails false sends 1 for each and true sends 0 for each. clear=cache is sent on
        // every request.
        return "http://www.evvero.com/api/?startlon=" + startLongitude + "&startlat=" + startLatitude
                + "&endlon=" + endLongitude + "&endlat=" + endLatitude + "&methods=" + methods
                + (methods.equalsIgnoreCase("bustrain") ? "&vehicle=" + vehicle : "")
                + "&mode=journey&output=xml&country=" + country + "&act=sd_api&info=1&date=" + dateText + "&time="
                + timeText + "&no_infos=" + noDetails + "&no_route=" + noDetails + "&clear=cache";
    }

    /**
     * Coordinates go in here as lon and lat, unlike the x and y of the nearby builders; nothing is
     * encoded.
     */
    public static String getPlaceInLocationUrl(double longitude, double latitude) {
        return "http://www.evvero.com/api/?mode=location_nearby&output=xml&lon=" + longitude + "&lat="
                + latitude;
    }

    /**
     * Returns exactly the same string as getJourneyPlannerOverviewUrl for the same arguments,
     * including the bustrain vehicle rule and the shared noDetails value; changing one method does
     * not change the other.
     */
    public static String getJourneyPlannerUrl(double startLongitude, double startLatitude, double endLongitude,
            double endLatitude, String methods, String vehicle, String country, boolean withDetails, long time) {
        // the service expects 1 to leave the infos and route out
        int noDetails = !withDetails ? 1 : 0;
        Date date = new Date(time);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        String dateText = dateFormat.format(date);
        String timeText = URLEncoder.encode(timeFormat.format(date));
        return "http://www.evvero.com/api/?startlon=" + startLongitude + "&startlat=" + startLatitude
                + "&endlon=" + endLongitude + "&endlat=" + endLatitude + "&methods=" + methods
                + (methods.equalsIgnoreCase("bustrain") ? "&vehicle=" + vehicle : "")
                + "&mode=journey&output=xml&country=" + country + "&act=sd_api&info=1&date=" + dateText + "&time="
                + timeText + "&no_infos=" + noDetails + "&no_route=" + noDetails + "&clear=cache";
    }

    /**
     * Fills in distance 1, start 0 and limit LIMIT_DEFAULT, so the request ends with
     * dist=1&start=0&limit=15 before country, profile and group.
     */
    public static String getNearbyPlaceUri(double longitude, double latitude, String group, String country) {
        return getNearbyPlaceUri(longitude, latitude, group, country, 1, 0, LIMIT_DEFAULT);
    }

    public static String getNearbyPlaceUri(double longitude, double latitude, String group, String country,
            int distance, int start, int limit) {
        // distance is an int here, so 1 prints as dist=1, whereas getNearbyListUrl takes a double
        // and prints 1.0. country and group go in as given and are not encoded, and group is
        // always the last parameter.
        return "http://www.evvero.com/api/?mode=nearby_2&act=location&output=xml&x=" + longitude + "&y="
                + latitude + "&dist=" + distance + "&start=" + start + "&limit=" + limit + "&country=" + country
                + "&profile=iphone&group=" + group;
    }

    public static String getSearchApiUri(String query, String country, String action, boolean showAdditional,
            int start, int limit) {
        // Only the query passes through URLEncoder, so a b&c arrives as a+b%26c; action and
        // country go in as given. showAdditional true sends show_additional=2 and false sends 0.
        // Results are always asked for sorted by name, ascending.
        return "http://www.evvero.com/api/?mode=search&act=" + action + "&profile=sd_mobile&country="
                + country + "&q=" + URLEncoder.encode(query) + "&show_additional=" + (showAdditional ? 2 : 0)
                + "&output=xml&start=" + start + "&limit=" + limit + "&sortby=name&sortdirection=asc";
    }

    public static String getMapImageUrl(int level, int width, int height, double longitude, double latitude) {
        // Delegates with mapOnly false, so no map_only parameter is sent.
        return getMapImageUrl(level, width, height, longitude, latitude, false);
    }

    public static String getMapImageUrl(int level, int width, int height, double longitude, double latitude,
            boolean mapOnly) {
        // The values are joined unencoded: level 12 at 320 by 240 gives
        // level=12&sizex=320&sizey=240, followed by the Double.toString form of each coordinate.
        String url = "http://www.evvero.com/world.cgi?star=1&level=" + level + "&sizex=" + width + "&sizey="
                + height + "&lon=" + longitude + "&lat=" + latitude;
        // mapOnly true appends map_only=1 at the end; false returns the base URL unchanged.
        return mapOnly ? url + "&map_only=1" : url;
    }

    public static String getImageResizeUrl(String image, int width, int height, int scaleType) {
        // full URLs are passed on encoded, anything else is a stock image reference
        if (image != null && image.toLowerCase().startsWith("http")) {
            return "http://www.evvero.com/asia_travel/travel/resize_images.php?scale=" + scaleType + "&w="
                    + width + "&h=" + height + "&url=" + URLEncoder.encode(image);
        }
        // Any other value, including null, is appended unencoded after r= of the stock image
        // address. String concatenation turns null into the text null.
        return "http://www.evvero.com/asia_travel/travel/resize_images.php?scale=" + scaleType + "&w=" + width
                + "&h=" + height + "&url=http://www.evvero.com/stock_images/travel/simg.php?r=" + image;
    }

    public static String getNearbyListUrl(String action, double longitude, double latitude, double distance,
            String group, String category, int start, int limit, String country) {
        // A non-null group wins: only group is sent and category is ignored. With a null group,
        // cat is sent instead, and a category that is also null appears as cat=null. distance is a
        // double, so 1 appears as dist=1.0. ver carries MainApp.apiVersion as read at each call.
        return "http://www.evvero.com/api/?mode=nearby_2&act=" + action + "&output=xml&x=" + longitude
                + "&y=" + latitude + "&dist=" + distance + (group != null ? "&group=" + group : "&cat=" + category)
                + "&start=" + start + "&limit=" + limit + "&country=" + country + "&ver=" + MainApp.apiVersion
                + "&profile=iphone";
    }
}
