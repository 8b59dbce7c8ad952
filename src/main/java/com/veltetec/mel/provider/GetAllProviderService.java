/*
 * Requests the list of all providers from a fixed endpoint, takes no input (hence Void), parses
 * each result into a ProviderItem and caches it under "providers".
 */
package com.veltetec.mel.provider;

import evvero.mobile.core.MathTools;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;

public class GetAllProviderService extends SdWebServiceBasic<Void> {
	
	@Override
	protected String getUrl() {
		// A fresh random number is added on each call, so successive request URLs differ.
		return "http://www.webservice.example/app_mobile_2/provider/getprovideraddress/?rd=" +
			   MathTools.randomEngine.nextInt();
	}
	
	// ---------------------- Data Classes ----------------------
	
	@Override
	protected SdWebServiceData createData() {
		return new ProviderItem();
	}
	
	@Override
	protected String getCachePath() { return "providers"; }

}
