/*
 * Turns touches on the drawing surface into drawing points and steps the current command through
 * its states, which are kept in `mode`. Each handler maps the touch through `zoom` and `viewport`,
 * then tries `snapPoint` and falls back to `snapToAngle`, and writes the result into the pending
 * arrays `pointXs`/`pointYs`. Preview handlers only refresh that slot and post a status readout.
 * Click handlers advance `mode` and, on a command's last step, change `drawing` after pushing a
 * matching `EditAction` onto `history`. Any exception is caught and routed to
 * `selectTool(errorMessageId)`; status text reaches the UI through `showStatus`.
 */
package net.mitatia.andcad_demo;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.List;
import net.mitatia.math.Geometry;
import net.mitatia.math.Measures;

	/**
	 * Drawing surface of the editor. Handles the point input of the
	 * line, dimension, move, copy, rotate and scale commands.
	 */
	public class Game extends SurfaceView implements SurfaceHolder.Callback { 
		/**
		 * Raw list of observers; `notifyListeners` casts each entry to `Listener`, so only
		 * `Listener` instances may be added.
		 */
		List listeners = new ArrayList<>();
	    /**
	     * Set to the end point of each finished line, with `anchorX`/`anchorY` holding its
	     * coordinates.
	     */
	    private boolean anchorSet;
		private float anchorX;
	    private float anchorY;	    
	    /**
	     * When positive, the last pending point is rebuilt from the previous point with
	     * `Geometry.xOffset`/`yOffset` of this value and the measured angle, replacing where the
	     * touch landed.
	     */
	    private float snapAngle;
	    /**
	     * Pending input points in drawing coordinates. Move, copy, rotate and scale use the last
	     * slot as the live point; line and dimension steps index them by `mode` minus the
	     * command's first mode.
	     */
	    private float[] pointXs;
	    private float[] pointYs;
	    /**
	     * Used by `toggleSelection` as the pick tolerance in screen units; it is divided by `zoom`
	     * before being compared with the drawing-space distance.
	     */
	    private int defaultMsgId;
	    History history;
	    /**
	     * Counts copies placed while the copy destination step repeats.
	     */
	    private int copyCount;
	    Drawing drawing;
	    /**
	     * Cleared after every handled click of move, copy, rotate, scale and line.
	     */
	    private String commandText;
	    /**
	     * Screen offset subtracted from the touch position in `toggleSelection` before it is
	     * mapped into drawing space.
	     */
	    private float[] dragOffset;
	    public int[][] grid;
	    /**
	     * Command state: 2 after a point move, 100-103 move and copy, 104-109 rotate and scale,
	     * 305-306 line, 326-328 linear dimension, 329-331 aligned dimension.
	     */
	    public int mode;
	    public GameThread thread;
	    public float displayScale;
	    public String fileName;
	    public int errorMessageId;
	    public int canvasWidth;
	    public int canvasHeight;
	    public Layers layers;
	    public SurfaceHolder surfaceHolder;
	    /**
	     * Together with `zoom`, maps screen to drawing as x = bx/zoom + viewport.left; e.g. bx
	     * 200, zoom 2, left 50 gives x 150.
	     */
	    Rect viewport;
	    float zoom;
	    private float[] tempPoints;
	    /**
	     * Drawing point where a point drag began; it must be set before `commitMove` runs, or the
	     * resulting exception is caught there.
	     */
	    private PointF dragStart;
	    /**
	     * Offset of the drag from `dragStart`, built in `commitMove` and cleared once it has been
	     * applied.
	     */
	    private PointF anchorPoint3;
	    /**
	     * Multiplies drawing lengths for the line length readout only.
	     */
	    float unitScale;
	    Context context;

	    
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
	    			if ( drawing.selection.get(drawing.selectedIndices.get(i)) != -3 ) {
	    				indices.add(drawing.selectedIndices.get(i));
	    				points.add(drawing.selection.get(drawing.selectedIndices.get(i)) );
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
	    		history.push(new EditAction(history, i, p, anchorPoint3.x, anchorPoint3.y));
	    		drawing.moveSelectedPoints(anchorPoint3.x, anchorPoint3.y);
	    		dragStart = null;
	    		anchorPoint3 = null;
	    		redrawShapes();
	    		// Leaves the drag states so that the next drag has to set `dragStart` again.
	    		mode=2;
	    	} catch ( Exception ex ) {
	    		selectTool(errorMessageId);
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
			if ( p != null && p[1] > -1 && p[0] <= defaultMsgId/zoom ) {
				// Deselecting removes the shape's key from the map and the first matching index
				// from `selectedIndices`, keeping the two in step.
				if ( drawing.isSelected((int)p[1]) ) {
					if ( drawing.selection.containsKey((int)p[1]) ) {
						drawing.selection.remove((int)p[1]);
						for ( int k = 0; k < drawing.selectedIndices.size(); k++ ) {
							if ( drawing.selectedIndices.get(k) == (int)p[1] ) {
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
			        	p = snapToAngle(x,y,pointXs[max-1],pointYs[max-1]);
			    		pointXs[max] = p[0];
			    		pointYs[max] = p[1];
			    	} else {
			    		pointXs[max] = x;
			    		pointYs[max] = y;
			    	}
			    }    	
		    	// Enforce snapping
		    	if ( snapAngle > 0 ) {
		    		float ang = (float)Geometry.angleDegrees(pointXs[max-1], pointYs[max-1], pointXs[max], pointYs[max]);
		    		pointXs[max] = pointXs[max - 1] + Geometry.xOffset(snapAngle, ang);
		    		pointYs[max] = pointYs[max - 1] + Geometry.yOffset(snapAngle, ang);
		    	} 
		    	if ( mode == 101 || mode == 103 ) {
		    		// The readout is the plain distance in drawing units, e.g. base (0,0) and
		    		// point (3,4) shows 5.00.
		    		float dx = (float)Geometry.distance(pointXs[max-1], pointYs[max-1], pointXs[max], pointYs[max]);
		    		if ( mode == 101 ) {
		    			showStatus(context.getString(R.string.SB_MOVE_DIST) + " " + Measures.formatTwoDecimals(dx));
		    		} if ( mode == 103 ) {
		    			showStatus(context.getString(R.string.SB_COPY_DIST) + " " + Measures.formatTwoDecimals(dx));
		    		}
		    	}
	    	} catch ( Exception ex ) {
	    		selectTool(errorMessageId);
	    	}
	    }
	    /**
	     * `context` must be an `Activity`; the label is updated through `runOnUiThread` because
	     * touch handling can run off the UI thread.
	     */
	    private synchronized void showStatus(String string) {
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
			        	p = snapToAngle(x,y,pointXs[max-1],pointYs[max-1]);
			    		pointXs[max] = p[0];
			    		pointYs[max] = p[1];
			    	} else {
			    		pointXs[max] = x;
			    		pointYs[max] = y;
			    	}
			    }    	
		    	// Enforce snapping
		    	if ( snapAngle > 0 ) {
		    		float ang = (float)Geometry.angleDegrees(pointXs[max-1], pointYs[max-1], pointXs[max], pointYs[max]);
		    		pointXs[max] = pointXs[max - 1] + Geometry.xOffset(snapAngle, ang);
		    		pointYs[max] = pointYs[max - 1] + Geometry.yOffset(snapAngle, ang);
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
		    			il[j] = drawing.selectedIndices.get(j);
		    		}	    
		    		// Delta is destination minus base; e.g. base (10,10), destination (40,30)
		    		// moves by (30,20).
		    		EditAction act = new EditAction(history, il, pointXs[max] - pointXs[max-1], pointYs[max] - pointYs[max-1] );
		    		history.push(act);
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
		    		history.push(act);
		    		// Resets the live point onto the base, so the next preview starts from zero
		    		// distance.
		    		pointXs[max] = pointXs[max-1];
		    		pointYs[max] = pointYs[max-1];
		    		copyCount++;
		    		showStatus(context.getString(R.string.SB_COPY_2));
		    	}
		    	commandText = "";
	    	} catch ( Exception ex ) {
	    		selectTool(errorMessageId);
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
			        	p = snapToAngle(x,y,pointXs[max-1],pointYs[max-1]);
			    		pointXs[max] = p[0];
			    		pointYs[max] = p[1];
			    	} else {
			    		pointXs[max] = x;
			    		pointYs[max] = y;
			    	}
			    }   
			    if ( mode == 106 ) {
					float angBase = (float)Geometry.angleDegrees(pointXs[max-2], pointYs[max-2], pointXs[max-1], pointYs[max-1]);
					float angCurrent = (float)Geometry.angleDegrees(pointXs[max-2], pointYs[max-2], pointXs[max], pointYs[max]);
					// Wraps the difference into -180..180; e.g. base 350 and current 10 give -340,
					// which becomes 20.
					float ang = angCurrent - angBase;
					if ( ang > 180 ) ang = ang - 360;
					if ( ang < -180 ) ang = ang + 360;
					showStatus(context.getString(R.string.SB_ROTATE_DIST) + " " + Measures.formatTwoDecimals(ang));
			    } else if ( mode == 109 ) {
					float lenBase = (float)Geometry.distance(pointXs[max-2], pointYs[max-2], pointXs[max-1], pointYs[max-1]);
			    	float lenCurrent = (float)Geometry.distance(pointXs[max-2], pointYs[max-2], pointXs[max], pointYs[max]);
			    	// Ratio of current to reference length; e.g. 5 and 10 read 2.00. The reference
			    	// step refuses a zero length, so this never divides by zero when reached
			    	// through the click steps.
			    	lenCurrent = lenCurrent/lenBase;
			    	showStatus(context.getString(R.string.SB_SCALE_DIST) + " " + Measures.formatTwoDecimals(lenCurrent));
		    	}
	    	} catch ( Exception ex ) {
	    		selectTool(errorMessageId);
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
			        	p = snapToAngle(x,y,pointXs[max-1],pointYs[max-1]);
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
		    			il[j] = drawing.selectedIndices.get(j);
		    		}
		    		// The reference and target points are stored with the pivot so that the undo
		    		// entry can describe the same transform.
		    		float[] lines = new float[]{pointXs[max-1], pointYs[max-1], pointXs[max], pointYs[max]};
		    		EditAction act = new EditAction(history,9, il, pointXs[max-2], pointYs[max-2], lines );
		    		history.push(act);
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
		    			il[j] = drawing.selectedIndices.get(j);
		    		}	    
		    		float[] lines = new float[]{pointXs[max-1], pointYs[max-1], pointXs[max], pointYs[max]};
		    		EditAction act = new EditAction(history,10, il, pointXs[max-2], pointYs[max-2], lines );
		    		history.push(act);
		    		drawing.mapSelected(pointXs[max-2], pointYs[max-2], pointXs[max-1], pointYs[max-1], pointXs[max], pointYs[max]);
		    		redrawShapes();
		    		mode = 107;
		    		showStatus(context.getString(R.string.SB_SCALE_1));
			    }
			    commandText = "";
	    	} catch ( Exception ex ) {
	    		selectTool(errorMessageId);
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
			        	p = snapToAngle(x,y,pointXs[max-1],pointYs[max-1]);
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
	    		selectTool(errorMessageId);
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
			        	p = snapToAngle(x,y,pointXs[max-1],pointYs[max-1]);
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
		    		history.push(new EditAction(history,drawing.shapes.size() - 1));		    		
		    		mode = 326;

		    		showStatus(context.getString(R.string.SB_DIM_LINEAR_1));
		    		clearPending();
		    	} else if ( mode == 327 ) {
		    		showStatus(context.getString(R.string.SB_DIM_LINEAR_2));
		    	} else if ( mode == 328 ) {
		    		showStatus(context.getString(R.string.SB_DIM_LINEAR_3));
		    	}
	    	} catch ( Exception ex ) {
	    		selectTool(errorMessageId);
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
			        	p = snapToAngle(x,y,pointXs[max-1],pointYs[max-1]);
			    		pointXs[max] = p[0];
			    		pointYs[max] = p[1];
			    	} else {
			    		pointXs[max] = x;
			    		pointYs[max] = y;
			    	}
			    }    	
	    	} catch ( Exception ex ) {
	    		selectTool(errorMessageId);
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
			        	p = snapToAngle(x,y,pointXs[max-1],pointYs[max-1]);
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
		    		history.push(new EditAction(history,drawing.shapes.size() - 1));		    		
		    		mode = 329;
		    		showStatus(context.getString(R.string.SB_DIM_ALIGNED_1));
		    		clearPending();
		    	} else if ( mode == 330 ) {
		    		showStatus(context.getString(R.string.SB_DIM_ALIGNED_2));
		    	} else if ( mode == 331 ) {
		    		showStatus(context.getString(R.string.SB_DIM_ALIGNED_3));
		    	}
	    	} catch ( Exception ex ) {
	    		selectTool(errorMessageId);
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
			        	p = snapToAngle(x,y,pointXs[max-1],pointYs[max-1]);
			    		pointXs[max] = p[0];
			    		pointYs[max] = p[1];
			    	} else {
			    		pointXs[max] = x;
			    		pointYs[max] = y;
			    	}
			    }  
		    	// Enforce snapping
		    	if ( snapAngle > 0 ) {
		    		// Uses fixed slots 0 and 1 rather than `max`, since a line only has these two
		    		// points.
		    		float ang = (float)Geometry.angleDegrees(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
		    		pointXs[1] = pointXs[0] + Geometry.xOffset(snapAngle, ang);
		    		pointYs[1] = pointYs[0] + Geometry.yOffset(snapAngle, ang);
		    	} 
		    	if ( max > 0) {
		    		float distance = (float)Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
		    		distance = (distance) * unitScale;
		    		showStatus(context.getString(R.string.SB_LINE_DIST) + " " + Measures.formatTwoDecimals(distance));
		    	}
	    	} catch ( Exception ex ) {
	    		selectTool(errorMessageId);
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
			        	p = snapToAngle(x,y,pointXs[max-1],pointYs[max-1]);
			    		pointXs[max] = p[0];
			    		pointYs[max] = p[1];
			    	} else {
			    		pointXs[max] = x;
			    		pointYs[max] = y;
			    	}
			    }    	
		    	// Enforce snapping
		    	if ( snapAngle > 0 ) {
		    		float ang = (float)Geometry.angleDegrees(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
		    		pointXs[1] = pointXs[0] + Geometry.xOffset(snapAngle, ang);
		    		pointYs[1] = pointYs[0] + Geometry.yOffset(snapAngle, ang);
		    	} 
		    	mode++;
		    	if ( mode > 306) {
		    		anchorX   = pointXs[1];
		    		anchorY   = pointYs[1];
		    		anchorSet = true;
			    	// Shape is added before the history push, so that `shapes.size() - 1` names
			    	// it.
			    	drawing.addShape(new Shape(0,layers.currentLayer, pointXs[0],pointYs[0],pointXs[1],pointYs[1]));
		    		history.push(new EditAction(history,drawing.shapes.size() - 1));		    		
		    		clearPending();
		    		mode = 305;
		    		showStatus(context.getString(R.string.SB_LINE_1));
		    	} else {
		    		showStatus(context.getString(R.string.SB_LINE_2));
		    	}
		    	commandText = "";
	    	} catch ( Exception ex ) {
	    		selectTool(errorMessageId);
	    	}
	    }
	    
	}
