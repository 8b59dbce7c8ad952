/*
 * Requests a provider's township details by provider id and reads the township_name field of each
 * result into an AdditionalTownshipInfoItem.
 */
package com.veltetec.mel.provider;

import evvero.mobile.core.MathTools;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;

public class GetProviderAdditionalTownshipInfoService extends SdWebServiceBasic<GetProviderAdditionalTownshipInfoService.Input> {
	
	public class Input {
		public String providerId;
	}
	
	@Override
	protected String getUrl() {
		String param = "";
		
		if(input!=null) {
			// With providerId "12" the query becomes providerid=12&rd= followed by a random
			// number; without an id only the "&rd=" part is sent.
			if(input.providerId!=null) param += "providerid="+input.providerId;
			param += "&rd="+MathTools.randomEngine.nextInt();
		}

		return "http://www.webservice.example/app_mobile_2/provider/getTownshipProviderAdditionalInfo?" + param;
	}
	
	// ---------------------- Data Classes ----------------------
	
	@Override
	protected SdWebServiceData createData() {
		return new AdditionalTownshipInfoItem();
	}

	public static class AdditionalTownshipInfoItem extends SdWebServiceData {
		
		public String townshipName;

		@Override
		protected void populateData() {
			townshipName = this.getString("township_name");
		}

	}

	
	public Input getInput() {
		// Replaces any earlier input, so set providerId on the object this returns.
		this.input = new Input();
		return input;
	}
}
