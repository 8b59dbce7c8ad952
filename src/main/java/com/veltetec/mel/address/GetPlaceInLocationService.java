/*
 * Asks a remote API for the place nearest a coordinate, in XML, and maps each returned record to a
 * PlaceItem with name, street, block, postal code and coordinates. A caller fills the Input from
 * getInput and then starts the request.
 */
package com.veltetec.mel.address;

import evvero.mobile.core.MathTools;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;

public class GetPlaceInLocationService extends SdWebServiceBasic<GetPlaceInLocationService.Input>
{
    @Override
    protected String getUrl() {
        String suffix = "&output=xml";
        // With no input, only the output format is sent; otherwise the coordinates follow, plus a
        // new random integer as rd on every call.
        String param = input != null ? suffix + "&lon=" + input.longitude + "&lat=" + input.latitude + "&rd=" + MathTools.randomEngine.nextInt() : suffix;
        String output = "http://www.evvero.com/api/?mode=location_nearby" + param;
        return output;
    }

    @Override
    protected SdWebServiceData createData() {
        return new PlaceItem();
    }

    public Input getInput() {
        // Each call replaces the stored input, so set fields on the returned object, not on an
        // earlier one.
        input = new Input();
        return input;
    }

    public class Input
    {
        public double longitude = 0;
        public double latitude = 0;
    }

    public class PlaceItem extends SdWebServiceData
    {
        public String name;
        public String streetname;
        public String block;
        public String postal;
        public double longitude;
        public double latitude;

        @Override
        protected void populateData() {
            name = getString("place_name");
            streetname = getString("street_name");
            block = getString("block");
            postal = getString("postal");
            longitude = getDouble("long", 0);
            latitude = getDouble("lat", 0);
        }
    }
}
