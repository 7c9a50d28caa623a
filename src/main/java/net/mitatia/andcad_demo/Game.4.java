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
package net.mitatia.andcad_demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import net.mitatia.math.Geometry;
import net.mitatia.math.Measures;

public class Game extends SurfaceView implements SurfaceHolder.Callback {
	Context context;
	/**
	 * The last finished point, set when a two-point shape or an arc completes; relative input uses
	 * it as its base when no points are pending.
	 */
	private float anchorX, anchorY;
	private float[] anchorPoint2;
	private boolean anchorSet, dragging;
	/**
	 * Receives the bare value input (type 3) outside modes 310 and 321, already divided by
	 * unitScale.
	 */
	private float snapAngle;
	/**
	 * dragStart is the screen position that panView measures drag distance from.
	 */
	private PointF dragStart, endPoint;

	/** List of drawing objects */
	ShapeCollection drawing;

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
		// Any exception during the pan is caught and turned into selecting the errorMessageId
		// tool, so it never propagates to the caller.
		try {
			// The origin and zoom are recorded before they change, so undoing this entry restores
			// the view from before the drag.
			if (makeEditAction)
				history.push(new EditAction(history, origin.x, origin.y, zoom));
			// Screen distance is divided by zoom to get drawing units and subtracted, so the
			// content follows the drag; a 50 px drag at zoom 2 moves the origin by 25, and the int
			// cast truncates 3 px at zoom 2 to 1.
			origin.x -= (int) ((touchX - dragStart.x) / zoom);
			origin.y -= (int) ((touchY - dragStart.y) / zoom);
			viewport = new Rect(origin.x, origin.y, (int)(origin.x + viewWidth), (int)(origin.y + viewHeight));
		} catch (Exception e) {
			selectTool(errorMessageId);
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
				game.origin.x = (int) Float.parseFloat(lines[i + 1]);
				game.origin.y = (int) Float.parseFloat(lines[i + 2]);
				game.zoom = Float.parseFloat(lines[i + 3]);
				// Example: origin (100,50), view 800x600 and zoom 2 give Rect(100, 50, 450, 325).
				game.viewport = new Rect(game.origin.x, game.origin.y, (int) ((game.viewWidth + game.origin.x) / game.zoom),
						(int) ((game.viewHeight + game.origin.y) / game.zoom));
				i += 4;
			} else if (lines[i].compareToIgnoreCase("[IMAGE]") != 0 && lines[i].compareToIgnoreCase("[CAMERA IMAGE]") != 0) {
				i++;
			} else {
				game.backgroundName = lines[i + 1];
				game.background = ImageStore.loadBitmap(lines[i + 1]);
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
			snapAngle = me[1] / unitScale; commandText = "";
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
				history.push(new EditAction(history, drawing.shapes.size() - 1));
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
				history.push(new EditAction(history, drawing.shapes.size() - 1));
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
				history.push(new EditAction(history, drawing.shapes.size() - 1));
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
				history.push(new EditAction(history, drawing.shapes.size() - 1));
				clearPending(); mode = 311;
				showStatus(context.getString(R.string.SB_CIRCLE_2P_1));
			}else if (this.mode == 316) {  
				// No pending points are used here, so each input places one point shape and the
				// mode stays 316.
				drawing.addShape(new Shape(layers.currentLayer, me[1], me[2]));				
				history.push(new EditAction(history, drawing.shapes.size() - 1));
				showStatus(context.getString(R.string.SB_POINT_1));
			} else if (this.mode == 317) {
				appendPoint(me[1], me[2], 7);
				showStatus(context.getString(R.string.SB_POLYGON_2));
				this.mode = 318;
			} else if (this.mode == 318) {
				addPolygon(me[1], me[2]);	
				history.push(new EditAction(history, drawing.shapes.size() - 1));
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
				history.push(new EditAction(history, drawing.shapes.size() - 1));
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
					history.push(new EditAction(history, drawing.shapes.size() - 1));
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
				pendingShape.addPoint(me[1], me[2]);
				int pc = pendingShape.pointCount - 1; 
				// pc indexes the new vertex; the arc continues tangent to the previous segment
				// using that segment's bulge, so pendingShape needs at least three points here.
				float[] arc = Shape.tangentArc(pendingShape.xs[pc-2], pendingShape.ys[pc-2], pendingShape.xs[pc-1], pendingShape.ys[pc-1], 
						pendingShape.bulges[pc-2], pendingShape.xs[pc], pendingShape.ys[pc]);
				pendingShape.bulges[pc-1] = Shape.arcBulge(pendingShape.xs[pc-1], pendingShape.ys[pc-1], arc[0], arc[1], pendingShape.xs[pc], pendingShape.ys[pc]);
				// A zero bulge drops one pending entry by moving the last into the one before it
				// and truncating all three arrays together.
				if (pendingShape.bulges[pc-1] == 0) {
					pointXs[pc-1] = pointXs[pc]; pointYs[pc-1] = pointYs[pc];
					pointFlags[pc-1] = pointFlags[pc];
					pointXs = Measures.copyFloats(pointXs, pointXs.length - 1);
					pointYs = Measures.copyFloats(pointYs, pointYs.length - 1);
					pointFlags = Measures.copyInts(pointFlags, pointFlags.length - 1);					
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
					pointFlags[pc-1] = pointFlags[pc];
					pointXs = Measures.copyFloats(pointXs, pointXs.length - 1);
					pointYs = Measures.copyFloats(pointYs, pointYs.length - 1);
					pointFlags = Measures.copyInts(pointFlags, pointFlags.length - 1);					
				}
				mode = 324;
				showStatus(context.getString(R.string.SB_POLY_ARC2_2)); 
			} else if ((this.mode != 100) && (this.mode != 102)) {
				if (this.mode == 101) {
					// Selected indices are copied for the history entry so undo and redo target
					// the same shapes.
					int[] redo = new int[drawing.selection.size()];
					for (int i=0; i<drawing.selection.size(); i++)
						redo[i] = drawing.selectedIndices.get(i);
					// The base point was appended twice, so length - 2 is the base; base (1,1) and
					// target (4,5) move the selection by (3,4).
					int pc = pointXs.length - 2;
					history.push(new EditAction(history, redo, me[1] - pointXs[pc], me[2] - pointYs[pc]));
					drawing.moveSelected(me[1] - pointXs[pc], me[2] - pointYs[pc]);
					redrawShapes();
					mode = 100;
					showStatus(context.getString(R.string.SB_MOVE_1));
				} else if (this.mode == 103) {
					int pc = pointXs.length - 2;
					// Each input adds another offset copy of the selection while staying in mode
					// 103.
					int[] redo = drawing.duplicateSelected(me[1] - pointXs[pc], me[2] - pointYs[pc]);
					history.push(new EditAction(history, 8, redo));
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
								redo[i] = drawing.selectedIndices.get(i);
							int pc = pointXs.length - 1;
							float[] refLine = new float[]{pointXs[pc-1], pointYs[pc-1], pointXs[pc], pointYs[pc]};
							history.push(new EditAction(history, 9, redo, pointXs[pc-2], pointYs[pc-2], refLine));
							drawing.rotateSelected(pointXs[pc-2], pointYs[pc-2], pointXs[pc-1], pointYs[pc-1], pointXs[pc], pointYs[pc]);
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
							redo[i] = drawing.selectedIndices.get(i);
						float[] refLine = new float[]{pointXs[pc-1], pointYs[pc-1], pointXs[pc], pointYs[pc]};
						history.push(new EditAction(history, 9, redo, pointXs[pc-2], pointYs[pc-2], refLine));
						drawing.rotateSelected(pointXs[pc-2], pointYs[pc-2], pointXs[pc-1], pointYs[pc-1], pointXs[pc], pointYs[pc]);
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
									redo[i] = drawing.selectedIndices.get(i);
								float[] refLine = new float[]{pointXs[pc-1], pointYs[pc-1], pointXs[pc], pointYs[pc]};
								history.push(new EditAction(history, 10, redo, pointXs[pc-2], pointYs[pc-2], refLine));
								drawing.scaleSelected(pointXs[pc-2], pointYs[pc-2], pointXs[pc-1], pointYs[pc-1], pointXs[pc], pointYs[pc]);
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
							}
						} else {
							pointXs[pc] = me[1]; pointYs[pc] = me[2];
						}
						int[] redo = new int[drawing.selection.size()];
						for (int i=0; i<drawing.selection.size(); i++)
							redo[i] = drawing.selectedIndices.get(i);
						float[] refLine = new float[]{pointXs[pc-1], pointYs[pc-1], pointXs[pc], pointYs[pc]};
						history.push(new EditAction(history, 10, redo, pointXs[pc-2], pointYs[pc-2], refLine));
						drawing.scaleSelected(pointXs[pc-2], pointYs[pc-2], pointXs[pc-1], pointYs[pc-1], pointXs[pc], pointYs[pc]);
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

