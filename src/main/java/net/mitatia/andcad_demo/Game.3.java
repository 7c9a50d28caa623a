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
package net.mitatia.andcad_demo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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
 * The view is also its own SurfaceHolder.Callback; the fields below are shared by the drawing and
 * touch-handling methods.
 */
public class Game extends SurfaceView implements SurfaceHolder.Callback {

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
    private static final int SHAPE_ANGLE = 10;

    /**
     * Tags that addShapeHandles attaches to handles: ACTION_POINT for end and vertex points,
     * ACTION_MIDPOINT for freehand segment midpoints, and ACTION_CENTER for a line's midpoint and
     * for the single anchor of centred shapes.
     */
    private static final int ACTION_MIDPOINT = 4;
    private static final int ACTION_POINT = 5;
    private static final int ACTION_CENTER = 12;

    /**
     * Shape list scanned by findNearest, in index order.
     */
    ShapeCollection drawing;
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
    private int currentStep;
    private boolean scaleText; //keeps dimension text scaled with the zoom
    private boolean autoBreak; //when set, dimensions are drawn as text only
    /**
     * Base size of dimension text, multiplied by zoom only when scaleText is set.
     */
    private float textSize;
    private float jointRadius; //radius of the dots at dimension joints, 0 for none
    /**
     * Rows 12, 13 and 14 in column 1 act as on/off flags (value 1) for the 90-, 45- and 30-degree
     * guide sets in shapeOrOrthoSnap.
     */
    public int[][] gridCells;
    public DrawStyles paints;
    public String label;
    /**
     * Passed to selectTool when updateDragOffset throws.
     */
    public int errorMessageId;
    public LayerTable layers;
    /**
     * Drawn centred at the anchor of every SHAPE_PICTURE shape.
     */
    private Bitmap backBuffer;
    /**
     * Stroke paint for lines, circles, arcs, paths and dimension lines; dots, joints and text use
     * layer styles from paints instead.
     */
    private Paint paint;
    /**
     * Model-space window; its left and top are subtracted from model coordinates before scaling.
     */
    Rect viewport;
    /**
     * Model-to-screen scale: screen = (model + display offset - viewport corner) * zoom.
     * updateDragOffset applies the inverse.
     */
    float zoom;
    /**
     * Model point where the current drag began; it must be set before updateDragOffset runs.
     */
    private PointF dragStart;
    /**
     * Model-space offset of the current touch from dragStart, written by updateDragOffset.
     */
    private PointF anchorPoint3;
    /**
     * Factor that turns model lengths into the units shown in dimension text.
     */
    float unitScale;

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
            surface.drawCircle(((drawShape.xs[0] + xDisplayOffset) - viewport.left) * zoom, ((drawShape.ys[0] + yDisplayOffset) - viewport.top) * zoom, pointRadius, paints.getLayerStyle(layers.getColor(drawShape.order)));
        } else if (drawShape.shapeType == SHAPE_FREEHAND) {
            // toPath already scales the geometry by zoom, so only the translation (offset -
            // viewport corner) still needs multiplying by zoom.
            Path thisPath = drawShape.toPath(zoom);
            thisPath.offset((xDisplayOffset + (-1 * (viewport.left)))  * zoom, (yDisplayOffset + (-1 * (viewport.top)))  * zoom);
            surface.drawPath(thisPath, paint);
        } else if (drawShape.shapeType == SHAPE_CIRCLE) {
            // Point 0 is the centre; the radius is chordLength() in model units, so it is scaled
            // by zoom.
            surface.drawCircle(((drawShape.xs[0] + xDisplayOffset) - viewport.left) * zoom, ((drawShape.ys[0] + yDisplayOffset) - viewport.top) * zoom, drawShape.chordLength() * zoom, paint);
        } else if (drawShape.shapeType == SHAPE_TEXT) {
            // Free text always scales with zoom, while dimension text scales only when scaleText
            // is set.
            surface.drawText(drawShape.text, ((drawShape.xs[0] + xDisplayOffset) - viewport.left) * zoom, ((drawShape.ys[0] + yDisplayOffset) - viewport.top) * zoom, paints.getTextStyle(layers.getColor(drawShape.order), drawShape.textSize * zoom, Paint.Align.CENTER));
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
            surface.drawBitmap(backBuffer, (drawShape.xs[0] + xDisplayOffset - viewport.left) * zoom - (backBuffer.getWidth() * 0.5f), (drawShape.ys[0] + yDisplayOffset - viewport.top) * zoom - (backBuffer.getHeight() * 0.5f), null);
        } else if (drawShape.shapeType == SHAPE_DIM) {
            //shift of the text away from the dimension line, when the text does not fit between its ends
            float lineAngle = 0;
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
                        surface.drawCircle(((drawShape.xs[0] + xDisplayOffset) - viewport.left)  * zoom , ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, jointRadius, paints.getLayerStyle(layers.getColor(drawShape.order)));
                        surface.drawCircle(((drawShape.xs[1] + xDisplayOffset) - viewport.left)  * zoom , ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, jointRadius, paints.getLayerStyle(layers.getColor(drawShape.order)));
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
                        lineAngle = minX - textRectangle.right - 10;
                        surface.drawLine(maxX, ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, minX - 10, ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, paint);
                    } else {
                        lineAngle = maxX - textRectangle.left + 10;
                        surface.drawLine(minX, ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, maxX + 10, ((drawShape.ys[2] + yDisplayOffset) - viewport.top)  * zoom, paint);
                    }
                } else {
                    // Unflipped: horizontal extension lines run from each point to x2, and the
                    // dimension line is vertical at x2.
                    surface.drawLine(((drawShape.xs[0] + xDisplayOffset) - viewport.left) * zoom, ((drawShape.ys[0] + yDisplayOffset) - viewport.top) * zoom, ((drawShape.xs[2] + xDisplayOffset) - viewport.left) * zoom, ((drawShape.ys[0] + yDisplayOffset) - viewport.top) * zoom, paint);
                    surface.drawLine(((drawShape.xs[1] + xDisplayOffset) - viewport.left) * zoom, ((drawShape.ys[1] + yDisplayOffset) - viewport.top) * zoom, ((drawShape.xs[2] + xDisplayOffset) - viewport.left) * zoom, ((drawShape.ys[1] + yDisplayOffset) - viewport.top) * zoom, paint);
                    if (jointRadius > 0) {
                        surface.drawCircle(((drawShape.xs[2] + xDisplayOffset) - viewport.left)  * zoom , ((drawShape.ys[0] + yDisplayOffset) - viewport.top)  * zoom, jointRadius, paints.getLayerStyle(layers.getColor(drawShape.order)));
                        surface.drawCircle(((drawShape.xs[2] + xDisplayOffset) - viewport.left)  * zoom , ((drawShape.ys[1] + yDisplayOffset) - viewport.top)  * zoom, jointRadius, paints.getLayerStyle(layers.getColor(drawShape.order)));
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
            surface.drawText(measureText, lineAngle + ((drawShape.xs[2] + xDisplayOffset) - viewport.left) * zoom, textOffsetY + ((((drawShape.ys[2] + yDisplayOffset) - viewport.top) * zoom) + markerSize), paints.getTextStyle(layers.getColor(drawShape.order), textSize, Paint.Align.CENTER));
        } else if (drawShape.shapeType == SHAPE_ANGLE) {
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

                // The text point lies inside the E–F bounding box, so the line is cut at the text
                // box. The top and bottom edges are tried first; if either misses, the left and
                // right edges are used.
                if (rectLeft > minY && rectLeft < maxY && rectTop > minX && rectTop < maxX) {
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
                    surface.drawCircle(pointEx, pointEy, jointRadius, paints.getLayerStyle(layers.getColor(drawShape.order)));
                    surface.drawCircle(pointFx, pointFy, jointRadius, paints.getLayerStyle(layers.getColor(drawShape.order)));
                }
            }
            // The baseline is lowered by 30% of the text size so the text sits roughly centred on
            // the text point.
            surface.drawText(measureText, (drawShape.xs[2] - viewport.left) * zoom, (drawShape.ys[2] - viewport.top) * zoom + 0.3f * textSize, paints.getTextStyle(layers.getColor(drawShape.order), textSize, Paint.Align.CENTER));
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
        } else if (drawShape.shapeType == SHAPE_DIM || drawShape.shapeType == SHAPE_ANGLE) {
            appendPoint(drawShape.xs[0], drawShape.ys[0], ACTION_POINT);
            appendPoint(drawShape.xs[1], drawShape.ys[1], ACTION_POINT);
            appendPoint(drawShape.xs[2], drawShape.ys[2], ACTION_POINT);
        }
    }

    //snaps (x, y) to the nearest enabled guide angle around the anchor (x2, y2)
    private float[] shapeOrOrthoSnap(float x, float y, float x2, float y2) {
        // When no guide set is on, the point is returned unchanged.
        float[] newPoint = new float[]{x,y};

        if (gridCells[12][1] == 1 || gridCells[13][1] == 1 || gridCells[14][1] == 1) {
            // magnetLength starts at 360, so any candidate within a full turn of the current angle
            // replaces it.
            float magnetLength = 360;
            float magnetAngle = 0;
            // This is the direction from the anchor to the point, which is the angle that gets
            // snapped.
            float dLineAngle = Geometry.angleDegrees(x2,y2,x, y);
            if (gridCells[12][1] == 1) {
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
            if (gridCells[13][1] == 1) {
                float[] ortho = new float[]{45,135,225,315};
                for (int i = 0; i < ortho.length; i++) {
                    if (Math.abs(ortho[i] - dLineAngle) < magnetLength) {
                        magnetLength = Math.abs(ortho[i] - dLineAngle);
                        magnetAngle = ortho[i];
                    }
                }
            }
            if (gridCells[14][1] == 1) {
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
        // selectTool(errorMessageId); anchorPoint3 then keeps its previous value.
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
            selectTool(errorMessageId);
        }
    }
}
