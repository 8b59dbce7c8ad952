package evvero.mobile.gis.maps;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

import evvero.mobile.core.Action1;
import evvero.mobile.core.PointF64;
import evvero.mobile.gis.GeoPoint;
import evvero.mobile.gis.maps.configs.MapPreset;
import evvero.mobile.gis.maps.configs.MapPresetCollection;

/**
 * A map: a plain background with a faint grid, and MapViewLayer children over it. It is panned by
 * dragging, and a tap that is not a drag is reported to the map-clicked callback.
 *
 * Projection: spherical Web Mercator (radius 6378137 m). mapScale is projected metres per screen
 * pixel, so 5 means one pixel spans 5 Web Mercator metres (about 5 m on the ground near the
 * equator). center is shown in the middle of the view, east is to the right and north is up.
 */
public class MapView extends ViewGroup {
    private static final double EARTH_RADIUS = 6378137.0;
    private static final long ANIMATION_DURATION = 300;
    private static final int BACKGROUND_COLOR = Color.rgb(238, 241, 232);
    private static final int GRID_COLOR = Color.rgb(220, 225, 212);
    private static final int MIN_GRID_PIXELS = 50;

    /**
     * Application context of the last map created; loadOfflinePreset reads the assets through
     * it.
     */
    private static Context appContext = null;

    /**
     * The geo point in the middle of the view. Null until a preset is set or goTo is called.
     */
    public GeoPoint center = null;
    /**
     * Web Mercator metres per pixel.
     */
    public double mapScale;

    private MapPreset preset = new MapPreset();
    private final ArrayList<MapViewLayer> layers = new ArrayList<MapViewLayer>();
    private Action1<OnMapClickEventArgs> onMapClicked = null;
    private ValueAnimator animator = null;
    private final Paint gridPaint = new Paint();
    private final int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean dragging = false;

