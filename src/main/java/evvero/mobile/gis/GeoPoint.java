package evvero.mobile.gis;

/**
 * A geographic position in degrees, longitude first.
 */
public class GeoPoint {
    public double longitude;
    public double latitude;

    public GeoPoint() {
    }

    public GeoPoint(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
