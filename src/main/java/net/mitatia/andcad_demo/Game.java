/*
 * Turns touch positions into drawing points for the shape tools of a CAD drawing view, and adds
 * each finished shape to the drawing. Each tool keeps its progress in the integer mode.
 * Subtracting the tool's base value (309, 311, 313 or 319) gives the slot in pointXs/pointYs that
 * the current tap fills. Handlers that leave mode alone only rewrite the pending slots and the
 * status text as a preview. Their committing counterparts advance mode, and after the last point
 * they build a Shape, add it to drawing, record it in history, clear the pending points and return
 * mode to the tool's first step. Most handlers map screen coordinates through zoom and viewport,
 * then try snapPoint, shapeOrOrthoSnap and the fixedDistance lock in turn.
 */
package net.mitatia.andcad_demo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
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

    // X and Y coordinates of the points of the shape being placed.
    private float[] pointXs;
    /**
     * Parallel to pointXs. For the star handlers both must hold at least 2 * polygonSides + 1
     * entries: slot 0 is the center and slots 1 to 2 * polygonSides are the outline, so 5 sides
     * need 11 slots. Fewer slots throw inside the handlers, and the catch then selects the active
     * tool again.
     */
    private float[] pointYs;
    /**
     * Set to true only when onArcEndTouch commits an arc. anchorX and anchorY hold a point only
     * after that has happened.
     */
    private boolean anchorSet;
    /**
     * Gets one EditAction for each committed shape, built with the index of the last entry in
     * drawing.shapes. Objects.requireNonNull makes a null history throw at the record call.
     */
    UndoHistory history;
    ProgressDialog progressDialog;
    public String label;
    /**
     * Side count for the polygon and star tools. The angle step between vertices is 360 /
     * polygonSides, for example 72 degrees for 5 sides. The star outline stores two points per
     * side.
     */
    int polygonSides;
    private TextView layerLabel;
    protected MultiTouchCompat gestureState;
    /**
     * Current tool step. The handlers use 309 to 310 for center-and-radius circles, 311 to 312 for
     * two-point circles, 313 to 315 for three-point arcs and 319 to 321 for stars, and
     * onPointTouch sets it to 1. Each commit resets mode to the first value of its range.
     */
    public int mode;
    public DrawThread renderThread;
    public SurfaceHolder holder;
    public String openFileName;

    public Game(Context context) {
        this(context, null, 0);
    }

    public Game(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Default command for this constructor. It is assigned together with context before
        // initView runs, so both are already set when initView is called.
        this.openFileName = "~";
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
        this.openFileName = lastCommand;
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
            if (fixedDistance > 0) {
                alpha1 = Geometry.angleDegrees(pointXs[0],
                        pointYs[0],
                        a[0],
                        a[1]);
                // Place the point at the fixed distance from the center
                a[0] = pointXs[0] + Geometry.xOffset(
                        fixedDistance,
                        alpha1);
                a[1] = Geometry.yOffset(
                        fixedDistance,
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
            selectTool(activeTool);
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
                float[] a1 = shapeOrOrthoSnap(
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
            // fixedDistance from the center.
            if (fixedDistance > 0) {
                alpha1 = Geometry.angleDegrees(pointXs[0],
                        pointYs[0],
                        pointXs[1],
                        pointYs[1]);
                // Place the point at the fixed distance from the center
                pointXs[1] = pointXs[0] + Geometry.xOffset(
                        fixedDistance,
                        alpha1);
                pointYs[1] = Geometry.yOffset(
                        fixedDistance,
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
            selectTool(activeTool);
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
                float[] a1 = shapeOrOrthoSnap(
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
            if (fixedDistance > 0) {
                alpha1 = Geometry.angleDegrees(pointXs[0],
                        pointYs[0],
                        pointXs[1],
                        pointYs[1]);
                // Place the point at the fixed distance from the center
                pointXs[1] = pointXs[0] + Geometry.xOffset(
                        fixedDistance,
                        alpha1);
                pointYs[1] = Geometry.yOffset(
                        fixedDistance,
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
                // here, and the catch selects the active tool again.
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
            selectTool(activeTool);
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
                float[] a1 = shapeOrOrthoSnap(x / zoom + viewport.left,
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
            selectTool(activeTool);
        }
    }

    /**
     * Committing counterpart of onCircleCenterTouch. It stores the tapped point and advances mode,
     * and after the second tap adds a Shape built from the center and a point on the circle. No
     * fixedDistance lock is applied in this tool.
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
                float[] a1 = shapeOrOrthoSnap(x / zoom + viewport.left,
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
            selectTool(activeTool);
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
                float[] a1 = shapeOrOrthoSnap(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        pointXs[index - 1],
                        pointYs[index - 1]);
                pointXs[index] = a1[0];
                pointYs[index] = a1[1];
            } else {
                pointXs[index] = x / zoom + viewport.left;
                pointYs[index] = y / zoom + viewport.top;
            }
            if (fixedDistance > 0) {
                float alpha1 = Geometry.angleDegrees(pointXs[0],
                        pointYs[0],
                        pointXs[1],
                        pointYs[1]);
                // Place the point at the fixed distance from the first one
                pointXs[1] = pointXs[0] + Geometry.xOffset(
                        fixedDistance,  alpha1);
                pointYs[1] = Geometry.yOffset(
                        fixedDistance, alpha1) + pointYs[0];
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
            selectTool(activeTool);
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
                float[] a1 = shapeOrOrthoSnap(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        pointXs[index - 1],
                        pointYs[index - 1]);
                pointXs[index] = a1[0];
                pointYs[index] = a1[1];
            } else {
                pointXs[index] = x / zoom + viewport.left;
                pointYs[index] = y / zoom + viewport.top;
            }
            if (fixedDistance > 0) {
                float alpha1 = Geometry.angleDegrees(pointXs[0],
                        pointYs[0],
                        pointXs[1],
                        pointYs[1]);
                // Place the point at the fixed distance from the first one
                pointXs[1] = pointXs[0] + Geometry.xOffset(
                        fixedDistance,
                        alpha1);
                pointYs[1] = Geometry.yOffset(
                        fixedDistance,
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
            selectTool(activeTool);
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
                float[] a1 = shapeOrOrthoSnap(x / zoom + viewport.left,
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
            if (fixedDistance > 0 && index > 0) {
                alpha1 = Geometry.angleDegrees(pointXs[index - 1],
                        pointYs[index - 1],
                        pointXs[index],
                        pointYs[index]);
                // Place the point at the fixed distance from the previous one
                pointXs[index] = pointXs[index - 1] + Geometry.xOffset(
                        fixedDistance,
                        alpha1);
                pointYs[index] = Geometry.yOffset(
                        fixedDistance,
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
            selectTool(activeTool);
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
                float[] a1 = shapeOrOrthoSnap(x / zoom + viewport.left,
                        y / zoom + viewport.top,
                        pointXs[index - 1],
                        pointYs[index - 1]);
                pointXs[index] = a1[0];
                pointYs[index] = a1[1];
            } else {
                pointXs[index] = x / zoom + viewport.left;
                pointYs[index] = y / zoom + viewport.top;
            }

            if (fixedDistance > 0 && index > 0) {
                float alpha1 = Geometry.angleDegrees(pointXs[index - 1],
                        pointYs[index - 1],
                        pointXs[index],
                        pointYs[index]);
                // Place the point at the fixed distance from the previous one
                pointXs[index] = pointXs[index - 1] + Geometry.xOffset(
                        fixedDistance,
                        alpha1);
                pointYs[index] = Geometry.yOffset(
                        fixedDistance,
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
            fixedDistance = 0.0F;

            // Reset command line
            commandText = "";
        } catch (Exception e) {
            // Generally caused by too few points
            selectTool(activeTool);
        }
    }

    /** Place a single point and add it to the drawing. */
    private void onPointTouch(float x, float y) {
        // Coordinates are stored without zoom or viewport mapping, so callers must pass drawing
        // coordinates. snapFirstPoint runs after the position is stored and before the shape is
        // added.
        pendingShape.xs[0] = x;
        pendingShape.ys[0] = y;
        snapFirstPoint();
        drawing.addShape(pendingShape);
        // There is no try block here, so a null history throws out of this method.
        history.record(new EditAction(Objects.requireNonNull(history), drawing.shapes.size() - 1));
        // The touch tolerance goes in as a tool id. It matches no tool, so this clears the
        // selection and leaves no tool active.
        selectTool(touchTolerance);
        // Set after selectTool, so mode ends up as 1 whatever selectTool assigns.
        mode = 1;
    }

    /*
     * Turns touches on a SurfaceView into drawing, measuring and shape-editing actions. Points under
     * construction live in the parallel arrays pointXs, pointYs and markerColors, which appendPoint grows.
     * The current slot is taken from mode: mode minus 300 while drawing, and mode minus 303 while
     * measuring. Screen positions become drawing coordinates by dividing by zoom and adding the
     * viewport's left and top, and are then offered to snapPoint. Edits change a shape's xs and ys
     * directly, fireEvent tells listeners about them, and a failure in point handling calls selectTool
     * with activeTool.
     */
    // The Game class is a custom SurfaceView class which does the drawing and
    // event notification for the application. It implements several internal
    // modes for shape drawing, editing and geometric measurements.

	Context				context;				// Stores the context used for this instance
	private SharedPreferences	prefs;			// Used to read settings from local storage
	SharedPreferences.Editor	prefsEditor;	// Used to save settings to local storage

	private int			handleSize;		// Maximum pick distance in screen pixels


	/**
	 * A raw list, so fireEvent casts each element to Listener, and an element of any other type
	 * makes it throw ClassCastException.
	 */
	List				listeners = new ArrayList<>();

	// this method is used to update the drawing coordinates of a series of points
	// which represent the consecutive vertices of the shape under construction
	private void addPoint(float x, float y) {
		try {
			// No bounds check is made here; if the arrays are shorter than loc + 1, the exception
			// is caught below and the tool is reset.
			int loc = mode - 300;
			float last_x = 0f;
			float last_y = 0f;
			float[] p;

			// choose the latest point in the point set as the reference point
			if (loc>0) {
				last_x = pointXs[loc-1];
				last_y = pointYs[loc-1];

				// compute the new snap-to point location
				p = snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, last_x, last_y);
			}  else {
				// With no earlier point, this fixed value stands in for the reference coordinates.
				p = snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, -9999999, -9999999);
			}

			// if we have a valid position, save it. If not, use the current X,Y coordinates
			if (p != null) {
				pointXs[loc] = p[0];
				pointYs[loc] = p[1];
			}  else {
				// Fallback conversion, for example x = 200, zoom = 2 and viewport.left = 50 give
				// 200 / 2 + 50 = 150.
				pointXs[loc] = x / zoom + viewport.left;
				pointYs[loc] = y / zoom + viewport.top;
			}
		} catch (Exception ex) {
			// If we get an exception at this stage, we reset the tool
			// as the current operation will not continue
			selectTool(activeTool);
		}
	}

	// This method updates the coordinates after finalizing a current set of points
	// so that the user can then continue to the next point
	private void recordPointAdvance(float x, float y) {
		try {
			int loc = mode - 300;
			float last_x = 0F;
			float last_y = 0F;
			float[] p;

			// choose the latest point in the point set as the reference point
			if (loc>0) {
				last_x = pointXs[loc-1];
				last_y = pointYs[loc-1];

				// compute the new snap-to point location
				p = snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, last_x, last_y);
			}  else {
				p = snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, -9999999, -9999999);
			}

			// if we have a valid position, save it. If not, use the current X,Y coordinates
			if (p != null) {
				pointXs[loc] = p[0];
				pointYs[loc] = p[1];
			}  else {
				pointXs[loc] = x / zoom + viewport.left;
				pointYs[loc] = y / zoom + viewport.top;
			}

			// Moves to the next slot; this does not grow the arrays, so a later call needs
			// appendPoint to have made room first.
			mode++;
			if (mode == 301) {
				showStatus(context.getString(R.string.SB_UNITS_2));
			}  else if (mode == 302) {
				// Sent only on reaching the third slot, right after the second point has been
				// stored.
				notifyListeners(1);
				showStatus(context.getString(R.string.SB_UNITS_3));
			}
		} catch (Exception ex) {
			selectTool(activeTool);
		}
	}

	// This method anchors the first point of a measurement
	private void startMeasure(float x, float y) {
		try {
			// A new measurement starts only from mode 1; in any other mode the point is just
			// appended to the existing set.
			if (mode==1) {
				clearPending();
				mode = 303;
			}
			float[] p = null;
			float last_x = 0f;
			float last_y = 0f;
			last_x=-9999999;
			last_y=-9999999;
			// The reference is always the fixed value, because this is treated as the first point.
			p =snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, last_x, last_y);
			if (p != null) {
				// Appended with type flag 7.
				appendPoint(p[0], p[1], 7);
			}  else {
				appendPoint(x / zoom + viewport.left, y / zoom + viewport.top, 7);
			}
		}
		catch (Exception e) {
			selectTool(activeTool);
		}
	}

	// this method updates the current measurement point and shows the
	// measured distance once two points are present
	private void updateMeasure(float x, float y) {
		try {
			int loc = mode - 303;
			float last_x = 0f;
			float last_y = 0f;
			float[] p = null;
			if (loc > 0) {
				last_x = pointXs[loc - 1];
				last_y = pointYs[loc - 1];
				p = snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, last_x, last_y);
			} else{
				p = snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, -9999999, -9999999);
			}
			if (p != null) {
				pointXs[loc] = p[0];
				pointYs[loc] = p[1];
			} else {
				pointXs[loc] = x / zoom + viewport.left;
				pointYs[loc] = y / zoom + viewport.top;
			}
			// The distance always uses points 0 and 1, whatever loc is, e.g. (0,0) and (3,4) with
			// unitScale 2 give 5 × 2 = 10.
			if (loc > 0) {
				float combinedDist = Geometry.distance(pointXs[0],pointYs[0],pointXs[1],pointYs[1]) * unitScale;
				String msgStr = context.getString(R.string.SB_MEASURE_DIST) + " " + Measures.formatTwoDecimals(combinedDist);
				showStatus(msgStr);
			}
		} catch (Exception ex) {
			selectTool(activeTool);
		}
	}

	// This method anchors the next point of a measurement
	private void finishMeasure(float x, float y) {
		try {
			int loc = mode - 303;
			float last_x = 0f;
			float last_y = 0f;
			float[] p = null;
			if (loc>0) {
				last_x = pointXs[loc-1];
				last_y = pointYs[loc-1];

				p = snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, last_x, last_y);
			}  else {
				p = snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, -9999999, -9999999);
			}

			if (p != null) {
				pointXs[loc] = p[0];
				pointYs[loc] = p[1];
			}  else {
				pointXs[loc] = x / zoom + viewport.left;
				pointYs[loc] = y / zoom + viewport.top;
			}

			// Going from 303 to 304 asks for the second point; going from 304 to 305 reports the
			// distance and returns to mode 1, so each measurement takes two taps.
			mode++;
			if (mode==304) {
			    showStatus(context.getString(R.string.SB_MEASURE_2));
			}
			else if (mode>304) {
			    float combinedDist = Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]) * unitScale;
			    String msgStr = context.getString(R.string.SB_MEASURE_DIST) + " " + Measures.formatTwoDecimals(combinedDist);
			    showStatus(msgStr);
			    mode = 1;
			}
		} catch (Exception ex) {
			selectTool(activeTool);
		}
	}

	// this method stores the press position and appends it as an anchor point
	private void beginPress(float x, float y) {
		// Unlike the other point methods, the raw screen position is stored without zoom or
		// viewport conversion.
		anchorX = x;
		anchorY = y;
		appendPoint(anchorX, anchorY, 7);
	}

	// this method fires an edit event for the shape near the given screen point
	// when that shape is of type 5 or 6
	private void selectHandle(float x, float y) {
		// The touch is shifted by dragOffset before conversion; as used here, v[0] is a distance
		// and v[1] a shape index, with values of -1 or below rejected.
		float[] v=findNearest((x - dragOffset[0]) / zoom + viewport.left, (y - dragOffset[1]) / zoom + viewport.top, true);
		// handleSize / zoom turns the pixel tolerance into drawing units, e.g. 20 pixels at zoom 2
		// allows 10 units.
		if ((v != null)&&(v[1]>-1.0F)&&(v[0]<=handleSize / zoom)) {
			if (drawing.getShape((int)v[1]).shapeType==5) {
				fireEvent(4, (int)v[1]);
			}
			else if (drawing.getShape((int)v[1]).shapeType==6) {
				fireEvent(5, (int)v[1]);
			}
		}
	}

	// this method sets the view origin and zoom factor and rebuilds the viewport
	void setViewport(float dx, float dy, float z) {
		// The casts truncate toward zero, so dx = 12.7 gives an origin of 12.
		origin.x = (int)dx;
		origin.y = (int)dy;
		this.zoom = z;
		// The rectangle is viewWidth by viewHeight and is not divided by the zoom.
		viewport = new Rect(origin.x, origin.y, (int) (origin.x + viewWidth), (int) (origin.y + viewHeight));
	}

	// This initializes and adds a new point to the the anchor point collection
	// when in a shape drawing mode which requires more than one point
	private void appendPoint(float x, float y, int type) {
		// Only pointXs is tested; the three arrays are always grown together, so they stay the
		// same length.
		if (pointXs == null) {
			pointXs = new float[1];
			pointYs = new float[1];
			markerColors = new int[1];
		}  else {
			// Every call copies each array into one of length + 1, so adding n points costs O(n²)
			// copying.
			pointXs = Measures.copyFloats(pointXs, pointXs.length + 1);
			pointYs = Measures.copyFloats(pointYs, pointYs.length + 1);
			markerColors = Measures.copyInts(markerColors, markerColors.length + 1);
		}
		pointXs[pointXs.length - 1] = x;
		pointYs[pointYs.length - 1] = y;
		markerColors[markerColors.length - 1] = type;
	}

	// This method moves the points of a shape by the given offset
	private void moveShapeBy(int index, float dx, float dy) {
		Shape shp = drawing.getShape(index);
		if (shp.shapeType==7 || shp.shapeType==9 || shp.shapeType==10) {
			if (shp.pointCount>0) {
				for (int k = 0; k < shp.pointCount; k++) {
					// The offset is subtracted, so a positive dx moves the shape toward smaller x.
					shp.xs[k] -= dx;
					shp.ys[k] -= dy;
				}
			}
		}  else {
			shp.xs[0] -= dx;
			shp.ys[0] -= dy;
			// Types 5, 6 and 8 move only point 0, type 4 moves points 0 to 3, and all other types
			// move points 0 and 1.
			if (shp.shapeType!=5 && shp.shapeType!=6&&shp.shapeType!=8) {
				shp.xs[1] -= dx;
				shp.ys[1] -= dy;
			}
			if (shp.shapeType==4)  {
				shp.xs[2] -= dx;
				shp.ys[2] -= dy;
				shp.xs[3] -= dx;
				shp.ys[3] -= dy;
			}
		}
	}

	// notifies all registered listeners of an event
	private synchronized void fireEvent(int type, int index) {
		ValueEvent e=new ValueEvent(this, type, index);
		if (listeners.size()>0) {
			// The size is read once, so a listener added during the loop is not called this time.
			int size = listeners.size();
			for (int p = 0; p < size; p++) {
				((Listener) listeners.get(p)).onUpdate(e);
			}
		}

	}

	// this method moves a shape vertex, or an edge when the vertex index is past
	// the point count; -1 moves all points
	private void moveVertex(int index, int vertex, float dx, float dy) {
		Shape shp = drawing.getShape(index);
		if (vertex==-1) {
			for (int k = 0; k < shp.pointCount; k++) {
				shp.xs[k] -= dx;
				shp.ys[k] -= dy;
			}
		}  else {
			if (vertex< shp.pointCount) {
				shp.xs[vertex] -= dx;
				shp.ys[vertex] -= dy;
			}  else{
				// Indices at or past pointCount name edges, e.g. pointCount 4 and vertex 6 is the
				// edge from vertex 2 to 3, and vertex 7 wraps to vertex 0.
				int edge = vertex -  shp.pointCount;
				int otherVertex = 0;
				if (edge+1< shp.pointCount) {
					otherVertex = edge + 1;
				}  else{
					otherVertex = 0;
				}
				// A straight edge (bulge 0) is moved by shifting both of its end vertices.
				if (shp.bulges[edge]==0.0F) {
					shp.xs[edge] -= dx;
					shp.ys[edge] -= dy;

					shp.xs[otherVertex] -= dx;
					shp.ys[otherVertex] -= dy;
				}  else {
					// For an arc, the endpoints stay fixed and the bulge is recomputed so the arc
					// passes through its midpoint shifted by the offset.
					float[] centrePt = Shape.arcMidpoint(shp.xs[edge], shp.ys[edge], shp.xs[otherVertex], shp.ys[otherVertex], shp.bulges[edge]);
					shp.bulges[edge] = Shape.arcBulge(shp.xs[edge], shp.ys[edge], centrePt[0]-dx, centrePt[1]-dy, shp.xs[otherVertex], shp.ys[otherVertex]);
				}
			}
		}
	}

    /*
     * Draws the shapes of a drawing onto a canvas and supports editing them. drawShape maps each
     * shape's model coordinates to screen pixels by adding a display offset, subtracting the
     * viewport's left/top corner and multiplying by zoom, then draws the shape by its type; dimension
     * types get their lines broken around the measurement text. addShapeHandles passes a shape's
     * editing handles to appendPoint, each tagged with an action code. shapeOrOrthoSnap bends a point
     * onto enabled guide angles around an anchor, findNearest picks the closest eligible shape for
     * hit-testing, and updateDragOffset turns a touch into a model-space offset from dragStart. All of
     * them read the shared viewport, zoom, layers and style fields, so those must be set before
     * drawing or touch handling.
     */
    /*
     * The view is also its own SurfaceHolder.Callback; the fields below are shared by the drawing and
     * touch-handling methods.
     */

    /**
     * Codes compared against Shape.shapeType. The values are not contiguous (1 and 3 are not used
     * here), so a new type needs a value that no other code uses.
     */
    private static final int SHAPE_LINE = 0;
    private static final int SHAPE_CIRCLE = 2;
    private static final int SHAPE_ARC = 4;
    private static final int SHAPE_TEXT = 5;
    private static final int SHAPE_PICTURE = 6;
    private static final int SHAPE_FREEHAND = 7;
    private static final int SHAPE_POINT = 8;
    private static final int SHAPE_DIM = 9;
    private static final int SHAPE_ALIGNED_DIM = 10;

    /**
     * Tags that addShapeHandles attaches to handles: ACTION_POINT for end and vertex points,
     * ACTION_MIDPOINT for freehand segment midpoints, and ACTION_CENTER for a line's midpoint and
     * for the single anchor of centred shapes.
     */
    private static final int ACTION_MIDPOINT = 4;
    private static final int ACTION_POINT = 5;
    private static final int ACTION_CENTER = 12;

    /**
     * Radius of SHAPE_POINT dots in screen pixels; it is not multiplied by zoom, so dots keep
     * their size at any zoom.
     */
    private float pointRadius;
    /**
     * decimalPlaces and currentStep are passed unchanged to Measures.formatMeasure for every
     * dimension label.
     */
    private int decimalPlaces;
    /**
     * Drawn centred at the anchor of every SHAPE_PICTURE shape.
     */
    private Bitmap noteIcon;

    /**
     * Draws one shape at the screen position given by the viewport mapping. Example: with x 150,
     * xDisplayOffset 0, viewport.left 100 and zoom 2, the shape lands at (150 + 0 - 100) * 2 = 100
     * px. Point, text and joint colours come from the layer that is looked up by the shape's
     * order.
     */
    private void drawShape(Canvas surface, Shape drawShape, float xDisplayOffset, float yDisplayOffset) {
        if (drawShape.shapeType == SHAPE_LINE) {
            surface.drawLine(((drawShape.xs[0] + xDisplayOffset) - viewport.left) * zoom, ((drawShape.ys[0] + yDisplayOffset) - viewport.top) * zoom, ((drawShape.xs[1] + xDisplayOffset) - viewport.left) * zoom, ((drawShape.ys[1] + yDisplayOffset) - viewport.top) * zoom, paint);
        } else if (drawShape.shapeType == SHAPE_POINT) {
            // The radius is fixed in pixels, unlike the circle branch, which scales its radius by
            // zoom.
            surface.drawCircle(((drawShape.xs[0] + xDisplayOffset) - viewport.left) * zoom, ((drawShape.ys[0] + yDisplayOffset) - viewport.top) * zoom, pointRadius, paints.fillPaint(layers.getLayerColor(drawShape.order)));
        } else if (drawShape.shapeType == SHAPE_FREEHAND) {
            // toPath already scales the geometry by zoom, so only the translation (offset -
            // viewport corner) still needs multiplying by zoom.
            Path thisPath = drawShape.toPath(zoom);
            thisPath.offset((xDisplayOffset + (-1 * (viewport.left)))  * zoom, (yDisplayOffset + (-1 * (viewport.top)))  * zoom);
            surface.drawPath(thisPath, paint);
        } else if (drawShape.shapeType == SHAPE_CIRCLE) {
            // Point 0 is the centre; the radius is radius() in model units, so it is scaled
            // by zoom.
            surface.drawCircle(((drawShape.xs[0] + xDisplayOffset) - viewport.left) * zoom, ((drawShape.ys[0] + yDisplayOffset) - viewport.top) * zoom, drawShape.radius() * zoom, paint);
        } else if (drawShape.shapeType == SHAPE_TEXT) {
            // Free text always scales with zoom, while dimension text scales only when scaleText
            // is set.
            surface.drawText(drawShape.text, ((drawShape.xs[0] + xDisplayOffset) - viewport.left) * zoom, ((drawShape.ys[0] + yDisplayOffset) - viewport.top) * zoom, paints.textPaint(layers.getLayerColor(drawShape.order), drawShape.textSize * zoom, Paint.Align.CENTER));
        } else if (drawShape.shapeType == SHAPE_ARC) {
            // bounds may return null, and then nothing is drawn for the arc.
            RectF arcRectangle = drawShape.bounds(zoom);
            if (arcRectangle != null) {
                arcRectangle.offset((xDisplayOffset + (-1 * (viewport.left))) * zoom, (yDisplayOffset + (-1 * (viewport.top))) * zoom);
                // Point 3, the centre handle in addShapeHandles, is passed first. The returned
                // start and sweep angles feed drawArc directly.
                float[] angleParameters = Shape.arcAngles(drawShape.xs[3], drawShape.ys[3], drawShape.xs[0], drawShape.ys[0], drawShape.xs[1], drawShape.ys[1], drawShape.xs[2], drawShape.ys[2]);
                surface.drawArc(arcRectangle, angleParameters[0], angleParameters[1], false, paint);
            }
        } else if (drawShape.shapeType == SHAPE_PICTURE) {
            // The bitmap is centred by subtracting half its pixel size after the mapping; its own
            // size is not scaled by zoom.
            surface.drawBitmap(noteIcon, (drawShape.xs[0] + xDisplayOffset - viewport.left) * zoom - (noteIcon.getWidth() * 0.5f), (drawShape.ys[0] + yDisplayOffset - viewport.top) * zoom - (noteIcon.getHeight() * 0.5f), null);
        } else if (drawShape.shapeType == SHAPE_DIM) {
            //shift of the text away from the dimension line, when the text does not fit between its ends
            float textShiftX = 0;
            // Vertical shift of the text when it is moved clear of a vertical dimension line.
            float textOffsetY = 0;
            float textSize = this.textSize;
            if (scaleText) {
                textSize *= zoom;
            }
            // A nudge of 30% of the text size, added to the text baseline and to some line ends.
            float markerSize = textSize * 0.3f;

            // An unflipped dimension measures vertical distance and a flipped one measures
            // horizontal distance; e.g. ys 10 and 40 with unitScale 0.5 gives 15.
            String measureText = Measures.formatMeasure(Math.abs((drawShape.ys[0] - drawShape.ys[1]) ) * unitScale,  decimalPlaces, currentStep);
            if (drawShape.flipped) {
                measureText = Measures.formatMeasure(Math.abs((drawShape.xs[0] - drawShape.xs[1]) ) * unitScale,  decimalPlaces, currentStep);
            }
            if (!autoBreak) {
                // Flipped: vertical extension lines run from each point to y2, and the dimension
                // line is horizontal at y2.
                if (drawShape.flipped) {
                    surface.drawLine(((drawShape.xs[0] + xDisplayOffset) - viewport.left)  * zoom, ((drawShape.ys[0] + yDisplayOffset) - viewport.top)  * zoom, ((drawShape.xs[0] + xDisplayOffset) - viewport.left)  * zoom, ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, paint);
                    surface.drawLine(((drawShape.xs[1] + xDisplayOffset) - viewport.left)  * zoom, ((drawShape.ys[1] + yDisplayOffset) - viewport.top)  * zoom, ((drawShape.xs[1] + xDisplayOffset) - viewport.left)  * zoom, ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, paint);
                    if (jointRadius > 0) {
                        surface.drawCircle(((drawShape.xs[0] + xDisplayOffset) - viewport.left)  * zoom , ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, jointRadius, paints.fillPaint(layers.getLayerColor(drawShape.order)));
                        surface.drawCircle(((drawShape.xs[1] + xDisplayOffset) - viewport.left)  * zoom , ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, jointRadius, paints.fillPaint(layers.getLayerColor(drawShape.order)));
                    }
                    // The text box is centred on x2 with its origin at y2, then grown by 5 px on
                    // every side so the lines stop short of the text.
                    Rect textRectangle = DrawStyles.measureText(textSize, measureText, Paint.Align.CENTER);
                    textRectangle.offset((int) (((drawShape.xs[2] + xDisplayOffset) - viewport.left)  * zoom - (textRectangle.width() * 0.5f)), (int) (((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom ));
                    textRectangle.inset(-5, -5);

                    // minX and maxX are the screen span the dimension line must cover.
                    float minX = Math.min(((drawShape.xs[0] + xDisplayOffset) - viewport.left)  * zoom, ((drawShape.xs[1] + xDisplayOffset) - viewport.left)  * zoom);
                    float maxX = Math.max(((drawShape.xs[0] + xDisplayOffset) - viewport.left)  * zoom, ((drawShape.xs[1] + xDisplayOffset) - viewport.left)  * zoom);
                    // If the text fits inside the span, one segment is drawn from each end up to
                    // the padded box, leaving a gap for the text.
                    if (textRectangle.left > minX && textRectangle.right < maxX) {
                        surface.drawLine(minX, ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, textRectangle.left, ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, paint);
                        surface.drawLine(maxX, ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, textRectangle.right, ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, paint);
                    } else if (textRectangle.right < minX) {
                        surface.drawLine(maxX, ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, textRectangle.right, ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, paint);
                    } else if (textRectangle.left > maxX) {
                        surface.drawLine(minX, ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, textRectangle.left, ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, paint);
                    } else if ((textRectangle.left < minX && textRectangle.right > minX) || !(textRectangle.right > maxX) || !(textRectangle.left < maxX)) {
                        textShiftX = minX - textRectangle.right - 10;
                        surface.drawLine(maxX, ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, minX - 10, ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, paint);
                    } else {
                        textShiftX = maxX - textRectangle.left + 10;
                        surface.drawLine(minX, ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, maxX + 10, ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, paint);
                    }
                } else {
                    // Unflipped: horizontal extension lines run from each point to x2, and the
                    // dimension line is vertical at x2.
                    surface.drawLine(((drawShape.xs[0] + xDisplayOffset) - viewport.left) * zoom, ((drawShape.ys[0] + yDisplayOffset) - viewport.top) * zoom, ((drawShape.xs[2] + xDisplayOffset) - viewport.left) * zoom, ((drawShape.ys[0] + yDisplayOffset) - viewport.top) * zoom, paint);
                    surface.drawLine(((drawShape.xs[1] + xDisplayOffset) - viewport.left) * zoom, ((drawShape.ys[1] + yDisplayOffset) - viewport.top) * zoom, ((drawShape.xs[2] + xDisplayOffset) - viewport.left) * zoom, ((drawShape.ys[1] + yDisplayOffset) - viewport.top) * zoom, paint);
                    if (jointRadius > 0) {
                        surface.drawCircle(((drawShape.xs[2] + xDisplayOffset) - viewport.left)  * zoom , ((drawShape.ys[0] + yDisplayOffset) - viewport.top)  * zoom, jointRadius, paints.fillPaint(layers.getLayerColor(drawShape.order)));
                        surface.drawCircle(((drawShape.xs[2] + xDisplayOffset) - viewport.left)  * zoom , ((drawShape.ys[1] + yDisplayOffset) - viewport.top)  * zoom, jointRadius, paints.fillPaint(layers.getLayerColor(drawShape.order)));
                    }
                    Rect textRectangle = DrawStyles.measureText(textSize, measureText, Paint.Align.CENTER);
                    textRectangle.offset((int) (((drawShape.xs[2] + xDisplayOffset) - viewport.left)  * zoom - (textRectangle.width() * 0.5f)), (int) (((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom ));
                    textRectangle.inset(-5, -5);

                    // minY and maxY are the vertical span of the dimension line in pixels.
                    float minY = Math.min(((drawShape.ys[0] + yDisplayOffset) - viewport.top)  * zoom, ((drawShape.ys[1] + yDisplayOffset) - viewport.top)  * zoom);
                    float maxY = Math.max(((drawShape.ys[0] + yDisplayOffset) - viewport.top)  * zoom, ((drawShape.ys[1] + yDisplayOffset) - viewport.top)  * zoom);
                    // The text sits inside the span, so the line is cut at the box's top and
                    // bottom, both pushed down by markerSize to match the shifted baseline.
                    if (textRectangle.top > minY && textRectangle.bottom < maxY) {
                        surface.drawLine(((drawShape.xs[2] + xDisplayOffset) - viewport.left)  * zoom, minY, ((drawShape.xs[2] + xDisplayOffset) - viewport.left)  * zoom, textRectangle.top + markerSize, paint);
                        surface.drawLine(((drawShape.xs[2] + xDisplayOffset) - viewport.left)  * zoom, maxY, ((drawShape.xs[2] + xDisplayOffset) - viewport.left)  * zoom, textRectangle.bottom + markerSize, paint);
                    } else if (textRectangle.bottom < minY) {
                        surface.drawLine(((drawShape.xs[2] + xDisplayOffset) - viewport.left)  * zoom, maxY, ((drawShape.xs[2] + xDisplayOffset) - viewport.left)  * zoom, textRectangle.bottom + markerSize, paint);
                    } else if (textRectangle.top > maxY) {
                        surface.drawLine(((drawShape.xs[2] + xDisplayOffset) - viewport.left)  * zoom, minY, ((drawShape.xs[2] + xDisplayOffset) - viewport.left)  * zoom, textRectangle.top + markerSize, paint);
                    } else if ((!(textRectangle.top < minY) || !(textRectangle.bottom > minY)) && textRectangle.bottom > maxY && textRectangle.top < maxY) {
                        textOffsetY = maxY - textRectangle.top + 10;
                        surface.drawLine(((drawShape.xs[2] + xDisplayOffset) - viewport.left)  * zoom, minY, ((drawShape.xs[2] + xDisplayOffset) - viewport.left)  * zoom, maxY + 10, paint);
                    } else {
                        textOffsetY = minY - textRectangle.bottom - 10;
                        surface.drawLine(((drawShape.xs[2] + xDisplayOffset) - viewport.left)  * zoom, maxY, ((drawShape.xs[2] + xDisplayOffset) - viewport.left)  * zoom, minY - 10, paint);
                    }
                }
            }

            // The text is drawn even when autoBreak is set. Its position is x2/y2 plus the shift
            // chosen above and markerSize.
            surface.drawText(measureText, textShiftX + ((drawShape.xs[2] + xDisplayOffset) - viewport.left) * zoom, textOffsetY + ((((drawShape.ys[2] + yDisplayOffset) - viewport.top) * zoom) + markerSize), paints.textPaint(layers.getLayerColor(drawShape.order), textSize, Paint.Align.CENTER));
        } else if (drawShape.shapeType == SHAPE_ALIGNED_DIM) {
            // Aligned dimension: the label is the straight-line distance between points 0 and 1.
            String measureText = Measures.formatMeasure(Geometry.distance(drawShape.xs[0], drawShape.ys[0], drawShape.xs[1], drawShape.ys[1]) * unitScale,  decimalPlaces, currentStep);
            float textSize = this.textSize;
            if (scaleText) {
                textSize *= zoom;
            }

            if (!autoBreak) {
                Rect textRectangle = DrawStyles.measureText(textSize, measureText, Paint.Align.CENTER);
                // Positions in this branch use only the viewport and zoom; xDisplayOffset and
                // yDisplayOffset are not applied. The text box is centred on x2 and moved down by
                // 40% of its height before padding.
                textRectangle.offset((int) (((drawShape.xs[2] - viewport.left) * zoom - (textRectangle.width() * 0.5f))), (int) (((drawShape.ys[2] - viewport.top) * zoom + (textRectangle.height() * 0.4f))));
                textRectangle.inset(-5, -5);

                //the dimension line runs parallel to the measured points, through the text position
                float[] midPoint = Geometry.perpendicularIntersection(drawShape.xs[0], drawShape.ys[0], drawShape.xs[1], drawShape.ys[1], drawShape.xs[2], drawShape.ys[2]);
                // The angle and length from the perpendicular foot to the text point form the
                // vector that moves points 0 and 1 onto the dimension line.
                float dLineAngle = Geometry.angleDegrees(midPoint[0], midPoint[1], drawShape.xs[2], drawShape.ys[2]);
                float dLineLength = Geometry.distance(midPoint[0], midPoint[1], drawShape.xs[2], drawShape.ys[2]);
                float rectLeft = ((drawShape.xs[2] - viewport.left) * zoom);
                float rectTop = ((drawShape.ys[2]  - viewport.top)  * zoom);
                // E and F are points 0 and 1 moved by that vector, then converted to screen
                // pixels.
                float pointEx = ((drawShape.xs[0] + (Geometry.xOffset(dLineLength, dLineAngle)) - viewport.left)  * zoom);
                float pointEy = ((drawShape.ys[0] + (Geometry.yOffset(dLineLength, dLineAngle)) - viewport.top)  * zoom);
                float pointFx = ((drawShape.xs[1]  + (Geometry.xOffset(dLineLength, dLineAngle)) - viewport.left)  * zoom);
                float pointFy = ((drawShape.ys[1]  + (Geometry.yOffset(dLineLength, dLineAngle)) - viewport.top)  * zoom);
                // As named, minY/maxY hold the x range of E–F, and minX/maxX hold its y range.
                float minY = Math.min(pointEx, pointFx);
                float maxY = Math.max(pointEx, pointFx);
                float minX = Math.min(pointEy, pointFy);
                float maxX = Math.max(pointEy, pointFy);

                // The text point lies inside the E–F bounding box, grown by a pixel so that a level
                // line counts, so the line is cut at the text box. The top and bottom edges are
                // tried first; if either misses, the left and right edges are used.
                if (rectLeft > minY - 1 && rectLeft < maxY + 1 && rectTop > minX - 1 && rectTop < maxX + 1) {
                    float[] lineA = Geometry.segmentIntersection(pointEx, pointEy, pointFx, pointFy, textRectangle.left, textRectangle.bottom, textRectangle.right, textRectangle.bottom);
                    float[] lineB = Geometry.segmentIntersection(pointEx, pointEy, pointFx, pointFy, textRectangle.left, textRectangle.top, textRectangle.right, textRectangle.top);
                    if (lineA == null || lineB == null) {
                        lineA = Geometry.segmentIntersection(pointEx, pointEy, pointFx, pointFy, textRectangle.left, textRectangle.top, textRectangle.left, textRectangle.bottom);
                        lineB = Geometry.segmentIntersection(pointEx, pointEy, pointFx, pointFy, textRectangle.right, textRectangle.top, textRectangle.right, textRectangle.bottom);
                    }
                    if (lineA != null && lineB != null) {
                        // Each crossing is paired with the nearer endpoint so the two pieces stop
                        // at the box and do not run through it.
                        if (Geometry.distance(lineA[0], lineA[1], pointEx, pointEy) < Geometry.distance(lineB[0], lineB[1], pointEx, pointEy)) {
                            surface.drawLine(pointEx, pointEy, lineA[0], lineA[1], paint);
                            surface.drawLine(pointFx, pointFy, lineB[0], lineB[1], paint);
                        } else {
                            surface.drawLine(pointEx, pointEy, lineB[0], lineB[1], paint);
                            surface.drawLine(pointFx, pointFy, lineA[0], lineA[1], paint);
                        }
                    } else {
                        // If no pair of crossings is found, the full line is drawn through the
                        // text.
                        surface.drawLine(pointEx, pointEy, pointFx, pointFy, paint);
                    }
                } else if (rectLeft < minY) {
                    float rectPx;
                    float rectPy;
                    if (pointEx > pointFx) {
                        rectPy = pointEy;
                        rectPx = pointEx;
                    } else {
                        rectPy = pointFy;
                        rectPx = pointFx;
                    }
                    float[] lineA = Geometry.segmentIntersection(rectLeft, rectTop, rectPx, rectPy, textRectangle.left, textRectangle.top, textRectangle.right, textRectangle.top);
                    if (lineA == null) {
                        lineA = Geometry.segmentIntersection(rectLeft, rectTop, rectPx, rectPy, textRectangle.left, textRectangle.bottom, textRectangle.right, textRectangle.bottom);
                    }
                    if (lineA == null) {
                        lineA = Geometry.segmentIntersection(rectLeft, rectTop, rectPx, rectPy, textRectangle.right, textRectangle.top, textRectangle.right, textRectangle.bottom);
                    }
                    surface.drawLine(rectPx, rectPy, lineA[0], lineA[1], paint);
                } else {
                    float rectPx;
                    float rectPy;
                    if (pointEx < pointFx) {
                        rectPy = pointEy;
                        rectPx = pointEx;
                    } else {
                        rectPy = pointFy;
                        rectPx = pointFx;
                    }
                    float[] lineA = Geometry.segmentIntersection(rectLeft, rectTop, rectPx, rectPy, textRectangle.left, textRectangle.top, textRectangle.right, textRectangle.top);
                    if (lineA == null) {
                        lineA = Geometry.segmentIntersection(rectLeft, rectTop, rectPx, rectPy, textRectangle.left, textRectangle.bottom, textRectangle.right, textRectangle.bottom);
                    }
                    if (lineA == null) {
                        lineA = Geometry.segmentIntersection(rectLeft, rectTop, rectPx, rectPy, textRectangle.left, textRectangle.top, textRectangle.left, textRectangle.bottom);
                    }
                    surface.drawLine(rectPx, rectPy, lineA[0], lineA[1], paint);
                }
                //extension lines from the measured points to the dimension line
                surface.drawLine((drawShape.xs[0] - viewport.left) * zoom, (drawShape.ys[0] - viewport.top) * zoom, pointEx, pointEy, paint);
                surface.drawLine((drawShape.xs[1] - viewport.left) * zoom, (drawShape.ys[1] - viewport.top) * zoom, pointFx, pointFy, paint);
                // Joint dots sit where the extension lines meet the dimension line.
                if (jointRadius > 0) {
                    surface.drawCircle(pointEx, pointEy, jointRadius, paints.fillPaint(layers.getLayerColor(drawShape.order)));
                    surface.drawCircle(pointFx, pointFy, jointRadius, paints.fillPaint(layers.getLayerColor(drawShape.order)));
                }
            }
            // The baseline is lowered by 30% of the text size so the text sits roughly centred on
            // the text point.
            surface.drawText(measureText, (drawShape.xs[2] - viewport.left) * zoom, (drawShape.ys[2] - viewport.top) * zoom + 0.3f * textSize, paints.textPaint(layers.getLayerColor(drawShape.order), textSize, Paint.Align.CENTER));
        }
    }

    /**
     * Passes each handle of a shape to appendPoint in a fixed order per type. Example: a line from
     * (0,0) to (10,4) yields points (0,0) and (10,4), then a centre handle at (5,2).
     */
    private void addShapeHandles(Shape drawShape) {
        if (drawShape.shapeType == SHAPE_LINE) {
            appendPoint(drawShape.xs[0], drawShape.ys[0], ACTION_POINT);
            appendPoint(drawShape.xs[1], drawShape.ys[1], ACTION_POINT);
            appendPoint((drawShape.xs[0] + drawShape.xs[1]) * 0.5f, (drawShape.ys[0] + drawShape.ys[1]) * 0.5f, ACTION_CENTER);
        } else if (drawShape.shapeType == SHAPE_FREEHAND) {
            // One handle is added per vertex, then one per segment at its bulge-aware midpoint;
            // bulges[i-1] belongs to the segment from vertex i-1 to vertex i. A single vertex gets
            // no midpoints.
            if (drawShape.pointCount > 0) {
                for (int i = 0; i < drawShape.pointCount; i++) {
                    appendPoint(drawShape.xs[i], drawShape.ys[i], ACTION_POINT);
                }
                if (drawShape.pointCount > 1) {
                    for (int i = 1; i < drawShape.pointCount; i++) {
                        float[] midPoint = Shape.arcMidpoint(drawShape.xs[i - 1], drawShape.ys[i - 1], drawShape.xs[i], drawShape.ys[i], drawShape.bulges[i - 1]);
                        appendPoint(midPoint[0], midPoint[1], ACTION_MIDPOINT);
                    }
                    // The closing segment from the last vertex back to vertex 0 uses
                    // bulges[pointCount-1], so a closed shape needs pointCount bulges.
                    if (drawShape.closed) {
                        float[] midPoint = Shape.arcMidpoint(drawShape.xs[drawShape.pointCount - 1], drawShape.ys[drawShape.pointCount - 1], drawShape.xs[0], drawShape.ys[0], drawShape.bulges[drawShape.pointCount - 1]);
                        appendPoint(midPoint[0], midPoint[1], ACTION_MIDPOINT);
                    }
                }
            }
        } else if (drawShape.shapeType == SHAPE_POINT) {
            appendPoint(drawShape.xs[0], drawShape.ys[0], ACTION_CENTER);
        } else if (drawShape.shapeType == SHAPE_CIRCLE) {
            appendPoint(drawShape.xs[0], drawShape.ys[0], ACTION_CENTER);
            appendPoint(drawShape.xs[1], drawShape.ys[1], ACTION_POINT);
        } else if (drawShape.shapeType == SHAPE_ARC) {
            appendPoint(drawShape.xs[0], drawShape.ys[0], ACTION_POINT);
            appendPoint(drawShape.xs[1], drawShape.ys[1], ACTION_POINT);
            appendPoint(drawShape.xs[2], drawShape.ys[2], ACTION_POINT);
            appendPoint(drawShape.xs[3], drawShape.ys[3], ACTION_CENTER);
        } else if (drawShape.shapeType == SHAPE_TEXT || drawShape.shapeType == SHAPE_PICTURE) {
            appendPoint(drawShape.xs[0], drawShape.ys[0], ACTION_CENTER);
        } else if (drawShape.shapeType == SHAPE_DIM || drawShape.shapeType == SHAPE_ALIGNED_DIM) {
            appendPoint(drawShape.xs[0], drawShape.ys[0], ACTION_POINT);
            appendPoint(drawShape.xs[1], drawShape.ys[1], ACTION_POINT);
            appendPoint(drawShape.xs[2], drawShape.ys[2], ACTION_POINT);
        }
    }

    //snaps (x, y) to the nearest enabled guide angle around the anchor (x2, y2)
    private float[] shapeOrOrthoSnap(float x, float y, float x2, float y2) {
        // When no guide set is on, the point is returned unchanged.
        float[] newPoint = new float[]{x,y};

        if (snapModes[12][1] == 1 || snapModes[13][1] == 1 || snapModes[14][1] == 1) {
            // magnetLength starts at 360, so any candidate within a full turn of the current angle
            // replaces it.
            float magnetLength = 360;
            float magnetAngle = 0;
            // This is the direction from the anchor to the point, which is the angle that gets
            // snapped.
            float dLineAngle = Geometry.angleDegrees(x2,y2,x, y);
            if (snapModes[12][1] == 1) {
                // Both 0 and 360 are listed so that angles near a full turn snap without
                // wrap-around; e.g. 355 is 5 from 360 but 355 from 0.
                float[] ortho = new float[]{0,90,180, 270, 360};
                for (int i = 0; i < ortho.length; i++) {
                    if (Math.abs(ortho[i] - dLineAngle) < magnetLength) {
                        magnetLength = Math.abs(ortho[i] - dLineAngle);
                        magnetAngle = ortho[i];
                    }
                }
            }
            // The sets are checked in order with a strict comparison, so on a tie the earlier set
            // keeps its angle; e.g. 90 from the first set beats 90 from the 30-degree set.
            if (snapModes[13][1] == 1) {
                float[] ortho = new float[]{45,135,225,315};
                for (int i = 0; i < ortho.length; i++) {
                    if (Math.abs(ortho[i] - dLineAngle) < magnetLength) {
                        magnetLength = Math.abs(ortho[i] - dLineAngle);
                        magnetAngle = ortho[i];
                    }
                }
            }
            if (snapModes[14][1] == 1) {
                float[] ortho = new float[]{30, 90, 150, 210, 270, 330};
                for (int i = 0; i < ortho.length; i++) {
                    if (Math.abs(ortho[i] - dLineAngle) < magnetLength) {
                        magnetLength = Math.abs(ortho[i] - dLineAngle);
                        magnetAngle = ortho[i];
                    }
                }
            }

            // Only the direction changes; the distance from the anchor is kept, so the snapped
            // point stays as far out as the touch.
            float newMagnetLength = Geometry.distance(x2,y2,x,y);//measure distance between anchor point and mouse point
            newPoint[0] = Geometry.xOffset(newMagnetLength, magnetAngle) + x2;
            newPoint[1] = Geometry.yOffset(newMagnetLength,magnetAngle) + y2;

            //keep horizontal and vertical lines exact
            if (magnetAngle == 0 || magnetAngle == 180 || magnetAngle == 360) {
                newPoint[1] = y2;
            } if (magnetAngle == 90 || magnetAngle == 270) {
                newPoint[0] = x2;
            }
        }

        return newPoint;
    }

    //returns {distance, index} of the nearest visible, unselected shape, or null when there are no shapes
    private float[] findNearest(float x, float y, boolean labelOnly){
        // Shapes farther than 10000 are never picked, and ties keep the lower index. If nothing
        // qualifies, the result is {10000, -1}, so callers must check for index -1 as well as for
        // null.
        float[] nearPair = new float[2];
        if (drawing.shapes.size() > 0) {
            int index = drawing.shapes.size();
            float closestDistance = 10000;
            int nearestShapeId = -1;
            for (int i = 0; i < index; i++) {
                Shape nearestShape = drawing.getShape(i);
                // Selected shapes and shapes on hidden or erased layers are skipped; with
                // labelOnly set, only text and picture shapes count.
                if (!nearestShape.selected && layers.isLayerVisible(nearestShape.order) && !layers.isLayerErased(nearestShape.order) && (!labelOnly || (labelOnly && (nearestShape.shapeType == SHAPE_TEXT || nearestShape.shapeType == SHAPE_PICTURE)))) {
                    float distance = nearestShape.distanceTo(x, y);
                    // A distance of -1 or below from distanceTo means the shape gives no usable
                    // distance, so it is skipped.
                    if (distance > -1 && distance < closestDistance) {
                        nearestShapeId = i;
                        closestDistance = distance;
                    }
                }
            }
            nearPair[0] = closestDistance;
            nearPair[1] = nearestShapeId;
        } else {
            nearPair = null;
        }
        return nearPair;
    }

    //stores the offset of the touch from the drag start, snapped when possible
    private void updateDragOffset(float touchX, float touchY) {
        // Any exception, such as dragStart being null, is caught and handled by
        // selectTool(activeTool); anchorPoint3 then keeps its previous value.
        try {
            // This inverts the drawShape mapping; e.g. touchX 100 with zoom 2 and viewport.left
            // 100 gives model x 150.
            float mouseX = touchX / zoom + viewport.left;
            float mouseY = touchY / zoom + viewport.top;
            // The snap uses dragStart as its anchor; a null result means no snap applies, and the
            // raw point is used.
            float[] mousePair = snapPoint(mouseX,mouseY,dragStart.x,dragStart.y);
            if (mousePair != null){
                // An offset from dragStart is stored, not an absolute position.
                anchorPoint3 = new PointF(mousePair[0] - dragStart.x, mousePair[1] - dragStart.y);
            } else {
                anchorPoint3 = new PointF(mouseX - dragStart.x, mouseY - dragStart.y);
            }
        } catch (Exception e) {
            selectTool(activeTool);
        }
    }

    /*
     * Turns coordinates, typed or clicked, into the steps of multi-input drawing and editing commands,
     * and pans the view or restores saved view settings. handleInput first converts each input to
     * drawing units by dividing by unitScale, resolving relative and polar forms against the last
     * pending point or the anchor. It then dispatches on the integer mode, which works as a state
     * machine: early modes append to the parallel pending arrays pointXs/pointYs/pointFlags and
     * advance mode, and a finishing mode adds a Shape or edits the selection, pushes an EditAction
     * onto history, clears pending points and returns to the starting mode so the command repeats.
     * panView and parseViewSettings share origin, zoom and viewport, which describe the visible
     * region.
     */

	/**
	 * The last finished point, set when a two-point shape or an arc completes; relative input uses
	 * it as its base when no points are pending.
	 */
	private float anchorX, anchorY;

	/**
	 * Pans view by the amount dragged.
	 * 
	 * @param touchX
	 *            x position of mouse.
	 * @param touchY
	 *            y position of mouse.
	 * @param makeEditAction
	 *            saves original pan position if true.
	 */
	private void panView(float touchX, float touchY, boolean makeEditAction) {
		// Any exception during the pan is caught and turned into selecting the activeTool
		// tool, so it never propagates to the caller.
		try {
			// The origin and zoom are recorded before they change, so undoing this entry restores
			// the view from before the drag.
			if (makeEditAction)
				history.record(new EditAction(history, origin.x, origin.y, zoom));
			// Screen distance is divided by zoom to get drawing units and subtracted, so the
			// content follows the drag; a 50 px drag at zoom 2 moves the origin by 25, and the int
			// cast truncates 3 px at zoom 2 to 1.
			origin.x -= (int) ((touchX - dragStart.x) / zoom);
			origin.y -= (int) ((touchY - dragStart.y) / zoom);
			viewport = new Rect(origin.x, origin.y, (int)(origin.x + viewWidth), (int)(origin.y + viewHeight));
		} catch (Exception e) {
			selectTool(activeTool);
		}
	}

	/**
	 * Applies the view position, zoom and background image found in the
	 * lines of a saved drawing.
	 */
	static void parseViewSettings(Game game, String text) {
		// Each tag line is followed by its values on the next lines, one value per line.
		String[] lines = text.split("\n");
		int i = 0;
		// The index skips a tag together with its values, so value lines are never tested as tags;
		// any unrecognised line advances by one.
		do {
			// Origin x, origin y and zoom follow on three lines; parsing as float and then
			// truncating accepts decimal text. A tag with fewer following lines throws
			// ArrayIndexOutOfBoundsException.
			if (lines[i].compareToIgnoreCase("[VIEWBASE]") == 0) {
				game.setViewport(Float.parseFloat(lines[i + 1]), Float.parseFloat(lines[i + 2]), Float.parseFloat(lines[i + 3]));
				i += 4;
			} else if (lines[i].compareToIgnoreCase("[IMAGE]") != 0 && lines[i].compareToIgnoreCase("[CAMERA IMAGE]") != 0) {
				i++;
			} else {
				game.backgroundName = lines[i + 1];
				game.background = DxfFileIo.loadBitmap(lines[i + 1]);
				i += 2;
			}
		} while (i < lines.length);
	}

	/**
	 * Handles incoming coordinates.
	 * 
	 * @param me [0] is input type, [1] is left or x, [2] is top or y.
	 */
	private void handleInput(float[] me) {
		// Input types:
		// 1 = absolute coordinate
		// 2 = coordinate relative to the last point
		// 3 = single value, i.e., a distance
		// 4 = polar coordinate (distance and angle)
		// 5 = polar coordinate relative to the last point
		// 6 = angle, used when rotating
		// 7 = factor or distance, used when scaling
		if ((me[0] == 3) && (mode != 310) && (mode != 321)) {
			fixedDistance = me[1] / unitScale; commandText = "";
		} else {
			// Polar input relative to the last pending point, or to the anchor when nothing is
			// pending; only the distance is divided by unitScale, and the angle in me[2] is left
			// unchanged.
			if (me[0] == 5) {
				if (pointXs != null) {
					// pointXs and pointYs are kept at the same length, so pointXs.length indexes
					// both.
					float x2 = pointXs[pointXs.length - 1] + Geometry.xOffset(me[1] / unitScale, me[2]);
					float y2 = pointYs[pointXs.length - 1] + Geometry.yOffset(me[1] / unitScale, me[2]);
					me[1] = x2; me[2] = y2;
				} else {
					float x2 = anchorX + Geometry.xOffset(me[1] / unitScale, me[2]);
					float y2 = anchorY + Geometry.yOffset(me[1] / unitScale, me[2]);
					me[1] = x2; me[2] = y2;
				}
			} else if (me[0] == 4) {
				// Absolute polar input is measured from the drawing origin (0,0).
				float x2 = Geometry.xOffset(me[1] / unitScale, me[2]); 
				float y2 = Geometry.yOffset(me[1] / unitScale, me[2]);
				me[1] = x2; me[2] = y2;
			} else if (me[0] == 2) {
				// Example: last pending point (10,20), input (3,-4) and unitScale 1 give (13,16).
				if (pointXs != null) {
					me[1] = (me[1] / unitScale) + pointXs[pointXs.length - 1]; 
					me[2] = (me[2] / unitScale) + pointYs[pointXs.length - 1];
				} else {
					me[1] = (me[1] / unitScale) + anchorX; me[2] = (me[2] / unitScale) + anchorY;
				}
			} else if (me[0] == 1) {
				me[1] = me[1] / unitScale; me[2] = me[2] / unitScale;
			} else if (me[0] == 3) {
				// A bare value reaching here (modes 310, 321) is only scaled; me[2] keeps whatever
				// it held.
				me[1] = me[1] / unitScale;
			}

			// Each drawing command is a chain of modes: early ones append the point and advance,
			// and the last builds the Shape, pushes the index drawing.shapes.size() - 1 (relying
			// on the new shape being last) and returns to the first mode so the command repeats.
			if (this.mode == 305) {
				appendPoint(me[1], me[2], 7);
				showStatus(context.getString(R.string.SB_LINE_2));
				this.mode = 306;
			} else if (this.mode == 306) {
				// The anchor moves to the end point, so the next relative input continues from
				// there.
				anchorX = me[1]; anchorY = me[2]; anchorSet = true;
				drawing.addShape(new Shape(
						0, layers.currentLayer, pointXs[0], pointYs[0], me[1], me[2]));
				history.record(new EditAction(history, drawing.shapes.size() - 1));
				clearPending(); mode = 305;
				showStatus(context.getString(R.string.SB_LINE_1));
			} else if (this.mode == 307) {
				appendPoint(me[1], me[2], 7);
				showStatus(context.getString(R.string.SB_RECT_2));
				this.mode = 308;
			} else if (this.mode == 308) {
				// Opposite corners give all four: first (0,0) and second (4,3) produce (0,0),
				// (4,0), (4,3), (0,3).
				float[] xs = new float[]{pointXs[0], me[1], me[1], pointXs[0]};
				float[] ys = new float[]{pointYs[0], pointYs[0], me[2], me[2]};
				drawing.addShape(new Shape(layers.currentLayer, 4, xs, ys, null, true));
				history.record(new EditAction(history, drawing.shapes.size() - 1));
				clearPending(); mode = 307;
				showStatus(context.getString(R.string.SB_RECT_1));
			} else if (this.mode == 309) {
				appendPoint(me[1], me[2], 7);
				showStatus(context.getString(R.string.SB_CIRCLE_CR_2));
				this.mode = 310;
			} else if (this.mode == 310) {
				// A bare value is a radius, so the second point is placed that far right of the
				// centre: centre (2,2) and radius 5 give (7,2).
				if (me[0] == 3) {
					drawing.addShape(new Shape(
							2, layers.currentLayer, pointXs[0], pointYs[0], pointXs[0] + me[1], pointYs[0]));
				} else {
					drawing.addShape(new Shape(
							2, layers.currentLayer, pointXs[0], pointYs[0], me[1], me[2]));
				}
				history.record(new EditAction(history, drawing.shapes.size() - 1));
				clearPending(); mode = 309;
				showStatus(context.getString(R.string.SB_CIRCLE_CR_1));
			} else if (this.mode == 311) {
				appendPoint(me[1], me[2], 7);
				showStatus(context.getString(R.string.SB_CIRCLE_2P_2));
				this.mode = 312;
			} else if (this.mode == 312) {
				// The midpoint of the two points is the centre and the second point lies on the
				// circle: (0,0) and (6,8) give centre (3,4).
				float cX = (pointXs[0] + me[1]) * 0.5f, cY = (pointYs[0] + me[2]) * 0.5f;
				drawing.addShape(new Shape(2, layers.currentLayer, cX, cY, me[1], me[2]));
				history.record(new EditAction(history, drawing.shapes.size() - 1));
				clearPending(); mode = 311;
				showStatus(context.getString(R.string.SB_CIRCLE_2P_1));
			}else if (this.mode == 316) {  
				// No pending points are used here, so each input places one point shape and the
				// mode stays 316.
				drawing.addShape(new Shape(layers.currentLayer, me[1], me[2]));				
				history.record(new EditAction(history, drawing.shapes.size() - 1));
				showStatus(context.getString(R.string.SB_POINT_1));
			} else if (this.mode == 317) {
				appendPoint(me[1], me[2], 7);
				showStatus(context.getString(R.string.SB_POLYGON_2));
				this.mode = 318;
			} else if (this.mode == 318) {
				addPolygon(me[1], me[2]);	
				history.record(new EditAction(history, drawing.shapes.size() - 1));
				clearPending(); 
				mode = 317;
				showStatus(context.getString(R.string.SB_POLYGON_1));
			} else if (this.mode == 319) {
				appendPoint(me[1], me[2], 7);
				showStatus(context.getString(R.string.SB_POLYSTAR_2));
				this.mode = 320;
			} else if (this.mode == 320) {
				// inc is the direction from the centre to the clicked point, s the angle step, and
				// d the outer radius; each outer vertex is appended twice, so with 5 sides s is 72
				// and the pending arrays end with 11 entries: centre, then outer vertices at odd
				// indices and copies at even ones.
				float inc = Geometry.angleDegrees(pointXs[0], pointYs[0], me[1], me[2]);
				float s = 360 / (float) polygonSides;
				float d = Geometry.distance(pointXs[0], pointYs[0], me[1], me[2]);
				for (int y = 1, n = 0; y <= polygonSides * 2; y += 2, n++) {
					float p1x = pointXs[0] + Geometry.xOffset(d, (n * s) + inc), p1y = pointYs[0] + Geometry.yOffset(d, (n * s) + inc);
					appendPoint(p1x, p1y, 7); appendPoint(p1x, p1y, 7);
				}
				showStatus(context.getString(R.string.SB_POLYSTAR_3));
				this.mode = 321;
			} else if (this.mode == 321) {
				Log.d("DEBUG", "here");
				float s = 360 / (float) polygonSides;
				// Half a step added to the recovered inc places each inner vertex between two
				// outer ones (with 5 sides, at inc+36, inc+108, ...), at radius me[1], overwriting
				// the even-index copies.
				float inc = Geometry.angleDegrees(pointXs[0], pointYs[0], pointXs[1], pointYs[1]) + 0.5f * s;
				float d = me[1];
				for (int y = 2, n = 0; y <= polygonSides * 2; y += 2, n++) {
					float p1x = pointXs[0] + Geometry.xOffset(d, (n * s) + inc), p1y = pointYs[0] + Geometry.yOffset(d, (n * s) + inc);
					pointXs[y] = p1x; pointYs[y] = p1y;
				}
				float[] xs = new float[polygonSides*2];
				float[] ys = new float[polygonSides*2];
				// Index 0 (the centre) is skipped, so the shape alternates outer and inner
				// vertices.
				for (int i = 0; i < polygonSides * 2; i++) { xs[i] = pointXs[i+1]; ys[i] = pointYs[i+1]; }
				drawing.addShape(new Shape(layers.currentLayer, polygonSides*2, xs, ys, null, true));
				history.record(new EditAction(history, drawing.shapes.size() - 1));
				clearPending(); mode = 319;
				showStatus(context.getString(R.string.SB_POLYSTAR_1));
			} else if (this.mode == 313) {
				appendPoint(me[1], me[2], 7);
				showStatus(context.getString(R.string.SB_ARC_2));
				mode = 314;
			} else if (this.mode == 314) {
				appendPoint(me[1], me[2], 7);
				showStatus(context.getString(R.string.SB_ARC_3));
				mode = 315;
			} else if (this.mode == 315) {
				// A null result leaves the drawing unchanged and shows the error status; pending
				// points are cleared and mode returns to 313 either way.
				float[] arcInfo = Geometry.circumcenter(pointXs[0], pointYs[0], pointXs[1], pointYs[1], me[1], me[2]);
				if (arcInfo != null) {
					anchorX = me[1]; anchorY = me[2]; anchorSet = true;
					drawing.addShape(new Shape(layers.currentLayer, 
							pointXs[0], pointYs[0], pointXs[1], pointYs[1], me[1], me[2], arcInfo[0], arcInfo[1]));
					history.record(new EditAction(history, drawing.shapes.size() - 1));
					showStatus(context.getString(R.string.SB_ARC_1));
				} else showStatus(context.getString(R.string.SB_ARC_ERROR));
				clearPending(); mode = 313;
			} else if (this.mode == 322) { 
				// Each input adds a vertex both to the pending arrays and to pendingShape, created
				// on the first point; mode stays 322.
				int pointCount = 0;
				if (pointXs != null) pointCount = pointXs.length; 
				if (pointCount == 0) {
					pendingShape = new Shape(7, layers.currentLayer);
				}
				appendPoint(me[1], me[2], 7); 
				// pointCount is the length before appending, so it indexes the point just added.
				pendingShape.addPoint(pointXs[pointCount], pointYs[pointCount]);
				showStatus(context.getString(R.string.SB_POLY_LINE_2)); 
			} else if (this.mode == 323) {
				// As a tap does, the last pending point is duplicated for the arc's middle point
				// and the new end follows it; idx indexes that end in the pending arrays.
				appendPoint(pointXs[pointXs.length - 1], pointYs[pointYs.length - 1], 7);
				appendPoint(me[1], me[2], 7);
				int idx = pointXs.length - 1;
				pendingShape.addPoint(me[1], me[2]);
				int pc = pendingShape.pointCount - 1; 
				// pc indexes the new vertex; the arc continues tangent to the previous segment
				// using that segment's bulge, so pendingShape needs at least three points here.
				float[] arc = Shape.tangentArc(pendingShape.xs[pc-2], pendingShape.ys[pc-2], pendingShape.xs[pc-1], pendingShape.ys[pc-1], 
						pendingShape.bulges[pc-2], pendingShape.xs[pc], pendingShape.ys[pc]);
				pointXs[idx-1] = arc[0]; pointYs[idx-1] = arc[1];
				pendingShape.bulges[pc-1] = Shape.arcBulge(pendingShape.xs[pc-1], pendingShape.ys[pc-1], arc[0], arc[1], pendingShape.xs[pc], pendingShape.ys[pc]);
				// A zero bulge drops one pending entry by moving the last into the one before it
				// and truncating all three arrays together.
				if (pendingShape.bulges[pc-1] == 0) {
					pointXs[idx-1] = pointXs[idx]; pointYs[idx-1] = pointYs[idx];
					markerColors[idx-1] = markerColors[idx];
					pointXs = Measures.copyFloats(pointXs, pointXs.length - 1);
					pointYs = Measures.copyFloats(pointYs, pointYs.length - 1);
					markerColors = Measures.copyInts(markerColors, markerColors.length - 1);					
				}
				showStatus(context.getString(R.string.SB_POLY_ARC1_2)); 
			} else if (this.mode == 324) {
				// Three-point arcs: 324 takes the start point (creating pendingShape on the first
				// input), and later the arc's middle point before switching to 325 for the end
				// point.
				int pointCount = 0;
				if (pointXs != null) pointCount = pointXs.length; 
				appendPoint(me[1], me[2], 7);
				if (pointCount == 0) {
					pendingShape = new Shape(7, layers.currentLayer);
					pendingShape.addPoint(pointXs[pointCount], pointYs[pointCount]); 
					mode = 324;
					showStatus(context.getString(R.string.SB_POLY_ARC2_2)); 
				} else {
					mode = 325;
					showStatus(context.getString(R.string.SB_POLY_ARC2_3)); 
				}
			} else if (this.mode == 325) {
				appendPoint(me[1], me[2], 7); 
				pendingShape.addPoint(me[1], me[2]);
				// In the pending arrays pc is the end, pc-1 the middle and pc-2 the start; only
				// the end goes into pendingShape, and the middle is kept only as the bulge of
				// vertex bc-1.
				int pc = pointXs.length - 1; int bc = pendingShape.pointCount - 1;
				pendingShape.bulges[bc-1] = Shape.arcBulge(pointXs[pc-2], pointYs[pc-2], pointXs[pc-1], pointYs[pc-1], pointXs[pc], pointYs[pc]);
				// When the bulge is zero the middle point is removed, so the end point moves to
				// pc-1 and becomes the start of the next arc.
				if (pendingShape.bulges[bc-1] == 0) {
					pointXs[pc-1] = pointXs[pc]; pointYs[pc-1] = pointYs[pc];
					markerColors[pc-1] = markerColors[pc];
					pointXs = Measures.copyFloats(pointXs, pointXs.length - 1);
					pointYs = Measures.copyFloats(pointYs, pointYs.length - 1);
					markerColors = Measures.copyInts(markerColors, markerColors.length - 1);					
				}
				mode = 324;
				showStatus(context.getString(R.string.SB_POLY_ARC2_2)); 
			} else if ((this.mode != 100) && (this.mode != 102)) {
				if (this.mode == 101) {
					// Selected indices are copied for the history entry so undo and redo target
					// the same shapes.
					int[] redo = new int[drawing.selection.size()];
					for (int i=0; i<drawing.selection.size(); i++)
						redo[i] = (Integer) drawing.selectedIndices.get(i);
					// The base point was appended twice, so length - 2 is the base; base (1,1) and
					// target (4,5) move the selection by (3,4).
					int pc = pointXs.length - 2;
					history.record(new EditAction(history, redo, me[1] - pointXs[pc], me[2] - pointYs[pc]));
					drawing.moveSelected(me[1] - pointXs[pc], me[2] - pointYs[pc]);
					redrawShapes();
					mode = 100;
					showStatus(context.getString(R.string.SB_MOVE_1));
				} else if (this.mode == 103) {
					int pc = pointXs.length - 2;
					// Each input adds another offset copy of the selection while staying in mode
					// 103.
					int[] redo = drawing.duplicateSelected(me[1] - pointXs[pc], me[2] - pointYs[pc]);
					history.record(new EditAction(history, 8, redo));
					copyCount += 1; showStatus(context.getString(R.string.SB_COPY_2));
				} else if ((this.mode != 104) && (this.mode != 107)) {
					if (this.mode == 105) {
						if (me[0] == 6) {
							// angle entered: build the reference and target directions from the base point
							appendPoint(pointXs[pointXs.length - 1] + 20, pointYs[pointXs.length - 1], 7);
							appendPoint(pointXs[pointXs.length - 2] + Geometry.xOffset(20, me[1]),
									pointYs[pointXs.length - 2] + Geometry.yOffset(20, me[1]), 7);
							int[] redo = new int[drawing.selection.size()];
							for (int i=0; i<drawing.selection.size(); i++)
								redo[i] = (Integer) drawing.selectedIndices.get(i);
							int pc = pointXs.length - 1;
							float[] refLine = new float[]{pointXs[pc-1], pointYs[pc-1], pointXs[pc], pointYs[pc]};
							history.record(new EditAction(history, 9, redo, pointXs[pc-2], pointYs[pc-2], refLine));
							drawing.transformSelected(pointXs[pc-2], pointYs[pc-2], pointXs[pc-1], pointYs[pc-1], pointXs[pc], pointYs[pc]);
							redrawShapes();
							mode = 104;
							showStatus(context.getString(R.string.SB_ROTATE_1));
						} else {
							appendPoint(me[1], me[2], 7);
							int pc = pointXs.length - 1;
							// A reference point equal to the base gives no direction, so the
							// command is cancelled; otherwise a copy is appended as a target
							// placeholder for mode 106 to overwrite.
							if (Geometry.distance(pointXs[pc-1], pointYs[pc-1], pointXs[pc], pointYs[pc]) > 0) {
								appendPoint(pointXs[pc], pointYs[pc], 7);
								mode = 106;
								showStatus(context.getString(R.string.SB_ROTATE_3));
							} else {
								cancelCommand();
								showStatus(context.getString(R.string.SB_ROTATE_ERROR));
							}
						}
					} else if (this.mode == 106) {
						int pc = pointXs.length - 1;
						if (me[0] == 6) {
							// An angle target replaces the placeholder with a point 20 units from
							// the base.
							float x2 = pointXs[pc-2] + Geometry.xOffset(20, me[1]);
							float y2 = pointYs[pc-2] + Geometry.yOffset(20, me[1]);
							pointXs[pc] = x2; pointYs[pc] = y2;
						} else {
							pointXs[pc] = me[1]; pointYs[pc] = me[2];
						}
						int[] redo = new int[drawing.selection.size()];
						for (int i=0; i<drawing.selection.size(); i++)
							redo[i] = (Integer) drawing.selectedIndices.get(i);
						float[] refLine = new float[]{pointXs[pc-1], pointYs[pc-1], pointXs[pc], pointYs[pc]};
						history.record(new EditAction(history, 9, redo, pointXs[pc-2], pointYs[pc-2], refLine));
						drawing.transformSelected(pointXs[pc-2], pointYs[pc-2], pointXs[pc-1], pointYs[pc-1], pointXs[pc], pointYs[pc]);
						redrawShapes();
						mode = 104;
						showStatus(context.getString(R.string.SB_ROTATE_1));
					} else if (this.mode == 108) {
						if (me[0] == 7) {
							// The reference is 100 units right of the base and the target 100 *
							// factor, so their ratio equals the factor: 1.5 gives lengths 100 and
							// 150; a factor that is not positive cancels.
							if (me[1] > 0) {
								// factor entered: build reference and target lengths from the base point
								appendPoint(pointXs[pointXs.length - 1] + 100, pointYs[pointXs.length - 1], 7);
								appendPoint(pointXs[pointXs.length - 2] + 100f * me[1], pointYs[pointXs.length - 2], 7);
								int pc = pointXs.length - 1;
								int[] redo = new int[drawing.selection.size()];
								for (int i=0; i<drawing.selection.size(); i++)
									redo[i] = (Integer) drawing.selectedIndices.get(i);
								float[] refLine = new float[]{pointXs[pc-1], pointYs[pc-1], pointXs[pc], pointYs[pc]};
								history.record(new EditAction(history, 10, redo, pointXs[pc-2], pointYs[pc-2], refLine));
								drawing.mapSelected(pointXs[pc-2], pointYs[pc-2], pointXs[pc-1], pointYs[pc-1], pointXs[pc], pointYs[pc]);
								redrawShapes();
								mode = 107;
								showStatus(context.getString(R.string.SB_SCALE_1));
							} else {
								cancelCommand();
								showStatus(context.getString(R.string.SB_SCALE_ERROR));
							}
						} else {
							appendPoint(me[1], me[2], 7);
							int pc = pointXs.length - 1;
							// A zero-length reference cannot define a ratio, so the command is
							// cancelled; otherwise a placeholder target is appended for mode 109.
							if (Geometry.distance(pointXs[pc-1], pointYs[pc-1], pointXs[pc], pointYs[pc]) > 0) {
								appendPoint(pointXs[pc], pointYs[pc], 7);
								mode = 109;
								showStatus(context.getString(R.string.SB_SCALE_3));
							} else {
								cancelCommand();
								showStatus(context.getString(R.string.SB_SCALE_ERROR));
							}
						}
					} else if (this.mode == 109) {
						int pc = pointXs.length - 1;
						if (me[0] == 7) {
							if (me[1] > 0) {
								// An entered length puts the target me[1]/unitScale to the right
								// of the base.
								pointXs[pc] = pointXs[pc-2] + me[1] / unitScale;
								pointYs[pc] = pointYs[pc-2];
							} else {
								cancelCommand();
								showStatus(context.getString(R.string.SB_SCALE_ERROR));
								commandText = "";
								return;
							}
						} else {
							pointXs[pc] = me[1]; pointYs[pc] = me[2];
						}
						int[] redo = new int[drawing.selection.size()];
						for (int i=0; i<drawing.selection.size(); i++)
							redo[i] = (Integer) drawing.selectedIndices.get(i);
						float[] refLine = new float[]{pointXs[pc-1], pointYs[pc-1], pointXs[pc], pointYs[pc]};
						history.record(new EditAction(history, 10, redo, pointXs[pc-2], pointYs[pc-2], refLine));
						drawing.mapSelected(pointXs[pc-2], pointYs[pc-2], pointXs[pc-1], pointYs[pc-1], pointXs[pc], pointYs[pc]);
						redrawShapes();
						mode = 107;
						showStatus(context.getString(R.string.SB_SCALE_1));
					}
				} else {
					// Mode 104 or 107 takes the base point here and advances to 105 or 108.
					appendPoint(me[1], me[2], 7);
					if (this.mode == 104) showStatus(context.getString(R.string.SB_ROTATE_2));
					if (this.mode == 107) showStatus(context.getString(R.string.SB_SCALE_2));
					mode += 1;
				}
			} else {
				// The base point is appended twice, so later modes find it at length - 2;
				// copyCount starts again from zero.
				copyCount = 0; appendPoint(me[1], me[2], 7);
				appendPoint(me[1], me[2], 7);
				if (this.mode == 100) showStatus(context.getString(R.string.SB_MOVE_2));
				if (this.mode == 102) showStatus(context.getString(R.string.SB_COPY_2));
				mode += 1;
			}
			// The typed command text is cleared after every coordinate input.
			commandText = "";
		}
	}

	public String fileName;

    /*
     * Finds the point a drawing cursor should lock onto. snapPoint scans the drawing's shapes,
     * skipping selected ones and those on hidden or erased layers, and keeps the two nearest shapes
     * plus the nearest type-2/4 and type-8 reference points. It then tries nine feature modes in a
     * fixed order, each switched on by a flag in snapModes, and keeps the first candidate whose
     * distance is within snapTolerance divided by zoom. If none qualifies, it rounds the cursor to the
     * grid instead. The chosen point is returned and also kept in anchorPoint, which is reset to null
     * when nothing snaps.
     */

	/**
	 * Divides snapTolerance to give the snap reach in drawing units, so the reach shrinks as zoom
	 * grows; with a positive snapTolerance, a zoom of zero makes the reach infinite.
	 */
	float zoom;
	
	/**
	 * Used in snapPoint as the snap reach before dividing by zoom.
	 */
	public int snapTolerance;
	
	/**
	 * Shapes are read by index through getShape(i), so indices taken during the scan stay valid
	 * only while the list is unchanged.
	 */
	ShapeCollection drawing;
	
	/**
	 * Checked with each shape's order value to leave out shapes on hidden or erased layers.
	 */
	public LayerTable layers;
	
	/**
	 * Snaps the cursor to the first enabled shape feature within reach, trying the modes in order,
	 * and otherwise to the grid. Returns the snapped point, or null when nothing is close enough.
	 */
	private float[] snapPoint(float cursX, float cursY, float selX, float selY){
		// Holds a candidate as [x, y, distance]. The third slot is what gets compared against the
		// reach.
		float[] snapCoords = null;
		// Set only when a feature candidate passes the reach test. Grid snapping does not use this
		// flag.
		boolean snapped = false;
		
		// With the master flag off, every other step is skipped and the method clears anchorPoint
		// and returns null.
		if(snapModes[0][1]==1){
		    int shape1 = -1;
		    int shape2 = -1;
		    int g1 = -1;
		    int g2 = -1;
		    // 10000 acts as "no candidate yet", so a shape farther than that can never become
		    // shape1 or shape2.
		    float dist1 = 10000f;
		    float dist2 = 10000f;
		    float distG = 10000f;
		    float distH = 10000f;
			if(drawing.shapes.size()>0){
		        int i = 0;
		        for(i=0;i < drawing.shapes.size();i++){
			        Shape b = drawing.getShape(i);
			        // Selected shapes are skipped so the shape being edited cannot snap to itself.
			        if(b.selected || !layers.isLayerVisible(b.order) || layers.isLayerErased(b.order)){
        	            continue;
	            	}
	            	else{
	            		// A result of -1 or less from distanceTo is ignored. Because the test is
	            		// <=, a later shape at the same distance takes shape1's place. Example:
	            		// distances 5, 3, 8 leave shape1 at index 1 (3) and shape2 at index 0 (5).
	            		float dist = b.distanceTo(cursX, cursY);
	            		if(dist>-1 && dist <= dist1){
	            			dist2 = dist1;
	            			dist1 = dist;
	            			shape2 = shape1;
	            			shape1 = i;
	            		}
	            		else if(dist>-1 && dist <= dist2){
	            			dist2 = dist;
	            			shape2 = i;
	            		}
	            		
	            		// Separately tracks the type-2 or type-4 shape whose reference point
	            		// (point 0 for type 2, point 3 for type 4) is nearest the cursor. Only
	            		// mode 9 uses this, through g1.
	            		if(b.shapeType == 2 || b.shapeType == 4){
	            			float dstG = 0f;
	            			if(b.shapeType == 2)
	            				dstG = Geometry.distance(cursX, cursY, b.xs[0], b.ys[0]);
	            			else if(b.shapeType == 4)
	            				dstG = Geometry.distance(cursX, cursY, b.xs[3], b.ys[3]);
	            			
	    	            	if(dstG < distG){
	    	            		g1 = i;
	    	            		distG = dstG;
	    	            	}
	    	            }
	    	            // Tracks the type-8 shape with point 0 nearest the cursor. Only mode 6
	    	            // uses this, through g2.
	    	            if(b.shapeType == 8){
	                		float dstH = Geometry.distance(cursX, cursY, b.xs[0], b.ys[0]);
	                		if(dstH < distH){
	                			g2 = i;
	                			distH = dstH;
	                		}
	                	}
	            	}
		        }
		        
		        // Every mode reads shape1, g1 or g2, so with no shape in range the code goes
		        // straight to grid snapping.
		        if(shape1 >= 0){
			        // Modes 1 to 9 are tried in this order. A mode that is switched off, or that
			        // does not apply, leaves snapCoords as it was from the previous pass.
			        for(int qq=1;qq<10;qq++){
			        	// Mode 1 intersects the two nearest shapes, so it needs shape2 as well.
			        	if(qq==1 && snapModes[1][1]==1 && shape2>=0){
			        		int s1 = shape1;
			        		int s2 = shape2;
			        		Shape a = drawing.getShape(s1);
			        		Shape b = drawing.getShape(s2);
			        		// Each branch below either fills this array or sets it to null, and
			        		// null moves the loop on to the next mode.
			        		snapCoords = new float[3];
			        		
			        		// Both shapes are treated as full circles around point 0 with
			        		// radius() as the radius. Of the two intersections, the one
			        		// nearer the cursor wins, and a tie goes to the second.
			        		if(a.shapeType == 2 && b.shapeType == 2){
			        			float x0 = a.xs[0];
			        			float y0 = a.ys[0];
			        			float r0 = a.radius();
			        			float x1 = b.xs[0];
			        			float y1 = b.ys[0];
			        			float r1 = b.radius();
			        			float[] iPoint = Geometry.circleCircleIntersection(x0,y0,r0,x1,y1,r1);
			        			float pdist1 = Geometry.distance(cursX, cursY, iPoint[0],iPoint[1]);
			            		float pdist2 = Geometry.distance(cursX, cursY, iPoint[2],iPoint[3]);
			        			if(pdist1 < pdist2){
			        				snapCoords[0] = iPoint[0];
			        				snapCoords[1] = iPoint[1];
			        				snapCoords[2] = pdist1;
			        			}
			        			else{
			        				snapCoords[0] = iPoint[2];
			        				snapCoords[1] = iPoint[3];
			        				snapCoords[2] = pdist2;
			        			}
			        		}
			        		else if(a.shapeType == 0 && b.shapeType == 0){
			        			// Returns null when the segments do not cross, which drops this
			        			// mode.
			        			float[] iPoint =  Geometry.segmentIntersection
			        					(a.xs[0], a.ys[0], a.xs[1], a.ys[1], b.xs[0], b.ys[0], b.xs[1], b.ys[1]);
			        	   		if(iPoint!=null){
				        			snapCoords[0] = iPoint[0];
				        			snapCoords[1] = iPoint[1];
				        			snapCoords[2] = Geometry.distance(cursX, cursY, snapCoords[0], snapCoords[1]);
			        	   		}
			        	   		else
									snapCoords = null;
			        		}
							else if(a.shapeType == 4 && b.shapeType == 4){
			        			// Type 4 is treated as an arc centred on point 3 with
			        			// radius() as the radius. The intersections of the two full
			        			// circles are then kept only if they lie on both arcs.
			        			float x0 = a.xs[3];
			        			float y0 = a.ys[3];
			        			float r0 = a.radius();
			        			float x1 = b.xs[3];
			        			float y1 = b.ys[3];
			        			float r1 = b.radius();
			        			float[] iPoint = Geometry.circleCircleIntersection(x0,y0,r0,x1,y1,r1);
			        			float[] angsA = Shape.arcAngles(a.xs[3], a.ys[3], a.xs[0], a.ys[0], a.xs[1], a.ys[1], a.xs[2], a.ys[2]);
			        			// Turns the second value from arcAngles (a sweep) into an end
			        			// angle, e.g. start 30 and sweep 90 give the range 30 to 120.
			        			angsA[1] = angsA[0] + angsA[1];
			        			float[] angsB = Shape.arcAngles(b.xs[3], b.ys[3], b.xs[0], b.ys[0], b.xs[1], b.ys[1], b.xs[2], b.ys[2]);
			        			angsB[1] = angsB[0] + angsB[1];
			        			float[] iA = {Geometry.angleDegrees(a.xs[3], a.ys[3], iPoint[0], iPoint[1]), 
			        					Geometry.angleDegrees(b.xs[3], b.ys[3], iPoint[0], iPoint[1])};
			        			float[] iB = {Geometry.angleDegrees(a.xs[3], a.ys[3], iPoint[2], iPoint[3]), 
			        					Geometry.angleDegrees(b.xs[3], b.ys[3], iPoint[2], iPoint[3])};
			        			// If both intersections lie on both arcs, the one nearer the
			        			// cursor wins. Otherwise the one that lies on both arcs wins, and
			        			// if neither does, this mode gives nothing.
			        			if(Geometry.isAngleBetween(angsA[0], angsA[1], iA[0]) && Geometry.isAngleBetween(angsB[0], angsB[1], iA[1]) && 
			        					Geometry.isAngleBetween(angsA[0], angsA[1], iB[0]) && Geometry.isAngleBetween(angsB[0], angsB[1], iB[1])){
					    			float pdist1 = Geometry.distance(cursX, cursY, iPoint[0],iPoint[1]);
				            		float pdist2 = Geometry.distance(cursX, cursY, iPoint[2],iPoint[3]);
				        			if(pdist1 < pdist2){
				        				snapCoords[0] = iPoint[0];
				        				snapCoords[1] = iPoint[1];
				        				snapCoords[2] = pdist1;
				        			}
				        			else{
				        				snapCoords[0] = iPoint[2];
				        				snapCoords[1] = iPoint[3];
				        				snapCoords[2] = pdist2;
				        			}
								}
			        			else if(Geometry.isAngleBetween(angsA[0], angsA[1], iA[0]) && Geometry.isAngleBetween(angsB[0], angsB[1], iA[1])){
									snapCoords[0] = iPoint[0];
						            snapCoords[1] = iPoint[1];
			        				snapCoords[2] = Geometry.distance(cursX, cursY, iPoint[0],iPoint[1]);
								}
			        			else if(Geometry.isAngleBetween(angsA[0], angsA[1], iB[0]) && Geometry.isAngleBetween(angsB[0], angsB[1], iB[1])){
									snapCoords[0] = iPoint[2];
						            snapCoords[1] = iPoint[3];
			        				snapCoords[2] = Geometry.distance(cursX, cursY, iPoint[2],iPoint[3]);
								}
			        			else
			        				snapCoords = null;
			        		}
							else if((a.shapeType == 2 && b.shapeType == 4)||
			        				(a.shapeType == 4 && b.shapeType == 2)){
			        			// Here c is the type-2 shape and d the type-4 shape. Only d's
			        			// angle range is checked, because c is a full circle.
			        			Shape c;
			        			Shape d;
			        			if(a.shapeType == 2){
			        				c = a;
			        			}
			        			else{
			        				c = b;
			        			}
			        			if(a.shapeType == 4){
			        				d = a;
			        			}
			        			else{
			        				d = b;
			        			}
			        			float x0 = c.xs[0];
			        			float y0 = c.ys[0];
			        			float r0 = c.radius();
			        			float x1 = d.xs[3];
			        			float y1 = d.ys[3];
			        			float r1 = d.radius();
			        			float[] iPoint = Geometry.circleCircleIntersection(x0,y0,r0,x1,y1,r1);
			        			float[] shapeAnglesB = Shape.arcAngles(d.xs[3], d.ys[3], d.xs[0], d.ys[0], d.xs[1], d.ys[1], d.xs[2], d.ys[2]);
			        			shapeAnglesB[1] = shapeAnglesB[0] + shapeAnglesB[1];
			        			float[] iA = {Geometry.angleDegrees(d.xs[3], d.ys[3], iPoint[0], iPoint[1]), 
			        					Geometry.angleDegrees(d.xs[3], d.ys[3], iPoint[2], iPoint[3])};
			        			if(Geometry.isAngleBetween(shapeAnglesB[0], shapeAnglesB[1], iA[0]) && Geometry.isAngleBetween(shapeAnglesB[0], shapeAnglesB[1], iA[1])){
					    			float pdist1 = Geometry.distance(cursX, cursY, iPoint[0],iPoint[1]);
				            		float pdist2 = Geometry.distance(cursX, cursY, iPoint[2],iPoint[3]);
				        			if(pdist1 < pdist2){
				        				snapCoords[0] = iPoint[0];
				        				snapCoords[1] = iPoint[1];
				        				snapCoords[2] = pdist1;
				        			}
				        			else{
				        				snapCoords[0] = iPoint[2];
				        				snapCoords[1] = iPoint[3];
				        				snapCoords[2] = pdist2;
				        			}
								}
			        			else if(Geometry.isAngleBetween(shapeAnglesB[0], shapeAnglesB[1], iA[0])){
									snapCoords[0] = iPoint[0];
						            snapCoords[1] = iPoint[1];
			        				snapCoords[2] = Geometry.distance(cursX, cursY, iPoint[0],iPoint[1]);
								}
			        			else if(Geometry.isAngleBetween(shapeAnglesB[0], shapeAnglesB[1], iA[1])){
									snapCoords[0] = iPoint[2];
						            snapCoords[1] = iPoint[3];
			        				snapCoords[2] = Geometry.distance(cursX, cursY, iPoint[2],iPoint[3]);
								}
			        			else
			        				snapCoords = null;
			        		}
							else if((a.shapeType == 0 && b.shapeType == 4)||
			        				(a.shapeType == 4 && b.shapeType == 0)){
			        			// Here the roles are reversed: c is the type-4 shape and d the
			        			// type-0 segment from point 0 to point 1.
			        			Shape c;
			        			Shape d;
			        			if(a.shapeType == 4){
			        				c = a;
			        			}
			        			else{
			        				c = b;
			        			}
			        			if(a.shapeType == 0){
			        				d = a;
			        			}
			        			else{
			        				d = b;
			        			}
				        		// The result is null, two values (one hit) or four values (two
				        		// hits). Each hit is then checked against the arc's angle range.
				        		float[] iPoint =  Geometry.circleSegmentIntersection
				        					(c.xs[3], c.ys[3], c.radius(), d.xs[0], d.ys[0], d.xs[1], d.ys[1]);
				            	if(iPoint!=null){
				        			float[] shapeAnglesC = Shape.arcAngles(c.xs[3], c.ys[3], c.xs[0], c.ys[0], c.xs[1], c.ys[1], c.xs[2], c.ys[2]);
				        			shapeAnglesC[1] = shapeAnglesC[0] + shapeAnglesC[1];
				            		// A single hit counts only if its angle from the centre lies
				            		// inside the arc.
				            		if(iPoint.length == 2){
				            			float pointAngle = Geometry.angleDegrees(c.xs[3], c.ys[3], iPoint[0], iPoint[1]);
				            			if(Geometry.isAngleBetween(shapeAnglesC[0], shapeAnglesC[1], pointAngle)){
						    				snapCoords[0] = iPoint[0];
						    				snapCoords[1] = iPoint[1];
						    				snapCoords[2] = Geometry.distance(cursX, cursY, iPoint[0], iPoint[1]);
					        			}
					        			else{
											snapCoords = null;
					        			}
									}
				            		else if(iPoint.length == 4){
										float[] angsI = {Geometry.angleDegrees(c.xs[3], c.ys[3], iPoint[0], iPoint[1]),
												Geometry.angleDegrees(c.xs[3], c.ys[3], iPoint[2], iPoint[3])};
					        			// Same choice as for two arcs: both hits on the arc means
					        			// the nearer one wins, otherwise whichever one lies on the
					        			// arc.
					        			if(Geometry.isAngleBetween(shapeAnglesC[0], shapeAnglesC[1], angsI[0]) && Geometry.isAngleBetween(shapeAnglesC[0], shapeAnglesC[1], angsI[1])){
						        			float pdist1 = Geometry.distance(cursX, cursY, iPoint[0],iPoint[1]);
						            		float pdist2 = Geometry.distance(cursX, cursY, iPoint[2],iPoint[3]);
						        			if(pdist1 < pdist2){
						        				snapCoords[0] = iPoint[0];
						        				snapCoords[1] = iPoint[1];
						        				snapCoords[2] = pdist1;
						        			}
						        			else{
						        				snapCoords[0] = iPoint[2];
						        				snapCoords[1] = iPoint[3];
						        				snapCoords[2] = pdist2;
						        			}
										}
					        			else if(Geometry.isAngleBetween(shapeAnglesC[0], shapeAnglesC[1], angsI[0])){
											snapCoords[0] = iPoint[0];
								            snapCoords[1] = iPoint[1];
					        				snapCoords[2] = Geometry.distance(cursX, cursY, iPoint[0],iPoint[1]);
										}
					        			else if(Geometry.isAngleBetween(shapeAnglesC[0], shapeAnglesC[1], angsI[1])){
											snapCoords[0] = iPoint[2];
								            snapCoords[1] = iPoint[3];
					        				snapCoords[2] = Geometry.distance(cursX, cursY, iPoint[2],iPoint[3]);
										}
					        			else
					        				snapCoords = null;
									}
				            		else
				            			snapCoords = null;
				            	}
				        		else
				        			snapCoords = null;
			        		}
							else if((a.shapeType == 0 && b.shapeType == 2)||
			        				(a.shapeType == 2 && b.shapeType == 0)){
			        			Shape c;
			        			Shape d;
			        			if(a.shapeType == 2){
			        				c = a;
			        			}
			        			else{
			        				c = b;
			        			}
			        			if(a.shapeType == 0){
			        				d = a;
			        			}
			        			else{
			        				d = b;
			        			}
				        		float[] iPoint =  Geometry.circleSegmentIntersection
				        					(c.xs[0], c.ys[0], c.radius(), d.xs[0], d.ys[0], d.xs[1], d.ys[1]);
				            	if(iPoint!=null){
				            		if(iPoint.length == 2){
					    				snapCoords[0] = iPoint[0];
					    				snapCoords[1] = iPoint[1];
					    				snapCoords[2] = Geometry.distance(cursX, cursY, iPoint[0], iPoint[1]);
				            		}
				            		else{
					        			float pdist1 = Geometry.distance(cursX, cursY, iPoint[0],iPoint[1]);
					            		float pdist2 = Geometry.distance(cursX, cursY, iPoint[2],iPoint[3]);
					        			if(pdist1 < pdist2){
					        				snapCoords[0] = iPoint[0];
					        				snapCoords[1] = iPoint[1];
					        				snapCoords[2] = pdist1;
					        			}
					        			else{
					        				snapCoords[0] = iPoint[2];
					        				snapCoords[1] = iPoint[3];
					        				snapCoords[2] = pdist2;
					        			}
				            		}
				            	}
				        		else
				        			snapCoords = null;
			        		}
			        		else
			        			snapCoords = null;
			        	}
			        	else if(qq==2 && snapModes[2][1]==1){
			        		int s = shape1;
			        		Shape c = drawing.getShape(s);
		        			snapCoords = c.nearestPoint(cursX, cursY);
			        	}
			        	else if(qq==3 && snapModes[3][1]==1){
			        		int s = shape1;
			        		Shape c = drawing.getShape(s);
		        			snapCoords = c.snapMidpoint(cursX, cursY);
			        	}
			        	else if(qq == 4 && snapModes[4][1]==1 && (selX != -9999999.0f || selY != -9999999.0f)){
			        		int s = shape1;
			        		Shape c = drawing.getShape(s);
		        			snapCoords = new float[3];
		        			if(c.shapeType==0){
				        		// Foot of the perpendicular from the selection point onto the line
				        		// through points 0 and 1. Its distance comes from
				        		// segmentDistance between that line and the cursor, not from
				        		// the foot itself.
				        		float[] s4a = Geometry.perpendicularIntersection(c.xs[0], c.ys[0], c.xs[1], c.ys[1], selX, selY);
				        		snapCoords[0] = s4a[0];
				        		snapCoords[1] = s4a[1];
				        		snapCoords[2] = Geometry.segmentDistance(c.xs[0], c.ys[0], c.xs[1], c.ys[1], cursX, cursY);
		        			}
		        			else if(c.shapeType==7){
		        				// For type 7, consecutive point pairs are tried as lines and the
		        				// one with the smallest segmentDistance to the cursor is
		        				// kept. With pointCount 4 the pairs are (0,1), (1,2) and (2,3),
		        				// plus (0,3) when closed. Fewer than two points gives nothing.
		        				if(c.pointCount > 1){
			        				float[] pLA = Geometry.perpendicularIntersection(
			        						c.xs[0], c.ys[0], c.xs[1], c.ys[1], selX, selY);
			        				float xA = pLA[0];
			        				float yA = pLA[1];
			        				float distA = Geometry.segmentDistance(
				        					c.xs[0], c.ys[0], c.xs[1], c.ys[1], cursX, cursY);
			        				if(c.pointCount > 2){
			        					for(int j=1; j<c.pointCount-1;j++){
					        				float[] pLB = Geometry.perpendicularIntersection(
					        						c.xs[j], c.ys[j], c.xs[j+1], c.ys[j+1], selX, selY);
					        				float xB = pLB[0];
					        				float yB = pLB[1];
					        				float distB = Geometry.segmentDistance(
						        					c.xs[j], c.ys[j], c.xs[j+1], c.ys[j+1], cursX, cursY);
					        				if(distB < distA){
					        					distA = distB;
					        					xA = xB;
					        					yA = yB;
					        				}
			        					}
				        				// A closed shape also tests the closing pair, first point
				        				// to last.
				        				if(c.closed){
					        				float[] pLB = Geometry.perpendicularIntersection(
					        						c.xs[0], c.ys[0], c.xs[c.pointCount-1], c.ys[c.pointCount-1], selX, selY);
					        				float xB = pLB[0];
					        				float yB = pLB[1];
					        				float distB = Geometry.segmentDistance(
						        					c.xs[0], c.ys[0], c.xs[c.pointCount-1], c.ys[c.pointCount-1], cursX, cursY);
					        				if(distB < distA){
					        					distA = distB;
					        					xA = xB;
					        					yA = yB;
					        				}
				        				}
			        				}
			        				snapCoords[0] = xA;
			        				snapCoords[1] = yA;
			        				snapCoords[2] = distA;
		        				}
		        				else{
		        					snapCoords = null;
		        				}
		        			}
		        			else if(c.shapeType==2){
		        				// The line from the centre toward the selection point crosses the
		        				// circle at two opposite points, at angle and angle + 180. The one
		        				// nearer the cursor is kept, and its distance is taken from
		        				// projectPoint.
		        				float angle = Geometry.angleDegrees(c.xs[0], c.ys[0], selX, selY);
		        				float r = c.radius();
		        				float[] pA = {c.xs[0] + Geometry.xOffset(r, angle), 
	        				     			c.ys[0] + Geometry.yOffset(r, angle)};
		        				float[] pB = {c.xs[0] + Geometry.xOffset(r, 180f + angle), 
				     			 			c.ys[0] + Geometry.yOffset(r, 180f + angle)};
		        				float pdist1 = Geometry.distance(pA[0], pA[1], cursX, cursY);
		        				float pdist2 = Geometry.distance(pB[0], pB[1], cursX, cursY);
		        				if(pdist1 < pdist2){
		        					snapCoords[0] = pA[0];
		        					snapCoords[1] = pA[1];
		        				}
		        				else{
		        					snapCoords[0] = pB[0];
		        					snapCoords[1] = pB[1];
		        				}
		        				float[] pT = c.projectPoint(cursX, cursY);
		        				snapCoords[2] = pT[2];
		        			}
		        			else if(c.shapeType==4){
		        				// Same two opposite points as for type 2, but each counts only if
		        				// its angle lies within the arc's start-to-end range.
		        				float[] angsA = Shape.arcAngles(c.xs[3], c.ys[3], c.xs[0], c.ys[0], c.xs[1], c.ys[1], c.xs[2], c.ys[2]);
		        				angsA[1] = angsA[0] + angsA[1];
		        				
		        				float angle = Geometry.angleDegrees(c.xs[3], c.ys[3], selX, selY);
		        				float r = c.radius();
		        				float[] pA = {c.xs[3] + Geometry.xOffset(r, angle), 
	        				     			c.ys[3] + Geometry.yOffset(r, angle)};
		        				float[] pB = {c.xs[3] + Geometry.xOffset(r, 180f + angle), 
				     			 			c.ys[3] + Geometry.yOffset(r, 180f + angle)};
		        				float angA = Geometry.angleDegrees(c.xs[3], c.ys[3], pA[0], pA[1]);
		        				float angB = Geometry.angleDegrees(c.xs[3], c.ys[3], pB[0], pB[1]);
		        				
		        				float pdist1 = Geometry.distance(pA[0], pA[1], cursX, cursY);
		        				float pdist2 = Geometry.distance(pB[0], pB[1], cursX, cursY);
		        				
		        				if(Geometry.isAngleBetween(angsA[0], angsA[1], angA) && Geometry.isAngleBetween(angsA[0], angsA[1], angB)){
			        				if(pdist1<pdist2){
			        					snapCoords[0] = pA[0];
			        					snapCoords[1] = pA[1];
			        				}
			        				else{
			        					snapCoords[0] = pB[0];
			        					snapCoords[1] = pB[1];
			        				}
		        				}
		        				else if(Geometry.isAngleBetween(angsA[0], angsA[1], angA)){
		        					snapCoords[0] = pA[0];
		        					snapCoords[1] = pA[1];
		        				}
		        				else if(Geometry.isAngleBetween(angsA[0], angsA[1], angB)){
		        					snapCoords[0] = pB[0];
		        					snapCoords[1] = pB[1];
		        				}
		        				else{
		        					snapCoords = null;
		        				}
		        				
		        				float[] pT = c.projectPoint(cursX, cursY);
		        				if(snapCoords != null) snapCoords[2] = pT[2];
		        			}
		        			else{
		        				snapCoords = null;
		        			}
			        	}
			        	else if(qq == 5 && snapModes[5][1]==1){
			        		int s = shape1;
			        		Shape c = drawing.getShape(s);
			        		snapCoords = new float[3];
			        		if(c.shapeType==2){
			        			float r = c.radius();
				        		float pdist1 = Geometry.distance(cursX, cursY, c.xs[0] - r, c.ys[0]);
				        		float pdist2 = Geometry.distance(cursX, cursY, c.xs[0], c.ys[0] - r);
				        		float pdist3 = Geometry.distance(cursX, cursY, c.xs[0] + r, c.ys[0]);
				        		float pdist4 = Geometry.distance(cursX, cursY, c.xs[0], c.ys[0] + r);
				        		if(pdist1 < pdist2 && pdist1 < pdist3 && pdist1 < pdist4){
				        			snapCoords[0] = c.xs[0] - r;
				        			snapCoords[1] = c.ys[0];
				        			snapCoords[2] = pdist1;
				        		}
				        		else if(pdist2 < pdist1 && pdist2 < pdist3 && pdist2 < pdist4){
				        			snapCoords[0] = c.xs[0];
				        			snapCoords[1] = c.ys[0] - r;
				        			snapCoords[2] = pdist2;
				        		}
				        		else if(pdist3 < pdist1 && pdist3 < pdist2 && pdist3 < pdist4){
				        			snapCoords[0] = c.xs[0] + r;
				        			snapCoords[1] = c.ys[0];
				        			snapCoords[2] = pdist3;
				        		}
				        		else{
				        			snapCoords[0] = c.xs[0];
				        			snapCoords[1] = c.ys[0] + r;
				        			snapCoords[2] = pdist4;
				        		}
			        		}
			        		else if(c.shapeType==4){
				        		float[] shapeAngles = Shape.arcAngles(c.xs[3], c.ys[3], c.xs[0], c.ys[0], c.xs[1], c.ys[1], c.xs[2], c.ys[2]);
				        		float r = c.radius();
				        		// For an arc, an offset point counts only if its paired angle (180
				        		// for -x, 270 for -y, 360 for +x, 90 for +y) falls in start to
				        		// start+sweep, allowing for a wrap past 360. Otherwise its
				        		// distance is 10000000 so it cannot win. Example: start 300 and
				        		// sweep 120 include 360 but not 90, since 420 - 360 = 60.
				        		float pdist1 = (((shapeAngles[0] <= 180f && (shapeAngles[0] + shapeAngles[1]) >= 180f) || (shapeAngles[0] >= 180f && (shapeAngles[0] + shapeAngles[1]) - 360f >= 180f))? Geometry.distance(cursX, cursY, c.xs[3] - r, c.ys[3]) : 10000000f);
				        		float pdist2 = (((shapeAngles[0] <= 270f && (shapeAngles[0] + shapeAngles[1]) >= 270f) || (shapeAngles[0] >= 270f && (shapeAngles[0] + shapeAngles[1]) - 360f >= 270f))? Geometry.distance(cursX, cursY, c.xs[3], c.ys[3] - r) : 10000000f);
				        		float pdist3 = ((shapeAngles[0] <= 360f && (shapeAngles[0] + shapeAngles[1]) >= 360f)? Geometry.distance(cursX, cursY, c.xs[3] + r, c.ys[3]) : 10000000f);
				        		float pdist4 = (((shapeAngles[0] <= 90f && (shapeAngles[0] + shapeAngles[1]) >= 90f) || (shapeAngles[0] >= 90f && (shapeAngles[0] + shapeAngles[1]) - 360f >= 90f))? Geometry.distance(cursX, cursY, c.xs[3], c.ys[3] + r) : 10000000f);
				        		if(pdist1 < pdist2 && pdist1 < pdist3 && pdist1 < pdist4){
				        			snapCoords[0] = c.xs[3] - r;
				        			snapCoords[1] = c.ys[3];
				        			snapCoords[2] = pdist1;
				        		}
				        		else if(pdist2 < pdist1 && pdist2 < pdist3 && pdist2 < pdist4){
				        			snapCoords[0] = c.xs[3];
				        			snapCoords[1] = c.ys[3] - r;
				        			snapCoords[2] = pdist2;
				        		}
				        		else if(pdist3 < pdist1 && pdist3 < pdist2 && pdist3 < pdist4){
				        			snapCoords[0] = c.xs[3] + r;
				        			snapCoords[1] = c.ys[3];
				        			snapCoords[2] = pdist3;
				        		}
				        		else{
				        			snapCoords[0] = c.xs[3];
				        			snapCoords[1] = c.ys[3] + r;
				        			snapCoords[2] = pdist4;
				        		}
			        		}
			        		else{
			        			snapCoords = null;
			        		}
			        	}
			        	else if(qq == 6 && snapModes[6][1]==1 && g2 >= 0){
			        		int s = g2;
			        		Shape c = drawing.getShape(s);
		        			snapCoords = c.projectPoint(cursX, cursY);
			        	}
			        	else if(qq == 7 && snapModes[7][1]==1){
			        		int s = shape1;
			        		Shape c = drawing.getShape(s);
		        			snapCoords = c.projectPoint(cursX, cursY);
			        	}
			        	else if(qq == 8 && snapModes[8][1]==1 && (selX != -9999999.0f || selY != -9999999.0f)){
			        		int s = shape1;
			        		Shape c = drawing.getShape(s);
		        			snapCoords = new float[3];
		        			if(c.shapeType==2){
				        		// The circle with the selection point and the centre as the ends
				        		// of its diameter meets the shape's circle where the angle at the
				        		// meeting point is a right angle (Thales). These are the two
				        		// points where a line from the selection point touches the circle.
				        		float[] pTa = Geometry.midpoint(selX, selY, c.xs[0], c.ys[0]);
				        		float rA = Geometry.distance(pTa[0], pTa[1], c.xs[0], c.ys[0]);
				        		float[] pT1pT2 = Geometry.circleCircleIntersection(
				        				c.xs[0], c.ys[0], c.radius(), pTa[0], pTa[1], rA);
				        		float pdist1 = Geometry.distance(pT1pT2[0], pT1pT2[1], cursX, cursY);
				        		float pdist2 = Geometry.distance(pT1pT2[2], pT1pT2[3], cursX, cursY);
				        		if(pdist1 < pdist2){
				        			snapCoords[0] = pT1pT2[0];
				        			snapCoords[1] = pT1pT2[1];
				        			snapCoords[2] = pdist1;
				        		}
				        		else{
				        			snapCoords[0] = pT1pT2[2];
				        			snapCoords[1] = pT1pT2[3];
				        			snapCoords[2] = pdist2;
				        		}
		        			}
		        			else if(c.shapeType==4){
				        		float[] pTa = Geometry.midpoint(selX, selY, c.xs[3], c.ys[3]);
				        		float rA = Geometry.distance(pTa[0], pTa[1], c.xs[3], c.ys[3]);
				        		float[] pT1pT2 = Geometry.circleCircleIntersection(
				        				c.xs[3], c.ys[3], c.radius(), pTa[0], pTa[1], rA);
				        		
				        		float[] angsA = Shape.arcAngles(c.xs[3], c.ys[3], c.xs[0], c.ys[0], c.xs[1], c.ys[1], c.xs[2], c.ys[2]);
				        		angsA[1] = angsA[0] + angsA[1];
				        		
				        		float ang1 = Geometry.angleDegrees(c.xs[3], c.ys[3], pT1pT2[0], pT1pT2[1]);
				        		float ang2 = Geometry.angleDegrees(c.xs[3], c.ys[3], pT1pT2[2], pT1pT2[3]);
				        		
				        		float pdist1 = Geometry.distance(pT1pT2[0], pT1pT2[1], cursX, cursY);
				        		float pdist2 = Geometry.distance(pT1pT2[2], pT1pT2[3], cursX, cursY);
				        		// The arc test is written out here: an angle is accepted if it
				        		// lies in [start, end] or in [start - 360, end - 360]. Example:
				        		// start 300 and end 390 accept 20, because 20 lies in [-60, 30].
				        		if(((ang1 >= angsA[0] && ang1 <= angsA[1]) || (ang1 >= (angsA[0] - 360f) && ang1 <= (angsA[1] - 360f)))
				        				&& ((ang2 >= angsA[0] && ang2 <= angsA[1]) || (ang2 >= (angsA[0] - 360f) && ang2 <= (angsA[1] - 360f)))){
					        		if(pdist1 < pdist2){
					        			snapCoords[0] = pT1pT2[0];
					        			snapCoords[1] = pT1pT2[1];
					        			snapCoords[2] = pdist1;
					        		}
					        		else{
					        			snapCoords[0] = pT1pT2[2];
					        			snapCoords[1] = pT1pT2[3];
					        			snapCoords[2] = pdist2;
					        		}
				        		}
				        		else if((ang1 >= angsA[0] && ang1 <= angsA[1]) || (ang1 >= (angsA[0] - 360f) && ang1 <= (angsA[1] - 360f))){
					        		snapCoords[0] = pT1pT2[0];
				        			snapCoords[1] = pT1pT2[1];
				        			snapCoords[2] = pdist1;
				        		}
				        		else if((ang2 >= angsA[0] && ang2 <= angsA[1]) || (ang2 >= (angsA[0] - 360f) && ang2 <= (angsA[1] - 360f))){
					        		snapCoords[0] = pT1pT2[2];
				        			snapCoords[1] = pT1pT2[3];
				        			snapCoords[2] = pdist2;
				        		}
				        		else{
				        			snapCoords = null;
				        		}
		        			}
		        			else{
		        				snapCoords = null;
		        			}
			        	}
			        	else if(qq == 9 && snapModes[9][1]==1 && g1 >= 0){
			        		int s = g1;
			        		Shape c = drawing.getShape(s);
		        			snapCoords = c.snapCenter(cursX, cursY);
			        	}
			        	
			        	// the first mode whose point lies within the snap distance wins
			        	if(snapCoords != null &&  snapCoords[2] <= snapTolerance / this.zoom){
			        		snapped = true;
			        		break;
			        	}
			        }
		        }
			}
			// The returned array drops the distance slot, and anchorPoint gets its own copy of x
			// and y.
			if(snapped){
        		anchorPoint = new float[2];
        		anchorPoint[0] = snapCoords[0];
        		anchorPoint[1] = snapCoords[1];
        		return new float[] {snapCoords[0], snapCoords[1]};
        	}
	
			// The grid is tried only when no feature snapped. This includes an empty drawing and
			// the case where no shape1 was found.
			if(snapModes[10][1]==1){
				// Each coordinate is rounded to the nearest multiple of gSize, and exact halves go
				// toward zero. With gSize 10: 23 gives 20, 27 gives 30, and -23 gives -20, because
				// Java's % keeps the sign, so abs gives 3 and ceil(-2.3) gives -2.
				float gSize = gridSize / unitScale;
				float remX = Math.abs(cursX % gSize);
				float remY = Math.abs(cursY % gSize);
				float gridX = (float) (cursX >= 0.00f ? 
								 (remX <= 0.50f * gSize ? 
										 Math.floor(cursX / gSize) * gSize : 
											 Math.ceil(cursX / gSize) * gSize) : 
											 (remX <= 0.50f * gSize ? 
													 Math.ceil(cursX / gSize) * gSize : 
														 Math.floor(cursX / gSize) * gSize));
				float gridY = (float) (cursY >= 0.00f ? 
								 (remY <= 0.50f * gSize ? 
										 Math.floor(cursY / gSize) * gSize : 
											 Math.ceil(cursY / gSize) * gSize) : 
											 (remY <= 0.50f * gSize ? 
													 Math.ceil(cursY / gSize) * gSize : 
														 Math.floor(cursY / gSize) * gSize));
		
				// Unlike the feature modes, which use <=, the grid uses a strict < here, so a grid
				// point at exactly the reach does not snap.
				float dist10 = Geometry.distance(gridX, gridY, cursX, cursY);
				if(dist10 < snapTolerance/this.zoom){
	        		anchorPoint = new float[2];
	        		anchorPoint[0] = gridX;
	        		anchorPoint[1] = gridY;
	        		return new float[] {gridX,gridY};
	            }
			}
		}
		// Reached when the master flag is off or nothing is within reach. anchorPoint is cleared
		// so it never keeps an old anchor.
		anchorPoint = null;
		return null;
	}

    /*
     * Turns touches on the drawing surface into drawing points and steps the current command through
     * its states, which are kept in `mode`. Each handler maps the touch through `zoom` and `viewport`,
     * then tries `snapPoint` and falls back to `snapToAngle`, and writes the result into the pending
     * arrays `pointXs`/`pointYs`. Preview handlers only refresh that slot and post a status readout.
     * Click handlers advance `mode` and, on a command's last step, change `drawing` after pushing a
     * matching `EditAction` onto `history`. Any exception is caught and routed to
     * `selectTool(activeTool)`; status text reaches the UI through `showStatus`.
     */
	/*
	 * Drawing surface of the editor. Handles the point input of the
	 * line, dimension, move, copy, rotate and scale commands.
	 */

	    /**
	     * Used by `toggleSelection` as the pick tolerance in screen units; it is divided by `zoom`
	     * before being compared with the drawing-space distance.
	     */
	    public int touchTolerance;
	    /**
	     * Offset of the drag from `dragStart`, built in `commitMove` and cleared once it has been
	     * applied.
	     */
	    private PointF anchorPoint3;

	    /**
	     * Ends a drag of individual points. The drop position is snapped with `dragStart` as
	     * reference, and the offset from `dragStart` becomes the move vector. Only selection
	     * entries that hold a point number are recorded and moved. The undo entry is pushed before
	     * `moveSelectedPoints` changes the drawing.
	     */
	    private void commitMove(float bx, float by) {
	    	try {
	    		float x = bx/(zoom) + viewport.left;
	    		float y = by/(zoom) + viewport.top;
	    		// Snapping against `dragStart` lets a snapped drop still yield an exact offset,
	    		// e.g. start (10,10) snapped to (25,10) gives the vector (15,0).
	    		float[] p3Snap = snapPoint(x,y,dragStart.x,dragStart.y);
	    		if ( p3Snap != null ) {
	    			anchorPoint3 = new PointF(p3Snap[0] - dragStart.x, p3Snap[1] - dragStart.y);
	    		} else {
	    			anchorPoint3 = new PointF(x - dragStart.x, y - dragStart.y);
	    		}
	    		// Only entries bound to a point (not whole shapes, -3) are moved
	    		List<Integer> indices = new ArrayList<Integer>();
	    		List<Integer> points = new ArrayList<Integer>();
	    		// Walks `selection` by count but reads keys from `selectedIndices`, so the map and
	    		// the list must hold the same entries.
	    		for ( int i = 0; i < drawing.selection.size(); i++ ) {
	    			if ( (Integer) drawing.selection.get(drawing.selectedIndices.get(i)) != -3 ) {
	    				indices.add((Integer) drawing.selectedIndices.get(i));
	    				points.add((Integer) drawing.selection.get(drawing.selectedIndices.get(i)) );
	    			}
	    		}
	    		// Copies the boxed lists into the `int[]` arrays that this `EditAction`
	    		// constructor takes.
	    		int[] i = new int[indices.size()];
	    		int[] p = new int[indices.size()];
	    		for ( int j = 0; j < indices.size(); j++ ) {
	    			i[j] = indices.get(j);
	    			p[j] = points.get(j);
	    		}
	    		history.record(new EditAction(history, i, p, anchorPoint3.x, anchorPoint3.y));
	    		drawing.moveSelectedPoints(anchorPoint3.x, anchorPoint3.y);
	    		dragStart = null;
	    		anchorPoint3 = null;
	    		redrawShapes();
	    		// Leaves the drag states so that the next drag has to set `dragStart` again.
	    		mode=2;
	    	} catch ( Exception ex ) {
	    		selectTool(activeTool);
	    	}
	    }
		
		/**
		 * Flips whether the shape nearest the touch is selected. `findNearest` returns distance in
		 * `p[0]` and shape index in `p[1]`; a hit needs an index of at least 0 and a distance
		 * within the pick tolerance.
		 */
		private void toggleSelection(float bx, float by) {
			float x = (bx-dragOffset[0])/(zoom) + viewport.left;
			float y = (by-dragOffset[1])/(zoom) + viewport.top;	
			float[] p = findNearest(x,y,false);
			if ( p != null && p[1] > -1 && p[0] <= touchTolerance/zoom ) {
				// Deselecting removes the shape's key from the map and the first matching index
				// from `selectedIndices`, keeping the two in step.
				if ( drawing.isSelected((int)p[1]) ) {
					if ( drawing.selection.containsKey((int)p[1]) ) {
						drawing.selection.remove((int)p[1]);
						for ( int k = 0; k < drawing.selectedIndices.size(); k++ ) {
							if ( (Integer) drawing.selectedIndices.get(k) == (int)p[1] ) {
								// `remove(k)` with an `int` removes by position, which is why the
								// loop searches for the position first.
								drawing.selectedIndices.remove(k);
								break;
							}
						}
					}
					redrawShapes();
				} else {
					if ( !drawing.isSelected((int)p[1]) ) {
						// -3 marks the whole shape as selected, as opposed to one of its points;
						// `commitMove` skips such entries.
						drawing.selection.put((int)p[1],-3);
						drawing.selectedIndices.add((int)p[1]);
					}
					addShapeHandles(drawing.getShape((int)p[1]));
				}
			}
		}

	    /**
	     * Live preview for move and copy: refreshes the last pending point from the touch and, in
	     * the destination steps, shows the distance from the base point.
	     */
	    private void updateRubberBand(float bx, float by) {
	    	try {
		    	float x = bx/(zoom) + viewport.left;
		    	float y = by/(zoom) + viewport.top;
		    	
		    	int max = pointXs.length - 1;
		    	float[] p;
		    	// 101: move destination, 103: copy destination
		    	if ( mode == 101 || mode == 103 ) {
			    	p = snapPoint(x,y,pointXs[max-1],pointYs[max-1]);
			    } else {
			    	p = snapPoint(x,y,-9999999f,-9999999f);
			    }
			    if ( p != null ) {
			    	pointXs[max] = p[0];
			    	pointYs[max] = p[1];
			    } else {
			    	// With no earlier point there is nothing to lock an angle to, so the raw point
			    	// is used.
			    	if ( max > 0 ) {
			        	p = shapeOrOrthoSnap(x,y,pointXs[max-1],pointYs[max-1]);
			    		pointXs[max] = p[0];
			    		pointYs[max] = p[1];
			    	} else {
			    		pointXs[max] = x;
			    		pointYs[max] = y;
			    	}
			    }    	
		    	// Enforce snapping
		    	if ( fixedDistance > 0 && (mode == 101 || mode == 103) ) {
		    		float ang = Geometry.angleDegrees(pointXs[max-1], pointYs[max-1], pointXs[max], pointYs[max]);
		    		pointXs[max] = pointXs[max - 1] + Geometry.xOffset(fixedDistance, ang);
		    		pointYs[max] = pointYs[max - 1] + Geometry.yOffset(fixedDistance, ang);
		    	} 
		    	if ( mode == 101 || mode == 103 ) {
		    		// The readout is the plain distance in drawing units, e.g. base (0,0) and
		    		// point (3,4) shows 5.00.
		    		float dx = Geometry.distance(pointXs[max-1], pointYs[max-1], pointXs[max], pointYs[max]);
		    		if ( mode == 101 ) {
		    			showStatus(context.getString(R.string.SB_MOVE_DIST) + " " + Measures.formatTwoDecimals(dx));
		    		} if ( mode == 103 ) {
		    			showStatus(context.getString(R.string.SB_COPY_DIST) + " " + Measures.formatTwoDecimals(dx));
		    		}
		    	}
	    	} catch ( Exception ex ) {
	    		selectTool(activeTool);
	    	}
	    }
	    /**
	     * `context` must be an `Activity`; the label is updated through `runOnUiThread` because
	     * touch handling can run off the UI thread.
	     */
	    synchronized void showStatus(String string) {
			// Run on the UI thread.
			UpdateRunnable updateRunnable = new UpdateRunnable(this, string);
			 ((Activity)context).runOnUiThread( updateRunnable); 
		}
	    /**
	     * Click step for move and copy. The first click appends the base point and moves to the
	     * destination step. A move destination records and applies the delta once, then returns to
	     * the base step. A copy destination duplicates the selection and stays in that step, so
	     * that further copies can be placed from the same base.
	     */
	    private void handleMoveClick(float bx, float by) {
	    	try {
		    	float x = bx/(zoom) + viewport.left;
		    	float y = by/(zoom) + viewport.top;
		    	
		    	int max = pointXs.length - 1;
		    	float[] p;
		    	if ( mode == 101 || mode == 103 ) {
			    	p = snapPoint(x,y,pointXs[max-1],pointYs[max-1]);
			    } else {
			    	p = snapPoint(x,y,-9999999f,-9999999f);
			    }
			    if ( p != null ) {
			    	pointXs[max] = p[0];
			    	pointYs[max] = p[1];
			    } else {
			    	if ( max > 0 ) {
			        	p = shapeOrOrthoSnap(x,y,pointXs[max-1],pointYs[max-1]);
			    		pointXs[max] = p[0];
			    		pointYs[max] = p[1];
			    	} else {
			    		pointXs[max] = x;
			    		pointYs[max] = y;
			    	}
			    }    	
		    	// Enforce snapping
		    	if ( fixedDistance > 0 && (mode == 101 || mode == 103) ) {
		    		float ang = Geometry.angleDegrees(pointXs[max-1], pointYs[max-1], pointXs[max], pointYs[max]);
		    		pointXs[max] = pointXs[max - 1] + Geometry.xOffset(fixedDistance, ang);
		    		pointYs[max] = pointYs[max - 1] + Geometry.yOffset(fixedDistance, ang);
		    	} 
		    	// 100/101: move base point / destination, 102/103: copy base point / destination
		    	if ( mode == 100 ) {
		    		appendPoint(pointXs[max],pointYs[max],7);
		    		mode = 101;
		    		showStatus(context.getString(R.string.SB_MOVE_2));
		    	} else if ( mode == 101 ) {
		    		// Indices come from `selectedIndices` in order, so the undo entry covers the
		    		// same shapes that `moveSelected` changes.
		    		int[] il = new int[drawing.selection.size()];
		    		for ( int j = 0; j < drawing.selection.size(); j++ ) {
		    			il[j] = (Integer) drawing.selectedIndices.get(j);
		    		}	    
		    		// Delta is destination minus base; e.g. base (10,10), destination (40,30)
		    		// moves by (30,20).
		    		EditAction act = new EditAction(history, il, pointXs[max] - pointXs[max-1], pointYs[max] - pointYs[max-1] );
		    		history.record(act);
		    		drawing.moveSelected(pointXs[max] - pointXs[max-1], pointYs[max] - pointYs[max-1]);	    
		    		redrawShapes();
		    		mode = 100;
		    		showStatus(context.getString(R.string.SB_MOVE_1));
		    	} else if ( mode == 102 ) {
		    		appendPoint(pointXs[max],pointYs[max],7);
		    		mode = 103;
		    		showStatus(context.getString(R.string.SB_COPY_2));
		    	} else if ( mode == 103 ) {
		    		// `duplicateSelected` returns the indices of the new shapes, and the undo
		    		// entry records only those.
		    		int[] il = drawing.duplicateSelected(pointXs[max] - pointXs[max-1],pointYs[max] - pointYs[max-1]);
		    		EditAction act = new EditAction(history,8,il);
		    		history.record(act);
		    		// Resets the live point onto the base, so the next preview starts from zero
		    		// distance.
		    		pointXs[max] = pointXs[max-1];
		    		pointYs[max] = pointYs[max-1];
		    		copyCount++;
		    		showStatus(context.getString(R.string.SB_COPY_2));
		    	}
		    	commandText = "";
	    	} catch ( Exception ex ) {
	    		selectTool(activeTool);
	    	}
	    }
	    /**
	     * Live readout for rotate and scale: refreshes the last point and, in the final step,
	     * shows the angle or ratio measured about the pivot at `max-2` from the reference at
	     * `max-1`.
	     */
	    private void updateTransformReadout(float bx, float by) {
	    	try {
		    	float x = bx/(zoom) + viewport.left;
		    	float y = by/(zoom) + viewport.top;
		    	int max = pointXs.length - 1;
		    	float[] p;
		    	// 105: rotate reference point, 108: scale reference point
		    	if ( mode == 105 || mode == 108 ) {
			    	p = snapPoint(x,y,pointXs[max-1],pointYs[max-1]);
			    } else {
			    	p = snapPoint(x,y,-9999999f,-9999999f);
			    }
			    if ( p != null ) {
			    	pointXs[max] = p[0];
			    	pointYs[max] = p[1];
			    } else {
			    	if ( max > 0 ) {
			        	p = shapeOrOrthoSnap(x,y,pointXs[max-1],pointYs[max-1]);
			    		pointXs[max] = p[0];
			    		pointYs[max] = p[1];
			    	} else {
			    		pointXs[max] = x;
			    		pointYs[max] = y;
			    	}
			    }   
			    if ( mode == 106 ) {
					float angBase = Geometry.angleDegrees(pointXs[max-2], pointYs[max-2], pointXs[max-1], pointYs[max-1]);
					float angCurrent = Geometry.angleDegrees(pointXs[max-2], pointYs[max-2], pointXs[max], pointYs[max]);
					// Wraps the difference into -180..180; e.g. base 350 and current 10 give -340,
					// which becomes 20.
					float ang = angCurrent - angBase;
					if ( ang > 180 ) ang = ang - 360;
					if ( ang < -180 ) ang = ang + 360;
					showStatus(context.getString(R.string.SB_ROTATE_DIST) + " " + Measures.formatTwoDecimals(ang));
			    } else if ( mode == 109 ) {
					float lenBase = Geometry.distance(pointXs[max-2], pointYs[max-2], pointXs[max-1], pointYs[max-1]);
			    	float lenCurrent = Geometry.distance(pointXs[max-2], pointYs[max-2], pointXs[max], pointYs[max]);
			    	// Ratio of current to reference length; e.g. 5 and 10 read 2.00. The reference
			    	// step refuses a zero length, so this never divides by zero when reached
			    	// through the click steps.
			    	lenCurrent = lenCurrent/lenBase;
			    	showStatus(context.getString(R.string.SB_SCALE_DIST) + " " + Measures.formatTwoDecimals(lenCurrent));
		    	}
	    	} catch ( Exception ex ) {
	    		selectTool(activeTool);
	    	}
	    }	    
	    /**
	     * Click step for rotate (104-106) and scale (107-109): pivot, then reference point, then
	     * target. A zero-length reference cancels the command. The final click records the pivot
	     * and both points, applies the transform and returns to the pivot step.
	     */
	    private void handleRotateScaleClick(float bx, float by) {
	    	try {
		    	float x = bx/(zoom) + viewport.left;
		    	float y = by/(zoom) + viewport.top;
		    	
		    	int max = pointXs.length - 1;
		    	float[] p;
		    	if ( mode == 105 || mode == 108 ) {
			    	p = snapPoint(x,y,pointXs[max-1],pointYs[max-1]);
			    } else {
			    	p = snapPoint(x,y,-9999999f,-9999999f);
			    }
			    if ( p != null ) {
			    	pointXs[max] = p[0];
			    	pointYs[max] = p[1];
			    } else {
			    	if ( max > 0 ) {
			        	p = shapeOrOrthoSnap(x,y,pointXs[max-1],pointYs[max-1]);
			    		pointXs[max] = p[0];
			    		pointYs[max] = p[1];
			    	} else {
			    		pointXs[max] = x;
			    		pointYs[max] = y;
			    	}
			    }    	

			    // 104-106: rotate steps, 107-109: scale steps
			    if ( mode == 104 ) {
			    	mode = 105;
			    	showStatus(context.getString(R.string.SB_ROTATE_2));
			    } else if ( mode == 105 ) {
			    	// A reference point on top of the pivot gives no angle or length, so the
			    	// command is cancelled with an error instead of reaching the final step.
			    	if ( Geometry.distance(pointXs[max-1], pointYs[max-1], pointXs[max], pointYs[max]) > 0)  {
				    	appendPoint(pointXs[max],pointYs[max],7);
			    		mode = 106;
			    		showStatus(context.getString(R.string.SB_ROTATE_3));
			    	} else {
			    		cancelCommand();
			    		showStatus(context.getString(R.string.SB_ROTATE_ERROR));
			    	}
			    } else if ( mode == 106 ) {
		    		int[] il = new int[drawing.selection.size()];
		    		for ( int j = 0; j < drawing.selection.size(); j++ ) {
		    			il[j] = (Integer) drawing.selectedIndices.get(j);
		    		}
		    		// The reference and target points are stored with the pivot so that the undo
		    		// entry can describe the same transform.
		    		float[] lines = new float[]{pointXs[max-1], pointYs[max-1], pointXs[max], pointYs[max]};
		    		EditAction act = new EditAction(history,9, il, pointXs[max-2], pointYs[max-2], lines );
		    		history.record(act);
		    		drawing.transformSelected(pointXs[max-2], pointYs[max-2], pointXs[max-1], pointYs[max-1], pointXs[max], pointYs[max]);
		    		redrawShapes();
		    		mode = 104;
		    		showStatus(context.getString(R.string.SB_ROTATE_1));	
			    } else if ( mode == 107 ) {
			    	mode = 108;
			    	showStatus(context.getString(R.string.SB_SCALE_2));
			    } else if ( mode == 108 ) {
			    	if ( Geometry.distance(pointXs[max-1], pointYs[max-1], pointXs[max], pointYs[max]) > 0)  {
			    		appendPoint(pointXs[max],pointYs[max],7);
			    		mode = 109;
			    		showStatus(context.getString(R.string.SB_SCALE_3));
			    	} else {
			    		cancelCommand();
			    		showStatus(context.getString(R.string.SB_SCALE_ERROR));
			    	}
			    } else if ( mode == 109 ) {
		    		int[] il = new int[drawing.selection.size()];
		    		for ( int j = 0; j < drawing.selection.size(); j++ ) {
		    			il[j] = (Integer) drawing.selectedIndices.get(j);
		    		}	    
		    		float[] lines = new float[]{pointXs[max-1], pointYs[max-1], pointXs[max], pointYs[max]};
		    		EditAction act = new EditAction(history,10, il, pointXs[max-2], pointYs[max-2], lines );
		    		history.record(act);
		    		drawing.mapSelected(pointXs[max-2], pointYs[max-2], pointXs[max-1], pointYs[max-1], pointXs[max], pointYs[max]);
		    		redrawShapes();
		    		mode = 107;
		    		showStatus(context.getString(R.string.SB_SCALE_1));
			    }
			    commandText = "";
	    	} catch ( Exception ex ) {
	    		selectTool(activeTool);
	    	}
	    }	    
	    /**
	     * Calls every listener in list order, on the calling thread, with one shared `ValueEvent`
	     * carrying `v`.
	     */
	    private synchronized void notifyListeners(int v) {
	    	ValueEvent e = new ValueEvent(this,v);
			if ( listeners.size() > 0 ) {
				int max = listeners.size();
				for ( int i = 0; i < max; i++ ) {
					Listener l = (Listener)listeners.get(i);
					l.onUpdate(e);
				}
			}
	    }
	    /**
	     * Orientation flag for linear dimensions, decided when the third point is previewed and
	     * passed to the `Shape` on the last click.
	     */
	    private boolean dimOrientation;
	    /**
	     * Preview for linear dimensions: `mode - 326` selects slot 0, 1 or 2, and the point in
	     * that slot follows the touch.
	     */
	    private void handleLinearDimPoint(float bx, float by) {
	    	try {
		    	float x = bx/(zoom) + viewport.left;
		    	float y = by/(zoom) + viewport.top;
		    	
		    	// Linear dimension steps are modes 326-328
		    	int max = mode - 326;
		    	float[] p;
		    	if ( max > 0 ) {
			    	p = snapPoint(x,y,pointXs[max-1],pointYs[max-1]);
			    } else {
			    	p = snapPoint(x,y,-9999999f,-9999999f);
			    }
			    if ( p != null ) {
			    	pointXs[max] = p[0];
			    	pointYs[max] = p[1];
			    } else {
			    	if ( max > 0 ) {
			        	p = shapeOrOrthoSnap(x,y,pointXs[max-1],pointYs[max-1]);
			    		pointXs[max] = p[0];
			    		pointYs[max] = p[1];
			    	} else {
			    		pointXs[max] = x;
			    		pointYs[max] = y;
			    	}
			    }    	
			    // The third point decides whether the dimension is horizontal or vertical
			    if ( max == 2) {
			    	if ( pointXs[0] == pointXs[1]) {
			    		dimOrientation = false;
			    	} else if ( pointYs[0] == pointYs[1]) {
			    		dimOrientation = true;
			    	} else if ( pointXs[2] > pointXs[0] && pointXs[2] < pointXs[1] && pointYs[2] > pointYs[0] && pointYs[2] > pointYs[1]) {
			    		dimOrientation = true;
			    	} else if ( pointXs[2] > pointXs[0] && pointXs[2] < pointXs[1] && pointYs[2] < pointYs[0] && pointYs[2] < pointYs[1]) {
			    		dimOrientation = true;
			    	} else if ( pointXs[2] < pointXs[0] && pointXs[2] > pointXs[1] && pointYs[2] > pointYs[0] && pointYs[2] > pointYs[1]) {
			    		dimOrientation = true;
			    	} else if ( pointXs[2] < pointXs[0] && pointXs[2] > pointXs[1] && pointYs[2] < pointYs[0] && pointYs[2] < pointYs[1]) {
			    		dimOrientation = true;
			    	} else if ( pointYs[2] > pointYs[0] && pointYs[2] < pointYs[1] && pointXs[2] > pointXs[0] && pointXs[2] > pointXs[1] ) {
			    		dimOrientation = false;
			    	} else if ( pointYs[2] > pointYs[0] && pointYs[2] < pointYs[1] && pointXs[2] < pointXs[0] && pointXs[2] < pointXs[1] ) {
			    		dimOrientation = false;
			    	} else if ( pointYs[2] < pointYs[0] && pointYs[2] > pointYs[1] && pointXs[2] > pointXs[0] && pointXs[2] > pointXs[1] ) {
			    		dimOrientation = false;
			    	} else if ( pointYs[2] < pointYs[0] && pointYs[2] > pointYs[1] && pointXs[2] < pointXs[0] && pointXs[2] < pointXs[1] ) {
			    		dimOrientation = false;
			    	}
			    }
	    	} catch ( Exception ex ) {
	    		selectTool(activeTool);
	    	}
	    }
	    /**
	     * Fixes the point for the current linear dimension step and advances `mode`. After the
	     * third point (328 becomes 329) it creates the dimension and restarts at 326.
	     */
	    private void handleLinearDimClick(float bx, float by) {
	    	try {
		    	float x = bx/(zoom) + viewport.left;
		    	float y = by/(zoom) + viewport.top;
		    	int max = mode - 326;
		    	float[] p;
		    	if ( max > 0 ) {
			    	p = snapPoint(x,y,pointXs[max-1],pointYs[max-1]);
			    } else {
			    	p = snapPoint(x,y,-9999999f,-9999999f);
			    }
			    if ( p != null ) {
			    	pointXs[max] = p[0];
			    	pointYs[max] = p[1];
			    } else {
			    	if ( max > 0 ) {
			        	p = shapeOrOrthoSnap(x,y,pointXs[max-1],pointYs[max-1]);
			    		pointXs[max] = p[0];
			    		pointYs[max] = p[1];
			    	} else {
			    		pointXs[max] = x;
			    		pointYs[max] = y;
			    	}
			    }    	
		    	mode++;
		    	if ( mode > 328) {
			    	// The shape is added before the undo entry, so `shapes.size() - 1` is the new
			    	// shape's index.
			    	drawing.addShape(new Shape(layers.currentLayer, pointXs[0],pointYs[0],pointXs[1],pointYs[1],pointXs[2], pointYs[2], dimOrientation));
		    		history.record(new EditAction(history,drawing.shapes.size() - 1));		    		
		    		mode = 326;

		    		showStatus(context.getString(R.string.SB_DIM_LINEAR_1));
		    		clearPending();
		    	} else if ( mode == 327 ) {
		    		showStatus(context.getString(R.string.SB_DIM_LINEAR_2));
		    	} else if ( mode == 328 ) {
		    		showStatus(context.getString(R.string.SB_DIM_LINEAR_3));
		    	}
	    	} catch ( Exception ex ) {
	    		selectTool(activeTool);
	    	}
	    }
	    /**
	     * Preview for aligned dimensions; `mode - 329` picks slot 0 to 2. This path sets no
	     * orientation.
	     */
	    private void handleAlignedDimPoint(float bx, float by) {
	    	try {
		    	float x = bx/(zoom) + viewport.left;
		    	float y = by/(zoom) + viewport.top;
		    	
		    	// Aligned dimension steps are modes 329-331
		    	int max = mode - 329;
		    	float[] p;
		    	if ( max > 0 ) {
			    	p = snapPoint(x,y,pointXs[max-1],pointYs[max-1]);
			    } else {
			    	p = snapPoint(x,y,-9999999f,-9999999f);
			    }
			    if ( p != null ) {
			    	pointXs[max] = p[0];
			    	pointYs[max] = p[1];
			    } else {
			    	if ( max > 0 ) {
			        	p = shapeOrOrthoSnap(x,y,pointXs[max-1],pointYs[max-1]);
			    		pointXs[max] = p[0];
			    		pointYs[max] = p[1];
			    	} else {
			    		pointXs[max] = x;
			    		pointYs[max] = y;
			    	}
			    }    	
	    	} catch ( Exception ex ) {
	    		selectTool(activeTool);
	    	}
	    }
	    /**
	     * Same three-click flow as the linear dimension, over modes 329-331, building an aligned
	     * dimension shape from the three points.
	     */
	    private void handleAlignedDimClick(float bx, float by) {
	    	try {
		    	float x = bx/(zoom) + viewport.left;
		    	float y = by/(zoom) + viewport.top;
		    	int max = mode - 329;
		    	float[] p;
		    	if ( max > 0 ) {
			    	p = snapPoint(x,y,pointXs[max-1],pointYs[max-1]);
			    } else {
			    	p = snapPoint(x,y,-9999999f,-9999999f);
			    }
			    if ( p != null ) {
			    	pointXs[max] = p[0];
			    	pointYs[max] = p[1];
			    } else {
			    	if ( max > 0 ) {
			        	p = shapeOrOrthoSnap(x,y,pointXs[max-1],pointYs[max-1]);
			    		pointXs[max] = p[0];
			    		pointYs[max] = p[1];
			    	} else {
			    		pointXs[max] = x;
			    		pointYs[max] = y;
			    	}
			    }    	
		    	mode++;
		    	if ( mode > 331) {
			    	drawing.addShape(new Shape(layers.currentLayer, pointXs[0],pointYs[0],pointXs[1],pointYs[1],pointXs[2], pointYs[2]));
		    		history.record(new EditAction(history,drawing.shapes.size() - 1));		    		
		    		mode = 329;
		    		showStatus(context.getString(R.string.SB_DIM_ALIGNED_1));
		    		clearPending();
		    	} else if ( mode == 330 ) {
		    		showStatus(context.getString(R.string.SB_DIM_ALIGNED_2));
		    	} else if ( mode == 331 ) {
		    		showStatus(context.getString(R.string.SB_DIM_ALIGNED_3));
		    	}
	    	} catch ( Exception ex ) {
	    		selectTool(activeTool);
	    	}
	    }
	    /**
	     * Preview for a line: `mode - 305` picks slot 0 for the start and 1 for the end. During
	     * the end step it shows the length times `unitScale`, e.g. 12.5 with scale 2 shows 25.00.
	     */
	    private void handleLineFirstPoint(float bx, float by) {
	    	try {
		    	float x = bx/(zoom) + viewport.left;
		    	float y = by/(zoom) + viewport.top;
		    	
		    	// Line steps are modes 305-306
		    	int max = mode - 305;
		    	float[] p;
		    	if ( max > 0 ) {
			    	p = snapPoint(x,y,pointXs[max-1],pointYs[max-1]);
			    } else {
			    	p = snapPoint(x,y,-9999999f,-9999999f);
			    }
			    if ( p != null ) {
			    	pointXs[max] = p[0];
			    	pointYs[max] = p[1];
			    } else {
			    	if ( max > 0 ) {
			        	p = shapeOrOrthoSnap(x,y,pointXs[max-1],pointYs[max-1]);
			    		pointXs[max] = p[0];
			    		pointYs[max] = p[1];
			    	} else {
			    		pointXs[max] = x;
			    		pointYs[max] = y;
			    	}
			    }  
		    	// Enforce snapping
		    	if ( fixedDistance > 0 ) {
		    		// Uses fixed slots 0 and 1 rather than `max`, since a line only has these two
		    		// points.
		    		float ang = Geometry.angleDegrees(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
		    		pointXs[1] = pointXs[0] + Geometry.xOffset(fixedDistance, ang);
		    		pointYs[1] = pointYs[0] + Geometry.yOffset(fixedDistance, ang);
		    	} 
		    	if ( max > 0) {
		    		float distance = Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
		    		distance = (distance) * unitScale;
		    		showStatus(context.getString(R.string.SB_LINE_DIST) + " " + Measures.formatTwoDecimals(distance));
		    	}
	    	} catch ( Exception ex ) {
	    		selectTool(activeTool);
	    	}
	    }
	    /**
	     * Fixes the current line point. After the end point it adds the line, stores its end as
	     * the anchor, clears the pending points and returns to the start step for the next line.
	     */
	    private void handleLineClick(float bx, float by) {
	    	try {
		    	float x = bx/(zoom) + viewport.left;
		    	float y = by/(zoom) + viewport.top;
		    	int max = mode - 305;
		    	float[] p;
		    	if ( max > 0 ) {
			    	p = snapPoint(x,y,pointXs[max-1],pointYs[max-1]);
			    } else {
			    	p = snapPoint(x,y,-9999999f,-9999999f);
			    }
			    if ( p != null ) {
			    	pointXs[max] = p[0];
			    	pointYs[max] = p[1];
			    } else {
			    	if ( max > 0 ) {
			        	p = shapeOrOrthoSnap(x,y,pointXs[max-1],pointYs[max-1]);
			    		pointXs[max] = p[0];
			    		pointYs[max] = p[1];
			    	} else {
			    		pointXs[max] = x;
			    		pointYs[max] = y;
			    	}
			    }    	
		    	// Enforce snapping
		    	if ( fixedDistance > 0 ) {
		    		float ang = Geometry.angleDegrees(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
		    		pointXs[1] = pointXs[0] + Geometry.xOffset(fixedDistance, ang);
		    		pointYs[1] = pointYs[0] + Geometry.yOffset(fixedDistance, ang);
		    	} 
		    	mode++;
		    	if ( mode > 306) {
		    		anchorX   = pointXs[1];
		    		anchorY   = pointYs[1];
		    		anchorSet = true;
			    	// Shape is added before the history push, so that `shapes.size() - 1` names
			    	// it.
			    	drawing.addShape(new Shape(0,layers.currentLayer, pointXs[0],pointYs[0],pointXs[1],pointYs[1]));
		    		history.record(new EditAction(history,drawing.shapes.size() - 1));		    		
		    		clearPending();
		    		mode = 305;
		    		showStatus(context.getString(R.string.SB_LINE_1));
		    	} else {
		    		showStatus(context.getString(R.string.SB_LINE_2));
		    	}
		    	commandText = "";
	    	} catch ( Exception ex ) {
	    		selectTool(activeTool);
	    	}
	    }
	    
    /*
     * A SurfaceView for an interactive drawing editor that turns taps and drags into shape vertices.
     * Each tool method converts screen coordinates to world coordinates. It then tries snapPoint
     * against existing geometry, falls back to snapToAngle relative to the previous vertex, and can
     * force a fixed offset from fixedDistance; the result goes into the last slot of the parallel
     * pointXs/pointYs arrays. The add methods commit a vertex into pendingShape and advance the mode
     * field, while the update and move methods only reposition the last vertex during a drag. Any
     * exception inside a tool step ends in selectTool(activeTool).
     */
    /*
     * Implements SurfaceHolder.Callback and registers itself on its own holder in initView, so the
     * surface lifecycle calls arrive on this view.
     */

    /**
     * Arc step in which the next point starts a new arc; addArcPoint switches to MODE_POLY_ARC_3
     * after taking it.
     */
    private static final int MODE_POLY_ARC_2 = 324;
    /**
     * Arc step in which the next point fixes the end and bulge of the current arc; moveCurveEnd
     * also recomputes that bulge live in this step.
     */
    private static final int MODE_POLY_ARC_3 = 325;
    /**
     * Base of the rectangle steps: addRectanglePoint uses mode - MODE_RECT_2 as the corner slot,
     * so 307 gives slot 0 and 308 gives slot 1.
     */
    private static final int MODE_RECT_2 = 307;
    protected boolean toolLocked;

    /**
     * Moves the last vertex of the pending polyline to follow the finger.
     *
     * <p>The position is snapped to geometry or angle-corrected, and the
     * length of the last segment is shown in the status bar.</p>
     *
     * @param screenX current touch X coordinate
     * @param screenY current touch Y coordinate
     */
    private void updatePolyLinePreview(float screenX, float screenY) {
        try {
            // Index of the vertex that follows the finger; earlier slots are already placed.
            int i = pointXs.length - 1;
            float[] coords;
            if (i > 0) {
                // With an earlier vertex present, snapping is done relative to it. For example,
                // screen (200, 100), zoom 2 and a viewport at (50, 20) give world (150, 70).
                coords = snapPoint((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[i - 1], pointYs[i - 1]);
            } else {
                // The first vertex has no predecessor, so it is snapped against a fixed constant
                // pair instead.
                coords = snapPoint((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, -9.999999E06F, -9.999999E06F);
            }
            if (coords != null) {
                pointXs[i] = coords[0];
                pointYs[i] = coords[1];
            } else if (i > 0) {
                // No geometry was hit, so the direction from the previous vertex is
                // angle-corrected instead.
                float[] snappedAngle = shapeOrOrthoSnap((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[i - 1], pointYs[i - 1]);
                pointXs[i] = snappedAngle[0];
                pointYs[i] = snappedAngle[1];
            } else {
                // With no snap and no previous vertex, the raw world position is used.
                pointXs[i] = (screenX / zoom) + viewport.left;
                pointYs[i] = (screenY / zoom) + viewport.top;
            }
            // Applied after snapping, so a positive fixedDistance overrides any snapped position and
            // keeps only the direction from the previous vertex.
            if (fixedDistance > 0) {
                float angle = Geometry.angleDegrees(pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]);
                pointXs[i] = pointXs[i - 1] + Geometry.xOffset(fixedDistance, angle);
                pointYs[i] = pointYs[i - 1] + Geometry.yOffset(fixedDistance, angle);
            }
            if (i > 0) {
                // The displayed length is in display units; a segment from (0,0) to (3,4) with
                // unitScale 2 reads 10.00.
                float length = Geometry.distance(pointXs[i], pointYs[i], pointXs[i - 1], pointYs[i - 1]) * unitScale;
                showStatus(context.getString(R.string.SB_POLY_LINE_DIST) + " "
                        + Measures.formatTwoDecimals(length));
            }
        } catch (Exception ex) {
            selectTool(activeTool);
        }
    }

    private void initView() {
        // set view properties
        toolLocked = false;
        // Each row pairs a toolbar drawable with a 0 or 1 value; row order is the index snapModes
        // is read by.
        int[][] array = {
                {R.drawable.tool_snap_settings,     0},
                {R.drawable.tool_snap_int,          1},
                {R.drawable.tool_snap_end,          1},
                {R.drawable.tool_snap_mid,          0},
                {R.drawable.tool_snap_perp,         0},
                {R.drawable.tool_snap_quad,         0},
                {R.drawable.tool_snap_point,        0},
                {R.drawable.tool_snap_near,         0},
                {R.drawable.tool_snap_tan,          0},
                {R.drawable.tool_snap_center,       0},
                {R.drawable.tool_snap_grid,         0},
                {R.drawable.tool_grid_settings,     1},
                {R.drawable.tool_ortho_settings,    0},
                {R.drawable.tool_ortho_45,          0},
                {R.drawable.tool_iso,               0}
        };
        snapModes = array;
        holder = getHolder();
        holder.addCallback(Game.this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        getHolder().addCallback(this);
        // The render thread is only constructed here; nothing in this method starts it.
        renderThread = new DrawThread(this);
        gestureState = new MultiTouchCompat();
        // Makes the view focusable so it can take input focus and key events.
        setFocusable(true);
    }

    /**
     * Add a vertex to the pending polyline.
     *
     * <p>Converts screen coordinates to world coordinates, snaps to
     * existing geometry if possible, otherwise corrects the angle against
     * the previous vertex. If a fixed value is set in fixedDistance, the vertex
     * is placed at that distance from the previous one. The vertex is
     * written to the last slot of the point arrays and added to the
     * pending shape.</p>
     *
     * @param screenX X coordinate of the tap on screen
     * @param screenY Y coordinate of the tap on screen
     */
    private void addPolyLinePoint(float screenX, float screenY) {
        try {
            int i = pointXs.length - 1;
            float[] coords;
            if (i > 0) {
                coords = snapPoint((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[i - 1], pointYs[i - 1]);
            } else {
                coords = snapPoint((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, -9.999999E06F, -9.999999E06F);
            }
            if (coords != null) {
                pointXs[i] = coords[0];
                pointYs[i] = coords[1];
            } else if (i > 0) {
                float[] snappedAngle = shapeOrOrthoSnap((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[i - 1], pointYs[i - 1]);
                pointXs[i] = snappedAngle[0];
                pointYs[i] = snappedAngle[1];
            } else {
                pointXs[i] = (screenX / zoom) + viewport.left;
                pointYs[i] = (screenY / zoom) + viewport.top;
            }
            if (fixedDistance > 0) {
                float angle = Geometry.angleDegrees(pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]);
                pointXs[i] = pointXs[i - 1] + Geometry.xOffset(fixedDistance, angle);
                pointYs[i] = pointYs[i - 1] + Geometry.yOffset(fixedDistance, angle);
            }
            if (i == 0) {
                // The first vertex creates a fresh pending shape of type 7 on the current layer;
                // later vertices append to that same shape, so pendingShape must exist whenever i
                // > 0.
                pendingShape = new Shape(7, layers.currentLayer);
            }
            // The snapped or corrected position is copied into the shape, so later edits to
            // pointXs do not move committed vertices of the shape.
            pendingShape.addPoint(pointXs[i], pointYs[i]);
            showStatus(context.getString(R.string.SB_POLY_LINE_2));
            // Resetting the fixed offset and the typed command text makes the next segment start
            // unconstrained; isDrawing is cleared here as well.
            fixedDistance = 0;
            commandText = "";
            isDrawing = false;
        } catch (Exception ex) {
            selectTool(activeTool);
        }
    }

    /** Builds the input button bitmaps for the current orientation. */
    private void createButtonBitmaps() {
        // Both bitmaps cover the whole view, so they must be rebuilt whenever viewWidth/viewHeight
        // change.
        buttonBitmap = Bitmap.createBitmap((int) viewWidth, (int) viewHeight, Bitmap.Config.ARGB_8888);
        this.buttonBitmapCm = Bitmap.createBitmap((int) viewWidth, (int) viewHeight, Bitmap.Config.ARGB_8888);
        Canvas tmp = new Canvas(buttonBitmap);
        // Portrait when the view is narrower than it is tall; the button strip then sits at the
        // bottom edge.
        if (viewWidth < viewHeight) {
            // portrait
            Bitmap a = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.input_buttons);
            // Centres the strip horizontally; a 480-wide view with a 400-wide image gives an x
            // offset of 40.
            float pos = (viewWidth - a.getWidth()) * 0.5f;
            tmp.drawBitmap(a, (int) pos, viewHeight - a.getHeight(), null);
            // The same canvas is pointed at the second bitmap so both variants are drawn at
            // identical positions.
            tmp.setBitmap(buttonBitmapCm);
            a = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.input_buttons_cm);
            tmp.drawBitmap(a, (int) pos, viewHeight - a.getHeight(), null);
        } else {
            // landscape
            Bitmap a = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.input_buttons_land);
            // In landscape the strip hugs the left edge and is centred vertically; an 800-high
            // view with a 600-high image gives y 100.
            int pos = (int) ((viewHeight - a.getHeight()) * 0.5f);
            tmp.drawBitmap(a, 0, pos, null);
            tmp.setBitmap(buttonBitmapCm);
            a = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.input_buttons_cm_land);
            tmp.drawBitmap(a, 0, pos, null);
        }
    }

    /**
     * Update the last placed arc vertex during drag to track the finger.
     *
     * <p>Snaps the current screen position to geometry or applies angle
     * correction. Once more than three points exist, the last point of the
     * pending shape follows too, and the middle point and bulge of the last
     * arc are recomputed from the arc before it.</p>
     *
     * @param screenX current touch X coordinate
     * @param screenY current touch Y coordinate
     */
    private void updateCurvePreview(float screenX, float screenY) {
        try {
            // Same snap pipeline as the polyline preview, but the fixed-offset step below measures
            // from two vertices back.
            int i = pointXs.length - 1;
            float[] coords;
            if (i > 0) {
                coords = snapPoint((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[i - 1], pointYs[i - 1]);
            } else {
                coords = snapPoint((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, -9.999999E06F, -9.999999E06F);
            }
            if (coords != null) {
                pointXs[i] = coords[0];
                pointYs[i] = coords[1];
            } else if (i > 0) {
                float[] snappedAngle = shapeOrOrthoSnap((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[i - 1], pointYs[i - 1]);
                pointXs[i] = snappedAngle[0];
                pointYs[i] = snappedAngle[1];
            } else {
                pointXs[i] = (screenX / zoom) + viewport.left;
                pointYs[i] = (screenY / zoom) + viewport.top;
            }
            if (fixedDistance > 0) {
                // The reference is i - 2, the vertex before the arc's middle point, so a fixed
                // offset is measured from the arc's start rather than from its middle.
                float angle = Geometry.angleDegrees(pointXs[i - 2], pointYs[i - 2], pointXs[i], pointYs[i]);
                pointXs[i] = pointXs[i - 2] + Geometry.xOffset(fixedDistance, angle);
                pointYs[i] = pointYs[i - 2] + Geometry.yOffset(fixedDistance, angle);
            }
            // Only from the fourth point on is there a previous arc whose bulge can define a
            // tangent continuation.
            if (i > 2) {
                // p indexes the pending shape's last vertex, which mirrors pointXs[i] during the
                // drag.
                int p = pendingShape.pointCount - 1;
                pendingShape.xs[p] = pointXs[i];
                pendingShape.ys[p] = pointYs[i];
                // Derives a middle point tangent to the previous arc, from that arc's start, its
                // end and its bulge bulges[p - 2] together with the new end point.
                float[] cp = Shape.tangentArc(pendingShape.xs[p - 2], pendingShape.ys[p - 2], pendingShape.xs[p - 1],
                        pendingShape.ys[p - 1], pendingShape.bulges[p - 2], pendingShape.xs[p], pendingShape.ys[p]);
                // The derived middle point replaces the middle slot, so the drag only chooses the
                // end and the curve stays tangent.
                pointXs[i - 1] = cp[0];
                pointYs[i - 1] = cp[1];
                // The last arc's bulge is recomputed from its start, the derived middle and the
                // end, so the drawn preview matches the middle point.
                pendingShape.bulges[p - 1] = Shape.arcBulge(pendingShape.xs[p - 1], pendingShape.ys[p - 1],
                        cp[0], cp[1], pendingShape.xs[p], pendingShape.ys[p]);
            }
        } catch (Exception ex) {
            selectTool(activeTool);
        }
    }

    /** Shows the name of the current layer in that layer's color. */
    final void updateStatusView() {
        // Reads the current layer's name and colour each call; call it again after the current
        // layer or its colour changes.
        layerLabel.setText(layers.getLayerName(layers.currentLayer));
        layerLabel.setTextColor(paints.getColor(layers.getLayerColor(layers.currentLayer)));
    }

    /**
     * Add a vertex to the in-progress curve.
     *
     * <p>Coordinates are snapped to geometry or angle-corrected. Once
     * more than three points exist, a tangent arc is computed between
     * the last two vertices and the bulge control point is updated.
     * If the bulge is zero (collinear points), the middle point is
     * dropped to avoid degenerate geometry.</p>
     *
     * @param screenX X coordinate of the tap on screen
     * @param screenY Y coordinate of the tap on screen
     */
    private void addCurvePoint(float screenX, float screenY) {
        try {
            int i = pointXs.length - 1;
            float[] coords;
            if (i > 0) {
                // Same conversion and snapping as the preview, so a tap commits exactly the
                // position that was last previewed.
                coords = snapPoint((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[i - 1], pointYs[i - 1]);
            } else {
                coords = snapPoint((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, -9.999999E06F, -9.999999E06F);
            }
            if (coords != null) {
                pointXs[i] = coords[0];
                pointYs[i] = coords[1];
            } else if (i > 0) {
                float[] snappedAngle = shapeOrOrthoSnap((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[i - 1], pointYs[i - 1]);
                pointXs[i] = snappedAngle[0];
                pointYs[i] = snappedAngle[1];
            } else {
                pointXs[i] = (screenX / zoom) + viewport.left;
                pointYs[i] = (screenY / zoom) + viewport.top;
            }
            if (fixedDistance > 0) {
                // As in the preview, a fixed offset is measured from two vertices back, the start
                // of the arc.
                float angle = Geometry.angleDegrees(pointXs[i - 2], pointYs[i - 2], pointXs[i], pointYs[i]);
                pointXs[i] = pointXs[i - 2] + Geometry.xOffset(fixedDistance, angle);
                pointYs[i] = pointYs[i - 2] + Geometry.yOffset(fixedDistance, angle);
            }
            // Tangent continuation applies only once a previous arc exists, that is from the
            // fourth point on.
            if (i > 2) {
                int p = pendingShape.pointCount - 1;
                pendingShape.xs[p] = pointXs[i];
                pendingShape.ys[p] = pointYs[i];
                // Recomputes the tangent middle point from the previous arc's start, end and bulge
                // plus the new end point.
                float[] cp = Shape.tangentArc(pendingShape.xs[p - 2], pendingShape.ys[p - 2], pendingShape.xs[p - 1],
                        pendingShape.ys[p - 1], pendingShape.bulges[p - 2], pendingShape.xs[p], pendingShape.ys[p]);
                pointXs[i - 1] = cp[0];
                pointYs[i - 1] = cp[1];
                pendingShape.bulges[p - 1] = Shape.arcBulge(pendingShape.xs[p - 1], pendingShape.ys[p - 1],
                        cp[0], cp[1], pendingShape.xs[p], pendingShape.ys[p]);
                // A zero bulge means the three points are collinear, so the middle slot is
                // overwritten by the end point and the arrays are shortened by one, turning the
                // segment into a straight one.
                if (pendingShape.bulges[p - 1] == 0) {
                    pointXs[i - 1] = pointXs[i];
                    pointYs[i - 1] = pointYs[i];
                    markerColors[i - 1] = markerColors[i];
                    // Each array is rebuilt through Measures.copyFloats/copyInts with length one
                    // less, dropping what is now a duplicate trailing slot.
                    pointXs = Measures.copyFloats(pointXs, pointXs.length - 1);
                    pointYs = Measures.copyFloats(pointYs, pointYs.length - 1);
                    markerColors = Measures.copyInts(markerColors, markerColors.length - 1);
                }
                // The status prompt and fixedDistance reset happen only when an arc was completed;
                // earlier points leave fixedDistance in place.
                showStatus(context.getString(R.string.SB_POLY_ARC1_2));
                fixedDistance = 0;
            }
            // The typed command text is cleared after every tap, whether or not an arc was
            // completed.
            commandText = "";
        } catch (Exception ex) {
            selectTool(activeTool);
        }
    }

    /**
     * Move the last vertex to the current position for rubber-band preview.
     *
     * <p>In mode 325 the last point of the pending shape follows as well,
     * and the bulge of the segment before it is recomputed from the last
     * three points.</p>
     *
     * @param screenX current touch X coordinate
     * @param screenY current touch Y coordinate
     */
    private void moveCurveEnd(float screenX, float screenY) {
        try {
            int i = pointXs.length - 1;
            float[] coords;
            if (i > 0) {
                coords = snapPoint((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[i - 1], pointYs[i - 1]);
            } else {
                coords = snapPoint((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, -9.999999E06F, -9.999999E06F);
            }
            if (coords != null) {
                pointXs[i] = coords[0];
                pointYs[i] = coords[1];
            } else if (i > 0) {
                float[] snappedAngle = shapeOrOrthoSnap((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[i - 1], pointYs[i - 1]);
                pointXs[i] = snappedAngle[0];
                pointYs[i] = snappedAngle[1];
            } else {
                pointXs[i] = (screenX / zoom) + viewport.left;
                pointYs[i] = (screenY / zoom) + viewport.top;
            }
            if (fixedDistance > 0) {
                // Unlike the curve tools, the fixed offset is measured from the immediately
                // previous vertex.
                float angle = Geometry.angleDegrees(pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]);
                pointXs[i] = pointXs[i - 1] + Geometry.xOffset(fixedDistance, angle);
                pointYs[i] = pointYs[i - 1] + Geometry.yOffset(fixedDistance, angle);
            }
            // Only in MODE_POLY_ARC_3 is the arc end being dragged, so only then are the pending
            // shape's last point and bulge updated.
            if (mode == MODE_POLY_ARC_3) {
                pendingShape.xs[pendingShape.pointCount - 1] = pointXs[i];
                pendingShape.ys[pendingShape.pointCount - 1] = pointYs[i];
                // The bulge belongs to the segment ending at the last point, hence index
                // pointCount - 2, and is derived from the start, middle and end slots.
                pendingShape.bulges[pendingShape.pointCount - 2] = Shape.arcBulge(pointXs[i - 2], pointYs[i - 2],
                        pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]);
            }
        } catch (Exception ex) {
            selectTool(activeTool);
        }
    }

    /**
     * Attempt to snap the first point of the pending shape to existing
     * geometry.
     *
     * @return true if the point was successfully snapped
     */
    private boolean snapFirstPoint() {
        // The first point is already in world coordinates, so no screen conversion is needed; it
        // is snapped against the same constant pair used for any first vertex.
        float[] coords = snapPoint(pendingShape.xs[0], pendingShape.ys[0], -9.999999E06F, -9.999999E06F);
        if (coords != null) {
            pendingShape.xs[0] = coords[0];
            pendingShape.ys[0] = coords[1];
            return true;
        }
        return false;
    }

    /**
     * Computes the bounding rectangle of the visible, unselected shapes and
     * the background image, or null if there is nothing to enclose.
     */
    private RectF computeBounds() {
        int size = drawing.shapes.size();
        if (size > 0) {
            // Starts inverted (left > right), so the first qualifying shape replaces every edge.
            // If no shape qualifies and there is no background, it stays inverted and null is
            // returned.
            RectF result = new RectF(1E06F, 1E06F, -1E06F, -1E06F);
            Shape shape;
            RectF bounds;
            for (int i = 0; i < size; i++) {
                shape = drawing.getShape(i);
                // Selected shapes and shapes on hidden or erased layers do not affect the bounds.
                if (!shape.selected && layers.isLayerVisible(shape.order)
                        && !layers.isLayerErased(shape.order)) {
                    // Type 6 shapes are enclosed by a box around their first point, padded by the
                    // note icon's full width and height on every side.
                    if (shape.shapeType == 6) {
                        if (shape.xs[0] - noteIcon.getWidth() < result.left)
                            result.left = shape.xs[0] - noteIcon.getWidth();
                        if (shape.xs[0] + noteIcon.getWidth() > result.right)
                            result.right = shape.xs[0] + noteIcon.getWidth();
                        if (shape.ys[0] - noteIcon.getHeight() < result.top)
                            result.top = shape.ys[0] - noteIcon.getHeight();
                        if (shape.ys[0] + noteIcon.getHeight() > result.bottom)
                            result.bottom = shape.ys[0] + noteIcon.getHeight();
                    } else {
                        // Other shapes report their own bounds at scale 1; a null result simply
                        // adds nothing.
                        bounds = shape.bounds(1.0f);
                        if (bounds != null) {
                            if (bounds.left < result.left) result.left = bounds.left;
                            if (bounds.top < result.top) result.top = bounds.top;
                            if (bounds.right > result.right) result.right = bounds.right;
                            if (bounds.bottom > result.bottom) result.bottom = bounds.bottom;
                        }
                    }
                }
            }
            // The background spans from the origin to its pixel size. With shapes spanning x
            // 10..200 and a 300x400 background, the result is 0..300 by 0..400.
            if (backgroundName != null && background != null) {
                if (result.left > 0) result.left = 0;
                if (result.top > 0) result.top = 0;
                if (result.right < background.getWidth()) result.right = background.getWidth();
                if (result.bottom < background.getHeight()) result.bottom = background.getHeight();
            }
            return result.left <= result.right ? result : null;
        } else if (backgroundName != null && background != null) {
            return new RectF(0, 0, background.getWidth(), background.getHeight());
        }
        return null;
    }

    /**
     * Add a point to the current arc definition.
     *
     * <p>The first point starts the pending shape. After that, points
     * alternate: a point taken in mode 324 switches to mode 325, and the
     * next one fixes the arc's end and bulge and switches back to mode 324.
     * If the bulge is zero, the middle point is dropped.</p>
     *
     * @param screenX X coordinate of the tap on screen
     * @param screenY Y coordinate of the tap on screen
     */
    private void addArcPoint(float screenX, float screenY) {
        try {
            int i = pointXs.length - 1;
            float[] coords;
            if (i > 0) {
                coords = snapPoint((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[i - 1], pointYs[i - 1]);
            } else {
                coords = snapPoint((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, -9.999999E06F, -9.999999E06F);
            }
            if (coords != null) {
                pointXs[i] = coords[0];
                pointYs[i] = coords[1];
            } else if (i > 0) {
                float[] snappedAngle = shapeOrOrthoSnap((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[i - 1], pointYs[i - 1]);
                pointXs[i] = snappedAngle[0];
                pointYs[i] = snappedAngle[1];
            } else {
                pointXs[i] = (screenX / zoom) + viewport.left;
                pointYs[i] = (screenY / zoom) + viewport.top;
            }
            if (fixedDistance > 0) {
                float angle = Geometry.angleDegrees(pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]);
                pointXs[i] = pointXs[i - 1] + Geometry.xOffset(fixedDistance, angle);
                pointYs[i] = pointYs[i - 1] + Geometry.yOffset(fixedDistance, angle);
                // Unlike the polyline tool, the fixed offset and command text are reset only when
                // a fixed offset was used.
                fixedDistance = 0;
                commandText = "";
            }
            // The first tap creates the pending shape, records its start and enters
            // MODE_POLY_ARC_2.
            if (i == 0) {
                pendingShape = new Shape(7, layers.currentLayer);
                pendingShape.addPoint(pointXs[i], pointYs[i]);
                mode = MODE_POLY_ARC_2;
                showStatus(context.getString(R.string.SB_POLY_ARC2_2));
            } else if (mode == MODE_POLY_ARC_3) {
                int p = pendingShape.pointCount - 1;
                pendingShape.xs[p] = pointXs[i];
                pendingShape.ys[p] = pointYs[i];
                pendingShape.bulges[p - 1] = Shape.arcBulge(pointXs[i - 2], pointYs[i - 2],
                        pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]);
                // Collinear points yield a zero bulge, so the middle slot is removed and the
                // segment stays straight.
                if (pendingShape.bulges[p - 1] == 0) {
                    pointXs[i - 1] = pointXs[i];
                    pointYs[i - 1] = pointYs[i];
                    markerColors[i - 1] = markerColors[i];
                    pointXs = Measures.copyFloats(pointXs, pointXs.length - 1);
                    pointYs = Measures.copyFloats(pointYs, pointYs.length - 1);
                    markerColors = Measures.copyInts(markerColors, markerColors.length - 1);
                }
                // Returning to MODE_POLY_ARC_2 makes the next tap begin the following arc.
                mode = MODE_POLY_ARC_2;
                showStatus(context.getString(R.string.SB_POLY_ARC2_2));
            } else {
                // A tap in MODE_POLY_ARC_2 only records the middle point and moves to
                // MODE_POLY_ARC_3; the pending shape is not changed here.
                mode = MODE_POLY_ARC_3;
                showStatus(context.getString(R.string.SB_POLY_ARC2_3));
            }
            commandText = "";
        } catch (Exception ex) {
            selectTool(activeTool);
        }
    }

    /**
     * Clear pending state and re-add selection handles for all
     * selected shapes.
     */
    private void redrawShapes() {
        // Pending tool state is cleared first, so handles are rebuilt from the selection alone.
        clearPending();
        if (drawing.selection.size() > 0) {
            ArrayList<Integer> shapeIndices = new ArrayList<>();
            // The selection keys are copied into a list so they can be read by position; each key
            // is the index of a shape in the drawing.
            shapeIndices.addAll(drawing.selection.keySet());
            for (int i = 0; i < drawing.selection.size(); i++) {
                addShapeHandles(drawing.getShape(shapeIndices.get(i)));
            }
        }
    }

    /**
     * Place a POINT shape at the current tap location.
     *
     * <p>The point is snapped to geometry if possible, otherwise placed
     * at the exact tap position. A new shape is created on the current
     * layer, added to the drawing and recorded in the undo history.</p>
     *
     * @param screenX X coordinate of the tap on screen
     * @param screenY Y coordinate of the tap on screen
     */
    private void addPointShape(float screenX, float screenY) {
        try {
            float[] coords;
            // The reference point is whatever slot 0 already holds, and no angle correction
            // applies, because a single point has no direction.
            coords = snapPoint((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[0], pointYs[0]);
            if (coords != null) {
                pointXs[0] = coords[0];
                pointYs[0] = coords[1];
            } else {
                pointXs[0] = (screenX / zoom) + viewport.left;
                pointYs[0] = (screenY / zoom) + viewport.top;
            }
            // The shape is appended before the history entry, so drawing.shapes.size() - 1 is the
            // index of this new point.
            drawing.addShape(new Shape(layers.currentLayer, pointXs[0], pointYs[0]));
            history.record(new EditAction(history, drawing.shapes.size() - 1));
            // Pending state is cleared after each point, so the next tap places an independent
            // point shape.
            clearPending();
            showStatus(context.getString(R.string.SB_POINT_1));
            commandText = "";
        } catch (Exception ex) {
            selectTool(activeTool);
        }
    }

    /**
     * Clear the selection and, when one of the modes 100 to 109 is
     * active, return to the select tool.
     */
    private void resetSelection() {
        ShapeCollection targetDrawing = drawing;
        // Both the selection map and the index list are cleared so they stay consistent with each
        // other.
        targetDrawing.selection.clear();
        targetDrawing.selectedIndices.clear();
        clearPending();
        // Only modes 100 through 109 fall back to the select tool; any other mode stays active
        // with an empty selection.
        if (mode == 100 || mode == 101 || mode == 102 || mode == 103 || mode == 104
                || mode == 105 || mode == 106 || mode == 107 || mode == 108 || mode == 109) {
            mode = 2;
            selectTool(R.drawable.tool_select);
            // After switching to mode 2, event 3 is fired with the select tool's drawable id.
            fireEvent(3, R.drawable.tool_select);
        }
    }

    /**
     * Add a corner vertex to the in-progress rectangle.
     *
     * <p>Each rectangle corner follows the same snap pipeline as other
     * shape tools. After snapping the current position, the opposite
     * corners are updated to maintain a rectangular shape. A live status
     * bar readout shows the width and height of the rectangle.</p>
     *
     * @param screenX X coordinate of the tap on screen
     * @param screenY Y coordinate of the tap on screen
     */
    private void addRectanglePoint(float screenX, float screenY) {
        try {
            // The corner slot comes from the mode: MODE_RECT_2 gives slot 0, and the next step
            // gives slot 1, which snaps relative to slot 0.
            int i = mode - MODE_RECT_2;
            float[] coords;
            if (i > 0) {
                coords = snapPoint((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[i - 1], pointYs[i - 1]);
            } else {
                coords = snapPoint((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, -9.999999E06F, -9.999999E06F);
            }
            if (coords != null) {
                pointXs[i] = coords[0];
                pointYs[i] = coords[1];
            } else if (i > 0) {
                float[] snappedAngle = shapeOrOrthoSnap((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[i - 1], pointYs[i - 1]);
                pointXs[i] = snappedAngle[0];
                pointYs[i] = snappedAngle[1];
            } else {
                pointXs[i] = (screenX / zoom) + viewport.left;
                pointYs[i] = (screenY / zoom) + viewport.top;
            }
            if (fixedDistance > 0) {
                // A fixed offset always recomputes slot 1 from slot 0, which sets the rectangle's
                // diagonal.
                float angle = Geometry.angleDegrees(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.xOffset(fixedDistance, angle);
                pointYs[1] = pointYs[0] + Geometry.yOffset(fixedDistance, angle);
            }
            // Once the opposite corner exists, slot 2 takes its x and slot 3 takes its y, deriving
            // the remaining corners from the diagonal.
            if (i > 0) {
                // diagonal
                pointXs[2] = pointXs[1];
                pointYs[3] = pointYs[1];
                // status
                float x1 = Math.abs(pointXs[1] - pointXs[0]) * unitScale;
                float y1 = Math.abs(pointYs[1] - pointYs[0]) * unitScale;
                showStatus(context.getString(R.string.SB_RECT_DIST_1)
                        + " " + Measures.formatTwoDecimals(x1) + context.getString(R.string.SB_RECT_DIST_2) + " "
                        + Measures.formatTwoDecimals(y1));
            }
        } catch (Exception ex) {
            // Any failure while placing a corner ends in selectTool(activeTool).
            selectTool(activeTool);
        }
    }

    /*
     * Turns taps on the drawing surface into rectangles, polygons and text, and loads the drawing
     * settings. Each handler converts screen coordinates to drawing coordinates with zoom and the
     * viewport offset, snaps them with snapPoint or snapToAngle, and stores the result in the parallel
     * pointXs/pointYs arrays. mode works as a step counter that the handlers advance and reset. A
     * finished shape is appended to drawing, and an EditAction for it goes into history. Settings are
     * read from the "DRAWING_SETTINGS" preferences into snapModes and related fields, either one tab
     * at a time or all at once.
     */
    /*
     * The drawing surface, with the logic for placing and editing shapes.
     */

    /**
     * Mode value set by beginText, so the next tap places the pending text shape.
     */
    public static final int TEXT_POINT = 4;
    /**
     * Rectangle mode values; mode minus RECT_P1 gives the index of the corner being placed, 0 for
     * the first tap and 1 for the second.
     */
    private static final int RECT_P1 = 307;
    private static final int RECT_P2 = 308;
    /**
     * Polygon mode values; mode minus POLYGON_VERT gives the point index, and POLYGON_VERT2 is the
     * step for the second point.
     */
    private static final int POLYGON_VERT = 317;
    private static final int POLYGON_VERT2 = 318;

    /**
     * Snap, grid and ortho modes; column 0 holds the toolbar drawable and column 1 the stored
     * value, 1 for on. Row indexes:
     * <ul>
     * <li> 0 SNAP
     * <li> 1 SNAP_INT
     * <li> 2 SNAP_END
     * <li> 3 SNAP_MID
     * <li> 4 SNAP_PERP
     * <li> 5 SNAP_QUAD
     * <li> 6 SNAP_POINT
     * <li> 7 SNAP_NEAR
     * <li> 8 SNAP_TAN
     * <li> 9 SNAP_CENTER
     * <li> 10 SNAP_GRID
     * <li> 11 DISPLAY_GRID
     * <li> 12 ORTHO
     * <li> 13 ORTHO_45
     * <li> 14 ISO
     * </ul>
     */
    public int[][] snapModes;
    /**
     * The left and top of this rectangle are added to screen coordinates after dividing by zoom;
     * for example, X = 200 with zoom 2 and left 50 gives 150.
     */
    Rect viewport;

    /**
     * Places the next corner of a rectangle; the second corner completes it.
     *
     * @param X current x
     * @param Y current y
     */
    private void addRectPoint(float X, float Y) {
        float saX; // Snap x-coordinate
        float saY; // Snap y-coordinate
        try {
            // mode must be RECT_P1 or RECT_P2 here; any other value yields an index outside the
            // two corners.
            int np = mode - RECT_P1; // Index of current point
            float[] result;
            if (np > 0) {
                // The previous corner is passed so snapPoint can measure against it; the first
                // corner has no previous point and gets the sentinel below.
                result = snapPoint(X / zoom + viewport.left, Y / zoom + viewport.top, pointXs[np - 1], pointYs[np - 1]);
            } else {
                // -9999999 stands for "no previous point"
                result = snapPoint(X / zoom + viewport.left, Y / zoom + viewport.top, -9999999f, -9999999f);
            }
            // A snap result always wins. Failing that, the second corner falls back to snapToAngle
            // relative to the first, and the first corner keeps the raw converted position.
            if (result != null) {
                saX = result[0];
                saY = result[1];
                pointXs[np] = saX;
                pointYs[np] = saY;
            } else if (np > 0) {
                result = shapeOrOrthoSnap(X / zoom + viewport.left, Y / zoom + viewport.top, pointXs[np - 1], pointYs[np - 1]);
                saX = result[0];
                saY = result[1];
                pointXs[np] = saX;
                pointYs[np] = saY;
            } else {
                pointXs[np] = X / zoom + viewport.left;
                pointYs[np] = Y / zoom + viewport.top;
            }
            // Rebuilds the second corner from the first, using the angle between them and
            // fixedDistance as the length, so the corner sits at that fixed distance.
            if (fixedDistance > 0) // Fixed distance from the first point
            {
                float angle = Geometry.angleDegrees(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.xOffset(fixedDistance, angle);
                pointYs[1] = pointYs[0] + Geometry.yOffset(fixedDistance, angle);
            }

            // After the second corner, mode passes RECT_P2 and the rectangle is finished.
            mode = mode + 1;
            if (mode > RECT_P2) {
                pointXs[2] = pointXs[1];
                pointYs[3] = pointYs[1];
                // Corners run around the box as (x0,y0), (x1,y0), (x1,y1), (x0,y1); for example,
                // taps at (0,0) and (10,5) give (0,0), (10,0), (10,5), (0,5).
                float[] altX = new float[]{pointXs[0], pointXs[1], pointXs[1], pointXs[0]};
                float[] altY = new float[]{pointYs[0], pointYs[0], pointYs[1], pointYs[1]};

                drawing.addShape(new Shape(layers.currentLayer, 4, altX, altY, null, true));
                // The action names the new shape by index size minus one, which relies on addShape
                // having appended it last.
                history.record(new EditAction(
                        Objects.requireNonNull(history),
                        drawing.shapes.size() - 1));
                clearPending();
                // Resetting to the first step lets the next tap start a new rectangle without
                // choosing the tool again.
                mode = RECT_P1;
                showStatus(context.getString(net.mitatia.andcad_demo.R.string.SB_RECT_1));
            } else {
                showStatus(context.getString(net.mitatia.andcad_demo.R.string.SB_RECT_2));
            }
            // Typed command text applies to one point only, so it is cleared once the point is
            // used.
            commandText = "";
        } catch (Exception e) {
            // Any exception, such as a bad index or a missing viewport, switches the tool through
            // selectTool(activeTool) and is not passed on to the caller.
            selectTool(activeTool);
        }
    }

    /**
     * Places a point of a regular polygon and, once the second point is set, the remaining corners.
     *
     * @param X current x
     * @param Y current y
     */
    private void placeRegularPolygon(float X, float Y) {
        float saX;
        float saY;
        float[] result;
        try {
            // The tap is converted to drawing coordinates once, then reused for snapping and as
            // the fallback.
            saX = X / zoom + viewport.left;
            saY = Y / zoom + viewport.top;
            int np = mode - POLYGON_VERT; // Index of current point

            if (np > 0) {
                result = snapPoint(saX, saY, pointXs[np - 1], pointYs[np - 1]);
            } else {
                // -9999999 stands for "no previous point"
                result = snapPoint(saX, saY, -9999999f, -9999999f);
            }
            // With no snap, the raw converted point is used; this method has no snapToAngle
            // fallback.
            if (result == null) {
                result = new float[]{saX, saY};
            }
            // Here the fixed distance changes the new point itself, measured from pointXs[0], and
            // leaves pointXs[1] as it is.
            if (fixedDistance > 0 && np > 0) // Fixed distance from the first point
            {
                float angle = Geometry.angleDegrees(pointXs[0], pointYs[0], result[0], result[1]);
                result[0] = pointXs[0] + Geometry.xOffset(fixedDistance, angle);
                result[1] = pointYs[0] + Geometry.yOffset(fixedDistance, angle);
            }

            this.beginPress(result[0], result[1]);
            // mode is checked after beginPress runs, so whatever beginPress does to mode decides
            // whether the corners are generated.
            if (mode == POLYGON_VERT2) {
                float endAngle = Geometry.angleDegrees(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                float endAngle2;
                // Angular step between corners; for example, 6 sides gives 60 degrees.
                float endDist = 360f / polygonSides;
                float segLength = Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                // Adds polygonSides minus one corners around pointXs[0] at the same distance as
                // pointXs[1]. With 6 sides and a start angle of 0, they fall at 60, 120, 180, 240
                // and 300, each added through appendPoint with the value 7.
                for (int i = 1; i < polygonSides; i++) {
                    endAngle2 = endAngle + i * endDist;
                    float endPX = pointXs[0] + Geometry.xOffset(segLength, endAngle2);
                    float endPY = pointYs[0] + Geometry.yOffset(segLength, endAngle2);
                    this.appendPoint(endPX, endPY, 7);
                }
            }
        } catch (Exception e) {
            selectTool(activeTool);
        }
    }

    /**
     * Places the current point of the polygon and, from the second point on, fills in the
     * remaining corners of the shape being created.
     *
     * @param X x position
     * @param Y y position
     */
    private void placePolygonVertex(float X, float Y) {
        float[] result;
        try {
            // Same index scheme as addPolygonPoint; this method does not advance mode, so repeated
            // calls keep replacing the same point.
            int np = mode - POLYGON_VERT; // Index of current point
            if (np > 0) {
                result = snapPoint(X / zoom + viewport.left, Y / zoom + viewport.top, pointXs[np - 1], pointYs[np - 1]);
            } else {
                // -9999999 stands for "no previous point"
                result = snapPoint(X / zoom + viewport.left, Y / zoom + viewport.top, -9999999f, -9999999f);
            }
            if (result != null) {
                pointXs[np] = result[0];
                pointYs[np] = result[1];
            } else if (np > 0) {
                result = shapeOrOrthoSnap(X / zoom + viewport.left, Y / zoom + viewport.top, pointXs[np - 1], pointYs[np - 1]);
                pointXs[np] = result[0];
                pointYs[np] = result[1];
            } else {
                pointXs[np] = X / zoom + viewport.left;
                pointYs[np] = Y / zoom + viewport.top;
            }
            if (fixedDistance > 0 && np > 0) // Fixed distance from the first point
            {
                float angle = Geometry.angleDegrees(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.xOffset(fixedDistance, angle);
                pointYs[1] = pointYs[0] + Geometry.yOffset(fixedDistance, angle);
            }
            // From the second point on, corners are recomputed into indexes 2 through polygonSides
            // on every call; 4 sides fills indexes 2, 3 and 4.
            if (np > 0) {
                float endAngle = Geometry.angleDegrees(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                float endAngle2;
                float endDist = 360f / polygonSides;
                float segLength = Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                for (int i = 1; i < polygonSides; i++) {
                    endAngle2 = endAngle + i * endDist;
                    float endPX = pointXs[0] + Geometry.xOffset(segLength, endAngle2);
                    float endPY = pointYs[0] + Geometry.yOffset(segLength, endAngle2);
                    pointXs[i + 1] = endPX;
                    pointYs[i + 1] = endPY;
                }
                // The status bar shows the distance from the first point to the second, formatted
                // to two decimals.
                showStatus(
                        context.getString(net.mitatia.andcad_demo.R.string.SB_POLYGON_DIST)
                                + " "
                                + Measures.formatTwoDecimals(segLength));
            }
        } catch (Exception e) {
            selectTool(activeTool);
        }
    }

    /**
     * Places the next point of the polygon; the second point completes it.
     *
     * @param X x
     * @param Y y
     */
    private void addPolygonPoint(float X, float Y) {
        float[] result;
        try {

            int np = mode - POLYGON_VERT; // Index of current point
            if (np > 0) {
                result = snapPoint(X / zoom + viewport.left, Y / zoom + viewport.top, pointXs[np - 1], pointYs[np - 1]);
            } else {
                // -9999999 stands for "no previous point"
                result = snapPoint(X / zoom + viewport.left, Y / zoom + viewport.top, -9999999f, -9999999f);
            }
            if (result != null) {
                pointXs[np] = result[0];
                pointYs[np] = result[1];

            } else if (np > 0) {
                result = shapeOrOrthoSnap(X / zoom + viewport.left, Y / zoom + viewport.top, pointXs[np - 1], pointYs[np - 1]);
                pointXs[np] = result[0];
                pointYs[np] = result[1];

            } else {
                pointXs[np] = X / zoom + viewport.left;
                pointYs[np] = Y / zoom + viewport.top;
            }
            if (fixedDistance > 0 && np > 0) // Fixed distance from the first point
            {
                float angle = Geometry.angleDegrees(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.xOffset(fixedDistance, angle);
                pointYs[1] = pointYs[0] + Geometry.yOffset(fixedDistance, angle);
            }

            // The second point pushes mode past POLYGON_VERT2, which finishes the polygon.
            mode = mode + 1;
            if (mode > POLYGON_VERT2) {
                // addPolygon receives the second point; the shape is assumed to be last in
                // drawing, since the EditAction below uses the final index.
                addPolygon(pointXs[1], pointYs[1]);
                history.record(new EditAction(
                        Objects.requireNonNull(history),
                        drawing.shapes.size() - 1));
                clearPending();
                // Returns to the first step so the next tap starts a new polygon.
                mode = POLYGON_VERT;
                showStatus(context.getString(net.mitatia.andcad_demo.R.string.SB_POLYGON_1));
            } else {
                showStatus(context.getString(net.mitatia.andcad_demo.R.string.SB_POLYGON_2));
            }
            commandText = "";
        } catch (Exception e) {
            selectTool(activeTool);
        }
    }

    public final void refresh() {
        // Only forwards to the render thread's stopDrawing, so renderThread must already exist.
        renderThread.stopDrawing();
    }

    /**
     * Sets the point radius.
     *
     * @param scale new point radius
     */
    public final void setScale(float scale) {
        // Same field that loadSettings fills from Prefs.getPointSize; whichever call runs later
        // wins.
        pointRadius = scale;
    }

    /**
     * Starts placing a new text shape.
     *
     * @param sz   text size
     * @param text what was typed
     */
    public final void beginText(float sz, String text) {
        // Type 5 shape on the current layer; it only holds the text and size until TEXT_POINT mode
        // places it.
        pendingShape = new Shape(5, layers.currentLayer);
        pendingShape.textSize = sz;
        pendingShape.text = text;
        // Starts the text anchor at the origin for the placement step.
        anchorPoint3 = new PointF(0, 0);
        mode = TEXT_POINT;
        showStatus(context.getString(net.mitatia.andcad_demo.R.string.SB_TEXT_PLACE));
    }

    /**
     * Read preferences from shared preferences.
     *
     * @param prefTab tab id; a negative value loads everything
     */
    public final void loadSettings(int prefTab) {
        // The preferences and their editor are created on the first call and reused afterwards, so
        // context must be set before then.
        if (prefs == null) {
            prefs = context.getSharedPreferences("DRAWING_SETTINGS", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
        }
        // Any negative tab loads every block below. -1 also sets the current layer to 0 and writes
        // CURRENT_COLOR = 0, and commit() writes it at once.
        if (prefTab < 0) {
            handleSize = prefs.getInt("HANDLE_SIZE", 5);
            touchTolerance = prefs.getInt("TOUCH_TOLERANCE", 30);
            if (prefTab == -1) {
                layers.currentLayer = 0;
                prefsEditor.putInt("CURRENT_COLOR", 0);
                prefsEditor.commit();
            }
            dragOffset = Prefs.getDrawingPointOffset(context);
            showOrigin = Prefs.isDisplay00Icon(context);
            pointRadius = Prefs.getPointSize(context);
        }
        // Each block runs for its own tab id or for any negative id. For example, prefTab 0 loads
        // only the snaps, while -2 loads everything without resetting the layer.
        if (prefTab == 11 || prefTab < 0) // Grid
        {
            snapModes[11][1] = prefs.getInt("DISPLAY_GRID", 1);
            gridSize = prefs.getFloat("GRID_DENSITY", 20);
        }
        if (prefTab == 0 || prefTab < 0) // Snaps
        {
            snapModes[0][1] = prefs.getInt("SNAP", 0);
            snapTolerance = prefs.getInt("SNAP_TOLERANCE", 50);
            snapModes[1][1] = prefs.getInt("SNAP_INT", 1);
            snapModes[2][1] = prefs.getInt("SNAP_END", 1);
            snapModes[3][1] = prefs.getInt("SNAP_MID", 0);
            snapModes[4][1] = prefs.getInt("SNAP_PERP", 0);
            snapModes[5][1] = prefs.getInt("SNAP_QUAD", 0);
            snapModes[6][1] = prefs.getInt("SNAP_POINT", 0);
            snapModes[7][1] = prefs.getInt("SNAP_NEAR", 0);
            snapModes[8][1] = prefs.getInt("SNAP_TAN", 0);
            snapModes[9][1] = prefs.getInt("SNAP_CENTER", 0);
            snapModes[10][1] = prefs.getInt("SNAP_GRID", 0);
        }
        if (prefTab == 12 || prefTab < 0) // Ortho and iso modes
        {
            snapModes[12][1] = prefs.getInt("ORTHO", 0);
            snapModes[13][1] = prefs.getInt("ORTHO_45", 0);
            snapModes[14][1] = prefs.getInt("ISO", 0);
        }
        // Matched against a drawable resource id, and only on an exact match. After a -1 load,
        // this reads back the 0 written above and not the default of 1.
        if (prefTab == net.mitatia.andcad_demo.R.drawable.tab_layers) {
            layers.currentLayer = prefs.getInt("CURRENT_COLOR", 1);
        }
    }

    /**
     * Load view state.
     *
     * @param decPlaces decimal places
     * @param step      step
     * @param sclText   whether text is scaled
     * @param textSize  text size
     * @param joint     joint radius
     */
    public final void setViewState(int decPlaces, int step, boolean sclText, float textSize, float joint) {
        // Only stores the values; nothing is redrawn or recomputed here.
        decimalPlaces = decPlaces;
        currentStep = step;
        scaleText = sclText;
        this.textSize = textSize;
        jointRadius = joint;
    }

    /**
     * Replaces the text and text size of a shape, recording the old values for undo.
     *
     * @param sn   shape index
     * @param text label
     * @param sz   size
     */
    public final void updateShape(int sn, String text, float sz) {
        Shape currentShape;

        // The old text and size are read into the EditAction before being overwritten; swapping
        // these steps would record the new values, and undo would restore nothing.
        currentShape = drawing.getShape(sn);
        history.record(new EditAction(
                Objects.requireNonNull(history),
                sn,
                currentShape.text,
                currentShape.textSize));

        currentShape.text = text;
        currentShape.textSize = sz;
    }

    /*
     * Renders one frame of a 2D drawing editor onto an Android Canvas, in this order: a fill colour,
     * an optional background image, a grid, an origin cross, the stored shapes, a preview of what the
     * current mode is building, point markers and an optional centred bitmap. Every drawing coordinate
     * reaches the screen through one mapping, (value - viewport edge) * zoom, so viewport, zoom and
     * unitScale must agree with the shape data. The preview branch is picked by mode alone and reads
     * the collected points from pointXs/pointYs, the selection from drawing and the style from layers.
     * Modes 5 and 7 place the pending shape's text or the noteIcon bitmap at its first point,
     * shifted by anchorPoint3 in screen pixels. Other code fills all these fields; drawScene only
     * assigns the paint field and edits Shape objects made for the preview.
     */
    /*
     * SurfaceView that registers as its own SurfaceHolder.Callback; drawScene neither locks nor posts
     * the surface and only paints the Canvas it is handed.
     */

    /** Whether the origin marker is drawn. */
    private boolean showOrigin;
    /** The default background color. */
    private int backgroundColor;
    /**
     * A single point stored as [x, y] in drawing coordinates; it is circled whenever it is
     * non-null and mode is not 1, so it needs at least two entries.
     */
    private float[] anchorPoint;
    /** Distinguish drawing mode */
    private boolean isDrawing;
    /** The name of the current background image, if any. */
    String backgroundName;
    /** The bitmap drawn centred over the view. */
    private Bitmap buttonBitmap;
    /**
     * Surface width in pixels; it ends the vertical grid-line loop, sets the length of horizontal
     * grid lines and centres buttonBitmap.
     */
    protected float viewWidth;
    /** Units for displayed measurements. */
    private int currentStep;
    /** Determines if the text is scaled to match the zoom factor of the drawing. */
    private boolean scaleText;
    /** When set, dimensions are drawn as text only, without guide lines. */
    private boolean autoBreak;
    /**
     * Base label height in pixels at zoom 1; when scaleText is set it is multiplied by zoom, so 12
     * at zoom 2.5 becomes 30.
     */
    private float textSize;
    /** The radius of the dimension joint markers; none are drawn when zero. */
    private float jointRadius;
    /**
     * Surface height in pixels, the counterpart of viewWidth for horizontal grid lines, vertical
     * grid-line length and centring.
     */
    protected float viewHeight;

    /** The drawing style/paint objects. */
    public DrawStyles paints;
    /** The size of a grid element. */
    public float gridSize;

    /**
     * Scratch paint, reassigned for every stored or previewed shape just before drawShape runs;
     * the grid also leaves its paint here, so between frames it holds whatever the last branch
     * set.
     */
    private Paint paint;

    /**
     * Draw one frame of the scene
     *
     * @param canvas The drawing surface.
     */
    public final void drawScene(Canvas canvas) {
        // Until hasDocument is set nothing is drawn at all, not even the background fill.
        if (this.hasDocument) {

            // Grid spacing in screen pixels; it is only assigned inside the grid branch.
            float mapScale;
            // All later steps share one try, so a null field or a too-short point array stops the
            // rest of the frame instead of escaping the render call; whatever was painted before
            // the failure stays on the canvas. ArrayIndexOutOfBoundsException is a subclass of
            // IndexOutOfBoundsException, so bad array reads are caught too.
            try {
                // The full-canvas fill wipes the previous frame first, so every later step draws
                // over a plain background.
                canvas.drawPaint(paints.fillPaint(this.backgroundColor));

                // Draw the background image when the IMAGE or CAMERA IMAGE layer is visible
                // and not erased
                if (backgroundName != null &&
                        ((layers.isNamedLayerVisible("IMAGE") && !layers
                                .isNamedLayerErased("IMAGE")) ||
                                (layers.isNamedLayerVisible("CAMERA IMAGE") && !layers
                                        .isNamedLayerErased("CAMERA IMAGE")))) {
                    // matrix with zoom and pan values
                    Matrix matrix = new Matrix();
                    // Scale first, then translate by the already scaled viewport offset, so an
                    // image pixel at (x, y) lands at ((x - left) * zoom, (y - top) * zoom), the
                    // same mapping the shapes use; with left 100 and zoom 2, x = 150 lands at 100.
                    // Swapping the two calls would scale the translation a second time.
                    matrix.postScale(this.zoom, this.zoom);
                    matrix.postTranslate(this.viewport.left * -1 * this.zoom, this.viewport.top * -1 * this.zoom);
                    // The image name alone enables this block, so the bitmap itself is
                    // null-checked; a named but unloaded image is simply skipped.
                    if (this.background != null)
                        canvas.drawBitmap(this.background, matrix, null);
                }

                // draw the grid
                if (this.snapModes[11][1] == 1) {
                    // Grid spacing is converted to pixels by dividing gridSize by unitScale and
                    // multiplying by zoom, e.g. gridSize 5, unitScale 0.5 and zoom 2 give 20 px.
                    mapScale = this.gridSize * this.zoom / this.unitScale;
                    // Below 10 px per cell no grid is drawn at all, so zooming far out never
                    // floods the view with lines; a NaN spacing also fails this test.
                    if (mapScale >= 10) {
                        // Both loops start at the viewport's negated offset in pixels modulo the
                        // spacing, so the lines stay tied to drawing coordinates while the view
                        // pans. Java's % keeps the sign of the left operand: left 37, zoom 1 and
                        // spacing 20 give -37 % 20 = -17, so lines fall at -17, 3, 23 and on; with
                        // left -37 the first line is at 17.
                        paint = paints.strokePaint(3, 1);
                        // draw vertical lines, start at left edge; offset is amount negative pan modulus grid spacing
                        for (float x = (0 - this.viewport.left) * this.zoom % mapScale; x < this.viewWidth; x += mapScale) {
                            // Each vertical line spans the full view height.
                            canvas.drawLine(x, 0, x, viewHeight, paint);
                        }
                        // Same stepping for horizontal lines, driven by viewport.top and ended by
                        // viewHeight.
                        for (float y = (0 - this.viewport.top) * this.zoom % mapScale; y < this.viewHeight; y += mapScale) {
                            canvas.drawLine(0, y, viewWidth, y, paint);
                        }
                    }
                }
                // Draw the origin marker
                if (showOrigin) {
                    // Screen position of drawing point (0, 0); it may lie outside the view, in
                    // which case the cross simply does not appear.
                    float originX = (0 - this.viewport.left) * zoom;
                    float originY = (0 - this.viewport.top) * zoom;
                    // Each arm reaches 10 px from the origin, so the cross is 20 px across at any
                    // zoom.
                    canvas.drawLine(originX - 10, originY, originX + 10, originY, paints
                            .strokePaint(1, 1));
                    canvas.drawLine(originX, originY - 10, originX, originY + 10, paints
                            .strokePaint(1, 1));
                }

                // Draw the shapes
                if (this.drawing.getShapeCount() > 0) {
                    // The count is read once and shapes are fetched by position 0 to count - 1.
                    int i, count = this.drawing.getShapeCount();
                    for (i = 0; i < count; i++) {
                        // Two selection notions meet here: the shape's own selected flag removes
                        // it from this pass entirely, while drawing.isSelected(i) only switches
                        // its paint to dashed; hidden or erased layers, looked up by the shape's
                        // order value, are skipped as well.
                        Shape tmpShape = this.drawing.getShape(i);
                        // Skip flagged shapes and shapes on hidden or erased layers
                        if (!tmpShape.selected && layers.isLayerVisible(tmpShape.order) &&
                                !layers.isLayerErased(tmpShape.order)) {
                            // Solid style from the shape's layer: colour, width and line type.
                            paint = paints
                                    .styledPaint(layers.getLayerColor(tmpShape.order), layers
                                                    .getLayerWidth(tmpShape.order),
                                            layers.getLayerLineType(tmpShape.order));
                            // A shape the collection reports as selected is drawn dashed in its
                            // layer colour and width, except shape type 5, which keeps the solid
                            // layer style.
                            if (tmpShape.shapeType != 5
                                    && this.drawing.isSelected(i))
                                paint = paints.dashedPaint(layers
                                        .getLayerColor(tmpShape.order), layers
                                        .getLayerWidth(tmpShape.order));
                            // Draw the shape
                            drawShape(canvas, tmpShape, 0, 0);
                        }
                    }
                }
                // Draw in-progress shapes
                if (this.mode == 306 && pointXs.length > 1) {
                    // Mode 306 preview: a line from the first to the second collected point in the
                    // current layer style; with fewer than two points nothing is drawn.
                    canvas.drawLine((pointXs[0] - this.viewport.left) * this.zoom, (pointYs[0] - this.viewport.top) * this.zoom,
                            (pointXs[1] - this.viewport.left) * this.zoom, (pointYs[1] - this.viewport.top) * this.zoom,
                            paints.styledPaint(
                                    layers.getCurrentColor(),
                                    layers.getCurrentWidth(),
                                    layers.getCurrentLineType()));
                } else if (this.mode == 308 && pointXs.length > 1) {
                    // Mode 308 preview: points 0 and 1 are passed to drawRect as opposite corners.
                    canvas.drawRect((pointXs[0] - this.viewport.left) * this.zoom, (pointYs[0] - this.viewport.top) * this.zoom,
                            (pointXs[1] - this.viewport.left) * this.zoom, (pointYs[1] - this.viewport.top) * this.zoom,
                            paints.styledPaint(
                                    layers.getCurrentColor(),
                                    layers.getCurrentWidth(),
                                    layers.getCurrentLineType()));
                } else if (this.mode == 318 && pointXs.length > this.polygonSides) {
                    // The mode 318 outline uses points 1 through polygonSides; point 0 plays no
                    // part in the edges and only gets a vertex marker further down. With 4 sides
                    // the loop draws 1-2, 2-3 and 3-4, and the next call closes 4-1. The length >
                    // polygonSides guard keeps index polygonSides in range.
                    for (int i = 1; i < this.polygonSides; i++) {
                        canvas.drawLine((pointXs[i] - this.viewport.left) * this.zoom, (pointYs[i] - this.viewport.top) * this.zoom,
                                (pointXs[i + 1] - this.viewport.left) * this.zoom, (pointYs[i + 1] - this.viewport.top) * this.zoom,
                                paints.styledPaint(
                                        layers.getCurrentColor(),
                                        layers.getCurrentWidth(),
                                        layers.getCurrentLineType()));
                    }
                    // Closing edge from the last outline point back to point 1.
                    canvas.drawLine((pointXs[1] - this.viewport.left) * this.zoom, (pointYs[1] - this.viewport.top) * this.zoom,
                            (pointXs[this.polygonSides] - this.viewport.left) * this.zoom, (pointYs[this.polygonSides] - this.viewport.top) * this.zoom,
                            paints.styledPaint(
                                    layers.getCurrentColor(),
                                    layers.getCurrentWidth(),
                                    layers.getCurrentLineType()));
                } else if ((this.mode == 320 ||
                        this.mode == 321) && pointXs.length > this.polygonSides) {
                    // Modes 320 and 321 walk points 1 through polygonSides * 2, e.g. 1 to 10 for
                    // five sides, so the arrays need 2 * polygonSides + 1 entries; with an array
                    // between polygonSides + 1 and that size a read throws here and the catch ends
                    // the frame.
                    for (int i = 1; i < this.polygonSides * 2; i++) {
                        canvas.drawLine((pointXs[i] - this.viewport.left) * this.zoom, (pointYs[i] - this.viewport.top) * this.zoom,
                                (pointXs[i + 1] - this.viewport.left) * this.zoom, (pointYs[i + 1] - this.viewport.top) * this.zoom,
                                paints.styledPaint(
                                        layers.getCurrentColor(),
                                        layers.getCurrentWidth(),
                                        layers.getCurrentLineType()));
                    }
                    // Closing edge from point polygonSides * 2 back to point 1.
                    canvas.drawLine((pointXs[1] - this.viewport.left) * this.zoom, (pointYs[1] - this.viewport.top) * this.zoom,
                            (pointXs[this.polygonSides * 2] - this.viewport.left) * this.zoom, (pointYs[this.polygonSides * 2] - this.viewport.top) * this.zoom,
                            paints.styledPaint(
                                    layers.getCurrentColor(),
                                    layers.getCurrentWidth(),
                                    layers.getCurrentLineType()));
                } else if (this.pendingShape != null &&
                        (this.mode == 322 || this.mode == 323 || this.mode ==
                                324 ||
                                this.mode == 325 || this.activeTool == R.drawable
                                .tool_pan_zoom &&
                                (this.previousTool == R.drawable.tool_poly_line || this.previousTool == R.drawable
                                        .tool_poly_arc1 ||
                                        this.previousTool == R.drawable.tool_poly_arc2))) {
                    // Reached when a pending shape exists and either mode is 322 to 325, or
                    // activeTool equals R.drawable.tool_pan_zoom while previousTool is
                    // R.drawable.tool_poly_line, tool_poly_arc1 or tool_poly_arc2; && binds
                    // tighter than ||, so that activeTool/previousTool pair forms one alternative beside
                    // the mode checks. The path is built with zoom and then shifted by the
                    // viewport edges times zoom, the pixel form of the shift used everywhere else.
                    Path pathTmp = this.pendingShape.toPath(this.zoom);
                    pathTmp.offset(this.viewport.left * -1 * this.zoom,
                            this.viewport.top * -1 * this.zoom);
                    canvas.drawPath(pathTmp, paints.styledPaint(
                            layers.getCurrentColor(),
                            layers.getCurrentWidth(),
                            layers.getCurrentLineType()));
                    // Only mode 322 with isDrawing set adds a rubber-band segment on top of the
                    // path.
                    if (this.mode == 322 && pointXs.length > 1
                            && isDrawing) {
                        // Last index; the segment runs from lastpt - 1 to lastpt, and the length >
                        // 1 check keeps both in range.
                        int lastpt = pointXs.length - 1;
                        // Draw the rubber-band segment
                        canvas.drawLine((pointXs[lastpt - 1] - this.viewport.left)
                                        * this.zoom,
                                (pointYs[lastpt - 1] - this.viewport.top)
                                        * this.zoom,
                                (pointXs[lastpt] - this.viewport.left)
                                        * this.zoom,
                                (pointYs[lastpt] - this.viewport.top)
                                        * this.zoom,
                                paints.styledPaint(
                                        layers.getCurrentColor(),
                                        layers.getCurrentWidth(),
                                        layers.getCurrentLineType()));
                    }
                } else if (this.mode == 310 && pointXs.length > 1) {
                    // Mode 310: point 0 is the centre and the radius is the distance between the
                    // two mapped points, so it is already in pixels and goes to drawCircle without
                    // another zoom factor.
                    float radius = Geometry.distance(
                            (pointXs[0] - this.viewport.left) * this.zoom,
                            (pointYs[0] - this.viewport.top) * this.zoom,
                            (pointXs[1] - this.viewport.left) * this.zoom,
                            (pointYs[1] - this.viewport.top) * this.zoom);
                    // Circle in the current layer style; the construction line after it from the
                    // centre to point 1 uses styledPaint(3, 1, 1), a fixed style not taken from
                    // layers.
                    canvas.drawCircle((pointXs[0] - this.viewport.left) * this.zoom,
                            (pointYs[0] - this.viewport.top) * this.zoom, radius,
                            paints.styledPaint(
                                    layers.getCurrentColor(),
                                    layers.getCurrentWidth(),
                                    layers.getCurrentLineType()));
                    // Draw the construction line
                    canvas.drawLine((pointXs[0] - this.viewport.left) * this.zoom, (pointYs[0] - this.viewport.top) * this.zoom,
                            (pointXs[1] - this.viewport.left) * this.zoom, (pointYs[1] - this.viewport.top) * this.zoom,
                            paints.styledPaint(3, 1, 1));
                } else if (this.mode == 312 && pointXs.length > 2) {
                    // Mode 312 needs three points: point 2 is the centre and the radius reaches
                    // point 1, while the construction line drawn afterwards still joins points 0
                    // and 1.
                    float radius = Geometry.distance(
                            (pointXs[2] - this.viewport.left) * this.zoom,
                            (pointYs[2] - this.viewport.top) * this.zoom,
                            (pointXs[1] - this.viewport.left) * this.zoom,
                            (pointYs[1] - this.viewport.top) * this.zoom);
                    canvas.drawCircle((pointXs[2] - this.viewport.left) * this.zoom,
                            (pointYs[2] - this.viewport.top) * this.zoom, radius,
                            paints.styledPaint(
                                    layers.getCurrentColor(),
                                    layers.getCurrentWidth(),
                                    layers.getCurrentLineType()));
                    // Draw the construction line
                    canvas.drawLine((pointXs[0] - this.viewport.left) * this.zoom, (pointYs[0] - this.viewport.top) * this.zoom,
                            (pointXs[1] - this.viewport.left) * this.zoom, (pointYs[1] - this.viewport.top) * this.zoom,
                            paints.styledPaint(3, 1, 1));
                } else if (this.mode == 5) {
                    // Draw the text being placed
                    canvas.drawText(this.pendingShape.text,
                            (this.pendingShape.xs[0] - this.viewport.left) * this.zoom + this.anchorPoint3.x,
                            (this.pendingShape.ys[0] - this.viewport.top) * this.zoom + this.anchorPoint3.y,
                            paints.textPaint(
                                    layers.getCurrentColor(),
                                    this.pendingShape.textSize * this.zoom,
                                    Paint.Align.CENTER));
                } else if (this.mode == 7) {
                    // Draw the symbol bitmap
                    canvas.drawBitmap(this.noteIcon,
                            (this.pendingShape.xs[0] - this.viewport.left) * this.zoom - (this.noteIcon.getWidth() * 0.5f)
                                    + this.anchorPoint3.x,
                            (this.pendingShape.ys[0] - this.viewport.top) * this.zoom - (this.noteIcon.getHeight() * 0.5f)
                                    + this.anchorPoint3.y, null);
                } else if (this.mode == 314 && pointXs.length > 1) {
                    // Mode 314 draws only the construction line between points 0 and 1, nothing in
                    // the layer style.
                    canvas.drawLine((pointXs[0] - this.viewport.left) * this.zoom, (pointYs[0] - this.viewport.top) * this.zoom,
                            (pointXs[1] - this.viewport.left) * this.zoom, (pointYs[1] - this.viewport.top) * this.zoom,
                            paints.styledPaint(3, 1, 1));
                } else if (this.mode == 315 && pointXs.length > 3) {
                    // Mode 315 needs four points: point 3 is the arc centre, and construction
                    // lines run from it to points 0 and 2.
                    canvas.drawLine((pointXs[3] - this.viewport.left) * this.zoom, (pointYs[3] - this.viewport.top) * this.zoom,
                            (pointXs[0] - this.viewport.left) * this.zoom, (pointYs[0] - this.viewport.top) * this.zoom,
                            paints.styledPaint(3, 1, 1));
                    canvas.drawLine((pointXs[3] - this.viewport.left) * this.zoom, (pointYs[3] - this.viewport.top) * this.zoom,
                            (pointXs[2] - this.viewport.left) * this.zoom, (pointYs[2] - this.viewport.top) * this.zoom,
                            paints.styledPaint(3, 1, 1));
                    // The radius is the pixel distance from the centre to point 0, so point 0 lies
                    // on the drawn arc.
                    float radius = Geometry.distance(
                            (pointXs[3] - this.viewport.left) * this.zoom,
                            (pointYs[3] - this.viewport.top) * this.zoom,
                            (pointXs[0] - this.viewport.left) * this.zoom,
                            (pointYs[0] - this.viewport.top) * this.zoom);
                    // Square oval centred on point 3 with side 2 * radius; drawArc follows the
                    // circle inscribed in it.
                    RectF oval = new RectF((pointXs[3] - this.viewport.left) * this.zoom - radius,
                            ((pointYs[3] - this.viewport.top) * this.zoom) - radius,
                            (pointXs[3] - this.viewport.left) * this.zoom + radius,
                            ((pointYs[3] - this.viewport.top) * this.zoom) + radius);
                    // Angles are taken from the unmapped drawing coordinates; the mapping is one
                    // uniform scale plus a shift, which leaves angles unchanged, so they fit the
                    // pixel oval.
                    float[] pts = Geometry.angularSpan(pointXs[3], pointYs[3],
                            pointXs[0], pointYs[0], pointXs[1], pointYs[1], pointXs[2], pointYs[2]);
                    // drawArc reads pts[0] as the start angle and pts[1] as the sweep, in degrees;
                    // useCenter false draws only the curve, with no lines to the centre.
                    canvas.drawArc(oval, pts[0], pts[1], false, paints.styledPaint(
                            layers.getCurrentColor(),
                            layers.getCurrentWidth(),
                            layers.getCurrentLineType()));
                } else if ((this.mode == 101 ||
                        this.mode == 103)) {
                    // Modes 101 and 103 preview a move: the offset is the difference of the last
                    // two collected points in drawing units, e.g. (10, 10) then (25, 4) give dx 15
                    // and dy -6. With fewer than two points an index goes negative and the catch
                    // ends the frame.
                    float dx = this.pointXs[this.pointXs.length - 1]
                            - this.pointXs[this.pointXs.length - 2];
                    float dy = this.pointYs[this.pointYs.length - 1]
                            - this.pointYs[this.pointYs.length - 2];
                    // Each selected shape is drawn again with that offset handed to drawShape; the
                    // stored coordinates are not changed here.
                    for (int i = 0; i < this.drawing.getSelectionCount(); i++) {
                        // selectedIndices holds boxed Integer positions into drawing; the cast and
                        // intValue turn each into the index getShape expects.
                        Shape tmpShape = this.drawing.getShape
                                (((Integer) this.drawing.selectedIndices.get(i)).intValue());
                        // Layer style of the moved shape, left in the paint field before drawShape
                        // is called.
                        paint = paints.styledPaint(layers.getLayerColor
                                        (tmpShape.order),
                                layers.getLayerWidth(tmpShape.order),
                                layers.getLayerLineType(tmpShape.order));
                        drawShape(canvas, tmpShape, dx, dy);
                    }
                } else if (this.mode == 106
                        || this.mode == 109) {
                    // Holds each transformed vertex; the enclosing condition admits only modes 106
                    // and 109, so one of the two calls below always sets it before use.
                    float[] pts = null;
                    // The last three collected points drive the transform through indices last_x,
                    // last_x + 1 and last_x + 2; with five points last_x is 2, and with fewer than
                    // three it goes negative and the read throws.
                    int last_x = this.pointXs.length - 3;
                    for (int i = 0; i < this.drawing.getSelectionCount(); i++) {
                        // The preview changes vertices on tmpShape, a new Shape filled by
                        // copyFrom, while the stored shape is only read through getShape.
                        Shape tmpShape = new Shape();
                        tmpShape.copyFrom(this.drawing.getShape(((Integer) this.drawing.selectedIndices
                                .get(i)).intValue()));
                        paint = paints.styledPaint(
                                layers.getLayerColor(tmpShape.order),
                                layers.getLayerWidth(tmpShape.order),
                                layers.getLayerLineType(tmpShape.order));
                        // Each vertex goes through Geometry with the three control points and is
                        // replaced by the two returned values, x in pts[0] and y in pts[1]:
                        // pointAtAngle for mode 106, pointAtRatio for mode 109.
                        for (int j = 0; j < tmpShape.pointCount; j++) {
                            if (this.mode == 106) {
                                pts = Geometry.pointAtAngle(
                                        pointXs[last_x],
                                        pointYs[last_x], pointXs[last_x + 1],
                                        pointYs[last_x + 1], pointXs[last_x + 2],
                                        pointYs[last_x + 2], tmpShape.xs[j],
                                        tmpShape.ys[j]);
                            } else if (this.mode == 109) {
                                pts = Geometry.pointAtRatio(
                                        pointXs[last_x],
                                        pointYs[last_x], pointXs[last_x + 1],
                                        pointYs[last_x + 1], pointXs[last_x + 2],
                                        pointYs[last_x + 2], tmpShape.xs[j],
                                        tmpShape.ys[j]);
                            }
                            tmpShape.xs[j] = pts[0];
                            tmpShape.ys[j] = pts[1];
                        }
                        // The coordinates are already transformed, so drawShape gets a zero
                        // offset.
                        drawShape(canvas, tmpShape, 0, 0);
                    }
                }
                else if (this.mode == 110) {
                    // Mode 110 previews editing each selected shape, driven by anchorPoint3, which
                    // here is added to drawing coordinates as they are, without zoom.
                    for (int i = 0; i < this.drawing.getSelectionCount(); i++) {
                        // hit is what drawing.selection holds for this selected index: -3 skips
                        // the shape, -1 moves all of it, 0 to pointCount - 1 names a vertex, and
                        // larger values name a segment.
                        int hit = (Integer) this.drawing.selection.get(this.drawing.selectedIndices.get(i));
                        if (hit != -3) {
                            // The edits below go to this new Shape filled by copyFrom, which is
                            // then drawn.
                            Shape tmpShape = new Shape();
                            tmpShape.copyFrom(this.drawing.getShape(((Integer) this.drawing.selectedIndices
                                    .get(i)).intValue()));
                            paint = paints.styledPaint(
                                    layers.getLayerColor(tmpShape.order),
                                    layers.getLayerWidth(tmpShape.order),
                                    layers.getLayerLineType(tmpShape.order));
                            if (hit == -1) {
                                // The whole shape moves
                                for (int j = 0; j < tmpShape.pointCount; j++) {
                                    tmpShape.xs[j] += anchorPoint3.x;
                                    tmpShape.ys[j] += anchorPoint3.y;
                                }
                            } else if (hit < tmpShape.pointCount) {
                                // A single vertex moves
                                tmpShape.xs[hit] += anchorPoint3.x;
                                tmpShape.ys[hit] += anchorPoint3.y;
                            } else {
                                // A segment moves: straight segments move both ends, arcs change bulge
                                int last = 0, index = hit - tmpShape.pointCount;
                                // The segment number is hit - pointCount and its far end is the
                                // next vertex, wrapping to vertex 0 for the last one. With
                                // pointCount 4, hit 6 gives segment 2 from vertex 2 to 3, and hit
                                // 7 gives segment 3 from vertex 3 back to 0.
                                if ((index + 1) < tmpShape.pointCount)
                                    last = index + 1;
                                // A zero bulge marks a straight segment, whose two ends both shift
                                // by anchorPoint3; any other value is handled as an arc.
                                if (tmpShape.bulges[index] == 0) {
                                    tmpShape.xs[index] += anchorPoint3.x;
                                    tmpShape.ys[index] += anchorPoint3.y;
                                    tmpShape.xs[last] += anchorPoint3.x;
                                    tmpShape.ys[last] += anchorPoint3.y;
                                } else {
                                    // For an arc the ends stay where they are: the arc midpoint is
                                    // shifted by anchorPoint3 and a new bulge is computed from
                                    // start, shifted midpoint and end, so the curve is reshaped
                                    // through the dragged point.
                                    float[] pt = Shape.arcMidpoint(tmpShape.xs[index],
                                            tmpShape.ys[index], tmpShape.xs[last], tmpShape
                                                    .ys[last],
                                            tmpShape.bulges[index]);
                                    tmpShape.bulges[index] = Shape.arcBulge(tmpShape.xs[index],
                                            tmpShape.ys[index], pt[0] + anchorPoint3.x,
                                            pt[1] + anchorPoint3.y, tmpShape.xs[last],
                                            tmpShape.ys[last]);
                                }
                            }
                            // Draw the resulting shape
                            drawShape(canvas, tmpShape, 0, 0);
                        }
                    }
                }
                // Draw scaled dimensions
                else if (this.mode == 328
                        && pointXs.length == 3) {
                    // Mode 328 needs exactly three points: 0 and 1 are the measured ends and 2
                    // places the dimension line and its label. textX and textY stay 0 unless the
                    // label must be pushed off a jog below.
                    float textX = 0;
                    float textY = 0;
                    // The label starts as the vertical distance |y0 - y1| in real units, and when
                    // dimOrientation is set the horizontal distance replaces it; e.g. x0 10, x1 60
                    // and unitScale 0.5 give 25, formatted with decimalPlaces and currentStep.
                    String unitsLabel = Measures.formatMeasure(
                            Math.abs(pointYs[0] - pointYs[1]) * this.unitScale,
                            this.decimalPlaces, this.currentStep);
                    float size = this.textSize;
                    if (this.scaleText)
                        size *= this.zoom;
                    if (this.dimOrientation) {
                        unitsLabel = Measures.formatMeasure(
                                Math.abs(pointXs[0] - pointXs[1]) * this.unitScale,
                                this.decimalPlaces,
                                this.currentStep);
                    }
                    // With autoBreak set, none of the lines, markers or label placement below runs
                    // and only the label is drawn at point 2.
                    if (!this.autoBreak) {
                        // Horizontal form: vertical connecting lines drop from points 0 and 1 to
                        // point 2's height, and the dimension line at that height is drawn in
                        // pieces around the label.
                        if (this.dimOrientation) {
                            // Left, connecting line
                            canvas.drawLine(
                                    (pointXs[0] - this.viewport.left) * this.zoom,
                                    (pointYs[0] - this.viewport.top) * this.zoom,
                                    (pointXs[0] - this.viewport.left) * this.zoom,
                                    (pointYs[2] - this.viewport.top) * this.zoom,
                                    paints.strokePaint(
                                            layers.getCurrentColor(), 1));
                            // Right, connecting line
                            canvas.drawLine(
                                    (pointXs[1] - this.viewport.left) * this.zoom,
                                    (pointYs[1] - this.viewport.top) * this.zoom,
                                    (pointXs[1] - this.viewport.left) * this.zoom,
                                    (pointYs[2] - this.viewport.top) * this.zoom,
                                    paints.strokePaint(
                                            layers.getCurrentColor(), 1));
                            // Joint markers sit where the connecting lines meet the dimension
                            // line; their radius is in pixels and ignores zoom.
                            if (this.jointRadius > 0) {
                                // Left joint marker
                                canvas.drawCircle(
                                        (pointXs[0] - this.viewport.left) * this.zoom,
                                        (pointYs[2] - this.viewport.top) * this.zoom,
                                        this.jointRadius,
                                        paints.fillPaint(layers
                                                .getCurrentColor()));
                                // Right joint marker
                                canvas.drawCircle(
                                        (pointXs[1] - this.viewport.left) * this.zoom,
                                        (pointYs[2] - this.viewport.top) * this.zoom,
                                        this.jointRadius,
                                        paints.fillPaint(layers
                                                .getCurrentColor()));
                            }
                            // Label box in pixels, centred horizontally on point 2 and moved to
                            // point 2's height; the int casts drop fractions, and inset(-5, -5)
                            // then grows it by 5 px on every side as clearance.
                            Rect bounds = DrawStyles.measureText(size,
                                    unitsLabel, Paint.Align.CENTER);
                            bounds.offset(
                                    (int) ((pointXs[2] - this.viewport.left) * this.zoom - (bounds
                                            .width() * 0.5f)),
                                    (int) ((pointYs[2] - this.viewport.top) * this.zoom));
                            bounds.inset(-5, -5);
                            float leftMark = Math.min(
                                    (pointXs[0] - this.viewport.left) * this.zoom,
                                    (pointXs[1] - this.viewport.left) * this.zoom);
                            // The final branch is reached only when the box straddles the right
                            // mark and no earlier test matched; it shifts the label by rightMark -
                            // bounds.left + 10 so the box starts 10 px past the right jog, e.g.
                            // marks 100 and 300 with a box from 280 to 320 give 300 - 280 + 10 =
                            // 30, and the line then runs from the left jog to 10 px past the right
                            // one.
                            float rightMark = Math.max(
                                    (pointXs[0] - this.viewport.left) * this.zoom,
                                    (pointXs[1] - this.viewport.left) * this.zoom);
                            // Check case #1: text box is positioned between the drawing jogs
                            if (bounds.left > leftMark
                                    && bounds.right < rightMark) {
                                // Draw the extension lines
                                canvas.drawLine(
                                        leftMark,
                                        (pointYs[2] - this.viewport.top) * this.zoom,
                                        bounds.left,
                                        (pointYs[2] - this.viewport.top) * this.zoom,
                                        paints.strokePaint(
                                                layers.getCurrentColor(), 1));
                                // Second piece, from the right jog in to the box's right edge; the
                                // label sits in the gap between the two pieces.
                                canvas.drawLine(
                                        rightMark,
                                        (pointYs[2] - this.viewport.top) * this.zoom,
                                        bounds.right,
                                        (pointYs[2] - this.viewport.top) * this.zoom,
                                        paints.strokePaint(
                                                layers.getCurrentColor(), 1));
                            } else if (bounds.right < leftMark) {
                                // Case #2: text box is positioned to the left of the drawing jogs
                                // Draw the extension line
                                canvas.drawLine(
                                        rightMark ,
                                        (pointYs[2] - this.viewport.top) * this.zoom,
                                        bounds.right,
                                        (pointYs[2] - this.viewport.top) * this.zoom,
                                        paints.strokePaint(
                                                layers.getCurrentColor(), 1));
                                // The box is already clear of both jogs on the left, so the label
                                // keeps its place at point 2 and one line runs from the far jog to
                                // the box.
                                textX = 0;
                            } else if (bounds.left > rightMark) {
                                // Case #3: text box is positioned to the right of the drawing jogs
                                // Draw the extension line
                                canvas.drawLine(
                                        leftMark,
                                        (pointYs[2] - this.viewport.top) * this.zoom,
                                        bounds.left,
                                        (pointYs[2] - this.viewport.top) * this.zoom,
                                        paints.strokePaint(
                                                layers.getCurrentColor(), 1));
                            } else if ((bounds.left < leftMark && bounds.right > leftMark)
                                    || !(bounds.right > rightMark) || !(bounds.left < rightMark)) {
                                // Case #4: text box overlaps the left drawing jog
                                textX = leftMark - bounds.right - 10;
                                // Draw the extension lines
                                canvas.drawLine(
                                        rightMark,
                                        (pointYs[2] - this.viewport.top) * this.zoom,
                                        leftMark - 10,
                                        (pointYs[2] - this.viewport.top) * this.zoom,
                                        paints.strokePaint(
                                                layers.getCurrentColor(), 1));
                            } else {
                                // Case #5: text box overlaps the right drawing jog
                                textX = rightMark - bounds.left + 10;
                                // Draw the extension lines
                                canvas.drawLine(
                                        leftMark,
                                        (pointYs[2] - this.viewport.top) * this.zoom,
                                        rightMark + 10,
                                        (pointYs[2] - this.viewport.top) * this.zoom,
                                        paints.strokePaint(
                                                layers.getCurrentColor(), 1));
                            }
                        } else {
                            // Top, connecting line
                            canvas.drawLine(
                                    (pointXs[0] - this.viewport.left) * this.zoom,
                                    (pointYs[0] - this.viewport.top) * this.zoom,
                                    (pointXs[2] - this.viewport.left) * this.zoom,
                                    (pointYs[0] - this.viewport.top) * this.zoom,
                                    paints.strokePaint(
                                            layers.getCurrentColor(), 1));
                            // Bottom, connecting line
                            canvas.drawLine(
                                    (pointXs[1] - this.viewport.left) * this.zoom,
                                    (pointYs[1] - this.viewport.top) * this.zoom,
                                    (pointXs[2] - this.viewport.left) * this.zoom,
                                    (pointYs[1] - this.viewport.top) * this.zoom,
                                    paints.strokePaint(
                                            layers.getCurrentColor(), 1));
                            // In the vertical form the joints lie on point 2's x at the heights of
                            // points 0 and 1, where the horizontal connecting lines above end.
                            if (this.jointRadius > 0) {
                                // Joint markers
                                canvas.drawCircle(
                                        (pointXs[2] - this.viewport.left) * this.zoom,
                                        (pointYs[1] - this.viewport.top) * this.zoom,
                                        this.jointRadius,
                                        paints.fillPaint(layers
                                                .getCurrentColor()));
                                canvas.drawCircle(
                                        (pointXs[2] - this.viewport.left) * this.zoom,
                                        (pointYs[0] - this.viewport.top) * this.zoom,
                                        this.jointRadius,
                                        paints.fillPaint(layers
                                                .getCurrentColor()));
                            }
                            // The same padded label box as in the horizontal form, centred on
                            // point 2.
                            Rect bounds = DrawStyles.measureText(size,
                                    unitsLabel, Paint.Align.CENTER);
                            bounds.offset((int) ((pointXs[2] - this.viewport.left) * this.zoom
                                            - (bounds.width() * 0.5f)),
                                    (int) ((pointYs[2] - this.viewport.top) * this.zoom));
                            bounds.inset(-5, -5);
                            float topMark = Math.min(
                                    (pointYs[0] - this.viewport.top) * this.zoom,
                                    (pointYs[1] - this.viewport.top) * this.zoom);
                            float bottomMark = Math.max(
                                    (pointYs[0] - this.viewport.top) * this.zoom,
                                    (pointYs[1] - this.viewport.top) * this.zoom);
                            // Check case #1: text box is positioned between the drawing jogs
                            if (bounds.top > topMark
                                    && bounds.bottom < bottomMark) {
                                // Draw the extension lines
                                canvas.drawLine(
                                        (pointXs[2] - this.viewport.left) * this.zoom,
                                        topMark,
                                        (pointXs[2] - this.viewport.left) * this.zoom,
                                        bounds.top + (0.3f * size),
                                        paints.strokePaint(
                                                layers.getCurrentColor(), 1));
                                // Second piece, from the bottom jog up toward the box.
                                canvas.drawLine(
                                        (pointXs[2] - this.viewport.left) * this.zoom,
                                        bottomMark,
                                        (pointXs[2] - this.viewport.left) * this.zoom,
                                        bounds.bottom + (0.3f * size),
                                        paints.strokePaint(
                                                layers.getCurrentColor(), 1));
                            } else if (bounds.bottom < topMark) {
                                // Case #2: text box is positioned above the drawing jogs
                                // Draw the extension line
                                canvas.drawLine(
                                        (pointXs[2] - this.viewport.left) * this.zoom,
                                        bottomMark,
                                        (pointXs[2] - this.viewport.left) * this.zoom,
                                        bounds.bottom + (0.3f * size),
                                        paints.strokePaint(
                                                layers.getCurrentColor(), 1));
                            } else if (bounds.top > bottomMark) {
                                // Case #3: text box is positioned below the drawing jogs
                                // Draw the extension line
                                canvas.drawLine(
                                        (pointXs[2] - this.viewport.left) * this.zoom,
                                        topMark,
                                        (pointXs[2] - this.viewport.left) * this.zoom,
                                        bounds.top + (0.3f * size),
                                        paints.strokePaint(
                                                layers.getCurrentColor(), 1));
                            } else if ((!(bounds.top < topMark) || !(bounds.bottom > topMark))
                                    && bounds.bottom > bottomMark && bounds.top < bottomMark) {
                                // Case #4: text box overlaps the bottom drawing jog
                                textY = bottomMark - bounds.top + (10);
                                // Draw the extension line
                                canvas.drawLine(
                                        (pointXs[2] - this.viewport.left) * this.zoom,
                                        topMark,
                                        (pointXs[2] - this.viewport.left) * this.zoom,
                                        bottomMark + (10),
                                        paints.strokePaint(
                                                layers.getCurrentColor(), 1));
                            } else {
                                // Case #5: text box overlaps the top drawing jog
                                textY = topMark - bounds.bottom - (20);
                                // Draw the extension line
                                canvas.drawLine(
                                        (pointXs[2] - this.viewport.left) * this.zoom,
                                        bottomMark,
                                        (pointXs[2] - this.viewport.left) * this.zoom,
                                        topMark - (10),
                                        paints.strokePaint(
                                                layers.getCurrentColor(), 1));
                            }
                        }
                    }
                    // The label is drawn last at point 2 plus any shift, with the baseline lowered
                    // by 0.3 * size, e.g. 6 px for size 20.
                    canvas.drawText(unitsLabel, textX
                                    + ((pointXs[2] - this.viewport.left) * this.zoom),
                            textY
                                    + ((pointYs[2] - this.viewport.top) * this.zoom + (0.3f * size)),
                            paints.textPaint(
                                    layers.getCurrentColor(), size,
                                    Paint.Align.CENTER));
                }
                // Draw scaled dimensions
                else if (this.mode == 331
                        && this.pointXs.length == 3) {
                    // Mode 331 dimension: the label is the straight distance between points 0 and
                    // 1 in real units, while point 2 sets how far out the dimension line sits and
                    // where the label goes.
                    String unitsLabel = Measures.formatMeasure(Geometry.distance(pointXs[0],
                                    pointYs[0], pointXs[1], pointYs[1]) * this.unitScale,
                            this.decimalPlaces, this.currentStep);
                    float size = this.textSize;
                    if (this.scaleText)
                        size *= this.zoom;
                    if (!this.autoBreak) {
                        // The box is centred horizontally on point 2, moved down 0.4 of its height
                        // and padded by 5 px; the dimension line is cut where it crosses this box.
                        Rect tmpRect = DrawStyles.measureText(size,
                                unitsLabel, Paint.Align.CENTER);
                        tmpRect.offset((int) ((pointXs[2] - this.viewport.left) * this.zoom
                                        - (tmpRect.width() * 0.5f)),
                                (int) ((pointYs[2] - this.viewport.top) * this.zoom
                                        + (tmpRect.height() * 0.4f)));
                        tmpRect.inset(-5, -5);
                        // A base point is computed from points 0, 1 and 2; a is the angle and c
                        // the distance from it to point 2. Both measured ends are then moved by
                        // the same xOffset and yOffset values for c and a, so the dimension line
                        // is the measured segment carried out toward point 2.
                        float[] pts = Geometry.perpendicularIntersection(
                                pointXs[0], pointYs[0], pointXs[1], pointYs[1],
                                pointXs[2], pointYs[2]);
                        float a = Geometry.angleDegrees(pts[0], pts[1],
                                pointXs[2], pointYs[2]);
                        float c = Geometry.distance(pts[0], pts[1],
                                pointXs[2], pointYs[2]);
                        // The text position on screen
                        float centerX = (pointXs[2] - this.viewport.left) * this.zoom;
                        float centerY = (pointYs[2] - this.viewport.top) * this.zoom;
                        // The following values are x, y endpoints of the dimension line
                        float arcX0 = ((pointXs[0] + Geometry.xOffset(c, a)) - this.viewport.left) * this.zoom;
                        float arcY0 = ((pointYs[0] + Geometry.yOffset(c, a)) - this.viewport.top) * this.zoom;
                        float arcX1 = ((pointXs[1] + Geometry.xOffset(c, a)) - this.viewport.left) * this.zoom;
                        float arcY1 = ((pointYs[1] + Geometry.yOffset(c, a)) - this.viewport.top) * this.zoom;
                        // Bounding box of the two ends, used to decide whether the label lies
                        // between them. The box is grown by a pixel, so that on a level line,
                        // whose ends share an x or a y value, the label still counts as between.
                        float leftX = Math.min(arcX0, arcX1);
                        float rightX = Math.max(arcX0, arcX1);
                        float leftY = Math.min(arcY0, arcY1);
                        float rightY = Math.max(arcY0, arcY1);
                        // The text lies between the ends of the dimension line: trim the line
                        // at the text box edges
                        if (centerX > leftX - 1 && centerX < rightX + 1
                                && centerY > leftY - 1 && centerY < rightY + 1) {
                            // Crossings with the box's bottom and top edges are tried first; if
                            // either misses, the left and right edges are tried instead.
                            float[] pt1 = Geometry.segmentIntersection(arcX0,
                                    arcY0, arcX1, arcY1, tmpRect.left,
                                    tmpRect.bottom,
                                    tmpRect.right, tmpRect.bottom);
                            float[] pt2 = Geometry.segmentIntersection(arcX0,
                                    arcY0, arcX1, arcY1, tmpRect.left,
                                    tmpRect.top,
                                    tmpRect.right, tmpRect.top);
                            if (pt1 == null || pt2 == null) {
                                pt1 = Geometry.segmentIntersection(arcX0, arcY0,
                                        arcX1, arcY1,
                                        tmpRect.left, tmpRect.top,
                                        tmpRect.left, tmpRect.bottom);
                                pt2 = Geometry.segmentIntersection(arcX0, arcY0,
                                        arcX1, arcY1,
                                        tmpRect.right, tmpRect.top,
                                        tmpRect.right, tmpRect.bottom);
                            }
                            // Each end is joined to the crossing nearer to it, decided by
                            // comparing both crossings' distances from end 0; this leaves a gap
                            // where the label sits.
                            if (pt1 != null && pt2 != null) {
                                // Find the closer point
                                if (Geometry.distance(pt1[0], pt1[1], arcX0,
                                        arcY0) < Geometry.distance(
                                        pt2[0], pt2[1], arcX0,
                                        arcY0)) {
                                    canvas.drawLine(arcX0, arcY0, pt1[0],
                                            pt1[1], paints.strokePaint(
                                                    layers.getCurrentColor(),
                                                    1));
                                    canvas.drawLine(arcX1, arcY1, pt2[0],
                                            pt2[1], paints.strokePaint(
                                                    layers.getCurrentColor(),
                                                    1));
                                } else {
                                    canvas.drawLine(arcX0, arcY0, pt2[0],
                                            pt2[1], paints.strokePaint(
                                                    layers.getCurrentColor(),
                                                    1));
                                    canvas.drawLine(arcX1, arcY1, pt1[0],
                                            pt1[1], paints.strokePaint(
                                                    layers.getCurrentColor(),
                                                    1));
                                }
                            } else {
                                // No crossing found: draw the whole dimension line
                                canvas.drawLine(arcX0, arcY0,
                                        arcX1, arcY1, paints.strokePaint(
                                                layers.getCurrentColor(),
                                                1));
                            }
                        }
                        // The text box lies either left or right of the dimension line
                        else {
                            // The label lies outside the span between the ends. One end is picked
                            // by its x and a single line is drawn from it toward point 2, stopping
                            // at the first box edge it crosses.
                            float closerX;
                            float closerY;
                            float[] pt;
                            // Label left of the line: the end with the larger x is taken, which is
                            // the end farther from the label, so the drawn line covers the whole
                            // dimension line and runs on to the box.
                            if (centerX < leftX) {
                                if (arcX0 > arcX1) {
                                    closerX = arcX0;
                                    closerY = arcY0;
                                } else {
                                    closerX = arcX1;
                                    closerY = arcY1;
                                }
                                // Check for intersection of trim line with text box top edge
                                pt = Geometry.segmentIntersection(
                                        centerX,
                                        centerY,
                                        closerX,
                                        closerY,
                                        tmpRect.left,
                                        tmpRect.top,
                                        tmpRect.right, tmpRect.top);
                                if (pt == null) {
                                    // Check for intersection of trim line with text box
                                    // bottom edge
                                    pt = Geometry.segmentIntersection(
                                            centerX,
                                            centerY,
                                            closerX,
                                            closerY,
                                            tmpRect.left,
                                            tmpRect.bottom,
                                            tmpRect.right,
                                            tmpRect.bottom);
                                }
                                // If top and bottom both miss, the right edge, which faces the
                                // line, is tried; if all three miss, pt stays null and reading
                                // pt[0] throws, which the catch turns into the end of the frame.
                                if (pt == null)
                                    // Check for intersection of trim line with
                                    // text box right edge
                                    pt = Geometry.segmentIntersection(
                                            centerX,
                                            centerY,
                                            closerX,
                                            closerY,
                                            tmpRect.right,
                                            tmpRect.top,
                                            tmpRect.right,
                                            tmpRect.bottom);
                                // Draw the final dimension trim line
                                canvas.drawLine(closerX,
                                        closerY, pt[0],
                                        pt[1],
                                        paints.strokePaint(
                                                layers.getCurrentColor(),
                                                1));

                            }
                            // The text box lies right of the dimension line
                            else {
                                // This branch runs whenever centerX is not left of leftX,
                                // including a label above or below the line within its x range; it
                                // takes the end with the smaller x.
                                if (arcX0 < arcX1) {
                                    closerX = arcX0;
                                    closerY = arcY0;
                                } else {
                                    closerX = arcX1;
                                    closerY = arcY1;
                                }
                                // Check for intersection of trim line with text box
                                // top edge
                                pt = Geometry.segmentIntersection(
                                        centerX,
                                        centerY,
                                        closerX,
                                        closerY,
                                        tmpRect.left,
                                        tmpRect.top,
                                        tmpRect.right, tmpRect.top);
                                if (pt == null) {
                                    // Check for intersection of trim line with
                                    // text box bottom edge
                                    pt = Geometry.segmentIntersection(
                                            centerX,
                                            centerY,
                                            closerX,
                                            closerY,
                                            tmpRect.left,
                                            tmpRect.bottom,
                                            tmpRect.right,
                                            tmpRect.bottom);
                                }
                                // Here the left edge faces the line; if it misses as well, the
                                // same null outcome as above follows.
                                if (pt == null)
                                    // Check for intersection of trim line with
                                    // text box left edge
                                    pt = Geometry.segmentIntersection(
                                            centerX,
                                            centerY,
                                            closerX,
                                            closerY,
                                            tmpRect.left,
                                            tmpRect.top,
                                            tmpRect.left,
                                            tmpRect.bottom);
                                // Draw the final dimension trim line
                                canvas.drawLine(closerX,
                                        closerY, pt[0],
                                        pt[1],
                                        paints.strokePaint(
                                                layers.getCurrentColor(),
                                                1));
                            }
                        }
                        // Draw extension lines
                        canvas.drawLine(
                                (pointXs[0] - this.viewport.left) * this.zoom,
                                (pointYs[0] - this.viewport.top) * this.zoom,
                                arcX0,
                                arcY0,
                                paints.strokePaint(
                                        layers.getCurrentColor(), 1));
                        // Second extension line, from point 1 to its end of the dimension line;
                        // the call just above does the same for point 0.
                        canvas.drawLine(
                                (pointXs[1] - this.viewport.left) * this.zoom,
                                (pointYs[1] - this.viewport.top) * this.zoom,
                                arcX1,
                                arcY1,
                                paints.strokePaint(
                                        layers.getCurrentColor(), 1));
                        // Markers at the dimension line's ends, with the radius in pixels.
                        if (this.jointRadius > 0) {
                            // Left joint marker
                            canvas.drawCircle(arcX0,
                                    arcY0, this.jointRadius,
                                    paints.fillPaint(layers
                                            .getCurrentColor()));
                            // Right joint marker
                            canvas.drawCircle(arcX1,
                                    arcY1, this.jointRadius,
                                    paints.fillPaint(layers
                                            .getCurrentColor()));
                        }
                    }
                    // The label is drawn at point 2 even with autoBreak set, its baseline lowered
                    // by 0.3 * size, whereas the trimming box above was shifted by 0.4 of its
                    // height.
                    canvas.drawText(unitsLabel, (pointXs[2] - this.viewport.left) *
                            this.zoom,
                            (pointYs[2] - this.viewport.top) * this.zoom
                                    + (0.3f * size),
                            paints.textPaint(
                                    layers.getCurrentColor(), size,
                                    Paint.Align.CENTER));
                }

                // Draw the vertex markers
                if (pointXs != null) {
                    // Every collected point gets a marker coloured by its own markerColors entry, so
                    // markerColors needs at least as many entries as pointXs; the radius is in pixels.
                    // This is the only null check on pointXs, and earlier branches that read its
                    // length without one end the frame through the catch when it is null.
                    int lastpt = pointXs.length;
                    for (int i = 0; i < lastpt; i++)
                        canvas.drawCircle(
                                (pointXs[i] - this.viewport.left) * this.zoom,
                                (pointYs[i] - this.viewport.top) * this.zoom,
                                this.handleSize,
                                this.paints.strokePaint(markerColors[i], 2));
                }

                // The anchor point is circled with strokePaint(13, 2) except in mode 1.
                if (this.anchorPoint != null && this.mode != 1) {
                    canvas.drawCircle(
                            (anchorPoint[0] - this.viewport.left) * this.zoom,
                            (anchorPoint[1] - this.viewport.top) * this.zoom,
                            this.handleSize, this.paints.strokePaint(
                                    13, 2));
                }

                // Draw the centred overlay bitmap
                if (this.keypadShown) {
                    // buttonBitmap is centred in the view at (viewWidth - width) / 2, e.g. a 200
                    // px bitmap in a 1080 px view starts at x 440.
                    canvas.drawBitmap(
                            this.buttonBitmap,
                            (this.viewWidth - buttonBitmap.getWidth())
                                    * 0.5f,
                            (this.viewHeight - buttonBitmap.getHeight())
                                    * 0.5f, null);
                }

            } catch (NullPointerException e) {
                // Drawing state is incomplete; skip the rest of this frame
            } catch (IndexOutOfBoundsException e) {
                // Drawing state is incomplete; skip the rest of this frame
            }
        }
    }

    /*
     * A touch CAD surface that holds the drawing, its layers, the view transform and an undo history,
     * and exposes the commands a tool bar or dialog calls. Most commands read or change the shared
     * drawing.selection and drawing.shapes, record the change as an EditAction pushed onto history,
     * and report through showStatus with string resources. Two integers carry the interaction state:
     * activeTool holds the drawable id of the active tool and mode holds the numeric step within
     * it, and selectTool maps one to the other. While a polyline is built, pendingShape collects
     * vertices and pointXs, pointYs and markerColors hold the picked points beside it until finishPolyline
     * commits the shape. Saving and DXF export can run on a separate thread named AndCADBackground
     * behind a modal progress dialog.
     */

    //DRAWING VARIABLES
    /**
     * Drawing units per measured length, set by setUnitScale and written out with the drawing on
     * save; for example, if the first two picked points are 50 apart and the user enters 10, it
     * becomes 10 / 50 = 0.2.
     */
    float unitScale;
    /**
     * Kept in step with backgroundName by setBackgroundImage: when the image fails to load, both
     * are null.
     */
    Bitmap background;
    /**
     * Saved with zoom as the array {origin.x, origin.y, zoom}, the ints widened to float.
     */
    Point origin;

    //APPLICATION STATE VARIABLES
    /**
     * Holds a R.drawable.tool_* id naming the active tool and is compared against those ids
     * throughout; setUnitScale sets it to -1, which matches no tool.
     */
    public int activeTool;

    /**
     * Parallel to pointXs and pointYs; removeLastPolyPoint always trims all three by the same
     * count, so their lengths must stay equal.
     */
    private int[] markerColors;
    /**
     * The shape being built, which is not yet in the drawing: a text shape from beginText or a
     * polyline under construction. It is null once finishPolyline commits it.
     */
    private Shape pendingShape;

    /**
     * Holds the value of mode from when the pan/zoom tool was chosen, so selectTool can put it
     * back when the previous tool is picked again.
     */
    private int savedMode;
    /**
     * Written at every selectTool call with the tool that was active before the switch; pan/zoom
     * compares against it to detect a return to the prior tool.
     */
    public int previousTool;

    //GRAPHICS ATTRIBUTES

    //UNDO / REDO

    //FILE INFO
    /**
     * Gates the updateStatusView call at the end of setLayerMode.
     */
    protected boolean hasDocument;

    //SET METHODS
    public final void setStatusView(TextView infoTextView) {
        layerLabel = infoTextView;
    }

    public final void beginText(String message) {
        // A type-6 shape on the current layer carries the message, and it stays in pendingShape
        // with anchorPoint3 reset to the origin; the mode becomes 6 and the user is prompted to
        // place it.
        pendingShape = new Shape(6, layers.currentLayer);
        pendingShape.text = message;
        anchorPoint3 = new PointF(0, 0);
        mode = 6;

        showStatus(context.getString(R.string.SB_NOTE_PLACE));
    }

    /**
     * With threaded set, the work goes to a SaveTask on a new thread, and the modal, indeterminate
     * dialog is stored in progressDialog. Otherwise the save runs on the calling thread.
     */
    public final void saveFile(String fileName, boolean threaded) {
        if (threaded) {
            // Save in background thread
            SaveTask task = new SaveTask(this, fileName);
            progressDialog = ProgressDialog.show(context, "Please wait...", "Saving File", true);
            new Thread(null, task, "AndCADBackground").start();
        } else {
            // Save in foreground thread
            float[] zooms = {origin.x, origin.y, zoom};

            if (DxfFileIo.saveDrawing(fileName, layers, drawing, zooms, backgroundName, unitScale)) {
                // Only a successful save renames the document and sets history.atBase; on failure
                // both stay as they were.
                label = fileName;
                history.atBase = true;
                showStatus(context.getString(R.string.SB_SAVE_SUCCESS));
            } else {
                showStatus(context.getString(R.string.SB_SAVE_ERROR));
            }
        }
    }

    // Listener Methods
    public final synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    public final synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public final void setShowOrigin(boolean showOrigin) {
        this.showOrigin = showOrigin;
    }

    public final void setAutoBreak(boolean referenceOnly) {
        this.autoBreak = referenceOnly;
    }

    public final void setAnchorPoint2(float[] anchorPoint2) {
        this.anchorPoint2 = anchorPoint2;
    }

    /**
     * Marks each selected shape's selected flag and collects the indices in selection order. Loop
     * bounds come from selection while the indices come from selectedIndices, so the two lists
     * must have the same length.
     */
    public final void eraseSelected() {
        int[] selected;
        if (drawing.selection.size() > 0) {
            selected = new int[drawing.selection.size()];
            for (int i = 0; i < drawing.selection.size(); i++) {
                int index = (Integer) drawing.selectedIndices.get(i);
                drawing.getShape(index).selected = true;
                selected[i] = index;
            }

            if (drawing.selection.size() == 1) {
                showStatus(context.getString(R.string.SB_ERASE_1));
            } else {
                // For three selected shapes the message is SB_ERASE_0, then 3, then SB_ERASE_2,
                // joined by spaces; the count is read before resetSelection runs.
                showStatus(context.getString(R.string.SB_ERASE_0) + ' ' + drawing.selection.size() + ' ' + context.getString(R.string.SB_ERASE_2));
            }

            resetSelection();
            // Type 3 records the erased indices so history can act on them; the shapes are flagged
            // here, not removed from the list.
            history.record(new EditAction(history, 3, selected));
        } else {
            showStatus(context.getString(R.string.SB_NOTHING_SELECTED));
        }
    }

    /**
     * Needs at least two picked points. A null or too-short pointXs or pointYs throws, and that is
     * caught here together with any Error, so both show the same input message.
     */
    public final void setUnitScale(float newLength) {
        try {
            unitScale = (newLength) / Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
            showStatus(context.getString(R.string.SB_UNITS_COMPLETE));
        } catch (Exception ex) {
            showStatus("Input Error... Expecting a positive number.");
        } catch (Error er) {
            showStatus("Input Error... Expecting a positive number.");
        } finally {
            // The finally block runs on success and failure alike: it ends the command, clears the
            // tool id, calls notifyListeners(3) and returns to mode 1.
            cancelTool();
            activeTool = -1;
            notifyListeners(3);
            mode = 1;
        }
    }

    public final void setLayerMode(int mode) {
        if (prefs == null) {
            // Created lazily on the first call; mode 0 is Context.MODE_PRIVATE. The editor is kept
            // in prefsEditor for reuse.
            prefs = context.getSharedPreferences("DRAWING_SETTINGS", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
        }

        // Mode 1 is simple mode: existing layers are reset, and CURRENT_COLOR is stored as 1 with
        // a synchronous commit.
        if (mode == 1) {
            if (layers == null) {
                layers = new LayerTable();
            }
            layers.simpleMode = true;
            layers.resetLayers();

            prefsEditor.putInt("CURRENT_COLOR", 1);
            prefsEditor.commit();
        } else if (mode == 3) {
            // Mode 3 always replaces the layer table with the template file, falling back to an
            // empty LayerTable when loading returns null. Any other mode keeps the current table
            // and only clears simpleMode.
            layers = DxfFileIo.loadLayers("Android/data/net.mitatia.andcad/layerTemplate.cfg");

            if (layers == null) {
                layers = new LayerTable();
            }
            layers.simpleMode = false;
        } else  {
            if (layers == null) {
                layers = new LayerTable();
            }
            layers.simpleMode = false;
        }
        if (hasDocument) {
            updateStatusView();
        }
    }

    public final void exportDxf(String path) {
        // Uses the same background pattern as the threaded branch of saveFile, with the dialog
        // kept in progressDialog.
        DxfExportTask task = new DxfExportTask(this, path);
        progressDialog = ProgressDialog.show(context, "Please wait...", "Exporting DXF", true);
        new Thread(null, task, "AndCADBackground").start();
    }

    /**
     * Splits every selected polyline (shapeType 7) into separate line and arc shapes appended to
     * drawing.shapes; other shape types are skipped.
     */
    public final void breakSelected() {

        EditAction breaker;
        if (drawing.selection.size() > 0) {
            // coordinates[0] counts broken polylines, coordinates[1] counts the segments created from them
            breaker = new EditAction(new UndoHistory());
            breaker.secondaryIndices = new int[1];
            breaker.indices = new int[1];
            breaker.coordinates = new float[]{0.0F, 0.0F};
            for (int i = 0; i < drawing.selection.size(); i++) {
                Shape shape = (Shape) drawing.shapes.get((Integer) drawing.selectedIndices.get(i));
                if (shape.shapeType == 7) {
                    // Segment i runs from point i to point i+1. A zero bulge becomes a type-0
                    // line, and any other bulge becomes an arc built with that bulge. The new
                    // shapes keep the polyline's order.
                    for (int segment = 0; segment < shape.pointCount - 1; segment++) {
                        if (shape.bulges[segment] == 0.0F) {
                            drawing.shapes.add(new Shape(0, shape.order, shape.xs[segment], shape.ys[segment], shape.xs[segment + 1], shape.ys[segment + 1]));
                        } else {
                            drawing.shapes.add(new Shape(shape.order, shape.xs[segment], shape.ys[segment], shape.xs[segment + 1], shape.ys[segment + 1], shape.bulges[segment]));
                        }
                        if (breaker.coordinates[1] > 0.0F) {
                            breaker.secondaryIndices = Measures.copyInts(breaker.secondaryIndices, breaker.secondaryIndices.length + 1);
                        }
                        breaker.secondaryIndices[breaker.secondaryIndices.length - 1] = drawing.shapes.size() - 1;
                        breaker.coordinates[1] += 1.0F;
                    }
                    // Closing segment from the last point back to the first
                    if (shape.closed) {
                        int last = shape.pointCount - 1;
                        if (shape.bulges[last] == 0.0F) {
                            drawing.shapes.add(new Shape(0, shape.order, shape.xs[last], shape.ys[last], shape.xs[0], shape.ys[0]));
                        } else {
                            drawing.shapes.add(new Shape(shape.order, shape.xs[last], shape.ys[last], shape.xs[0], shape.ys[0], shape.bulges[last]));
                        }
                        if (breaker.coordinates[1] > 0.0F) {
                            breaker.secondaryIndices = Measures.copyInts(breaker.secondaryIndices, breaker.secondaryIndices.length + 1);
                        }
                        breaker.secondaryIndices[breaker.secondaryIndices.length - 1] = drawing.shapes.size() - 1;
                        breaker.coordinates[1] += 1.0F;
                    }
                    // The source polyline is flagged rather than removed, and its index goes into
                    // breaker.indices, counted by coordinates[0].
                    shape.selected = true;
                    if (breaker.coordinates[0] > 0.0F) {
                        breaker.indices = Measures.copyInts(breaker.indices, breaker.indices.length + 1);
                    }
                    breaker.indices[breaker.indices.length - 1] = (Integer) drawing.selectedIndices.get(i);
                    breaker.coordinates[0] += 1.0F;
                }
            }
            // When nothing was broken, no undo record is pushed and SB_BREAK_NOTHING is shown.
            if (!(breaker.coordinates[0] > 0.0F)) {
                breaker = null;
            }
        } else {
            breaker = null;
        }

        if (breaker != null) {
            // The singular message depends on the selection size, while the plural message reports
            // coordinates[0], the number of polylines actually broken.
            if (drawing.selection.size() == 1) {
                showStatus(context.getString(R.string.SB_BREAK_1));
            } else {
                showStatus(context.getString(R.string.SB_BREAK_0) + ' ' + (int) breaker.coordinates[0] + ' ' + context.getString(R.string.SB_BREAK_2));
            }

            // Type 11 pairs the original polyline indices with the new segment indices.
            history.record(new EditAction(history, 11, breaker.indices, breaker.secondaryIndices));
            resetSelection();
        } else {
            showStatus(context.getString(R.string.SB_BREAK_NOTHING));
        }
    }

    public final void setPolygonSides(int result) {
        polygonSides = result;

        // Selecting the tool after storing the count prompts for the first polygon point with
        // polygonSides already set.
        selectTool(R.drawable.tool_polygon);
    }

    public final void setBackgroundImage(String path) {
        background = DxfFileIo.loadBitmap(path);
        backgroundName = path;
        if (background == null) {
            backgroundName = null;
            showStatus(context.getString(R.string.SB_IMAGE_ERROR));
        } else {
            // Each successful load adds a visible layer named IMAGE to the current layer table.
            layers.addLayer("IMAGE", 1, 1.0F, true, 0);
            showStatus(context.getString(R.string.SB_IMAGE_SUCCESS));
        }
    }

    public final void finishPolyline(boolean close) {
        // Only a polyline with at least two points is committed. In every case the polyline and
        // its picked points are cleared and the mode returns to 1.
        if (pendingShape != null && pendingShape.pointCount > 1) {
            if (close) {
                // An arc tool closes the shape with an arc continuing from the last segment
                if (activeTool == R.drawable.tool_poly_arc1
                        || activeTool == R.drawable.tool_poly_arc2) {
                    // Closing with an arc tool curves the closing segment. Shape.arcThroughPoint
                    // gets the last segment, with its endpoints last-1 and last and its bulge,
                    // plus the first point, and returns a point that bulgeThrough uses as the
                    // middle of an arc from the last vertex back to vertex 0.
                    int last = pendingShape.pointCount - 1;
                    float[] arcPoint = Shape.tangentArc(pendingShape.xs[last - 1], pendingShape.ys[last - 1], pendingShape.xs[last], pendingShape.ys[last], pendingShape.bulges[last - 1], pendingShape.xs[0], pendingShape.ys[0]);
                    // bulges[last] belongs to the segment from the last vertex back to the first,
                    // which breakSelected also reads when it splits closed polylines.
                    pendingShape.bulges[last] = Shape.arcBulge(pendingShape.xs[last], pendingShape.ys[last], arcPoint[0], arcPoint[1], pendingShape.xs[0], pendingShape.ys[0]);
                }
                pendingShape.closed = true;
            }
            drawing.addShape(pendingShape);
            // The undo record takes the index size - 1, which assumes addShape appended the shape
            // at the end of drawing.shapes.
            history.record(new EditAction(history, drawing.shapes.size() - 1));
        }
        pendingShape = null;
        clearPending();
        mode = 1;
    }

    /**
     * Moves every selected shape onto the current layer, which is stored in the shape's order
     * field.
     */
    public final void paintSelected() {
        int[] selectedIndices;
        int[] selectedLayers;
        if (drawing.selection.size() > 0) {
            selectedIndices = new int[drawing.selection.size()];
            selectedLayers = new int[drawing.selection.size()];
            for (int i = 0; i < drawing.selection.size(); i++) {
                selectedIndices[i] = (Integer) drawing.selectedIndices.get(i);
                // The old layer is saved before it is overwritten, so the type-6 record pairs each
                // index with the layer it left.
                selectedLayers[i] = drawing.getShape((Integer) drawing.selectedIndices.get(i)).order;
                drawing.getShape((Integer) drawing.selectedIndices.get(i)).order = layers.currentLayer;
            }

            history.record(new EditAction(history, 6, selectedIndices, selectedLayers));

            if (drawing.selection.size() == 1) {
                showStatus(context.getString(R.string.SB_PAINTER_1));
            } else {
                showStatus(context.getString(R.string.SB_PAINTER_0) + ' ' + drawing.selection.size() + ' ' + context.getString(R.string.SB_PAINTER_2));
            }
        } else {
            showStatus(context.getString(R.string.SB_NOTHING_SELECTED));
        }
    }

    public final void setStarPoints(int result) {
        polygonSides = result;
        selectTool(R.drawable.tool_polystar);
    }

    public final void exportPng(String name) {

        // The image is half the view size in each dimension; for a 1081 by 1920 view, (int) 1081 /
        // 2 = 540 and the result is 540 by 960. drawScene renders the whole view into that bitmap
        // at half scale.
        Bitmap bitmap = Bitmap.createBitmap((int) viewWidth / 2, (int) viewHeight / 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(0.5f, 0.5f);
        drawScene(canvas);

        try {
            File sdCard = Environment.getExternalStorageDirectory();

            // The file is written in the external storage root only when that directory is
            // writable, and exceptions are only printed; the status tells of a written file alone.
            if (sdCard.canWrite()) {
                FileOutputStream fos = new FileOutputStream(new File(sdCard, name));

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                showStatus("Image Saved: " + name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes the last pick of a polyline under construction, and only while one of the three
     * polyline tools is active.
     */
    public final void removeLastPolyPoint() {
        if (activeTool == R.drawable.tool_poly_line
                || activeTool == R.drawable.tool_poly_arc1
                || activeTool == R.drawable.tool_poly_arc2) {

            if (pendingShape != null && pendingShape.pointCount > 1) {
                // In mode 325, one picked point is dropped, pendingShape is left alone and the
                // mode steps back to 324.
                if (mode == 325) {
                    pointXs = Measures.copyFloats(pointXs, pointXs.length - 1);
                    pointYs = Measures.copyFloats(pointYs, pointYs.length - 1);
                    markerColors = Measures.copyInts(markerColors, markerColors.length - 1);
                    mode = 324;
                    showStatus(context.getString(R.string.SB_POLY_ARC2_1));
                } else {
                    // A line segment used one picked point, so one is dropped. An arc segment used
                    // two, so two are dropped, while pendingShape still loses only one vertex. For
                    // example, 5 picked points over an arc that ends at vertex 3 leave 3 picked
                    // points.
                    if (pendingShape.bulges[pendingShape.pointCount - 2] == 0) { //Last two points make a LINE
                        pointXs = Measures.copyFloats(pointXs, pointXs.length - 1);
                        pointYs = Measures.copyFloats(pointYs, pointYs.length - 1);
                        markerColors = Measures.copyInts(markerColors, markerColors.length - 1);
                        pendingShape.removeLastPoint();
                    } else { //Last two points make an ARC
                        pointXs = Measures.copyFloats(pointXs, pointXs.length - 2);
                        pointYs = Measures.copyFloats(pointYs, pointYs.length - 2);
                        markerColors = Measures.copyInts(markerColors, markerColors.length - 2);
                        pendingShape.removeLastPoint();
                    }

                    // Once a single vertex remains, it is cleared too, so the polyline starts
                    // over. Mode 323 then falls back to the arc2 tool, which selectTool also
                    // requires when fewer than two points exist.
                    if (pendingShape.pointCount <= 1) { //Is the polyline empty yet?
                        pointXs = Measures.copyFloats(pointXs, pointXs.length - 1);
                        pointYs = Measures.copyFloats(pointYs, pointYs.length - 1);
                        markerColors = Measures.copyInts(markerColors, markerColors.length - 1);
                        pendingShape.removeLastPoint();

                        if (mode == 323) {
                            mode = 324;
                            activeTool = R.drawable.tool_poly_arc2;
                            fireEvent(3, R.drawable.tool_poly_arc2);
                            showStatus(context.getString(R.string.SB_POLY_ARC2_1));
                        } else if (mode == 322) {
                            showStatus(context.getString(R.string.SB_POLY_LINE_1));
                        } else if (mode == 324) {
                            showStatus(context.getString(R.string.SB_POLY_ARC2_1));
                        }
                    }
                }
            } else if (pendingShape != null && pendingShape.pointCount == 1) {
                // With only the start point left, all picked points are cleared by shrinking each
                // array by its whole length.
                int pops = pointXs.length;
                pointXs = Measures.copyFloats(pointXs, pointXs.length - pops);
                pointYs = Measures.copyFloats(pointYs, pointYs.length - pops);
                markerColors = Measures.copyInts(markerColors, markerColors.length - pops);
                pendingShape.removeLastPoint();

                if (mode == 325 || mode == 324) {
                    mode = 324;
                    showStatus(context.getString(R.string.SB_POLY_ARC2_1));
                } else if (mode == 322) {
                    showStatus(context.getString(R.string.SB_POLY_LINE_1));
                } else if (mode == 323) {
                    mode = 324;
                    activeTool = R.drawable.tool_poly_arc2;
                    fireEvent(3, R.drawable.tool_poly_arc2);
                    showStatus(context.getString(R.string.SB_POLY_ARC2_1));
                }
            }
        }
    }

    /**
     * Takes a tool drawable id and switches activeTool and mode to it. Undo and redo
     * run without changing the active tool.
     */
    public final void selectTool(int tool) {
        boolean justPanning = false;

        // Choosing the tool that was active before pan/zoom counts as returning from panning. The
        // saved mode is then restored at the end, so a half-finished command resumes.
        if (this.activeTool == R.drawable.tool_pan_zoom && tool == previousTool) {
            justPanning = true;
        } else if (this.activeTool == R.drawable.tool_copy && (tool == R.drawable.tool_move ||
                tool == R.drawable.tool_copy ||
                tool == R.drawable.tool_rotate ||
                tool == R.drawable.tool_scale)) {

            // Moving between copy and the other transform tools keeps the selection and only
            // redraws. Any tool outside the polyline and transform group clears the selection
            // first.
            redrawShapes();
        } else if (tool != R.drawable.tool_pan_zoom &&
                tool != R.drawable.tool_poly_line &&
                tool != R.drawable.tool_poly_arc1 &&
                tool != R.drawable.tool_poly_arc2 &&
                tool != R.drawable.tool_move &&
                tool != R.drawable.tool_copy &&
                tool != R.drawable.tool_rotate &&
                tool != R.drawable.tool_scale) {
            resetSelection();
        }

        // The outgoing tool is remembered in previousTool before any switch, including undo and
        // redo.
        previousTool = this.activeTool;
        if (tool == R.drawable.tool_undo) {
            cancelCommand();
        } else if (tool == R.drawable.tool_redo) {
            redo();
        } else {
            this.activeTool = tool;
            if (this.activeTool == R.drawable.tool_pan_zoom) {
                // For example, picking pan/zoom in mode 325 stores 325 and sets mode 1. Picking
                // the polyline tool next runs with mode 1, so no point is removed; it sets 322,
                // and the restore below puts back 325.
                savedMode = mode;
                showStatus(context.getString(R.string.SB_PANZOOM));
                mode = 1;
            } else if (this.activeTool == R.drawable.tool_select) {
                showStatus(context.getString(R.string.SB_SELECT));
                resetSelection();
                mode = 2;
            } else if (this.activeTool == R.drawable.tool_line) {
                showStatus(context.getString(R.string.SB_LINE_1));
                mode = 305;
            } else if (this.activeTool == R.drawable.tool_point) {
                showStatus(context.getString(R.string.SB_POINT_1));
                mode = 316;
            } else if (this.activeTool == R.drawable.tool_rectangle) {
                showStatus(context.getString(R.string.SB_RECT_1));
                mode = 307;
            } else if (this.activeTool == R.drawable.tool_arc) {
                showStatus(context.getString(R.string.SB_ARC_1));
                mode = 313;
            } else if (this.activeTool == R.drawable.tool_circle) {
                showStatus(context.getString(R.string.SB_CIRCLE_CR_1));
                mode = 309;
            } else if (this.activeTool == R.drawable.tool_circle_2p) {
                showStatus(context.getString(R.string.SB_CIRCLE_2P_1));
                mode = 311;
            } else if (this.activeTool == R.drawable.tool_distance) {
                showStatus(context.getString(R.string.SB_MEASURE_1));
                mode = 303;
            } else if (this.activeTool == R.drawable.tool_polygon) {
                showStatus(context.getString(R.string.SB_POLYGON_1));
                mode = 317;
            } else if (this.activeTool == R.drawable.tool_polystar) {
                showStatus(context.getString(R.string.SB_POLYSTAR_1));
                mode = 319;
            } else if (this.activeTool == R.drawable.tool_poly_line) {
                // A half-finished arc pick in mode 325 is undone before switching, so the picked
                // point arrays match pendingShape again.
                if (mode == 325) {
                    removeLastPolyPoint();
                }

                if (pendingShape != null && pendingShape.pointCount > 1) {
                    showStatus(context.getString(R.string.SB_POLY_LINE_2));
                } else {
                    showStatus(context.getString(R.string.SB_POLY_LINE_1));
                }
                mode = 322;
            } else if (this.activeTool == R.drawable.tool_poly_arc1) {
                if (mode == 325) {
                    removeLastPolyPoint();
                }

                // The arc1 tool needs at least two existing points. With fewer, it is replaced by
                // arc2, and the substitution is reported through fireEvent(3, ...).
                if (pendingShape != null && pendingShape.pointCount > 1) {
                    showStatus(context.getString(R.string.SB_POLY_ARC1_2));
                    mode = 323;
                } else {
                    showStatus(context.getString(R.string.SB_POLY_ARC2_1));
                    mode = 324;
                    activeTool = R.drawable.tool_poly_arc2;
                    fireEvent(3, R.drawable.tool_poly_arc2);
                }
            } else if (this.activeTool == R.drawable.tool_poly_arc2) {
                if (mode == 325) {
                    removeLastPolyPoint();
                }

                if (pendingShape != null && pendingShape.pointCount > 1) {
                    showStatus(context.getString(R.string.SB_POLY_ARC2_2));
                } else {
                    showStatus(context.getString(R.string.SB_POLY_ARC2_1));
                }

                mode = 324;
            }
            else if (this.activeTool == R.drawable.tool_move && drawing.selection.size() > 0) {
                showStatus(context.getString(R.string.SB_MOVE_1));
                mode = 100;
            } else if (this.activeTool == R.drawable.tool_copy && drawing.selection.size() > 0) {
                showStatus(context.getString(R.string.SB_COPY_1));
                mode = 102;
            } else if (this.activeTool == R.drawable.tool_rotate && drawing.selection.size() > 0) {
                showStatus(context.getString(R.string.SB_ROTATE_1));
                mode = 104;
            } else if (this.activeTool == R.drawable.tool_scale && drawing.selection.size() > 0) {
                showStatus(context.getString(R.string.SB_SCALE_1));
                mode = 107;
            } else if ((this.activeTool == R.drawable.tool_move ||
                    this.activeTool == R.drawable.tool_copy ||
                    this.activeTool == R.drawable.tool_rotate ||
                    this.activeTool == R.drawable.tool_scale) &&
                    drawing.selection.size() == 0) {
                showStatus(context.getString(R.string.SB_NOTHING_SELECTED));
                mode = 2;
                activeTool = R.drawable.tool_select;
                fireEvent(3, R.drawable.tool_select);
            } else if (this.activeTool == R.drawable.tool_text_edit) {
                showStatus(context.getString(R.string.SB_TEXT_EDIT));
                mode = 111;
            } else if (this.activeTool == R.drawable.tool_dim_linear) {
                showStatus(context.getString(R.string.SB_DIM_LINEAR_1));
                mode = 326;
            } else if (this.activeTool == R.drawable.tool_dim_aligned) {
                showStatus(context.getString(R.string.SB_DIM_ALIGNED_1));
                mode = 329;
            }

            // The restore runs after the tool branch, so it overrides whatever mode that branch
            // set.
            if (justPanning) {
                mode = savedMode;
            }
        }
    }

    /*
     * Editing logic for a SurfaceView drawing canvas. The integer mode works as a finite-state machine
     * for multi-step tools. cancelCommand either steps a tool back to an earlier prompt or, when no
     * tool step applies, pops the UndoHistory and reverses the edit by its type code, and redo
     * re-applies the same type codes in the other direction. Shared fields (drawing, layers, history,
     * viewport, origin, zoom, copyCount) are changed in place by both paths, so each entry type must
     * be applied symmetrically. zoom records the previous view before changing it, and loadLayers
     * restores layer settings from SharedPreferences.
     */

	/* VARIABLES */
	//state-----------------

	//painting--------------

	//drawing---------------
	//view------------------
	//points----------------
	//commands---------------
	/**
	 * Counts copies made while in mode 103; cancelCommand pops history there only when it is above
	 * zero, undo of a type 8 entry lowers it and redo raises it.
	 */
	private int copyCount;
	//undo history-----------
	//current layer label---

	/**
	 * Cycles through Finite-State Machine to previous value
	 */
	public final void cancelCommand() {
		// These states are a tool's second step, so subtracting one returns to its first-point
		// prompt, e.g. 306 becomes 305 and SB_LINE_1 is shown again.
		if ((mode == 306) || (mode == 308) || (mode == 310) || (mode == 312) || (mode == 314) || (mode == 304) || (mode == 301) || (mode == 327) || (mode == 330) || (mode == 318) || (mode == 320)) {
			resetSelection();
			mode = mode - 1;
			if (mode == 305) {
				showStatus(context.getString(R.string.SB_LINE_1));
			} else if (mode == 307) {
				showStatus(context.getString(R.string.SB_RECT_1));
			} else if (mode == 309) {
				showStatus(context.getString(R.string.SB_CIRCLE_CR_1));
			} else if (mode == 311) {
				showStatus(context.getString(R.string.SB_CIRCLE_2P_1));
			} else if (mode == 313) {
				showStatus(context.getString(R.string.SB_ARC_1));
			} else if (mode == 303) {
				showStatus(context.getString(R.string.SB_MEASURE_1));
			} else if (mode == 300) {
				showStatus(context.getString(R.string.SB_UNITS_1));
			} else if (mode == 326) {
				showStatus(context.getString(R.string.SB_DIM_LINEAR_1));
			} else if (mode == 329) {
				showStatus(context.getString(R.string.SB_DIM_ALIGNED_1));
			} else if (mode == 317) {
				showStatus(context.getString(R.string.SB_POLYGON_1));
			} else if (mode == 319) {
				showStatus(context.getString(R.string.SB_POLYSTAR_1));
			}
		} else if ((mode == 315) || (mode == 328) || (mode == 331) || (mode == 321)) {
			resetSelection();
			mode = mode - 2;
			if (mode == 313) {
				showStatus(context.getString(R.string.SB_ARC_1));
			} else if (mode == 326) {
				showStatus(context.getString(R.string.SB_DIM_LINEAR_1));
			} else if (mode == 329) {
				showStatus(context.getString(R.string.SB_DIM_ALIGNED_1));
			} else if (mode == 319) {
				showStatus(context.getString(R.string.SB_POLYSTAR_1));
			}
		} else if ((mode == 101) || (mode == 105) || (mode == 108)) {
			// States 101, 105 and 108 step back one after a redraw, while 106 and 109 below step
			// back two, with no status text shown.
			redrawShapes();
			mode = mode - 1;
		} else if ((mode == 106) || (mode == 109)) {
			redrawShapes();
			mode = mode - 2;
		} else if (mode == 103) {
			// ONLY UNDO IF SHAPES HAVE BEEN COPIED
			if (copyCount == 0) {
				// With no copies made yet there is nothing to undo, so the tool returns to state
				// 102 instead of touching history.
				redrawShapes();
				mode = 102;
				showStatus(context.getString(R.string.SB_COPY_1));
			} else {
				// Only a copy entry is undone here; it sets the same selected flag on the copies
				// that redo of an erase sets.
				EditAction undoItem = history.undo();
				if (undoItem.type == 8) {
					for (int i = 0; i < undoItem.indices.length; i++) {
						drawing.getShape(undoItem.indices[i]).selected = true;
					}
					showStatus(context.getString(R.string.SB_UNDO_COPY));
					copyCount--;
				} else {
					//redo what we just undid
					history.redo();
					// The popped entry was not a copy and has just been pushed back onto redo, so
					// the copy tool ends in mode 2 with the select tool fired.
					resetSelection();
					mode = 2;
					fireEvent(3, R.drawable.tool_select);
				}
			}
		} else {
			resetSelection();
			// Outside a tool step this is a plain undo; a null result means the history has
			// nothing left to undo.
			EditAction undoItem = history.undo();
			if (undoItem != null) {
				if (undoItem.type == 0) {
					drawing.getShape(undoItem.indices[0]).selected = true;
					showStatus(context.getString(R.string.SB_UNDO_CREATE));
				} else if (undoItem.type == 3) {
					for (int i = 0; i < undoItem.indices.length; i++) {
						drawing.getShape(undoItem.indices[i]).selected = false;
					}
					showStatus(context.getString(R.string.SB_UNDO_ERASE));
				} else if (undoItem.type == 4) {
					for (int i = 0; i < undoItem.indices.length; i++) {
						layers.setLayerVisible(undoItem.indices[i], !layers.isLayerVisible(undoItem.indices[i]));
					}
					showStatus(context.getString(R.string.SB_UNDO_LAYERVIS));
				} else if (undoItem.type == 2) {
					for (int i = 0; i < undoItem.indices.length; i++) {
						moveShapeBy(undoItem.indices[i], undoItem.x, undoItem.y);
					}
					showStatus(context.getString(R.string.SB_UNDO_MOVE));
				} else if (undoItem.type == 1) {
					for (int i = 0; i < undoItem.indices.length; i++) {
						moveVertex(undoItem.indices[i], undoItem.secondaryIndices[i], undoItem.x, undoItem.y);
					}
					showStatus(context.getString(R.string.SB_UNDO_MODIFY));
				} else if (undoItem.type == 5) {
					// The current view is saved into the entry after the stored one is applied, so
					// the next redo swaps back; e.g. entry (0,0,1) with view (100,50,2) gives view
					// (0,0,1) and entry (100,50,2).
					float temp1 = viewport.left;
					float temp2 = viewport.top;
					float temp3 = zoom;
					setViewport(undoItem.x, undoItem.y, undoItem.size);
					undoItem.x = temp1;
					undoItem.y = temp2;
					undoItem.size = temp3;
					showStatus(context.getString(R.string.SB_UNDO_PANZOOM));
				} else if (undoItem.type == 6) {
					// Swaps each shape's order with the stored value, so the entry always holds
					// the order to restore next.
					for (int i = 0; i < undoItem.indices.length; i++) {
						int temp = drawing.getShape(undoItem.indices[i]).order;
						drawing.getShape(undoItem.indices[i]).order = undoItem.secondaryIndices[i];
						undoItem.secondaryIndices[i] = temp;
					}
					showStatus(context.getString(R.string.SB_UNDO_PAINTER));
				} else if (undoItem.type == 7) {
					String temp = drawing.getShape(undoItem.indices[0]).text;
					drawing.getShape(undoItem.indices[0]).text = undoItem.text;
					undoItem.text = temp;
					// Only shapeType 5 also swaps textSize with fontSize; other shapes swap text
					// alone and report a note change.
					if (drawing.getShape(undoItem.indices[0]).shapeType == 5) {
						float temp2 = drawing.getShape(undoItem.indices[0]).textSize;
						drawing.getShape(undoItem.indices[0]).textSize = undoItem.fontSize;
						undoItem.fontSize = temp2;
						showStatus(context.getString(R.string.SB_UNDO_TEXT));
					} else {
						showStatus(context.getString(R.string.SB_UNDO_NOTE));
					}
				} else if (undoItem.type == 8) {
					for (int i = 0; i < undoItem.indices.length; i++) {
						drawing.getShape(undoItem.indices[i]).selected = true;
					}
					// Keeps copyCount in step with the copies still present, which the mode 103
					// branch relies on.
					copyCount--;
					showStatus(context.getString(R.string.SB_UNDO_COPY));
				} else if (undoItem.type == 9) {
					// rotate the shape(s) in direction opposite original motion
					drawing.transformShapes(undoItem.indices, undoItem.x, undoItem.y, undoItem.coordinates[2], undoItem.coordinates[3], undoItem.coordinates[0], undoItem.coordinates[1]);
					showStatus(context.getString(R.string.SB_UNDO_ROTATE));
				} else if (undoItem.type == 10) {
					// scale the shape(s) in direction opposite original motion
					drawing.mapShapes(undoItem.indices, undoItem.x, undoItem.y, undoItem.coordinates[2], undoItem.coordinates[3], undoItem.coordinates[0], undoItem.coordinates[1]);
					showStatus(context.getString(R.string.SB_UNDO_SCALE));
				} else if (undoItem.type == 11) {
					//remove created shape and restore selecton of split shape
					for (int i = 0; i < undoItem.indices.length; i++) {
						drawing.getShape(undoItem.indices[i]).selected = false;
					}
					for (int i = 0; i < undoItem.secondaryIndices.length; i++) {
						drawing.getShape(undoItem.secondaryIndices[i]).selected = true;
					}
					showStatus(context.getString(R.string.SB_UNDO_BREAK));
				}
			} else {
				// The nothing-to-undo message is only shown while history.failedSteps is below 2.
				if (history.failedSteps < 2) {
					Toast.makeText(context, context.getString(R.string.SB_UNDO_MESSAGE), 3000).show();
					showStatus(context.getString(R.string.SB_UNDO_NOTHING));
				}
			}
		}
	}

	/**
	 * Changes zoom based on operation
	 */
	public final void zoom(final int operation) {
		RectF rect;
		switch (operation) {
			// Finds the world point at the view's centre, then sets origin so that point stays
			// centred at zoom 1; e.g. viewWidth 800, zoom 2 and left 100 give centre 300 and
			// origin.x -100.
			case R.drawable.tool_zoom_100:
				// Records the view as it was before any change, so undo type 5 can swap it back.
				history.record(new EditAction(history, origin.x, origin.y, zoom));
				dragStart = new PointF((viewWidth * 0.5f) / zoom + viewport.left, (viewHeight * 0.5f) / zoom + viewport.top);
				origin.x = (int) (dragStart.x - (viewWidth * 0.5f));
				origin.y = (int) (dragStart.y - (viewHeight * 0.5f));
				zoom = 1;
				viewport = new Rect(origin.x, origin.y, (int) (origin.x + viewWidth), (int) (origin.y + viewHeight));
				showStatus(context.getString(R.string.SB_ZOOM_100));
				break;
			case R.drawable.tool_zoom_extents:
				rect = computeBounds();
				if (rect != null) {
					history.record(new EditAction(history, origin.x, origin.y, zoom));
					// Negative inset grows the bounds by 5% of their size on each side, e.g. a
					// width of 200 becomes 220, leaving a margin.
					rect.inset((float) (-0.05 * rect.width()), (float) (-0.05 * rect.height()));
					// The smaller of the two fit ratios is used so the whole box fits; a 800x600
					// view and a 400x200 box give 2 and 3, so zoom is 2.
					zoom = viewWidth / rect.width();
					if ((viewHeight / rect.height()) < zoom) {
						zoom = viewHeight / rect.height();
					}
					// Centres the padded box: origin is the box centre minus half the view
					// measured in world units.
					origin.x = (int) (rect.centerX() - (viewWidth * 0.5f) / zoom);
					origin.y = (int) (rect.centerY() - (viewHeight * 0.5f) / zoom);
					viewport = new Rect(origin.x, origin.y, (int) (origin.x + viewWidth), (int) (origin.y + viewHeight));
					showStatus(context.getString(R.string.SB_ZOOM_ALL));
					break;
				} else {
					zoom(R.drawable.tool_zoom_100);
				}
				break;
			case R.drawable.tool_zoom_in:
			case R.drawable.tool_zoom_out:
				history.record(new EditAction(history, origin.x, origin.y, zoom));
				dragStart = new PointF((viewWidth * 0.5f) / zoom + viewport.left, (viewHeight * 0.5f) / zoom + viewport.top);
				if (operation == R.drawable.tool_zoom_in) {
					// Zooming in divides by 0.75 and zooming out multiplies by it, so one of each
					// returns to the same zoom (1 becomes 1.333, then 1).
					zoom = zoom / 0.75f;
				} else {
					zoom = zoom * 0.75f;
				}
				// Recomputes origin from the saved centre point so the world point at the centre
				// of the screen stays put while zooming.
				origin.x = (int) (dragStart.x - (viewWidth * 0.5f) / zoom);
				origin.y = (int) (dragStart.y - (viewHeight * 0.5f) / zoom);
				viewport = new Rect(origin.x, origin.y, (int) (origin.x + viewWidth), (int) (origin.y + viewHeight));
				if (operation == R.drawable.tool_zoom_in) {
					showStatus(context.getString(R.string.SB_ZOOM_IN));
				} else {
					showStatus(context.getString(R.string.SB_ZOOM_OUT));
				}
		}
	}

	/**
	 * Helper method for returning reference to Shape in ShapeCollection
	 *
	 * @return Shape
	 */
	public final Shape getEntity(int index) {
		// Negative indices return null without calling getShape; any other index goes straight to
		// drawing.getShape.
		if (index >= 0) {
			return drawing.getShape(index);
		} else {
			return null;
		}
	}

	/**
	 * Redo last undo item
	 */
	public final void redo() {
		// In copy mode (103) only copy entries are re-applied; every other mode uses the full set
		// of type handlers.
		if (mode != 103) {
			EditAction redoItem = history.redo();
			if (redoItem != null) {
				if (redoItem.type == 0) {
					drawing.getShape(redoItem.indices[0]).selected = false;
					showStatus(context.getString(R.string.SB_REDO_CREATE));
				} else if (redoItem.type == 3) {
					for (int i = 0; i < redoItem.indices.length; i++) {
						drawing.getShape(redoItem.indices[i]).selected = true;
					}
					showStatus(context.getString(R.string.SB_REDO_ERASE));
				} else if (redoItem.type == 4) {
					for (int i = 0; i < redoItem.indices.length; i++) {
						layers.setLayerVisible(redoItem.indices[i], !layers.isLayerVisible(redoItem.indices[i]));
					}
					showStatus(context.getString(R.string.SB_REDO_LAYERVIS));
				} else if (redoItem.type == 2) {
					for (int i = 0; i < redoItem.indices.length; i++) {
						// Negates the stored reverse offset to repeat the original move.
						moveShapeBy(redoItem.indices[i], redoItem.x * -1, redoItem.y * -1);
					}
					showStatus(context.getString(R.string.SB_REDO_MOVE));
				} else if (redoItem.type == 1) {
					for (int i = 0; i < redoItem.indices.length; i++) {
						moveVertex(redoItem.indices[i], redoItem.secondaryIndices[i], redoItem.x * -1, redoItem.y * -1);
					}
					showStatus(context.getString(R.string.SB_REDO_MODIFY));
				} else if (redoItem.type == 5) {
					float temp1 = viewport.left;
					float temp2 = viewport.top;
					float temp3 = zoom;
					// Same swap as in undo, so undo and redo can alternate on one entry.
					setViewport(redoItem.x, redoItem.y, redoItem.size);
					redoItem.x = temp1;
					redoItem.y = temp2;
					redoItem.size = temp3;
					showStatus(context.getString(R.string.SB_REDO_PANZOOM));
				} else if (redoItem.type == 6) {
					for (int i = 0; i < redoItem.indices.length; i++) {
						int temp = drawing.getShape(redoItem.indices[i]).order;
						drawing.getShape(redoItem.indices[i]).order = redoItem.secondaryIndices[i];
						redoItem.secondaryIndices[i] = temp;
					}
					showStatus(context.getString(R.string.SB_REDO_PAINTER));
				} else if (redoItem.type == 7) {
					String temp = drawing.getShape(redoItem.indices[0]).text;
					drawing.getShape(redoItem.indices[0]).text = redoItem.text;
					redoItem.text = temp;
					if (drawing.getShape(redoItem.indices[0]).shapeType == 5) {
						float temp2 = drawing.getShape(redoItem.indices[0]).textSize;
						drawing.getShape(redoItem.indices[0]).textSize = redoItem.fontSize;
						redoItem.fontSize = temp2;
						showStatus(context.getString(R.string.SB_REDO_TEXT));
					} else {
						showStatus(context.getString(R.string.SB_REDO_NOTE));
					}
				} else if (redoItem.type == 8) {
					for (int i = 0; i < redoItem.indices.length; i++) {
						drawing.getShape(redoItem.indices[i]).selected = false;
					}
					copyCount++;
					showStatus(context.getString(R.string.SB_REDO_COPY));
				} else if (redoItem.type == 9) {
					// Coordinates go in recorded order here, the reverse of undo.
					drawing.transformShapes(redoItem.indices, redoItem.x, redoItem.y, redoItem.coordinates[0], redoItem.coordinates[1], redoItem.coordinates[2], redoItem.coordinates[3]);
					showStatus(context.getString(R.string.SB_REDO_ROTATE));
				} else if (redoItem.type == 10) {
					drawing.mapShapes(redoItem.indices, redoItem.x, redoItem.y, redoItem.coordinates[0], redoItem.coordinates[1], redoItem.coordinates[2], redoItem.coordinates[3]);
					showStatus(context.getString(R.string.SB_REDO_SCALE));
				} else if (redoItem.type == 11) {
					for (int i = 0; i < redoItem.indices.length; i++) {
						drawing.getShape(redoItem.indices[i]).selected = true;
					}
					for (int i = 0; i < redoItem.secondaryIndices.length; i++) {
						drawing.getShape(redoItem.secondaryIndices[i]).selected = false;
					}
					showStatus(context.getString(R.string.SB_REDO_BREAK));
				}
			} else {
				if (history.failedSteps < 2) {
					Toast.makeText(context, context.getString(R.string.SB_REDO_MESSAGE), 3000).show();
					showStatus(context.getString(R.string.SB_REDO_NOTHING));
				}
			}
		} else {
			// Only a copy entry is re-applied in this branch, and it raises copyCount so a later
			// cancel in mode 103 can undo it again; any other entry is stepped back over unapplied.
			EditAction undoItem = history.redo();
			if (undoItem != null) {
				if (undoItem.type == 8) {
					for (int i = 0; i < undoItem.indices.length; i++) {
						drawing.getShape(undoItem.indices[i]).selected = false;
					}
					showStatus(context.getString(R.string.SB_REDO_COPY));
					copyCount++;
				} else history.undo();
			} else {
				// Unlike the branch above, this message is shown whatever history.failedSteps holds.
				Toast.makeText(context, context.getString(R.string.SB_REDO_MESSAGE), Toast.LENGTH_SHORT).show();
				showStatus(context.getString(R.string.SB_REDO_NOTHING));
			}
		}
	}

	/**
	 * Cancels out of current tool/command
	 */
	public final void cancelTool() {
		// Clears the selection only; mode is left unchanged.
		resetSelection();
	}

	/**
	 * Starts unit initialization command
	 */
	public final void startUnits() {
		mode = 300;
		resetSelection();
		showStatus(context.getString(R.string.SB_UNITS_1));
	}

	/**
	 * Cancels out of units command
	 */
	public final void cancelUnits() {
		showStatus(context.getString(R.string.SB_UNITS_CANCEL));
		// Returns to mode 1 and drops any points the units command had collected.
		mode = 1;
		clearPending();
	}

	/**
	 * Empties all arrays for pending editing commands
	 */
	public final void clearPending() {
		// Drops all collected points, arc flags, fixed distance and typed command text so the next
		// command starts empty.
		pointXs = null;
		pointYs = null;
		markerColors = null;
		fixedDistance = 0;
		commandText = "";
	}

	/**
	 * Loads layers last used in previous session
	 */
	public final void loadLayers() {
		// In simple mode only the saved colour picks the layer; the per-layer keys are not read
		// and the preferences are not cleared.
		if (layers.simpleMode) {
			layers.selectLayerByColor(prefs.getInt("CURRENT_COLOR", 1));
		} else {
			// Saved layers are applied only when LAYER_ACTION is 1.
			if (prefs.getInt("LAYER_ACTION", -1) == 1) {
				int layerCount = prefs.getInt("LAYER_COUNT", 0);
				if (layerCount > 0) {
					int[] layerChanges = new int[layerCount];
					int changeCount = 0;
					for (int i = 0; i < layerCount; i++) {
						// Indices that already exist are updated in place, and those past the
						// current count are added as new layers.
						if (i < layers.getLayerCount()) {
							// An action code of 99 erases that layer instead of applying the saved
							// settings.
							if (prefs.getInt("LAYER_ACTION" + i, -1) == 99) {
								layers.eraseLayer(i);
							} else {
								// Indices are collected only where setLayerVisible returns true,
								// so just those changes go into the undo entry.
								if (layers.setLayerVisible(i, prefs.getBoolean("LAYER_VISIBLE" + i, true))) {
									layerChanges[changeCount] = i;
									changeCount++;
								}
								layers.setLayerWidth(i, prefs.getFloat("LAYER_WIDTH" + i, 1.0f));
								layers.setLayerLineType(i, prefs.getInt("LAYER_LINETYPE" + i, 0));
								layers.setColorIndex(i, prefs.getInt("LAYER_COLOR" + i, 1));
								layers.setLayerName(i, prefs.getString("LAYER_NAME" + i, layers.getLayerName(i)));
							}
						} else {
							layers.addLayer(prefs.getString("LAYER_NAME" + i, "BLANK"), prefs.getInt("LAYER_COLOR" + i, 1), prefs.getFloat("LAYER_WIDTH" + i, 1.0f), prefs.getBoolean("LAYER_VISIBLE" + i, true), prefs.getInt("LAYER_LINETYPE" + i, 0));
							// A layer added and deleted in the same visit is erased, so later indices stay in place.
							if (prefs.getInt("LAYER_ACTION" + i, -1) == 99) {
								layers.eraseLayer(i);
							}
						}
					}
					// Trims the array to the entries actually filled, e.g. layerCount 5 with 2
					// changes gives length 2.
					layerChanges = Measures.copyInts(layerChanges, changeCount);
					// A type 4 entry toggles visibility, so undo flips these layers back.
					history.record(new EditAction(history, 4, layerChanges));
				}
			}
			// Clears the saved layer preferences after reading them, even when LAYER_ACTION was
			// not 1.
			LayerTable.clearPreferences(context);
		}
		// The label shows the current layer's name in that layer's colour.
		layerLabel.setText(layers.getLayerName(layers.currentLayer));
		layerLabel.setTextColor(paints.getColor(layers.getLayerColor(layers.currentLayer)));
	}

	public final void toggleKeypad() {
		keypadShown = !keypadShown;
	}

	/**
	 * Passes the drawing, layers and view to the recovery file
	 *
	 * @return true if the operation was successful
	 */
	public final boolean saveRecovery() {
		try {
			// Packs the view as [origin x, origin y, zoom] for the saved file.
			final float[] offsetZoom = new float[3];
			offsetZoom[0] = origin.x;
			offsetZoom[1] = origin.y;
			offsetZoom[2] = zoom;
			return DxfFileIo.saveDrawing("Android/data/net.mitatia.andcad/recovery.td2", layers, drawing, offsetZoom, backgroundName, unitScale);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Checks whether a document exists and the undo history
	 * is not at its base
	 *
	 * @return true if editable
	 */
	public final boolean canEdit() {
		// Needs both a document and a history that is not at its base.
		return hasDocument && !history.atBase;
	}

    /*
     * Handles touch input for a CAD drawing surface. A single handler reads each MotionEvent and,
     * depending on the integer mode field, either pans or pinch-zooms the view, types on an on-screen
     * keypad bitmap, or feeds snapped world coordinates to shape-building helpers. Screen points are
     * shifted by dragOffset and then mapped to world units with x / zoom + viewport.left, a conversion
     * every drawing branch shares. Mode works as a state machine: down events usually start or extend
     * pointXs/pointYs, move events update previews, and up events commit. Most branches that throw
     * fall back to selectTool(activeTool).
     */

    /**
     * Set on each down event. It is true when the press is outside the keypad bitmap or its pixel
     * maps to no key code, which sends the rest of the gesture to the drawing handlers instead of
     * the keypad.
     */
    private boolean blankTap;
    /**
     * Pinch baseline. Index 0 holds the zoom and index 1 the finger distance at the moment the
     * second finger came down.
     */
    private float[] anchorPoint2;
    /**
     * When true, touches that land on a keyed pixel of buttonBitmapCm go to the keypad instead of
     * the drawing tools.
     */
    protected boolean keypadShown;
    /**
     * Keypad image whose pixel colours are turned into key codes by ColorCodes.colorToCode. Hits
     * are tested against raw touch coordinates, so the image starts at the view's top-left corner.
     */
    private Bitmap buttonBitmapCm;
    /**
     * Typed keypad input. It is null until the first key, shortened by BK, and parsed when GO is
     * pressed.
     */
    private String commandText;
    /**
     * When above zero, a snapped point keeps only its direction from a reference point. Its
     * position becomes that reference plus the offsets Geometry.xOffset and yOffset give for
     * fixedDistance and that direction. onArcEndTouch sets it back to 0 after each tap, so there the
     * lock affects one point only.
     */
    private float fixedDistance;

    /**
     * Added to every raw touch coordinate before use, and subtracted again for keypad hit tests
     * and selection lookups.
     */
    private float[] dragOffset;
    /**
     * Reused per mode. It holds the screen press point during a pan, the world pinch focus during
     * a pinch, and the grabbed world point during a select drag.
     */
    private PointF dragStart;
    /**
     * Screen position of a select press. A drag starts only once the finger is more than 5 pixels
     * from it.
     */
    private PointF endPoint;
    public String text;
    public int state;

    /**
     * Dispatches on action and mode in a fixed order: pan and pinch states first, then the keypad,
     * then the drawing tools. It always returns true after pausing the calling thread for 16 ms.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The raw touch shifted by dragOffset. Keypad tests below subtract the offset again to get
        // the raw pixel.
        float x = event.getX() + dragOffset[0];
        float y = event.getY() + dragOffset[1];
        int action = event.getAction();
        // A first finger in idle mode 1 with the pan-zoom tool starts a pan: the press point is
        // kept and mode becomes 3.
        if (action == MotionEvent.ACTION_DOWN && mode == 1 && activeTool == R.drawable.tool_pan_zoom) {
            dragStart = new PointF(x, y);
            mode = 3;
        } else if (action == MotionEvent.ACTION_MOVE && mode == 3) {
            try {
                // Dragging right moves the world origin left. With origin.x 100, a 50 pixel drag
                // and zoom 2, the viewport starts at 75. origin itself stays fixed until the
                // finger lifts, so every move is measured from the press point.
                float newX = origin.x - ((x - dragStart.x) / zoom);
                float newY = origin.y - ((y - dragStart.y) / zoom);
                // Casting to int truncates, so any fractional world offset is dropped from the
                // viewport.
                viewport = new Rect((int) newX, (int) newY, (int) (newX + viewWidth), (int) (newY + viewHeight));
            } catch (Exception shapeDbError) {
                // Any failure while building the viewport reselects the current tool.
                selectTool(activeTool);
            }
        } else if (action == MotionEvent.ACTION_UP && mode == 3) {
            // panView commits the pan at the lift point. Its flag is true here and false when a
            // second finger interrupts the pan.
            panView(x, y, true);
            mode = 1;
        } else if ((MultiTouchCompat.actionMask & action) == MultiTouchCompat.actionPointerDown && mode == 3) {
            panView(x, y, false);
            // The midpoint of the two fingers, first in screen pixels, is converted to world units
            // on the next two lines. For example, midpoint 200 at zoom 2 with viewport.left 50
            // gives world 150.
            dragStart = new PointF((MultiTouchCompat.getX(event, 0) + MultiTouchCompat.getX(event, 1)) * 0.5f,
                    (MultiTouchCompat.getY(event, 0) + MultiTouchCompat.getY(event, 1)) * 0.5f);
            // This uses the viewport left by the committed pan, so the focus is the world point
            // under the fingers.
            dragStart.x = (dragStart.x / zoom) + viewport.left;
            dragStart.y = (dragStart.y / zoom) + viewport.top;
            anchorPoint3 = new PointF(
                    ((MultiTouchCompat.getX(event, 0) + MultiTouchCompat.getX(event, 1)) * 0.5f),
                    ((MultiTouchCompat.getY(event, 0) + MultiTouchCompat.getY(event, 1)) * 0.5f)
            );
            // Stores the zoom and finger spread at pinch start. Every later ratio is taken against
            // this fixed baseline, not the previous move.
            anchorPoint2 = new float[]{zoom, Geometry.distance(MultiTouchCompat.getX(event, 0), MultiTouchCompat.getY(event, 0),
                    MultiTouchCompat.getX(event, 1), MultiTouchCompat.getY(event, 1))};
            // Mode 8 routes further moves and the first finger lift to the pinch branches.
            mode = 8;
        } else if (action == MotionEvent.ACTION_MOVE && mode == 8) {
            float x0 = MultiTouchCompat.getX(event, 0);
            float y0 = MultiTouchCompat.getY(event, 0);
            float x1 = MultiTouchCompat.getX(event, 1);
            float y1 = MultiTouchCompat.getY(event, 1);
            try {
                // Zoom scales with finger spread. Fingers that started 100 apart at zoom 2 and are
                // now 150 apart give ratio 1.5 and zoom 3.
                float ratio = Geometry.distance(x0, y0, x1, y1) / anchorPoint2[1];
                zoom = anchorPoint2[0] * ratio;
                // Keeps the world focus under the starting screen midpoint. anchorPoint3.x /
                // anchorPoint2[0] / ratio equals the midpoint over the new zoom, so focus 150,
                // midpoint 200 and new zoom 4 give a viewport starting at 100.
                float newX = dragStart.x - (anchorPoint3.x / anchorPoint2[0]) / ratio;
                float newY = dragStart.y - (anchorPoint3.y / anchorPoint2[0]) / ratio;
                viewport = new Rect((int) newX, (int) newY, (int) (newX + viewWidth), (int) (newY + viewHeight));
            } catch (Exception shapeDbError) {
                selectTool(activeTool);
            }
        } else if (mode == 8 && (MultiTouchCompat.actionMask & action) == MultiTouchCompat.actionPointerUp) {
            float x0 = MultiTouchCompat.getX(event, 0);
            float y0 = MultiTouchCompat.getY(event, 0);
            float x1 = MultiTouchCompat.getX(event, 1);
            float y1 = MultiTouchCompat.getY(event, 1);
            try {
                // The old origin and the zoom at pinch start are recorded before anything changes,
                // so the history entry holds the pre-pinch view.
                history.record(new EditAction(Objects.requireNonNull(history), origin.x, origin.y, anchorPoint2[0]));
                // This recomputes from the lift positions rather than reusing the last move, so
                // the final spread decides the zoom.
                float ratio = Geometry.distance(x0, y0, x1, y1) / anchorPoint2[1];
                zoom = anchorPoint2[0] * ratio;
                origin.x = (int) (dragStart.x - (anchorPoint3.x / anchorPoint2[0]) / ratio);
                origin.y = (int) (dragStart.y - (anchorPoint3.y / anchorPoint2[0]) / ratio);
                viewport = new Rect(origin.x, origin.y, (int) (origin.x + viewWidth), (int) (origin.y + viewHeight));
            } catch (Exception shapeDbError) {
                selectTool(activeTool);
            }
            // Mode 9 ignores the remaining finger until it lifts, so it cannot start a pan or a
            // tool action.
            mode = 9;
        } else if (action == MotionEvent.ACTION_UP && mode == 9) {
            // Only the final lift returns to idle mode 1.
            mode = 1;
        } else {
            // A press on the on-screen keypad bitmap decides whether this gesture is a key press
            boolean onKeypad = keypadShown && (int) (x - dragOffset[0]) >= 0 && (int) (x - dragOffset[0]) < buttonBitmapCm.getWidth() && (int) (y - dragOffset[1]) >= 0 && (int) (y - dragOffset[1]) < buttonBitmapCm.getHeight();
            if (action == MotionEvent.ACTION_DOWN && onKeypad) {
                // The press counts as a key only when colorToCode yields a code for that pixel.
                // blankTap keeps its value until the next press, so it also decides where the
                // following move and up events go.
                if (ColorCodes.colorToCode(buttonBitmapCm.getPixel((int) (x - dragOffset[0]), (int) (y - dragOffset[1]))) != "")
                    blankTap = false;
                else
                    blankTap = true;
            } else if (action == MotionEvent.ACTION_DOWN)
                blankTap = true;
            // The key fires on release inside the bitmap and uses the pixel under the lifting
            // finger, which can differ from the pixel that was pressed.
            if (onKeypad && !blankTap && action == MotionEvent.ACTION_UP) {
                String btn = ColorCodes.colorToCode(buttonBitmapCm.getPixel((int) (x - dragOffset[0]), (int) (y - dragOffset[1])));
                // BK removes one character. On empty or null text it only redisplays the status.
                if (btn.compareToIgnoreCase("BK") == 0) { // BACKSPACE
                    if (commandText != null && commandText.length() > 0)
                        commandText = commandText.substring(0, commandText.length() - 1);
                    // The status line always shows the whole command text after an edit.
                    showStatus(context.getString(R.string.SB_COMMAND) + " " + commandText);
                } else if (btn.compareToIgnoreCase("GO") == 0) { // ENTER
                    // parseDimension receives the current mode together with the text. A null
                    // result shows an error toast containing the text, and commandText is left
                    // unchanged.
                    float[] dims = ColorCodes.parseDimension(mode, commandText);
                    if (dims == null) {
                        Toast.makeText(context, context.getString(R.string.COMMAND_ERROR) + "\n" + commandText, Toast.LENGTH_SHORT).show();
                    } else if ((mode == 322 || mode == 324) && pointXs == null && dims[0] != 1) {
                        Toast.makeText(context, context.getString(R.string.COMMAND_ERROR) + "\n" + commandText, Toast.LENGTH_SHORT).show();
                    } else handleInput(dims);
                } else if (btn.compareToIgnoreCase("LP") == 0) {
                    if (anchorSet) {
                        // The stored anchor becomes the next point. Clearing anchorSet stops a
                        // second LP from appending it again.
                        appendPoint(anchorX, anchorY, 7);
                        anchorSet = false;
                        // Incrementing mode moves to the next numbered state, for example from 305
                        // to 306.
                        mode++;
                    }
                } else if (btn.compareToIgnoreCase("UL") != 0 && btn.compareToIgnoreCase("UP") != 0 && btn.compareToIgnoreCase("UR") != 0 && btn.compareToIgnoreCase("LF") != 0 &&
                        btn.compareToIgnoreCase("RT") != 0 && btn.compareToIgnoreCase("DL") != 0 && btn.compareToIgnoreCase("DN") != 0 && btn.compareToIgnoreCase("DR") != 0) {
                    // direction keys add nothing to the command text
                    if (commandText == null)
                        commandText = "";
                    // Multi-character codes are appended whole, so one key can add more than one
                    // character.
                    commandText += btn;
                    showStatus(context.getString(R.string.SB_COMMAND) + " " + commandText);
                }
            } else if (!keypadShown || keypadShown && blankTap) {
                if (action == MotionEvent.ACTION_DOWN) {
                    if (mode == 305 || mode == 306) {
                        try {
                            // idx is the step within the pair. At 305 there is no earlier point;
                            // at 306 the snap uses pointXs[0] as its reference.
                            int idx = mode - 305;
                            float[] snapped = idx > 0 ? snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, pointXs[idx - 1], pointYs[idx - 1]) : snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, -9999999f, -9999999f);
                            // When snapPoint returns null, the raw world point is used unchanged.
                            if (snapped == null)
                                snapped = new float[]{x / zoom + viewport.left, y / zoom + viewport.top};
                            if (fixedDistance > 0) {
                                // The fixed distance keeps the direction from pointXs[0] and replaces
                                // the position with offsets built from fixedDistance and that
                                // direction.
                                float originalAngle = Geometry.angleDegrees(pointXs[0], pointYs[0], snapped[0], snapped[1]);
                                snapped[0] = pointXs[0] + Geometry.xOffset(fixedDistance, originalAngle);
                                snapped[1] = pointYs[0] + Geometry.yOffset(fixedDistance, originalAngle);
                            }
                            // All snapping is finished before beginPress, which receives world
                            // coordinates.
                            beginPress(snapped[0], snapped[1]);
                        } catch (Exception shapeDbError) {
                            selectTool(activeTool);
                        }
                    } else if (mode == 307 || mode == 308) {
                        try {
                            int idx = mode - 307;
                            float[] snapped = idx > 0 ? snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, pointXs[idx - 1], pointYs[idx - 1]) : snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, -9999999f, -9999999f);
                            if (snapped == null)
                                snapped = new float[]{x / zoom + viewport.left, y / zoom + viewport.top};
                            if (fixedDistance > 0) {
                                float originalAngle = Geometry.angleDegrees(pointXs[0], pointYs[0], snapped[0], snapped[1]);
                                snapped[0] = pointXs[0] + Geometry.xOffset(fixedDistance, originalAngle);
                                snapped[1] = pointYs[0] + Geometry.yOffset(fixedDistance, originalAngle);
                            }
                            beginPress(snapped[0], snapped[1]);
                            // At 308, two points built from crossed coordinates are appended: (x1,
                            // y0) and (x0, y1), the other two corners of the box spanned by the
                            // first two points.
                            if (mode == 308) {
                                appendPoint(pointXs[1], pointYs[0], 7);
                                appendPoint(pointXs[0], pointYs[1], 7);
                            }
                        } catch (Exception shapeDbError) {
                            selectTool(activeTool);
                        }
                    } else if (mode == 309 || mode == 310) {
                        try {
                            // Modes 309 and 310 snap without a reference point and append the
                            // result directly.
                            float[] snapped = snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, -9999999f, -9999999f);
                            if (snapped != null)
                                appendPoint(snapped[0], snapped[1], 7);
                            else
                                appendPoint(x / zoom + viewport.left, y / zoom + viewport.top, 7);
                        } catch (Exception shapeDbError) {
                            selectTool(activeTool);
                        }
                    } else if (mode == 311 || mode == 312) {
                        try {
                            int idx = mode - 311;
                            float[] snapped = idx > 0 ? snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, pointXs[idx - 1], pointYs[idx - 1]) : snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, -9999999f, -9999999f);
                            if (snapped == null)
                                snapped = new float[]{x / zoom + viewport.left, y / zoom + viewport.top};
                            if (fixedDistance > 0) {
                                float originalAngle = Geometry.angleDegrees(pointXs[0], pointYs[0], snapped[0], snapped[1]);
                                snapped[0] = pointXs[0] + Geometry.xOffset(fixedDistance, originalAngle);
                                snapped[1] = pointYs[0] + Geometry.yOffset(fixedDistance, originalAngle);
                            }
                            beginPress(snapped[0], snapped[1]);
                            if (mode == 312) {
                                // At 312, the midpoint of the first two points is appended. For
                                // example, (0,0) and (4,2) give (2,1).
                                appendPoint((pointXs[0] + pointXs[1]) * 0.5f, (pointYs[0] + pointYs[1]) * 0.5f, 7);
                            }
                        } catch (Exception shapeDbError) {
                            selectTool(activeTool);
                        }
                    } else if (mode == 313 || mode == 314 || mode == 315) {
                        try {
                            // idx runs 0 to 2 across modes 313 to 315, and the snap reference is
                            // the previous point.
                            int idx = mode - 313;
                            float[] snapped = idx > 0 ? snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, pointXs[idx - 1], pointYs[idx - 1]) : snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, -9999999f, -9999999f);
                            if (snapped == null)
                                snapped = new float[]{x / zoom + viewport.left, y / zoom + viewport.top};
                            if (fixedDistance > 0 && idx > 0) {
                                float originalAngle = Geometry.angleDegrees(pointXs[0], pointYs[0], snapped[0], snapped[1]);
                                snapped[0] = pointXs[0] + Geometry.xOffset(fixedDistance, originalAngle);
                                snapped[1] = pointYs[0] + Geometry.yOffset(fixedDistance, originalAngle);
                            }
                            beginPress(snapped[0], snapped[1]);
                            if (mode == 315) {
                                // At 315, the centre of the circle through the three points is
                                // appended. When circumcenter returns null, (0,0) is appended
                                // instead, so the point count still grows by one.
                                float[] center = Geometry.circumcenter(pointXs[0], pointYs[0], pointXs[1], pointYs[1], pointXs[2], pointYs[2]);
                                if (center != null)
                                    appendPoint(center[0], center[1], 7);
                                else
                                    appendPoint(0, 0, 7);
                            }
                        } catch (Exception shapeDbError) {
                            selectTool(activeTool);
                        }
                    } else if (mode == 316) {
                        try {
                            float[] snapped = snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, -9999999f, -9999999f);
                            if (snapped != null)
                                appendPoint(snapped[0], snapped[1], 7);
                            else
                                appendPoint(x / zoom + viewport.left, y / zoom + viewport.top, 7);
                        } catch (Exception shapeDbError) {
                            selectTool(activeTool);
                        }
                    } else if (mode == 317 || mode == 318) {
                        // Polygon and polystar presses pass screen coordinates; the helpers do
                        // their own conversion.
                        placeRegularPolygon(x, y);
                    } else if (mode == 319 || mode == 320 || mode == 321) {
                        onPolygonTouch(x, y);
                    } else if (mode == 322) {
                        try {
                            float px = x / zoom + viewport.left;
                            float py = y / zoom + viewport.top;
                            // idx is the last point index, or 0 when no points exist yet. The snap
                            // reference is the point before it.
                            int idx = pointXs != null ? pointXs.length - 1 : 0;
                            float[] snapped = idx > 0 ? snapPoint(px, py, pointXs[idx - 1], pointYs[idx - 1]) : snapPoint(px, py, -9999999f, -9999999f);
                            if (snapped == null)
                                snapped = new float[]{px, py};
                            if (fixedDistance > 0) {
                                // In polyline mode the fixed distance is measured from the last point,
                                // not from pointXs[0].
                                float originalAngle = Geometry.angleDegrees(pointXs[idx], pointYs[idx], snapped[0], snapped[1]);
                                snapped[0] = pointXs[idx] + Geometry.xOffset(fixedDistance, originalAngle);
                                snapped[1] = pointYs[idx] + Geometry.yOffset(fixedDistance, originalAngle);
                            }
                            beginPress(snapped[0], snapped[1]);
                            // Marks a polyline as started.
                            isDrawing = true;
                        } catch (Exception shapeDbError) {
                            selectTool(activeTool);
                        }
                    } else if (mode == 323) {
                        try {
                            // The last point is duplicated before the new one is added, so each
                            // curve step appends two points.
                            appendPoint(pointXs[pointXs.length - 1], pointYs[pointYs.length - 1], 7);
                            float[] snapped = snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, -9999999f, -9999999f);
                            if (snapped != null)
                                appendPoint(snapped[0], snapped[1], 7);
                            else
                                appendPoint(x / zoom + viewport.left, y / zoom + viewport.top, 7);
                            int idx = pointXs.length - 1;
                            if (fixedDistance > 0) {
                                // The fixed distance here runs from the duplicated point to the new
                                // one and rewrites the new one in place.
                                float originalAngle = Geometry.angleDegrees(pointXs[idx - 1], pointYs[idx - 1], pointXs[idx], pointYs[idx]);
                                pointXs[idx] = pointXs[idx - 1] + Geometry.xOffset(fixedDistance, originalAngle);
                                pointYs[idx] = pointYs[idx - 1] + Geometry.yOffset(fixedDistance, originalAngle);
                            }
                            // Only the new end point goes into pendingShape; the duplicate stays
                            // in pointXs alone.
                            pendingShape.addPoint(pointXs[idx], pointYs[idx]);
                            // Once the point list is long enough, the apex from Shape.tangentArc
                            // overwrites the duplicated point. The new segment's bulge is then
                            // computed through that apex from the two earlier shape points, the
                            // earlier bulge and the new end.
                            if (idx > 2) {
                                int lastIndex = pendingShape.pointCount - 1;
                                float[] apex = Shape.tangentArc(pendingShape.xs[lastIndex - 2], pendingShape.ys[lastIndex - 2], pendingShape.xs[lastIndex - 1], pendingShape.ys[lastIndex - 1], pendingShape.bulges[lastIndex - 2], pendingShape.xs[lastIndex], pendingShape.ys[lastIndex]);
                                pointXs[idx - 1] = apex[0];
                                pointYs[idx - 1] = apex[1];
                                pendingShape.bulges[lastIndex - 1] = Shape.arcBulge(pendingShape.xs[lastIndex - 1], pendingShape.ys[lastIndex - 1], apex[0], apex[1], pendingShape.xs[lastIndex], pendingShape.ys[lastIndex]);
                            }
                        } catch (Exception shapeDbError) {
                            selectTool(activeTool);
                        }
                    } else if (mode == 324 || mode == 325) {
                        try {
                            float px = x / zoom + viewport.left;
                            float py = y / zoom + viewport.top;
                            // idx is the last point index, or 0 when none exist.
                            int idx = pointXs != null ? pointXs.length - 1 : 0;
                            float[] snapped = idx > 0 ? snapPoint(px, py, pointXs[idx - 1], pointYs[idx - 1]) : snapPoint(px, py, -9999999f, -9999999f);
                            if (snapped == null)
                                snapped = new float[]{px, py};
                            if (fixedDistance > 0) {
                                float originalAngle = Geometry.angleDegrees(pointXs[idx], pointYs[idx], snapped[0], snapped[1]);
                                snapped[0] = pointXs[idx] + Geometry.xOffset(fixedDistance, originalAngle);
                                snapped[1] = pointYs[idx] + Geometry.yOffset(fixedDistance, originalAngle);
                            }
                            beginPress(snapped[0], snapped[1]);
                            if (mode == 325) {
                                // At 325, the point after the snap index is added to pendingShape.
                                // The bulge of the segment ending before it is set from the last
                                // three points.
                                idx += 1;
                                pendingShape.addPoint(pointXs[idx], pointYs[idx]);
                                pendingShape.bulges[pendingShape.pointCount - 2] = Shape.arcBulge(pointXs[idx - 2], pointYs[idx - 2], pointXs[idx - 1], pointYs[idx - 1], pointXs[idx], pointYs[idx]);
                            }
                        } catch (Exception shapeDbError) {
                            selectTool(activeTool);
                        }
                    } else if (mode == 4) {
                        // Modes 4 and 6 write the press straight into the first slot of
                        // pendingShape without snapping. They then step to 5 or 7, whose move
                        // events refine the point.
                        pendingShape.xs[0] = (float) x / zoom + viewport.left;
                        pendingShape.ys[0] = (float) y / zoom + viewport.top;
                        mode++;
                    } else if (mode == 6) {
                        pendingShape.xs[0] = (float) x / zoom + viewport.left;
                        pendingShape.ys[0] = (float) y / zoom + viewport.top;
                        mode++;
                    } else if (mode == 300 || mode == 301) {
                        try {
                            float[] snapped = snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, -9999999f, -9999999f);
                            if (snapped != null)
                                appendPoint(snapped[0], snapped[1], 7);
                            else
                                appendPoint(x / zoom + viewport.left, y / zoom + viewport.top, 7);
                        } catch (Exception shapeDbError) {
                            selectTool(activeTool);
                        }
                    } else if (mode == 1 && activeTool == R.drawable.tool_distance) {
                        startMeasure(x,y);
                    } else if (mode == 303 || mode == 304) {
                        startMeasure(x,y);
                    } else if (mode == 100 || mode == 102) {
                        try {
                            // Mode 102 resets copyCount on every press.
                            if (mode == 102) copyCount = 0;
                            float px = x / zoom + viewport.left;
                            float py = y / zoom + viewport.top;
                            // dx is negative for modes 100 and 102, so the snap always takes the
                            // call without a reference point.
                            int dx = mode - 305;
                            float[] snapped = dx > 0 ? snapPoint(px, py, pointXs[dx - 1], pointYs[dx - 1]) : snapPoint(px, py, -9999999f, -9999999f);
                            if (snapped == null)
                                snapped = new float[]{px, py};
                            if (fixedDistance > 0) {
                                // In these modes the fixed distance is measured from the last point in
                                // pointXs.
                                float originalAngle = Geometry.angleDegrees(pointXs[pointXs.length - 1], pointYs[pointYs.length - 1], snapped[0], snapped[1]);
                                snapped[0] = pointXs[pointXs.length - 1] + Geometry.xOffset(fixedDistance, originalAngle);
                                snapped[1] = pointYs[pointYs.length - 1] + Geometry.yOffset(fixedDistance, originalAngle);
                            }
                            beginPress(snapped[0], snapped[1]);
                        } catch (Exception shapeDbError) {
                            selectTool(activeTool);
                        }
                    } else if (mode == 104 || mode == 105 || mode == 107 || mode == 108) {
                        try {
                            float[] snapped = snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, -9999999f, -9999999f);
                            if (snapped != null)
                                appendPoint(snapped[0], snapped[1], 7);
                            else
                                appendPoint(x / zoom + viewport.left, y / zoom + viewport.top, 7);
                        } catch (Exception shapeDbError) {
                            selectTool(activeTool);
                        }
                    } else if (mode == 2) { // SELECT
                        // dragStart is cleared so that a later move drags only if this press
                        // grabbed a point.
                        dragStart = null;
                        // Grabbing is tried only when something is already selected.
                        if (drawing.selection.size() > 0) {
                            // The press is searched in world units with dragOffset removed. The
                            // same lookup runs again with true in the move branch once a drag
                            // begins.
                            float[] hit = drawing.findNearestPoint((x - dragOffset[0]) / zoom + viewport.left, (y - dragOffset[1]) / zoom + viewport.top, false);
                            // hit holds x, y and a third value. The grab is accepted only when
                            // that value divided by zoom is at most touchTolerance, and then both
                            // the screen press and the world hit are kept.
                            if (hit != null && hit[2] / zoom <= touchTolerance) {
                                endPoint = new PointF(x, y);
                                dragStart = new PointF(hit[0], hit[1]);
                            }
                        }
                    } else if (mode == 326 || mode == 327 || mode == 328) {
                        try {
                            float[] snapped = snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, -9999999f, -9999999f);
                            if (snapped != null)
                                appendPoint(snapped[0], snapped[1], 7);
                            else
                                appendPoint(x / zoom + viewport.left, y / zoom + viewport.top, 7);
                        } catch (Exception shapeDbError) {
                            selectTool(activeTool);
                        }
                    } else if (mode == 329 || mode == 330 || mode == 331) {
                        try {
                            float[] snapped = snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, -9999999f, -9999999f);
                            if (snapped != null)
                                appendPoint(snapped[0], snapped[1], 7);
                            else
                                appendPoint(x / zoom + viewport.left, y / zoom + viewport.top, 7);
                        } catch (Exception shapeDbError) {
                            selectTool(activeTool);
                        }
                    }
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // Move events route to preview helpers for the same mode groups, passing
                    // screen coordinates.
                    if (mode == 305 || mode == 306)
                        handleLineFirstPoint(x, y);
                    else if (mode == 307 || mode == 308)
                        addRectanglePoint(x, y);
                    else if (mode == 309 || mode == 310)
                        onCircleCenterTouch(x, y);
                    else if (mode == 311 || mode == 312)
                        onCircleFirstPointTouch(x, y);
                    else if (mode == 317 || mode == 318)
                        placePolygonVertex(x, y);
                    else if (mode == 319 || mode == 320 || mode == 321)
                        onStarTouch(x, y);
                    else if (mode == 322)
                        updatePolyLinePreview(x, y);
                    else if (mode == 323)
                        updateCurvePreview(x, y);
                    else if (mode == 324 || mode == 325)
                        moveCurveEnd(x, y);
                    else if (mode == 313 || mode == 314 || mode == 315)
                        onArcMidTouch(x, y);
                    else if (mode == 316) {
                        try {
                            // The snap reference here is the stored point itself, and the result
                            // overwrites pointXs[0], so the point follows the finger while the
                            // status bar shows its coordinates.
                            float[] snapped = snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, pointXs[0], pointYs[0]);
                            if (snapped != null) {
                                pointXs[0] = snapped[0];
                                pointYs[0] = snapped[1];
                            } else {
                                pointXs[0] = x / zoom + viewport.left;
                                pointYs[0] = y / zoom + viewport.top;
                            }
                            showStatus(context.getString(R.string.SB_POINT_DIST) + " " + Measures.formatTwoDecimals(pointXs[0]) + ", " + Measures.formatTwoDecimals(pointYs[0]));
                        } catch (Exception shapeDbError) {
                            selectTool(activeTool);
                        }
                    }
                    else if (mode == 5) {
                        // Modes 5 and 7 keep moving the first point of pendingShape under the
                        // finger, and snapFirstPoint adjusts it after each write.
                        pendingShape.xs[0] = (float) x / zoom + viewport.left;
                        pendingShape.ys[0] = (float) y / zoom + viewport.top;
                        snapFirstPoint();
                    }
                    else if (mode == 7) {
                        pendingShape.xs[0] = (float) x / zoom + viewport.left;
                        pendingShape.ys[0] = (float) y / zoom + viewport.top;
                        snapFirstPoint();
                    }
                    else if (mode == 300 || mode == 301) {
                        addPoint(x, y);
                    } else if (mode == 303 || mode == 304) {
                        updateMeasure(x, y);
                    } else if (mode == 100 || mode == 101 || mode == 102 || mode == 103) {
                        updateRubberBand(x, y);
                    } else if (mode == 104 || mode == 105 || mode == 106 || mode == 107 || mode == 108 || mode == 109) {
                        updateTransformReadout(x, y);
                    } else if (mode == 2) { // SELECT
                        if (dragStart != null) {
                            // Moving more than 5 screen pixels from the press turns a select tap
                            // into a drag. Anything shorter still counts as a tap on release.
                            if (Geometry.distance(endPoint.x, endPoint.y, x, y) > 5) {
                                drawing.findNearestPoint(dragStart.x, dragStart.y, true);
                                // Mode 110 sends later moves to updateDragOffset and the release
                                // to commitMove.
                                mode = 110;
                            }
                        }
                    } else if (mode == 110) {
                        updateDragOffset(x, y);
                    } else if (mode == 326 || mode == 327 || mode == 328) {
                        handleLinearDimPoint(x, y);
                    } else if (mode == 329 || mode == 330 || mode == 331) {
                        handleAlignedDimPoint(x, y);
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    // Release events commit through per-mode helpers, again with screen
                    // coordinates.
                    if (mode == 305 || mode == 306)
                        handleLineClick(x, y);
                    else if (mode == 307 || mode == 308)
                        addRectPoint(x, y);
                    else if (mode == 309 || mode == 310)
                        onCircleRadiusTouch(x, y);
                    else if (mode == 311 || mode == 312)
                        onCircleSecondPointTouch(x, y);
                    else if (mode == 317 || mode == 318)
                        addPolygonPoint(x, y);
                    else if (mode == 319 || mode == 320 || mode == 321)
                        onPolystarTouch(x, y);
                    else if (mode == 322)
                        addPolyLinePoint(x, y);
                    else if (mode == 323)
                        addCurvePoint(x, y);
                    else if (mode == 324 || mode == 325)
                        addArcPoint(x, y);
                    else if (mode == 313 || mode == 314 || mode == 315)
                        onArcEndTouch(x, y);
                    else if (mode == 316)
                        addPointShape(x, y);
                    else if (mode == 5) {
                        // Mode 5 finishes on release. The final snapped point is stored, the shape
                        // is added, its index is recorded for undo, the tool in previousTool is
                        // reselected, and mode returns to idle 1.
                        float wx = (float) x / zoom + viewport.left;
                        float wy = (float) y / zoom + viewport.top;
                        pendingShape.xs[0] = wx;
                        pendingShape.ys[0] = wy;
                        snapFirstPoint();
                        drawing.addShape(pendingShape);
                        // The new shape sits at the end of drawing.shapes, so its index is size
                        // minus one.
                        int addedIdx = drawing.shapes.size() - 1;
                        history.record(new EditAction(Objects.requireNonNull(history), addedIdx));
                        selectTool(previousTool);
                        // mode is set after selectTool, so this value replaces whatever mode
                        // selectTool may have set.
                        mode = 1;
                    }
                    else if (mode == 7) {
                        // Mode 7 hands the world point to onPointTouch instead of committing here.
                        onPointTouch((float) x / zoom + viewport.left, (float) y / zoom + viewport.top);
                    } else if (mode == 300 || mode == 301) {
                        recordPointAdvance(x, y);
                    } else if (mode == 303 || mode == 304) {
                        finishMeasure(x, y);
                    } else if (mode == 2) { // SELECT
                        // Releases in mode 2 without a drag toggle selection at the touch point.
                        toggleSelection(x, y);
                    } else if (mode == 110) {
                        commitMove(x, y);
                    } else if (mode == 100 || mode == 101 || mode == 102 || mode == 103) {
                        handleMoveClick(x, y);
                    } else if (mode == 104 || mode == 105 || mode == 106 || mode == 107 || mode == 108 || mode == 109) {
                        handleRotateScaleClick(x, y);
                    } else if (mode == 111) {
                        selectHandle(x, y);
                    } else if (mode == 326 || mode == 327 || mode == 328) {
                        handleLinearDimClick(x, y);
                    } else if (mode == 329 || mode == 330 || mode == 331) {
                        handleAlignedDimClick(x, y);
                    }
                    // anchorPoint is cleared after every release on the drawing path, whichever
                    // tool handled it.
                    anchorPoint = null;
                }
            }
        }
        try {
            // Every event, handled or not, waits here about one 60 Hz frame before returning.
            Thread.sleep(16);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        // Returning true claims the gesture, so later events of the same touch keep coming to this
        // view.
        return true;
    }

    /**
     * Only stores the colour in a field and does not call the superclass, so the view's own
     * background is left unchanged.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int i, int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;

        // The started flag on the render thread is what tells first setup apart from a later size
        // change.
        if (!renderThread.started) {
            history = new UndoHistory();
            // Layers already assigned before the surface appears are kept; the drawing is reused
            // too, but its shapes are emptied.
            if (layers == null)
                layers = new LayerTable();
            paints = new DrawStyles();
            loadSettings(-1);

            noteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.note_icon);
            anchorPoint = null;
            clearPending();
            // Centres the world origin on the surface: for an 800 by 600 surface the origin is
            // (-400, -300) and the viewport runs from (-400, -300) to (400, 300).
            origin = new Point((int)(viewWidth * -0.5f), (int)(viewHeight * -0.5f));
            zoom = 1.0f;
            viewport = new Rect((int)(viewWidth * -0.5f), (int)(viewHeight * -0.5f),
                                (int)(viewWidth * 0.5f), (int)(viewHeight * 0.5f));
            dragStart = new PointF(0.0f, 0.0f);
            unitScale = 0.0625f;

            createButtonBitmaps();

            if (drawing == null)
                drawing = new ShapeCollection();
            else
                drawing.shapes.clear();

            // "~" stands for no file to open
            boolean initDocument = true;
            if (openFileName != null && !openFileName.equals("~")) {
                initDocument = false;
                if (openFileName.toLowerCase().endsWith(".dxf")) {
                    String fileName = openFileName;

                    File appPath = Environment.getExternalStorageDirectory();
                    // The size check only runs when external storage is readable; a file of more
                    // than 100000 bytes leaves an empty drawing and layer table and reports code
                    // 99 instead of importing.
                    if (appPath.canRead() && new File(appPath, fileName).length() > 100000L) {
                        drawing = new ShapeCollection();
                        layers = new LayerTable();
                        showStatus("File size too large...");
                        notifyListeners(99);

                    } else {
                        // Import runs on a separate thread while an indeterminate progress dialog
                        // blocks the screen, so the drawing is filled in after this method
                        // returns.
                        DxfImportTask dxfTask = new DxfImportTask(this, fileName);
                        progressDialog = ProgressDialog.show(context,
                                "Please wait...", "Importing DXF", true);
                        Thread dxfThread = new Thread(null, dxfTask, "AndCADBackground");
                        dxfThread.start();
                    }
                    // A DXF import leaves the label empty, while a normal file open uses the file
                    // name as the label.
                    label = "";
                } else {
                    String fileName = openFileName;
                    FileOpenTask fileTask = new FileOpenTask(this, fileName);
                    progressDialog = ProgressDialog.show(context,
                            "Please wait...", "Opening File", true);
                    Thread fileThread = new Thread(null, fileTask, "AndCADBackground");
                    fileThread.start();
                    label = openFileName;
                }

            } else {
                label = "";
            }

            // Only the no-file case sets mode 1 and refreshes the status here, since the file
            // branches finish loading in the background.
            if (initDocument) {
                mode = 1;
                hasDocument = true;

                updateStatusView();
            }

            renderThread.startDrawing();
        } else {
            // A replacement DrawThread is created rather than restarting the old one, and the
            // button bitmaps are rebuilt after the size change.
            renderThread.stopDrawing();
            renderThread = null;
            renderThread = new DrawThread(this);
            renderThread.startDrawing();
            createButtonBitmaps();
        }

        // Set on every path, including an oversized DXF or a file still loading.
        hasDocument = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {  }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        boolean retry = true;
        // Clearing running lets the render loop end; join then waits for it, retrying after any
        // interrupt so the method never returns while the thread may still be drawing.
        renderThread.running = false;
        while (retry) {
            try {
                renderThread.join();
                retry = false;
            } catch (InterruptedException e) {
                // we will try it again and again...
            }
        }
    }
}