	/**
	 * The current command state that handleInput dispatches on.
	 */
	public int mode;

	public int mode2;

	public String fileName;

	/**
	 * Pending points of the current command; null when none are pending, which relative input and
	 * mode 322 test for.
	 */
	private float[] pointXs;

	private float[] pointYs;

	private int[] pointFlags;

	/**
	 * The shape that modes 322 to 325 build up point by point.
	 */
	private Shape pendingShape;

	/**
	 * Number of outer vertices of a star; 360 is divided by it to get the angle step.
	 */
	private int polygonSides;

	private String commandText;

	/**
	 * Reset when a copy command gets its base point and raised by one for each copy placed.
	 */
	private int copyCount;

	/**
	 * View size used to build viewport in panView and parseViewSettings.
	 */
	protected float viewWidth;

	protected float viewHeight;

	public int[][] gridCells;

	Bitmap background;

	/**
	 * Controls for zoom-pan mechanism
	 */
	Rect viewport;

	/**
	 * Top-left of the view in drawing units; panning moves it against the drag.
	 */
	Point origin;

	/**
	 * panView divides screen distance by zoom, and handleInput divides all typed coordinates and
	 * distances by unitScale.
	 */
	float zoom, unitScale;

	String backgroundName;

	/**
	 * Undo/redo history
	 */
	UndoHistory history;

	/**
	 * Layer list
	 */
	public LayerTable layers;

	/**
	 * The tool selected when panning throws.
	 */
	public int errorMessageId;
}
