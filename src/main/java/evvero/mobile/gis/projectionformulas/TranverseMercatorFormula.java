package evvero.mobile.gis.projectionformulas;

import evvero.mobile.core.PointF64;
import evvero.mobile.gis.GeographicCoordinateSystem;

/**
 * Forward transverse Mercator projection with UTM parameters: the zone (and so the central
 * meridian) follows from the longitude, k0 = 0.9996, false easting 500000 m, false northing
 * 10000000 m south of the equator. The series is Snyder's (USGS Professional Paper 1395, 8-9 and
 * 8-10), good to a millimetre or so within a zone.
 */
public class TranverseMercatorFormula {
    private static final double K0 = 0.9996;
    private static final double FALSE_EASTING = 500000.0;
    private static final double FALSE_NORTHING_SOUTH = 10000000.0;

    /**
     * Returns x = easting and y = northing in metres. Singapore (103.8198, 1.3521) is in zone 48
     * (central meridian 105) and gives about (368700, 149480).
     */
    public PointF64 project(double longitude, double latitude, GeographicCoordinateSystem gcs) {
        int zone = (int)Math.floor((longitude + 180.0) / 6.0) + 1;
        double centralMeridian = zone * 6.0 - 183.0;

        double a = gcs.semiMajorAxis;
        double f = 1.0 / gcs.inverseFlattening;
        double e2 = f * (2.0 - f);
        double e4 = e2 * e2;
        double e6 = e4 * e2;
        double ep2 = e2 / (1.0 - e2);

        double phi = Math.toRadians(latitude);
        double sinPhi = Math.sin(phi);
        double cosPhi = Math.cos(phi);
        double tanPhi = Math.tan(phi);

        double n = a / Math.sqrt(1.0 - e2 * sinPhi * sinPhi);
        double t = tanPhi * tanPhi;
        double c = ep2 * cosPhi * cosPhi;
        double A = cosPhi * Math.toRadians(longitude - centralMeridian);

        // Meridian arc from the equator to phi.
        double m = a * ((1.0 - e2 / 4.0 - 3.0 * e4 / 64.0 - 5.0 * e6 / 256.0) * phi
                - (3.0 * e2 / 8.0 + 3.0 * e4 / 32.0 + 45.0 * e6 / 1024.0) * Math.sin(2.0 * phi)
                + (15.0 * e4 / 256.0 + 45.0 * e6 / 1024.0) * Math.sin(4.0 * phi)
                - (35.0 * e6 / 3072.0) * Math.sin(6.0 * phi));

        double A2 = A * A;
        double A3 = A2 * A;
        double A4 = A3 * A;
        double A5 = A4 * A;
        double A6 = A5 * A;

        PointF64 pt = new PointF64();
        pt.x = FALSE_EASTING + K0 * n * (A + (1.0 - t + c) * A3 / 6.0
                + (5.0 - 18.0 * t + t * t + 72.0 * c - 58.0 * ep2) * A5 / 120.0);
        pt.y = K0 * (m + n * tanPhi * (A2 / 2.0 + (5.0 - t + 9.0 * c + 4.0 * c * c) * A4 / 24.0
                + (61.0 - 58.0 * t + t * t + 600.0 * c - 330.0 * ep2) * A6 / 720.0));
        if (latitude < 0)
            pt.y += FALSE_NORTHING_SOUTH;
        return pt;
    }
}
