/*
 * Handles touch input for a CAD drawing surface. A single handler reads each MotionEvent and,
 * depending on the integer mode field, either pans or pinch-zooms the view, types on an on-screen
 * keypad bitmap, or feeds snapped world coordinates to shape-building helpers. Screen points are
 * shifted by dragOffset and then mapped to world units with x / zoom + viewport.left, a conversion
 * every drawing branch shares. Mode works as a state machine: down events usually start or extend
 * pointXs/pointYs, move events update previews, and up events commit. Most branches that throw
 * fall back to selectTool(errorMessageId).
 */
package net.mitatia.andcad_demo;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;
import java.util.Objects;
import net.mitatia.math.Geometry;
import net.mitatia.math.Measures;

public class Game extends SurfaceView implements SurfaceHolder.Callback {
    public SurfaceHolder holder;
    protected float viewWidth;
    protected float viewHeight;
    private Paint paint;
    private Bitmap backBuffer;
    /**
     * mode selects which branch of onTouchEvent runs, and many branches change it for the next
     * event. mode2 is passed to selectTool after a mode-5 shape is committed.
     */
    public int mode, mode2;
    private boolean isDrawing;
    /**
     * Set on each down event inside the keypad bitmap. It is true when the touched pixel maps to
     * no key code, which sends the rest of the gesture to the drawing handlers instead of the
     * keypad.
     */
    private boolean blankTap;
    /**
     * Cleared at the end of every up event handled on the drawing path.
     */
    private float[] anchorPoint;
    Point origin;
    float unitScale;
    /**
     * Pinch baseline. Index 0 holds the zoom and index 1 the finger distance at the moment the
     * second finger came down.
     */
    private float[] anchorPoint2;
    /**
     * Screen pixels per world unit. A screen x maps to world x / zoom + viewport.left.
     */
    float zoom;
    /**
     * When true, the LP key appends (anchorX, anchorY) as a point and advances mode by one.
     */
    private boolean anchorSet;
    private float anchorX;
    private float anchorY;
    public LayerTable layers;
    /**
     * When true, touches that land on a keyed pixel of buttonBitmapCm go to the keypad instead of
     * the drawing tools.
     */
    private boolean drawn;
    /**
     * Keypad image whose pixel colours are turned into key codes by ColorCodes.colorToCode. Hits
     * are tested against raw touch coordinates, so the image starts at the view's top-left corner.
     */
    private Bitmap buttonBitmapCm;
    private int errorMsgId;
    /**
     * Typed keypad input. It is null until the first key, shortened by BK, and parsed when GO is
     * pressed.
     */
    private String commandText;
    private int backgroundColor;
    private SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Context context;
    /**
     * Compared with drawable resource ids to choose pan-zoom or distance behaviour in mode 1, and
     * passed to selectTool whenever a branch throws.
     */
    public int errorMessageId;
    private String lastCommand;
    ShapeCollection drawing;
    /** The shape being created */
    private Shape pendingShape;
    public int[][] gridCells;
    /**
     * When above zero, a snapped point keeps only its direction from a reference point. Its
     * position becomes that reference plus the offsets Geometry.xOffset and yOffset give for
     * snapAngle and that direction.
     */
    private float snapAngle;
    /**
     * Points of the command in progress, in world units. Their length picks the reference point in
     * modes 322 to 325.
     */
    private float[] pointXs;
    private float[] pointYs;

    private int[] arcFlags;

