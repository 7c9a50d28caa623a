/*
 * Robolectric tests of tab 3's drawing tools. Each test chooses a tool with Touch.choose and taps
 * points, and after each step checks the status label's prompt. assertDrawnAndUndone then checks
 * the single shape's type and coordinates, and that the Edit tab's undo marks it selected. The
 * polygon and polystar tests first answer the side-count dialog through its real OK button.
 */
package net.mitatia.andcad_demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Draw tab's tools, chosen from the palette and used with taps on the drawing. */
@RunWith(RobolectricTestRunner.class)
public class DrawToolsTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh activity; end closes it.
     */
    private final GameActivity activity = Start.start();

    @After
    public void end() {
        Start.end(activity);
    }

    private void choose(int toolId, int prompt) {
        Touch.choose(activity, 3, toolId);
        assertPrompt(prompt);
    }

    private void tap(float x, float y, int prompt) {
        Touch.tap(activity, x, y);
        assertPrompt(prompt);
    }

    private void assertPrompt(int prompt) {
        assertEquals(activity.getString(prompt), activity.statusLabel.getText().toString());
    }

    /** The drawing holds one shape of type with these xs and ys; the Edit tab's undo erases it. */
    private void assertDrawnAndUndone(int type, float[] xs, float[] ys) {
        assertEquals(1, activity.game.drawing.getShapeCount());
        Shape shape = activity.game.drawing.getShape(0);
        assertEquals(type, shape.shapeType);
        assertArrayEquals(xs, shape.xs, 0.01f);
        assertArrayEquals(ys, shape.ys, 0.01f);
        assertFalse(shape.selected);
        Touch.choose(activity, 1, R.drawable.tool_undo);
        assertTrue(shape.selected);
    }

    private void answer(String number) {
        activity.inputField.setText(number);
        // Clicks the dialog's own OK button so the handler set in showInputDialog runs, including
        // its keep-open check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Touch.idle();
    }

    @Test
    public void lineJoinsTwoPoints() {
        choose(R.drawable.tool_line, R.string.SB_LINE_1);
        tap(0, 0, R.string.SB_LINE_2);
        // The second tap finishes the line and the prompt returns to the first point, ready for
        // another line.
        tap(100, 50, R.string.SB_LINE_1);
        assertDrawnAndUndone(Shape.LINE, new float[] {0, 100}, new float[] {0, 50});
    }

    @Test
    public void rectangleIsAClosedPolylineOfFourCorners() {
        choose(R.drawable.tool_rectangle, R.string.SB_RECT_1);
        tap(0, 0, R.string.SB_RECT_2);
        tap(100, 50, R.string.SB_RECT_1);
        // Opposite corners (0,0) and (100,50) give the corners in the order (0,0), (100,0),
        // (100,50), (0,50).
        assertDrawnAndUndone(Shape.POLYLINE, new float[] {0, 100, 100, 0}, new float[] {0, 0, 50, 50});
        assertTrue(activity.game.drawing.getShape(0).closed);
    }

    @Test
    public void circleHasCentreAndAPointAtItsRadius() {
        choose(R.drawable.tool_circle, R.string.SB_CIRCLE_CR_1);
        tap(0, 0, R.string.SB_CIRCLE_CR_2);
        tap(50, 0, R.string.SB_CIRCLE_CR_1);
        assertDrawnAndUndone(Shape.CIRCLE, new float[] {0, 50}, new float[] {0, 0});
    }

    @Test
    public void circleByTwoPointsTakesThemAsItsDiameter() {
        choose(R.drawable.tool_circle_2p, R.string.SB_CIRCLE_2P_1);
        tap(0, 0, R.string.SB_CIRCLE_2P_2);
        tap(100, 0, R.string.SB_CIRCLE_2P_1);
        // The tapped points (0,0) and (100,0) give centre (50,0) and radius 50, so the stored
        // circle point is (100,0).
        assertDrawnAndUndone(Shape.CIRCLE, new float[] {50, 100}, new float[] {0, 0});
    }

    @Test
    public void arcRunsThroughThreePointsAroundTheirCentre() {
        choose(R.drawable.tool_arc, R.string.SB_ARC_1);
        tap(0, 0, R.string.SB_ARC_2);
        tap(50, 50, R.string.SB_ARC_3);
        tap(100, 0, R.string.SB_ARC_1);
        // The arc stores start, middle and end, then the centre (50,0), which is 50 from each of
        // (0,0), (50,50) and (100,0).
        assertDrawnAndUndone(Shape.ARC, new float[] {0, 50, 100, 50}, new float[] {0, 50, 0, 0});
    }

    @Test
    public void pointIsPlacedWhereTapped() {
        choose(R.drawable.tool_point, R.string.SB_POINT_1);
        tap(20, 30, R.string.SB_POINT_1);
        assertDrawnAndUndone(Shape.POINT, new float[] {20}, new float[] {30});
    }

    @Test
    public void polylineSubToolsAddLinesAndArcsBackRemovesAPointAndDoneKeepsIt() {
        choose(R.drawable.tool_polyline, R.string.SB_POLY_LINE_1);
        // Starting a polyline swaps the palette for the polyline tools.
        assertEquals(ToolIcons.polyToolIds.length, activity.palette.getChildCount());
        tap(0, 0, R.string.SB_POLY_LINE_2);
        tap(100, 0, R.string.SB_POLY_LINE_2);
        choose(R.drawable.tool_poly_arc1, R.string.SB_POLY_ARC1_2);
        tap(200, 100, R.string.SB_POLY_ARC1_2);
        choose(R.drawable.tool_poly_arc2, R.string.SB_POLY_ARC2_2);
        tap(250, 150, R.string.SB_POLY_ARC2_3);
        tap(200, 200, R.string.SB_POLY_ARC2_2);
        choose(R.drawable.tool_poly_line, R.string.SB_POLY_LINE_2);
        tap(0, 200, R.string.SB_POLY_LINE_2);
        tap(50, 300, R.string.SB_POLY_LINE_2);
        Touch.choose(activity, 3, R.drawable.tool_poly_back);
        Touch.choose(activity, 3, R.drawable.tool_poly_done);
        // Done returns the palette to tab 3's normal tools.
        assertEquals(ToolIcons.toolGroups[3].length, activity.palette.getChildCount());
        // a quarter of a circle tangent to the first line, then half of one
        assertArrayEquals(new float[] {0, -0.4142f, -1, 0, 0}, activity.game.drawing.getShape(0).bulges, 0.001f);
        assertDrawnAndUndone(Shape.POLYLINE, new float[] {0, 100, 200, 200, 0}, new float[] {0, 0, 100, 200, 200});
    }

    @Test
    public void polylineCloseJoinsTheLastPointToTheFirst() {
        choose(R.drawable.tool_polyline, R.string.SB_POLY_LINE_1);
        tap(0, 0, R.string.SB_POLY_LINE_2);
        tap(100, 0, R.string.SB_POLY_LINE_2);
        tap(100, 100, R.string.SB_POLY_LINE_2);
        Touch.choose(activity, 3, R.drawable.tool_poly_close);
        assertTrue(activity.game.drawing.getShape(0).closed);
        // Closing keeps three points and sets the closed flag; it does not repeat the first point.
        assertDrawnAndUndone(Shape.POLYLINE, new float[] {0, 100, 100}, new float[] {0, 0, 100});
    }

    @Test
    public void polylineBackAfterAOnePointPolylineTakesNothingBack() {
        choose(R.drawable.tool_polyline, R.string.SB_POLY_LINE_1);
        tap(0, 0, R.string.SB_POLY_LINE_2);
        Touch.choose(activity, 3, R.drawable.tool_poly_done);
        choose(R.drawable.tool_polyline, R.string.SB_POLY_LINE_1);
        Touch.choose(activity, 3, R.drawable.tool_poly_back);
        // A polyline with one point leaves no shape, and back on a new empty polyline removes
        // nothing.
        assertEquals(0, activity.game.drawing.getShapeCount());
    }

    @Test
    public void backKeyUndoDuringAPolylineTakesBackItsLastPoint() {
        choose(R.drawable.tool_point, R.string.SB_POINT_1);
        tap(20, 30, R.string.SB_POINT_1);
        choose(R.drawable.tool_polyline, R.string.SB_POLY_LINE_1);
        tap(0, 0, R.string.SB_POLY_LINE_2);
        tap(100, 0, R.string.SB_POLY_LINE_2);
        tap(100, 100, R.string.SB_POLY_LINE_2);
        // Back during a polyline, with back-as-undo off, shows the Undo or Finish dialog; Undo
        // drops (100,100). That leaves the point and a two-point polyline.
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Touch.idle();
        Touch.choose(activity, 3, R.drawable.tool_poly_done);
        assertEquals(2, activity.game.drawing.getShapeCount());
        assertArrayEquals(new float[] {0, 100}, activity.game.drawing.getShape(1).xs, 0.01f);
    }

    @Test
    public void polygonTakesItsSidesThenCentreAndACorner() {
        Touch.choose(activity, 3, R.drawable.tool_polygon);
        assertEquals(113, activity.dialogId);
        answer("4");
        assertPrompt(R.string.SB_POLYGON_1);
        tap(0, 0, R.string.SB_POLYGON_2);
        tap(50, 0, R.string.SB_POLYGON_1);
        // Four sides around centre (0,0), with a corner tapped at (50,0), give corners 50 from the
        // centre at 90° steps; the tapped corner comes last.
        assertDrawnAndUndone(Shape.POLYLINE, new float[] {0, -50, 0, 50}, new float[] {50, 0, -50, 0});
    }

    @Test
    public void polygonWithFewerThanThreeSidesShowsTheErrorInTheDialog() {
        Touch.choose(activity, 3, R.drawable.tool_polygon);
        answer("2");
        // Two sides are rejected inside the dialog, which stays open; no tool starts, so the
        // status label is empty.
        assertEquals("Input Error... Expecting a number >= 3", activity.messageView.getText().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("", activity.statusLabel.getText().toString());
        answer("3");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertPrompt(R.string.SB_POLYGON_1);
    }

    @Test
    public void polystarTakesItsPointsThenCentreOuterAndInnerRadius() {
        Touch.choose(activity, 3, R.drawable.tool_polystar);
        assertEquals(114, activity.dialogId);
        answer("5");
        assertPrompt(R.string.SB_POLYSTAR_1);
        tap(0, 0, R.string.SB_POLYSTAR_2);
        tap(0, -100, R.string.SB_POLYSTAR_3);
        // Taps at (0,-100) and (0,-40) give outer radius 100 and inner radius 40. Five points make
        // ten corners; for example, corner 1 is at (40·sin 36°, -40·cos 36°) ≈ (23.5, -32.4).
        tap(0, -40, R.string.SB_POLYSTAR_1);
        float[] xs = new float[10];
        float[] ys = new float[10];
        for (int i = 0; i < 10; i++) { // outer and inner points in turn, 36 degrees apart
            double radius = i % 2 == 0 ? 100 : 40;
            xs[i] = (float) (radius * Math.sin(Math.PI * i / 5));
            ys[i] = (float) (-radius * Math.cos(Math.PI * i / 5));
        }
        assertDrawnAndUndone(Shape.POLYLINE, xs, ys);
    }
}
