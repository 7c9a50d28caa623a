/*
 * Editing logic for a SurfaceView drawing canvas. The integer mode works as a finite-state machine
 * for multi-step tools. cancelCommand either steps a tool back to an earlier prompt or, when no
 * tool step applies, pops the UndoHistory and reverses the edit by its type code, and redo
 * re-applies the same type codes in the other direction. Shared fields (drawing, layers, history,
 * viewport, origin, zoom, copyCount) are changed in place by both paths, so each entry type must
 * be applied symmetrically. zoom records the previous view before changing it, and loadLayers
 * restores layer settings from SharedPreferences.
 */
package net.mitatia.andcad_demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;
import net.mitatia.math.Measures;

public class Game extends SurfaceView implements SurfaceHolder.Callback {

	/* VARIABLES */
	public SurfaceHolder holder;
	public int mode2;
	//state-----------------
	public int mode;
	public int errorMessageId;
	public String label;
	private boolean drawn;
	protected boolean hasDocument;
	//surface dimensions
	protected float viewWidth;
	protected float viewHeight;

	//painting--------------
	private Bitmap backBuffer;
	public DrawStyles paints;
	public int currentColor;
	public float gridSize;
	String backgroundName;

	//drawing---------------
	ShapeCollection drawing;
	//layers
	public LayerTable layers;
	//view------------------
	Rect viewport;
	Point origin;
	/**
	 * Screen-to-world scale: a screen x maps to x / zoom + viewport.left, as used when finding the
	 * world point at the view's centre.
	 */
	float zoom;
	//points----------------
	private PointF dragStart;
	private float[] anchorPoint2;
	private float[] pointXs;
	private float[] pointYs;
	private int[] arcFlags;
	private float snapAngle;
	public int[][] gridCells;
	//commands---------------
	private String commandText;
	/**
	 * Counts copies made while in mode 103; cancelCommand pops history there only when it is above
	 * zero, undo of a type 8 entry lowers it and redo raises it.
	 */
	private int copyCount;
	//undo history-----------
	UndoHistory history;
	//current layer label---
	private TextView distanceLabel;
	Context context;
	float unitScale;
	private SharedPreferences prefs;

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
				// The nothing-to-undo message is only shown while history.pending is below 2.
				if (history.pending < 2) {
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
				if (history.pending < 2) {
					Toast.makeText(context, context.getString(R.string.SB_REDO_MESSAGE), 3000).show();
					showStatus(context.getString(R.string.SB_REDO_NOTHING));
				}
			}
		} else {
			// Only a copy entry is re-applied in this branch, and it raises copyCount so a later
			// cancel in mode 103 can undo it again.
			EditAction undoItem = history.redo();
			if (undoItem != null) {
				if (undoItem.type == 8) {
					for (int i = 0; i < undoItem.indices.length; i++) {
						drawing.getShape(undoItem.indices[i]).selected = false;
					}
					showStatus(context.getString(R.string.SB_REDO_COPY));
					copyCount++;
				}
			} else {
				// Unlike the branch above, this message is shown whatever history.pending holds.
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
		// Drops all collected points, arc flags, snap angle and typed command text so the next
		// command starts empty.
		pointXs = null;
		pointYs = null;
		arcFlags = null;
		snapAngle = 0;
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
		distanceLabel.setText(layers.getLayerName(layers.currentLayer));
		distanceLabel.setTextColor(paints.getColor2(layers.getLayerColor(layers.currentLayer)));
	}

	public final void toggleHidden() {
		drawn = !drawn;
	}

	/**
	 * Passes the drawing, layers and view to the recovery file
	 *
	 * @return true if the operation was successful
	 */
	public final boolean loadRecovery() {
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
}
