/*
 * Names the XML tags read from the mobile web service's replies for regions, estates, organisation
 * types, service categories, services, providers and provider pages, plus quote, glossary, list
 * item and search tags, and builds map image URLs. Most groups repeat the same strings: id, name,
 * and paired _id and _count keys. A tag such as id or services_count therefore has the same text
 * in every group. The map builder stands apart: it joins the fixed world.cgi address with its
 * arguments and does not use HOST.
 */
package evvero.mobile.webservices;

public class WebServiceLibrary {
	/**
	 * Same strings as DATASET, DATA, GLOBAL_STATE_ID and TOTAL in SdWebServiceLibrary.
	 */
	public final static String DATASET = "dataset";
	public final static String DATA = "data";
	public final static String PAGE_TYPE = "mt";
	
	public final static String ZONE_NAME = "zone";

	public final static String GLOBAL_STATE_ID = "stid";
	public final static String TOTAL = "total";
	
	// Base URL of the mobile web service
	public final static String HOST = "http://www.street-directory.com/aic_mobile_2/";

	/**
	 * Each related list comes as an _id tag with a matching _count tag, such as services_id with
	 * services_count. Regions are the only group with estates_id and estates_count.
	 */
	public final static String REGION_ID = "id";
	public final static String REGION_NAME = "name";
	public final static String REGION_ORGANISATION_TYPES_COUNT = "organisations_count";
	public final static String REGION_SERVICES_ID = "services_id";
	public final static String REGION_ORGANISATION_TYPES_ID = "organisations_id";
	public final static String REGION_SERVICE_CATEGORIES_ID = "service_categories_id";
	public final static String REGION_ESTATES_ID = "estates_id";
	public final static String REGION_PROVIDER_ID = "providers_id";
	public final static String REGION_SERVICE_CATEGORIES_COUNT = "service_categories_count";
	public final static String REGION_SERVICES_COUNT = "services_count";
	public final static String REGION_ESTATES_COUNT = "estates_count";
	public final static String REGION_PROVIDER_COUNT = "providers_count";

	// all id-s are the same
	public final static String ESTATE_ID = "id";
	public final static String ESTATE_NAME = "name";
	public final static String ESTATE_ORGANISATION_TYPES_COUNT = "organisations_count";
	public final static String ESTATE_ORGANISATION_TYPES_ID = "organisations_id";
	public final static String ESTATE_SERVICE_CATEGORIES_ID = "service_categories_id";
	public final static String ESTATE_SERVICES_ID = "services_id";
	public final static String ESTATE_PROVIDER_ID = "providers_id";
	public final static String ESTATE_SERVICE_CATEGORIES_COUNT = "service_categories_count";
	public final static String ESTATE_SERVICES_COUNT = "services_count";
	public final static String ESTATE_PROVIDER_COUNT = "providers_count";

	// ORGANISATION TYPE TAG-s
	public final static String ORGANISATION_TYPE_ID = "id";
	public final static String ORGANISATION_TYPE_NAME = "name";

	// SERVICE CATEGORY TAG-s
	public final static String SERVICE_CATEGORY_ID = "id";
	public final static String SERVICE_CATEGORY_NAME = "name";
	public final static String SERVICE_CATEGORY_ORGANISATIONS_ID = "organisations_id";
	public final static String SERVICE_CATEGORY_SERVICES_ID = "services_id";
	public final static String SERVICE_CATEGORY_ORGANISATIONS_COUNT = "organisations_count";
	public final static String SERVICE_CATEGORY_SERVICES_COUNT = "services_count";
	public final static String SERVICE_CATEGORY_ITEMS = "items";
	public final static String SERVICE_CATEGORY_ITEM = "item";

	// SERVICE TAG-s
	public final static String SERVICE_ID = "id";
	public final static String SERVICE_NAME = "name";
	public final static String SERVICE_ORGANISATIONS_ID = "organisations_id";
	public final static String SERVICE_PROVIDERS_ID = "providers_id";
	public final static String SERVICE_ORGANISATIONS_COUNT = "organisations_count";
	public final static String SERVICE_PROVIDERS_COUNT = "providers_count";

	// SERVICE PROVIDER-s TAG
	public final static String PROVIDER_ID = "id";
	public final static String PROVIDER_NAME = "name";
	public final static String PROVIDER_ADDRESS = "address";
	/**
	 * The distance is read from a tag named km.
	 */
	public final static String PROVIDER_DISTANCE = "km";

