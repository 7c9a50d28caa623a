/*
 * Holds one drawing entity of a 2D drafting model and supplies the geometry to create, hit-test,
 * snap, draw and save it. The type code decides how many points live in the parallel xs and ys
 * arrays and what each index means, and most instance methods branch on that code, so the arrays
 * must be sized by the matching init step before coordinates are stored. Polylines add a bulges
 * array in which each entry can curve the segment leaving that vertex into an arc. The static
 * helpers convert between bulge, arc midpoint, center and start/sweep angles, and the hit-test,
 * snap and Path methods reuse them. The snap methods return a three-element array of x, y and
 * distance to the query point, or null when the type has no such point, and write emits a tagged
 * binary record.
 */
package net.mitatia.andcad_demo;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.DataOutputStream;
import java.io.IOException;

import net.mitatia.math.Geometry;
import net.mitatia.math.Measures;

public final class Shape {
    
    public int shapeType;            // LINE, CIRCLE, ARC, etc...
    public boolean selected;         // Whether the shape has been selected
    /**
     * write stores this relative to a caller-supplied minimum, so order 12 with minOrder 10 is
     * saved as 2.
     */
    public int order;                // The order of the shape within the drawing
    public int pointCount;           // The number of points that comprise the shape
    /**
     * Index meaning depends on type: LINE holds two endpoints; CIRCLE holds the center at 0 and a
     * rim point at 1, whose distance is the radius; ARC holds the start at 0, a point on the arc
     * at 1, the end at 2 and the center at 3; dimensions hold the two measured points at 0 and 1
     * and the placement point at 2; TEXT, NOTE and POINT use index 0 only. bulges is used only by
     * polylines and holds one value per vertex, for the segment leaving that vertex.
     */
    public float[] xs, ys, bulges;   // The coordinates that comprise the shape
    public float textSize;           // If text, the size of the text
    public String text;              // If text, the displayed text
    /**
     * When true, the segment from the last vertex back to the first is included in hit tests,
     * snaps and the Path, and it uses the last vertex's bulge.
     */
    public boolean closed;           // If a polyline, whether the points are a closed shape
    /**
     * In distanceTo, true puts the dimension line horizontal at ys[2] with vertical extension
     * lines, and false puts it vertical at xs[2]; write saves it only for linear dimensions.
     */
    public boolean flipped;          // If a dimension, whether the line has been flipped
    
    // All the different ways to initialize a shape
    public Shape() { }
    
    public Shape(int order, float x, float y) {
        shapeType = Shape.POINT;
        this.order = order;
        initPoint();
        xs[0] = x;
        ys[0] = y;
    }
    
    /**
     * Builds an arc from its endpoints and a bulge: the point on the arc goes to index 1 through
     * arcMidpoint, and the center goes to index 3 as the circumcenter of the three points.
     * Example: (0,0) to (10,0) with bulge 1 puts the point 5 units off the chord's middle (5,0),
     * so the center is (5,0) and the arc is a half circle of radius 5.
     */
    public Shape(int order, float x1, float y1, float x2, float y2, float bulge) {
        shapeType = Shape.ARC;
        this.order = order;
        initArc();
        xs[0] = x1; xs[2] = x2;
        ys[0] = y1; ys[2] = y2;
        float[] midPoint = Shape.arcMidpoint(x1, y1, x2, y2, bulge);
        xs[1] = midPoint[0];
        ys[1] = midPoint[1];
        float[] center = Geometry.circumcenter(x1, y1, xs[1], ys[1], x2, y2);
        xs[3] = center[0];
        ys[3] = center[1];
    }
    
    /**
     * The three-point form without a flag makes an aligned dimension, and the overload with a
     * trailing boolean makes a linear one, so the argument list alone picks the type.
     */
    public Shape(int order, float x1, float y1, float x2, float y2, float x3, float y3) {
        shapeType = Shape.DIMENSION_ALIGNED;
        this.order = order;
        initDimension(); // Create a SHAPE_DIMENSION
        xs[0] = x1; xs[1] = x2; xs[2] = x3;
        ys[0] = y1; ys[1] = y2; ys[2] = y3;
    }
    
    /**
     * Takes all four arc points as given, including the center in the last pair, without checking
     * that they agree.
     */
    public Shape(int order, float x1, float y1, float x2, float y2, float x3, float y3,
            float x4, float y4) {
        shapeType = Shape.ARC;
        this.order = order;
        initArc(); // Create a SHAPE_ARC
        xs[0] = x1; xs[1] = x2; xs[2] = x3; xs[3] = x4;
        ys[0] = y1; ys[1] = y2; ys[2] = y3; ys[3] = y4;
    }
    
    public Shape(int order, float x1, float y1, float x2, float y2, float x3, float y3,
            boolean flipped) {
        shapeType = Shape.DIMENSION_LINEAR;
        this.order = order;
        initDimension(); // Create a SHAPE_DIMENSION
        xs[0] = x1; xs[1] = x2; xs[2] = x3;
        ys[0] = y1; ys[1] = y2; ys[2] = y3;
        this.flipped = flipped;
    }
    
    /**
     * A note is built through the text constructor with a text size of 0.
     */
    public Shape(int order, float x, float y, String text) {
        this(Shape.NOTE, order, x, y, text, 0);
    }
    
    /**
     * Sizes the arrays for the given type but leaves every coordinate at 0. A polyline starts with
     * pointCount 0 and xs, ys and bulges still null, and it gains arrays through addPoint.
     */
    public Shape(int shapeType, int order) {
        this.shapeType = shapeType;
        this.order = order;
        selected = false;
        if(shapeType == Shape.LINE || shapeType == Shape.CIRCLE) {
            initTwoPoints(); // Create a SHAPE_LINE or SHAPE_CIRCLE
        } else if(this.shapeType == Shape.ARC) {
            initArc();
        } else if(this.shapeType == Shape.TEXT) {
            initText();
        } else if(this.shapeType == Shape.NOTE) {
            initNote();
        } else if(this.shapeType == Shape.POLYLINE) {
            pointCount = 0;
        } else if(this.shapeType == Shape.POINT) {
            initPoint();
        } else if(this.shapeType == Shape.DIMENSION_LINEAR) {
            initDimension();
        }
    }
    
    /**
     * Always allocates two points, which matches LINE and CIRCLE; for a CIRCLE the first pair is
     * the center and the second a point on the rim.
     */
    public Shape(int shapeType, int order, float x1, float y1, float x2, float y2) {
        this.shapeType = shapeType;
        this.order = order;
        initTwoPoints();
        xs[0] = x1; xs[1] = x2;
        ys[0] = y1; ys[1] = y2;
    }
    
    /**
     * initText sets a default size of 20, but the textSize argument overwrites it afterwards.
     */
    public Shape(int shapeType, int order, float x, float y, String text, float textSize) {
        this.shapeType = shapeType;
        this.order = order;
        if(shapeType == Shape.TEXT) {
            initText();
        }
        if(shapeType == Shape.NOTE) {
            initNote();
        }
        xs[0] = x; ys[0] = y;
        this.text = text;
        this.textSize = textSize;
    }
    
