/*
 * Draws a planned journey as a map layer: the selected route's coloured line segments, dashed
 * connectors between them and to the start and end pins, an icon per navigation step, a
 * highlighted selected location, and a lettered child view per driving car park. initialize() must
 * run first, after method, routeList and selectedRouteIndex are set; it loads and scales the
 * bitmaps, creates one PathInfo with reusable points per line, and rebuilds the car park views.
 * onUpdate() then projects the geographic coordinates to pixels through mapView and stores them in
 * fields, and onDraw() paints from those fields without projecting anything. destroy() recycles
 * the bitmaps and resets the connector paints, so initialize() is needed again before the layer
 * draws.
 */
package evvero.mobile.webservices.journeyplanner;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.veltetec.mel.R;

import java.util.ArrayList;

import evvero.mobile.core.Action1;
import evvero.mobile.core.MathTools;
import evvero.mobile.core.PointF64;
import evvero.mobile.gis.GeoPoint;
import evvero.mobile.gis.maps.PinMapLayerBase;

public class JourneyPlannerLayerBaloon extends PinMapLayerBase
{
    /**
     * Drawing state for one line of the selected route: its stroke paint, a Path rebuilt on every
     * update, and preallocated PointF64 objects, one per geographic point, reused across updates.
     * firstPoint and lastPoint are the line's first and last projected pixels, used to join
     * neighbouring lines.
     */
    private class PathInfo
    {
        public int color;
        public Paint paintStroke;
        public Path path;

        /**
         * Number of points added to path since the last reset(); it is also the index of the next
         * reusable entry in pathPoints.
         */
        public int pathCount = 0;
        public PointF64 firstPoint = null;
        public PointF64 lastPoint = null;

        public ArrayList<PointF64> pathPoints = new ArrayList<PointF64>();

        public PathInfo(int theColor)
        {
            color = theColor;
            // Keeps the line's RGB but replaces its alpha with LINE_ALPHA_CHANNEL, so any alpha
            // passed in theColor is dropped.
            color = Color.argb(JourneyPlannerManager.LINE_ALPHA_CHANNEL, Color.red(color), Color.green(color), Color.blue(color)); // apply alpha
            paintStroke = new Paint();
            paintStroke.setFilterBitmap(false);
            paintStroke.setDither(false);
            paintStroke.setAntiAlias(false);
            paintStroke.setColor(color);
            paintStroke.setStrokeWidth(10.0f);
            paintStroke.setStyle(Paint.Style.STROKE);

            path = new Path();
        }

        /**
         * Empties the path and the endpoints but keeps pathPoints, so the same objects are
         * refilled by the next onUpdate().
         */
        public void reset()
        {
            path.reset();

            pathCount = 0;

            firstPoint = null;
            lastPoint = null;
        }
    }

    /**
     * Pairs one entry of JourneyPlannerManager.drivingCarParks with its marker view; index is the
     * entry's position in that list and also picks the marker's letter.
     */
    private class CarparkData
    {
        public JourneyPlannerService.CarParkInfo cpInfo;

        /**
         * Pixel position from the latest onUpdate(); null until then.
         */
        public PointF64 position;

        public int index;

        public JourneyPlannerCarparkView avatar;
    }

    private Resources res;
    private ArrayList<PathInfo> pathInfoList = new ArrayList<PathInfo>();
    /**
     * Pixel positions of the selected route's navigation steps, one per entry of routeInfoList and
     * in the same order, which onDraw() relies on to pick each step's icon.
     */
    private ArrayList<PointF64> pointPoints = new ArrayList<PointF64>();
    private ArrayList<CarparkData> carparkList = new ArrayList<CarparkData>();

    /**
     * Most recently projected path point. After onUpdate() it is the last point of the last line
     * that had points and becomes lastPoint; it keeps its value between calls.
     */
    PointF64 pt;

    /**
     * Pixel start of the first line and end of the last line, the targets of the dashed links from
     * the start and end pins.
     */
    private PointF64 firstPoint;
    private PointF64 lastPoint;

