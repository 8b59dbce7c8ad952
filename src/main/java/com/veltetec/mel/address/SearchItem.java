/*
 * A search result record read from the response: v becomes venue, a address, x longitude, y
 * latitude and zip postal, and id is kept.
 */
package com.veltetec.mel.address;

import evvero.mobile.webservices.SdWebServiceData;

public class SearchItem extends SdWebServiceData {

    public String id;
    public String block;
    public String venue;
    public String address;
    public String postal;
    public double longitude;
    public double latitude;

    @Override
    protected void populateData() {
        id = getString("id");
        venue = getString("v");
        address = getString("a");

        longitude = getDouble("x", 0);
        latitude = getDouble("y", 0);
        postal = getString("zip");
    }
}
