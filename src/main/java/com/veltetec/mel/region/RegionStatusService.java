/*
 * Fetches the status of one region. getInput prepares the region id, getUrl turns it into the
 * request query, and createData gives the base class a RegionStatusItem, which fills its counts
 * and ids in populateData. SelectRegionActivity reads these counts to choose which screen opens
 * next.
 */
package com.veltetec.mel.region;

import evvero.mobile.core.MathTools;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;

public class RegionStatusService extends SdWebServiceBasic<RegionStatusService.Input> {

	@Override
	protected String getUrl() {
		String query = "";
		// The random rd value is appended even when input is null, so the URL differs between
		// calls either way.
		if (input != null && input.regionId != null)
			query += "regionid=" + input.regionId;
		query += "&rd=" + MathTools.randomEngine.nextInt();
		
		return "http://www.mapservice.example/app_mobile_2/region/getregion?" + query;
	}

	@Override
	protected SdWebServiceData createData() {
		return new RegionStatusItem();
	}
	
	public class RegionStatusItem extends SdWebServiceData
	{
		public String id;
		public String name;
		public int estatesCount;
		public String estatesId;
		public int servicesCount;
		public String servicesId;
		public int organisationTypesCount;
		public String organisationTypesId;
		public int serviceCategoriesCount;
		public String serviceCategoriesId;
		public int providerCount;
		public String providerId;
		
		@Override
		protected void populateData() {
			id = getString("id");
			name = getString("name");
			// Each count falls back to 0 when its field is missing, and the region screen treats 0
			// as nothing to open at that level.
			estatesCount = getInt("estates_count", 0);
			estatesId = getString("estates_id");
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
	
	public class Input
	{
		public String regionId;
	}

	/**
	 * Creates input lazily and then returns the same object, so values set through it stay in
	 * place for the request.
	 */
	public Input getInput() {
		if (input == null)
			input = new Input();
		return input;
	}
}