    /**
     * Copies the given coordinates into new arrays of exactly pointCount entries, and a null
     * bulges argument makes every segment straight. If pointCount is zero or negative, or either
     * coordinate array has a different length, the polyline is left with pointCount 0 and no
     * arrays.
     */
    public Shape(int order, int pointCount, float[] xs, float[] ys, float[] bulges, boolean closed) {
        shapeType = Shape.POLYLINE;
        this.order = order;
        this.pointCount = pointCount;
        this.closed = closed;
        if(this.pointCount > 0 && xs.length == this.pointCount && ys.length == this.pointCount) {
            this.xs = new float[this.pointCount];
            this.ys = new float[this.pointCount];
            this.bulges = new float[this.pointCount];
            for(int i = 0; i < this.pointCount; i++) {
                this.xs[i] = xs[i];
                this.ys[i] = ys[i];
                if(bulges == null) this.bulges[i] = 0;
                else this.bulges[i] = bulges[i];
            }
        } else {
            this.pointCount = 0;
        }
    }
    
    // Returns the bulge of an arc given three points
    public static final float arcBulge(float p1x, float p1y, float p2x, float p2y,
            float p3x, float p3y) {
        // The bulge is the sagitta, the height of the arc above its chord, divided by half the
        // chord; it comes out 0 when no circumcenter is found.
        float bulge = 0;
        boolean clockwise;
        float[] center = Geometry.circumcenter(p1x, p1y, p2x, p2y, p3x, p3y);
        if(center == null) bulge = 0;
        else {
            // radius1 is the circle's radius and radius2 is the distance from the center to the
            // chord's midpoint, so the sagitta is radius1 - radius2 on a minor arc and radius1 +
            // radius2 on a major one.
            float radius1 = Geometry.distance(center[0], center[1], p2x, p2y);
            float[] midpoint = Geometry.midpoint(p1x, p1y, p3x, p3y);
            float radius2 = Geometry.distance(center[0], center[1], midpoint[0], midpoint[1]);
            float degrees = 0;
            float[] c = Geometry.circumcenter(p1x, p1y, p2x, p2y, p3x, p3y);
            float angle1 = Geometry.angleDegrees(c[0], c[1], p1x, p1y);
            float angle2 = Geometry.angleDegrees(c[0], c[1], p2x, p2y);
            float angle3 = Geometry.angleDegrees(c[0], c[1], p3x, p3y);
            // degrees is the sweep from p1 to p3 through p2, chosen by whether p2's angle lies
            // between the end angles. For example, angles 350, 10 and 40 give angle1 > angle3 with
            // p2 not in between, so the sweep is 360 - 350 + 40 = 50.
            if(angle1 > angle3) {
                if(angle1 > angle2 && angle2 > angle3) { // Clockwise
                    degrees = angle1 - angle3;
                } else { // Counter-clockwise
                    degrees = 360 - angle1 + angle3;
                }
            } else {
                if(angle1 < angle2 && angle2 < angle3) { // Counter-clockwise
                    degrees = angle3 - angle1;
                } else { // Clockwise
                    degrees = 360 - angle3 + angle1;
                }
            }
            if(degrees < 180) { // Minor arc, subtract radii
                bulge = radius1 - radius2;
            } else { // Major arc, add radii
                bulge = radius1 + radius2;
            }
            float distance = 0.5f * Geometry.distance(p1x, p1y, p3x, p3y);
            // Example: a half circle over (0,0)-(10,0) has radius 5 and its center on the chord,
            // so radius2 is 0 and the magnitude is 5 / 5 = 1.
            bulge /= distance; // bulge = 2 * d / chord
            
            // The bulge is negative for counter-clockwise arcs
            angle1 = Geometry.angleDegrees(center[0], center[1], p1x, p1y);
            angle2 = Geometry.angleDegrees(center[0], center[1], p2x, p2y);
            angle3 = Geometry.angleDegrees(center[0], center[1], p3x, p3y);
            // The three tests accept p1, p2, p3 in decreasing angle order under each cyclic
            // rotation, which is what counts as clockwise here; any other order makes the bulge
            // negative.
            clockwise = false;
            if(angle1 > angle2 && angle2 > angle3) clockwise = true;
            if(angle3 > angle1 && angle1 > angle2) clockwise = true;
            if(angle2 > angle3 && angle3 > angle1) clockwise = true;
            if(!clockwise) bulge *= -1;
        }
        return bulge;
    }
    
    // Returns the midpoint of an arc given the bulge factor
    public static final float[] arcMidpoint(float x1, float y1, float x2, float y2,
            float bulge) {
        // A zero bulge returns the plain chord midpoint. Otherwise the point lies on the
        // perpendicular through the chord's midpoint, turned +90 degrees from the chord direction
        // for a positive bulge and -90 for a negative one, at half the chord times the absolute
        // bulge.
        float[] p = new float[2];
        if(bulge == 0) {
            p = Geometry.midpoint(x1, y1, x2, y2);
        } else { // There is a bulge
            float centerX = (x1 + x2) * 0.5f; // Get the midpoint of the line segment
            float centerY = (y1 + y2) * 0.5f;
            float angle = Geometry.angleDegrees(x1, y1, x2, y2);
            if(bulge > 0) { // Positive bulge, clockwise arc
                angle += 90;
            } else { // Negative bulge, counter-clockwise arc
                angle -= 90;
            }
            float offset = Geometry.distance(x1, y1, centerX, centerY); // distance to (x1, y1)
            // Example: chord (0,0)-(10,0) with bulge 0.5 puts the point 2.5 units from (5,0).
            offset *= Math.abs(bulge); // Half the chord scaled by the bulge
            p[0] = centerX + Geometry.xOffset(offset, angle);
            p[1] = centerY + Geometry.yOffset(offset, angle);
        }
        return p;
    }
    
