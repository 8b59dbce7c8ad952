package evvero.mobile.gis.maps;

import android.content.Context;
import android.util.AttributeSet;

import evvero.mobile.core.ui.SdCanvasLayout;

/**
 * A full-size overlay on a MapView. MapView.addLayer sets mapView, and the map calls onUpdate
 * whenever its view changes so the layer can re-project its content with mapView.geoToPixel.
 */
public class MapViewLayer extends SdCanvasLayout {
    protected MapView mapView = null;

    public MapViewLayer(Context context) {
        super(context);
    }

    public MapViewLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapViewLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does nothing here.
     */
    protected void onUpdate() {
    }
}
