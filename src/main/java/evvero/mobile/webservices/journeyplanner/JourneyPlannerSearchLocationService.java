/*
 * Looks up places at one coordinate and maps each returned record onto a JpPlaceInLocation. getUrl
 * builds the request from the Input's longitude and latitude. createData supplies a fresh
 * JpPlaceInLocation, whose populateData copies the fields out of the record's raw key-value map.
 */
package evvero.mobile.webservices.journeyplanner;

import evvero.mobile.core.SdLog;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;
import evvero.mobile.webservices.SdWebServiceLibrary;

public class JourneyPlannerSearchLocationService extends SdWebServiceBasic<JourneyPlannerSearchLocationService.Input>
{
	public class JpPlaceInLocation extends SdWebServiceData
	{
		public double distSq;
		
		public String placeId;
		public String vmPlaceId;
		public String placeName;
		public String addressId;
		public String vmAddressId;
		public String streetName;
		public String block;
		public String postal;
		public double longitude;
		public double latitude;
		
		/**
		 * Only keys present in raw overwrite fields, so absent keys leave strings null and numbers
		 * at 0. A numeric value that fails to parse is logged, and the field keeps its prior
		 * value.
		 */
		@Override
		protected void populateData()
		{
			if (raw.containsKey("distsq"))
			{
				try
				{
					distSq = Double.parseDouble(raw.get("distsq"));					
				}
				catch (Exception ex)
				{
					SdLog.e(ex.getMessage());
				}
			}
			
			if (raw.containsKey("place_id"))
			{
				placeId = raw.get("place_id");
			}
			
			if (raw.containsKey("vm_place_id"))
			{
				vmPlaceId = raw.get("vm_place_id");
			}
						
			if (raw.containsKey("place_name"))
			{
				placeName = raw.get("place_name");
			}
			
			if (raw.containsKey("address_id"))
			{
				addressId = raw.get("address_id");
			}
			
			if (raw.containsKey("vm_address_id"))
			{
				vmAddressId = raw.get("vm_address_id");
			}
			
			if (raw.containsKey("street_name"))
			{
				streetName = raw.get("street_name");
			}
			
			if (raw.containsKey("block"))
			{
				block = raw.get("block");
			}
			
			if (raw.containsKey("postal"))
			{
				postal = raw.get("postal");
			}
						
			if (raw.containsKey("long"))
			{
				try
				{
					longitude = Double.parseDouble(raw.get("long"));
				}
				catch (Exception ex)
				{
					SdLog.e(ex.getMessage());
				}
			}
			
			if (raw.containsKey("lat"))
			{
				try
				{
					latitude = Double.parseDouble(raw.get("lat"));
				}
				catch (Exception ex)
				{
					SdLog.e(ex.getMessage());
				}
			}
		}
	}
	
	public class Input
	{
		/**
		 * Both default to 0, so a request sent without setting them queries coordinate 0,0.
		 */
		public double longitude = 0;
		public double latitude = 0;
	}
	
	protected String getUrl()
	{
		return SdWebServiceLibrary.getPlaceInLocationUrl(input.longitude, input.latitude);
	}

	public void setInput(Input input)
	{
		this.input = input;
	}
	
	/**
	 * Input is an inner class and needs an enclosing service instance; callers fill the returned
	 * object and pass it to setInput.
	 */
	public Input createInput()
	{
		return new Input();
	}

	@Override
	protected SdWebServiceData createData()
	{
		return new JpPlaceInLocation();
	}
	
}