    // Returns the midpoint of an arc from (p2x, p2y) to (p3x, p3y) that is tangent to the
    // segment ending at (p2x, p2y)
    public static final float[] tangentArc(float p1x, float p1y, float p2x, float p2y, float bulge,
            float p3x, float p3y) {
        // Three steps: find the direction of travel at p2, intersect the line through p2
        // perpendicular to that direction with the perpendicular bisector of p2-p3 to get the
        // center, then step one radius from the center to land on the arc.
        float[] a;
        float[] b = new float[2];
        float[] c = new float[2];
        float[] d = new float[2];
        float[] arcCenter;
        float angle, offset, length;
        float firstAngle, secondAngle, normalAngle;
        
        // Get the angle of segment 1 or the end tangent of an arc
        if(bulge == 0) {
            firstAngle = Geometry.angleDegrees(p1x, p1y, p2x, p2y);
        } else {
            // For a bulged previous segment, its arc midpoint is rebuilt as in arcMidpoint and the
            // center is found from the three points. The tangent at p2 is the center-to-p2
            // direction turned 90 degrees against the bulge's sign, then wrapped back into 0 to
            // 360.
            a = Geometry.midpoint(p1x, p1y, p2x, p2y);
            offset = Geometry.distance(p1x, p1y, p2x, p2y);
            offset *= 0.5f * Math.abs(bulge);
            angle = Geometry.angleDegrees(p1x, p1y, p2x, p2y);
            if(bulge > 0) angle += 90;
            else angle -= 90;
            b[0] = a[0] + Geometry.xOffset(offset, angle);
            b[1] = a[1] + Geometry.yOffset(offset, angle);
            arcCenter = Geometry.circumcenter(p1x, p1y, b[0], b[1], p2x, p2y);
            if(arcCenter != null) {
                firstAngle = Geometry.angleDegrees(arcCenter[0], arcCenter[1], p2x, p2y);
                if(bulge > 0) firstAngle -= 90;
                else firstAngle += 90;
                if(firstAngle > 360) firstAngle -= 360;
                if(firstAngle < 0) firstAngle += 360;
            } else {
                // With no center found, the chord direction of p1-p2 serves as the tangent.
                firstAngle = Geometry.angleDegrees(p1x, p1y, p2x, p2y);
            }
        }
        
        b = Geometry.midpoint(p2x, p2y, p3x, p3y);
        
        // secondAngle is perpendicular to the tangent, so the new arc's center lies along it from
        // p2.
        secondAngle = firstAngle - 90;
        angle = Geometry.angleDegrees(p2x, p2y, p3x, p3y);
        
        // Pick the side of the chord on which the arc center lies
        if(firstAngle >= 180 && (angle > firstAngle || angle < firstAngle - 180)
                || firstAngle < 180 && angle > firstAngle && angle < firstAngle + 180) {
            normalAngle = angle - 90;
        } else {
            normalAngle = angle + 90;
        }
        // The 10-unit offsets only place a second point on each line for the intersection; their
        // length does not change the result.
        c[0] = p2x + Geometry.xOffset(10, secondAngle);
        c[1] = p2y + Geometry.yOffset(10, secondAngle);
        d[0] = b[0] + Geometry.xOffset(10, normalAngle);
        d[1] = b[1] + Geometry.yOffset(10, normalAngle);
        
        // When lineIntersection returns null, the chord midpoint b is returned unchanged.
        a = Geometry.lineIntersection(p2x, p2y, c[0], c[1], b[0], b[1], d[0], d[1]);
        
        if(a != null) { // Center of the tangent arc
            // The radius is the center's distance to p2, and the returned point lies that far from
            // the center along normalAngle.
            length = Geometry.distance(a[0], a[1], p2x, p2y);
            b = new float[] {a[0] + Geometry.xOffset(length, normalAngle),
                    a[1] + Geometry.yOffset(length, normalAngle)};
        }
        return b;
    }
    
    // Returns the starting angle and included angle of an arc
    public static final float[] arcAngles(float cx, float cy, float p1x, float p1y, float p2x,
            float p2y, float p3x, float p3y) {
        // Returns {start, sweep}: start is whichever endpoint the arc leaves when angles increase,
        // and sweep is the positive span to the other end through p2, so start + sweep can exceed
        // 360.
        float angle1, angle2, angle3;
        float[] angles = new float[2];
        
        angle1 = Geometry.angleDegrees(cx, cy, p1x, p1y);
        angle2 = Geometry.angleDegrees(cx, cy, p2x, p2y);
        angle3 = Geometry.angleDegrees(cx, cy, p3x, p3y);
        // Examples: angles 30, 60, 90 give {30, 60}; 90, 60, 30 give the same {30, 60}; 350, 10,
        // 40 give {350, 50}, whose end of 400 lies past 360.
        if(angle1 > angle3) {
            if(angle1 > angle2 && angle2 > angle3) { // Clockwise
                angles[0] = angle3;
                angles[1] = angle1 - angle3;
            } else { // Counter-clockwise
                angles[0] = angle1;
                angles[1] = 360 - angle1 + angle3;
            }
        } else {
            if(angle1 < angle2 && angle2 < angle3) { // Counter-clockwise
                angles[0] = angle1;
                angles[1] = angle3 - angle1;
            } else { // Clockwise
                angles[0] = angle3;
                angles[1] = 360 - angle3 + angle1;
            }
        }
        return angles;
    }
    
    // Returns the distance from (x, y) to a segment that may bulge into an arc
    private static float distanceToArc(float sx, float sy, float ex, float ey, float bulge,
            float x, float y) {
        // A straight segment uses the plain segment distance. For a bulged one, the center comes
        // from the arc midpoint; when the direction to (x, y) falls inside the arc's span the
        // distance is radial, |distance to center - radius|, and otherwise it is the distance to
        // the nearer endpoint.
        float shortestDist = -1;
        if(bulge == 0) { // There is no arc
            shortestDist = Geometry.segmentDistance(sx, sy, ex, ey, x, y);
        } else {
            float[] p = Shape.arcMidpoint(sx, sy, ex, ey, bulge);
            float[] cp = Geometry.circumcenter(sx, sy, p[0], p[1], ex, ey);
            float radius1 = Geometry.distance(cp[0], cp[1], x, y);
            float[] angles = Shape.arcAngles(cp[0], cp[1], sx, sy, p[0], p[1], ex, ey);
            float toPointAngle = Geometry.angleDegrees(cp[0], cp[1], x, y);
            if(toPointAngle > angles[0] && toPointAngle < angles[0] + angles[1]) {
                float radius2 = Geometry.distance(cp[0], cp[1], sx, sy);
                shortestDist = Math.abs(radius1 - radius2);
            } else if(angles[0] + angles[1] > 360 && toPointAngle < angles[0] + angles[1] - 360) {
                float radius2 = Geometry.distance(cp[0], cp[1], sx, sy);
                shortestDist = Math.abs(radius1 - radius2);
            } else {
                shortestDist = Math.min(Geometry.distance(sx, sy, x, y),
                        Geometry.distance(ex, ey, x, y));
            }
        }
        return shortestDist;
    }
    
    // Returns the scaled bounding oval and the start and included angles of a bulged segment
    private static float[] bulgeGeometry(float sx, float sy, float ex, float ey, float bulge,
            float factor) {
        // Returns {left, top, right, bottom, start, sweep}. The first four are the square around
        // the arc's circle with each edge multiplied by factor, and the angles from arcAngles are
        // left unscaled, ready for Path.arcTo.
        float[] p = new float[6];
        float midX = (sx + ex) * 0.5f;
        float midY = (sy + ey) * 0.5f;
        float angle = Geometry.angleDegrees(sx, sy, ex, ey);
        if(bulge > 0) angle += 90;
        else angle -= 90;
        float distance = Geometry.distance(sx, sy, midX, midY);
        distance *= Math.abs(bulge);
        midX += Geometry.xOffset(distance, angle);
        midY += Geometry.yOffset(distance, angle);
        float[] arcCenter = Geometry.circumcenter(sx, sy, midX, midY, ex, ey);
        float[] angles = Shape.arcAngles(arcCenter[0], arcCenter[1], sx, sy, midX, midY, ex, ey);
        distance = Geometry.distance(arcCenter[0], arcCenter[1], ex, ey);
        p[0] = factor * (arcCenter[0] - distance);
        p[1] = factor * (arcCenter[1] - distance);
        p[2] = factor * (arcCenter[0] + distance);
        p[3] = factor * (arcCenter[1] + distance);
        p[4] = angles[0];
        p[5] = angles[1];
        return p;
    }
    
