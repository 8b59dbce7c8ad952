/*
 * Requests a page of nearby items around a coordinate and turns each returned record into a
 * NearbyListItem. getUrl builds the request from Input: act, coordinates, distance, group, start,
 * limit and country code. createData supplies a fresh item for each record. getCachePath maps
 * every input to one shared cache path.
 */
package evvero.mobile.webservices.nearby;

import android.graphics.Bitmap;

import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;
import evvero.mobile.webservices.SdWebServiceLibrary;

public class NearbyListService extends SdWebServiceBasic<NearbyListService.Input>
{
	/**
	 * Values meant for Input.act, which getUrl passes as its first argument.
	 */
	public static final String ACT_LOCATION = "location";
	public static final String ACT_BUSINESS = "business";
	public static final String ACT_PROMOTION = "promotion";
	
	public class NearbyListItem extends SdWebServiceData
	{
		public String venue;
		public int type;
		public int category;
		public double longitude;
		public double latitude;
		public double distance;
		public boolean requestingImage = false;
		public Bitmap image;
		
		public String companyId; 
		public String placeId; 
		public String addressId; 
		public String linkId;
		
		public int icon;
		public String address;
		public String placeName;
		public String phone;
		public int res;
		public String imageUrl;
		public String bus;
		public String sideBanner;
		public boolean isPremium;
		
		@Override
		protected void populateData()
		{
			// A missing type or category becomes -1 so it can be told apart from a real 0; missing
			// coordinates and distance become 0.
			venue = getString("v");
			type = getInt("t", -1);
			category = getInt("cat", -1);
			longitude = getDouble("x", 0);
			latitude = getDouble("y", 0);
			distance = getDouble("d", 0);
			
			companyId = getString("cid");
			placeId = getString("pid");
			addressId = getString("aid");
			linkId = getString("lid");
			
			icon = getInt("ico");
			address = getString("a");
			placeName = getString("pcn");
			phone = getString("ph");
			
			res = getInt("res");
			imageUrl = getString("img"); //this is for url 
			
			bus = getString("bus");
			sideBanner = getString("sb");
			isPremium = getBoolean("prem");
		}
	}

	public class Input
	{
		/**
		 * start and limit select the page of results and go straight into the request URL.
		 */
		public int start;
		public int limit;
		public double distance;
		public String countryCode;
		
		public String act; //location, business, promotion
		public String group;
		public double longitude;
		public double latitude;
	}

	protected String getUrl()
	{
		return SdWebServiceLibrary.getNearbyListUrl(input.act, input.longitude, input.latitude, input.distance,
				input.group, null, input.start, input.limit, input.countryCode);
	}
	
	/**
	 * Returns null until input is set. After that, every act, group, position and page maps to the
	 * same cache entry name.
	 */
	protected String getCachePath()
	{
		if (input == null)
		{
			return null;
		}
		
		return "nearby/all"; //all group in one file
	}

	@Override
	public SdWebServiceData createData()
	{
		return new NearbyListItem();
	}
	
	public NearbyListService()
	{
		referer = "http://www.mapsite.example";
	}

	public void setInput(Input input)
	{
		this.input = input;
	}
	
	public Input createInput()
	{
		return new Input();
	}
}