    public static class OnMapClickEventArgs {
        /** The tap in view pixels, the same coordinates geoToPixel returns. */
        public Point pixelLocation;
    }

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        appContext = context.getApplicationContext();
        mapScale = preset.scale;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gridPaint.setColor(GRID_COLOR);
        gridPaint.setStrokeWidth(1);
        setWillNotDraw(false);
    }

    /**
     * Reads the offline presets (the cached download, else the asset map/preset.xml) and hands
     * them, or null, to callback on the main thread. The callback is posted, so it runs after the
     * caller's onCreate returns. A MapView must have been created first, for the assets.
     */
    public static void loadOfflinePreset(final Action1<MapPresetCollection> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.doProcess(MapPresetCollection.loadOffline(appContext));
            }
        });
    }

    /**
     * Takes the preset's scales and re-centres the map on the preset's centre at its scale.
     */
    public void setPreset(MapPreset preset) {
        this.preset = preset;
        moveTo(preset.longitude, preset.latitude, preset.scale);
    }

    public double getBestScale() {
        return preset.scale;
    }

    public double getGoToScale() {
        return preset.goToScale;
    }

    /**
     * Centres on the point at the scale, kept within the preset's minimum and maximum.
     */
    public void goTo(double longitude, double latitude, double scale, boolean animate) {
        if (animate)
            goToAnimate(longitude, latitude, scale, true);
        else
            moveTo(longitude, latitude, scale);
    }

    /**
     * Like goTo, but with animate set the map glides there over 300 ms from the current centre.
     */
    public void goToAnimate(double longitude, double latitude, double scale, boolean animate) {
        if (!animate || center == null) {
            moveTo(longitude, latitude, scale);
            return;
        }

        stopAnimation();
        final double fromLongitude = center.longitude;
        final double fromLatitude = center.latitude;
        final double fromScale = mapScale;
        final double toLongitude = longitude;
        final double toLatitude = latitude;
        final double toScale = clampScale(scale);

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                double f = animation.getAnimatedFraction();
                center.longitude = fromLongitude + (toLongitude - fromLongitude) * f;
                center.latitude = fromLatitude + (toLatitude - fromLatitude) * f;
                mapScale = fromScale + (toScale - fromScale) * f;
                redraw();
            }
        });
        animator.start();
    }

    private void moveTo(double longitude, double latitude, double scale) {
        stopAnimation();
        if (center == null)
            center = new GeoPoint();
        center.longitude = longitude;
        center.latitude = latitude;
        mapScale = clampScale(scale);
        redraw();
    }

    private double clampScale(double scale) {
        return Math.max(preset.minScale, Math.min(preset.maxScale, scale));
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * Lets every layer re-project itself for the current center and mapScale, then repaints.
     */
    public void redraw() {
        for (MapViewLayer layer : layers)
            layer.onUpdate();
        invalidate();
    }

    public void addLayer(MapViewLayer layer) {
        addLayer(layer, layers.size());
    }

    /**
     * index is the layer's place among the layers, 0 being the lowest. Every layer is above the
     * map background.
     */
    public void addLayer(MapViewLayer layer, int index) {
        int childIndex = index < layers.size() ? indexOfChild(layers.get(index)) : -1;
        layers.add(index, layer);
        layer.mapView = this;
        addView(layer, childIndex, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnMapClicked(Action1<OnMapClickEventArgs> callback) {
        onMapClicked = callback;
    }

    /**
     * Returns a new point in view pixels.
     */
    public PointF64 geoToPixel(double longitude, double latitude) {
        return geoToPixelX(new PointF64(longitude, latitude));
    }

    /**
     * Converts p in place, from x = longitude and y = latitude to view pixels, and returns it.
     * Without a centre, longitude 0 and latitude 0 are in the middle.
     */
    public PointF64 geoToPixelX(PointF64 p) {
        double centerX = center == null ? 0 : mercatorX(center.longitude);
        double centerY = center == null ? 0 : mercatorY(center.latitude);
        p.x = getWidth() / 2.0 + (mercatorX(p.x) - centerX) / mapScale;
        p.y = getHeight() / 2.0 - (mercatorY(p.y) - centerY) / mapScale;
        return p;
    }

    private static double mercatorX(double longitude) {
        return EARTH_RADIUS * Math.toRadians(longitude);
    }

    private static double mercatorY(double latitude) {
        return EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    /**
     * Moves the map with the finger: the centre goes the other way by the distance in metres.
     */
    private void pan(float dx, float dy) {
        if (center == null)
            return;
        double x = mercatorX(center.longitude) - dx * mapScale;
        double y = mercatorY(center.latitude) + dy * mapScale;
        center.longitude = Math.toDegrees(x / EARTH_RADIUS);
        center.latitude = Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2);
        redraw();
    }

    /**
     * A press that moves less than the touch slop before it is lifted is a tap; otherwise the map
     * follows the finger. Children that take the touch, such as pins, keep it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            stopAnimation();
            downX = lastX = x;
            downY = lastY = y;
            dragging = false;
            return true;
        case MotionEvent.ACTION_MOVE:
            if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop)
                dragging = true;
            if (dragging) {
                pan(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (dragging) {
                pan(x - lastX, y - lastY);
            } else if (onMapClicked != null) {
                OnMapClickEventArgs args = new OnMapClickEventArgs();
                args.pixelLocation = new Point((int)x, (int)y);
                onMapClicked.doProcess(args);
            }
            dragging = false;
            return true;
        case MotionEvent.ACTION_CANCEL:
            dragging = false;
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(width, height);
    }

    /**
     * Every child fills the map; the layers then place their content for the new size.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, r - l, b - t);
        }
        for (MapViewLayer layer : layers)
            layer.onUpdate();
    }

    /**
     * The background, with grid lines every 10^n metres, n chosen so that they are at least 50
     * pixels apart.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        if (!(mapScale > 0))
            return;

        double spacing = 1;
        while (spacing / mapScale < MIN_GRID_PIXELS)
            spacing *= 10;

        int width = getWidth();
        int height = getHeight();
        double left = (center == null ? 0 : mercatorX(center.longitude)) - width / 2.0 * mapScale;
        double top = (center == null ? 0 : mercatorY(center.latitude)) + height / 2.0 * mapScale;
        for (double gx = Math.ceil(left / spacing) * spacing; (gx - left) / mapScale <= width; gx += spacing) {
            float px = (float)((gx - left) / mapScale);
            canvas.drawLine(px, 0, px, height, gridPaint);
        }
        for (double gy = Math.floor(top / spacing) * spacing; (top - gy) / mapScale <= height; gy -= spacing) {
            float py = (float)((top - gy) / mapScale);
            canvas.drawLine(0, py, width, py, gridPaint);
        }
    }
}