    /**
     * Added to every raw touch coordinate before use, and subtracted again for keypad hit tests
     * and selection lookups.
     */
    private float[] dragOffset;
    /**
     * In select mode this is the pick limit: a grab counts only when the hit's third value divided
     * by zoom is no more than this.
     */
    private int defaultMsgId;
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
    UndoHistory history;
    /**
     * Reset to 0 on every press in mode 102.
     */
    private int copyCount;
    private int activePointer;
    /** Currently displayed viewport */
    Rect viewport;
    public float gridSize;
    /**
     * Screen midpoint of the two fingers at the start of a pinch.
     */
    private PointF anchorPoint3;
    public String text;
    public int state;
    public Controller controller;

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
        if (action == MotionEvent.ACTION_DOWN && mode == 1 && errorMessageId == R.drawable.tool_pan_zoom) {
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
                selectTool(errorMessageId);
            }
        } else if (action == MotionEvent.ACTION_UP && mode == 3) {
            // panView commits the pan at the lift point. Its flag is true here and false when a
            // second finger interrupts the pan.
            panView(x, y, true);
            mode = 1;
        } else if ((MultiTouchCompat.ACTION_MASK & action) == MultiTouchCompat.ACTION_POINTER_DOWN && mode == 3) {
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
                selectTool(errorMessageId);
            }
        } else if (mode == 8 && (MultiTouchCompat.ACTION_MASK & action) == MultiTouchCompat.ACTION_POINTER_UP) {
            float x0 = MultiTouchCompat.getX(event, 0);
            float y0 = MultiTouchCompat.getY(event, 0);
            float x1 = MultiTouchCompat.getX(event, 1);
            float y1 = MultiTouchCompat.getY(event, 1);
            try {
                // The old origin and zoom are recorded before anything changes, so the history
                // entry holds the pre-pinch view.
                history.record(new EditAction(Objects.requireNonNull(history), origin.x, origin.y, zoom));
                // This recomputes from the lift positions rather than reusing the last move, so
                // the final spread decides the zoom.
                float ratio = Geometry.distance(x0, y0, x1, y1) / anchorPoint2[1];
                zoom = anchorPoint2[0] * ratio;
                origin.x = (int) (dragStart.x - (anchorPoint3.x / anchorPoint2[0]) / ratio);
                origin.y = (int) (dragStart.y - (anchorPoint3.y / anchorPoint2[0]) / ratio);
                viewport = new Rect(origin.x, origin.y, (int) (origin.x + viewWidth), (int) (origin.y + viewHeight));
            } catch (Exception shapeDbError) {
                selectTool(errorMessageId);
            }
            // Mode 9 ignores the remaining finger until it lifts, so it cannot start a pan or a
            // tool action.
            mode = 9;
        } else if (action == MotionEvent.ACTION_UP && mode == 9) {
            // Only the final lift returns to idle mode 1.
            mode = 1;
        } else {
            // A press on the on-screen keypad bitmap decides whether this gesture is a key press
            if (action == MotionEvent.ACTION_DOWN && drawn && (int) (x - dragOffset[0]) >= 0 && (int) (x - dragOffset[0]) <= buttonBitmapCm.getWidth() && (int) (y - dragOffset[1]) >= 0 && (int) (y - dragOffset[1]) <= buttonBitmapCm.getHeight()) {
                // The press counts as a key only when colorToCode yields a code for that pixel.
                // blankTap keeps its value until the next press inside the bitmap, so it also
                // decides where the following move and up events go.
                if (ColorCodes.colorToCode(buttonBitmapCm.getPixel((int) (x - dragOffset[0]), (int) (y - dragOffset[1]))) != "")
                    blankTap = false;
                else
                    blankTap = true;
            }
            // The key fires on release and uses the pixel under the lifting finger, which can
            // differ from the pixel that was pressed.
            if (drawn && !blankTap && action == MotionEvent.ACTION_UP) {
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
            } else if (!drawn || drawn && blankTap) {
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
                            if (snapAngle > 0) {
                                // The angle snap keeps the direction from pointXs[0] and replaces
                                // the position with offsets built from snapAngle and that
                                // direction.
                                float originalAngle = Geometry.angleDegrees(pointXs[0], pointYs[0], snapped[0], snapped[1]);
                                snapped[0] = pointXs[0] + Geometry.xOffset(snapAngle, originalAngle);
                                snapped[1] = pointYs[0] + Geometry.yOffset(snapAngle, originalAngle);
                            }
                            // All snapping is finished before beginPress, which receives world
                            // coordinates.
                            beginPress(snapped[0], snapped[1]);
                        } catch (Exception shapeDbError) {
                            selectTool(errorMessageId);
                        }
                    } else if (mode == 307 || mode == 308) {
                        try {
                            int idx = mode - 307;
                            float[] snapped = idx > 0 ? snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, pointXs[idx - 1], pointYs[idx - 1]) : snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, -9999999f, -9999999f);
                            if (snapped == null)
                                snapped = new float[]{x / zoom + viewport.left, y / zoom + viewport.top};
                            if (snapAngle > 0) {
                                float originalAngle = Geometry.angleDegrees(pointXs[0], pointYs[0], snapped[0], snapped[1]);
                                snapped[0] = pointXs[0] + Geometry.xOffset(snapAngle, originalAngle);
                                snapped[1] = pointYs[0] + Geometry.yOffset(snapAngle, originalAngle);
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
                            selectTool(errorMessageId);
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
                            selectTool(errorMessageId);
                        }
                    } else if (mode == 311 || mode == 312) {
                        try {
                            int idx = mode - 311;
                            float[] snapped = idx > 0 ? snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, pointXs[idx - 1], pointYs[idx - 1]) : snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, -9999999f, -9999999f);
                            if (snapped == null)
                                snapped = new float[]{x / zoom + viewport.left, y / zoom + viewport.top};
                            if (snapAngle > 0) {
                                float originalAngle = Geometry.angleDegrees(pointXs[0], pointYs[0], snapped[0], snapped[1]);
                                snapped[0] = pointXs[0] + Geometry.xOffset(snapAngle, originalAngle);
                                snapped[1] = pointYs[0] + Geometry.yOffset(snapAngle, originalAngle);
                            }
                            beginPress(snapped[0], snapped[1]);
                            if (mode == 312) {
                                // At 312, the midpoint of the first two points is appended. For
                                // example, (0,0) and (4,2) give (2,1).
                                appendPoint((pointXs[0] + pointXs[1]) * 0.5f, (pointYs[0] + pointYs[1]) * 0.5f, 7);
                            }
                        } catch (Exception shapeDbError) {
                            selectTool(errorMessageId);
                        }
                    } else if (mode == 313 || mode == 314 || mode == 315) {
                        try {
                            // idx runs 0 to 2 across modes 313 to 315, and the snap reference is
                            // the previous point.
                            int idx = mode - 313;
                            float[] snapped = idx > 0 ? snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, pointXs[idx - 1], pointYs[idx - 1]) : snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, -9999999f, -9999999f);
                            if (snapped == null)
                                snapped = new float[]{x / zoom + viewport.left, y / zoom + viewport.top};
                            if (snapAngle > 0) {
                                float originalAngle = Geometry.angleDegrees(pointXs[0], pointYs[0], snapped[0], snapped[1]);
                                snapped[0] = pointXs[0] + Geometry.xOffset(snapAngle, originalAngle);
                                snapped[1] = pointYs[0] + Geometry.yOffset(snapAngle, originalAngle);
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
                            selectTool(errorMessageId);
                        }
                    } else if (mode == 316) {
                        try {
                            float[] snapped = snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, -9999999f, -9999999f);
                            if (snapped != null)
                                appendPoint(snapped[0], snapped[1], 7);
                            else
                                appendPoint(x / zoom + viewport.left, y / zoom + viewport.top, 7);
                        } catch (Exception shapeDbError) {
                            selectTool(errorMessageId);
                        }
                    } else if (mode == 317 || mode == 318) {
                        // Polygon and polystar presses pass screen coordinates; the helpers do
                        // their own conversion.
                        beginPolygon(x, y);
                    } else if (mode == 319 || mode == 320 || mode == 321) {
                        startPolystar(x, y);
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
                            if (snapAngle > 0) {
                                // In polyline mode the angle snap is measured from the last point,
                                // not from pointXs[0].
                                float originalAngle = Geometry.angleDegrees(pointXs[idx], pointYs[idx], snapped[0], snapped[1]);
                                snapped[0] = pointXs[idx] + Geometry.xOffset(snapAngle, originalAngle);
                                snapped[1] = pointYs[idx] + Geometry.yOffset(snapAngle, originalAngle);
                            }
                            beginPress(snapped[0], snapped[1]);
                            // Marks a polyline as started.
                            isDrawing = true;
                        } catch (Exception shapeDbError) {
                            selectTool(errorMessageId);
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
                            if (snapAngle > 0) {
                                // The angle snap here runs from the duplicated point to the new
                                // one and rewrites the new one in place.
                                float originalAngle = Geometry.angleDegrees(pointXs[idx - 1], pointYs[idx - 1], pointXs[idx], pointYs[idx]);
                                pointXs[idx] = pointXs[idx - 1] + Geometry.xOffset(snapAngle, originalAngle);
                                pointYs[idx] = pointYs[idx - 1] + Geometry.yOffset(snapAngle, originalAngle);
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
                            selectTool(errorMessageId);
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
                            if (snapAngle > 0) {
                                float originalAngle = Geometry.angleDegrees(pointXs[idx], pointYs[idx], snapped[0], snapped[1]);
                                snapped[0] = pointXs[idx] + Geometry.xOffset(snapAngle, originalAngle);
                                snapped[1] = pointYs[idx] + Geometry.yOffset(snapAngle, originalAngle);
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
                            selectTool(errorMessageId);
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
                            selectTool(errorMessageId);
                        }
                    } else if (mode == 1 && errorMessageId == R.drawable.tool_distance) {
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
                            if (snapAngle > 0) {
                                // In these modes the angle snap is measured from the last point in
                                // pointXs.
                                float originalAngle = Geometry.angleDegrees(pointXs[pointXs.length - 1], pointYs[pointYs.length - 1], snapped[0], snapped[1]);
                                snapped[0] = pointXs[pointXs.length - 1] + Geometry.xOffset(snapAngle, originalAngle);
                                snapped[1] = pointYs[pointYs.length - 1] + Geometry.yOffset(snapAngle, originalAngle);
                            }
                            beginPress(snapped[0], snapped[1]);
                        } catch (Exception shapeDbError) {
                            selectTool(errorMessageId);
                        }
                    } else if (mode == 104 || mode == 105 || mode == 107 || mode == 108) {
                        try {
                            float[] snapped = snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, -9999999f, -9999999f);
                            if (snapped != null)
                                appendPoint(snapped[0], snapped[1], 7);
                            else
                                appendPoint(x / zoom + viewport.left, y / zoom + viewport.top, 7);
                        } catch (Exception shapeDbError) {
                            selectTool(errorMessageId);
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
                            // that value divided by zoom is at most defaultMsgId, and then both
                            // the screen press and the world hit are kept.
                            if (hit != null && hit[2] / zoom <= defaultMsgId) {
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
                            selectTool(errorMessageId);
                        }
                    } else if (mode == 329 || mode == 330 || mode == 331) {
                        try {
                            float[] snapped = snapPoint(x / zoom + viewport.left, y / zoom + viewport.top, -9999999f, -9999999f);
                            if (snapped != null)
                                appendPoint(snapped[0], snapped[1], 7);
                            else
                                appendPoint(x / zoom + viewport.left, y / zoom + viewport.top, 7);
                        } catch (Exception shapeDbError) {
                            selectTool(errorMessageId);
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
                            selectTool(errorMessageId);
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
                        handleRect2PClick(x, y);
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
                        // is added, its index is recorded for undo, the tool in mode2 is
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
                        selectTool(mode2);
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
}
