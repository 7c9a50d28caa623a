/*
 * Finds the point a drawing cursor should lock onto. snapPoint scans the drawing's shapes,
 * skipping selected ones and those on hidden or erased layers, and keeps the two nearest shapes
 * plus the nearest type-2/4 and type-8 reference points. It then tries nine feature modes in a
 * fixed order, each switched on by a flag in gridCells, and keeps the first candidate whose
 * distance is within currentColor divided by zoom. If none qualifies, it rounds the cursor to the
 * grid instead. The chosen point is returned and also kept in anchorPoint, which is reset to null
 * when nothing snaps.
 */
package net.mitatia.andcad_demo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import net.mitatia.math.Geometry;

public class Game extends SurfaceView implements SurfaceHolder.Callback{
	
	/**
	 * Divides currentColor to give the snap reach in drawing units, so the reach shrinks as zoom
	 * grows; with a positive currentColor, a zoom of zero makes the reach infinite.
	 */
	float zoom;
	/**
	 * Grid spacing is gridSize / unitScale, e.g. gridSize 1 and unitScale 0.1 give a spacing of
	 * 10.
	 */
	float unitScale;
	public float gridSize;
	
	/**
	 * Last snapped point as [x, y]. Every snapPoint call rewrites it with a new array, or sets it
	 * to null when nothing snaps.
	 */
	private float[] anchorPoint;
	
	/**
	 * Only column 1 is read, and a value of 1 switches a mode on. Row 0 is the master switch, rows
	 * 1 to 9 are the feature modes in the order they are tried, and row 10 is the grid. At least
	 * 11 rows of two columns are needed to avoid index exceptions.
	 */
	public int[][] gridCells;
	public String label;
	/**
	 * Used in snapPoint as the snap reach before dividing by zoom.
	 */
	public int currentColor;
	
	/**
	 * Shapes are read by index through getShape(i), so indices taken during the scan stay valid
	 * only while the list is unchanged.
	 */
	ShapeCollection drawing;
	
	/**
	 * Checked with each shape's order value to leave out shapes on hidden or erased layers.
	 */
	public LayerTable layers;
	
