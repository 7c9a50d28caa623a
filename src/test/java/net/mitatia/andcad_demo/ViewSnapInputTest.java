/*
 * Robolectric tests of the View, Snap and Input tabs. They drive the Game view with single- and
 * multi-finger events in screen pixels, and with taps in drawing units through Touch. The checks
 * cover the zoom and viewport, values stored under DRAWING_SETTINGS, the requested orientation,
 * where snapped taps land, and the shapes built from coordinates typed on the on-screen keypad.
 * The view is 480 pixels wide here, and the zoom figures depend on that.
 */
package net.mitatia.andcad_demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The View, Snap and Input tabs: zooms, pan and pinch, the settings dialogs, snaps and the keypad. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewSnapInputTest {
    private final GameActivity activity = Start.start();
    private final Game game = activity.game;

    @After
    public void end() {
        Start.end(activity);
    }

    /** One touch event at screen pixels, one (x, y) pair a finger. */
    private void send(int action, float... xy) {
        // Pointer ids run from 0 to n-1 in argument order, so a finger keeps its id across the
        // events of one gesture.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // After the coordinates come meta state, button state, x and y precision of 1, then device
        // id, edge flags, source and flags, all zero.
        MotionEvent e = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        game.onTouchEvent(e);
        e.recycle();
    }

    private void answer(int tab, int toolId, String text) {
        Touch.choose(activity, tab, toolId);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        activity.inputField.setText(text);
        // The tool opens an AlertDialog whose text goes in the activity's inputField before the
        // positive button submits it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Touch.idle();
    }

    private void assertLine(float x0, float y0, float x1, float y1, Shape s) {
        assertEquals(0, s.shapeType);
        // Shape type 0 is a line in these tests, and both of its ends must match to 1e-4.
        assertArrayEquals(new float[] {x0, y0, x1, y1}, new float[] {s.xs[0], s.ys[0], s.xs[1], s.ys[1]}, 1e-4f);
    }

    @Test
    public void panDragsTheViewAndPinchZoomsAroundTheFingers() {
        Touch.choose(activity, 2, R.drawable.tool_pan_zoom);
        int left = game.viewport.left, top = game.viewport.top;
        // At zoom 1, a drag of (50, 20) drawing units moves the content with the finger, so the
        // viewport's top-left falls by the same amounts.
        Touch.drag(activity, 0, 0, 50, 20);
        assertEquals(left - 50, game.viewport.left);
        assertEquals(top - 20, game.viewport.top);

        // Fingers 100 px apart spread to 200 px: zoom 2, the point under their midpoint stays
        float worldX = 150 + game.viewport.left, worldY = 100 + game.viewport.top;
        pinch(100, 200);
        assertEquals(2f, game.zoom, 0);
        // The tolerance of 1 allows for the viewport's integer rounding.
        assertEquals(worldX, 150 / game.zoom + game.viewport.left, 1);
        assertEquals(worldY, 100 / game.zoom + game.viewport.top, 1);
        assertEquals(1, game.mode);
    }

    @Test
    public void undoAfterTwoPinchesGivesBackTheViewBeforeTheSecond() {
        Touch.choose(activity, 2, R.drawable.tool_pan_zoom);
        pinch(100, 200);
        assertEquals(2f, game.zoom, 0);
        android.graphics.Rect before = new android.graphics.Rect(game.viewport);
        // The second pinch scales by 75/100, from zoom 2 to 1.5; undo restores the zoom and the
        // viewport from just before it.
        pinch(100, 75);
        assertEquals(1.5f, game.zoom, 1e-5);
        Touch.choose(activity, 1, R.drawable.tool_undo);
        assertEquals(2f, game.zoom, 0);
        assertEquals(before, game.viewport);
    }

    /** Two fingers around (150, 100) spread from one distance apart to another. */
    private void pinch(float from, float to) {
        send(MotionEvent.ACTION_DOWN, 150 - from / 2, 100);
        // The second finger goes down as pointer index 1, encoded in the action's upper bits, and
        // is lifted the same way before the first finger's final up, so the midpoint stays at
        // (150, 100) throughout.
        send(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150 - from / 2, 100, 150 + from / 2, 100);
        send(MotionEvent.ACTION_MOVE, 150 - to / 2, 100, 150 + to / 2, 100);
        send(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150 - to / 2, 100, 150 + to / 2, 100);
        send(MotionEvent.ACTION_UP, 150 - to / 2, 100);
    }

    @Test
    public void zoomButtonsChangeZoomAroundTheCentreAndFitTheDrawing() {
        Touch.choose(activity, 2, R.drawable.tool_zoom_in);
        // One zoom-in multiplies the zoom by 4/3. The 480 pixels then cover 360 units, and left
        // -180 keeps drawing x 0 at the centre, as before.
        assertEquals(4 / 3f, game.zoom, 1e-5);
        assertEquals(-180, game.viewport.left);
        assertEquals("Zoomed in", activity.statusLabel.getText().toString());

        Touch.choose(activity, 3, R.drawable.tool_line);
        Touch.tap(activity, 0, 0);
        Touch.tap(activity, 100, 50);
        Touch.choose(activity, 2, R.drawable.tool_zoom_extents);
        // The line's box grown by 5 % a side, 110 wide, fills the 480 pixels of the view
        assertEquals(480 / 110f, game.zoom, 1e-4);
        // The box's centre x of 50 lands in the middle of the view.
        assertEquals(50, game.getWidth() / 2 / game.zoom + game.viewport.left, 1);

        Touch.choose(activity, 2, R.drawable.tool_zoom_100);
        // Zoom 100 resets to zoom 1 around the same centre: 50 - 240 = -190.
        assertEquals(1f, game.zoom, 0);
        assertEquals(50 - 240, game.viewport.left, 1);
    }

    @Test
    public void settingsDialogsKeepPositiveNumbersAndShowErrors() {
        // 0 is refused as a density and "dense" as no number, and both leave the grid at its
        // default of 20.
        answer(2, R.drawable.tool_grid_settings, "0");
        assertEquals("Input Error... Grid density must be greater than 0.", activity.messageView.getText().toString());
        answer(2, R.drawable.tool_grid_settings, "dense");
        assertEquals("Input Error... Expecting a positive number.", activity.messageView.getText().toString());
        assertEquals(20f, game.gridSize, 0);
        answer(2, R.drawable.tool_grid_settings, "5");
        assertEquals(5f, game.gridSize, 0);
        // Accepted values are written to the DRAWING_SETTINGS preferences as well as to the game.
        assertEquals(5f, activity.getSharedPreferences("DRAWING_SETTINGS", 0).getFloat("GRID_DENSITY", 0), 0);

        answer(5, R.drawable.tool_snap_settings, "near");
        assertEquals("Input Error... Expecting a positive number.", activity.messageView.getText().toString());
        answer(5, R.drawable.tool_snap_settings, "10");
        assertEquals(10, game.snapTolerance);
        assertEquals(10, activity.getSharedPreferences("DRAWING_SETTINGS", 0).getInt("SNAP_TOLERANCE", 0));
    }

    @Test
    public void orientationToolSwitchesAndRemembersTheOrientation() {
        // Each press flips between landscape and portrait and stores the choice.
        Touch.choose(activity, 2, R.drawable.tool_orientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(Prefs.isOrientationPortrait(activity));
        Touch.choose(activity, 2, R.drawable.tool_orientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(Prefs.isOrientationPortrait(activity));
    }

    @Test
    public void endAndQuadrantSnapsPullATapOntoANearPointOnly() {
        Touch.choose(activity, 3, R.drawable.tool_line);
        Touch.tap(activity, 0, 0);
        Touch.tap(activity, 100, 0);
        activity.toolButtons[5].performClick();
        activity.toolButtons[5].performClick();
        assertEquals(1, game.snapModes[0][1]);

        Touch.choose(activity, 3, R.drawable.tool_line);
        // With end snap on, the tap at (103, 2), about 3.6 from the end (100, 0), starts the line
        // at that end.
        Touch.tap(activity, 103, 2);
        Touch.tap(activity, 200, 100);
        assertLine(100, 0, 200, 100, game.drawing.getShape(1));

        // Choosing the end snap again turns it off: the setting is stored as 0, and its palette
        // button loses the ColorDrawable background it shows while active.
        Touch.choose(activity, 5, R.drawable.tool_snap_end);
        assertEquals(0, activity.getSharedPreferences("DRAWING_SETTINGS", 0).getInt("SNAP_END", 1));
        assertFalse(activity.palette.getChildAt(1).getBackground() instanceof ColorDrawable);
        Touch.choose(activity, 3, R.drawable.tool_line);
        // Now the tap at (-3, 2) stays where it is, although the end (0, 0) is just as near.
        Touch.tap(activity, -3, 2);
        Touch.tap(activity, -50, 100);
        assertLine(-3, 2, -50, 100, game.drawing.getShape(2));

        Touch.choose(activity, 5, R.drawable.tool_snap_end);
        assertEquals(1, game.snapModes[2][1]);
        assertTrue(activity.palette.getChildAt(1).getBackground() instanceof ColorDrawable);

        // The quadrant snap leaves a tap far from a circle's quadrant points where it is
        Touch.choose(activity, 3, R.drawable.tool_circle);
        // The circle is centred at (-150, 200) and passes through (-70, 200), so its radius is 80
        // and its top quadrant point is (-150, 120).
        Touch.tap(activity, -150, 200);
        Touch.tap(activity, -70, 200);
        // End snap is turned off and quadrant snap on, so only quadrant points pull.
        Touch.choose(activity, 5, R.drawable.tool_snap_end);
        Touch.choose(activity, 5, R.drawable.tool_snap_quad);
        Touch.choose(activity, 3, R.drawable.tool_line);
        // The centre is 80 from every quadrant point and stays put; (-147, 122) is about 3.6 from
        // the top one and snaps to it.
        Touch.tap(activity, -150, 200);
        Touch.tap(activity, -147, 122);
        assertLine(-150, 200, -150, 120, game.drawing.getShape(4));
    }

    @Test
    public void typedCoordinatesDrawLinesOnTheKeypad() {
        Touch.choose(activity, 3, R.drawable.tool_line);
        // Tool button 6 shows the keypad, and pressing it again at the end hides it.
        activity.toolButtons[6].performClick();
        // A key slid off the bottom of the drawing before the finger lifts types nothing
        float[] nine = Touch.key(game, "9");
        // The finger lifts 20 pixels below the view's bottom edge.
        Touch.send(game, MotionEvent.ACTION_DOWN, nine);
        Touch.send(game, MotionEvent.ACTION_UP, new float[] {nine[0], game.getHeight() + 20});
        // Typed units are drawing units times unitScale (1/16); typed y points up
        Touch.type(game, "1 , 2 4 BK");
        assertEquals("Input: 1,2", activity.statusLabel.getText().toString());
        // GO enters (1, 2) as drawing (16, -32), and "@" makes the next point relative: (16 +
        // 3×16, -32 - 4×16) = (64, -96).
        Touch.type(game, "GO @ 3 , 4 GO");
        assertLine(16, -32, 64, -96, game.drawing.getShape(0));

        // "@5<90" means 5 units at 90 degrees from the start: 80 drawing units straight up, to y
        // -112.
        Touch.type(game, "1 , 2 GO @ 5 < 9 0 GO");
        assertLine(16, -32, 16, -112, game.drawing.getShape(1));

        // Inches take the sign of the feet: -1'6 is -18
        Touch.type(game, "- 1 ' 6 , 0 GO 0 , 0 GO");
        // -18 × 16 = -288, and the second GO ends the line at the origin.
        assertLine(-288, 0, 0, 0, game.drawing.getShape(2));

        activity.toolButtons[6].performClick();
        assertFalse(game.keypadShown);
    }

    @Test
    public void typedTangentArcsGoOnFromThePolylinesLastSegment() {
        Touch.choose(activity, 3, R.drawable.tool_polyline);
        Touch.tap(activity, 0, 0);
        Touch.tap(activity, 100, 0);
        Touch.choose(activity, 3, R.drawable.tool_poly_arc1);
        activity.toolButtons[6].performClick();
        // straight on by 80, then half a circle up by 80
        Touch.type(game, "@ 5 , 0 GO @ 0 , 5 GO");
        // "@5,0" goes straight on by 5 units, 80 drawing units, to (180, 0); "@0,5" ends 80 above
        // that point, reached by an arc.
        activity.toolButtons[6].performClick();
        Touch.choose(activity, 3, R.drawable.tool_poly_done);
        Shape s = game.drawing.getShape(0);
        // bulges holds 1 for the segment leaving the third vertex, the half circle, and 0 for the
        // straight segments.
        assertArrayEquals(new float[] {0, 100, 180, 180}, s.xs, 1e-3f);
        assertArrayEquals(new float[] {0, 0, 0, -80}, s.ys, 1e-3f);
        assertArrayEquals(new float[] {0, 0, 1, 0}, s.bulges, 1e-3f);
    }

    @Test
    public void aBadTypedEntryShowsCommandErrorAndStaysToBeMended() {
        Touch.choose(activity, 3, R.drawable.tool_line);
        activity.toolButtons[6].performClick();
        // Two commas make the entry unreadable: the toast shows the error with the text, and the
        // mode is 305 after the refusal.
        Touch.type(game, "1 , , GO");
        assertEquals(activity.getString(R.string.COMMAND_ERROR) + "\n1,,", ShadowToast.getTextOfLatestToast());
        assertEquals(305, game.mode);
        // The text stays to be mended
        Touch.type(game, "BK 2 GO");
        // BK drops the second comma, "1,2" is accepted and the mode moves on to 306.
        assertEquals(306, game.mode);
        // A part that is no number, as 1/2 without its inches, is refused too
        Touch.type(game, "1 / 2 , 3 GO");
        // The toast again shows the refused text after the error.
        assertEquals(activity.getString(R.string.COMMAND_ERROR) + "\n1/2,3", ShadowToast.getTextOfLatestToast());
    }
}