    // All the different ways to initialize shapes
    private void initTwoPoints() {
        // Each init helper sets pointCount and allocates new zeroed coordinate arrays of that size
        // for one type; none of them touches bulges.
        pointCount = 2;
        xs = new float[2];
        ys = new float[2];
    }
    
    private void initText() {
        pointCount = 1;
        xs = new float[1];
        ys = new float[1];
        text = "";
        // Text starts at size 20, while notes get no size.
        textSize = 20f;
    }
    
    private void initNote() {
        pointCount = 1;
        xs = new float[1];
        ys = new float[1];
        text = "";
    }
    
    private void initArc() {
        pointCount = 4;
        xs = new float[4];
        ys = new float[4];
    }
    
    private void initPoint() {
        pointCount = 1;
        xs = new float[1];
        ys = new float[1];
    }
    
    private void initDimension() {
        pointCount = 3;
        xs = new float[3];
        ys = new float[3];
    }
    
    public final RectF bounds(float factor) {
        // Returns the box multiplied by factor, or null for an arc whose center cannot be found.
        // Types not handled below (points, notes, dimensions) and empty polylines give an all-zero
        // box.
        RectF rect = new RectF();
        if(shapeType == Shape.ARC) {
            // The arc's center is recomputed as the meeting point of the perpendicular bisectors
            // of chords 0-1 and 1-2; 30 is only the length used to place a second point on each
            // bisector.
            float midX1 = (xs[0] + xs[1]) / 2;
            float midY1 = (ys[0] + ys[1]) / 2;
            float midX2 = (xs[1] + xs[2]) / 2;
            float midY2 = (ys[1] + ys[2]) / 2;
            float angle1 = Geometry.angleDegrees(xs[0], ys[0], xs[1], ys[1]);
            float angle2 = Geometry.angleDegrees(xs[1], ys[1], xs[2], ys[2]);
            angle1 += 90;
            angle2 += 90;
            float distance = 30;
            float[] center = Geometry.lineIntersection(midX1, midY1,
                    midX1 + Geometry.xOffset(distance, angle1),
                    midY1 + Geometry.yOffset(distance, angle1),
                    midX2, midY2,
                    midX2 + Geometry.xOffset(distance, angle2),
                    midY2 + Geometry.yOffset(distance, angle2));
            if(center == null) {
                return null;
            } else {
                distance = Geometry.distance(center[0], center[1], xs[0], ys[0]);
                rect = new RectF(center[0] - distance, center[1] - distance,
                        center[0] + distance, center[1] + distance);
                // The recomputed center is written back into index 3, so calling bounds also
                // refreshes the center that radius, distanceTo and the snaps read.
                xs[3] = center[0];
                ys[3] = center[1];
            }
        } else if(shapeType == Shape.LINE) {
            float left = Math.min(xs[0], xs[1]);
            float right = Math.max(xs[0], xs[1]);
            float top = Math.min(ys[0], ys[1]);
            float bottom = Math.max(ys[0], ys[1]);
            rect = new RectF(left, top, right, bottom);
        } else if(shapeType == Shape.POLYLINE) {
            if(pointCount > 0) {
                // Only vertices are compared; bulges are not consulted.
                float left = xs[0];
                float right = xs[0];
                float top = ys[0];
                float bottom = ys[0];
                if(pointCount > 1) {
                    for(int i = 1; i < pointCount; i++) {
                        if(xs[i] < left) left = xs[i];
                        if(xs[i] > right) right = xs[i];
                        if(ys[i] < top) top = ys[i];
                        if(ys[i] > bottom) bottom = ys[i];
                    }
                }
                rect = new RectF(left, top, right, bottom);
            }
        } else if(shapeType == Shape.CIRCLE) {
            float left = xs[0] - radius();
            float right = xs[0] + radius();
            float top = ys[0] - radius();
            float bottom = ys[0] + radius();
            rect = new RectF(left, top, right, bottom);
        } else if(shapeType == Shape.TEXT) {
            Rect rectText = DrawStyles.measureText(this.textSize, this.text, Paint.Align.CENTER);
            rect = new RectF(rectText.left, rectText.top, rectText.right, rectText.bottom);
        }
        // Each edge is multiplied by factor; a line from (1,2) to (3,4) with factor 2 gives left
        // 2, top 4, right 6, bottom 8.
        rect.left *= factor;
        rect.top *= factor;
        rect.right *= factor;
        rect.bottom *= factor;
        return rect;
    }
    
    public final void removeLastPoint() { // Removes last point in a polyline
        // Does nothing on an empty polyline. Otherwise it drops the final vertex and its bulge by
        // passing the new count to Measures.copyFloats for each array.
        if(pointCount > 0) {
            pointCount--;
            xs = Measures.copyFloats(xs, pointCount);
            ys = Measures.copyFloats(ys, pointCount);
            bulges = Measures.copyFloats(bulges, pointCount);
        }
    }
    
    public final void addPoint(float x, float y) { // Adds a new point in a polyline
        // The first point allocates new one-element arrays, so it works on a polyline created with
        // no arrays. Later points grow each array to the new count through Measures.copyFloats and
        // fill the last slot. A new vertex gets bulge 0, so the segment leaving it is straight
        // until changed.
        pointCount++;
        if(pointCount == 1) {
            xs = new float[1]; xs[0] = x;
            ys = new float[1]; ys[0] = y;
            bulges = new float[1]; bulges[0] = 0;
        } else {
            xs = Measures.copyFloats(xs, pointCount); xs[pointCount - 1] = x;
            ys = Measures.copyFloats(ys, pointCount); ys[pointCount - 1] = y;
            bulges = Measures.copyFloats(bulges, pointCount);
            bulges[pointCount - 1] = 0;
        }
    }
    
    public final void placePoint(int pointIndex, float degrees) { // Places a point on an arc
        // Puts point pointIndex on the arc's circle at angle 360 - degrees, using the center at
        // index 3 and the radius from the center to index 1; degrees 90 places it in direction
        // 270. The center must already be set, as the arc constructors or bounds do.
        float s = 360 - degrees;
        xs[pointIndex] = xs[3] + Geometry.xOffset(Geometry.distance(xs[3], ys[3], xs[1], ys[1]), s);
        ys[pointIndex] = ys[3] + Geometry.yOffset(Geometry.distance(xs[3], ys[3], xs[1], ys[1]), s);
    }
    
