/*
 * Robolectric tests of the layer manager, the layer editor, the colour wheel, the layer-set dialog
 * and the preferences screen, driven through the real views of a started GameActivity. Each test
 * clicks to open a screen and fetches the activity that click started with Start.started. It then
 * acts on that screen's views and passes the result back to the parent with Start.back, because
 * the child is built apart from its parent. Effects are checked on the drawing's layer table, the
 * current-layer label, the stored preferences and the pixels drawScene renders into a bitmap.
 * NATIVE graphics mode gives real pixels, which shows() and the background check rely on.
 */
package net.mitatia.andcad_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayersSettingsTest {
    /**
     * The colour the tests expect from a wheel tap at (0.3, 0.3): pure green with full alpha.
     */
    private static final int LIME = 0xFF00FF00;
    /**
     * Each test gets a fresh activity whose drawing surface is already set up.
     */
    private final GameActivity activity = Start.start();
    private final TextView label = activity.findViewById(R.id.lblLayer);

    @After
    public void end() {
        // Destroys the surface so the render thread ends before the next test builds its own
        // activity.
        Start.end(activity);
    }

    /** A tap on the colour wheel that parent opened, (dx, dy) wheel widths from its centre. */
    private static ToolSettings pickColor(Activity parent, float dx, float dy) {
        // The wheel is the ToolSettings screen that parent started last; Start.started fails the
        // test if parent started anything else.
        ToolSettings wheel = Start.started(parent, ToolSettings.class);
        View colors = wheel.findViewById(R.id.imgColors);
        int[] at = new int[2];
        colors.getLocationInWindow(at);
        float w = colors.getWidth();
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent. Both axes are offset by (0.5 + d) of the view's width from
        // its top-left in the window, so with a width of 200, dx 0.3 taps at left + 160, which is
        // 60 pixels right of centre.
        wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, at[0] + w * (0.5f + dx), at[1] + w * (0.5f + dy), 0));
        return wheel;
    }

    /** LayerEditor from the manager's button: name, width, line type, colour (outer ring at 45 degrees: 5). */
    private static void editLayer(Activity manager, int buttonId, String name, String width, int lineType) {
        // The button either adds a layer or opens an existing one, and either way it must start a
        // LayerEditor, which Start.started checks.
        manager.findViewById(buttonId).performClick();
        LayerEditor editor = Start.started(manager, LayerEditor.class);
        ((EditText) editor.findViewById(R.id.txtName)).setText(name);
        ((EditText) editor.findViewById(R.id.txtWidth)).setText(width);
        ((Spinner) editor.findViewById(R.id.cmbLineType)).setSelection(lineType);
        // The colour swatch starts the wheel from the editor, and the wheel's result goes back to
        // the editor before Save so that the colour is part of what is saved.
        editor.findViewById(R.id.imgColor).performClick();
        Start.back(editor, pickColor(editor, 0.3f, 0.3f));
        // Save's result, accepted or refused, is handed to the manager; the tests check refusals
        // by the toast they leave.
        editor.findViewById(R.id.btnSave).performClick();
        Start.back(manager, editor);
    }

    private LayerManager openLayers() {
        // Tool button 7 opens the layer manager for these drawings; for the starting drawing it
        // opens the colour wheel instead, as simpleLayerSetTakesItsColourFromTheWheel shows.
        activity.toolButtons[7].performClick();
        return Start.started(activity, LayerManager.class);
    }

    /** The File tab's new drawing with the layer set the dialog returns (2 empty, 3 custom). */
    private void newDrawing(int layerSet) {
        // The new-drawing tool starts the layer-set dialog, and the result code handed back stands
        // for the chosen set; Touch.idle lets the activity act on it.
        Touch.choose(activity, 0, R.drawable.tool_new_drawing);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), layerSet, null);
        Touch.idle();
        // Start.surface replays the surface callbacks so the surface is sized for the new drawing
        // before taps and pictures.
        Start.surface(activity);
    }

    /** The drawing as shown. */
    private Bitmap picture() {
        // The bitmap has the Game view's size, so screen coordinates from Touch.screen index it
        // directly.
        Bitmap b = Bitmap.createBitmap(activity.game.getWidth(), activity.game.getHeight(), Bitmap.Config.ARGB_8888);
        activity.game.drawScene(new Canvas(b));
        return b;
    }

    /** Whether the drawing shows colour (full channels only, blended or not) on the screen row of drawing y. */
    private boolean shows(int color, float y) {
        Bitmap b = picture();
        // Only the row matters: it is the screen y of drawing y, taken at drawing x 0.
        int row = (int) Touch.screen(activity.game, 0, y)[1];
        for (int x = 0; x < b.getWidth(); x++) {
            boolean like = true;
            // Shifts 0, 8 and 16 cover blue, green and red, leaving alpha out. A channel must be
            // at least 0x60 exactly where the colour's channel is 0xFF. For LIME, a pixel with
            // green 0x80 and red and blue below 0x60 matches, so a line blended with the
            // background still counts.
            for (int shift = 0; shift < 24; shift += 8) {
                like &= ((b.getPixel(x, row) >> shift & 0xFF) >= 0x60) == ((color >> shift & 0xFF) == 0xFF);
            }
            if (like) return true;
        }
        return false;
    }

    private Shape line(float y) {
        // Tab 3 holds the line tool, and two taps give a 100-unit level line at drawing y.
        Touch.choose(activity, 3, R.drawable.tool_line);
        Touch.tap(activity, 0, y);
        Touch.tap(activity, 100, y);
        // The new line is the last shape, and the tests compare its order with the index of the
        // layer that was current when it was drawn.
        return activity.game.drawing.getShape(activity.game.drawing.getShapeCount() - 1);
    }

    @Test
    public void layersAreAddedMadeCurrentEditedHiddenAndDeleted() {
        // Layer set 2 starts with a layer named "0", so adding another "0" is refused as a
        // duplicate.
        newDrawing(2);
        Game game = activity.game;
        LayerManager manager = openLayers();
        editLayer(manager, R.id.btnAdd, "0", "2.5", 0);
        assertEquals("Layer names must be unique.", ShadowToast.getTextOfLatestToast());
        // "." is no number, so the width check fails with the thickness message.
        editLayer(manager, R.id.btnAdd, "Walls", ".", 0);
        assertEquals("Line Thickness must be 0.5 or greater.", ShadowToast.getTextOfLatestToast());
        editLayer(manager, R.id.btnAdd, "Walls", "2.5", 0);
        // View 2001 is on layer 1's row, and clicking it makes Walls current: the label, the
        // label's colour, the next line's order and its green pixels all follow.
        manager.findViewById(2001).performClick();
        Start.back(activity, manager);
        assertEquals("Walls", label.getText().toString());
        assertEquals(LIME, label.getCurrentTextColor());
        assertEquals(1, line(0).order);
        assertTrue(shows(LIME, 0));

        manager = openLayers();
        // The current layer's entry is marked with " *".
        assertEquals("Walls *", ((TextView) manager.findViewById(2001)).getText().toString());
        // View 1001 opens layer 1 in the editor, renaming Walls to Doors with width 3 and line
        // type 2. View 2000 then makes layer 0 current, so the line at y 50 gets order 0.
        editLayer(manager, 1001, "Doors", "3", 2);
        manager.findViewById(2000).performClick();
        Start.back(activity, manager);
        assertEquals("Doors", game.layers.getLayerName(1));
        assertEquals(3f, game.layers.getLayerWidth(1), 0);
        assertEquals(2, game.layers.getLayerLineType(1));
        assertEquals(0, line(50).order);

        manager = openLayers();
        // View 3001 hides layer 1: after Save its green line at y 0 no longer shows, while the
        // line at y 50 still shows in white.
        manager.findViewById(3001).performClick();
        manager.findViewById(R.id.btnSave).performClick();
        Start.back(activity, manager);
        assertFalse(shows(LIME, 0));
        assertTrue(shows(0xFFFFFFFF, 50));

        manager = openLayers();
        manager.findViewById(3001).performClick();
        // View 4001 asks before deleting; the positive button confirms, and Touch.idle runs the
        // main looper's pending work before Save.
        manager.findViewById(4001).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Touch.idle();
        manager.findViewById(R.id.btnSave).performClick();
        Start.back(activity, manager);
        // After Save the table reports layer 1 as erased, its line stays hidden, and the label
        // still names layer 0.
        assertTrue(game.layers.isLayerErased(1));
        assertFalse(shows(LIME, 0));
        assertEquals("0", label.getText().toString());
    }

    @Test
    public void aLayerAddedAndDeletedInOneVisitIsNotInTheDrawing() {
        newDrawing(2);
        LayerManager manager = openLayers();
        editLayer(manager, R.id.btnAdd, "Walls", "2.5", 0);
        // Walls is deleted before the manager is ever saved, yet after Save the table still
        // reports index 1 as erased.
        manager.findViewById(4001).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Touch.idle();
        manager.findViewById(R.id.btnSave).performClick();
        Start.back(activity, manager);
        assertTrue(activity.game.layers.isLayerErased(1));
    }

    @Test
    public void aNameAddedTwiceInOneVisitIsRefused() {
        newDrawing(2);
        LayerManager manager = openLayers();
        editLayer(manager, R.id.btnAdd, "Pipes", "2.5", 0);
        // Names that differ only in case clash, even though neither has been saved to the drawing
        // yet.
        editLayer(manager, R.id.btnAdd, "PIPES", "2.5", 0);
        assertEquals("Layer names must be unique.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void simpleLayerSetTakesItsColourFromTheWheel() {
        // The starting drawing has no layer manager: the layer button opens the wheel directly,
        // and the picked colour selects a layer named after it, at index 8.
        activity.toolButtons[7].performClick();
        Start.back(activity, pickColor(activity, 0.3f, 0.3f));
        assertEquals("Bright Green", label.getText().toString());
        assertEquals(LIME, label.getCurrentTextColor());
        assertEquals(8, line(0).order);
        assertTrue(shows(LIME, 0));
    }

    @Test
    public void layerSetEditButtonEditsTheTemplateOfTheCustomSet() {
        // The dialog's result is not handed back yet, so the LayerSetDialog stays in use for this
        // test.
        Touch.choose(activity, 0, R.drawable.tool_new_drawing);
        LayerSetDialog dialog = Start.started(activity, LayerSetDialog.class);
        // Edit opens a LayerManager on the custom template, not on the drawing.
        dialog.findViewById(R.id.btnEdit).performClick();
        LayerManager template = Start.started(dialog, LayerManager.class);
        editLayer(template, R.id.btnAdd, "Walls", "2.5", 1);
        editLayer(template, 1001, "Doors", "3", 2);
        // Saving the template and then choosing Custom builds the new drawing from it. The second
        // edit renamed Walls to Doors, so the drawing has two layers, with Doors at index 1 and
        // colour 5 from the wheel tap.
        template.findViewById(R.id.btnSave).performClick();
        dialog.findViewById(R.id.btnCustom).performClick();
        Start.back(activity, dialog);
        Start.surface(activity);
        LayerTable layers = activity.game.layers;
        assertEquals(2, layers.getLayerCount());
        assertEquals("Doors", layers.getLayerName(1));
        assertEquals(5, layers.getLayerColor(1));
        assertEquals(3f, layers.getLayerWidth(1), 0);
        assertEquals(2, layers.getLayerLineType(1));
    }

    /** A tap on pref's row in the list of screen. */
    private static void click(PreferenceScreen screen, Preference pref) {
        // Rows are matched by identity in the screen's flattened list and clicked by position as a
        // finger would; Touch.idle then runs main-looper work, such as showing the dialog the row
        // opens.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == pref) screen.onItemClick(null, null, i, 0);
        }
        Touch.idle();
    }

    /** A tap on the list setting key, then on its item. */
    private static void choose(PreferenceScreen screen, String key, int item) {
        click(screen, screen.findPreference(key));
        // clickOnItem taps the entry at position item in the list dialog that the row opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Touch.idle();
    }

    /** A tap on the text setting key, the text typed, OK. */
    private static void type(PreferenceScreen screen, String key, String text) {
        // The text goes into the preference's own EditText, the one its dialog shows, before OK
        // stores it.
        click(screen, screen.findPreference(key));
        ((EditTextPreference) screen.findPreference(key)).getEditText().setText(text);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Touch.idle();
    }

    private Prefs openPrefs() {
        // Tab 0's options tool starts the Prefs screen.
        Touch.choose(activity, 0, R.drawable.tool_options);
        return Start.started(activity, Prefs.class);
    }

    @Test
    public void settingsAreKeptAndTheBackgroundFollowsTheWheel() {
        Prefs prefs = openPrefs();
        PreferenceScreen root = prefs.getPreferenceScreen();
        // One tap sets this option, as Prefs.isBackUndo confirms below.
        click(root, root.findPreference("BACK_UNDO"));
        choose(root, "DEFAULT_LAYER_SET", 2);
        type(root, "DRAWING_POINT_OFFSET_X", "12");
        type(root, "DRAWING_POINT_OFFSET_Y", "2.5");
        type(root, "POINT_SIZE", "3.5");
        click(root, root.findPreference("BACKGROUND_COLOR"));
        // The background setting opens the colour wheel from Prefs. A tap 0.1 of a width right of
        // centre picks the colour stored as 2, which drawScene then paints as 0xFF666666 at pixel
        // (5, 5).
        pickColor(prefs, 0.1f, 0);
        // Back ends Prefs with result code 1, which Start.back hands to the main activity before
        // the stored values are read.
        prefs.onBackPressed();
        assertEquals(1, shadowOf(prefs).getResultCode());
        Start.back(activity, prefs);
        assertTrue(Prefs.isBackUndo(activity));
        assertEquals(2, Prefs.getDefaultLayerSet(activity));
        assertEquals(12f, Prefs.getDrawingPointOffset(activity)[0], 0);
        assertEquals(2.5f, Prefs.getDrawingPointOffset(activity)[1], 0);
        assertEquals(3.5f, Prefs.getPointSize(activity), 0);
        assertEquals(2, Prefs.getBackgroundColor(activity));
        assertEquals(0xFF666666, picture().getPixel(5, 5));
    }

    @Test
    public void unitsSwitchThePrecisionList() {
        PreferenceScreen root = openPrefs().getPreferenceScreen();
        // UNITS and PRECISION sit in a nested screen, found as the parent of UNITS; that screen is
        // opened from the root before its items are chosen.
        PreferenceScreen dims = (PreferenceScreen) root.findPreference("UNITS").getParent();
        ListPreference precision = (ListPreference) dims.findPreference("PRECISION");
        click(root, dims);
        choose(dims, "UNITS", 1);
        // Units 1 turns the precision entries into fractions, the second being "1/8"; back at
        // units 0, the second entry is the decimal "0.0".
        assertEquals("1/8", precision.getEntries()[1].toString());
        choose(dims, "PRECISION", 3);
        assertEquals(1, Prefs.getUnits(activity));
        assertEquals(3, Prefs.getPrecision(activity));
        choose(dims, "UNITS", 0);
        assertEquals("0.0", precision.getEntries()[1].toString());
    }
}