    /**
     * Pixel positions of the start and end pins from startEndList, each shifted right by
     * endPointTranslateSize.
     */
    private PointF64 startPoint;
    private PointF64 endPoint;

    private Paint paintStroke;
    private Paint paintDottedLine;
    private Paint paintOverlay;

    /**
     * Ring radii in pixels for the selected location; initialize() replaces them with 20 dp and
     * 20.3 dp when given an Activity.
     */
    private int redRadius = 20;
    private int whiteRadius = 25;

    private Paint paintSelectedNodeRed;
    private Paint paintSelectedNodeWhite;
    private Paint paintSelectedNodeBlue;

    private Bitmap bmpStart;
    private Bitmap bmpEnd;
    private Bitmap bmpPoint;
    private Bitmap bmpBus;

    private Bitmap bmpMrtCc;
    private Bitmap bmpMrtEw;
    private Bitmap bmpMrtNe;
    private Bitmap bmpMrtNs;
    private Bitmap bmpLrt;

    /**
     * pointSize and imageSize stay 0 unless initialize() receives an Activity; they are the pixel
     * edges of the step dot and of the bus and train icons.
     */
    private int pointSize;
    private int imageSize;
    private float textSizePixel;

    /**
     * Up-left shift applied to bus and train step positions in onUpdate().
     */
    private int imageTranslateSizeX;
    private int imageTranslateSizeY;

    /**
     * Upward shift of car park markers; 0 dp when initialize() gets an Activity.
     */
    private int carparkTranslateSize;

    private int endPointTranslateSize;

    /**
     * Pixel centre of the selected-location rings, computed by every onUpdate() from the two
     * doubles below, which start at 0.
     */
    private PointF64 selectedIndexPoint;
    private double selectedLatitude;
    private double selectedLongitude;
    /**
     * Takes longitude first, then latitude; the new location is projected on the next onUpdate().
     */
    public void setSelectedPointLocation(double longitude, double latitude)
    {
        selectedLongitude = longitude;
        selectedLatitude = latitude;
    }

    /**
     * Travel mode, compared with "bustrain" in initialize(), onUpdate() and onDraw(), so it must
     * be set to a non-null value before initialize().
     */
    public String method;
    public ArrayList<JourneyPlannerService.RouteInfo> routeList;
    public ArrayList<JourneyPlannerService.EndPoint> startEndList;
    public ArrayList<JourneyPlannerService.RouteNavigation> routeNavigationList;
    /**
     * Index into routeList and routeNavigationList of the route that is drawn; pathInfoList is
     * built for it in initialize(), so changing it needs another initialize().
     */
    public int selectedRouteIndex = 0;
    public int selectedIndex = 0;

    /**
     * Navigation steps of the selected route, taken in onUpdate() and read by position in
     * onDraw().
     */
    private ArrayList<JourneyPlannerService.NavigationInfo> routeInfoList;

    /**
     * When true, onDraw() first washes the whole canvas with half-transparent white.
     */
    public boolean isUsingOverlay = true;

    /**
     * Creates the paints that do not depend on screen density; bitmaps, sizes and car park views
     * are left to initialize().
     */
    public JourneyPlannerLayerBaloon(Context context)
    {
        super(context);

        // Default line paint; onDraw() also passes it to every drawBitmap call.
        paintStroke = new Paint();
        paintStroke.setFilterBitmap(false);
        paintStroke.setDither(false);
        paintStroke.setAntiAlias(false);
        paintStroke.setColor(JourneyPlannerManager.LINE_COLOR_DEFAULT);
        paintStroke.setStrokeWidth(10.0f);
        paintStroke.setStyle(Paint.Style.STROKE);

        setUpLinePaints();

        paintSelectedNodeRed = new Paint();
        paintSelectedNodeRed.setFilterBitmap(false);
        paintSelectedNodeRed.setDither(false);
        paintSelectedNodeRed.setAntiAlias(true);
        paintSelectedNodeRed.setColor(Color.RED);
        paintSelectedNodeRed.setStrokeWidth(4.0f);
        paintSelectedNodeRed.setStyle(Paint.Style.STROKE);

        paintSelectedNodeWhite = new Paint();
        paintSelectedNodeWhite.setFilterBitmap(false);
        paintSelectedNodeWhite.setDither(false);
        paintSelectedNodeWhite.setAntiAlias(false);
        paintSelectedNodeWhite.setColor(Color.WHITE);
        paintSelectedNodeWhite.setStrokeWidth(1.0f);
        paintSelectedNodeWhite.setStyle(Paint.Style.STROKE);

        paintSelectedNodeBlue = new Paint();
        paintSelectedNodeBlue.setFilterBitmap(false);
        paintSelectedNodeBlue.setDither(false);
        paintSelectedNodeBlue.setAntiAlias(false);
        paintSelectedNodeBlue.setColor(Color.BLUE);
        paintSelectedNodeBlue.setAlpha(55);
        paintSelectedNodeBlue.setStyle(Paint.Style.FILL);

        this.setWillNotDraw(false); // need this for onDraw to get called

        avatarVisible(false);
    }

