/*
 * Holds one provider record whose fields populateData fills from the service data, with
 * services_count defaulting to 0.
 */
package com.veltetec.mel.provider;

import evvero.mobile.webservices.SdWebServiceData;

public class ProviderItem extends SdWebServiceData
{
	public String id;
	public String name;
	public String address;
	public int servicesCount;
	public String servicesId;

	/**
	 * Not filled by populateData; it stays false unless set elsewhere.
	 */
	public boolean isHidden;

	@Override
	protected void populateData() {
		id = getString("id");
		name = getString("name");
		address = getString("address");
		servicesCount = getInt("services_count", 0);
		servicesId = getString("services_id");
	}
}
