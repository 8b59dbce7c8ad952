package evvero.mobile.gis;

/**
 * A geographic coordinate system, given by its ellipsoid: the semi-major axis a in metres and the
 * inverse flattening 1/f.
 */
public class GeographicCoordinateSystem {
    public final double semiMajorAxis;
    public final double inverseFlattening;

    public GeographicCoordinateSystem(double semiMajorAxis, double inverseFlattening) {
        this.semiMajorAxis = semiMajorAxis;
        this.inverseFlattening = inverseFlattening;
    }

    /**
     * WGS 84: a = 6378137 m, 1/f = 298.257223563.
     */
    public static GeographicCoordinateSystem getWgs1984Gcs() {
        return new GeographicCoordinateSystem(6378137.0, 298.257223563);
    }
}
