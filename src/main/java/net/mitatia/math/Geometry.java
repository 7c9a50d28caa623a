package net.mitatia.math;

public final class Geometry
{
	
	public static final float xOffset(float vLen, float angDegrees){return (float) (vLen*Math.cos((float) Math.toRadians(angDegrees)));}
	public static final float yOffset(float vLen, float angDegrees){return (float) (vLen*Math.sin((float) Math.toRadians(angDegrees)));}
	
	public static final float distance(float x1, float y1, float x2, float y2)
	{
		return (float) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
	}
	
	public static final boolean isAngleBetween(float t1, float t2, float t0)
	{
		// also accept the range shifted down by one full turn
		final boolean retVal = (t0 >= t1 && t0 <= t2) || (t0 >= t1 - 360 && t0 <= t2 - 360);
        return retVal;
	}
	
	public static final float[] circumcenter(float x1, float y1, float x2, float y2, float x3, float y3)
	{
		float[] retVal = null;

		// find the midpoint of each edge	
		final float mpPerp1X1 = (x1+x2)*.5f;
		final float mpPerp1Y1 = (y1+y2)*.5f;
		final float mpPerp2X1 = (x2+x3)*.5f;
		final float mpPerp2Y1 = (y2+y3)*.5f;
		
		// now push each midpoint in the direction of its perpendicular
		float e1Ang = angleDegrees(x1, y1, x2, y2) + 90.0f;
		float e2Ang = angleDegrees(x2, y2, x3, y3) + 90.0f;

		// use 30 units for the perpendicular length; for the intersection any length greater than zero will do
		final float mpPerp1X2 = mpPerp1X1 + xOffset(30, e1Ang);
		final float mpPerp1Y2 = mpPerp1Y1 + yOffset(30, e1Ang);
		
		final float mpPerp2X2 = mpPerp2X1 + xOffset(30, e2Ang);
		final float mpPerp2Y2 = mpPerp2Y1 + yOffset(30, e2Ang);
		
		float[] tmp = lineIntersection(mpPerp1X1, mpPerp1Y1, mpPerp1X2, mpPerp1Y2, mpPerp2X1, mpPerp2Y1, mpPerp2X2, mpPerp2Y2);
		if (tmp != null) retVal = tmp;
		
		return retVal;
	}
	
	public static final float[] circleSegmentIntersection(float cX, float cY, float cRadius, float sX1, float sY1, float sX2, float sY2)
	{
		float[] retVal = null;
		
		// is the segment a long line that intersects the arc?
		float[] nearestPoint = perpendicularIntersection(sX1, sY1, sX2, sY2, cX, cY);
		float distCToNearest = distance(cX, cY, nearestPoint[0], nearestPoint[1]);
		
		if (!(distCToNearest > cRadius && Math.abs(distCToNearest - cRadius) > .01f))
		{
			// is the segment's nearest point where the line intersects the segment?
			if (distCToNearest == cRadius || Math.abs(distCToNearest - cRadius) <= .01f)
			{
				if (((nearestPoint[0] >= sX1 && nearestPoint[0] <= sX2) || (nearestPoint[0] <= sX1 && nearestPoint[0] >= sX2)) && ((nearestPoint[1] >= sY1 && nearestPoint[1] <= sY2) || (nearestPoint[1] <= sY1 && nearestPoint[1] >= sY2)))
				{
					retVal = new float[]{nearestPoint[0], nearestPoint[1]};
				}
			}
			// circle arc collides with segment line; is either intersection point valid?
			else
			{
			
				float segAngleDegrees = angleDegrees(sX1, sY1, sX2, sY2);
				float nearToEdge = distCToNearest > 0 ? (float) Math.sqrt(cRadius*cRadius - distCToNearest*distCToNearest) : cRadius;
				
				float nearLineX1 = nearestPoint[0] + xOffset(nearToEdge, segAngleDegrees);
				float nearLineY1 = nearestPoint[1] + yOffset(nearToEdge, segAngleDegrees);
				
				float nearLineX2 = nearestPoint[0] + xOffset(nearToEdge, segAngleDegrees - 180);
				float nearLineY2 = nearestPoint[1] + yOffset(nearToEdge, segAngleDegrees - 180);
				
				boolean isInSegBounds1 = false;
				boolean isInSegBounds2 = false;
				
				if (((nearLineX1 >= sX1 && nearLineX1 <= sX2) || (nearLineX1 <= sX1 && nearLineX1 >= sX2)) && ((nearLineY1 >= sY1 && nearLineY1 <= sY2) || (nearLineY1 <= sY1 && nearLineY1 >= sY2)))
				{
					isInSegBounds1 = true;
				}
				if (((nearLineX2 >= sX1 && nearLineX2 <= sX2) || (nearLineX2 <= sX1 && nearLineX2 >= sX2)) && ((nearLineY2 >= sY1 && nearLineY2 <= sY2) || (nearLineY2 <= sY1 && nearLineY2 >= sY2)))
				{
					isInSegBounds2 = true;
				}
				
				if (isInSegBounds1 && isInSegBounds2)
				{
					retVal = new float[]{nearLineX1, nearLineY1, nearLineX2, nearLineY2};
				}
				else if (isInSegBounds1)
				{
					retVal = new float[]{nearLineX1, nearLineY1};
				}
				else if (isInSegBounds2)
				{
					retVal = new float[]{nearLineX2, nearLineY2};
				}
				
			}	
		}
		
		return retVal;
	}
	