    public final void copyFrom(Shape fromShape) { // Copies a shape from another shape
        int i;
        // First gives this shape new arrays sized for the source's type, then copies values, so
        // later edits to one shape's coordinates do not reach the other. Text strings are shared
        // between the two shapes.
        if(fromShape.shapeType == Shape.LINE || fromShape.shapeType == Shape.CIRCLE) {
            initTwoPoints(); // Create a SHAPE_LINE or SHAPE_CIRCLE
        } else if(fromShape.shapeType == Shape.ARC) {
            initArc(); // Create a SHAPE_ARC
        } else if(fromShape.shapeType == Shape.TEXT) {
            initText(); // Create a SHAPE_TEXT
        } else if(fromShape.shapeType == Shape.NOTE) {
            initNote(); // Create a SHAPE_NOTE
        } else if(fromShape.shapeType == Shape.POINT) {
            initPoint(); // Create a SHAPE_POINT
        } else if(fromShape.shapeType == Shape.DIMENSION_LINEAR
                || fromShape.shapeType == Shape.DIMENSION_ALIGNED) {
            initDimension(); // Create a SHAPE_DIMENSION
        }
        
        shapeType = fromShape.shapeType;
        order = fromShape.order;
        selected = fromShape.selected;
        pointCount = fromShape.pointCount;
        
        if(fromShape.shapeType == Shape.LINE || fromShape.shapeType == Shape.CIRCLE) {
            xs[0] = fromShape.xs[0];
            ys[0] = fromShape.ys[0];
            xs[1] = fromShape.xs[1];
            ys[1] = fromShape.ys[1];
        } else if(fromShape.shapeType == Shape.ARC) {
            xs[0] = fromShape.xs[0]; ys[0] = fromShape.ys[0];
            xs[1] = fromShape.xs[1]; ys[1] = fromShape.ys[1];
            xs[2] = fromShape.xs[2]; ys[2] = fromShape.ys[2];
            xs[3] = fromShape.xs[3]; ys[3] = fromShape.ys[3];
        } else if(fromShape.shapeType == Shape.TEXT) {
            xs[0] = fromShape.xs[0]; ys[0] = fromShape.ys[0];
            text = fromShape.text;
            textSize = fromShape.textSize;
        } else if(fromShape.shapeType == Shape.NOTE) {
            xs[0] = fromShape.xs[0]; ys[0] = fromShape.ys[0];
            text = fromShape.text;
        } else if(fromShape.shapeType == Shape.POLYLINE) {
            // A source with no vertices leaves this shape's existing arrays in place while
            // pointCount becomes 0. The source must have a bulges array whenever it has vertices.
            closed = fromShape.closed;
            if(pointCount > 0) {
                xs = new float[pointCount];
                ys = new float[pointCount];
                bulges = new float[pointCount];
                for(i = 0; i < pointCount; i++) {
                    xs[i] = fromShape.xs[i];
                    ys[i] = fromShape.ys[i];
                    bulges[i] = fromShape.bulges[i];
                }
            }
        } else if(fromShape.shapeType == Shape.POINT) {
            xs[0] = fromShape.xs[0]; ys[0] = fromShape.ys[0];
        } else if(fromShape.shapeType == Shape.DIMENSION_LINEAR
                || fromShape.shapeType == Shape.DIMENSION_ALIGNED) {
            xs[0] = fromShape.xs[0]; ys[0] = fromShape.ys[0];
            xs[1] = fromShape.xs[1]; ys[1] = fromShape.ys[1];
            xs[2] = fromShape.xs[2]; ys[2] = fromShape.ys[2];
            // Only linear dimensions carry flipped; for an aligned source, this shape's flipped
            // keeps its old value.
            if(fromShape.shapeType == Shape.DIMENSION_LINEAR) {
                this.flipped = fromShape.flipped;
            }
        }
    }
    
    // Writes out this shape to a DataOutputStream
    public final boolean write(DataOutputStream output, int minOrder) {
        // Record layout: a four-character tag that writeChars stores as two bytes per character,
        // the order relative to minOrder, a point count for polylines only, recordCount pairs of
        // x, y floats with each polyline bulge after its pair, then type-specific trailers.
        // Example: a LINE takes 8 + 4 + 16 = 28 bytes.
        int i, recordCount;
        try {
            recordCount = 0;
            if(shapeType == Shape.LINE) {
                output.writeChars("LINE");
                recordCount = 2;
            } else if(shapeType == Shape.CIRCLE) {
                output.writeChars("CRCL");
                recordCount = 2;
            } else if(shapeType == Shape.ARC) {
                output.writeChars("ARC3");
                recordCount = 4;
            } else if(shapeType == Shape.TEXT) {
                output.writeChars("TEXT");
                recordCount = 1;
            } else if(shapeType == Shape.NOTE) {
                output.writeChars("NOTE");
                recordCount = 1;
            } else if(shapeType == Shape.POLYLINE) {
                output.writeChars("POLY");
                recordCount = pointCount;
            } else if(shapeType == Shape.POINT) {
                output.writeChars("PONT");
                recordCount = 1;
            } else if(shapeType == Shape.DIMENSION_LINEAR) {
                output.writeChars("DMLN");
                recordCount = 3;
            } else if(shapeType == Shape.DIMENSION_ALIGNED) {
                output.writeChars("DMAL");
                recordCount = 3;
            }
            output.writeInt(order - minOrder);
            
            // Write out the number of points if a polyline
            if(shapeType == Shape.POLYLINE) {
                // A polyline record has variable length, so its point count comes before the
                // points.
                output.writeInt(pointCount);
            }
            
            // Write out the points
            for(i = 0; i < recordCount; i++) {
                output.writeFloat(xs[i]);
                output.writeFloat(ys[i]);
                if(shapeType == Shape.POLYLINE) {
                    output.writeFloat(bulges[i]);
                }
            }
            
            // Write out additional entity data
            if(shapeType == Shape.TEXT) {
                // Text is stored as its char count, then two bytes per char, then the size; notes
                // leave out the size.
                output.writeInt(text.length());
                output.writeChars(text);
                output.writeFloat(textSize);
            } else if(shapeType == Shape.NOTE) {
                output.writeInt(text.length());
                output.writeChars(text);
            } else if(shapeType == Shape.POLYLINE) {
                output.writeBoolean(closed);
            } else if(shapeType == Shape.DIMENSION_LINEAR) {
                output.writeBoolean(flipped);
            }
        } catch (IOException ex) {
            return false;
        }
        return true;
    }
    
    // Returns the radius of a circle or arc
    public final float radius() {
        // -1 marks types without a radius. For an arc the radius is measured from the start point
        // to the stored center, so the center must be current.
        float length = -1;
        if(shapeType == Shape.CIRCLE) {
            length = Geometry.distance(xs[0], ys[0], xs[1], ys[1]);
        } else if(shapeType == Shape.ARC) {
            length = Geometry.distance(xs[0], ys[0], xs[3], ys[3]);
        }
        return length;
    }
    
