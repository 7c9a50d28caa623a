/*
 * Turns taps on the drawing surface into rectangles, polygons and text, and loads the drawing
 * settings. Each handler converts screen coordinates to drawing coordinates with zoom and the
 * viewport offset, snaps them with snapPoint or snapToAngle, and stores the result in the parallel
 * pointXs/pointYs arrays. mode works as a step counter that the handlers advance and reset. A
 * finished shape is appended to drawing, and an EditAction for it goes into history. Settings are
 * read from the "DRAWING_SETTINGS" preferences into gridCells and related fields, either one tab
 * at a time or all at once.
 */
package net.mitatia.andcad_demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Objects;
import net.mitatia.math.Geometry;
import net.mitatia.math.Measures;

/**
 * The drawing surface, with the logic for placing and editing shapes.
 */
public class Game extends SurfaceView implements SurfaceHolder.Callback {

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
     * Current step of the active tool; the placement methods advance it after each point and set
     * it back to the first step once a shape is finished.
     */
    public int mode;
    public int mode2;
    public String label;
    /**
     * Text shape created by beginText and kept until the user places it.
     */
    private Shape pendingShape;
    ShapeCollection drawing;
    public LayerTable layers;
    /**
     * Receives an EditAction after every finished shape and every text edit; each action is built
     * with this same history as its first argument.
     */
    UndoHistory history;
    public int currentColor;
    public int errorMessageId;
    protected DrawThread renderThread;
    /**
     * Drawing settings; column 1 holds the stored value. Row indexes:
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
    public int[][] gridCells;
    /**
     * The left and top of this rectangle are added to screen coordinates after dividing by zoom;
     * for example, X = 200 with zoom 2 and left 50 gives 150.
     */
    Rect viewport;
    float zoom;
    float unitScale;

    Context context;
    private SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Point origin;
    public float gridSize;
    private int errorMsgId;
    private int defaultMsgId;
    private boolean dragging;
    private int polygonSides;
    private int currentStep;
    private int decimalPlaces;
    private String commandText;
    private PointF endPoint;
    private PointF anchorPoint3;
    /**
     * When positive, used as the length passed to Geometry.xOffset/yOffset, which rebuilds the
     * second point at that distance from the first.
     */
    private float snapAngle;
    private float pointRadius;
    private float[] dragOffset;
    private float textSize;
    private boolean scaleText;

