/*
 * Requests a provider's extra information, filtered by provider id and service id, and parses each
 * result into an AdditionalInfoItem with a title and a content text. Callers fill the Input
 * returned by getInput before the URL is built.
 */
package com.veltetec.mel.provider;

import evvero.mobile.core.MathTools;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;

public class GetProviderAdditionalInfoService extends SdWebServiceBasic<GetProviderAdditionalInfoService.Input> {
	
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
				// The separator is added only after a provider id, so providerId "12" and
				// serviceId "3" give providerid=12&serviceid=3&rd= followed by a random number.
				if(param.length()>0) param += "&";
				param += "serviceid="+input.serviceId;
			}
			
			param += "&rd="+MathTools.randomEngine.nextInt();
		}

		return "http://www.webservice.example/app_mobile_2/provider/getprovideradditionalinfo?" + param;
	}
	
	// ---------------------- Data Classes ----------------------
	
	@Override
	protected SdWebServiceData createData() {
		return new AdditionalInfoItem();
	}

	public static class AdditionalInfoItem extends SdWebServiceData {
		
		public String title;
		public String content;

		@Override
		protected void populateData() {
			title = this.getString("title");
			content = this.getString("content");
		}

	}

	
	public Input getInput() {
		// Each call discards any earlier input and returns a fresh, empty one, so fill the
		// returned object instead of calling this again.
		this.input = new Input();
		return input;
	}
}
