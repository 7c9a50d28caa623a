/*
 * Tests the Game drawing surface without GameActivity, making the surface calls that activity
 * would make. open builds a Game for a file or "~", gives it a status view, calls surfaceCreated
 * and then surfaceChanged at 480×800, and waits for the file-loading work. Each game is recorded
 * so @After can destroy its surface. The tests cover .td2 and DXF round trips compared shape by
 * shape, and a line drawn by raw touch events, then undone and redone.
 */
package net.mitatia.andcad_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Drives the drawing surface the way its host activity does; Robolectric gives it no surface. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Every Game built here is listed so surfaceDestroyed is called on each one, including the
     * second game in the round-trip tests.
     */
    private final List<Game> games = new ArrayList<>();

    /** Plays the host: a Game for the file ("~" for none), its surface calls, the file task. */
    private Game open(String file) throws InterruptedException {
        Game game = new Game(activity, file);
        games.add(game);
        // A status view is set before the surface calls, so status messages have a place to go.
        game.setStatusView(new TextView(activity));
        game.surfaceCreated(game.getHolder());
        game.surfaceChanged(game.getHolder(), PixelFormat.RGBA_8888, 480, 800);
        Start.finishBackgroundWork();
        return game;
    }

    @After
    public void stopRenderThreads() {
        for (Game game : games) game.surfaceDestroyed(game.getHolder());
    }

    /**
     * Circles are described by centre and radius() instead of by their stored points; scale
     * multiplies every printed value.
     */
    private static String describe(Shape s, float scale) {
        if (s.shapeType == 2) {
            return "circle " + s.xs[0] * scale + "," + s.ys[0] * scale + " r" + s.radius() * scale;
        }
        StringBuilder b = new StringBuilder("type" + s.shapeType);
        for (int i = 0; i < s.pointCount; i++) b.append(' ').append(s.xs[i] * scale).append(',').append(s.ys[i] * scale);
        return b.toString();
    }

    /**
     * withLayer is false for the DXF comparison, so only shape types and points are compared
     * there.
     */
    private static List<String> shapes(Game game, float scale, boolean withLayer) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < game.drawing.getShapeCount(); i++) {
            Shape s = game.drawing.getShape(i);
            out.add(describe(s, scale) + (withLayer ? " on " + game.layers.getLayerName(s.order) : ""));
        }
        return out;
    }

    private Game drawingWithShapes() throws InterruptedException {
        Game game = open("~");
        game.layers.addLayer("WALLS", 3, 2.0f, true, 0);
        game.drawing.addShape(new Shape(0, 0, 10f, 20f, 110f, 60f));
        game.drawing.addShape(new Shape(2, 1, 50f, 50f, 80f, 50f));
        game.drawing.addShape(new Shape(1, 4, new float[] {0, 40, 40, 0}, new float[] {0, 0, 30, 30}, null, true));
        return game;
    }

    @Test
    public void savedDrawingOpensWithTheSameShapesAndLayers() throws InterruptedException {
        Game game = drawingWithShapes();
        // Saves to a relative path; the opened game keeps that same path as its label.
        game.saveFile("drawings/plan.td2", false);

        Game opened = open("drawings/plan.td2");

        assertEquals(shapes(game, 1, true), shapes(opened, 1, true));
        assertEquals(2, opened.layers.getLayerCount());
        assertEquals("WALLS", opened.layers.getLayerName(1));
        assertEquals("drawings/plan.td2", opened.label);
    }

    @Test
    public void exportedDxfImportsWithTheSameShapes() throws InterruptedException {
        Game game = drawingWithShapes();
        game.exportDxf("plan.dxf");
        // Export finishes in the background, so the test waits before importing the file.
        Start.finishBackgroundWork();

        Game imported = open("plan.dxf");

        // The export writes real units (drawing units times unitScale, 1/16); the import reads
        // each as 16 drawing units.
        assertEquals(shapes(game, 1, false), shapes(imported, 1, false));
    }

    private static void tap(Game game, float x, float y) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Each tap is a down and an up at the same screen point.
            Touch.send(game, action, new float[] {x, y});
        }
    }

    @Test
    public void lineByTwoTapsIsUndoneAndRedone() throws InterruptedException {
        Game game = open("~");
        game.selectTool(R.drawable.tool_line);
        tap(game, 40, 100);
        tap(game, 440, 100);

        assertEquals(1, game.drawing.getShapeCount());
        Shape line = game.drawing.getShape(0);
        // The view is centred on the drawing origin at zoom 1: screen (40, 100) is (-200, -300).
        assertEquals("type0 -200.0,-300.0 200.0,-300.0", describe(line, 1));
        assertFalse(line.selected);

        // Undo sets the line's selected flag and redo clears it, and after that the game is in
        // mode 305.
        game.selectTool(R.drawable.tool_undo);
        assertTrue(line.selected);
        game.selectTool(R.drawable.tool_redo);
        assertFalse(line.selected);
        assertEquals(305, game.mode);
    }
}
