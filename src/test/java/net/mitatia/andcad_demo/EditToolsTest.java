/*
 * Tests the Edit tab's tools under Robolectric on a live activity, driving them only through tool
 * choices and taps. Before each test, two lines are drawn with the line tool and the select tool
 * is chosen. Each test then picks an edit tool, answers its status-bar prompts with taps, and
 * reads shape points, selection, layer order or status text. Undo and redo are run by choosing
 * those tools, so each test covers the full apply, undo and redo cycle.
 */
package net.mitatia.andcad_demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Edit tab's tools on shapes drawn through the Draw tab, with undo and redo. */
@RunWith(RobolectricTestRunner.class)
public class EditToolsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own activity and drawing.
     */
    private final GameActivity activity = Start.start();
    private final Game game = activity.game;

    /** Lines 0: (10,10)-(50,10) and 1: (10,60)-(10,100), drawn as a user does. */
    @Before
    public void drawLines() {
        // Group 3 is the Draw tab; two taps per line give start and end, so shapes 0 and 1 are
        // added in tap order.
        Touch.choose(activity, 3, R.drawable.tool_line);
        Touch.tap(activity, 10, 10);
        Touch.tap(activity, 50, 10);
        Touch.tap(activity, 10, 60);
        Touch.tap(activity, 10, 100);
        // Every test starts in the select tool on the Edit tab (group 1).
        Touch.choose(activity, 1, R.drawable.tool_select);
    }

    @After
    public void end() {
        Start.end(activity);
    }

    private void tool(int id) {
        Touch.choose(activity, 1, id);
    }

    /**
     * Points are compared as interleaved x,y pairs, so a wrong point count also fails; 0.001
     * absorbs float rounding from transforms.
     */
    private void assertPoints(int index, float... xy) {
        Shape s = game.drawing.getShape(index);
        float[] got = new float[2 * s.pointCount];
        for (int i = 0; i < s.pointCount; i++) {
            got[2 * i] = s.xs[i];
            got[2 * i + 1] = s.ys[i];
        }
        assertArrayEquals(xy, got, 0.001f);
    }

    private void assertStatus(int id) {
        // Reads the live status label, so it checks the prompt the tool is showing at that moment.
        assertEquals(activity.getString(id), activity.statusLabel.getText().toString());
    }

    /** Chooses the tool, then at each prompt checks it and taps the next point of taps. */
    private void steps(int id, int[] prompts, float... taps) {
        tool(id);
        for (int i = 0; i < prompts.length; i++) {
            assertStatus(prompts[i]);
            Touch.tap(activity, taps[2 * i], taps[2 * i + 1]);
        }
    }

    /** Undo gives shape index its points before, redo those after. */
    private void assertUndoRedo(int index, float[] before, float[] after) {
        tool(R.drawable.tool_undo);
        assertPoints(index, before);
        tool(R.drawable.tool_redo);
        assertPoints(index, after);
    }

    @Test
    public void selectTapTogglesTheNearestShape() {
        Touch.tap(activity, 30, 10);
        Touch.tap(activity, 10, 80);
        assertEquals(Arrays.asList(0, 1), game.drawing.selectedIndices);
        Touch.tap(activity, 30, 10);
        assertEquals(Arrays.asList(1), game.drawing.selectedIndices);
        assertEquals(1, game.drawing.selection.size());
        assertTrue(game.drawing.isSelected(1));
    }

    @Test
    public void eraseHidesTheSelectionUndoShowsItRedoHidesIt() {
        // Erase acts as soon as it is chosen; the test reads the erased shape's selected flag as
        // set, undo clears it and redo sets it again.
        Touch.tap(activity, 30, 10);
        tool(R.drawable.tool_erase);
        assertStatus(R.string.SB_ERASE_1);
        assertTrue(game.drawing.getShape(0).selected);
        assertFalse(game.drawing.getShape(1).selected);
        tool(R.drawable.tool_undo);
        assertFalse(game.drawing.getShape(0).selected);
        tool(R.drawable.tool_redo);
        assertTrue(game.drawing.getShape(0).selected);
    }

    @Test
    public void layerPainterPutsTheSelectionOnTheCurrentLayer() {
        // Set directly on the layer table rather than through the layer UI; order holds the layer
        // index a shape sits on.
        game.layers.currentLayer = 5;
        Touch.tap(activity, 30, 10);
        tool(R.drawable.tool_layer_painter);
        assertEquals(5, game.drawing.getShape(0).order);
        assertEquals(0, game.drawing.getShape(1).order);
        tool(R.drawable.tool_undo);
        assertEquals(0, game.drawing.getShape(0).order);
        tool(R.drawable.tool_redo);
        assertEquals(5, game.drawing.getShape(0).order);
    }

    @Test
    public void breakSplitsARectangleIntoFourLines() {
        // The rectangle spans (100,10) to (140,40) and becomes shape 2; after break, four lines
        // are appended as shapes 3 to 6, giving 2 + 1 + 4 = 7.
        Touch.choose(activity, 3, R.drawable.tool_rectangle);
        Touch.tap(activity, 100, 10);
        Touch.tap(activity, 140, 40);
        tool(R.drawable.tool_select);
        Touch.tap(activity, 120, 10);
        tool(R.drawable.tool_break);
        assertTrue(game.drawing.getShape(2).selected);
        assertEquals(7, game.drawing.getShapeCount());
        assertEquals(Shape.LINE, game.drawing.getShape(3).shapeType);
        // The first edge runs along the top, from (100,10) to (140,10), and the fourth closes the
        // left side back up to (100,10).
        assertPoints(3, 100, 10, 140, 10);
        assertPoints(6, 100, 40, 100, 10);
        tool(R.drawable.tool_undo);
        // Undo and redo swap the flags between the rectangle and its four pieces, without changing
        // the shape count.
        assertFalse(game.drawing.getShape(2).selected);
        assertTrue(game.drawing.getShape(3).selected && game.drawing.getShape(6).selected);
        tool(R.drawable.tool_redo);
        assertTrue(game.drawing.getShape(2).selected);
        assertFalse(game.drawing.getShape(3).selected || game.drawing.getShape(6).selected);
    }

    @Test
    public void moveShiftsALineAndADimensionByBaseToTarget() {
        // Group 4 holds the dimension tools; three taps give the two ends and the offset point, so
        // shape 2 has three points.
        Touch.choose(activity, 4, R.drawable.tool_dim_aligned);
        Touch.tap(activity, 100, 10);
        Touch.tap(activity, 140, 10);
        Touch.tap(activity, 120, 30);
        tool(R.drawable.tool_select);
        Touch.tap(activity, 30, 10);
        Touch.tap(activity, 120, 10);
        steps(R.drawable.tool_move, new int[] {R.string.SB_MOVE_1, R.string.SB_MOVE_2}, 0, 0, 5, 7);
        assertPoints(0, 15, 17, 55, 17);
        assertUndoRedo(2, new float[] {100, 10, 140, 10, 120, 30}, new float[] {105, 17, 145, 17, 125, 37});
        assertPoints(0, 15, 17, 55, 17);
    }

    @Test
    public void copyAddsAnOffsetCopyAndLeavesTheOriginal() {
        Touch.tap(activity, 30, 10);
        // Base (0,0) and target (100,20) put the copy at index 2: (10,10)+(100,20) = (110,30), and
        // (50,10)+(100,20) = (150,30).
        steps(R.drawable.tool_copy, new int[] {R.string.SB_COPY_1, R.string.SB_COPY_2}, 0, 0, 100, 20);
        // The prompt stays at the target step after a copy, so the tool is still waiting for
        // another target.
        assertStatus(R.string.SB_COPY_2);
        assertPoints(0, 10, 10, 50, 10);
        assertPoints(2, 110, 30, 150, 30);
        tool(R.drawable.tool_undo);
        assertTrue(game.drawing.getShape(2).selected);
        tool(R.drawable.tool_redo);
        assertFalse(game.drawing.getShape(2).selected);
    }

    @Test
    public void rotateTurnsTheReferenceOntoTheTargetDirection() {
        Touch.tap(activity, 30, 10);
        // Centre (10,10), reference (50,10) pointing along +x, target (10,50) pointing along +y: a
        // 90° turn moves (50,10) onto (10,50).
        steps(R.drawable.tool_rotate, new int[] {R.string.SB_ROTATE_1, R.string.SB_ROTATE_2, R.string.SB_ROTATE_3},
                10, 10, 50, 10, 10, 50);
        assertPoints(0, 10, 10, 10, 50);
        assertUndoRedo(0, new float[] {10, 10, 50, 10}, new float[] {10, 10, 10, 50});
    }

    @Test
    public void scaleUsesTheRatioOfTargetToReferenceLength() {
        Touch.tap(activity, 10, 80);
        // With base (0,0), the reference tap is 10 away and the target tap 20 away, so the ratio
        // is 2: (10,60)-(10,100) becomes (20,120)-(20,200).
        steps(R.drawable.tool_scale, new int[] {R.string.SB_SCALE_1, R.string.SB_SCALE_2, R.string.SB_SCALE_3},
                0, 0, 0, 10, 0, 20);
        assertPoints(1, 20, 120, 20, 200);
        assertUndoRedo(1, new float[] {10, 60, 10, 100}, new float[] {20, 120, 20, 200});
    }

    @Test
    public void transformToolsWithNothingSelectedReturnToSelect() {
        // With nothing selected, each tool shows the nothing-selected status and puts the game
        // back in mode 2 with the select tool active.
        for (int id : new int[] {R.drawable.tool_move, R.drawable.tool_copy, R.drawable.tool_rotate, R.drawable.tool_scale}) {
            tool(id);
            assertStatus(R.string.SB_NOTHING_SELECTED);
            assertEquals(2, game.mode);
            assertEquals(R.drawable.tool_select, game.activeTool);
        }
    }
}
