/*
 * Fetches the estates of one region from a web service. getInput prepares the region id, getUrl
 * turns it into the request query, and createData gives the base class an EstateItem for each
 * record, which fills its own fields in populateData. The region id must be set before the service
 * is opened, because getUrl reads input only when the request is built.
 */
package com.veltetec.mel.region;

import evvero.mobile.core.MathTools;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;

public class GetEstateService extends SdWebServiceBasic<GetEstateService.Input> {

	@Override
	protected String getUrl() {
		// With input set, the query carries the region id when there is one, plus a random rd
		// value so that each call yields a different URL. With no input the query stays empty.
		String query = "";
		if (input != null) {
			if (input.regionId != null)
				query = "regionid=" + input.regionId;
			query += "&rd=" + MathTools.randomEngine.nextInt();
		}
		
		return "http://www.mapservice.example/app_mobile_2//estate/getestate?" + query;
	}
	
	/**
	 * Replaces input with a fresh Input on every call, so values set through an earlier call are
	 * lost.
	 */
	public Input getInput() {
		input = new Input();
		return input;
	}
	
	@Override
	protected SdWebServiceData createData() {
		return new EstateItem();
	}

	public class Input
	{
		public String regionId;
	}
	
	public class EstateItem extends SdWebServiceData
	{
		public String id;
		public String name;
		public int servicesCount;
		public String servicesId;
		public int organisationTypesCount;
		public String organisationTypesId;
		public int serviceCategoriesCount;
		public String serviceCategoriesId;
		public int providerCount;
		public String providerId;
		
		/**
		 * Selection flag kept only on the client. populateData never sets it, so each item starts
		 * unchecked.
		 */
		public boolean isChecked;
		
		@Override
		protected void populateData() {
			id = getString("id");
			name = getString("name");
			servicesCount = getInt("services_count", 0);
			servicesId = getString("services_id");
			organisationTypesCount = getInt("organisations_count", 0);
			organisationTypesId = getString("organisations_id");
			serviceCategoriesCount = getInt("service_categories_count", 0);
			serviceCategoriesId = getString("service_categories_id");
			providerCount = getInt("providers_count", 0);
			providerId = getString("providers_id");
		}

	}
}
