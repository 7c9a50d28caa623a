/*
 * A touch CAD surface that holds the drawing, its layers, the view transform and an undo history,
 * and exposes the commands a tool bar or dialog calls. Most commands read or change the shared
 * drawing.selection and drawing.shapes, record the change as an EditAction pushed onto history,
 * and report through showStatus with string resources. Two integers carry the interaction state:
 * errorMessageId holds the drawable id of the active tool and mode holds the numeric step within
 * it, and selectTool maps one to the other. While a polyline is built, pendingShape collects
 * vertices and pointXs, pointYs and arcFlags hold the picked points beside it until finishPolyline
 * commits the shape. Saving and DXF export can run on a separate thread named AndCADBackground
 * behind a modal progress dialog.
 */
package net.mitatia.andcad_demo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import net.mitatia.math.Geometry;
import net.mitatia.math.Measures;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Game extends SurfaceView implements SurfaceHolder.Callback {

    //DRAWING VARIABLES
    float zoom;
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
    ShapeCollection drawing;
    /**
     * Saved with zoom as the array {origin.x, origin.y, zoom}, the ints widened to float.
     */
    Point origin;
    protected float viewWidth;
    protected float viewHeight;

    Context context;
    private TextView distanceLabel;
    ProgressDialog progressDialog;

    //APPLICATION STATE VARIABLES
    public int mode;
    /**
     * Holds a R.drawable.tool_* id naming the active tool and is compared against those ids
     * throughout; setUnitScale sets it to -1, which matches no tool.
     */
    public int errorMessageId;
    public float gridSize;
    public int[][] indexTable;
    /**
     * A raw list changed only through the synchronized addListener and removeListener.
     */
    List listeners = new ArrayList<>();

    /**
     * Parallel to pointXs and pointYs; removeLastPolyPoint always trims all three by the same
     * count, so their lengths must stay equal.
     */
    private int[] arcFlags;
    private float[] dragOffset;
    private float[] anchorPoint2;
    /**
     * The shape being built, which is not yet in the drawing: a text shape from beginText or a
     * polyline under construction. It is null once finishPolyline commits it.
     */
    private Shape pendingShape;

    /**
     * Holds the value of mode from when the pan/zoom tool was chosen, so selectTool can put it
     * back when the previous tool is picked again.
     */
    private int activePointer;
    /**
     * Shared by the polygon and star tools: setPolygonSides and setStarPoints both write it before
     * selecting their tool.
     */
    private int polygonSides;
    /**
     * Picked x coordinates, matched by index with pointYs; setUnitScale measures between entries 0
     * and 1.
     */
    private float[] pointXs;
    private float[] pointYs;
    private PointF anchorPoint3;
    private PointF dragStart;
    private boolean dragging;
    private boolean autoBreak;
    /**
     * Written at every selectTool call with the tool that was active before the switch; pan/zoom
     * compares against it to detect a return to the prior tool.
     */
    public int mode2;
    private Paint paint;

    //GRAPHICS ATTRIBUTES
    public DrawStyles paints;
    public LayerTable layers;
    private SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    public int currentColor;

    //UNDO / REDO
    UndoHistory history;

    //FILE INFO
    public String label;
    /**
     * Gates the updateStatusView call at the end of setLayerMode.
     */
    protected boolean hasDocument;
    String backgroundName;

    //SET METHODS
    public final void setStatusView(TextView infoTextView) {
        distanceLabel = infoTextView;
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

    public final void setDragging(boolean dragging) {
        this.dragging = dragging;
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
            history.push(new EditAction(history, 3, selected));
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
            cancelCommand();
            errorMessageId = -1;
            notifyListeners(3);
            mode = 1;
        }
    }

    public final void setLayerMode(int mode) {
        if (prefs == null) {
            // Created lazily on the first call; mode 0 is Context.MODE_PRIVATE. The editor is kept
            // in prefsEditor for reuse.
            prefs = context.getSharedPreferences("DRAWING_SETTINGS", 0);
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
            history.push(new EditAction(history, 11, breaker.indices, breaker.secondaryIndices));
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
        background = DxfFileIo.loadImage(path);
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
        // Only a polyline with at least two points is committed. In every case the command is
        // cancelled and the mode returns to 1.
        if (pendingShape != null && pendingShape.pointCount > 1) {
            if (close) {
                // An arc tool closes the shape with an arc continuing from the last segment
                if (errorMessageId == R.drawable.tool_poly_arc1
                        || errorMessageId == R.drawable.tool_poly_arc2) {
                    // Closing with an arc tool curves the closing segment. Shape.arcThroughPoint
                    // gets the last segment, with its endpoints last-1 and last and its bulge,
                    // plus the first point, and returns a point that bulgeThrough uses as the
                    // middle of an arc from the last vertex back to vertex 0.
                    int last = pendingShape.pointCount - 1;
                    float[] arcPoint = Shape.arcThroughPoint(pendingShape.xs[last - 1], pendingShape.ys[last - 1], pendingShape.xs[last], pendingShape.ys[last], pendingShape.bulges[last - 1], pendingShape.xs[0], pendingShape.ys[0]);
                    // bulges[last] belongs to the segment from the last vertex back to the first,
                    // which breakSelected also reads when it splits closed polylines.
                    pendingShape.bulges[last] = Shape.bulgeThrough(pendingShape.xs[last], pendingShape.ys[last], arcPoint[0], arcPoint[1], pendingShape.xs[0], pendingShape.ys[0]);
                }
                pendingShape.closed = true;
            }
            drawing.addShape(pendingShape);
            pendingShape = null;
            // The undo record takes the index size - 1, which assumes addShape appended the shape
            // at the end of drawing.shapes.
            history.push(new EditAction(history, drawing.shapes.size() - 1));
        }
        cancelCommand();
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

            history.push(new EditAction(history, 6, selectedIndices, selectedLayers));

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
        // 2 = 540 and the result is 540 by 960. drawScene renders into that bitmap.
        Bitmap bitmap = Bitmap.createBitmap((int) viewWidth / 2, (int) viewHeight / 2, Bitmap.Config.ARGB_8888);
        drawScene(new Canvas(bitmap));

        try {
            File sdCard = Environment.getExternalStorageDirectory();

            // The file is written in the external storage root only when that directory is
            // readable, and exceptions are only printed.
            if (sdCard.canRead()) {
                FileOutputStream fos = new FileOutputStream(new File(sdCard, name));

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        showStatus("Image Saved: " + name);
    }

    /**
     * Undoes the last pick of a polyline under construction, and only while one of the three
     * polyline tools is active.
     */
    public final void removeLastPolyPoint() {
        if (errorMessageId == R.drawable.tool_poly_line
                || errorMessageId == R.drawable.tool_poly_arc1
                || errorMessageId == R.drawable.tool_poly_arc2) {

            if (pendingShape != null && pendingShape.pointCount > 1) {
                // In mode 325, one picked point is dropped, pendingShape is left alone and the
                // mode steps back to 324.
                if (mode == 325) {
                    pointXs = Measures.copyFloats(pointXs, pointXs.length - 1);
                    pointYs = Measures.copyFloats(pointYs, pointYs.length - 1);
                    arcFlags = Measures.copyInts(arcFlags, arcFlags.length - 1);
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
                        arcFlags = Measures.copyInts(arcFlags, arcFlags.length - 1);
                        pendingShape.removeLastPoint();
                    } else { //Last two points make an ARC
                        pointXs = Measures.copyFloats(pointXs, pointXs.length - 2);
                        pointYs = Measures.copyFloats(pointYs, pointYs.length - 2);
                        arcFlags = Measures.copyInts(arcFlags, arcFlags.length - 2);
                        pendingShape.removeLastPoint();
                    }

                    // Once a single vertex remains, it is cleared too, so the polyline starts
                    // over. Mode 323 then falls back to the arc2 tool, which selectTool also
                    // requires when fewer than two points exist.
                    if (pendingShape.pointCount <= 1) { //Is the polyline empty yet?
                        pointXs = Measures.copyFloats(pointXs, pointXs.length - 1);
                        pointYs = Measures.copyFloats(pointYs, pointYs.length - 1);
                        arcFlags = Measures.copyInts(arcFlags, arcFlags.length - 1);
                        pendingShape.removeLastPoint();

                        if (mode == 323) {
                            mode = 324;
                            errorMessageId = R.drawable.tool_poly_arc2;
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
                arcFlags = Measures.copyInts(arcFlags, arcFlags.length - pops);
                pendingShape.removeLastPoint();

                if (mode == 325 || mode == 324) {
                    mode = 324;
                    showStatus(context.getString(R.string.SB_POLY_ARC2_1));
                } else if (mode == 322) {
                    showStatus(context.getString(R.string.SB_POLY_LINE_1));
                } else if (mode == 323) {
                    mode = 324;
                    errorMessageId = R.drawable.tool_poly_arc2;
                    fireEvent(3, R.drawable.tool_poly_arc2);
                    showStatus(context.getString(R.string.SB_POLY_ARC2_1));
                }
            }
        }
    }

    /**
     * Takes a tool drawable id in error and switches errorMessageId and mode to it. Undo and redo
     * run without changing the active tool.
     */
    public final void selectTool(int error) {
        boolean justPanning = false;

        // Choosing the tool that was active before pan/zoom counts as returning from panning. The
        // saved mode is then restored at the end, so a half-finished command resumes.
        if (this.errorMessageId == R.drawable.tool_pan_zoom && error == mode2) {
            justPanning = true;
        } else if (this.errorMessageId == R.drawable.tool_copy && (error == R.drawable.tool_move ||
                error == R.drawable.tool_copy ||
                error == R.drawable.tool_rotate ||
                error == R.drawable.tool_scale)) {

            // Moving between copy and the other transform tools keeps the selection and only
            // redraws. Any tool outside the polyline and transform group clears the selection
            // first.
            redrawShapes();
        } else if (error != R.drawable.tool_pan_zoom &&
                error != R.drawable.tool_poly_line &&
                error != R.drawable.tool_poly_arc1 &&
                error != R.drawable.tool_poly_arc2 &&
                error != R.drawable.tool_move &&
                error != R.drawable.tool_copy &&
                error != R.drawable.tool_rotate &&
                error != R.drawable.tool_scale) {
            resetSelection();
        }

        // The outgoing tool is remembered in mode2 before any switch, including undo and redo.
        mode2 = this.errorMessageId;
        if (error == R.drawable.tool_undo) {
            undo();
        } else if (error == R.drawable.tool_redo) {
            redo();
        } else {
            this.errorMessageId = error;
            if (this.errorMessageId == R.drawable.tool_pan_zoom) {
                // For example, picking pan/zoom in mode 325 stores 325 and sets mode 1. Picking
                // the polyline tool next runs with mode 1, so no point is removed; it sets 322,
                // and the restore below puts back 325.
                activePointer = mode;
                showStatus(context.getString(R.string.SB_PANZOOM));
                mode = 1;
            } else if (this.errorMessageId == R.drawable.tool_select) {
                showStatus(context.getString(R.string.SB_SELECT));
                resetSelection();
                mode = 2;
            } else if (this.errorMessageId == R.drawable.tool_line) {
                showStatus(context.getString(R.string.SB_LINE_1));
                mode = 305;
            } else if (this.errorMessageId == R.drawable.tool_point) {
                showStatus(context.getString(R.string.SB_POINT_1));
                mode = 316;
            } else if (this.errorMessageId == R.drawable.tool_rectangle) {
                showStatus(context.getString(R.string.SB_RECT_1));
                mode = 307;
            } else if (this.errorMessageId == R.drawable.tool_arc) {
                showStatus(context.getString(R.string.SB_ARC_1));
                mode = 313;
            } else if (this.errorMessageId == R.drawable.tool_circle) {
                showStatus(context.getString(R.string.SB_CIRCLE_CR_1));
                mode = 309;
            } else if (this.errorMessageId == R.drawable.tool_circle_2p) {
                showStatus(context.getString(R.string.SB_CIRCLE_2P_1));
                mode = 311;
            } else if (this.errorMessageId == R.drawable.tool_distance) {
                showStatus(context.getString(R.string.SB_MEASURE_1));
                mode = 303;
            } else if (this.errorMessageId == R.drawable.tool_polygon) {
                showStatus(context.getString(R.string.SB_POLYGON_1));
                mode = 317;
            } else if (this.errorMessageId == R.drawable.tool_polystar) {
                showStatus(context.getString(R.string.SB_POLYSTAR_1));
                mode = 319;
            } else if (this.errorMessageId == R.drawable.tool_poly_line) {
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
            } else if (this.errorMessageId == R.drawable.tool_poly_arc1) {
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
                    errorMessageId = R.drawable.tool_poly_arc2;
                    fireEvent(3, R.drawable.tool_poly_arc2);
                }
            } else if (this.errorMessageId == R.drawable.tool_poly_arc2) {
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
            else if (this.errorMessageId == R.drawable.tool_move && drawing.selection.size() > 0) {
                showStatus(context.getString(R.string.SB_MOVE_1));
                mode = 100;
            } else if (this.errorMessageId == R.drawable.tool_copy && drawing.selection.size() > 0) {
                showStatus(context.getString(R.string.SB_COPY_1));
                mode = 102;
            } else if (this.errorMessageId == R.drawable.tool_rotate && drawing.selection.size() > 0) {
                showStatus(context.getString(R.string.SB_ROTATE_1));
                mode = 104;
            } else if (this.errorMessageId == R.drawable.tool_scale && drawing.selection.size() > 0) {
                showStatus(context.getString(R.string.SB_SCALE_1));
                mode = 107;
            } else if ((this.errorMessageId == R.drawable.tool_move ||
                    this.errorMessageId == R.drawable.tool_copy ||
                    this.errorMessageId == R.drawable.tool_rotate ||
                    this.errorMessageId == R.drawable.tool_scale) &&
                    drawing.selection.size() == 0) {
                showStatus(context.getString(R.string.SB_NOTHING_SELECTED));
                mode = 2;
                errorMessageId = R.drawable.tool_select;
                fireEvent(3, R.drawable.tool_select);
            } else if (this.errorMessageId == R.drawable.tool_text_edit) {
                showStatus(context.getString(R.string.SB_TEXT_EDIT));
                mode = 111;
            } else if (this.errorMessageId == R.drawable.tool_dim_linear) {
                showStatus(context.getString(R.string.SB_DIM_LINEAR_1));
                mode = 326;
            } else if (this.errorMessageId == R.drawable.tool_dim_aligned) {
                showStatus(context.getString(R.string.SB_DIM_ALIGNED_1));
                mode = 329;
            }

            // The restore runs after the tool branch, so it overrides whatever mode that branch
            // set.
            if (justPanning) {
                mode = activePointer;
            }
        }
    }
}
