/*
 * Fetches the zone name for a coordinate pair: the constructor stores x and y, getUrl puts them in
 * the query, and ZoneItem reads the zone field of the reply.
 */
package com.veltetec.mel;

import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;

public class GetZoneService extends SdWebServiceBasic<GetZoneService> {

	double x = 0.0;
	double y = 0.0;
	
	public GetZoneService(double x, double y ) {
		super();
		this.x = x;
		this.y = y;
	}
	
	
	@Override
	protected String getUrl() {
		// The doubles print in Java form, so x=2.5 and y=41.0 give ?x=2.5&y=41.0; with no random
		// parameter, a given pair always yields the same URL.
		return "http://www.mapsite.example/aic_mobile_2/zone/get_zone?x=" + x + "&y=" + y;
	}

	@Override
	protected SdWebServiceData createData() {
		return new ZoneItem();
	}
	
	@Override
	protected String getCachePath() {
		return "Zone";
	}


	public static class ZoneItem extends SdWebServiceData {
		public String zone;
		@Override
		protected void populateData() {			
			zone = getString("zone");
		}
		
	}
}
