/*
 * Tests the File tab's tools end to end: each tool in group 0 starts a screen, the test fills in
 * and clicks that screen's views, and the result is handed back to GameActivity. An open or
 * new-drawing result replaces activity.game, so later checks must read the new game. Files are
 * real, in Robolectric's external storage, and cover .td2 drawings, DXF export and import, PNG
 * image save and the background image. Native graphics mode gives bitmaps real pixels, so saved
 * images and rendered scenes can be checked pixel by pixel. The tips tour, exit prompts and the
 * startup tip and recovery offer are covered too.
 */
package net.mitatia.andcad_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The File tab's jobs through GameActivity, with real files in external storage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileTabTest {
    /**
     * Each test instance starts its own activity, which shows the startup tip dialog that the last
     * test reads.
     */
    private final GameActivity activity = Start.start();

    @After
    public void end() {
        Start.end(activity);
    }

    /** Taps the File tool and returns the screen it started, built as Android would. */
    private <T extends Activity> T started(int toolId, Class<T> screen) {
        // Group 0 is the File tab; the chosen tool starts an activity, which Start.started builds
        // and returns so its views can be used.
        Touch.choose(activity, 0, toolId);
        return Start.started(activity, screen);
    }

    /** In a FileDialog: types name and taps Save, or taps the listed file name. */
    private FileDialog fileDialog(int toolId, String name) {
        FileDialog dialog = started(toolId, FileDialog.class);
        // The dialog's layout decides the action: the save layout takes a typed name, and any
        // other layout lists existing files.
        if (dialog.layoutId == R.layout.menu_save) {
            ((TextView) dialog.findViewById(R.id.txtFilename)).setText(name);
            dialog.findViewById(R.id.btnSave).performClick();
        } else {
            ViewGroup rows = dialog.findViewById(R.id.tblFiles);
            for (int i = 0; i < rows.getChildCount(); i++) {
                // Each row's second child holds the file name; every row whose text matches is
                // clicked, and if none matches nothing is clicked and the dialog stays open.
                TextView file = (TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(1);
                if (file.getText().toString().equals(name)) file.performClick();
            }
        }
        Touch.idle();
        return dialog;
    }

    /** Hands the screen's result to GameActivity; a new drawing surface gets its surface; file work ends. */
    private void answer(Activity screen) throws InterruptedException {
        // The game is kept so a replaced one can be detected: a new Game has no surface until
        // Start.surface gives it one.
        Game before = activity.game;
        Start.back(activity, screen);
        if (activity.game != before) Start.surface(activity);
        // Waits for file reads and writes started by the result, so assertions see the finished
        // load or save.
        Start.finishBackgroundWork();
    }

    private void newDrawing(int buttonId) throws InterruptedException {
        LayerSetDialog dialog = started(R.drawable.tool_new_drawing, LayerSetDialog.class);
        dialog.findViewById(buttonId).performClick();
        answer(dialog);
    }

    /**
     * One string per shape, with its type, layer name and points; only type 7 adds its first bulge
     * and closed flag. Comparing these lists checks two drawings shape by shape.
     */
    private static List<String> shapes(Game game) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < game.drawing.getShapeCount(); i++) {
            Shape s = game.drawing.getShape(i);
            StringBuilder b = new StringBuilder("type" + s.shapeType + " on " + game.layers.getLayerName(s.order));
            for (int j = 0; j < s.pointCount; j++) b.append(' ').append(s.xs[j]).append(',').append(s.ys[j]);
            out.add(b + (s.shapeType == 7 ? " bulge " + s.bulges[0] + " closed " + s.closed : ""));
        }
        return out;
    }

    private String status() {
        return activity.statusLabel.getText().toString();
    }

    @Test
    public void newDrawingIsEmptyWithTheChosenLayerSet() throws InterruptedException {
        // The custom template adds WALLS and is written where the Custom button reads it, so the
        // third case must serialize to exactly this template.
        LayerTable template = new LayerTable(true);
        template.addLayer("WALLS", 3, 2f, true, 0);
        DxfFileIo.saveText("Android/data/net.mitatia.andcad/layerTemplate.cfg", template.serialize());
        int[] buttons = {R.id.btnSimple, R.id.btnEmpty, R.id.btnCustom};
        // Expected layer tables in button order: Simple has only its section markers, Empty
        // matches a fresh LayerTable(true), and Custom matches the template.
        String[] layers = {"[START LAYERS]\n[SIMPLE LAYERS]\n[END LAYERS]\n", new LayerTable(true).serialize(), template.serialize()};
        for (int i = 0; i < 3; i++) {
            // A shape is added first, so a shape count of zero proves the drawing was replaced and
            // not kept.
            activity.game.drawing.addShape(new Shape(0, 0, 1f, 2f, 3f, 4f));
            newDrawing(buttons[i]);
            assertEquals(0, activity.game.drawing.getShapeCount());
            assertEquals(layers[i], activity.game.layers.serialize());
        }
    }

    @Test
    public void savedDrawingOpensWithTheSameShapesLayersAndView() throws InterruptedException {
        // Starts from the Empty layer set, so the line lands on layer 0 and, after WALLS is added,
        // currentLayer 1 is WALLS.
        newDrawing(R.id.btnEmpty);
        activity.game.layers.addLayer("WALLS", 3, 2f, true, 0);
        Touch.choose(activity, 3, R.drawable.tool_line);
        Touch.tap(activity, 10, 20);
        Touch.tap(activity, 110, 60);
        activity.game.layers.currentLayer = 1;
        Touch.choose(activity, 3, R.drawable.tool_circle);
        Touch.tap(activity, 50, 50);
        Touch.tap(activity, 80, 50);
        activity.game.drawing.addShape(new Shape(Shape.NOTE, 1, 30f, 40f, "Check", 0));
        // Zooming in changes zoom and viewport, so the reopened file must carry the view as well
        // as the shapes.
        Touch.choose(activity, 2, R.drawable.tool_zoom_in);
        Game drawn = activity.game;

        // The typed name "plan" is saved as /plan.td2, as the label check below shows.
        answer(fileDialog(R.drawable.tool_save_drawing, "plan"));
        assertEquals("Drawing saved", status());
        // An empty plan.t file is listed; choosing it leaves the open dialog running, with no
        // drawing loaded.
        DxfFileIo.saveText("plan.t", "");
        assertFalse(fileDialog(R.drawable.tool_open_drawing, "plan.t").isFinishing());
        answer(fileDialog(R.drawable.tool_open_drawing, "plan.td2"));

        assertTrue(activity.game != drawn);
        assertEquals("[type0 on 0 10.0,20.0 110.0,60.0, type2 on WALLS 50.0,50.0 80.0,50.0, type6 on WALLS 30.0,40.0]", shapes(activity.game).toString());
        assertEquals(drawn.layers.serialize(), activity.game.layers.serialize());
        assertEquals(drawn.zoom, activity.game.zoom, 0);
        assertEquals(drawn.viewport.left, activity.game.viewport.left);
        assertEquals(drawn.viewport.top, activity.game.viewport.top);
        assertEquals("/plan.td2", activity.game.label);
        assertEquals("Drawing opened", status());

        // Points storage at a folder that is not there, so the next save fails and reports it in
        // the status label.
        ShadowEnvironment.setExternalStorageDirectory(new File("target/no-storage").toPath());
        answer(fileDialog(R.drawable.tool_save_drawing, "plan"));
        assertEquals("Could not save the drawing", status());
    }

    @Test
    public void savingOverAnExistingFileAsksFirst() throws InterruptedException {
        answer(fileDialog(R.drawable.tool_save_drawing, "plan"));
        // The second save under the same name finds plan.td2 and asks before replacing it.
        FileDialog dialog = fileDialog(R.drawable.tool_save_drawing, "plan");
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Replace File", shadowOf(question).getTitle());
        assertEquals("plan.td2 already exists. Replace it?", shadowOf(question).getMessage());
        // The negative button cancels only the question; the dialog stays open for another try.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Touch.idle();
        assertFalse(dialog.isFinishing());

        dialog.findViewById(R.id.btnSave).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Touch.idle();
        assertTrue(dialog.isFinishing());
        // After confirming, the dialog ends with result code 2 and the full path in the FILENAME
        // extra.
        assertEquals(2, shadowOf(dialog).getResultCode());
        assertEquals("/plan.td2", shadowOf(dialog).getResultIntent().getStringExtra("FILENAME"));
    }

    @Test
    public void exportedDxfImportsWithTheSameShapes() throws InterruptedException {
        // Four shapes of different types and layers, two built from point arrays with bulges or a
        // closed flag, so the DXF round trip covers more than single lines.
        ShapeCollection drawing = activity.game.drawing;
        drawing.addShape(new Shape(0, 0, 10f, 20f, 110f, 60f));
        drawing.addShape(new Shape(2, 4, 50f, 50f, 80f, 50f));
        drawing.addShape(new Shape(4, 3, new float[] {0, 40, 40}, new float[] {0, 0, 32}, new float[] {0.5f, 0, 0}, false));
        drawing.addShape(new Shape(0, 4, new float[] {0, 40, 40, 0}, new float[] {0, 0, 30, 30}, null, true));
        List<String> exported = shapes(activity.game);

        answer(fileDialog(R.drawable.tool_export_dxf, "plan"));
        assertEquals("DXF file exported", status());
        answer(fileDialog(R.drawable.tool_import_dxf, "plan.dxf"));

        assertEquals("plan Imported Successfully", status());
        assertEquals(exported, shapes(activity.game));
        // Import sets unitScale to 1/16, the scale the exported coordinates were written in.
        assertEquals(activity.game.unitScale, 1 / 16f, 0);

        // A level aligned dimension with its text in the middle; an aligned dimension whose
        // text sits just left of its short crossbar; a vertical dimension whose text overlaps
        // its top end, so the text moves up off the line
        activity.game.drawing.addShape(new Shape(0, 0f, 200f, 100f, 200f, 50f, 180f));
        activity.game.drawing.addShape(new Shape(0, 0f, 0f, 4f, 0f, -2f, -20f));
        activity.game.drawing.addShape(new Shape(0, 0f, 0f, 0f, 100f, 30f, 5f, false));
        answer(fileDialog(R.drawable.tool_export_dxf, "dim"));
        assertEquals("DXF file exported", status());
        answer(fileDialog(R.drawable.tool_import_dxf, "dim.dxf"));
        assertTrue(activity.game.drawing.getShape(activity.game.drawing.getShapeCount() - 1).ys[0] < 0);
        // the level crossbar runs from both ends to its text
        assertTrue(shapes(activity.game).stream().anyMatch(line -> line.startsWith("type0 ") && line.matches(".* 100.0,180.0 [^ ]+,180.0|.* [^ ]+,180.0 100.0,180.0")));
    }

    @Test
    public void savedImageIsAPngThatImportsAsTheBackground() throws Exception {
        // The saved PNG is half the view's width and height.
        answer(fileDialog(R.drawable.tool_save_image, "pic"));
        Bitmap png = BitmapFactory.decodeStream(new FileInputStream(new File(Environment.getExternalStorageDirectory(), "pic.png")));
        assertEquals(activity.game.getWidth() / 2, png.getWidth());
        assertEquals(activity.game.getHeight() / 2, png.getHeight());

        // The camera tool's dialog is pointed at "/", where pic.png was written, so it can be
        // picked by name.
        Prefs.saveLastImageLocation(activity, "/");
        assertNull(activity.game.backgroundName);
        answer(fileDialog(R.drawable.tool_camera, "pic.png"));
        assertEquals("Background image loaded", status());
        assertEquals("/pic.png", activity.game.backgroundName);
        assertEquals(png.getWidth(), activity.game.background.getWidth());
        // Loading a background image makes the IMAGE layer visible.
        assertTrue(activity.game.layers.isNamedLayerVisible("IMAGE"));

        ShadowEnvironment.setExternalStorageDirectory(new File("target/no-storage").toPath());
        answer(fileDialog(R.drawable.tool_save_image, "pic"));
        assertFalse(status().startsWith("Image Saved"));
    }

    @Test
    public void savedImageHoldsTheWholeViewAtHalfSize() throws Exception {
        Game game = activity.game;
        // w and h are the view's size in drawing units; a point at 0.8 of each lies in the
        // bottom-right quarter of the view.
        float w = game.getWidth() / game.zoom, h = game.getHeight() / game.zoom;
        Touch.choose(activity, 3, R.drawable.tool_circle);
        Touch.tap(activity, game.viewport.left + 0.8f * w, game.viewport.top + 0.8f * h);
        Touch.tap(activity, game.viewport.left + 0.8f * w + 20, game.viewport.top + 0.8f * h);
        answer(fileDialog(R.drawable.tool_save_image, "pic"));
        Bitmap png = BitmapFactory.decodeStream(new FileInputStream(new File(Environment.getExternalStorageDirectory(), "pic.png")));
        // The corner pixel is taken as the background colour; any other pixel in the bottom-right
        // quarter of the PNG comes from the circle, so a count above zero shows that part of the
        // view was saved.
        int background = png.getPixel(0, 0), drawn = 0;
        for (int x = png.getWidth() / 2; x < png.getWidth(); x++) {
            for (int y = png.getHeight() / 2; y < png.getHeight(); y++) {
                if (png.getPixel(x, y) != background) drawn++;
            }
        }
        assertTrue(drawn > 0);
    }

    @Test
    public void dxfWithOnlyEntitiesImportsZoomedToFit() throws InterruptedException {
        // A DXF holding only an ENTITIES section: a LINE from (0,0) to (10,5) on layer 0, and a
        // CIRCLE at (20,0) with radius 2, written as DXF group-code and value pairs.
        DxfFileIo.saveText("lone.dxf", "0\nSECTION\n2\nENTITIES\n0\nLINE\n8\n0\n10\n0\n20\n0\n11\n10\n21\n5\n"
                + "0\nCIRCLE\n8\n0\n10\n20\n20\n0\n40\n2\n0\nENDSEC\n0\nEOF\n");
        answer(fileDialog(R.drawable.tool_import_dxf, "lone.dxf"));
        assertEquals("lone Imported Successfully", status());
        assertEquals(2, activity.game.drawing.getShapeCount());
        // A zoom above 1 shows the view was fitted to the small extents of these entities.
        assertTrue(activity.game.zoom > 1);
    }

    @Test
    public void backgroundImageShowsAfterSaveAndOpen() throws Exception {
        // A 50×50 solid red PNG is loaded as the background, then the drawing is saved and
        // reopened, so the background must survive a .td2 round trip.
        Bitmap red = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "red.png"))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Prefs.saveLastImageLocation(activity, "/");
        answer(fileDialog(R.drawable.tool_camera, "red.png"));
        answer(fileDialog(R.drawable.tool_save_drawing, "plan"));
        answer(fileDialog(R.drawable.tool_open_drawing, "plan.td2"));
        Bitmap screen = Bitmap.createBitmap(activity.game.getWidth(), activity.game.getHeight(), Bitmap.Config.ARGB_8888);
        activity.game.drawScene(new Canvas(screen));
        // Touch.screen turns drawing point (10,10) into screen pixels; the pixel there must be
        // red, from the background.
        float[] at = Touch.screen(activity.game, 10, 10);
        assertEquals(Color.RED, screen.getPixel((int) at[0], (int) at[1]));
    }

    @Test
    public void optionsOpenPrefsAndItsResultIsApplied() {
        Prefs prefs = started(R.drawable.tool_options, Prefs.class);
        // The setting is saved before the result arrives, so the activity applies it when it gets
        // result code 1; the test expects setting 9 to paint the background blue.
        Prefs.saveBackgroundColor(prefs, 9);
        shadowOf(activity).receiveResult(prefs.getIntent(), 1, null);

        Bitmap screen = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        activity.game.drawScene(new Canvas(screen));
        assertEquals(Color.BLUE, screen.getPixel(2, 2));
    }

    @Test
    public void aboutTourAndExit() {
        Touch.choose(activity, 0, R.drawable.tool_about);
        // About is started as its own activity, not shown as a dialog.
        assertEquals(About.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The startup tip was tip 1; the tour goes on with 2 and 3
        for (int tip = 2; tip <= 3; tip++) {
            Touch.choose(activity, 0, R.drawable.tool_tour);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(ToolIcons.tipIds[tip - 1]), shadowOf(dialog).getMessage());
            // The neutral button moves the tour on to the next tip.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            Touch.idle();
        }

        Touch.choose(activity, 0, R.drawable.tool_exit);
        // The neutral button keeps the app running; the negative button below closes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Touch.idle();
        assertFalse(activity.isFinishing());
        Touch.choose(activity, 0, R.drawable.tool_exit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Touch.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startShowsTheTipUntilItIsTurnedOffAndOffersRecovery() {
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(ToolIcons.tipIds[0]), shadowOf(tip).getMessage());
        // Switching tabs while the tip is showing is undone when the tip is closed, which puts the
        // tool group back to 0.
        activity.toolButtons[3].performClick();
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Touch.idle();
        assertEquals(0, activity.toolGroup);
        assertFalse(Prefs.getStartupTip(activity));

        Prefs.saveRecoveryFileAvailable(activity, true);
        GameActivity again = Start.start();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Recovery", shadowOf(offer).getTitle());
        // The recovery flag is cleared as soon as the offer is shown, before any answer is given.
        assertFalse(Prefs.isRecoveryFileAvailable(activity));
        again.toolButtons[3].performClick();
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Touch.idle();
        assertEquals(0, again.toolGroup);
        Start.end(again);

        // With the tip turned off and the recovery flag cleared, a third start shows no new
        // dialog.
        int shown = ShadowAlertDialog.getShownDialogs().size();
        GameActivity third = Start.start();
        assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());
        Start.end(third);
    }
}
