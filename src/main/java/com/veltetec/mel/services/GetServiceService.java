/*
 * Builds the service-list request URL from up to five optional filter ids, joined in a fixed
 * order, and gives ServiceItem as the record filled for each returned entry. getInput() creates a
 * new Input that must be filled before the request; with no input the URL ends in a bare "?".
 */
package com.veltetec.mel.services;

import evvero.mobile.core.MathTools;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;

public class GetServiceService extends SdWebServiceBasic<GetServiceService.Input> {
	public GetServiceService() {
		super();
	}
	
	@Override
	protected String getUrl() {
		String parameter = "";
		if (input != null) {
			String query = "";
			// Unset ids are skipped and "&" goes only between present ones. For example, category
			// "3" and provider "9" give "servicecategoryid=3&providerid=9&rd=<random int>".
			if (input.serviceCategoryId != null) {
				query += "servicecategoryid=" + input.serviceCategoryId;
			}
			if (input.organisationTypeId != null) {
				if (query.equals("") == false) {
					query += "&";
				}
				query += "organisationtypeid=" + input.organisationTypeId;
			}
			if (input.serviceId != null) {
				if (query.equals("") == false) {
					query += "&";
				}
				query += "serviceid=" + input.serviceId;
			}
			if (input.providerId != null) {
				if (query.equals("") == false) {
					query += "&";
				}
				query += "providerid=" + input.providerId;
			}
			if (input.estateId != null) {
				if (query.equals("") == false) {
					query += "&";
				}
				query += "estateid=" + input.estateId;
			}
			
			parameter = query + "&rd=" + MathTools.randomEngine.nextInt();
		}
		String url = "http://www.webservice.example/aic_mobile_2/service/getservice?" + parameter;
		return url;
	}
	
	@Override
	protected SdWebServiceData createData() {
		return new ServiceItem();
	}
	

	public static class Input {
		public String serviceCategoryId;
		public String organisationTypeId;
		public String serviceId;
		public String providerId;
		public String estateId;
	}
	
	
	/**
	 * Each call discards any earlier Input and installs a new empty one.
	 */
	public Input getInput() {
		this.input = new Input();
		return input;
	}
	
	
	
	public static class ServiceItem extends SdWebServiceData {
		public String id;
		public String name;
		public int organisationsCount;
		public String organisationsId;
		public int providersCount;
		public String providersId;
		
		/**
		 * populateData never sets isChecked, so it starts false and is left for the screens using
		 * the item.
		 */
		public boolean isChecked;
		
		protected void populateData() {
			this.id = getString("id");
			this.name = getString("name");
			// A default of 0 is passed for both counts, for use when a count is absent.
			this.organisationsCount = getInt("organisations_count", 0);
			this.organisationsId = getString("organisations_id");
			this.providersCount = getInt("providers_count", 0);
			this.providersId = getString("providers_id");
		}
	}
}
