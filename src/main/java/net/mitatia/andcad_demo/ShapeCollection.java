/*
 * Holds a drawing's shapes in an untyped list, together with the current selection.
 * selectedIndices lists the positions of the selected shapes in order, and selection maps each
 * such position to a point code. Shapes can be parsed from text, moved, rotated or mapped either
 * as the selection or by explicit indices, duplicated, and written out. Several selection loops
 * count up to selection.size() while reading selectedIndices, so the two must stay the same
 * length. A point code is a vertex index, -1 for the whole shape, segment start plus pointCount
 * for a polyline midpoint, or -3 once moveSelectedPoints has handled the entry.
 */
package net.mitatia.andcad_demo;

import net.mitatia.math.Geometry;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class ShapeCollection {
	public ArrayList shapes;
	public HashMap selection;
	public ArrayList selectedIndices;
	
	public ShapeCollection(){
		shapes = new ArrayList();
		selection = new HashMap();
		selectedIndices = new ArrayList();
	}
	/**
	 * Parses newline-separated records: a tag line, matched without regard to case, followed by a
	 * fixed number of value lines. The order uses Integer.decode and the coordinates parse as
	 * floats. LINE, RECTANGLE, CIRCLE and ANDTEXT take five value lines, NOTES four and ARC nine;
	 * any other line is skipped alone. A record cut short at the end of the text reads past the
	 * array and throws.
	 */
	public ShapeCollection(String fileContents){
		this();
		String data[] = fileContents.split("\n");
		int index = 0;
		do{
			if(data[index].compareToIgnoreCase("[LINE]") == 0){
				shapes.add(new Shape(Shape.LINE, Integer.decode(data[index + 1]).intValue(),
					Float.parseFloat(data[index + 2]), Float.parseFloat(data[index + 3]), 
					Float.parseFloat(data[index + 4]), Float.parseFloat(data[index + 5])));
				index += 6;
			}else if(data[index].compareToIgnoreCase("[RECTANGLE]") == 0){
				int order = Integer.decode(data[index + 1]).intValue();
				float rx1 = Float.parseFloat(data[index + 2]);
				float ry1 = Float.parseFloat(data[index + 3]);
				float rx2 = Float.parseFloat(data[index + 4]);
				float ry2 = Float.parseFloat(data[index + 5]);
				// The two corners become four points in the order (x1,y1), (x2,y1), (x2,y2),
				// (x1,y2); corners (0,0) and (2,1) give (0,0), (2,0), (2,1), (0,1).
				float rectX[] = new float[4];
				float rectY[] = new float[4];
				rectX[0] = rx1;
				rectX[3] = rx1;
				rectY[0] = ry1;
				rectY[1] = ry1;
				rectX[1] = rx2;
				rectX[2] = rx2;
				rectY[2] = ry2;
				rectY[3] = ry2;
				shapes.add(new Shape(order, 4, rectX, rectY, null, true));
				index += 6;		
			}else if(data[index].compareToIgnoreCase("[CIRCLE]") == 0){
				shapes.add(new Shape(Shape.CIRCLE, Integer.decode(data[index + 1]).intValue(),
						Float.parseFloat(data[index + 2]), Float.parseFloat(data[index + 3]), 
						Float.parseFloat(data[index + 4]), Float.parseFloat(data[index + 5])));
				index += 6;
			}else if(data[index].compareToIgnoreCase("[ANDTEXT]") == 0){
				int order = Integer.decode(data[index + 1]).intValue();
				float x = Float.parseFloat(data[index + 2]);
				float y = Float.parseFloat(data[index + 3]);
				// The text is one whole line, so a text with a newline can't round-trip through
				// this format.
				String text = data[index + 4];
				float fontSize = Float.parseFloat(data[index + 5]);
				shapes.add(new Shape(Shape.TEXT, order, x, y, text, fontSize));
				index += 6;				
			}else if(data[index].compareToIgnoreCase("[NOTES]") == 0){
				int order = Integer.decode(data[index + 1]).intValue();
				float x = Float.parseFloat(data[index + 2]);
				float y = Float.parseFloat(data[index + 3]);
				String text = data[index + 4];
				// Notes have no font-size line, so 0 is passed and only five lines after the tag
				// are used.
				shapes.add(new Shape(Shape.NOTE, order, x, y, text, 0));
				index += 5;				
			}else if(data[index].compareToIgnoreCase("[ARC]") == 0){
				int order = Integer.decode(data[index + 1]).intValue();
				float sx = Float.parseFloat(data[index + 2]);
				float sy = Float.parseFloat(data[index + 3]);
				float midx = Float.parseFloat(data[index + 4]);
				float midy = Float.parseFloat(data[index + 5]);
				float ex = Float.parseFloat(data[index + 6]);
				float ey = Float.parseFloat(data[index + 7]);
				float cx = Float.parseFloat(data[index + 8]);
				float cy = Float.parseFloat(data[index + 9]);
				// Arc records carry four x/y pairs after the order, so ten lines are used.
				shapes.add(new Shape(order, sx, sy, midx, midy, ex, ey, cx, cy));
				index += 10;				
			}else{
				index++;
			}
		}while(index < data.length);
	}
	public final int getShapeCount(){
		return shapes.size();
	}
	
	public final Shape getShape(int index){
		return (Shape)shapes.get(index);
	}
	
	/**
	 * Adds the same offset to every point of each selected shape; an empty selection changes
	 * nothing.
	 */
	public final void moveSelected(float x, float y){
		if(selection.size() > 0){
			for(int cnt=0; cnt<selection.size(); cnt++){
				Shape s = (Shape)shapes.get(((Integer)selectedIndices.get(cnt)).intValue());
				int pointCount = s.xs.length;
				for(int index=0; index<pointCount; index++){
					s.xs[index] += x;
					s.ys[index] += y;
				}
			}
		}
	}
	
	/**
	 * Replaces each point of every selected shape with the point that Geometry.pointAtAngle gives
	 * for the pivot and the from/to pair.
	 */
	public final void transformSelected(float px, float py, float fromX, float fromY, float toX, float toY){
		if(selection.size() > 0){
			for(int cnt=0; cnt<selection.size(); cnt++){
				Shape s = (Shape)shapes.get(((Integer)selectedIndices.get(cnt)).intValue());
				for(int index=0; index<s.xs.length; index++){
					float newPoints[] = Geometry.pointAtAngle(px, py, fromX, fromY, toX, toY, s.xs[index], s.ys[index]);
					s.xs[index] = newPoints[0];
					s.ys[index] = newPoints[1];
				}
			}
		}		
	}
	
	/**
	 * Writes each shape that is neither selected nor has its order listed in ignore, which must
	 * not be null. Shape.write gets the count of ignored orders below the shape's own order. With
	 * ignore {2, 5}, order 7 gets 2, order 3 gets 1 and order 5 is skipped.
	 */
	public final void writeShapes(DataOutputStream out, int[] ignore){
		int scount = shapes.size();
		int ignoreCount = ignore.length;
		for(int cnt=0; cnt<scount; cnt++){
			int order = 0;
			Shape s = (Shape)shapes.get(cnt);
			if(ignoreCount > 0){
				for(int index=0; index<ignoreCount; index++){
					if(ignore[index] < s.order)
						order++;
					else if(ignore[index] == s.order){
						order = -1;
						break;
					}
				}
			}
			if(order < 0)
				continue;
			else if(!s.selected)
				s.write(out, order);
		}
	}
	
	public final void addShape(Shape s){
		shapes.add(s);
	}
	
	/**
	 * Same point replacement as transformSelected, but on the given positions; null or empty
	 * indices do nothing.
	 */
	public final void transformShapes(int[] shapeIndices, float px, float py, float fromX, float fromY, float toX, float toY){
		if((shapeIndices != null) && (shapeIndices.length > 0)){
			for(int cnt=0; cnt<shapeIndices.length; cnt++){
				Shape s = (Shape)shapes.get(shapeIndices[cnt]);
				for(int index=0; index<s.xs.length; index++){
					float[] newPoints = Geometry.pointAtAngle(px, py, fromX, fromY, toX, toY, s.xs[index], s.ys[index]);
					s.xs[index] = newPoints[0];
					s.ys[index] = newPoints[1];
				}
			}
		}	
	}
	
	/**
	 * Returns {x, y, distance}, with 9999999 as the starting distance, so {0, 0, 9999999} means no
	 * candidate was found. In snap mode each selected shape offers the nearest outline point for
	 * lines, polylines, arcs and dimensions, and the midpoint for lines and polylines. Circles and
	 * arcs offer their centre and their point 1. The closest of these wins. In mark mode it
	 * returns null and records point codes in selection instead.
	 */
	public final float[] findNearestPoint(float px, float py, boolean markPoints){
		float[] closest = {0.0f, 0.0f, 9999999.0f};
		if(!markPoints){
			// nearest snap point over all selected shapes
			for(int cnt=0; cnt<selectedIndices.size(); cnt++){
				Shape s = (Shape) shapes.get(((Integer) selectedIndices.get(cnt)).intValue());

				float[] startPoint = { 0.0f, 0.0f, 9999999.0f };
				
				if(s.shapeType == Shape.LINE || s.shapeType == Shape.POLYLINE || s.shapeType == Shape.ARC || s.shapeType == Shape.DIMENSION_LINEAR || s.shapeType == Shape.DIMENSION_ALIGNED){
					float[] nearest = s.nearestPoint(px, py);
					startPoint = new float[] { nearest[0], nearest[1], nearest[2] };
				}
				if(s.shapeType == Shape.LINE || s.shapeType == Shape.POLYLINE){
					float[] mid = s.snapMidpoint(px, py);
					if(mid[2] < startPoint[2])
						startPoint = new float[] { mid[0], mid[1], mid[2] };
				}
				if(s.shapeType == Shape.CIRCLE || s.shapeType == Shape.ARC){
					float[] center = s.snapCenter(px, py);
					if(center[2] < startPoint[2])
						startPoint = new float[] { center[0], center[1], center[2] };
					float dist = Geometry.distance(px, py, s.xs[1], s.ys[1]);
					if(dist < startPoint[2])
						startPoint = new float[] { s.xs[1], s.ys[1], dist };
				}
				
				if(startPoint[2] < closest[2])
					closest = new float[] { startPoint[0], startPoint[1], startPoint[2] };
			}	
		}else{
			// record which point of each selected shape lies exactly on the given point
			for(int cnt=0; cnt<selectedIndices.size(); cnt++){
				Shape s = (Shape)shapes.get(((Integer)selectedIndices.get(cnt)).intValue());
				boolean found = false;
				for(int index=0; index<s.pointCount; index++){
					// Exact float equality, so px, py must equal a stored coordinate exactly to
					// count as a hit.
					if((s.xs[index] == px) && (s.ys[index] == py)){
						// A circle's point 0 and an arc's point 3 map to -1, so moving them later
						// moves the whole shape.
						if((s.shapeType == Shape.CIRCLE) && (index == 0))
							selection.put(selectedIndices.get(cnt), Integer.valueOf(-1));
						else if((s.shapeType == Shape.ARC) && (index == 3))
							selection.put(selectedIndices.get(cnt), Integer.valueOf(-1));
						else
							selection.put(selectedIndices.get(cnt), Integer.valueOf(index));
						found = true;
						break;
					}
				}
				// Midpoints are tried only when no vertex matched; a shape with no match at all
				// keeps its earlier code.
				if(!found){
					if(s.shapeType == Shape.LINE){
						float x = (s.xs[0] + s.xs[1]) * 0.5f;
						float y = (s.ys[0] + s.ys[1]) * 0.5f;
						if((x == px) && (y == py))
							selection.put(selectedIndices.get(cnt), Integer.valueOf(-1));
					}else if(s.shapeType == Shape.POLYLINE){
						if(s.pointCount > 1){
							for(int index=1; index<s.pointCount; index++){
								float[] mid = Shape.arcMidpoint(s.xs[index - 1], s.ys[index - 1], s.xs[index], s.ys[index], s.bulges[index - 1]);
								if((mid[0] == px) && (mid[1] == py)){
									// The segment ending at index gets code index + pointCount -
									// 1, its start point plus pointCount; with 4 points, segment
									// 1→2 is code 5.
									selection.put(selectedIndices.get(cnt), Integer.valueOf(index + s.pointCount - 1));
									found = true;
									break;
								}
							}
							if(!found && s.closed){
								float[] mid = Shape.arcMidpoint(s.xs[s.pointCount - 1], s.ys[s.pointCount - 1], s.xs[0], s.ys[0], s.bulges[s.pointCount - 1]);
								if((mid[0] == px) && (mid[1] == py))
									selection.put(selectedIndices.get(cnt), Integer.valueOf((2 * s.pointCount) - 1));
							}
						}
					}
				}
			}	
			closest = null;
		}
		return closest;
	}
	public final int getSelectionCount(){
		return selection.size();
	}
	/**
	 * Replaces each point of every selected shape with the point Geometry.pointAtRatio gives for
	 * the start, end and centre pairs.
	 */
	public final void mapSelected(float sx, float sy, float ex, float ey, float cx, float cy){
		if(selection.size() > 0){
			for(int cnt=0; cnt<selection.size(); cnt++){
				Shape s = (Shape)shapes.get(((Integer)selectedIndices.get(cnt)).intValue());
				for(int index=0; index<s.xs.length; index++){
					float[] newPoints = Geometry.pointAtRatio(sx, sy, ex, ey, cx, cy, s.xs[index], s.ys[index]);
					s.xs[index] = newPoints[0];
					s.ys[index] = newPoints[1];
				}
			}
		}	
	}
	/**
	 * Copies each selected shape with the offset added and appends the copies to the list. It
	 * returns their new positions in selection order, so 10 shapes with 2 selected give [10, 11],
	 * and null when nothing is selected.
	 */
	public final int[] duplicateSelected(float offsetx, float offsety){
		if(selection.size() > 0){
			int[] newIndices = new int[selection.size()];
			for(int cnt=0; cnt<selection.size(); cnt++){
				Shape newShape = new Shape();
				Shape old = (Shape)shapes.get(((Integer)selectedIndices.get(cnt)).intValue());
				newShape.copyFrom(old);
				for(int index=0; index < newShape.xs.length; index++){
					newShape.xs[index] = newShape.xs[index] + offsetx;
					newShape.ys[index] = newShape.ys[index] + offsety;
				}
				shapes.add(newShape);
				newIndices[cnt] = shapes.size() - 1;
			}
			return newIndices;
		}else
			return null;
	}
	/**
	 * Key is a shape's position in shapes.
	 */
	public final boolean isSelected(int key){
		return selection.containsKey(Integer.valueOf(key));
	}

	public final void mapShapes(int[] shapeIndices, float sx, float sy, float ex,	float ey, float cx, float cy) {
		if((shapeIndices != null) && (shapeIndices.length > 0)){
			for(int cnt=0; cnt<shapeIndices.length; cnt++){
				Shape s = (Shape)shapes.get(shapeIndices[cnt]);
				for(int index=0; index<s.xs.length; index++){
					float[] newPoints = Geometry.pointAtRatio(sx, sy, ex, ey, cx, cy, s.xs[index], s.ys[index]);
					s.xs[index] = newPoints[0];
					s.ys[index] = newPoints[1];
				}
			}
		}
	}

	/**
	 * Moves what each selection entry's code points at, then marks the entry -3, so a second call
	 * moves nothing until the codes are set again. Every entry of selectedIndices must have a code
	 * in selection.
	 */
	public final void moveSelectedPoints(float offsetx, float offsety) {
		for(int cnt=0; cnt<selectedIndices.size(); cnt++){
			int index = ((Integer)selection.get(selectedIndices.get(cnt))).intValue();
			if(index == -3)
				continue;
			Shape s = (Shape)shapes.get(((Integer)selectedIndices.get(cnt)).intValue());
			if(index == -1){
				for(int cnt2=0; cnt2<s.pointCount; cnt2++){
					s.xs[cnt2] =  s.xs[cnt2] + offsetx;
					s.ys[cnt2] =  s.ys[cnt2] + offsety;
				}
			}else if(index < s.pointCount){
				s.xs[index] = s.xs[index] + offsetx;
				s.ys[index] = s.ys[index] + offsety;
			}else{
				// indices past the point count refer to segment midpoints
				index = index - s.pointCount;
				int nextPoint = 0;
				if(index + 1 < s.pointCount)
					nextPoint = index + 1;
				// A straight segment moves both of its ends. A curved one keeps its ends and gets
				// a new bulge, so the arc passes through the shifted midpoint.
				if(s.bulges[index] == 0){
					s.xs[index] = s.xs[index] + offsetx;
					s.ys[index] = s.ys[index] + offsety;
					s.xs[nextPoint] = s.xs[nextPoint] + offsetx;
					s.ys[nextPoint] = s.ys[nextPoint] + offsety;
				}else{
					float[] mid = Shape.arcMidpoint(s.xs[index], s.ys[index], s.xs[nextPoint], s.ys[nextPoint], s.bulges[index]);
					s.bulges[index] = Shape.arcBulge(s.xs[index], s.ys[index], mid[0] + offsetx, mid[1] + offsety, s.xs[nextPoint], s.ys[nextPoint]);
				}
			}
			selection.put(selectedIndices.get(cnt), Integer.valueOf(-3));
		}
	}
}
