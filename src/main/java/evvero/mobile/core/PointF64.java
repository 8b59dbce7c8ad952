package evvero.mobile.core;

/**
 * A point with double coordinates: screen pixels, lon/lat or projected metres, as the user says.
 */
public class PointF64 {
	public double x;
	public double y;

	public PointF64() {
	}

	public PointF64(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