	// SERVICE PROVIDER PAGE TAG-s
	public final static String PROVIDER_INFO_LATITUDE = "lat";
	public final static String PROVIDER_INFO_LONGITUDE = "lon";
	public final static String PROVIDER_INFO_PHONE = "telp";
	public final static String PROVIDER_INFO_EMAIL = "email";
	public final static String PROVIDER_INFO_STREET = "street";
	public final static String PROVIDER_INFO_BUILDING = "building";
	public final static String PROVIDER_INFO_UNIT = "unit";
	public final static String PROVIDER_INFO_BLOCK = "block";
	public final static String PROVIDER_INFO_COUNTRY = "country";
	public final static String PROVIDER_INFO_WEBSITE = "website";
	public final static String PROVIDER_INFO_FAX = "fax";
	public final static String PROVIDER_INFO_POSTAL = "postal";
	public final static String PROVIDER_INFO_SERVICE_TYPE = "servicetype";
	public final static String PROVIDER_INFO_OPERATING_HOURS = "operating_hours";
	public final static String PROVIDER_INFO_SERVICE_PROVIDER = "serviceprovider";
	public final static String PROVIDER_INFO_HAS_ADDITIONAL_INFO = "additional_info";
	/**
	 * title is shared with GLOSSARY_TITLE, and PROVIDER_INFO_POSTAL shares postal with
	 * PLACE_POSTAL, so these names read the same tags.
	 */
	public final static String PROVIDER_INFO_ADDITIONAL_TITLE = "title";
	public final static String PROVIDER_INFO_ADDITIONAL_CONTENT = "content";
	public final static String PROVIDER_INFO_HAS_OTHER_SERVICES = "other_services";
	public final static String PROVIDER_INFO_HAS_TOWNSHIP_INFO = "additional_township_info";
	public final static String PROVIDER_INFO_ADDITIONAL_TOWNSHIP_NAME = "township_name";

	/**
	 * Provider address records use the plain id, name and address keys plus one services pair.
	 */
	public final static String PROVIDER_ADDRESS_ID = "id";
	public final static String PROVIDER_ADDRESS_NAME = "name";
	public final static String PROVIDER_ADDRESS_ADDRESS = "address";
	public final static String PROVIDER_ADDRESS_SERVICES_COUNT = "services_count";
	public final static String PROVIDER_ADDRESS_SERVICES_ID = "services_id";

	public final static String QUOTES_TEXT = "quote";
	public final static String QUOTES_SOURCE = "source";

	public final static String GLOSSARY_TITLE = "title";
	public final static String GLOSSARY_DEFINITION = "definition";
	public final static String GLOSSARY_ABBREVIATION = "abbr";

	/**
	 * TAG_ITEM_DATA holds the same text as DATA. The five TAG_ITEM values all differ, so equals
	 * can tell any one of them apart.
	 */
	public final static String TAG_ITEM_DATA = "data";
	public final static String TAG_ITEM_HEADER = "header";
	public final static String TAG_ITEM_MORE = "more";
	public final static String TAG_ITEM_LOADING = "loading";
	public final static String TAG_ITEM_NO_DATA = "nodata";

	/*
	 * Search API
	 */
	// Place
	public final static String PLACE_PLACE_NAME = "place_name";
	public final static String PLACE_STREET_NAME = "street_name";
	public final static String PLACE_LONGITUDE = "long";
	public final static String PLACE_LATITUDE = "lat";
	public final static String PLACE_BLOCK = "block";
	public final static String PLACE_POSTAL = "postal";

	// Search result tag/id
	public final static String SEARCH_ADDRESS_ID = "aid";
	public final static String SEARCH_ADDRESS = "a";
	public final static String SEARCH_COMPANY_ID = "cid";
	public final static String SEARCH_VENUE = "v";
	public final static String SEARCH_CATEGORY = "cat";
	public final static String SEARCH_TOTAL_BUSINESS = "tbiz";
	public final static String SEARCH_LINK_ID = "lid";
	public final static String SEARCH_POSTAL = "zip";
	public final static String SEARCH_CITY = "cy";
	public final static String SEARCH_PLACE_ID = "pid";
	public final static String SEARCH_PROVINCE_ID = "pvid";
	public final static String SEARCH_PROVINCE_NAME = "pvname";
	public final static String SEARCH_LONGITUDE = "x";
	public final static String SEARCH_IMAGE ="img";
	public final static String SEARCH_TYPE = "t";
	public final static String SEARCH_ID = "id";
	public final static String SEARCH_LATITUDE = "y";

	public static String getMapImageUrl(int level, int width, int height, double longitude, double latitude) {
		// Delegates with mapOnly false; for the same arguments it returns the same string as
		// SdWebServiceLibrary.getMapImageUrl.
		return getMapImageUrl(level, width, height, longitude, latitude, false);
	}

	public static String getMapImageUrl(int level, int width, int height, double longitude, double latitude,
			boolean mapOnly) {
		// The values are joined unencoded, so longitude 103.8 gives lon=103.8 and level 12 gives
		// level=12.
		String url = "http://www.evvero.com/world.cgi?star=1&level=" + level + "&sizex=" + width + "&sizey="
				+ height + "&lon=" + longitude + "&lat=" + latitude;
		// mapOnly true appends map_only=1; false returns the base URL unchanged.
		return mapOnly ? url + "&map_only=1" : url;
	}

}
