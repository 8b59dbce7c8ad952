/*
 * One address-list row: a search hit, a history entry or the current-location row, with its
 * coordinates.
 */
package com.veltetec.mel.address;

import android.graphics.Bitmap;

public class ResultItem {

    public String name;
    public String address;
    public String postal;

    public double longitude;
    public double latitude;

    public Bitmap image;
    public boolean isCurrentLocation;
    public boolean isCurrentLocationOk;

}