    public final float distanceTo(float x, float y) {
        // Returns the distance from (x, y) to the drawn outline for hit testing, or -1 for an
        // empty polyline and for types not handled.
        float shortestDist = -1;
        if(shapeType == Shape.LINE) {
            shortestDist = Geometry.segmentDistance(xs[0], ys[0], xs[1], ys[1], x, y);
        } else if(shapeType == Shape.POINT) {
            shortestDist = Geometry.distance(xs[0], ys[0], x, y);
        } else if(shapeType == Shape.ARC) {
            // Uses the same radial-or-endpoint rule as distanceToArc, but with the stored center
            // and radius.
            float radius1 = Geometry.distance(xs[3], ys[3], x, y);
            float[] angles = Shape.arcAngles(xs[3], ys[3], xs[0], ys[0], xs[1], ys[1], xs[2], ys[2]);
            float angle = Geometry.angleDegrees(xs[3], ys[3], x, y);
            if(angle > angles[0] && angle < angles[0] + angles[1]) { // On arc
                float radius2 = this.radius();
                shortestDist = Math.abs(radius1 - radius2);
            } else if(angles[0] + angles[1] > 360 && angle < angles[0] + angles[1] - 360) {
                float radius2 = this.radius();
                shortestDist = Math.abs(radius1 - radius2);
            } else { // Off arc
                shortestDist = Math.min(Geometry.distance(xs[0], ys[0], x, y),
                        Geometry.distance(xs[2], ys[2], x, y));
            }
        } else if(this.shapeType == Shape.POLYLINE) {
            float testDistance;
            // Checks every vertex and every segment, including the closing one when closed; a
            // single-vertex polyline only measures to that vertex.
            if(pointCount > 0) { // At least the first point
                shortestDist = Geometry.distance(xs[0], ys[0], x, y);
                if(pointCount > 1) { // There are multiple points
                    for(int i = 1; i < pointCount; i++) { // For each pair of points
                        testDistance = Geometry.distance(xs[i], ys[i], x, y);
                        if(testDistance < shortestDist) shortestDist = testDistance;
                        testDistance = Shape.distanceToArc(xs[i - 1], ys[i - 1], xs[i], ys[i],
                                bulges[i - 1], x, y);
                        if(testDistance > -1 && testDistance < shortestDist) {
                            shortestDist = testDistance;
                        }
                    }
                    if(closed) {
                        testDistance = Shape.distanceToArc(xs[pointCount - 1], ys[pointCount - 1],
                                xs[0], ys[0], bulges[pointCount - 1], x, y);
                        if(testDistance > -1 && testDistance < shortestDist) {
                            shortestDist = testDistance;
                        }
                    }
                }
            } else { // Degenerate polyline
                shortestDist = -1;
            }
        } else if(shapeType == Shape.CIRCLE) {
            shortestDist = Math.abs(Geometry.distance(xs[0], ys[0], x, y) - radius());
        } else if(shapeType == Shape.TEXT) {
            // The measured text box is shifted so it is centered horizontally on xs[0] and moved
            // by ys[0] vertically. A point inside counts as distance 0, and otherwise the nearest
            // of the four edges is used. Coordinates are truncated to int for the box test.
            Rect textRect = DrawStyles.measureText(textSize, this.text, Paint.Align.CENTER);
            textRect.offset((int)(xs[0] - textRect.width() * 0.5f), (int)ys[0]);
            if(textRect.contains((int) x, (int) y)) {
                shortestDist = 0;
            } else {
                float dist1 = Geometry.segmentDistance(textRect.left, textRect.top,
                        textRect.right, textRect.top, x, y);
                float dist2 = Geometry.segmentDistance(textRect.right, textRect.top,
                        textRect.right, textRect.bottom, x, y);
                float dist3 = Geometry.segmentDistance(textRect.left, textRect.top,
                        textRect.left, textRect.bottom, x, y);
                float dist4 = Geometry.segmentDistance(textRect.left, textRect.bottom,
                        textRect.right, textRect.bottom, x, y);
                shortestDist = Math.min(Math.min(dist1, dist2), Math.min(dist3, dist4));
            }
        } else if(shapeType == Shape.NOTE) { // NOTES, the i-balls
            shortestDist = Geometry.distance(xs[0], ys[0], x, y);
        } else if(shapeType == Shape.DIMENSION_LINEAR) {
            // Flipped: the two extension lines run vertically from each measured point to ys[2],
            // and the dimension line runs horizontally between them at ys[2]. Example: points
            // (0,0), (10,0) and placement (15,5) give extensions (0,0)-(0,5) and (10,0)-(10,5) and
            // the line (0,5)-(10,5); because 15 lies outside 0..10, the line is extended to
            // (15,5).
            if(flipped) { // Horizontal
                float dist1 = Geometry.segmentDistance(xs[0], ys[0], xs[0], ys[2], x, y);
                float dist2 = Geometry.segmentDistance(xs[1], ys[1], xs[1], ys[2], x, y);
                float dist3 = Geometry.segmentDistance(xs[0], ys[2], xs[1], ys[2], x, y);
                if(xs[2] < xs[0] && xs[2] < xs[1] || xs[2] > xs[0] && xs[2] > xs[1]) {
                    float dist = Geometry.segmentDistance(xs[2], ys[2],
                            xs[0], ys[2], x, y);
                    if(dist < dist3) dist3 = dist;
                }
                shortestDist = Math.min(Math.min(dist1, dist2), dist3);
            } else { // Vertical
                // Not flipped mirrors this: horizontal extension lines reach xs[2], and a vertical
                // dimension line at xs[2] is lengthened to ys[2] when the placement lies beyond
                // both measured points.
                float dist1 = Geometry.segmentDistance(xs[0], ys[0], xs[2], ys[0], x, y);
                float dist2 = Geometry.segmentDistance(xs[1], ys[1], xs[2], ys[1], x, y);
                float dist3 = Geometry.segmentDistance(xs[2], ys[0], xs[2], ys[1], x, y);
                if(ys[2] < ys[0] && ys[2] < ys[1] || ys[2] > ys[0] && ys[2] > ys[1]) {
                    float dist = Geometry.segmentDistance(xs[2], ys[2], xs[2], ys[0], x, y);
                    if(dist < dist3) dist3 = dist;
                }
                shortestDist = Math.min(Math.min(dist1, dist2), dist3);
            }
        } else if(shapeType == Shape.DIMENSION_ALIGNED) {
            // angle is perpendicular to the measured line. The dimension line's offset is the
            // distance from the placement point to its foot on the line through the two measured
            // points, found by intersecting with a 30-unit perpendicular from the placement point;
            // 30 only fixes a direction, and no intersection gives offset 0.
            float angle = Geometry.angleDegrees(xs[0], ys[0], xs[1], ys[1]) + 90;
            float s1x = xs[0];
            float s1y = ys[0];
            float s2x = xs[1];
            float s2y = ys[1];
            float s3x = xs[2];
            float s3y = ys[2];
            
            float radius1 = 0;
            float x2, y2;
            float p1x, p1y, p2x, p2y;
            
            // Offset of the dimension line: from the third point to the line through the first two
            x2 = s3x + Geometry.xOffset(30, angle);
            y2 = s3y + Geometry.yOffset(30, angle);
            float[] pc = Geometry.lineIntersection(s1x, s1y, s2x, s2y, s3x, s3y, x2, y2);
            if(pc == null) {
                radius1 = 0;
            } else {
                radius1 = Geometry.distance(s3x, s3y, pc[0], pc[1]);
            }
            
            // Both measured points are pushed by that offset along angle to give the ends of the
            // dimension line. The four candidates are the two extension lines, the dimension line,
            // and the segment from the placement point to its first end.
            p1x = s1x + Geometry.xOffset(radius1, angle);
            p1y = s1y + Geometry.yOffset(radius1, angle);
            p2x = s2x + Geometry.xOffset(radius1, angle);
            p2y = s2y + Geometry.yOffset(radius1, angle);
            
            float dist1 = Geometry.segmentDistance(s1x, s1y, p1x, p1y, x, y);
            float dist2 = Geometry.segmentDistance(s2x, s2y, p2x, p2y, x, y);
            float dist3 = Geometry.segmentDistance(p1x, p1y, p2x, p2y, x, y);
            float dist4 = Geometry.segmentDistance(s3x, s3y, p1x, p1y, x, y);
            shortestDist = Math.min(Math.min(dist1, dist2), Math.min(dist3, dist4));
        }
        return shortestDist;
    }
    