	public static final float segmentDistance(float x1, float y1, float x2, float y2, float px, float py)
	{
		float retVal = -1.0f;
		
		float[] intPoint = nearestSegmentPoint(x1, y1, x2, y2, px, py);
		if (intPoint != null) retVal = distance(intPoint[0], intPoint[1], px, py);
		
		return retVal;
	}
	
	public static final float[] midpoint(float x1, float y1, float x2, float y2)
	{
		return new float[]{(x1+x2)*.5f, (y1+y2)*.5f};
	}
	
	
	public static final float[] lineIntersection(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4)
	{
		float[] retVal = null;

	    float a1 = y2-y1;
	    float b1 = x1-x2;
	    float c1 = a1*x1+b1*y1;
	    float a2 = y4-y3;
	    float b2 = x3-x4;
	    float c2 = a2*x3+b2*y3;
	    float delta = a1*b2 - a2*b1;

	    //If lines are parallel, there is no intersection point
	    if (delta != 0)
        {
        	float xInt = (b2*c1 - b1*c2)/delta;
    	    float yInt = (a1*c2 - a2*c1)/delta;
    	    		
    	    retVal = new float[]{xInt, yInt};
        }
        
        return retVal;
	}
	
	public static final float angleDegrees(float x1, float y1, float x2, float y2)
	{
		float retVal = 0.0f;
		float rAngle = 0.0f;
    	if (x2 - x1 >= 0)
        {
    		rAngle = (float) Math.atan((y2-y1)/(x2-x1));

    		// The Java trig functions return the radian of the angle, convert to degree
    		retVal = (float) Math.toDegrees(rAngle);	
        }
    	else
        {
    		rAngle = (float) Math.atan((y2-y1)/(x1-x2));
    		
    		retVal = 180.0f - (float) Math.toDegrees(rAngle);
        }
    	
    	if (retVal < 0) retVal += 360.0f;

    	return retVal;
	}
	
	public static final float[] nearestSegmentPoint(float x1, float y1, float x2, float y2, float px, float py)
	{
		float lineAngle = angleDegrees(x1, y1, x2, y2);
		float verticalAngle = lineAngle+90;
		float[] intersection = lineIntersection(x1, y1, x2, y2, px, py, px + xOffset(30, verticalAngle), py + yOffset(30, verticalAngle));
		
		float[] intLocation = new float[2];
		
		if (intersection == null)
		{
			intLocation = null;
		}
		else if ((intersection[0] < x1 && intersection[0] > x2 && intersection[1] < y1 && intersection[1] > y2) || (intersection[0] > x1 && intersection[0] < x2 && intersection[1] > y1 && intersection[1] < y2) || (intersection[0] > x1 && intersection[0] < x2 && intersection[1] < y1 && intersection[1] > y2) || (intersection[0] < x1 && intersection[0] > x2 && intersection[1] > y1 && intersection[1] < y2) || (lineAngle == 0 && intersection[0] > x1 && intersection[0] < x2) || (lineAngle == 180 && intersection[0] < x1 && intersection[0] > x2) || (lineAngle == 90 && intersection[1] > y1 && intersection[1] < y2) || (lineAngle == 270 && intersection[1] < y1 && intersection[1] > y2))
		{
			intLocation[0] = intersection[0];
			intLocation[1] = intersection[1];
		}
		else if (distance(x1, y1, px, py) < distance(x2, y2, px, py))
		{
			intLocation[0] = x1;
			intLocation[1] = y1;
		}
		else
		{
			intLocation[0] = x2;
			intLocation[1] = y2;
		}
		
		return intLocation;
	}
	
