/*
 * Asks the server which provider and service pairs are active: getUrl turns the Input items into
 * two comma-separated lists, and each reply entry is read into an ActiveProvider.
 */
package com.veltetec.mel;

import evvero.mobile.core.MathTools;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;

public class CheckActiveProviderService extends SdWebServiceBasic<CheckActiveProviderService.Input> {

	@Override
	protected String getUrl() {
		
		String providerIDs = "";
		String serviceIDs = "";
		
		// With null input both lists stay empty, so the query carries providerid= and serviceid=
		// with no values.
		if (input != null)
		{
			for (InputItem item : input.items)
			{
				if (providerIDs != "")
					providerIDs += ",";
				if (serviceIDs != "")
					serviceIDs += ",";
				// The two lists stay parallel by position; items (3,7) and (5,9) give
				// providerid=3,5 and serviceid=7,9.
				providerIDs += item.providerID;
				serviceIDs += item.serviceID;
			}
		}
		
		return "http://www.mapsite.example/aic_mobile_2/provider/checkActiveProvider?providerid=" + providerIDs
				+ "&serviceid=" + serviceIDs + "&rd=" + MathTools.randomEngine.nextInt();
	}

	@Override
	protected SdWebServiceData createData() {
		return new ActiveProvider();
	}
	
	public static class InputItem {
		public int providerID;
		public int serviceID;
	}
	
	public static class Input {
		public InputItem[] items;
	}
	
	public static class ActiveProvider extends SdWebServiceData {
		public int providerID;
		public int serviceID;
		public String stringID;
		
		@Override
		protected void populateData() {
			providerID = getInt("pro_id", 0);
			serviceID = getInt("service_id", 0);
			stringID = getString("id");
		}
	}
}
