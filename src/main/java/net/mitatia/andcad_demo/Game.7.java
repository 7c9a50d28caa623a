/*
 * A SurfaceView for an interactive drawing editor that turns taps and drags into shape vertices.
 * Each tool method converts screen coordinates to world coordinates. It then tries snapPoint
 * against existing geometry, falls back to snapToAngle relative to the previous vertex, and can
 * force a fixed offset from snapAngle; the result goes into the last slot of the parallel
 * pointXs/pointYs arrays. The add methods commit a vertex into pendingShape and advance the mode
 * field, while the update and move methods only reposition the last vertex during a drag. Any
 * exception inside a tool step ends in selectTool(errorMessageId).
 */
package net.mitatia.andcad_demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import java.util.ArrayList;
import net.mitatia.math.Geometry;
import net.mitatia.math.Measures;

/**
 * Implements SurfaceHolder.Callback and registers itself on its own holder in initView, so the
 * surface lifecycle calls arrive on this view.
 */
public class Game extends SurfaceView implements SurfaceHolder.Callback {
    public SurfaceHolder holder;
    protected DrawThread renderThread;
    public DrawStyles paints;
    private Paint paint;
    Bitmap background;
    String backgroundName;
    Context context;
    protected float viewWidth; // - current view
    protected float viewHeight; // - current view
    Drawing drawing;
    UndoHistory history;
    /**
     * The step or tool the touch methods branch on; the arc tool toggles it between
     * MODE_POLY_ARC_2 and MODE_POLY_ARC_3, and the rectangle tool derives a corner index from it.
     */
    public int mode, mode2;
    public LayerTable layers;
    public String lastCommand;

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
    private MultiTouchCompat gestureState;
    private PointF dragStart;
    private float[] anchorPoint;
    private String commandText;
    private TextView distanceLabel;
    protected boolean toolLocked;
    /**
     * Filled by initView with pairs of a drawable resource id and a 0 or 1 value.
     */
    public int[][] gridCells;
    /**
     * Parallel with pointYs and arcFlags; the last index is always the vertex currently being
     * placed or dragged, and earlier slots hold committed vertices of the current tool.
     */
    private float[] pointXs;
    private float[] pointYs;
    /**
     * Kept the same length as pointXs/pointYs; when a zero-bulge middle point is dropped, all
     * three arrays are shortened together.
     */
    private int[] arcFlags;
    private Bitmap buttonBitmap;
    private Bitmap buttonBitmapCm;
    private int activePointer;
    /**
     * World coordinates are screen coordinates divided by zoom plus the viewport origin; with zoom
     * 2 and viewport.left 50, a tap at screen x 200 maps to world x 150.
     */
    float zoom;
    Rect viewport;
    /**
     * Multiplies world distances only for the status-bar readouts; the stored coordinates stay in
     * world units.
     */
    float unitScale;
    private Bitmap backBuffer;
    private Shape pendingShape;
    private boolean isDrawing;
    /**
     * When positive, passed with the current direction to Geometry.xOffset/yOffset to fix where
     * the new vertex lands relative to its reference vertex. Most tool methods reset it to 0 once
     * a vertex is committed.
     */
    private float snapAngle;
    private int currentStep;
    /**
     * Passed to selectTool whenever a tool step throws, so any failure in the vertex pipeline
     * switches to this tool.
     */
    public int errorMessageId;
    private String pendingCommand;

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
                float[] snappedAngle = snapToAngle((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[i - 1], pointYs[i - 1]);
                pointXs[i] = snappedAngle[0];
                pointYs[i] = snappedAngle[1];
            } else {
                // With no snap and no previous vertex, the raw world position is used.
                pointXs[i] = (screenX / zoom) + viewport.left;
                pointYs[i] = (screenY / zoom) + viewport.top;
            }
            // Applied after snapping, so a positive snapAngle overrides any snapped position and
            // keeps only the direction from the previous vertex.
            if (snapAngle > 0) {
                float angle = Geometry.angleDegrees(pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]);
                pointXs[i] = pointXs[i - 1] + Geometry.xOffset(snapAngle, angle);
                pointYs[i] = pointYs[i - 1] + Geometry.yOffset(snapAngle, angle);
            }
            if (i > 0) {
                // The displayed length is in display units; a segment from (0,0) to (3,4) with
                // unitScale 2 reads 10.00.
                float length = Geometry.distance(pointXs[i], pointYs[i], pointXs[i - 1], pointYs[i - 1]) * unitScale;
                showStatus(context.getString(R.string.SB_POLY_LINE_DIST) + " "
                        + Measures.formatTwoDecimals(length));
            }
        } catch (Exception ex) {
            selectTool(errorMessageId);
        }
    }

    private void initView() {
        // set view properties
        toolLocked = false;
        // Each row pairs a toolbar drawable with a 0 or 1 value; row order is the index gridCells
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
        gridCells = array;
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
     * the previous vertex. If a fixed value is set in snapAngle, the vertex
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
                float[] snappedAngle = snapToAngle((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[i - 1], pointYs[i - 1]);
                pointXs[i] = snappedAngle[0];
                pointYs[i] = snappedAngle[1];
            } else {
                pointXs[i] = (screenX / zoom) + viewport.left;
                pointYs[i] = (screenY / zoom) + viewport.top;
            }
            if (snapAngle > 0) {
                float angle = Geometry.angleDegrees(pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]);
                pointXs[i] = pointXs[i - 1] + Geometry.xOffset(snapAngle, angle);
                pointYs[i] = pointYs[i - 1] + Geometry.yOffset(snapAngle, angle);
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
            snapAngle = 0;
            commandText = "";
            isDrawing = false;
        } catch (Exception ex) {
            selectTool(errorMessageId);
        }
    }

    /** Builds the input button bitmaps for the current orientation. */
    private void createButtonBitmaps() {
        // Both bitmaps cover the whole view, so they must be rebuilt whenever viewWidth/viewHeight
        // change.
        buttonBitmap = Bitmap.createBitmap((int) viewWidth, (int) viewHeight, Bitmap.Config.ARGB_8888);
        this.buttonBitmapCm = Bitmap.createBitmap(buttonBitmap);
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
                float[] snappedAngle = snapToAngle((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[i - 1], pointYs[i - 1]);
                pointXs[i] = snappedAngle[0];
                pointYs[i] = snappedAngle[1];
            } else {
                pointXs[i] = (screenX / zoom) + viewport.left;
                pointYs[i] = (screenY / zoom) + viewport.top;
            }
            if (snapAngle > 0) {
                // The reference is i - 2, the vertex before the arc's middle point, so a fixed
                // offset is measured from the arc's start rather than from its middle.
                float angle = Geometry.angleDegrees(pointXs[i - 2], pointYs[i - 2], pointXs[i], pointYs[i]);
                pointXs[i] = pointXs[i - 2] + Geometry.xOffset(snapAngle, angle);
                pointYs[i] = pointYs[i - 2] + Geometry.yOffset(snapAngle, angle);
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
            selectTool(errorMessageId);
        }
    }

    /** Shows the name of the current layer in that layer's color. */
    final void updateStatusView() {
        // Reads the current layer's name and colour each call; call it again after the current
        // layer or its colour changes.
        distanceLabel.setText(layers.getLayerName(layers.currentLayer));
        distanceLabel.setTextColor(paints.getColor2(layers.getLayerColor(layers.currentLayer)));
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
                float[] snappedAngle = snapToAngle((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[i - 1], pointYs[i - 1]);
                pointXs[i] = snappedAngle[0];
                pointYs[i] = snappedAngle[1];
            } else {
                pointXs[i] = (screenX / zoom) + viewport.left;
                pointYs[i] = (screenY / zoom) + viewport.top;
            }
            if (snapAngle > 0) {
                // As in the preview, a fixed offset is measured from two vertices back, the start
                // of the arc.
                float angle = Geometry.angleDegrees(pointXs[i - 2], pointYs[i - 2], pointXs[i], pointYs[i]);
                pointXs[i] = pointXs[i - 2] + Geometry.xOffset(snapAngle, angle);
                pointYs[i] = pointYs[i - 2] + Geometry.yOffset(snapAngle, angle);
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
                    arcFlags[i - 1] = arcFlags[i];
                    // Each array is rebuilt through Measures.copyFloats/copyInts with length one
                    // less, dropping what is now a duplicate trailing slot.
                    pointXs = Measures.copyFloats(pointXs, pointXs.length - 1);
                    pointYs = Measures.copyFloats(pointYs, pointYs.length - 1);
                    arcFlags = Measures.copyInts(arcFlags, arcFlags.length - 1);
                }
                // The status prompt and snapAngle reset happen only when an arc was completed;
                // earlier points leave snapAngle in place.
                showStatus(context.getString(R.string.SB_POLY_ARC1_2));
                snapAngle = 0;
            }
            // The typed command text is cleared after every tap, whether or not an arc was
            // completed.
            commandText = "";
        } catch (Exception ex) {
            selectTool(errorMessageId);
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
                float[] snappedAngle = snapToAngle((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[i - 1], pointYs[i - 1]);
                pointXs[i] = snappedAngle[0];
                pointYs[i] = snappedAngle[1];
            } else {
                pointXs[i] = (screenX / zoom) + viewport.left;
                pointYs[i] = (screenY / zoom) + viewport.top;
            }
            if (snapAngle > 0) {
                // Unlike the curve tools, the fixed offset is measured from the immediately
                // previous vertex.
                float angle = Geometry.angleDegrees(pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]);
                pointXs[i] = pointXs[i - 1] + Geometry.xOffset(snapAngle, angle);
                pointYs[i] = pointYs[i - 1] + Geometry.yOffset(snapAngle, angle);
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
            selectTool(errorMessageId);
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
            // If no shape qualifies and there is no background, this inverted rectangle is what
            // gets returned.
            RectF result = new RectF(1E06F, 1E06F, -1E06F, -1E06F);
            Shape shape;
            RectF bounds;
            for (int i = 0; i < size; i++) {
                shape = drawing.getShape(i);
                // Selected shapes and shapes on hidden or erased layers do not affect the bounds.
                if (!shape.selected && layers.isLayerVisible(shape.order)
                        && !layers.isLayerErased(shape.order)) {
                    // Type 6 shapes are enclosed by a box around their first point, padded by the
                    // back buffer's full width and height on every side.
                    if (shape.shapeType == 6) {
                        if (shape.xs[0] - backBuffer.getWidth() < result.left)
                            result.left = shape.xs[0] - backBuffer.getWidth();
                        if (shape.xs[0] + backBuffer.getWidth() > result.right)
                            result.right = shape.xs[0] + backBuffer.getWidth();
                        if (shape.ys[0] - backBuffer.getHeight() < result.top)
                            result.top = shape.ys[0] - backBuffer.getHeight();
                        if (shape.ys[0] + backBuffer.getHeight() > result.bottom)
                            result.bottom = shape.ys[0] + backBuffer.getHeight();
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
            return result;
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
                float[] snappedAngle = snapToAngle((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[i - 1], pointYs[i - 1]);
                pointXs[i] = snappedAngle[0];
                pointYs[i] = snappedAngle[1];
            } else {
                pointXs[i] = (screenX / zoom) + viewport.left;
                pointYs[i] = (screenY / zoom) + viewport.top;
            }
            if (snapAngle > 0) {
                float angle = Geometry.angleDegrees(pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]);
                pointXs[i] = pointXs[i - 1] + Geometry.xOffset(snapAngle, angle);
                pointYs[i] = pointYs[i - 1] + Geometry.yOffset(snapAngle, angle);
                // Unlike the polyline tool, the fixed offset and command text are reset only when
                // a fixed offset was used.
                snapAngle = 0;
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
                    arcFlags[i - 1] = arcFlags[i];
                    pointXs = Measures.copyFloats(pointXs, pointXs.length - 1);
                    pointYs = Measures.copyFloats(pointYs, pointYs.length - 1);
                    arcFlags = Measures.copyInts(arcFlags, arcFlags.length - 1);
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
            selectTool(errorMessageId);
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
            history.push(history.new EditAction(drawing.shapes.size() - 1));
            // Pending state is cleared after each point, so the next tap places an independent
            // point shape.
            clearPending();
            showStatus(context.getString(R.string.SB_POINT_1));
            commandText = "";
        } catch (Exception ex) {
            selectTool(errorMessageId);
        }
    }

    /**
     * Clear the selection and, when one of the modes 100 to 109 is
     * active, return to the select tool.
     */
    private void resetSelection() {
        Drawing targetDrawing = drawing;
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
                float[] snappedAngle = snapToAngle((screenX / zoom) + viewport.left, (screenY / zoom) + viewport.top, pointXs[i - 1], pointYs[i - 1]);
                pointXs[i] = snappedAngle[0];
                pointYs[i] = snappedAngle[1];
            } else {
                pointXs[i] = (screenX / zoom) + viewport.left;
                pointYs[i] = (screenY / zoom) + viewport.top;
            }
            if (snapAngle > 0) {
                // A fixed offset always recomputes slot 1 from slot 0, which sets the rectangle's
                // diagonal.
                float angle = Geometry.angleDegrees(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.xOffset(snapAngle, angle);
                pointYs[1] = pointYs[0] + Geometry.yOffset(snapAngle, angle);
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
            // Any failure while placing a corner ends in selectTool(errorMessageId).
            selectTool(errorMessageId);
        }
    }
}