	/**
	 * Returns point where two finite line segments intersect, or returns null if line segments do not touch
	 * 
	 * @param x1 starting x of line one
	 * @param y1 starting y of line one
	 * @param x2 ending x of line one
	 * @param y2 ending y of line one
	 * @param x3 starting x of line two
	 * @param y3 starting y of line two
	 * @param x4 ending x of line two
	 * @param y4 ending y of line two
	 * @return intersection point [x, y] or null if line segments do not touch
	 */	
	public static final float[] segmentIntersection(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4)
	{
		float[] intersectionPoint = lineIntersection(x1, y1, x2, y2, x3, y3, x4, y4);
		boolean isOnSegment = true;
		if (intersectionPoint != null)
		{
			isOnSegment = !(intersectionPoint[0]-0.01 > x1 && intersectionPoint[0] > x2 || intersectionPoint[0]+0.01 < x1 && intersectionPoint[0] < x2) && isOnSegment;
			isOnSegment = !(intersectionPoint[0]-0.01 > x3 && intersectionPoint[0] > x4 || intersectionPoint[0]+0.01 < x3 && intersectionPoint[0] < x4) && isOnSegment;
			isOnSegment = !(intersectionPoint[1]-0.01 > y1 && intersectionPoint[1] > y2 || intersectionPoint[1]+0.01 < y1 && intersectionPoint[1] < y2) && isOnSegment;
			isOnSegment = !(intersectionPoint[1]-0.01 > y3 && intersectionPoint[1] > y4 || intersectionPoint[1]+0.01 < y3 && intersectionPoint[1] < y4) && isOnSegment;
		}
		else
		{
			isOnSegment = false;
		}
		if (!isOnSegment) intersectionPoint = null;
		
		return intersectionPoint;
	}
	
	/**
	 * Returns the point where the line through [px, py] that is perpendicular to the given line meets that line.
	 * 
	 * @param lx1 segment starting x
	 * @param ly1 segment starting y
	 * @param lx2 segment ending x
	 * @param ly2 segment ending y
	 * @param px second line x (non-line ending)
	 * @param py second line y (non-line ending)
	 * @return intersection point [x, y] or null if lines do not touch
	 */	
	public static final float[] perpendicularIntersection(float lx1, float ly1, float lx2, float ly2, float px, float py)
	{
		float lineAngle = angleDegrees(lx1, ly1, lx2, ly2);
		float centerAngle = lineAngle + 90.0f;
		
		return lineIntersection(lx1, ly1, lx2, ly2, px, py, px + xOffset(30, centerAngle), py + yOffset(30, centerAngle));
	}
	

	
	public static final float[] pointAtAngle(float ax, float ay, float v1X, float v1Y, float v2X, float v2Y, float ptAX, float ptAY)
	{
		float[] pointAY = new float[2];
		
		if (ax == ptAX && ay == ptAY)
		{
			pointAY[0] = ptAX;
			pointAY[1] = ptAY;
		}
		else
		{
			float a1Angle = angleDegrees(ax, ay, v1X, v1Y);
			float a2Angle = angleDegrees(ax, ay, v2X, v2Y);
			float ptAAngle = angleDegrees(ax, ay, ptAX, ptAY);
			float difference = a2Angle - a1Angle;
			float ptA2Length = distance(ax, ay, ptAX, ptAY);
			
			pointAY[0] = xOffset(ptA2Length, ptAAngle+difference)+ax;
			pointAY[1] = yOffset(ptA2Length, ptAAngle+difference)+ay;
		}
		
		return pointAY;
	}
	
