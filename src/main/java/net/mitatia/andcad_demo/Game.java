/*
 * Turns touch positions into drawing points for the shape tools of a CAD drawing view, and adds
 * each finished shape to the drawing. Each tool keeps its progress in the integer mode.
 * Subtracting the tool's base value (309, 311, 313 or 319) gives the slot in pointXs/pointYs that
 * the current tap fills. Handlers that leave mode alone only rewrite the pending slots and the
 * status text as a preview. Their committing counterparts advance mode, and after the last point
 * they build a Shape, add it to drawing, record it in history, clear the pending points and return
 * mode to the tool's first step. Most handlers map screen coordinates through zoom and viewport,
 * then try snapPoint, appendPointOffset and the snapAngle distance lock in turn.
 */
package net.mitatia.andcad_demo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.mitatia.math.Geometry;
import net.mitatia.math.Measures;

/**
 * A SurfaceView that serves as its own SurfaceHolder.Callback. All touch handlers share the fields
 * below, so the pending points of the current tool live in the single pointXs/pointYs pair and one
 * handler's writes are seen by the next.
 */
public class Game extends SurfaceView
        implements SurfaceHolder.Callback {

    private boolean mousePress;
    private int activePointer;
    // X and Y coordinates of the points of the shape being placed.
    private float[] pointXs;
    /**
     * Parallel to pointXs. For the star handlers both must hold at least 2 * polygonSides + 1
     * entries: slot 0 is the center and slots 1 to 2 * polygonSides are the outline, so 5 sides
     * need 11 slots. Fewer slots throw inside the handlers, and the catch then selects the error
     * tool.
     */
    private float[] pointYs;
    private int[] pointFlags;
    // End point of the last committed arc.
    private float anchorX;
    private float anchorY;
    /**
     * Set to true only when onArcEndTouch commits an arc. anchorX and anchorY hold a point only
     * after that has happened.
     */
    private boolean anchorSet;
    private int copyCount;
    private int snapSize;
    private float[] dragOffset;
    /**
     * Gets one EditAction for each committed shape, built with the index of the last entry in
     * drawing.shapes. Objects.requireNonNull makes a null history throw at the record call.
     */
    UndoHistory history;
    private int backgroundColor;
    private SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    ShapeCollection drawing;
    // The shape currently being placed before it is committed.
    private Shape pendingPoint;
    private boolean dragging;
    private Selection selection;
    ProgressDialog progressDialog;
    String label;
    Bitmap background;
    private Bitmap buttonBitmap;
    private Bitmap backBuffer;
    private boolean isDrawing;
    protected float viewWidth;
    private boolean scaleText;
    /**
     * Emptied after every committing tap that completes without an exception.
     */
    private String commandText;
    /** When above zero, a new point is placed at this distance from its reference point. */
    private float snapAngle;
    /**
     * The handlers use snapAngle as a length: a locked point keeps its direction from the
     * reference point but is moved to this distance. onArcEndTouch sets it back to 0 after each
     * tap, so there the lock affects one point only.
     */
    private float[] lastPoint;
    private float presetRadius;
    /**
     * Side count for the polygon and star tools. The angle step between vertices is 360 /
     * polygonSides, for example 72 degrees for 5 sides. The star outline stores two points per
     * side.
     */
    int polygonSides;
    private boolean autoBreak;
    private int polySidesMax;
    private int currentStep;
    private boolean blankTap;
    private boolean dimOrientation;
    private float mouseRawX;
    private float mouseRawY;
    private TextView distanceLabel;
    protected float viewHeight;
    protected boolean drawn;
    protected TouchTracker touchTracker;
    public int[][] gridCells;
    /**
     * Current tool step. The handlers use 309 to 310 for center-and-radius circles, 311 to 312 for
     * two-point circles, 313 to 315 for three-point arcs and 319 to 321 for stars, and
     * onPointTouch sets it to 1. Each commit resets mode to the first value of its range.
     */
    public int mode;
    public DrawThread renderThread;
    public float gridSize;
    public String statusText;
    /**
     * Passed to selectTool whenever a handler catches an exception, such as a slot index past the
     * end of pointXs or a null history.
     */
    public int errorMessageId;
    /**
     * Tool selected once a single point has been placed by onPointTouch.
     */
    public int defaultMsgId;
    public int toolId;
    public LayerTable layers;
    public SurfaceHolder holder;
    private Bitmap canvasBitmap;
    private int decimalPlaces;
    private Paint paint;
    /** Boundary for the current view. */
    Rect viewport;
    /** Current zoom factor. */
    float zoom;
    private float[] anchorPoint;
    private PointF dragStart;
    private PointF endPoint;
    private PointF touchPoint;
    Point origin;
    /**
     * Multiplies drawing distances before the circle and arc handlers show them in the status
     * text. The star handlers show their distances without this factor.
     */
    float unitScale;
    List listeners = new ArrayList<>();
    Context context;
    private String lastCommand;

    public Game(Context context) {
        this(context, null, 0);
    }

    public Game(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Default command for this constructor. It is assigned together with context before
        // initView runs, so both are already set when initView is called.
        this.lastCommand = "~";
        initView();
    }

    public Game(Context context, String lastCommand) {
        // The extra byte only selects the private constructor below. Like the one-argument form,
        // that constructor passes null attributes and style 0 to the superclass.
        this(context, lastCommand, (byte) 0);
    }

    // The byte parameter only tells this constructor apart from the public one.
    private Game(Context context, String lastCommand, byte marker) {
        super(context, null, 0);
        this.context = context;
        this.lastCommand = lastCommand;
        initView();
    }

    /**
     * Adds a regular polygon centered on pointXs[0], with vertices at the distance from the center
     * to (x, y). x and y are used as given, with no zoom or viewport mapping, so they must already
     * be in drawing coordinates. Vertex i sits at angle a1 + (i + 1) * a2, which puts the last
     * vertex on the touch direction: with 4 sides and a1 = 0 the vertices lie at 90, 180, 270 and
     * 360 degrees.
     */
    private void addPolygon(float x, float y) {
        float x2, y2;

        // Determine the angle from center to the touch point.
        float a1 = Geometry.angleDegrees(pointXs[0], pointYs[0], x, y);
        // Find the degrees per side of a polygon
        float a2 = 360.0F / polygonSides;
        // The distance is radius of the polygon
        float h = Geometry.distance(pointXs[0], pointYs[0], x, y);
        // One slot per side, and the loop below fills every slot.
        float[] pointArrayX = new float[polygonSides];
        float[] pointArrayY = new float[polygonSides];
        for (int i = 0; i < polygonSides; i++) {
            x2 = pointXs[0] + Geometry.xOffset(h, (i + 1) * a2 + a1);
            y2 = pointYs[0] + Geometry.yOffset(h, (i + 1) * a2 + a1);
            pointArrayX[i] = x2;
            pointArrayY[i] = y2;
        }
        Shape s = new Shape(layers.currentLayer,
                polygonSides,
                pointArrayX,
                pointArrayY,
                null,
                true);

        drawing.addShape(s);
    }

    /**
     * Handles a tap for the polygon states 319 to 321 without changing mode. An unsnapped point is
     * used as it is rather than passed through appendPointOffset. Points are added with
     * appendPoint, except in state 321, which overwrites the even slots directly.
     */
    private void onPolygonTouch(float x, float y) {
        float x2, y2, alpha1, alpha2, x22, y22, radius1;

        try {
            // Maps screen to drawing coordinates: with zoom 2 and viewport.left 100, a touch at x
            // = 50 becomes 100 + 50 / 2 = 125.
            x22 = viewport.left + x / zoom;
            y22 = y / zoom + viewport.top;

            // Slot for this tap: 0 for the center in state 319, 1 for the outer point in 320, 2
            // for the inner point in 321.
            int index = mode - 319;
            float[] a;
            if (index > 0) {
                a = snapPoint(x22,
                        y22,
                        pointXs[index - 1],
                        pointYs[index - 1]);
            } else {
                // There is no previous point yet, so a far-off sentinel is passed as the
                // reference.
                a = snapPoint(x22, y22, -9999999, -9999999);
            }
            // snapPoint found nothing, so the plain drawing position is used instead.
            if (a == null) {
                a = new float[2];
                a[0] = x22;
                a[1] = y22;
            }
            if (snapAngle > 0) {
                alpha1 = Geometry.angleDegrees(pointXs[0],
                        pointYs[0],
                        a[0],
                        a[1]);
                // Place the point at the fixed distance from the center
                a[0] = pointXs[0] + Geometry.xOffset(
                        snapAngle,
                        alpha1);
                a[1] = Geometry.yOffset(
                        snapAngle,
                        alpha1) + pointYs[0];
            }

            // In state 321 the tapped point only sets the inner radius and is not appended.
            if (mode == 321) {
                x22 = a[0];
                y22 = a[1];
            } else {
                // Every point in this method is appended with the same flag value, 7.
                appendPoint(a[0],
                        a[1],
                        7
                );
            }
            // State 320 appends point 1 a second time and then each remaining vertex twice. Each
            // outer vertex therefore fills a pair of entries, the same layout the star handlers
            // use.
            if (mode == 320) {
                appendPoint(pointXs[1],
                        pointYs[1],
                        7
                );

                //Determine the center angle
                alpha1 = Geometry.angleDegrees(pointXs[0], pointYs[0],
                        pointXs[1], pointYs[1]);
                //Find the degrees per side of a polygon
                alpha2 = 360.0F / polygonSides;
                //The distance is radius of the polygon
                radius1 = Geometry.distance(pointXs[0],
                        pointYs[0],
                        pointXs[1],
                        pointYs[1]);

                // Starts at 1 because vertex 0 is the tapped point itself. Vertex i lies i *
                // alpha2 degrees further round.
                for (int i = 1; i < polygonSides; i++) {
                    x2 = pointXs[0] + Geometry.xOffset(radius1, i * alpha2 + alpha1);
                    y2 = pointYs[0] + Geometry.yOffset(radius1, i * alpha2 + alpha1);

                    appendPoint(x2, y2, 7);
                    appendPoint(x2, y2, 7);

                }
            } else if (mode == 321) {
                //Find the degrees per side of a polygon
                alpha2 = 360.0F / polygonSides;
                //Determine the angle between centroid and first point
                alpha1 = alpha2 * 0.5f + Geometry.angleDegrees(
                        pointXs[0],
                        pointYs[0],
                        pointXs[1],
                        pointYs[1]);
                //The distance is radius of the polygon
                radius1 = Geometry.distance(pointXs[0],
                        pointYs[0],
                        x22,
                        y22);

                // Writes the inner points into the even slots 2, 4, up to 2 * polygonSides, each
                // half a step past its outer neighbor. With 5 sides they sit at the base angle
                // plus 36, 108, 180, 252 and 324 degrees.
                for (int i = 2, j = 0; i <= polygonSides * 2; i += 2, j++) {
                    //Calculate each point around a centroid
                    x2 = pointXs[0] + Geometry.xOffset(radius1, j * alpha2 + alpha1);
                    y2 = pointYs[0] + Geometry.yOffset(radius1, j * alpha2 + alpha1);

                    pointXs[i] = x2;
                    pointYs[i] = y2;
                }

            }
        } catch (Exception e) {
            //Usually caused by too few points
            selectTool(errorMessageId);
        }
    }

    /**
     * Star preview. It fills the slot for the current state and recomputes the outline without
     * changing mode, so repeated calls keep overwriting the same slots until onPolystarTouch
     * commits a point.
     */
    private void onStarTouch(float x, float y) {
        float x2, y2, alpha1, alpha2, radius1, X2, Y2;

        //Error will be thrown if too few points are in poly array!
        try {
            // 0 is the center, 1 the outer radius point and 2 the inner radius point.
            int index = mode - 319;
            float[] a;
            if (index > 0) {
                X2 = pointXs[index - 1];
                Y2 = pointYs[index - 1];
                a = snapPoint(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        X2,
                        Y2);
            } else {
                a = snapPoint(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        -9999999,
                        -9999999);
            }
            // Order of preference: the snap result, then the position adjusted by
            // appendPointOffset relative to the previous point, then the plain drawing position
            // when this is the first point.
            if (a != null) {
                pointXs[index] = a[0];
                pointYs[index] = a[1];
            } else if (index > 0) {
                float[] a1 = appendPointOffset(
                        x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        pointXs[index - 1],
                        pointYs[index - 1]);
                pointXs[index] = a1[0];
                pointYs[index] = a1[1];
            } else {
                pointXs[index] = x / zoom + viewport.left;
                pointYs[index] = y / zoom + viewport.top;
            }
            // Always acts on point 1, whatever the current slot, so the outer radius stays at
            // snapAngle from the center.
            if (snapAngle > 0) {
                alpha1 = Geometry.angleDegrees(pointXs[0],
                        pointYs[0],
                        pointXs[1],
                        pointYs[1]);
                // Place the point at the fixed distance from the center
                pointXs[1] = pointXs[0] + Geometry.xOffset(
                        snapAngle,
                        alpha1);
                pointYs[1] = Geometry.yOffset(
                        snapAngle,
                        alpha1) + pointYs[0];
            }

            if (index == 1) {
                //Determine the center angle
                alpha1 = Geometry.angleDegrees(
                        pointXs[0],
                        pointYs[0],
                        pointXs[1],
                        pointYs[1]);
                //Find the degrees per side of a polygon
                alpha2 = 360.0F / polygonSides;
                //The distance is radius of the polygon
                radius1 = Geometry.distance(pointXs[0],
                        pointYs[0],
                        pointXs[1],
                        pointYs[1]);

                for (int i = 1, j = 0; i <= polygonSides * 2; i += 2, j++) {
                    x2 = pointXs[0] + Geometry.xOffset(radius1, (j) * alpha2 + alpha1);
                    y2 = pointYs[0] + Geometry.yOffset(radius1, (j) * alpha2 + alpha1);
                    pointXs[i] = x2;
                    pointYs[i] = y2;
                    pointXs[i + 1] = x2;
                    pointYs[i + 1] = y2;
                }
                // The radius shown here is not multiplied by unitScale.
                String status = context.getString(R.string.SB_POLYSTAR_DIST)
                        + " "
                        + Measures.formatTwoDecimals(radius1);
                showStatus(status);
            } else if (index == 2) {
                // Find the degrees per side and radius of primary arc
                alpha2 = 360.0F / polygonSides;
                //Determine the angle between centroid and first point
                alpha1 = Geometry.angleDegrees(
                        pointXs[0],
                        pointYs[0],
                        pointXs[1],
                        pointYs[1]) + alpha2 * 0.5f;
                //The distance is radius of the polygon
                radius1 = Geometry.distance(pointXs[0],
                        pointYs[0],
                        pointXs[2],
                        pointYs[2]);

                // Only the even slots change. The outer vertices in the odd slots stay in place,
                // which gives alternating outer and inner points.
                for (int i = 2, j = 0; i <= polygonSides * 2; i += 2, j++) {
                    //Calculate each point around a centroid
                    x2 = pointXs[0] + Geometry.xOffset(radius1, j * alpha2 + alpha1);
                    y2 = pointYs[0] + Geometry.yOffset(radius1, j * alpha2 + alpha1);

                    pointXs[i] = x2;
                    pointYs[i] = y2;
                }
                String status = context.getString(R.string.SB_POLYSTAR_DIST)
                        + " "
                        + Measures.formatTwoDecimals(radius1);
                showStatus(status);
            }
        } catch (Exception e) {
            //Usually caused by too few points
            selectTool(errorMessageId);
        }
    }

    /**
     * Committing counterpart of onStarTouch. It places points the same way but advances mode on
     * every call. The second tap lays out the outer vertices. The third tap places the inner ones,
     * copies slots 1 to 2 * polygonSides into a new Shape, records it and returns to state 319.
     */
    private void onPolystarTouch(float x, float y) {

        float x2, y2, alpha1, alpha2, radius1, X2, Y2;

        //Error will be thrown if too few points are in poly array!
        try {
            int index = mode - 319;
            float[] a;
            if (index > 0) {
                X2 = pointXs[index - 1];
                Y2 = pointYs[index - 1];
                a = snapPoint(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        X2,
                        Y2);
            } else {
                a = snapPoint(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        -9999999,
                        -9999999);
            }
            if (a != null) {
                pointXs[index] = a[0];
                pointYs[index] = a[1];
            } else if (index > 0) {
                float[] a1 = appendPointOffset(
                        x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        pointXs[index - 1],
                        pointYs[index - 1]);
                pointXs[index] = a1[0];
                pointYs[index] = a1[1];
            } else {
                pointXs[index] = x / zoom + viewport.left;
                pointYs[index] = y / zoom + viewport.top;
            }
            if (snapAngle > 0) {
                alpha1 = Geometry.angleDegrees(pointXs[0],
                        pointYs[0],
                        pointXs[1],
                        pointYs[1]);
                // Place the point at the fixed distance from the center
                pointXs[1] = pointXs[0] + Geometry.xOffset(
                        snapAngle,
                        alpha1);
                pointYs[1] = Geometry.yOffset(
                        snapAngle,
                        alpha1) + pointYs[0];
            }
            // mode is advanced before the checks, so they test the state after this tap: 320 means
            // the center was just set, 321 the outer point, 322 the inner point.
            mode++;

            if (mode > 321) {
                // Find the degrees per side and radius of primary arc
                alpha2 = 360.0F / polygonSides;
                //Determine the angle between centroid and first point
                alpha1 = alpha2 * 0.5f + Geometry.angleDegrees(
                        pointXs[0],
                        pointYs[0],
                        pointXs[1],
                        pointYs[1]);
                //The distance is radius of the polygon
                radius1 = Geometry.distance(pointXs[0],
                        pointYs[0],
                        pointXs[2],
                        pointYs[2]);

                // Same inner layout as onStarTouch, using the radius from the center to the third
                // tap.
                for (int i = 2, j = 0; i <= polygonSides * 2; i += 2, j++) {
                    //Calculate each point around a centroid
                    x2 = pointXs[0] + Geometry.xOffset(radius1, j * alpha2 + alpha1);
                    y2 = pointYs[0] + Geometry.yOffset(radius1, j * alpha2 + alpha1);

                    pointXs[i] = x2;
                    pointYs[i] = y2;
                }
                // The finished star has two points per side, for example 10 points for 5 sides.
                float[] pointArrayX = new float[polygonSides * 2];
                float[] pointArrayY = new float[polygonSides * 2];
                // Trim off the 1st point (the center)
                for (int i = 0; i < polygonSides * 2; i++) {
                    pointArrayX[i] = pointXs[i + 1];
                    pointArrayY[i] = pointYs[i + 1];
                }
                Shape s = new Shape(layers.currentLayer,
                        polygonSides * 2,
                        pointArrayX,
                        pointArrayY,
                        null,
                        true);

                drawing.addShape(s);
                // Records the index of the last entry in drawing.shapes. A null history throws
                // here, and the catch selects the error tool.
                history.record(new EditAction(Objects.requireNonNull(history), drawing.shapes.size() - 1));
                clearPending();
                // Back to the first step, waiting for a new center.
                mode = 319;
                showStatus(context.getString(R.string.SB_POLYSTAR_1));
            } else if (mode > 320) {
                //Determine the center angle
                alpha1 = Geometry.angleDegrees(
                        pointXs[0],
                        pointYs[0],
                        pointXs[1],
                        pointYs[1]);
                //Find the degrees per side of a polygon
                alpha2 = 360.0F / polygonSides;
                //The distance is radius of the polygon
                radius1 = Geometry.distance(pointXs[0],
                        pointYs[0],
                        pointXs[1],
                        pointYs[1]);

                // Same outer layout as onStarTouch: each vertex goes into an odd slot and is
                // duplicated into the following even slot.
                for (int i = 1, j = 0; i <= polygonSides * 2; i += 2, j++) {
                    x2 = pointXs[0] + Geometry.xOffset(radius1, (j) * alpha2 + alpha1);
                    y2 = pointYs[0] + Geometry.yOffset(radius1, (j) * alpha2 + alpha1);
                    pointXs[i] = x2;
                    pointYs[i] = y2;
                    pointXs[i + 1] = x2;
                    pointYs[i + 1] = y2;
                }
                showStatus(context.getString(R.string.SB_POLYSTAR_3));
            } else {
                if (mode == 320) {
                    showStatus(context.getString(R.string.SB_POLYSTAR_2));
                }
            }
            commandText = "";
        } catch (Exception e) {
            //Usually caused by too few points
            selectTool(errorMessageId);
        }
    }

    /** Preview of a circle by center and radius point; shows the radius. */
    private void onCircleCenterTouch(float x, float y) {
        float radius;

        try {
            // 309 places the center and 310 the radius point.
            int index = mode - 309;
            float[] a;
            if (index > 0) {
                a = snapPoint(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        pointXs[index - 1],
                        pointYs[index - 1]);
            } else {
                a = snapPoint(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        -9999999,
                        -9999999);
            }
            if (a != null) {
                pointXs[index] = a[0];
                pointYs[index] = a[1];
            } else if (index > 0) {
                float[] a1 = appendPointOffset(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        pointXs[index - 1],
                        pointYs[index - 1]);
                pointXs[index] = a1[0];
                pointYs[index] = a1[1];
            } else {
                pointXs[index] = x / zoom + viewport.left;
                pointYs[index] = y / zoom + viewport.top;
            }
            // Once the radius point exists, its distance from the center is multiplied by
            // unitScale and shown in the status text.
            if (index > 0) {
                radius = Geometry.distance(pointXs[0],
                        pointYs[0],
                        pointXs[1],
                        pointYs[1]) * unitScale;
                String status = context.getString(R.string.SB_CIRCLE_CR_DIST)
                        + " "
                        + Measures.formatTwoDecimals(radius);
                showStatus(status);
            }
        } catch (Exception e) {
            //Usually caused by too few points
            selectTool(errorMessageId);
        }
    }

    /**
     * Committing counterpart of onCircleCenterTouch. It stores the tapped point and advances mode,
     * and after the second tap adds a Shape built from the center and a point on the circle. No
     * snapAngle lock is applied in this tool.
     */
    private void onCircleRadiusTouch(float x, float y) {
        try {
            int index = mode - 309;
            float[] a;
            if (index > 0) {
                a = snapPoint(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        pointXs[index - 1],
                        pointYs[index - 1]);
            } else {
                a = snapPoint(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        -9999999,
                        -9999999);
            }
            if (a != null) {
                pointXs[index] = a[0];
                pointYs[index] = a[1];
            } else if (index > 0) {
                float[] a1 = appendPointOffset(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        pointXs[index - 1],
                        pointYs[index - 1]);
                pointXs[index] = a1[0];
                pointYs[index] = a1[1];
            } else {
                pointXs[index] = x / zoom + viewport.left;
                pointYs[index] = y / zoom + viewport.top;
            }

            // mode becomes 310 after the center tap and 311 after the radius tap.
            mode++;

            // Center & radius point were set, draw circle
            if (mode > 310) {
                // The leading 2 is passed as it stands. The two-point circle passes the same
                // value.
                Shape s = new Shape(
                        2,
                        layers.currentLayer,
                        pointXs[0], // 1st point is the center
                        pointYs[0],
                        pointXs[1], // 2nd point is on the circle
                        pointYs[1]
                );
                drawing.addShape(s);
                history.record(new EditAction(Objects.requireNonNull(history), drawing.shapes.size() - 1));

                // Done, reset to first state
                clearPending();
                mode = 309;
                showStatus(context.getString(R.string.SB_CIRCLE_CR_1));
            } else {
                // Just the center point was set, wait for 2nd one
                showStatus(context.getString(R.string.SB_CIRCLE_CR_2));
            }
            commandText = "";
        } catch (Exception e) {
            selectTool(errorMessageId);
        }
    }

    /** Preview of a circle from two points that form a diameter. */
    private void onCircleFirstPointTouch(float x, float y) {
        // Slot 0 is one end of the diameter and slot 1 the other, and slot 2 receives their
        // midpoint.
        try {
            int index = mode - 311;
            float[] a;
            if (index > 0) {
                a = snapPoint(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        pointXs[index - 1],
                        pointYs[index - 1]);
            } else {
                a = snapPoint(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        -9999999,
                        -9999999);
            }
            if (a != null) {
                pointXs[index] = a[0];
                pointYs[index] = a[1];
            } else if (index > 0) {
                float[] a1 = appendPointOffset(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        pointXs[index - 1],
                        pointYs[index - 1]);
                pointXs[index] = a1[0];
                pointYs[index] = a1[1];
            } else {
                pointXs[index] = x / zoom + viewport.left;
                pointYs[index] = y / zoom + viewport.top;
            }
            if (snapAngle > 0) {
                float alpha1 = Geometry.angleDegrees(pointXs[0],
                        pointYs[0],
                        pointXs[1],
                        pointYs[1]);
                // Place the point at the fixed distance from the first one
                pointXs[1] = pointXs[0] + Geometry.xOffset(
                        snapAngle,  alpha1);
                pointYs[1] = Geometry.yOffset(
                        snapAngle, alpha1) + pointYs[0];
            }
            // The midpoint becomes the center: taps at (0,0) and (10,4) give (5,2). The value
            // shown is the full distance between the two taps, which is the diameter, multiplied
            // by unitScale.
            if (index > 0) {
                pointXs[2] = (pointXs[0] + pointXs[1]) * 0.5F;
                pointYs[2] = (pointYs[0] + pointYs[1]) * 0.5F;
                float radius1 = Geometry.distance(pointXs[0],
                        pointYs[0],
                        pointXs[1],
                        pointYs[1]) * unitScale;
                String status = context.getString(R.string.SB_CIRCLE_2P_DIST)
                        + " "
                        + Measures.formatTwoDecimals(radius1);
                showStatus(status);

            }
        } catch (Exception e) {
            //Usually caused by too few points
            selectTool(errorMessageId);
        }
    }

    /**
     * Committing counterpart of onCircleFirstPointTouch. After the second tap it adds a circle
     * with the midpoint as center and the second tap as the point on the circle, so the radius is
     * half the distance between the taps.
     */
    private void onCircleSecondPointTouch(float x, float y) {
        try {
            int index = mode - 311;
            float[] a;
            if (index > 0) {
                a = snapPoint(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        pointXs[index - 1],
                        pointYs[index - 1]);
            } else {
                a = snapPoint(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        -9999999,
                        -9999999);
            }
            if (a != null) {
                pointXs[index] = a[0];
                pointYs[index] = a[1];
            } else if (index > 0) {
                float[] a1 = appendPointOffset(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        pointXs[index - 1],
                        pointYs[index - 1]);
                pointXs[index] = a1[0];
                pointYs[index] = a1[1];
            } else {
                pointXs[index] = x / zoom + viewport.left;
                pointYs[index] = y / zoom + viewport.top;
            }
            if (snapAngle > 0) {
                float alpha1 = Geometry.angleDegrees(pointXs[0],
                        pointYs[0],
                        pointXs[1],
                        pointYs[1]);
                // Place the point at the fixed distance from the first one
                pointXs[1] = pointXs[0] + Geometry.xOffset(
                        snapAngle,
                        alpha1);
                pointYs[1] = Geometry.yOffset(
                        snapAngle,
                        alpha1) + pointYs[0];
            }

            // mode becomes 312 after the first tap and 313 after the second.
            mode++;
            if (mode > 312) {
                // The midpoint is recomputed from the final two points, so it matches them
                // whatever the earlier previews stored.
                pointXs[2] = (pointXs[0] + pointXs[1]) * 0.5F;
                pointYs[2] = (pointYs[0] + pointYs[1]) * 0.5F;
                Shape s = new Shape(
                        2,
                        layers.currentLayer,
                        pointXs[2],
                        pointYs[2],
                        pointXs[1],
                        pointYs[1]);
                drawing.addShape(s);
                history.record(new EditAction(Objects.requireNonNull(history), drawing.shapes.size() - 1));

                // Done, reset to first state
                clearPending();
                mode = 311;
                showStatus(context.getString(R.string.SB_CIRCLE_2P_1));
            } else {
                // We just set the first point
                showStatus(context.getString(R.string.SB_CIRCLE_2P_2));
            }
            commandText = "";
        } catch (Exception e) {
            //Usually caused by too few points
            selectTool(errorMessageId);
        }
    }

    /**
     * Three-point arc preview. It places the point for the current slot without changing mode.
     * Once three points exist, it stores the center of the circle through them in slot 3 and shows
     * the radius and the second value returned by Geometry.angularSpan.
     */
    private void onArcMidTouch(float x, float y) {
        float alpha1;
        try {
            // 313, 314 and 315 map to the first, second and third point.
            int index = mode - 313;
            float[] a;
            if (index > 0) {
                a = snapPoint(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        pointXs[index - 1],
                        pointYs[index - 1]);
            } else {
                a = snapPoint(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        -9999999,
                        -9999999);
            }
            if (a != null) {
                pointXs[index] = a[0];
                pointYs[index] = a[1];
            } else if (index > 0) {
                float[] a1 = appendPointOffset(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        pointXs[index - 1],
                        pointYs[index - 1]);
                pointXs[index] = a1[0];
                pointYs[index] = a1[1];
            } else {
                pointXs[index] = x / zoom + viewport.left;
                pointYs[index] = y / zoom + viewport.top;
            }

            // Unlike in the circle tools, the distance lock here is measured from the previous
            // point, not from point 0.
            if (snapAngle > 0) {
                alpha1 = Geometry.angleDegrees(pointXs[index - 1],
                        pointYs[index - 1],
                        pointXs[index],
                        pointYs[index]);
                // Place the point at the fixed distance from the previous one
                pointXs[index] = pointXs[index - 1] + Geometry.xOffset(
                        snapAngle,
                        alpha1);
                pointYs[index] = Geometry.yOffset(
                        snapAngle,
                        alpha1) + pointYs[index - 1];
            }

            // Anchor point & center mark
            if (index > 1) {

                // Show the radius and the angle of the arc while dragging
                float[] center = Geometry.circumcenter(pointXs[0],
                        pointYs[0],
                        pointXs[1],
                        pointYs[1],
                        pointXs[2],
                        pointYs[2]);
                // When circumcenter returns null, slot 3 keeps its earlier value and the radius
                // below is measured from that value.
                if (center != null) {
                    pointXs[3] = center[0];
                    pointYs[3] = center[1];
                }

                // The radius is the distance from the center to the first point, multiplied by
                // unitScale.
                float radius = Geometry.distance(pointXs[3],
                        pointYs[3],
                        pointXs[0],
                        pointYs[0]) * unitScale;

                float[] a1 = Geometry.angularSpan(pointXs[3],
                        pointYs[3],
                        pointXs[0],
                        pointYs[0],
                        pointXs[1],
                        pointYs[1],
                        pointXs[2],
                        pointYs[2]);

                String status = context.getString(R.string.SB_ARC_DIST_1)
                        + " "
                        + Measures.formatTwoDecimals(radius)
                        + context.getString(R.string.SB_ARC_DIST_2)
                        + " "
                        + Measures.formatTwoDecimals(a1[1]);
                showStatus(status);

            }

        } catch (Exception e) {
            selectTool(errorMessageId);
        }
    }

    /** Places the next point of the arc and commits it after the third. */
    private void onArcEndTouch(float x, float y) {
        try {
            int index = mode - 313;
            float[] a;
            if (index > 0) {
                a = snapPoint(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        pointXs[index - 1],
                        pointYs[index - 1]);
            } else {
                a = snapPoint(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        -9999999,
                        -9999999);
            }
            if (a != null) {
                pointXs[index] = a[0];
                pointYs[index] = a[1];
            } else if (index > 0) {
                float[] a1 = appendPointOffset(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        pointXs[index - 1],
                        pointYs[index - 1]);
                pointXs[index] = a1[0];
                pointYs[index] = a1[1];
            } else {
                pointXs[index] = x / zoom + viewport.left;
                pointYs[index] = y / zoom + viewport.top;
            }

            if (snapAngle > 0) {
                float alpha1 = Geometry.angleDegrees(pointXs[index - 1],
                        pointYs[index - 1],
                        pointXs[index],
                        pointYs[index]);
                // Place the point at the fixed distance from the previous one
                pointXs[index] = pointXs[index - 1] + Geometry.xOffset(
                        snapAngle,
                        alpha1);
                pointYs[index] = Geometry.yOffset(
                        snapAngle,
                        alpha1) + pointYs[index - 1];
            }
            // After this, 314 means one point is set, 315 two, and 316 all three.
            mode++;

            if (mode > 315) {
                float[] center = Geometry.circumcenter(pointXs[0],
                        pointYs[0],
                        pointXs[1],
                        pointYs[1],
                        pointXs[2],
                        pointYs[2]);
                // Without a center nothing is added and an error status is shown. The pending
                // points are still cleared and the tool restarts at 313.
                if (center != null) {
                    pointXs[3] = center[0];
                    pointYs[3] = center[1];
                    // The arc's third point is kept in anchorX and anchorY, and those fields are
                    // not touched by clearPending.
                    anchorX = pointXs[2];
                    anchorY = pointYs[2];

                    anchorSet = true;

                    // The Shape takes four points: the three taps followed by the computed center.
                    drawing.addShape(new Shape(
                            layers.currentLayer,
                            pointXs[0],
                            pointYs[0],
                            pointXs[1],
                            pointYs[1],
                            pointXs[2],
                            pointYs[2],
                            pointXs[3],
                            pointYs[3]));

                    history.record(new EditAction(Objects.requireNonNull(history), drawing.shapes.size() - 1));
                    showStatus(context.getString(R.string.SB_ARC_1));
                } else {
                    showStatus(context.getString(R.string.SB_ARC_ERROR));
                }

                // Runs on both outcomes, so a failed arc also starts over from the first point.
                clearPending();

                mode = 313;
            } else if (mode == 314) {
                // Just 1st point done
                showStatus(context.getString(R.string.SB_ARC_2));
            } else if (mode == 315) {
                // 2nd point done
                showStatus(context.getString(R.string.SB_ARC_3));
            }
            // Clears the distance lock after every tap, including taps that do not finish the arc.
            snapAngle = 0.0F;

            // Reset command line
            commandText = "";
        } catch (Exception e) {
            // Generally caused by too few points
            selectTool(errorMessageId);
        }
    }

    /** Place a single point and add it to the drawing. */
    private void onPointTouch(float x, float y) {
        // Coordinates are stored without zoom or viewport mapping, so callers must pass drawing
        // coordinates. snapFirstPoint runs after the position is stored and before the shape is
        // added.
        pendingPoint.xs[0] = x;
        pendingPoint.ys[0] = y;
        snapFirstPoint();
        drawing.addShape(pendingPoint);
        // There is no try block here, so a null history throws out of this method.
        history.record(new EditAction(Objects.requireNonNull(history), drawing.shapes.size() - 1));
        // Reset to default tool state
        selectTool(defaultMsgId);
        // Set after selectTool, so mode ends up as 1 whatever selectTool assigns.
        mode = 1;
    }

}
