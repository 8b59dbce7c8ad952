/*
 * Builds the provider-list request URL from optional filters and picks between a name-sorted list
 * and a distance-sorted nearby search. ProviderItem is the record the base class fills for each
 * returned entry. getInput() must be called and filled before the request, or the URL ends in a
 * bare "?".
 */
package com.veltetec.mel.services;

import evvero.mobile.core.MathTools;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;

public class GetProviderService extends SdWebServiceBasic<GetProviderService.Input> {
	public GetProviderService() {
		super();
	}
	
	@Override
	protected String getUrl() {
		String parameter = "";
		String controlMethod = "getprovider";
		if (input != null) {
			
			String query = "";
			if (input.serviceId != null) {
				query += "serviceid=" + input.serviceId;
			}
			
			if (input.organisationTypeId != null) {
				if (query.equals("") == false)
					query += "&";
				query += "organisationtypeid=" + input.organisationTypeId;
			}
			
			// Coordinates of exactly 0 and 0 count as no location. For example, longitude 151.2
			// and latitude -33.8 with page 1 switch to "getprovidernearby" with
			// "lon=151.2&lat=-33.8&page=1&sortby=distance&sortdirection=asc". Otherwise the query
			// uses "getprovider" sorted by name.
			if (input.longitude == 0 && input.latitude == 0) {
				if (query.equals("") == false) {
					query += "&";
				}
				query += "sortby=name&sortdirection=asc";
			} else {
				if (query.equals("") == false) {
					query += "&";
				}
				query += "lon=" + input.longitude + "&lat=" + input.latitude + "&page=" + input.page + "&sortby=distance&sortdirection=asc";
				controlMethod = "getprovidernearby";
			}
			
			if (input.estateId != null) {
				if (query.equals("") == false)
					query += "&";
				query += "estateid=" + input.estateId;
			}
			
			// totalpage and a random "rd" are always appended, even when every filter is unset.
			parameter = query + "&totalpage=" + input.totalpage + "&rd=" + MathTools.randomEngine.nextInt();
		}
		String url = "http://www.webservice.example/aic_mobile_2/provider/" + controlMethod + "?" + parameter;
		return url;
	}
	
	@Override
	protected SdWebServiceData createData() {
		return new ProviderItem();
	}
	

	public class Input {
		public String serviceId;
		public String organisationTypeId;
		public String estateId;
		public double longitude 	= 0;
		public double latitude 		= 0;
		public int page				= 1;
		public int totalpage		= 0;
	}
	
	
	public Input getInput() {
		this.input = new Input();
		return input;
	}
	
	
	
	public class ProviderItem extends SdWebServiceData {
		public String id;
		public String name;
		public String address;
		public String distance;
		
		protected void populateData() {
			this.id = getString("id");
			this.name = getString("name");
			this.address = getString("address");
			// The distance is read from the "km" field and kept as text.
			this.distance = getString("km");
		}
	}
}
