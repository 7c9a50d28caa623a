/*
 * Turns touches on a SurfaceView into drawing, measuring and shape-editing actions. Points under
 * construction live in the parallel arrays pointXs, pointYs and arcFlags, which appendPoint grows.
 * The current slot is taken from mode: mode minus 300 while drawing, and mode minus 303 while
 * measuring. Screen positions become drawing coordinates by dividing by zoom and adding the
 * viewport's left and top, and are then offered to snapPoint. Edits change a shape's xs and ys
 * directly, fireEvent tells listeners about them, and a failure in point handling calls selectTool
 * with errorMessageId.
 */
package net.mitatia.andcad_demo;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.List;
import net.mitatia.math.Geometry;
import net.mitatia.math.Measures;

// The Game class is a custom SurfaceView class which does the drawing and
// event notification for the application. It implements several internal
// modes for shape drawing, editing and geometric measurements.

public class Game extends SurfaceView implements SurfaceHolder.Callback {

	Drawing				drawing;				// A reference to the Drawing instance which is active
	Context				context;				// Stores the context used for this instance
	private SharedPreferences	prefs;			// Used to read settings from local storage
	SharedPreferences.Editor	prefsEditor;	// Used to save settings to local storage
	GameThread			thread;

	private int[]		arcFlags;		// Stores the point type of each anchor point
	private float[]		pointXs;		// Stores the X points that are being drawn or measured
	private float[]		pointYs;		// Stores the Y points that are being drawn or measured

	private float[]		anchorPoint;
	private float		anchorX;		// Holds the X position of the last press
	private float		anchorY;		// Holds the Y position of the last press
	private float[]		dragOffset;		// Screen offset subtracted from a touch position before picking

	private int			copyCount;
	private int			handleSize;		// Maximum pick distance in screen pixels

	protected float viewWidth;			// Holds the width of the drawing area
	protected float viewHeight;			// Holds the height of the drawing area

	public int[][]		gridCells;
	/**
	 * Holds both the tool state and the index of the point being placed: values from 300 count
	 * drawing points, values from 303 count measurement points, and finishMeasure sets it back to
	 * 1.
	 */
	public int			mode;
	public float		scaleFactor;
	public String		label;
	public int			errorMessageId;
	public int			currentTool;

	/**
	 * Rebuilt only by setViewport; its left and top are added to every scaled touch position.
	 */
	Rect				viewport;
	float				zoom;
	Point				origin;
	float				unitScale;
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
			selectTool(errorMessageId);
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
			selectTool(errorMessageId);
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
			selectTool(errorMessageId);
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
			selectTool(errorMessageId);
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
			selectTool(errorMessageId);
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
	private void setViewport(float dx, float dy, float z) {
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
			arcFlags = new int[1];
		}  else {
			// Every call copies each array into one of length + 1, so adding n points costs O(n²)
			// copying.
			pointXs = Measures.copyFloats(pointXs, pointXs.length + 1);
			pointYs = Measures.copyFloats(pointYs, pointYs.length + 1);
			arcFlags = Measures.copyInts(arcFlags, arcFlags.length + 1);
		}
		pointXs[pointXs.length - 1] = x;
		pointYs[pointYs.length - 1] = y;
		arcFlags[arcFlags.length - 1] = type;
	}

	// This method moves the points of a shape by the given offset
	private void moveShapeBy(int index, float dx, float dy) {
		Shape shp = drawing.getShape(index);
		if (shp.shapeType==7) {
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
				int wedge = vertex -  shp.pointCount;
				int otherVertex = 0;
				if (wedge+1< shp.pointCount) {
					otherVertex = wedge + 1;
				}  else{
					otherVertex = 0;
				}
				// A straight edge (bulge 0) is moved by shifting both of its end vertices.
				if (shp.bulges[wedge]==0.0F) {
					shp.xs[wedge] -= dx;
					shp.ys[wedge] -= dy;

					shp.xs[otherVertex] -= dx;
					shp.ys[otherVertex] -= dy;
				}  else {
					// For an arc, the endpoints stay fixed and the bulge is recomputed so the arc
					// passes through its midpoint shifted by the offset.
					float[] centrePt = Shape.arcMidpoint(shp.xs[wedge], shp.ys[wedge], shp.xs[otherVertex], shp.ys[otherVertex], shp.bulges[wedge]);
					shp.bulges[wedge] = Shape.arcBulge(shp.xs[wedge], shp.ys[wedge], centrePt[0]-dx, centrePt[1]-dy, shp.xs[otherVertex], shp.ys[otherVertex]);
				}
			}
		}
	}
}