    // Creates a Path from a polyline shape
    public final Path toPath(float factor) {
        // Returns null for anything but a polyline, and an empty Path for fewer than two vertices;
        // coordinates are multiplied by factor.
        Path pth = new Path();
        if(shapeType == Shape.POLYLINE) {
            if(pointCount > 1) { // There are multiple points
                pth.moveTo(xs[0] * factor, ys[0] * factor);
                for(int i = 1; i < pointCount; i++) { // For each pair of points
                    if(this.bulges[i - 1] == 0) { // There is no arc, draw a straight line
                        pth.lineTo(xs[i] * factor, ys[i] * factor);
                    } else { // There is an arc, draw it
                        float[] p = Shape.bulgeGeometry(xs[i - 1], ys[i - 1],
                                xs[i], ys[i], bulges[i - 1], factor);
                        pth.arcTo(new RectF(p[0], p[1], p[2], p[3]), p[4], p[5], true);
                        if(bulges[i - 1] > 0) pth.moveTo(xs[i] * factor, ys[i] * factor);
                    }
                }
                if(closed) { // If we are closed
                    if(bulges[pointCount - 1] == 0) { // There is no arc, draw a straight line
                        pth.lineTo(xs[0] * factor, ys[0] * factor);
                    } else { // There is an arc, draw it
                        float[] p = Shape.bulgeGeometry(xs[pointCount - 1], ys[pointCount - 1],
                                xs[0], ys[0], bulges[pointCount - 1], factor);
                        pth.arcTo(new RectF(p[0], p[1], p[2], p[3]), p[4], p[5], true);
                    }
                }
            }
        } else {
            pth = null;
        }
        return pth;
    }
    
    // Returns the coordinates of the point nearest to this shape and x, y
    public final float[] nearestPoint(float x, float y) {
        // Snaps to the nearest defining point rather than to a point on the outline, and returns
        // {x, y, distance}, or null for other types and empty polylines. Lines and arcs consider
        // only their two endpoints, with ties going to the second. Polylines keep the earliest of
        // equally near vertices, and dimensions also consider the placement point.
        float[] xypt = null;
        float[] p = new float[3];
        float d1, d2;
        if(shapeType == Shape.LINE) {
            d1 = Geometry.distance(x, y, xs[0], ys[0]);
            d2 = Geometry.distance(x, y, xs[1], ys[1]);
            if(d1 < d2) {
                p[0] = xs[0];
                p[1] = ys[0];
                p[2] = d1;
            } else {
                p[0] = xs[1];
                p[1] = ys[1];
                p[2] = d2;
            }
            xypt = p;
        } else if(shapeType == Shape.POLYLINE) {
            if(pointCount > 0) { // At least the first point
                d1 = Geometry.distance(xs[0], ys[0], x, y);
                int k = 0;
                if(pointCount > 1) { // There are multiple points
                    for(int i = 1; i < pointCount; i++) { // For each pair of points
                        d2 = Geometry.distance(xs[i], ys[i], x, y);
                        if(d2 < d1) {
                            d1 = d2;
                            k = i;
                        }
                    }
                }
                p[0] = xs[k];
                p[1] = ys[k];
                p[2] = d1;
                xypt = p;
            }
        } else if(shapeType == Shape.ARC) {
            d1 = Geometry.distance(x, y, xs[0], ys[0]);
            d2 = Geometry.distance(x, y, xs[2], ys[2]);
            if(d1 < d2) {
                p[0] = xs[0];
                p[1] = ys[0];
                p[2] = d1;
            } else {
                p[0] = xs[2];
                p[1] = ys[2];
                p[2] = d2;
            }
            xypt = p;
        } else if(shapeType == Shape.DIMENSION_ALIGNED || shapeType == Shape.DIMENSION_LINEAR) {
            d1 = Geometry.distance(x, y, xs[0], ys[0]);
            p[0] = xs[0];
            p[1] = ys[0];
            p[2] = d1;
            d2 = Geometry.distance(x, y, xs[1], ys[1]);
            if(d2 < d1) {
                p[0] = xs[1];
                p[1] = ys[1];
                p[2] = d2;
                d1 = d2;
            }
            d2 = Geometry.distance(x, y, xs[2], ys[2]);
            if(d2 < d1) {
                p[0] = xs[2];
                p[1] = ys[2];
                p[2] = d2;
            }
            xypt = p;
        }
        return xypt;
    }
    
    // Returns the coordinates and distance of an entity midpoint
    public final float[] snapMidpoint(float x, float y) {
        // Returns {x, y, distance} of the midpoint nearest (x, y), or null for types without one
        // and for polylines with fewer than two vertices.
        float shortestDist;
        float[] p = new float[3];
        if(shapeType == Shape.LINE) {
            float xp = (xs[0] + xs[1]) * 0.5f;
            float yp = (ys[0] + ys[1]) * 0.5f;
            shortestDist = Geometry.distance(x, y, xp, yp);
            p[0] = xp;
            p[1] = yp;
            p[2] = shortestDist;
            return p;
        } else if(shapeType == Shape.POLYLINE) {
            float xp = -1;
            float yp = -1;
            shortestDist = -1;
            float[] midpoint;
            float distance;
            if(pointCount > 1) { // There are multiple points
                for(int i = 1; i < pointCount; i++) { // For each pair of points
                    // Bulged segments use arcMidpoint, so the snap lands on the curve rather than
                    // the chord; the -1 start value lets the first segment always be taken.
                    midpoint = Shape.arcMidpoint(xs[i - 1], ys[i - 1], xs[i], ys[i], bulges[i - 1]);
                    distance = Geometry.distance(midpoint[0], midpoint[1], x, y);
                    if(shortestDist < 0 || distance < shortestDist) {
                        xp = midpoint[0];
                        yp = midpoint[1];
                        shortestDist = distance;
                    }
                }
                if(closed) { // Check the closing segment
                    midpoint = Shape.arcMidpoint(xs[pointCount - 1], ys[pointCount - 1],
                            xs[0], ys[0], bulges[pointCount - 1]);
                    distance = Geometry.distance(midpoint[0], midpoint[1], x, y);
                    if(shortestDist < 0 || distance < shortestDist) {
                        xp = midpoint[0];
                        yp = midpoint[1];
                        shortestDist = distance;
                    }
                }
                p[0] = xp;
                p[1] = yp;
                p[2] = shortestDist;
                return p;
            } else {
                return null; // Degenerate polyline
            }
        } else if(shapeType == Shape.ARC) {
            float startAngle, includedAngle, angle;
            float[] angles = Shape.arcAngles(xs[3], ys[3], xs[0], ys[0], xs[1], ys[1],
                    xs[2], ys[2]);
            startAngle = angles[0];
            includedAngle = angles[1];
            // The midpoint direction is half the sweep past the start, wrapped by % 360: a span of
            // {350, 50} gives 375 % 360 = 15.
            angle = ((includedAngle * 0.5f) + startAngle) % 360;
            float xp = xs[3] + Geometry.xOffset(radius(), angle);
            float yp = ys[3] + Geometry.yOffset(radius(), angle);
            shortestDist = Geometry.distance(x, y, xp, yp);
            p[0] = xp;
            p[1] = yp;
            p[2] = shortestDist;
            return p;
        }
        return null;
    }
    