	/**
	 * Snaps the cursor to the first enabled shape feature within reach, trying the modes in order,
	 * and otherwise to the grid. Returns the snapped point, or null when nothing is close enough.
	 */
	private float[] snapPoint(float cursX, float cursY, float selX, float selY){
		// Holds a candidate as [x, y, distance]. The third slot is what gets compared against the
		// reach.
		float[] snapCoords = null;
		// Set only when a feature candidate passes the reach test. Grid snapping does not use this
		// flag.
		boolean snapped = false;
		
		// With the master flag off, every other step is skipped and the method clears anchorPoint
		// and returns null.
		if(gridCells[0][1]==1){
		    int shape1 = -1;
		    int shape2 = -1;
		    int g1 = -1;
		    int g2 = -1;
		    // 10000 acts as "no candidate yet", so a shape farther than that can never become
		    // shape1 or shape2.
		    float dist1 = 10000f;
		    float dist2 = 10000f;
		    float distG = 10000f;
		    float distH = 10000f;
			if(drawing.shapes.size()>0){
		        int i = 0;
		        for(i=0;i < drawing.shapes.size();i++){
			        Shape b = drawing.getShape(i);
			        // Selected shapes are skipped so the shape being edited cannot snap to itself.
			        if(b.selected || !layers.isLayerVisible(b.order) || layers.isLayerErased(b.order)){
        	            continue;
	            	}
	            	else{
	            		// A result of -1 or less from distanceTo is ignored. Because the test is
	            		// <=, a later shape at the same distance takes shape1's place. Example:
	            		// distances 5, 3, 8 leave shape1 at index 1 (3) and shape2 at index 0 (5).
	            		float dist = b.distanceTo(cursX, cursY);
	            		if(dist>-1 && dist <= dist1){
	            			dist2 = dist1;
	            			dist1 = dist;
	            			shape2 = shape1;
	            			shape1 = i;
	            		}
	            		else if(dist>-1 && dist <= dist2){
	            			dist2 = dist;
	            			shape2 = i;
	            		}
	            		
	            		// Separately tracks the type-2 or type-4 shape whose reference point
	            		// (point 0 for type 2, point 3 for type 4) is nearest the cursor. Only
	            		// mode 9 uses this, through g1.
	            		if(b.shapeType == 2 || b.shapeType == 4){
	            			float dstG = 0f;
	            			if(b.shapeType == 2)
	            				dstG = Geometry.distance(cursX, cursY, b.xs[0], b.ys[0]);
	            			else if(b.shapeType == 4)
	            				dstG = Geometry.distance(cursX, cursY, b.xs[3], b.ys[3]);
	            			
	    	            	if(dstG < distG){
	    	            		g1 = i;
	    	            		distG = dstG;
	    	            	}
	    	            }
	    	            // Tracks the type-8 shape with point 0 nearest the cursor. Only mode 6
	    	            // uses this, through g2.
	    	            if(b.shapeType == 8){
	                		float dstH = Geometry.distance(cursX, cursY, b.xs[0], b.ys[0]);
	                		if(dstH < distH){
	                			g2 = i;
	                			distH = dstH;
	                		}
	                	}
	            	}
		        }
		        
		        // Every mode reads shape1, g1 or g2, so with no shape in range the code goes
		        // straight to grid snapping.
		        if(shape1 >= 0){
			        // Modes 1 to 9 are tried in this order. A mode that is switched off, or that
			        // does not apply, leaves snapCoords as it was from the previous pass.
			        for(int qq=1;qq<10;qq++){
			        	// Mode 1 intersects the two nearest shapes, so it needs shape2 as well.
			        	if(qq==1 && gridCells[1][1]==1 && shape2>=0){
			        		int s1 = shape1;
			        		int s2 = shape2;
			        		Shape a = drawing.getShape(s1);
			        		Shape b = drawing.getShape(s2);
			        		// Each branch below either fills this array or sets it to null, and
			        		// null moves the loop on to the next mode.
			        		snapCoords = new float[3];
			        		
			        		// Both shapes are treated as full circles around point 0 with
			        		// chordLength() as the radius. Of the two intersections, the one
			        		// nearer the cursor wins, and a tie goes to the second.
			        		if(a.shapeType == 2 && b.shapeType == 2){
			        			float x0 = a.xs[0];
			        			float y0 = a.ys[0];
			        			float r0 = a.chordLength();
			        			float x1 = b.xs[0];
			        			float y1 = b.ys[0];
			        			float r1 = b.chordLength();
			        			float[] iPoint = Geometry.circleCircleIntersection(x0,y0,r0,x1,y1,r1);
			        			float pdist1 = Geometry.distance(cursX, cursY, iPoint[0],iPoint[1]);
			            		float pdist2 = Geometry.distance(cursX, cursY, iPoint[2],iPoint[3]);
			        			if(pdist1 < pdist2){
			        				snapCoords[0] = iPoint[0];
			        				snapCoords[1] = iPoint[1];
			        				snapCoords[2] = pdist1;
			        			}
			        			else{
			        				snapCoords[0] = iPoint[2];
			        				snapCoords[1] = iPoint[3];
			        				snapCoords[2] = pdist2;
			        			}
			        		}
			        		else if(a.shapeType == 0 && b.shapeType == 0){
			        			// Returns null when the segments do not cross, which drops this
			        			// mode.
			        			float[] iPoint =  Geometry.segmentIntersection
			        					(a.xs[0], a.ys[0], a.xs[1], a.ys[1], b.xs[0], b.ys[0], b.xs[1], b.ys[1]);
			        	   		if(iPoint!=null){
				        			snapCoords[0] = iPoint[0];
				        			snapCoords[1] = iPoint[1];
				        			snapCoords[2] = Geometry.distance(cursX, cursY, snapCoords[0], snapCoords[1]);
			        	   		}
			        	   		else
									snapCoords = null;
			        		}
							else if(a.shapeType == 4 && b.shapeType == 4){
			        			// Type 4 is treated as an arc centred on point 3 with
			        			// chordLength() as the radius. The intersections of the two full
			        			// circles are then kept only if they lie on both arcs.
			        			float x0 = a.xs[3];
			        			float y0 = a.ys[3];
			        			float r0 = a.chordLength();
			        			float x1 = b.xs[3];
			        			float y1 = b.ys[3];
			        			float r1 = b.chordLength();
			        			float[] iPoint = Geometry.circleCircleIntersection(x0,y0,r0,x1,y1,r1);
			        			float[] angsA = Shape.arcAngles(a.xs[3], a.ys[3], a.xs[0], a.ys[0], a.xs[1], a.ys[1], a.xs[2], a.ys[2]);
			        			// Turns the second value from arcAngles (a sweep) into an end
			        			// angle, e.g. start 30 and sweep 90 give the range 30 to 120.
			        			angsA[1] = angsA[0] + angsA[1];
			        			float[] angsB = Shape.arcAngles(b.xs[3], b.ys[3], b.xs[0], b.ys[0], b.xs[1], b.ys[1], b.xs[2], b.ys[2]);
			        			angsB[1] = angsB[0] + angsB[1];
			        			float[] iA = {Geometry.angleDegrees(a.xs[3], a.ys[3], iPoint[0], iPoint[1]), 
			        					Geometry.angleDegrees(b.xs[3], b.ys[3], iPoint[0], iPoint[1])};
			        			float[] iB = {Geometry.angleDegrees(a.xs[3], a.ys[3], iPoint[2], iPoint[3]), 
			        					Geometry.angleDegrees(b.xs[3], b.ys[3], iPoint[2], iPoint[3])};
			        			// If both intersections lie on both arcs, the one nearer the
			        			// cursor wins. Otherwise the one that lies on both arcs wins, and
			        			// if neither does, this mode gives nothing.
			        			if(Geometry.isAngleBetween(angsA[0], angsA[1], iA[0]) && Geometry.isAngleBetween(angsB[0], angsB[1], iA[1]) && 
			        					Geometry.isAngleBetween(angsA[0], angsA[1], iB[0]) && Geometry.isAngleBetween(angsB[0], angsB[1], iB[1])){
					    			float pdist1 = Geometry.distance(cursX, cursY, iPoint[0],iPoint[1]);
				            		float pdist2 = Geometry.distance(cursX, cursY, iPoint[2],iPoint[3]);
				        			if(pdist1 < pdist2){
				        				snapCoords[0] = iPoint[0];
				        				snapCoords[1] = iPoint[1];
				        				snapCoords[2] = pdist1;
				        			}
				        			else{
				        				snapCoords[0] = iPoint[2];
				        				snapCoords[1] = iPoint[3];
				        				snapCoords[2] = pdist2;
				        			}
								}
			        			else if(Geometry.isAngleBetween(angsA[0], angsA[1], iA[0]) && Geometry.isAngleBetween(angsB[0], angsB[1], iA[1])){
									snapCoords[0] = iPoint[0];
						            snapCoords[1] = iPoint[1];
			        				snapCoords[2] = Geometry.distance(cursX, cursY, iPoint[0],iPoint[1]);
								}
			        			else if(Geometry.isAngleBetween(angsA[0], angsA[1], iB[0]) && Geometry.isAngleBetween(angsB[0], angsB[1], iB[1])){
									snapCoords[0] = iPoint[2];
						            snapCoords[1] = iPoint[3];
			        				snapCoords[2] = Geometry.distance(cursX, cursY, iPoint[2],iPoint[3]);
								}
			        			else
			        				snapCoords = null;
			        		}
							else if((a.shapeType == 2 && b.shapeType == 4)||
			        				(a.shapeType == 4 && b.shapeType == 2)){
			        			// Here c is the type-2 shape and d the type-4 shape. Only d's
			        			// angle range is checked, because c is a full circle.
			        			Shape c;
			        			Shape d;
			        			if(a.shapeType == 2){
			        				c = a;
			        			}
			        			else{
			        				c = b;
			        			}
			        			if(a.shapeType == 4){
			        				d = a;
			        			}
			        			else{
			        				d = b;
			        			}
			        			float x0 = c.xs[0];
			        			float y0 = c.ys[0];
			        			float r0 = c.chordLength();
			        			float x1 = d.xs[3];
			        			float y1 = d.ys[3];
			        			float r1 = d.chordLength();
			        			float[] iPoint = Geometry.circleCircleIntersection(x0,y0,r0,x1,y1,r1);
			        			float[] shapeAnglesB = Shape.arcAngles(d.xs[3], d.ys[3], d.xs[0], d.ys[0], d.xs[1], d.ys[1], d.xs[2], d.ys[2]);
			        			shapeAnglesB[1] = shapeAnglesB[0] + shapeAnglesB[1];
			        			float[] iA = {Geometry.angleDegrees(d.xs[3], d.ys[3], iPoint[0], iPoint[1]), 
			        					Geometry.angleDegrees(d.xs[3], d.ys[3], iPoint[2], iPoint[3])};
			        			if(Geometry.isAngleBetween(shapeAnglesB[0], shapeAnglesB[1], iA[0]) && Geometry.isAngleBetween(shapeAnglesB[0], shapeAnglesB[1], iA[1])){
					    			float pdist1 = Geometry.distance(cursX, cursY, iPoint[0],iPoint[1]);
				            		float pdist2 = Geometry.distance(cursX, cursY, iPoint[2],iPoint[3]);
				        			if(pdist1 < pdist2){
				        				snapCoords[0] = iPoint[0];
				        				snapCoords[1] = iPoint[1];
				        				snapCoords[2] = pdist1;
				        			}
				        			else{
				        				snapCoords[0] = iPoint[2];
				        				snapCoords[1] = iPoint[3];
				        				snapCoords[2] = pdist2;
				        			}
								}
			        			else if(Geometry.isAngleBetween(shapeAnglesB[0], shapeAnglesB[1], iA[0])){
									snapCoords[0] = iPoint[0];
						            snapCoords[1] = iPoint[1];
			        				snapCoords[2] = Geometry.distance(cursX, cursY, iPoint[0],iPoint[1]);
								}
			        			else if(Geometry.isAngleBetween(shapeAnglesB[0], shapeAnglesB[1], iA[1])){
									snapCoords[0] = iPoint[2];
						            snapCoords[1] = iPoint[3];
			        				snapCoords[2] = Geometry.distance(cursX, cursY, iPoint[2],iPoint[3]);
								}
			        			else
			        				snapCoords = null;
			        		}
							else if((a.shapeType == 0 && b.shapeType == 4)||
			        				(a.shapeType == 4 && b.shapeType == 0)){
			        			// Here the roles are reversed: c is the type-4 shape and d the
			        			// type-0 segment from point 0 to point 1.
			        			Shape c;
			        			Shape d;
			        			if(a.shapeType == 4){
			        				c = a;
			        			}
			        			else{
			        				c = b;
			        			}
			        			if(a.shapeType == 0){
			        				d = a;
			        			}
			        			else{
			        				d = b;
			        			}
				        		// The result is null, two values (one hit) or four values (two
				        		// hits). Each hit is then checked against the arc's angle range.
				        		float[] iPoint =  Geometry.circleSegmentIntersection
				        					(c.xs[3], c.ys[3], c.chordLength(), d.xs[0], d.ys[0], d.xs[1], d.ys[1]);
				            	if(iPoint!=null){
				        			float[] shapeAnglesC = Shape.arcAngles(c.xs[3], c.ys[3], c.xs[0], c.ys[0], c.xs[1], c.ys[1], c.xs[2], c.ys[2]);
				        			shapeAnglesC[1] = shapeAnglesC[0] + shapeAnglesC[1];
				            		// A single hit counts only if its angle from the centre lies
				            		// inside the arc.
				            		if(iPoint.length == 2){
				            			float pointAngle = Geometry.angleDegrees(c.xs[3], c.ys[3], iPoint[0], iPoint[1]);
				            			if(Geometry.isAngleBetween(shapeAnglesC[0], shapeAnglesC[1], pointAngle)){
						    				snapCoords[0] = iPoint[0];
						    				snapCoords[1] = iPoint[1];
						    				snapCoords[2] = Geometry.distance(cursX, cursY, iPoint[0], iPoint[1]);
					        			}
					        			else{
											snapCoords = null;
					        			}
									}
				            		else if(iPoint.length == 4){
										float[] angsI = {Geometry.angleDegrees(c.xs[3], c.ys[3], iPoint[0], iPoint[1]),
												Geometry.angleDegrees(c.xs[3], c.ys[3], iPoint[2], iPoint[3])};
					        			// Same choice as for two arcs: both hits on the arc means
					        			// the nearer one wins, otherwise whichever one lies on the
					        			// arc.
					        			if(Geometry.isAngleBetween(shapeAnglesC[0], shapeAnglesC[1], angsI[0]) && Geometry.isAngleBetween(shapeAnglesC[0], shapeAnglesC[1], angsI[1])){
						        			float pdist1 = Geometry.distance(cursX, cursY, iPoint[0],iPoint[1]);
						            		float pdist2 = Geometry.distance(cursX, cursY, iPoint[2],iPoint[3]);
						        			if(pdist1 < pdist2){
						        				snapCoords[0] = iPoint[0];
						        				snapCoords[1] = iPoint[1];
						        				snapCoords[2] = pdist1;
						        			}
						        			else{
						        				snapCoords[0] = iPoint[2];
						        				snapCoords[1] = iPoint[3];
						        				snapCoords[2] = pdist2;
						        			}
										}
					        			else if(Geometry.isAngleBetween(shapeAnglesC[0], shapeAnglesC[1], angsI[0])){
											snapCoords[0] = iPoint[0];
								            snapCoords[1] = iPoint[1];
					        				snapCoords[2] = Geometry.distance(cursX, cursY, iPoint[0],iPoint[1]);
										}
					        			else if(Geometry.isAngleBetween(shapeAnglesC[0], shapeAnglesC[1], angsI[1])){
											snapCoords[0] = iPoint[2];
								            snapCoords[1] = iPoint[3];
					        				snapCoords[2] = Geometry.distance(cursX, cursY, iPoint[2],iPoint[3]);
										}
					        			else
					        				snapCoords = null;
									}
				            		else
				            			snapCoords = null;
				            	}
				        		else
				        			snapCoords = null;
			        		}
							else if((a.shapeType == 0 && b.shapeType == 2)||
			        				(a.shapeType == 2 && b.shapeType == 0)){
			        			Shape c;
			        			Shape d;
			        			if(a.shapeType == 2){
			        				c = a;
			        			}
			        			else{
			        				c = b;
			        			}
			        			if(a.shapeType == 0){
			        				d = a;
			        			}
			        			else{
			        				d = b;
			        			}
				        		float[] iPoint =  Geometry.circleSegmentIntersection
				        					(c.xs[0], c.ys[0], c.chordLength(), d.xs[0], d.ys[0], d.xs[1], d.ys[1]);
				            	if(iPoint!=null){
				            		if(iPoint.length == 2){
					    				snapCoords[0] = iPoint[0];
					    				snapCoords[1] = iPoint[1];
					    				snapCoords[2] = Geometry.distance(cursX, cursY, iPoint[0], iPoint[1]);
				            		}
				            		else{
					        			float pdist1 = Geometry.distance(cursX, cursY, iPoint[0],iPoint[1]);
					            		float pdist2 = Geometry.distance(cursX, cursY, iPoint[2],iPoint[3]);
					        			if(pdist1 < pdist2){
					        				snapCoords[0] = iPoint[0];
					        				snapCoords[1] = iPoint[1];
					        				snapCoords[2] = pdist1;
					        			}
					        			else{
					        				snapCoords[0] = iPoint[2];
					        				snapCoords[1] = iPoint[3];
					        				snapCoords[2] = pdist2;
					        			}
				            		}
				            	}
				        		else
				        			snapCoords = null;
			        		}
			        		else
			        			snapCoords = null;
			        	}
			        	else if(qq==2 && gridCells[2][1]==1){
			        		int s = shape1;
			        		Shape c = drawing.getShape(s);
		        			snapCoords = c.nearestPoint(cursX, cursY);
			        	}
			        	else if(qq==3 && gridCells[3][1]==1){
			        		int s = shape1;
			        		Shape c = drawing.getShape(s);
		        			snapCoords = c.snapMidpoint(cursX, cursY);
			        	}
			        	else if(qq == 4 && gridCells[4][1]==1 && (selX != -9999999.0f || selY != -9999999.0f)){
			        		int s = shape1;
			        		Shape c = drawing.getShape(s);
		        			snapCoords = new float[3];
		        			if(c.shapeType==0){
				        		// Foot of the perpendicular from the selection point onto the line
				        		// through points 0 and 1. Its distance comes from
				        		// intersectionDistance between that line and the cursor, not from
				        		// the foot itself.
				        		float[] s4a = Geometry.perpendicularIntersection(c.xs[0], c.ys[0], c.xs[1], c.ys[1], selX, selY);
				        		snapCoords[0] = s4a[0];
				        		snapCoords[1] = s4a[1];
				        		snapCoords[2] = Geometry.intersectionDistance(c.xs[0], c.ys[0], c.xs[1], c.ys[1], cursX, cursY);
		        			}
		        			else if(c.shapeType==7){
		        				// For type 7, consecutive point pairs are tried as lines and the
		        				// one with the smallest intersectionDistance to the cursor is
		        				// kept. With pointCount 4 the pairs are (0,1), (1,2) and (2,3),
		        				// plus (0,3) when closed. Fewer than two points gives nothing.
		        				if(c.pointCount > 1){
			        				float[] pLA = Geometry.perpendicularIntersection(
			        						c.xs[0], c.ys[0], c.xs[1], c.ys[1], selX, selY);
			        				float xA = pLA[0];
			        				float yA = pLA[1];
			        				float distA = Geometry.intersectionDistance(
				        					c.xs[0], c.ys[0], c.xs[1], c.ys[1], cursX, cursY);
			        				if(c.pointCount > 2){
			        					for(int j=1; j<c.pointCount-1;j++){
					        				float[] pLB = Geometry.perpendicularIntersection(
					        						c.xs[j], c.ys[j], c.xs[j+1], c.ys[j+1], selX, selY);
					        				float xB = pLB[0];
					        				float yB = pLB[1];
					        				float distB = Geometry.intersectionDistance(
						        					c.xs[j], c.ys[j], c.xs[j+1], c.ys[j+1], cursX, cursY);
					        				if(distB < distA){
					        					distA = distB;
					        					xA = xB;
					        					yA = yB;
					        				}
			        					}
				        				// A closed shape also tests the closing pair, first point
				        				// to last.
				        				if(c.closed){
					        				float[] pLB = Geometry.perpendicularIntersection(
					        						c.xs[0], c.ys[0], c.xs[c.pointCount-1], c.ys[c.pointCount-1], selX, selY);
					        				float xB = pLB[0];
					        				float yB = pLB[1];
					        				float distB = Geometry.intersectionDistance(
						        					c.xs[0], c.ys[0], c.xs[c.pointCount-1], c.ys[c.pointCount-1], cursX, cursY);
					        				if(distB < distA){
					        					distA = distB;
					        					xA = xB;
					        					yA = yB;
					        				}
				        				}
			        				}
			        				snapCoords[0] = xA;
			        				snapCoords[1] = yA;
			        				snapCoords[2] = distA;
		        				}
		        				else{
		        					snapCoords = null;
		        				}
		        			}
		        			else if(c.shapeType==2){
		        				// The line from the centre toward the selection point crosses the
		        				// circle at two opposite points, at angle and angle + 180. The one
		        				// nearer the cursor is kept, and its distance is taken from
		        				// projectPoint.
		        				float angle = Geometry.angleDegrees(c.xs[0], c.ys[0], selX, selY);
		        				float r = c.chordLength();
		        				float[] pA = {c.xs[0] + Geometry.xOffset(r, angle), 
	        				     			c.ys[0] + Geometry.yOffset(r, angle)};
		        				float[] pB = {c.xs[0] + Geometry.xOffset(r, 180f + angle), 
				     			 			c.ys[0] + Geometry.yOffset(r, 180f + angle)};
		        				float pdist1 = Geometry.distance(pA[0], pA[1], cursX, cursY);
		        				float pdist2 = Geometry.distance(pB[0], pB[1], cursX, cursY);
		        				if(pdist1 < pdist2){
		        					snapCoords[0] = pA[0];
		        					snapCoords[1] = pA[1];
		        				}
		        				else{
		        					snapCoords[0] = pB[0];
		        					snapCoords[1] = pB[1];
		        				}
		        				float[] pT = c.projectPoint(cursX, cursY);
		        				snapCoords[2] = pT[2];
		        			}
		        			else if(c.shapeType==4){
		        				// Same two opposite points as for type 2, but each counts only if
		        				// its angle lies within the arc's start-to-end range.
		        				float[] angsA = Shape.arcAngles(c.xs[3], c.ys[3], c.xs[0], c.ys[0], c.xs[1], c.ys[1], c.xs[2], c.ys[2]);
		        				angsA[1] = angsA[0] + angsA[1];
		        				
		        				float angle = Geometry.angleDegrees(c.xs[3], c.ys[3], selX, selY);
		        				float r = c.chordLength();
		        				float[] pA = {c.xs[3] + Geometry.xOffset(r, angle), 
	        				     			c.ys[3] + Geometry.yOffset(r, angle)};
		        				float[] pB = {c.xs[3] + Geometry.xOffset(r, 180f + angle), 
				     			 			c.ys[3] + Geometry.yOffset(r, 180f + angle)};
		        				float angA = Geometry.angleDegrees(c.xs[3], c.ys[3], pA[0], pA[1]);
		        				float angB = Geometry.angleDegrees(c.xs[3], c.ys[3], pB[0], pB[1]);
		        				
		        				float pdist1 = Geometry.distance(pA[0], pA[1], cursX, cursY);
		        				float pdist2 = Geometry.distance(pB[0], pB[1], cursX, cursY);
		        				
		        				if(Geometry.isAngleBetween(angsA[0], angsA[1], angA) && Geometry.isAngleBetween(angsA[0], angsA[1], angB)){
			        				if(pdist1<pdist2){
			        					snapCoords[0] = pA[0];
			        					snapCoords[1] = pA[1];
			        				}
			        				else{
			        					snapCoords[0] = pB[0];
			        					snapCoords[1] = pB[1];
			        				}
		        				}
		        				else if(Geometry.isAngleBetween(angsA[0], angsA[1], angA)){
		        					snapCoords[0] = pA[0];
		        					snapCoords[1] = pA[1];
		        				}
		        				else if(Geometry.isAngleBetween(angsA[0], angsA[1], angB)){
		        					snapCoords[0] = pB[0];
		        					snapCoords[1] = pB[1];
		        				}
		        				
		        				float[] pT = c.projectPoint(cursX, cursY);
		        				snapCoords[2] = pT[2];
		        			}
		        			else{
		        				snapCoords = null;
		        			}
			        	}
			        	else if(qq == 5 && gridCells[5][1]==1){
			        		int s = shape1;
			        		Shape c = drawing.getShape(s);
			        		snapCoords = new float[3];
			        		if(c.shapeType==2){
			        			float r = c.chordLength();
				        		float pdist1 = Geometry.distance(cursX, cursY, c.xs[0] - r, c.ys[0]);
				        		float pdist2 = Geometry.distance(cursX, cursY, c.xs[0], c.ys[0] - r);
				        		float pdist3 = Geometry.distance(cursX, cursY, c.xs[0] + r, c.ys[0]);
				        		float pdist4 = Geometry.distance(cursX, cursY, c.xs[0], c.ys[0] + r);
				        		if(pdist1 < pdist2 && pdist1 < pdist3 && pdist1 < pdist4){
				        			snapCoords[0] = c.xs[0] - r;
				        			snapCoords[1] = c.ys[0];
				        			snapCoords[2] = pdist1;
				        		}
				        		else if(pdist2 < pdist1 && pdist2 < pdist3 && pdist2 < pdist4){
				        			snapCoords[0] = c.xs[0];
				        			snapCoords[1] = c.ys[0] - r;
				        			snapCoords[2] = pdist2;
				        		}
				        		else if(pdist3 < pdist1 && pdist3 < pdist2 && pdist3 < pdist4){
				        			snapCoords[0] = c.xs[0] + r;
				        			snapCoords[1] = c.ys[0];
				        			snapCoords[2] = pdist3;
				        		}
				        		else if(pdist4 < pdist1 && pdist4 < pdist2 && pdist4 < pdist3){
				        			snapCoords[0] = c.xs[0];
				        			snapCoords[1] = c.ys[0] + r;
				        			snapCoords[2] = pdist4;
				        		}
			        		}
			        		else if(c.shapeType==4){
				        		float[] shapeAngles = Shape.arcAngles(c.xs[3], c.ys[3], c.xs[0], c.ys[0], c.xs[1], c.ys[1], c.xs[2], c.ys[2]);
				        		float r = c.chordLength();
				        		// For an arc, an offset point counts only if its paired angle (180
				        		// for -x, 270 for -y, 360 for +x, 90 for +y) falls in start to
				        		// start+sweep, allowing for a wrap past 360. Otherwise its
				        		// distance is 10000000 so it cannot win. Example: start 300 and
				        		// sweep 120 include 360 but not 90, since 420 - 360 = 60.
				        		float pdist1 = (((shapeAngles[0] <= 180f && (shapeAngles[0] + shapeAngles[1]) >= 180f) || (shapeAngles[0] >= 180f && (shapeAngles[0] + shapeAngles[1]) - 360f >= 180f))? Geometry.distance(cursX, cursY, c.xs[3] - r, c.ys[3]) : 10000000f);
				        		float pdist2 = (((shapeAngles[0] <= 270f && (shapeAngles[0] + shapeAngles[1]) >= 270f) || (shapeAngles[0] >= 270f && (shapeAngles[0] + shapeAngles[1]) - 360f >= 270f))? Geometry.distance(cursX, cursY, c.xs[3], c.ys[3] - r) : 10000000f);
				        		float pdist3 = ((shapeAngles[0] <= 360f && (shapeAngles[0] + shapeAngles[1]) >= 360f)? Geometry.distance(cursX, cursY, c.xs[3] + r, c.ys[3]) : 10000000f);
				        		float pdist4 = (((shapeAngles[0] <= 90f && (shapeAngles[0] + shapeAngles[1]) >= 90f) || (shapeAngles[0] >= 90f && (shapeAngles[0] + shapeAngles[1]) - 360f >= 90f))? Geometry.distance(cursX, cursY, c.xs[3], c.ys[3] + r) : 10000000f);
				        		if(pdist1 < pdist2 && pdist1 < pdist3 && pdist1 < pdist4){
				        			snapCoords[0] = c.xs[3] - r;
				        			snapCoords[1] = c.ys[3];
				        			snapCoords[2] = pdist1;
				        		}
				        		else if(pdist2 < pdist1 && pdist2 < pdist3 && pdist2 < pdist4){
				        			snapCoords[0] = c.xs[3];
				        			snapCoords[1] = c.ys[3] - r;
				        			snapCoords[2] = pdist2;
				        		}
				        		else if(pdist3 < pdist1 && pdist3 < pdist2 && pdist3 < pdist4){
				        			snapCoords[0] = c.xs[3] + r;
				        			snapCoords[1] = c.ys[3];
				        			snapCoords[2] = pdist3;
				        		}
				        		else if(pdist4 < pdist1 && pdist4 < pdist2 && pdist4 < pdist3){
				        			snapCoords[0] = c.xs[3];
				        			snapCoords[1] = c.ys[3] + r;
				        			snapCoords[2] = pdist4;
				        		}
			        		}
			        		else{
			        			snapCoords = null;
			        		}
			        	}
			        	else if(qq == 6 && gridCells[6][1]==1 && g2 >= 0){
			        		int s = g2;
			        		Shape c = drawing.getShape(s);
		        			snapCoords = c.projectPoint(cursX, cursY);
			        	}
			        	else if(qq == 7 && gridCells[7][1]==1){
			        		int s = shape1;
			        		Shape c = drawing.getShape(s);
		        			snapCoords = c.projectPoint(cursX, cursY);
			        	}
			        	else if(qq == 8 && gridCells[8][1]==1 && (selX != -9999999.0f || selY != -9999999.0f)){
			        		int s = shape1;
			        		Shape c = drawing.getShape(s);
		        			snapCoords = new float[3];
		        			if(c.shapeType==2){
				        		// The circle with the selection point and the centre as the ends
				        		// of its diameter meets the shape's circle where the angle at the
				        		// meeting point is a right angle (Thales). These are the two
				        		// points where a line from the selection point touches the circle.
				        		float[] pTa = Geometry.midpoint(selX, selY, c.xs[0], c.ys[0]);
				        		float rA = Geometry.distance(pTa[0], pTa[1], c.xs[0], c.ys[0]);
				        		float[] pT1pT2 = Geometry.circleCircleIntersection(
				        				c.xs[0], c.ys[0], c.chordLength(), pTa[0], pTa[1], rA);
				        		float pdist1 = Geometry.distance(pT1pT2[0], pT1pT2[1], cursX, cursY);
				        		float pdist2 = Geometry.distance(pT1pT2[2], pT1pT2[3], cursX, cursY);
				        		if(pdist1 < pdist2){
				        			snapCoords[0] = pT1pT2[0];
				        			snapCoords[1] = pT1pT2[1];
				        			snapCoords[2] = pdist1;
				        		}
				        		else{
				        			snapCoords[0] = pT1pT2[2];
				        			snapCoords[1] = pT1pT2[3];
				        			snapCoords[2] = pdist2;
				        		}
		        			}
		        			else if(c.shapeType==4){
				        		float[] pTa = Geometry.midpoint(selX, selY, c.xs[3], c.ys[3]);
				        		float rA = Geometry.distance(pTa[0], pTa[1], c.xs[3], c.ys[3]);
				        		float[] pT1pT2 = Geometry.circleCircleIntersection(
				        				c.xs[3], c.ys[3], c.chordLength(), pTa[0], pTa[1], rA);
				        		
				        		float[] angsA = Shape.arcAngles(c.xs[3], c.ys[3], c.xs[0], c.ys[0], c.xs[1], c.ys[1], c.xs[2], c.ys[2]);
				        		angsA[1] = angsA[0] + angsA[1];
				        		
				        		float ang1 = Geometry.angleDegrees(c.xs[3], c.ys[3], pT1pT2[0], pT1pT2[1]);
				        		float ang2 = Geometry.angleDegrees(c.xs[3], c.ys[3], pT1pT2[2], pT1pT2[3]);
				        		
				        		float pdist1 = Geometry.distance(pT1pT2[0], pT1pT2[1], cursX, cursY);
				        		float pdist2 = Geometry.distance(pT1pT2[2], pT1pT2[3], cursX, cursY);
				        		// The arc test is written out here: an angle is accepted if it
				        		// lies in [start, end] or in [start - 360, end - 360]. Example:
				        		// start 300 and end 390 accept 20, because 20 lies in [-60, 30].
				        		if(((ang1 >= angsA[0] && ang1 <= angsA[1]) || (ang1 >= (angsA[0] - 360f) && ang1 <= (angsA[1] - 360f)))
				        				&& ((ang2 >= angsA[0] && ang2 <= angsA[1]) || (ang2 >= (angsA[0] - 360f) && ang2 <= (angsA[1] - 360f)))){
					        		if(pdist1 < pdist2){
					        			snapCoords[0] = pT1pT2[0];
					        			snapCoords[1] = pT1pT2[1];
					        			snapCoords[2] = pdist1;
					        		}
					        		else{
					        			snapCoords[0] = pT1pT2[2];
					        			snapCoords[1] = pT1pT2[3];
					        			snapCoords[2] = pdist2;
					        		}
				        		}
				        		else if((ang1 >= angsA[0] && ang1 <= angsA[1]) || (ang1 >= (angsA[0] - 360f) && ang1 <= (angsA[1] - 360f))){
					        		snapCoords[0] = pT1pT2[0];
				        			snapCoords[1] = pT1pT2[1];
				        			snapCoords[2] = pdist1;
				        		}
				        		else if((ang2 >= angsA[0] && ang2 <= angsA[1]) || (ang2 >= (angsA[0] - 360f) && ang2 <= (angsA[1] - 360f))){
					        		snapCoords[0] = pT1pT2[2];
				        			snapCoords[1] = pT1pT2[3];
				        			snapCoords[2] = pdist2;
				        		}
				        		else{
				        			snapCoords = null;
				        		}
		        			}
		        			else{
		        				snapCoords = null;
		        			}
			        	}
			        	else if(qq == 9 && gridCells[9][1]==1 && g1 >= 0){
			        		int s = g1;
			        		Shape c = drawing.getShape(s);
		        			snapCoords = c.endpointNear(cursX, cursY);
			        	}
			        	
			        	// the first mode whose point lies within the snap distance wins
			        	if(snapCoords != null &&  snapCoords[2] <= currentColor / this.zoom){
			        		snapped = true;
			        		break;
			        	}
			        }
		        }
			}
			// The returned array drops the distance slot, and anchorPoint gets its own copy of x
			// and y.
			if(snapped){
        		anchorPoint = new float[2];
        		anchorPoint[0] = snapCoords[0];
        		anchorPoint[1] = snapCoords[1];
        		return new float[] {snapCoords[0], snapCoords[1]};
        	}
	
			// The grid is tried only when no feature snapped. This includes an empty drawing and
			// the case where no shape1 was found.
			if(gridCells[10][1]==1){
				// Each coordinate is rounded to the nearest multiple of gSize, and exact halves go
				// toward zero. With gSize 10: 23 gives 20, 27 gives 30, and -23 gives -20, because
				// Java's % keeps the sign, so abs gives 3 and ceil(-2.3) gives -2.
				float gSize = gridSize / unitScale;
				float remX = (float) Math.abs(cursX % gSize);
				float remY = (float) Math.abs(cursY % gSize);
				float gridX = (float) (cursX >= 0.00f ? 
								 (remX <= 0.50f * gSize ? 
										 Math.floor(cursX / gSize) * gSize : 
											 Math.ceil(cursX / gSize) * gSize) : 
											 (remX <= 0.50f * gSize ? 
													 Math.ceil(cursX / gSize) * gSize : 
														 Math.floor(cursX / gSize) * gSize));
				float gridY = (float) (cursY >= 0.00f ? 
								 (remY <= 0.50f * gSize ? 
										 Math.floor(cursY / gSize) * gSize : 
											 Math.ceil(cursY / gSize) * gSize) : 
											 (remY <= 0.50f * gSize ? 
													 Math.ceil(cursY / gSize) * gSize : 
														 Math.floor(cursY / gSize) * gSize));
		
				// Unlike the feature modes, which use <=, the grid uses a strict < here, so a grid
				// point at exactly the reach does not snap.
				float dist10 = Geometry.distance(gridX, gridY, cursX, cursY);
				if(dist10 < currentColor/this.zoom){
	        		anchorPoint = new float[2];
	        		anchorPoint[0] = gridX;
	        		anchorPoint[1] = gridY;
	        		return new float[] {gridX,gridY};
	            }
			}
		}
		// Reached when the master flag is off or nothing is within reach. anchorPoint is cleared
		// so it never keeps an old anchor.
		anchorPoint = null;
		return null;
	}


}
