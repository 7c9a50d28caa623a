/*
 * Robolectric tests of the Text tab's tools on a started GameActivity. Each test picks a tool
 * through Touch, answers the ToolSettings screen or AlertDialog the tool opens, then taps points
 * on the drawing. Results are read from the drawing's shapes, the status label, toasts, the
 * message view and the unit scale. Two helpers replay drawScene on Canvas subclasses that record
 * drawText strings or check drawLine segments, so the tests see what would be drawn without
 * reading pixels.
 */
package net.mitatia.andcad_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Text tab: text, notes, drawing scale, distance and dimensions. */
@RunWith(RobolectricTestRunner.class)
public class TextToolsTest {
    /**
     * A fresh activity per test with its surface already in place; end() destroys the surface
     * afterwards.
     */
    private final GameActivity activity = Start.start();

    @After
    public void end() {
        Start.end(activity);
    }

    /** Fills the ToolSettings screen GameActivity started, presses OK and hands its result back. */
    private String[] settings(String text, String size) {
        ToolSettings screen = Start.started(activity, ToolSettings.class);
        EditText textField = screen.findViewById(R.id.txtString);
        EditText sizeField = screen.findViewById(R.id.txtSize);
        // The fields are read before typing so the test can check what the editing tools filled
        // in. The note screen has no size field, so shown[1] is then null and size must be null.
        String[] shown = {textField.getText().toString(), sizeField == null ? null : sizeField.getText().toString()};
        textField.setText(text);
        if (size != null) sizeField.setText(size);
        // OK ends the screen, and Start.back hands its result to GameActivity, which then waits
        // for the placing tap or applies the edit.
        screen.findViewById(R.id.btnOK).performClick();
        Start.back(activity, screen);
        return shown;
    }

    /** The texts drawScene writes on the screen. */
    private List<String> drawnTexts() {
        List<String> texts = new ArrayList<>();
        // The overriding drawText records each string and paints nothing; the 480x800 bitmap only
        // gives the Canvas a target.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        activity.game.drawScene(canvas);
        return texts;
    }

