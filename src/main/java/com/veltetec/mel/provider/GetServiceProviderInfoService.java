/*
 * Fetches the contact and location record for one provider's service and maps it into a
 * ProviderInfoItem, including map coordinates and flags that say whether additional, township or
 * other-service details exist. The Input from getInput feeds both the request URL and the cache
 * path, so it must be filled before either is used.
 */
package com.veltetec.mel.provider;

import evvero.mobile.core.MathTools;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;

public class GetServiceProviderInfoService extends SdWebServiceBasic<GetServiceProviderInfoService.Input> {
	
	public class Input {
		public String providerId;
		public String serviceId;
	}
	
	@Override
	protected String getUrl() {
		String param = "";
		if(input!=null) {
			if(input.providerId!=null) param += "providerid="+input.providerId;
			if(input.serviceId!=null) {
				// The "&" goes in only after a provider id, so serviceid never follows an empty
				// leading pair.
				if(!param.equals("")) param += "&";
				param += "serviceid="+input.serviceId;
			}
			
			param += "&rd="+MathTools.randomEngine.nextInt();
		}
		
		return "http://www.webservice.example/app_mobile_2/provider/getproviderinfo?" + param;
	}
	

	@Override
	protected String getCachePath() {
		// Reads input without a null check, so getInput must have been called first; each pair
		// gets its own cache entry, for example ids 12 and 3 give "providerinfo_12_3", and a
		// missing id appears as "null" in the name.
		return "providerinfo_"+input.providerId+"_"+input.serviceId;
	}
	
	// ---------------------- Data Classes ----------------------
	
	@Override
	protected SdWebServiceData createData() {
		return new ProviderInfoItem();
	}

	public static class ProviderInfoItem extends SdWebServiceData {
		
		public String serviceProvider;
		public String serviceType;
		public String block;
		public String street;
		public String building;
		public String unit;
		public String country;
		public String postal;
		public String phone;
		public String fax;
		public String email;
		public String website;
		public String operatingHours;
		public double longitude;
		public double latitude;
		public boolean hasAdditionalInfo;
		public boolean hasOtherServices;
		public boolean hasTownshipInfo;
		

		@Override
		protected void populateData() {
			// Server keys do not always match the field names; for example, the phone number comes
			// from "telp".
			serviceProvider = this.getString("serviceprovider");
			serviceType = this.getString("servicetype");
			block = this.getString("block");
			street = this.getString("street");
			building = this.getString("building");
			unit = this.getString("unit");
			country = this.getString("country");
			postal = this.getString("postal");
			phone = this.getString("telp");
			fax = this.getString("fax");
			email = this.getString("email");
			website = this.getString("website");
			operatingHours = this.getString("operating_hours");
			// Coordinates default to 0.0 and the three flags to false, so a record without them
			// places the provider at 0,0 and offers no further details.
			longitude = this.getDouble("lon", 0.0);
			latitude = this.getDouble("lat", 0.0);
			hasAdditionalInfo = this.getBoolean("additional_info", false);
			hasOtherServices = this.getBoolean("other_services", false);
			hasTownshipInfo = this.getBoolean("additional_township_info", false);
		}

	}

	
	public Input getInput() {
		this.input = new Input();
		return input;
	}
}
