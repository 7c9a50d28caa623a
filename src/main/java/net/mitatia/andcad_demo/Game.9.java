/*
 * Renders one frame of a 2D drawing editor onto an Android Canvas, in this order: a fill colour,
 * an optional background image, a grid, an origin cross, the stored shapes, a preview of what the
 * current mode is building, point markers and an optional centred bitmap. Every drawing coordinate
 * reaches the screen through one mapping, (value - viewport edge) * zoom, so viewport, zoom and
 * unitScale must agree with the shape data. The preview branch is picked by mode alone and reads
 * the collected points from pointXs/pointYs, the selection from drawing and the style from layers.
 * Modes 5 and 7 place the pending shape's text or the backBuffer bitmap at its first point,
 * shifted by anchorPoint3 in screen pixels. Other code fills all these fields; drawScene only
 * assigns the paint field and edits Shape objects made for the preview.
 */
package net.mitatia.andcad_demo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import net.mitatia.math.Geometry;
import net.mitatia.math.Measures;

/**
 * SurfaceView that registers as its own SurfaceHolder.Callback; drawScene neither locks nor posts
 * the surface and only paints the Canvas it is handed.
 */
public class Game extends SurfaceView implements SurfaceHolder.Callback {

    /** Whether the origin marker is drawn. */
    private boolean dragging;
    /** The default background color. */
    private int backgroundColor;
    /** The array of x-coordinates used when drawing or manipulating shapes. */
    private float[] pointXs;
    /** The array of y-coordinates used when drawing or manipulating shapes. */
    private float[] pointYs;
    /** The paint color of each vertex marker. */
    private int[] arcFlags;
    /** The radius of the vertex markers. */
    private int markerRadius;
    /**
     * A single point stored as [x, y] in drawing coordinates; it is circled whenever it is
     * non-null and mode is not 1, so it needs at least two entries.
     */
    private float[] anchorPoint;
    /** The current drawing of shapes. */
    ShapeCollection drawing;
    /** The shape currently being added or manipulated. */
    private Shape pendingShape;
    /** Distinguish drawing mode */
    private boolean isDrawing;
    /** The name of the current background image, if any. */
    String backgroundName;
    /** The current background image, if any. */
    Bitmap background;
    /** The bitmap drawn centred over the view. */
    private Bitmap buttonBitmap;
    /** Whether the centred bitmap is shown. */
    private boolean drawn;
    /**
     * Surface width in pixels; it ends the vertical grid-line loop, sets the length of horizontal
     * grid lines and centres buttonBitmap.
     */
    protected float viewWidth;
    /** The number of sides used when drawing a polygon. */
    private int polygonSides;
    /** The dimension orientation (true: horizontal, false: vertical). */
    private boolean dimOrientation;
    /** Decimal places for displayed measurements. */
    private int decimalPlaces;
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
    /** Indicate whether a document is ready to display */
    protected boolean hasDocument;

    /** Settings table; entry [11][1] turns the grid on. */
    public int[][] gridCells;
    /** The currently selected drawing mode (tool). */
    public int mode;
    /** The drawing style/paint objects. */
    public DrawStyles paints;
    /** The size of a grid element. */
    public float gridSize;
    public String label;
    /**
     * Compared with R.drawable.tool_pan_zoom, together with mode2, when deciding whether the
     * pending shape preview is drawn.
     */
    public int errorMsgId;
    /** The previously selected tool. */
    public int mode2;
    /** The layers of the drawing. */
    public LayerTable layers;
    /** The bitmap previewed while placing a symbol. */
    private Bitmap backBuffer;

    /**
     * Scratch paint, reassigned for every stored or previewed shape just before drawShape runs;
     * the grid also leaves its paint here, so between frames it holds whatever the last branch
     * set.
     */
    private Paint paint;

    /** The visible area in drawing coordinates. */
    Rect viewport;
    /** The zoom factor used when drawing. */
    float zoom;
    /** Offset of the current drag. */
    private PointF anchorPoint3;
    /** Scales drawing coordinates to real-world units. */
    float unitScale;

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
                                .isLayerErasable("IMAGE")) ||
                                (layers.isNamedLayerVisible("CAMERA IMAGE") && !layers
                                        .isLayerErasable("CAMERA IMAGE")))) {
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
                if (this.gridCells[11][1] == 1) {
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
                if (dragging) {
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
                                this.mode == 325 || this.errorMsgId == R.drawable
                                .tool_pan_zoom &&
                                (this.mode2 == R.drawable.tool_poly_line || this.mode2 == R.drawable
                                        .tool_poly_arc1 ||
                                        this.mode2 == R.drawable.tool_poly_arc2))) {
                    // Reached when a pending shape exists and either mode is 322 to 325, or
                    // errorMsgId equals R.drawable.tool_pan_zoom while mode2 is
                    // R.drawable.tool_poly_line, tool_poly_arc1 or tool_poly_arc2; && binds
                    // tighter than ||, so that errorMsgId/mode2 pair forms one alternative beside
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
                    canvas.drawBitmap(this.backBuffer,
                            (this.pendingShape.xs[0] - this.viewport.left) * this.zoom - (this.backBuffer.getWidth() * 0.5f)
                                    + this.anchorPoint3.x,
                            (this.pendingShape.ys[0] - this.viewport.top) * this.zoom - (this.backBuffer.getHeight() * 0.5f)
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
                        // between them. Both tests are strict, so when the ends share an x or a y
                        // value, as on a level line, the label never counts as between and the
                        // else branch below handles it.
                        float leftX = Math.min(arcX0, arcX1);
                        float rightX = Math.max(arcX0, arcX1);
                        float leftY = Math.min(arcY0, arcY1);
                        float rightY = Math.max(arcY0, arcY1);
                        // The text lies between the ends of the dimension line: trim the line
                        // at the text box edges
                        if (centerX > leftX && centerX < rightX
                                && centerY > leftY && centerY < rightY) {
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
                    // Every collected point gets a marker coloured by its own arcFlags entry, so
                    // arcFlags needs at least as many entries as pointXs; the radius is in pixels.
                    // This is the only null check on pointXs, and earlier branches that read its
                    // length without one end the frame through the catch when it is null.
                    int lastpt = pointXs.length;
                    for (int i = 0; i < lastpt; i++)
                        canvas.drawCircle(
                                (pointXs[i] - this.viewport.left) * this.zoom,
                                (pointYs[i] - this.viewport.top) * this.zoom,
                                this.markerRadius,
                                this.paints.strokePaint(arcFlags[i], 2));
                }

                // The anchor point is circled with strokePaint(13, 2) except in mode 1.
                if (this.anchorPoint != null && this.mode != 1) {
                    canvas.drawCircle(
                            (anchorPoint[0] - this.viewport.left) * this.zoom,
                            (anchorPoint[1] - this.viewport.top) * this.zoom,
                            this.markerRadius, this.paints.strokePaint(
                                    13, 2));
                }

                // Draw the centred overlay bitmap
                if (this.drawn) {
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
}
