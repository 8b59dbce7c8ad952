/*
 * Builds the request URL for an organisation-type lookup from an optional service id and estate
 * id, and gives the base class OrganisationTypeItem as the record to fill for each returned entry.
 * Callers get and fill an Input through getInput() before the request runs; with no input the URL
 * ends in a bare "?".
 */
package com.veltetec.mel.services;

import evvero.mobile.core.MathTools;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;

public class GetOrganisationTypeService extends SdWebServiceBasic<GetOrganisationTypeService.Input> {

	public GetOrganisationTypeService() {
		super();
	}
	
	
	@Override
	protected String getUrl() {
		String parameter = "";
		if (input != null) {
			String query = "";
			if (input.serviceId != null) {
				query += "serviceid=" + input.serviceId;
			}
			if (input.estateId != null) {
				if (query.length() > 0)
					query += "&";
				query += "estateid=" + input.estateId;
			}
			
			// A random "rd" value is always added, so no two built URLs are alike; for serviceId
			// "5" and no estate id this gives "serviceid=5&rd=<random int>".
			parameter = query + "&rd=" + MathTools.randomEngine.nextInt();
		}
		String url = "http://www.webservice.example/aic_mobile_2/organisation/getorganisationtype?" + parameter;
		return url;
	}
	
	@Override
	protected SdWebServiceData createData() {
		return new OrganisationTypeItem();
	}
	

	public class Input {
		public String serviceId;
		public String estateId;
	}
	
	
	/**
	 * Each call replaces the current input with a new empty one, so values set on an earlier Input
	 * are no longer used.
	 */
	public Input getInput() {
		this.input = new Input();
		return input;
	}
	
	
	
	public class OrganisationTypeItem extends SdWebServiceData {
		public String id;
		public String name;
		
		protected void populateData() {
			this.id = getString("id");
			this.name = getString("name");
		}
	}
	
	
}