    /**
     * Points of the shape in progress, with index 0 first. The polygon code writes up to index
     * polygonSides, so both arrays need at least polygonSides + 1 entries; a shorter array throws,
     * and the handlers turn that into a tool switch.
     */
    private float[] pointXs;
    private float[] pointYs;
    private float jointRadius;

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
                result = snapToAngle(X / zoom + viewport.left, Y / zoom + viewport.top, pointXs[np - 1], pointYs[np - 1]);
                saX = result[0];
                saY = result[1];
                pointXs[np] = saX;
                pointYs[np] = saY;
            } else {
                pointXs[np] = X / zoom + viewport.left;
                pointYs[np] = Y / zoom + viewport.top;
            }
            // Rebuilds the second corner from the first, using the angle between them and
            // snapAngle as the length, so the corner sits at that fixed distance.
            if (snapAngle > 0) // Fixed distance from the first point
            {
                float snapAngleRad = Geometry.angleDegrees(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.xOffset(snapAngle, snapAngleRad);
                pointYs[1] = pointYs[0] + Geometry.yOffset(snapAngle, snapAngleRad);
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
                history.add(new EditAction(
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
            // selectTool(errorMessageId) and is not passed on to the caller.
            selectTool(errorMessageId);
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
            if (snapAngle > 0) // Fixed distance from the first point
            {
                float snapAngleRad = Geometry.angleDegrees(pointXs[0], pointYs[0], result[0], result[1]);
                result[0] = pointXs[0] + Geometry.xOffset(snapAngle, snapAngleRad);
                result[1] = pointYs[0] + Geometry.yOffset(snapAngle, snapAngleRad);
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
            selectTool(errorMessageId);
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
                result = snapToAngle(X / zoom + viewport.left, Y / zoom + viewport.top, pointXs[np - 1], pointYs[np - 1]);
                pointXs[np] = result[0];
                pointYs[np] = result[1];
            } else {
                pointXs[np] = X / zoom + viewport.left;
                pointYs[np] = Y / zoom + viewport.top;
            }
            if (snapAngle > 0) // Fixed distance from the first point
            {
                float snapAngleRad = Geometry.angleDegrees(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.xOffset(snapAngle, snapAngleRad);
                pointYs[1] = pointYs[0] + Geometry.yOffset(snapAngle, snapAngleRad);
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
            selectTool(errorMessageId);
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
                result = snapToAngle(X / zoom + viewport.left, Y / zoom + viewport.top, pointXs[np - 1], pointYs[np - 1]);
                pointXs[np] = result[0];
                pointYs[np] = result[1];

            } else {
                pointXs[np] = X / zoom + viewport.left;
                pointYs[np] = Y / zoom + viewport.top;
            }
            if (snapAngle > 0) // Fixed distance from the first point
            {
                float snapAngleRad = Geometry.angleDegrees(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.xOffset(snapAngle, snapAngleRad);
                pointYs[1] = pointYs[0] + Geometry.yOffset(snapAngle, snapAngleRad);
            }

            // The second point pushes mode past POLYGON_VERT2, which finishes the polygon.
            mode = mode + 1;
            if (mode > POLYGON_VERT2) {
                // addPolygon receives the second point; the shape is assumed to be last in
                // drawing, since the EditAction below uses the final index.
                addPolygon(pointXs[1], pointYs[1]);
                history.add(new EditAction(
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
            selectTool(errorMessageId);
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
            prefs = context.getSharedPreferences("DRAWING_SETTINGS", 0);
            prefsEditor = prefs.edit();
        }
        // Any negative tab loads every block below. -1 also sets the current layer to 0 and writes
        // CURRENT_COLOR = 0, and commit() writes it at once.
        if (prefTab < 0) {
            errorMsgId = prefs.getInt("HANDLE_SIZE", 5);
            defaultMsgId = prefs.getInt("TOUCH_TOLERANCE", 30);
            if (prefTab == -1) {
                layers.currentLayer = 0;
                prefsEditor.putInt("CURRENT_COLOR", 0);
                prefsEditor.commit();
            }
            dragOffset = Prefs.getDrawingPointOffset(context);
            dragging = Prefs.isDisplay00Icon(context);
            pointRadius = Prefs.getPointSize(context);
        }
        // Each block runs for its own tab id or for any negative id. For example, prefTab 0 loads
        // only the snaps, while -2 loads everything without resetting the layer.
        if (prefTab == 11 || prefTab < 0) // Grid
        {
            gridCells[11][1] = prefs.getInt("DISPLAY_GRID", 1);
            gridSize = prefs.getFloat("GRID_DENSITY", 20);
        }
        if (prefTab == 0 || prefTab < 0) // Snaps
        {
            gridCells[0][1] = prefs.getInt("SNAP", 0);
            // The SNAP_TOLERANCE value, default 50, is stored in currentColor.
            currentColor = prefs.getInt("SNAP_TOLERANCE", 50);
            gridCells[1][1] = prefs.getInt("SNAP_INT", 1);
            gridCells[2][1] = prefs.getInt("SNAP_END", 1);
            gridCells[3][1] = prefs.getInt("SNAP_MID", 0);
            gridCells[4][1] = prefs.getInt("SNAP_PERP", 0);
            gridCells[5][1] = prefs.getInt("SNAP_QUAD", 0);
            gridCells[6][1] = prefs.getInt("SNAP_POINT", 0);
            gridCells[7][1] = prefs.getInt("SNAP_NEAR", 0);
            gridCells[8][1] = prefs.getInt("SNAP_TAN", 0);
            gridCells[9][1] = prefs.getInt("SNAP_CENTER", 0);
            gridCells[10][1] = prefs.getInt("SNAP_GRID", 0);
        }
        if (prefTab == 12 || prefTab < 0) // Ortho and iso modes
        {
            gridCells[12][1] = prefs.getInt("ORTHO", 0);
            gridCells[13][1] = prefs.getInt("ORTHO_45", 0);
            gridCells[14][1] = prefs.getInt("ISO", 0);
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
        history.add(new EditAction(
                Objects.requireNonNull(history),
                sn,
                currentShape.text,
                currentShape.textSize));

        currentShape.text = text;
        currentShape.textSize = sz;
    }
}