	/**
	 * Calculates points of intersection between two circles (if they exist). If only one point exists, two points are still returned, but
	 * the points will be the same.
	 * 
	 * @param x1 center of circle one x
	 * @param y1 center of circle one y
	 * @param radius1 radius of circle one
	 * @param x2 center of circle two x
	 * @param y2 center of circle two y
	 * @param radius2 radius of circle two
	 * @return 4 element array containing intersection points with the first two elements being one point and second pair being second point
	 */	
	public static final float[] circleCircleIntersection(float x1, float y1, float radius1, float x2, float y2, float radius2)
	{
		float[] retVal = null;
		
		float dx = x2 - x1;
		float dy = y2 - y1;
		float d = (float) Math.sqrt(dx*dx + dy*dy);
		
		float a = (d*d + radius1*radius1 - radius2*radius2)/(2*d);
		
		retVal = new float[]{(float) (x1 + a*dx/d + dy/d * Math.sqrt(radius1*radius1 - a*a)), (float)(y1 + a*dy/d - dx/d * Math.sqrt(radius1*radius1 - a*a)), (float) (x1 + a*dx/d - dy/d * Math.sqrt(radius1*radius1 - a*a)), (float) (y1 + a*dy/d + dx/d * Math.sqrt(radius1*radius1 - a*a))};
		
		return retVal;
	}
	
	
	/**
	 * Returns the point that is defined as a ratio between a third vertex that exists at another point along the [ax, ay : bx, by] array.
	 * If the third point exists and is between the vertices at [ax, ay : bx, by], then the output point will be the same ratio away from 
	 * [ax, ay] in the direction of the next point [ptAX, ptAY] (so long as ptAX, ptAY is also along the [ax, ay : ptAX, ptAY] line.
	 * 
	 * @param ax x-component of first point
	 * @param ay y-component of first point
	 * @param v1X x-component of second point
	 * @param v1Y y-component of second point
	 * @param v2X x-component of third point to find ratio between
	 * @param v2Y y-component of third point to find ratio between
	 * @param ptAX x-component along [ax, ay : ptAX, ptAY] line
	 * @param ptAY y-component along [ax, ay : ptAX, ptAY] line
	 * @return new array containing the resulting point [x, y]
	 */
	public static final float[] pointAtRatio(float ax, float ay, float v1X, float v1Y, float v2X, float v2Y, float ptAX, float ptAY)
	{
		float[] pointAY = new float[2];
		
		if (ax == ptAX && ay == ptAY)
		{
			pointAY[0] = ptAX;
			pointAY[1] = ptAY;
		}
		else
		{
			float pAAngle = angleDegrees(ax, ay, ptAX, ptAY);
			float a1Len = distance(ax, ay, v1X, v1Y);
			float a2Len = distance(ax, ay, v2X, v2Y);
			float pt2ALen = distance(ax, ay, ptAX, ptAY);
			float ratio = a2Len/a1Len;
				
			float newLen = pt2ALen*ratio;
			
			pointAY[0] = xOffset(newLen, pAAngle)+ax;
			pointAY[1] = yOffset(newLen, pAAngle)+ay;
		}
		
		return pointAY;
	}
	
	
	
	/**
	 * Returns the starting angle and angular span (0 - 360 degrees with 0 at 3 o'clock, the x axis) of the arc from point one
	 * to point three around the center, chosen so that the arc passes through point two.
	 * 
	 * @param cx center x
	 * @param cy center y
	 * @param x1 point one x
	 * @param y1 point one y
	 * @param x2 point two x
	 * @param y2 point two y
	 * @param x3 point three x
	 * @param y3 point three y
	 * @return two-element array of starting angle degrees and angular span.
	 */
	public static final float[] angularSpan(float cx, float cy, float x1, float y1, float x2, float y2, float x3, float y3)
	{
		float[] retVal = new float[2];
		
		float angle1 = angleDegrees(cx, cy, x1, y1);
		float angle2 = angleDegrees(cx, cy, x2, y2);
		float angle3 = angleDegrees(cx, cy, x3, y3);
		
		if (angle1 > angle3)
		{
			if (angle1 > angle2 && angle2 > angle3)
			{
				retVal[0] = angle3;
				retVal[1] = angle1-angle3;
			}
			else
			{
				retVal[0] = angle1;
				retVal[1] = 360-angle1+angle3;
			}
		}
		else
		{
			if (angle1 < angle2 && angle2 < angle3)
			{
				retVal[0] = angle1;
				retVal[1] = angle3-angle1;
			}
			else
			{
				retVal[0] = angle3;
				retVal[1] = angle1+(360-angle3);
			}
			
		}
		
		return retVal;
	}
	
}