    // Returns the center of a circle or arc and its distance to (x, y)
    public final float[] snapCenter(float x, float y) {
        // Circles snap to index 0 and arcs to index 3, each with its distance to (x, y); other
        // types return null.
        float[] p = new float[3];
        if(shapeType == Shape.CIRCLE) {
            p[0] = xs[0];
            p[1] = ys[0];
            p[2] = Geometry.distance(x, y, xs[0], ys[0]);
            return p;
        } else if(this.shapeType == Shape.ARC) {
            p[0] = xs[3];
            p[1] = ys[3];
            p[2] = Geometry.distance(x, y, xs[3], ys[3]);
            return p;
        }
        return null;
    }
    
    // Returns the coordinates and distance of a projected point
    public final float[] projectPoint(float x, float y) {
        // Returns the foot of (x, y) on the shape as {x, y, distance}, or null for types not
        // handled and for empty polylines.
        float[] p = new float[3];
        if(shapeType == Shape.LINE) {
            float[] pc = Geometry.nearestSegmentPoint(xs[0], ys[0], xs[1], ys[1], x, y);
            p[0] = pc[0];
            p[1] = pc[1];
            p[2] = Geometry.distance(x, y, pc[0], pc[1]);
            return p;
        } else if(shapeType == Shape.POINT) {
            p[0] = xs[0];
            p[1] = ys[0];
            p[2] = Geometry.distance(xs[0], ys[0], x, y);
            return p;
        } else if(shapeType == Shape.POLYLINE) {
            // Polyline segments are projected as straight chords even where a bulge curves them,
            // and the closing chord joins the last vertex to the first.
            if(pointCount > 0) { // At least the first point
                float px = xs[0];
                float py = ys[0];
                float shortestDist = Geometry.distance(px, py, x, y);
                if(pointCount > 1) { // There are multiple points in the polyline
                    float[] pt;
                    float xt, yt, testDistance;
                    for(int i = 0; i < pointCount - 1; i++) { // For each pair of points
                        pt = Geometry.nearestSegmentPoint(xs[i], ys[i], xs[i + 1], ys[i + 1], x, y);
                        xt = pt[0];
                        yt = pt[1];
                        testDistance = Geometry.distance(xt, yt, x, y);
                        if(testDistance < shortestDist) {
                            px = xt;
                            py = yt;
                            shortestDist = testDistance;
                        }
                    }
                    if(closed) {
                        pt = Geometry.nearestSegmentPoint(xs[0], ys[0],
                                xs[pointCount - 1], ys[pointCount - 1], x, y);
                        xt = pt[0];
                        yt = pt[1];
                        testDistance = Geometry.distance(xt, yt, x, y);
                        if(testDistance < shortestDist) {
                            px = xt;
                            py = yt;
                            shortestDist = testDistance;
                        }
                    }
                }
                p[0] = px;
                p[1] = py;
                p[2] = shortestDist;
                return p;
            } else {
                return null; // Degenerate polyline
            }
        } else if(shapeType == Shape.CIRCLE) {
            // A circle projects radially, to the rim point on the ray from the center through (x,
            // y), at distance |d - r|; center (0,0), radius 5 and query (8,0) give the rim point
            // on that ray, 3 units away.
            float distance, angle, chord, offset;
            distance = Geometry.distance(x, y, xs[0], ys[0]);
            angle = Geometry.angleDegrees(xs[0], ys[0], x, y);
            chord = radius();
            offset = Math.abs(distance - chord);
            p[0] = xs[0] + Geometry.xOffset(chord, angle);
            p[1] = ys[0] + Geometry.yOffset(chord, angle);
            p[2] = offset;
            return p;
        } else if(shapeType == Shape.ARC) {
            float angle, chord, distance;
            float startAngle, includedAngle, offset;
            distance = Geometry.distance(x, y, xs[3], ys[3]);
            angle = Geometry.angleDegrees(xs[3], ys[3], x, y);
            float[] angles = Shape.arcAngles(xs[3], ys[3], xs[0], ys[0], xs[1], ys[1],
                    xs[2], ys[2]);
            startAngle = angles[0];
            includedAngle = angles[1];
            // angles[1] now holds the end angle. The second test shifts the span down one turn:
            // with start 350 and end 400, a direction of 15 fails the first test but lies between
            // -10 and 40.
            angles[1] = startAngle + includedAngle;
            chord = radius();
            offset = Math.abs(distance - chord);
            if(angle >= angles[0] && angle <= angles[1] || angle >= angles[0] - 360
                    && angle <= angles[1] - 360) { // On arc
                p[0] = xs[3] + Geometry.xOffset(chord, angle);
                p[1] = ys[3] + Geometry.yOffset(chord, angle);
                p[2] = offset;
            } else { // Off arc
                // Outside the span, the nearer endpoint from nearestPoint is returned.
                p = nearestPoint(x, y);
            }
            return p;
        }
        return null;
    }
    
    // Drawing constants
    public static final int LINE = 0x0000;              // A line
    /**
     * Type codes are compared with == throughout the methods above, while write stores
     * four-character tags instead, so these numbers do not appear in saved records.
     */
    public static final int CIRCLE = 0x0002;            // A circle
    public static final int ARC = 0x0004;               // An arc
    public static final int TEXT = 0x0005;              // Text
    public static final int NOTE = 0x0006;              // Note (i) balls
    public static final int POLYLINE = 0x0007;          // Polyline (Polygon)
    public static final int POINT = 0x0008;             // Point
    public static final int DIMENSION_LINEAR = 0x0009;  // Dimension
    public static final int DIMENSION_ALIGNED = 0x000a; // Aligned dimension
}