    /** Whether drawScene draws a level line through the screen point (x, y). */
    private boolean drawnThrough(float[] at) {
        boolean[] through = {false};
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                // A segment counts when both of its ends lie within 1 pixel of the point's row and
                // its x range covers the point's x.
                through[0] |= Math.abs(y0 - at[1]) < 1 && Math.abs(y1 - at[1]) < 1 && Math.min(x0, x1) <= at[0] && at[0] <= Math.max(x0, x1);
            }
        };
        activity.game.drawScene(canvas);
        return through[0];
    }

    private String status() {
        return activity.statusLabel.getText().toString();
    }

    private void taps(float... xy) {
        // The arguments are x, y pairs in drawing units, tapped in order.
        for (int i = 0; i < xy.length; i += 2) Touch.tap(activity, xy[i], xy[i + 1]);
    }

    @Test
    public void textIsPlacedAndEditedUndoably() {
        Touch.choose(activity, 4, R.drawable.tool_text);
        // "." is no number, so the size check refuses it, and the tool has to be chosen again.
        settings("Hello", ".");
        assertEquals("Text Size must be 1.0 or greater.", ShadowToast.getTextOfLatestToast());
        Touch.choose(activity, 4, R.drawable.tool_text);
        settings("Hello", "12");
        assertEquals("Text: tap where the text goes", status());
        Touch.tap(activity, 10, 20);
        Shape text = activity.game.drawing.getShape(0);
        // Shape type 5 is text in these tests, anchored at the tap.
        assertEquals(5, text.shapeType);
        assertEquals("Hello", text.text);
        assertEquals(12f, text.textSize, 0);
        assertEquals(10f, text.xs[0], 0);
        assertEquals(20f, text.ys[0], 0);

        Touch.choose(activity, 4, R.drawable.tool_text_edit);
        Touch.tap(activity, 10, 20);
        // The edit screen opens with the old text and with the size written as a float.
        String[] shown = settings("Bye", "8");
        assertEquals("Hello", shown[0]);
        assertEquals("12.0", shown[1]);
        assertEquals("Bye", text.text);
        assertEquals(8f, text.textSize, 0);
        // One undo brings back both the text and the size, so the edit is a single undoable step.
        Touch.choose(activity, 1, R.drawable.tool_undo);
        assertEquals("Hello", text.text);
        assertEquals(12f, text.textSize, 0);
    }

    @Test
    public void noteIsPlacedAndEdited() {
        Touch.choose(activity, 4, R.drawable.tool_note);
        settings("Check the wall", null);
        assertEquals("Note: tap where the note goes", status());
        Touch.tap(activity, 50, 60);
        Shape note = activity.game.drawing.getShape(0);
        // Notes are type 6 and are edited with the same text-edit tool.
        assertEquals(6, note.shapeType);
        assertEquals(50f, note.xs[0], 0);
        assertEquals(60f, note.ys[0], 0);

        Touch.choose(activity, 4, R.drawable.tool_text_edit);
        Touch.tap(activity, 50, 60);
        assertEquals("Check the wall", settings("Wall checked", null)[0]);
        assertEquals("Wall checked", note.text);
    }

    @Test
    public void distanceShowsTheLengthInDrawingUnits() {
        Touch.choose(activity, 4, R.drawable.tool_distance);
        Touch.tap(activity, 0, 0);
        assertEquals("Distance: tap the second point", status());
        // The legs 48 and 64 give sqrt(2304 + 4096) = 80.
        Touch.tap(activity, 48, 64);
        // 80 long at the default scale 1/16
        assertEquals("Distance: 5.00", status());
    }

    @Test
    public void dimensionsShowTheMeasuredLength() {
        Touch.choose(activity, 4, R.drawable.tool_dim_linear);
        // Each dimension takes three taps: the two measured points, then where it is placed, so
        // xs[1] is the second point and ys[2] is the placing tap's y. The linear one measures only
        // the horizontal run of 160 although the points also differ by 30 in y.
        taps(0, 0, 160, 30, 80, 60);
        Touch.choose(activity, 4, R.drawable.tool_dim_aligned);
        taps(0, 0, 48, 64, 60, 20);
        Shape linear = activity.game.drawing.getShape(0);
        Shape aligned = activity.game.drawing.getShape(1);
        assertEquals(9, linear.shapeType);
        assertEquals(10, aligned.shapeType);
        assertEquals(160f, linear.xs[1], 0);
        assertEquals(60f, linear.ys[2], 0);
        assertEquals(64f, aligned.ys[1], 0);
        // horizontal 160 and aligned 80 at the default scale 1/16
        assertEquals(List.of("10.00", "5.00"), drawnTexts());
    }

    @Test
    public void aLevelAlignedDimensionLineRunsFromBothEndsToItsLabel() {
        Touch.choose(activity, 4, R.drawable.tool_dim_aligned);
        taps(0, 0, 200, 0);
        // The label is pressed and moved to (100, 60), over the middle of the 200-long dimension,
        // without lifting; (40, 60) and (160, 60) lie on either side of it.
        float[] label = Touch.screen(activity.game, 100, 60);
        Touch.send(activity.game, MotionEvent.ACTION_DOWN, label);
        Touch.send(activity.game, MotionEvent.ACTION_MOVE, label);
        // while the label is placed, then once it is
        assertTrue(drawnThrough(Touch.screen(activity.game, 40, 60)) && drawnThrough(Touch.screen(activity.game, 160, 60)));
        // Lifting places the dimension as the drawing's only shape, and both sides of the line
        // must still reach the label.
        Touch.send(activity.game, MotionEvent.ACTION_UP, label);
        Touch.idle();
        assertEquals(1, activity.game.drawing.getShapeCount());
        assertTrue(drawnThrough(Touch.screen(activity.game, 40, 60)) && drawnThrough(Touch.screen(activity.game, 160, 60)));
    }

    private AlertDialog scaleDialog() {
        Touch.choose(activity, 4, R.drawable.tool_drawing_scale);
        // The two points are 50 apart (30 by 40), and the real length typed next is divided by
        // that distance.
        taps(0, 0, 30, 40);
        assertEquals("Drawing scale: enter the real length between the points", status());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void drawingScaleSetsTheUnitsOfTheDrawing() {
        Touch.choose(activity, 4, R.drawable.tool_dim_linear);
        taps(0, 0, 160, 0, 80, 30);
        assertEquals(List.of("10.00"), drawnTexts());
        AlertDialog dialog = scaleDialog();
        activity.inputField.setText("10");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Touch.idle();
        // 10 / 50 = 0.2, so the 160-long dimension now reads 160 × 0.2 = 32.00, and the measured
        // shape is left unselected.
        assertEquals(0.2f, activity.game.unitScale, 1e-6);
        assertEquals("Drawing scale set", status());
        assertFalse(activity.game.drawing.getShape(0).selected);
        assertEquals(List.of("32.00"), drawnTexts());
    }

    @Test
    public void drawingScaleCancelAndBadNumberKeepTheScale() {
        // cancel() goes through the dialog's cancel path rather than a button; afterwards the mode
        // is 1, as it is after a bad number.
        scaleDialog().cancel();
        Touch.idle();
        assertEquals("Drawing scale cancelled", status());
        assertEquals(1, activity.game.mode);

        AlertDialog dialog = scaleDialog();
        activity.inputField.setText("ten");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Touch.idle();
        assertEquals("Input Error... Expecting a positive number.", activity.messageView.getText().toString());
        // 0.0625 is the default 1/16, kept because "ten" is refused.
        assertEquals(0.0625f, activity.game.unitScale, 0);
        assertEquals(1, activity.game.mode);
    }
}