    /** The dotted connector and overlay paints, made in the constructor and again by initialize(). */
    private void setUpLinePaints()
    {
        paintDottedLine = new Paint();
        paintDottedLine.setFilterBitmap(false);
        paintDottedLine.setDither(false);
        paintDottedLine.setAntiAlias(false);
        paintDottedLine.setColor(JourneyPlannerManager.LINE_COLOR_WALK);
        paintDottedLine.setStrokeWidth(10.0f);
        paintDottedLine.setPathEffect(new DashPathEffect(new float[] {12f, 8f}, 0));
        paintDottedLine.setStyle(Paint.Style.STROKE);

        paintOverlay = new Paint();
        paintOverlay.setFilterBitmap(false);
        paintOverlay.setDither(false);
        paintOverlay.setAntiAlias(false);
        // Alpha 127 of 255 makes this fill roughly half-transparent white over the map.
        paintOverlay.setColor(Color.argb(127, 255, 255, 255));
        paintOverlay.setStrokeWidth(5.0f);
        paintOverlay.setPathEffect(new DashPathEffect(new float[] {15f, 5f, 8f, 5f}, 0));
        paintOverlay.setStyle(Paint.Style.FILL);
    }

    /**
     * Loads density-scaled bitmaps, creates one PathInfo per line of the selected route and
     * rebuilds the car park markers. It calls method.equals, so method must be set, and it has to
     * run again after destroy() or after the selected route changes.
     */
    public void initialize(Context context)
    {
        res = getResources();

        // destroy() resets these two paints, so they are set up again.
        setUpLinePaints();

        // Pixel edge of the start and end pins; 35 is used as raw pixels when the context is not
        // an Activity.
        int pinSize = 35;

        boolean isMobile = false;

        if(context instanceof Activity)
        {
            isMobile = true;
            pointSize = MathTools.dpToPixel(15, (Activity)context);
            imageSize = MathTools.dpToPixel(20, (Activity)context);
            pinSize = MathTools.dpToPixel(35, (Activity)context);
        }

        // Each decoded bitmap is scaled to a square, e.g. a pinSize of 70 px makes both pins 70 ×
        // 70.
        bmpStart = BitmapFactory.decodeResource(res, R.drawable.pin_jp_start_big);
        bmpStart = getResizedBitmap(bmpStart, pinSize, pinSize);
        bmpEnd = BitmapFactory.decodeResource(res, R.drawable.pin_jp_end_big);
        bmpEnd = getResizedBitmap(bmpEnd, pinSize, pinSize);
        bmpPoint = BitmapFactory.decodeResource(res, R.drawable.ic_journey_planner_circle_white);
        bmpPoint = getResizedBitmap(bmpPoint, pointSize, pointSize);

        // The bus icon is loaded only for bus-and-train trips; onDraw() checks it for null before
        // drawing it.
        if(method.equals("bustrain"))
        {
            bmpBus = BitmapFactory.decodeResource(res, R.drawable.ic_bus);
            bmpBus = getResizedBitmap(bmpBus, imageSize, imageSize);
        }

        pathInfoList.clear();

        // Only the point counts matter here: one empty PointF64 per geographic point, so
        // onUpdate() can fill them without allocating. Lines of 5 and 3 points give two PathInfo
        // entries with 5 and 3 slots.
        if(routeList != null && routeList.size() > selectedRouteIndex)
        {
            JourneyPlannerService.RouteInfo selectedRouteInfo = routeList.get(selectedRouteIndex);

            lineIndex = 0;

            for(JourneyPlannerService.LineInfo lineInfo : selectedRouteInfo.lines)
            {
                PathInfo pathInfo = new PathInfo(lineInfo.color);

                for(GeoPoint pt : lineInfo.points)
                {
                    pathInfo.pathPoints.add(new PointF64());
                }

                pathInfoList.add(pathInfo);
            }
        }

        // Marker edge is 32 raw pixels, or 32 dp on an Activity.
        float carparkAvatarSize = 32;

        if(isMobile)
        {
            Activity activity = (Activity)context;
            carparkAvatarSize = MathTools.dpToPixel(carparkAvatarSize, activity);
        }

        // Markers of an earlier initialize() are removed, so each car park has one marker.
        for(CarparkData cpData : carparkList)
        {
            this.removeView(cpData.avatar);
        }
        carparkList.clear();

        if(JourneyPlannerManager.drivingCarParks != null && JourneyPlannerManager.drivingCarParks.size() > 0)
        {
            int carparkIndex = 0;

            for(JourneyPlannerService.CarParkInfo cpInfo : JourneyPlannerManager.drivingCarParks)
            {
                CarparkData cpData = new CarparkData();
                cpData.cpInfo = cpInfo;

                cpData.avatar = new JourneyPlannerCarparkView(context);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int)carparkAvatarSize, (int)carparkAvatarSize);
                cpData.avatar.setLayoutParams(layoutParams);
                // The letter comes from the index: 0 gives 'A', 1 gives 'B', and so on.
                cpData.avatar.setText(String.valueOf((char)(carparkIndex + 65)));
                cpData.avatar.index = carparkIndex;

                this.addView(cpData.avatar);

                // The tap is resolved through the view's own index, so the callback receives the
                // car park's position in drivingCarParks.
                cpData.avatar.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        JourneyPlannerCarparkView cpView = (JourneyPlannerCarparkView)v;
                        onCarparkSelected(cpView.index);
                    }
                });

                cpData.index = carparkIndex;

                carparkList.add(cpData);

                carparkIndex++;
            }
        }

        // These offsets and radii keep their defaults (0, or 20 and 25 px) unless the context is
        // an Activity.
        if(isMobile)
        {
            Activity activity = (Activity)context;
            carparkTranslateSize = MathTools.dpToPixel(0, activity);
            endPointTranslateSize = MathTools.dpToPixel(5, activity);

            imageTranslateSizeX = MathTools.dpToPixel(3.4f, activity);
            imageTranslateSizeY = MathTools.dpToPixel(4.2f, activity);

            redRadius = MathTools.dpToPixel(20, activity);
            whiteRadius = MathTools.dpToPixel(20.3f, activity);
        }
    }

    /**
     * Recomputes every pixel position from the current map view and then requests a redraw;
     * without a mapView nothing changes and no redraw is requested.
     */
    @Override
    protected void onUpdate()
    {
        super.onUpdate();

        if(mapView == null) return;

        // pointPoints is rebuilt on each call, while path points reuse the objects allocated in
        // initialize().
        pointPoints.clear();

        if(routeList != null && routeList.size() > selectedRouteIndex)
        {
            JourneyPlannerService.RouteInfo selectedRouteInfo = routeList.get(selectedRouteIndex);

            lineIndex = 0;

            for(JourneyPlannerService.LineInfo lineInfo : selectedRouteInfo.lines)
            {
                // Lines beyond the PathInfo list built by initialize() are skipped, but lineIndex
                // still advances so later lines stay matched to their entries.
                if(pathInfoList.size() <= lineIndex)
                {
                    lineIndex++;
                    continue;
                }

                PathInfo pathInfo = pathInfoList.get(lineIndex);

                if(pathInfo == null)
                {
                    lineIndex++;
                    continue;
                }

                pathInfo.reset();

                // pathPoints.get(pathCount) relies on the line having no more points than when
                // initialize() sized pathPoints.
                for(GeoPoint pt : lineInfo.points)
                {
                    this.pt = pathInfo.pathPoints.get(pathInfo.pathCount);
                    this.pt.x = pt.longitude;
                    this.pt.y = pt.latitude;
                    // The projected point becomes the path's moveTo for the first point and a
                    // lineTo for each later one.
                    this.pt = mapView.geoToPixelX(this.pt);

                    if(pathInfo.pathCount == 0)
                    {
                        pathInfo.path.moveTo((float)this.pt.x, (float)this.pt.y);
                        pathInfo.firstPoint = this.pt;
                    }
                    else
                    {
                        pathInfo.path.lineTo((float)this.pt.x, (float)this.pt.y);
                    }

                    if(lineIndex == 0 && pathInfo.pathCount == 0)
                    {
                        firstPoint = this.pt;
                    }

                    pathInfo.lastPoint = this.pt;

                    pathInfo.pathCount++;
                }

                lineIndex++;
            }

            // This pt is the field, not the loop variable, so lastPoint becomes the last projected
            // point of the last line that had any.
            if(pt != null)
            {
                lastPoint = pt; // last point
            }
        }

        // Entry 0 is the start and entry 1 the end; with fewer than two entries both pins keep
        // their earlier values, or stay null.
        if(startEndList != null && startEndList.size() > 1)
        {
            int startIndex = 0;
            JourneyPlannerService.EndPoint startPoint = startEndList.get(startIndex);
            this.startPoint = mapView.geoToPixel(startPoint.longitude, startPoint.latitude);
            this.startPoint.x += endPointTranslateSize;

            int endIndex = 1;
            JourneyPlannerService.EndPoint endPoint = startEndList.get(endIndex);
            this.endPoint = mapView.geoToPixel(endPoint.longitude, endPoint.latitude);
            this.endPoint.x += endPointTranslateSize;
        }

        if(routeNavigationList != null && routeNavigationList.size() > selectedRouteIndex)
        {
            JourneyPlannerService.RouteNavigation selectedRouteNavigation = routeNavigationList.get(selectedRouteIndex);

            routeInfoList = selectedRouteNavigation.navigationList;

            // Each step adds exactly one point in either branch, so index i of pointPoints matches
            // index i of routeInfoList in onDraw().
            for(JourneyPlannerService.NavigationInfo navInfo : routeInfoList)
            {
                PointF64 pt = mapView.geoToPixel(navInfo.longitude, navInfo.latitude);

                if(method.equals("bustrain"))
                {
                    // Bus and train points move up and left by the translate sizes; with the 7.5
                    // dp half-dot offset used in onDraw(), a 20 dp icon lands about 10.9 dp left
                    // and 11.7 dp above the step, close to centred.
                    if(navInfo.vehicleType != null && (navInfo.vehicleType.equals("bus") || navInfo.vehicleType.equals("train")))
                    {
                        pt.x -= imageTranslateSizeX;
                        pt.y -= imageTranslateSizeY;
                    }
                    pointPoints.add(pt);

                    // Each line icon is decoded once and kept until destroy(). "CG" shares the
                    // east–west icon. Any other service name uses the LRT icon, and a train without
                    // a service name loads none.
                    if(navInfo.vehicleType != null && navInfo.vehicleType.equals("train") && navInfo.serviceName != null)
                    {
                        if(navInfo.serviceName.equals("CC"))
                        {
                            if(bmpMrtCc == null)
                            {
                                bmpMrtCc = BitmapFactory.decodeResource(res, R.drawable.ic_mrt_center_line);
                                bmpMrtCc = getResizedBitmap(bmpMrtCc, imageSize, imageSize);
                            }
                        }
                        else if(navInfo.serviceName.equals("EW"))
                        {
                            if(bmpMrtEw == null)
                            {
                                bmpMrtEw = BitmapFactory.decodeResource(res, R.drawable.ic_mrt_east_west_line);
                                bmpMrtEw = getResizedBitmap(bmpMrtEw, imageSize, imageSize);
                            }
                        }
                        else if(navInfo.serviceName.equals("CG"))
                        {
                            if(bmpMrtEw == null)
                            {
                                bmpMrtEw = BitmapFactory.decodeResource(res, R.drawable.ic_mrt_east_west_line);
                                bmpMrtEw = getResizedBitmap(bmpMrtEw, imageSize, imageSize);
                            }
                        }
                        else if(navInfo.serviceName.equals("NE"))
                        {
                            if(bmpMrtNe == null)
                            {
                                bmpMrtNe = BitmapFactory.decodeResource(res, R.drawable.ic_mrt_north_east_line);
                                bmpMrtNe = getResizedBitmap(bmpMrtNe, imageSize, imageSize);
                            }
                        }
                        else if(navInfo.serviceName.equals("NS"))
                        {
                            if(bmpMrtNs == null)
                            {
                                bmpMrtNs = BitmapFactory.decodeResource(res, R.drawable.ic_mrt_north_south_line);
                                bmpMrtNs = getResizedBitmap(bmpMrtNs, imageSize, imageSize);
                            }
                        }
                        else
                        {
                            if(bmpLrt == null)
                            {
                                bmpLrt = BitmapFactory.decodeResource(res, R.drawable.ic_lrt);
                                bmpLrt = getResizedBitmap(bmpLrt, imageSize, imageSize);
                            }
                        }
                    }
                }
                else
                {
                    pointPoints.add(pt);
                }
            }
        }

        // Each marker is centred on its car park and laid out directly. For a 32 px marker at
        // pixel (100, 200) with no translate, left is 84, top 184, right 116 and bottom 216.
        if(carparkList != null)
        {
            for(CarparkData cpData : carparkList)
            {
                PointF64 pt = mapView.geoToPixel(cpData.cpInfo.longitude, cpData.cpInfo.latitude);
                cpData.position = pt;

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)cpData.avatar.getLayoutParams();

                int left = (int)(cpData.position.x) - layoutParams.width / 2;
                int top = (int)(cpData.position.y) - layoutParams.height / 2 - carparkTranslateSize;
                int right = left + layoutParams.width;
                int bottom = top + layoutParams.height - carparkTranslateSize;

                // The margins store the same left and top that the layout() call below uses.
                layoutParams.leftMargin = (int)(cpData.position.x) - layoutParams.width / 2;
                layoutParams.topMargin = (int)(cpData.position.y) - layoutParams.height / 2 - carparkTranslateSize;
                layoutParams.rightMargin = layoutParams.leftMargin + layoutParams.width;
                layoutParams.bottomMargin = layoutParams.topMargin + layoutParams.height - carparkTranslateSize;

                cpData.avatar.layout(left, top, right, bottom);
            }
        }

        // With no location set, both doubles are 0 and that coordinate is projected.
        selectedIndexPoint = mapView.geoToPixel(selectedLongitude, selectedLatitude);

        invalidate();
    }

    /**
     * Current line position, shared by the loops in initialize() and onUpdate() and reset to 0
     * before each use.
     */
    int lineIndex = 0;
    int spareIndex = 0;
    /**
     * Paints in layers, from the overlay wash through route lines, connectors, step icons and the
     * selected rings up to the pins on top. It reads bmpPoint without a null check, so
     * initialize() must have run since the last destroy().
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if(isUsingOverlay)
        {
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paintOverlay);
        }

        PathInfo lastPathInfo = null;

        for(PathInfo pathInfo : pathInfoList)
        {
            canvas.drawPath(pathInfo.path, pathInfo.paintStroke);

            // Consecutive lines are joined by a dashed segment from the end of one to the start of
            // the next.
            if(lastPathInfo != null && lastPathInfo.lastPoint != null && pathInfo.firstPoint != null)
            {
                canvas.drawLine((float)lastPathInfo.lastPoint.x, (float)lastPathInfo.lastPoint.y, (float)pathInfo.firstPoint.x, (float)pathInfo.firstPoint.y, paintDottedLine);
            }

            lastPathInfo = pathInfo;
        }

        // Dashed links also join the start pin to the route's first point and the end pin to its
        // last point.
        if(startPoint != null && firstPoint != null)
        {
            canvas.drawLine((float)startPoint.x, (float)startPoint.y, (float)firstPoint.x, (float)firstPoint.y, paintDottedLine);
        }
        if(endPoint != null && lastPoint != null)
        {
            canvas.drawLine((float)endPoint.x, (float)endPoint.y, (float)lastPoint.x, (float)lastPoint.y, paintDottedLine);
        }

        // Every step icon is offset by half the dot's size, whichever bitmap is drawn.
        float imageDiffX = bmpPoint.getWidth()/2f;
        float imageDiffY = bmpPoint.getHeight()/2f;

        int pointIndex = 0;
        for(PointF64 pt : pointPoints)
        {
            // The size check keeps the index inside routeInfoList; steps are matched to points by
            // position.
            if(method.equals("bustrain") && routeInfoList.size() > pointIndex)
            {
                imageDiffX = bmpPoint.getWidth()/2f;
                imageDiffY = bmpPoint.getHeight()/2f;

                JourneyPlannerService.NavigationInfo navInfo = routeInfoList.get(pointIndex);

                // A walking first step draws nothing at its point.
                if(pointIndex == 0 && navInfo.vehicleType != null && navInfo.vehicleType.equals("walking"))
                {
                }
                else if(navInfo.vehicleType != null && navInfo.vehicleType.equals("bus") && bmpBus != null)
                {
                    canvas.drawBitmap(bmpBus, (float)pt.x - imageDiffX, (float)pt.y - imageDiffY, paintStroke);
                }
                else if(navInfo.vehicleType != null && navInfo.vehicleType.equals("train"))
                {
                    if(navInfo.serviceName != null)
                    {
                        if(navInfo.serviceName.equals("CC") && bmpMrtCc != null)
                        {
                            canvas.drawBitmap(bmpMrtCc, (float)pt.x - imageDiffX, (float)pt.y - imageDiffY, paintStroke);
                        }
                        else if(navInfo.serviceName.equals("EW") && bmpMrtEw != null)
                        {
                            canvas.drawBitmap(bmpMrtEw, (float)pt.x - imageDiffX, (float)pt.y - imageDiffY, paintStroke);
                        }
                        else if(navInfo.serviceName.equals("CG") && bmpMrtEw != null)
                        {
                            canvas.drawBitmap(bmpMrtEw, (float)pt.x - imageDiffX, (float)pt.y - imageDiffY, paintStroke);
                        }
                        else if(navInfo.serviceName.equals("NE") && bmpMrtNe != null)
                        {
                            canvas.drawBitmap(bmpMrtNe, (float)pt.x - imageDiffX, (float)pt.y - imageDiffY, paintStroke);
                        }
                        else if(navInfo.serviceName.equals("NS") && bmpMrtNs != null)
                        {
                            canvas.drawBitmap(bmpMrtNs, (float)pt.x - imageDiffX, (float)pt.y - imageDiffY, paintStroke);
                        }
                        else
                        {
                            if(bmpLrt != null)
                            {
                                canvas.drawBitmap(bmpLrt, (float)pt.x - imageDiffX, (float)pt.y - imageDiffY, paintStroke);
                            }
                            else
                            {
                                canvas.drawBitmap(bmpPoint, (float)pt.x - imageDiffX, (float)pt.y - imageDiffY, paintStroke);
                            }
                        }
                    }
                    else
                    {
                        // A train with no service name gets the LRT icon only if another step
                        // already loaded it, and the dot otherwise.
                        if(bmpLrt != null)
                        {
                            canvas.drawBitmap(bmpLrt, (float)pt.x - imageDiffX, (float)pt.y - imageDiffY, paintStroke);
                        }
                        else
                        {
                            canvas.drawBitmap(bmpPoint, (float)pt.x - imageDiffX, (float)pt.y - imageDiffY, paintStroke);
                        }
                    }
                }
                else
                {
                    canvas.drawBitmap(bmpPoint, (float)pt.x - imageDiffX, (float)pt.y - imageDiffY, paintStroke);
                }
            }
            else
            {
                canvas.drawBitmap(bmpPoint, (float)pt.x - imageDiffX, (float)pt.y - imageDiffY, paintStroke);
            }
            pointIndex++;
        }

        // A translucent blue disc, then a 4 px red ring, then a 1 px white ring, all on the same
        // centre.
        if(selectedIndexPoint != null)
        {
            canvas.drawCircle((float)selectedIndexPoint.x, (float)selectedIndexPoint.y, whiteRadius, paintSelectedNodeBlue);
            canvas.drawCircle((float)selectedIndexPoint.x, (float)selectedIndexPoint.y, redRadius, paintSelectedNodeRed);
            canvas.drawCircle((float)selectedIndexPoint.x, (float)selectedIndexPoint.y, whiteRadius, paintSelectedNodeWhite);
        }

        // Pins are anchored at their bottom centre: the x offset is half the width and the y
        // offset the full height, so the bitmap's bottom-edge midpoint sits on the point.
        if(startPoint != null)
        {
            imageDiffX = bmpStart.getWidth()/2f;
            imageDiffY = bmpStart.getHeight();
            canvas.drawBitmap(bmpStart, (float)startPoint.x - imageDiffX, (float)startPoint.y - imageDiffY, paintStroke);
        }
        if(endPoint != null)
        {
            imageDiffX = bmpEnd.getWidth()/2f;
            imageDiffY = bmpEnd.getHeight();
            canvas.drawBitmap(bmpEnd, (float)endPoint.x - imageDiffX, (float)endPoint.y - imageDiffY, paintStroke);
        }
    }

    /**
     * Releases the bitmaps and clears the drawn lines and points; the two connector paints are
     * reset, which is why initialize() recreates them. Car park views and the pixel fields are
     * left in place.
     */
    public void destroy()
    {
        pathInfoList.clear();

        if (paintDottedLine != null) {
            paintDottedLine.reset();
        }

        if (paintOverlay != null) {
            paintOverlay.reset();
        }

        // Each bitmap is recycled and nulled, so onUpdate() decodes the line icons again when they
        // are next needed.
        if (bmpStart != null) {
            bmpStart.recycle();
            bmpStart = null;
        }

        if (bmpEnd != null) {
            bmpEnd.recycle();
            bmpEnd = null;
        }

        if (bmpPoint != null) {
            bmpPoint.recycle();
            bmpPoint = null;
        }

        if (bmpBus != null) {
            bmpBus.recycle();
            bmpBus = null;
        }

        if (bmpMrtCc != null) {
            bmpMrtCc.recycle();
            bmpMrtCc = null;
        }

        if (bmpMrtEw != null) {
            bmpMrtEw.recycle();
            bmpMrtEw = null;
        }

        if (bmpMrtNe != null) {
            bmpMrtNe.recycle();
            bmpMrtNe = null;
        }

        if (bmpMrtNs != null) {
            bmpMrtNs.recycle();
            bmpMrtNs = null;
        }

        if (bmpLrt != null) {
            bmpLrt.recycle();
            bmpLrt = null;
        }

        pointPoints.clear();
    }

    /**
     * Scales bm by separate x and y factors to newWidth by newHeight without filtering; the height
     * parameter comes first. A 70 × 70 source sized to 35 gets factors 0.5 and 0.5.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth)
    {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float)newWidth) / width;
        float scaleHeight = ((float)newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // The scaled bitmap is returned as a new object; the source bitmap is not recycled here.
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    // callback
    private Action1<Integer> onCarparkSelectedCallback;
    /**
     * Registers the receiver of car park taps; a later call replaces the earlier one.
     */
    public void setOnCarparkSelectedCallback(Action1<Integer> listener)
    {
        onCarparkSelectedCallback = listener;
    }

    /**
     * Forwards a tapped marker's index; with no callback set, the tap is ignored.
     */
    protected void onCarparkSelected(int index)
    {
        if(onCarparkSelectedCallback != null)
        {
            onCarparkSelectedCallback.doProcess(index);
        }
    }
}
