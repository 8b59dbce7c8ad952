/*
 * Requests version numbers from a remote endpoint and maps the reply onto VersionItem: getUrl
 * builds the request address, createData supplies the object to fill, and populateData copies the
 * reply's keys into its public fields.
 */
package com.veltetec.mel;

import evvero.mobile.core.MathTools;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;

public class ApiVersionService extends SdWebServiceBasic<Void> {

	@Override
	protected String getUrl() {
		// A fresh random number on each call makes every request URL differ, even though the query
		// asks for the same data each time.
		return "http://www.mapsite.example/aic_mobile_2/other/getVersionNumber/?rd=" + MathTools.randomEngine.nextInt();
	}

	@Override
	protected SdWebServiceData createData() {
		return new VersionItem();
	}
	
	public class VersionItem extends SdWebServiceData {
		public int version;
		public int database_version;
		public int androidAppVersion;
		public int iPhoneAppVersion;
		public String androidAppVersionString;
		public String iPhoneAppVersionString;
		
		@Override
		protected void populateData() {
			version = getInt("version", 0);
			database_version = getInt("database_version", 0);
			androidAppVersion = getInt ("application_version_android", 0);
			iPhoneAppVersion = getInt	("application_version_iphone", 0);
			androidAppVersionString	= getString("application_version_android_str");
			iPhoneAppVersionString	= getString("application_version_iphone_str");						
		}
		
	}
	
}
