/*
 * Builds the main drawing screen in code and passes user input to a Game drawing surface. Tab
 * buttons set toolGroup and paletteShown, and refreshDisplay rebuilds the tab icons and palette
 * buttons from toolGroup, toolState, paletteShown and the Game's active tool and snap modes.
 * Palette clicks go to handleToolClick or handleMenuClick. These either act on the Game directly,
 * open an input dialog tagged by dialogId, or start another activity whose answer onActivityResult
 * applies by request code. refresh adds a new surface without removing one, so a surface already
 * on screen must first go through prepareRefresh. The back, volume and search keys map to undo,
 * finish, exit and zoom according to Prefs.
 */
package net.mitatia.andcad_demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The main screen: the drawing surface, a status label beside the layer label, a row of 8 tab
 * buttons and a palette with the tools of the chosen tab. The File tab's palette is the menu.
 */
public class GameActivity extends Activity {
    // Preference keys of the snap modes, by their row in Game.snapModes (as Game.loadSettings reads them)
    private static final String[] SNAP_KEYS = {"SNAP", "SNAP_INT", "SNAP_END", "SNAP_MID", "SNAP_PERP",
            "SNAP_QUAD", "SNAP_POINT", "SNAP_NEAR", "SNAP_TAN", "SNAP_CENTER", "SNAP_GRID", "DISPLAY_GRID",
            "ORTHO", "ORTHO_45", "ISO"};
    /**
     * Request codes for startActivityForResult, which onActivityResult branches on. For
     * REQUEST_FILE, the result codes 0 to 5 handled there match the LAYOUT_VERSION values that
     * handleMenuClick passes to startFileDialog.
     */
    private static final int REQUEST_FILE = 1;
    private static final int REQUEST_LAYER_SET = 2;
    private static final int REQUEST_LAYERS = 3;
    private static final int REQUEST_TEXT = 4;
    private static final int REQUEST_PREFS = 5;
    /**
     * Background colour of palette buttons whose tool is active or whose snap mode is on.
     */
    private static final int HIGHLIGHT = 0xFFFFD54F;

    /**
     * The current drawing surface, replaced on each refresh, so a reference kept elsewhere goes
     * stale once another file is opened.
     */
    Game game;
    TextView statusLabel;
    /**
     * messageView and inputField are created anew by each showInputDialog; the OK handler takes an
     * empty messageView after the listener ran as valid input.
     */
    TextView messageView;
    EditText inputField;
    /**
     * Editor of the DRAWING_SETTINGS preferences; toggleSnap writes snap flags through it before
     * Game.loadSettings reads them.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * One button per tab; each button's id is its tab index, so the shared ButtonClickListener can
     * pass it on as the tab.
     */
    ImageButton[] toolButtons = new ImageButton[8];
    /**
     * Index of the chosen tab and of its row in ToolIcons.toolGroups: 0 is the File menu, and 3
     * swaps to polyToolIds while a polyline runs.
     */
    int toolGroup;
    // 0 no command, 2 a tool, 3 the drawing scale, 4 a polyline, 5 a polyline arc
    int toolState;
    /**
     * Set just before showInputDialog; 200 marks the drawing scale, whose dialog closes on any
     * answer.
     */
    int dialogId;
    boolean touchEnabled = true;

    private TextView layerLabel;
    /**
     * Holds one ImageButton per tool of the current tab; each button's id is the tool's index in
     * the array refreshDisplay used.
     */
    LinearLayout palette;
    private LinearLayout screen;
    /**
     * False hides the palette; it is flipped by tapping the current tab again when that tab is a
     * toggle tab.
     */
    private boolean paletteShown = true;
    /**
     * Path the next refresh opens; "~" means a new drawing, which is why it starts as "~" and
     * onCreate opens a blank drawing.
     */
    private String pendingFile = "~";
    /**
     * Layer set for new drawings: the default layer set plus one, or a LayerSetDialog result,
     * which is only taken when it is at least 1.
     */
    private int layerMode;
    /**
     * Receives the Game's events; refresh attaches it and prepareRefresh detaches it, so a
     * replaced Game no longer reaches this activity.
     */
    private final Listener messageHandler = new ActivityMessageHandler(this);
    private final GameHandler handler = new GameHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, otherwise Android throws;
        // here the request also comes before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (Prefs.isFullScreen(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setRequestedOrientation(Prefs.isOrientationPortrait(this)
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        prefsEditor = getSharedPreferences("DRAWING_SETTINGS", MODE_PRIVATE).edit();
        // When the default handler is already a CrashHandler, which is the case when the activity
        // is created again, it is not installed a second time.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            CrashHandler.getInstance().install(this);
        }

        // Layout from top to bottom: a labels row, a tab row and a scrolling palette; refresh adds
        // the drawing surface last.
        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        LinearLayout labels = new LinearLayout(this);
        statusLabel = new TextView(this);
        layerLabel = new TextView(this);
        layerLabel.setId(R.id.lblLayer);
        View.OnTouchListener columnListener = new LayerColumnTouchListener(this);
        statusLabel.setOnTouchListener(columnListener);
        statusLabel.setOnClickListener(new HereToastClickListener(this));
        layerLabel.setOnTouchListener(columnListener);
        // Zero width with weight 1 lets the status label take all the width that layerLabel
        // leaves.
        labels.addView(statusLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        labels.addView(layerLabel);
        screen.addView(labels);
        LinearLayout tabs = new LinearLayout(this);
        View.OnClickListener tabListener = new ButtonClickListener(this);
        for (int i = 0; i < 8; i++) {
            toolButtons[i] = new ImageButton(this);
            toolButtons[i].setId(i);
            toolButtons[i].setOnClickListener(tabListener);
            // Weight 1 on zero width gives the eight tabs equal shares of the row.
            tabs.addView(toolButtons[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        screen.addView(tabs);
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        palette = new LinearLayout(this);
        scroller.addView(palette);
        screen.addView(scroller);
        setContentView(screen);

        // With a default layer set of 0, new drawings use layer mode 1.
        layerMode = Prefs.getDefaultLayerSet(this) + 1;
        // refresh must come before selectTab, because selectTab ends in refreshDisplay, which
        // reads game.snapModes and would fail on a null game.
        refresh();
        selectTab(this, 0);

        // The flag is cleared before the dialog shows, so the recovery offer is not repeated on
        // the next start whatever the answer.
        if (Prefs.isRecoveryFileAvailable(this)) {
            Prefs.saveRecoveryFileAvailable(this, false);
            RecoveryDialogListener listener = new RecoveryDialogListener(this);
            new AlertDialog.Builder(this).setTitle("Recovery")
                    .setMessage("A drawing from the last session was recovered. Open it?")
                    .setPositiveButton("Open", listener).setNegativeButton("Cancel", listener).show();
        } else if (Prefs.getStartupTip(this)) {
            showTip();
        }
    }

    // Shows the tip after the last one shown (numbered from 1); the tour shows them in turn
    private void showTip() {
        // Wraps around the tip count: with 10 tips, a last tip of 3 gives 4, 10 gives 1, and 0
        // (none shown yet) gives 1.
        int tip = Prefs.getLastStartupTip(this) % ToolIcons.tipIds.length + 1;
        Prefs.saveLastStartupTip(this, tip);
        ExitDialogListener listener = new ExitDialogListener(this);
        new AlertDialog.Builder(this).setTitle("Tip").setMessage(ToolIcons.tipIds[tip - 1])
                .setPositiveButton("Don't show again", listener)
                .setNeutralButton("OK", listener).show();
    }

    private void showExitDialog() {
        ExitDialogListener listener = new ExitDialogListener(this);
        new AlertDialog.Builder(this).setTitle(R.string.EXIT).setMessage("Exit the program?")
                .setNegativeButton(R.string.EXIT, listener).setNeutralButton("Cancel", listener)
                .setOnCancelListener(new GameCancelListener(this)).show();
    }

    // A tab button was chosen (ButtonClickListener, LayerColumnTouchListener)
    static void selectTab(GameActivity activity, int tab) {
        // Tabs of type 2 open no palette: tab 6 toggles the keypad and the others edit layers. In
        // simple mode that is the colour wheel; otherwise the layers are saved and LayerManager
        // opens. Both answers come back under REQUEST_LAYERS.
        if (ToolIcons.tabTypes[tab] == 2) {
            if (tab == 6) {
                activity.game.toggleKeypad();
            } else if (activity.game.layers.simpleMode) {
                Intent i = new Intent(activity, ToolSettings.class);
                i.putExtra("LAYOUT_ID", R.layout.color_wheel);
                activity.startActivityForResult(i, REQUEST_LAYERS);
            } else {
                activity.game.layers.saveLayers(activity, false);
                activity.startActivityForResult(new Intent(activity, LayerManager.class), REQUEST_LAYERS);
            }
        } else if (tab == activity.toolGroup && ToolIcons.tabToggle[tab]) {
            if (tab == 5) {
                activity.toggleSnap(0);
            } else {
                activity.paletteShown = !activity.paletteShown;
            }
        } else {
            activity.toolGroup = tab;
            activity.paletteShown = true;
        }
        activity.refreshDisplay();
    }

    // Shows the tool's name while its button is held (PaletteLongClickListener)
    static void showToolLabel(GameActivity activity, int toolId) {
        Toast.makeText(activity, ToolIcons.getToolLabel(activity.getResources(), toolId), Toast.LENGTH_SHORT).show();
    }

    // Opens the text screen with the text of shape shapeIndex (event 4)
    static void editText(GameActivity activity, int shapeIndex) {
        Shape shape = activity.game.getEntity(shapeIndex);
        Intent i = new Intent(activity, ToolSettings.class);
        i.putExtra("LAYOUT_ID", R.layout.andtext);
        i.putExtra("TEXT_STRING", shape.text);
        i.putExtra("TEXT_HEIGHT", shape.textSize);
        i.putExtra("ELEMENT_ID", shapeIndex);
        activity.startActivityForResult(i, REQUEST_TEXT);
    }

    // Opens the note screen with the note of shape shapeIndex (event 5)
    final void editNote(int shapeIndex) {
        Intent i = new Intent(this, ToolSettings.class);
        i.putExtra("LAYOUT_ID", R.layout.notes);
        i.putExtra("TEXT_STRING", game.getEntity(shapeIndex).text);
        i.putExtra("ELEMENT_ID", shapeIndex);
        startActivityForResult(i, REQUEST_TEXT);
    }

    // Asks for a number; dialogId tells InputDialogListener what it is for
    static void showInputDialog(GameActivity activity, String title, String text) {
        // messageView and inputField are replaced on each call, so the OK handler below always
        // reads this dialog's views.
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        activity.messageView = new TextView(activity);
        activity.inputField = new EditText(activity);
        activity.inputField.setText(text);
        layout.addView(activity.messageView);
        layout.addView(activity.inputField);
        InputDialogListener listener = new InputDialogListener(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(layout)
                .setPositiveButton("OK", listener).setNegativeButton("Cancel", listener)
                .setOnCancelListener(new DialogCancelListener(activity)).show();
        // OK keeps the dialog open while its message shows an input error (the scale command ends on any answer)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            activity.messageView.setText("");
            listener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
            if (activity.messageView.length() == 0 || activity.dialogId == 200) {
                dialog.dismiss();
            }
        });
    }

    // Event 99: a DXF file too large to import
    static void showFileTooLarge(GameActivity activity) {
        new AlertDialog.Builder(activity).setTitle(R.string.IMPORT_DXF)
                .setMessage("File size too large...").setPositiveButton("OK", null).show();
    }

    // A tool of the chosen tab's palette (ToolClickListener)
    final void handleToolClick(int index) {
        // While a polyline runs on tab 3, the palette shows polyToolIds, so the index must be read
        // from the same array refreshDisplay used to build the buttons.
        int toolId = (toolGroup == 3 && toolState >= 4) ? ToolIcons.polyToolIds[index] : ToolIcons.toolGroups[toolGroup][index];
        if (toolId == R.drawable.tool_snap_settings) {
            dialogId = 105;
            showInputDialog(this, getString(R.string.SNAP_SETTINGS), String.valueOf(game.snapTolerance));
        } else if (toolId == R.drawable.tool_grid_settings) {
            dialogId = 106;
            showInputDialog(this, getString(R.string.GRID_SETTINGS), String.valueOf(game.gridSize));
        } else if (ToolIcons.isSnapTool(toolId)) {
            // The loop does not stop at the first match: every row whose tool id equals toolId is
            // toggled.
            for (int row = 0; row < game.snapModes.length; row++) {
                if (game.snapModes[row][0] == toolId) {
                    toggleSnap(row);
                }
            }
        } else if (toolId == R.drawable.tool_polygon || toolId == R.drawable.tool_polystar) {
            // Polygon uses 113 and polystar 114. toolState is 2 while the side count is asked, so
            // the back key offers Undo or Finish.
            dialogId = toolId == R.drawable.tool_polygon ? 113 : 114;
            showInputDialog(this, ToolIcons.getToolLabel(getResources(), toolId), String.valueOf(Prefs.getLastPolygonSides(this)));
            toolState = 2;
        } else if (toolId == R.drawable.tool_polyline || toolId == R.drawable.tool_poly_line) {
            // Both polyline ids start the line sub-tool; toolState 4 makes refreshDisplay show the
            // polyline palette.
            game.selectTool(R.drawable.tool_poly_line);
            toolState = 4;
        } else if (toolId == R.drawable.tool_poly_arc1 || toolId == R.drawable.tool_poly_arc2) {
            // Arc segments use toolState 5, which still counts as polyline mode (4 or more).
            game.selectTool(toolId);
            toolState = 5;
        } else if (toolId == R.drawable.tool_poly_back) {
            game.removeLastPolyPoint();
        } else if (toolId == R.drawable.tool_poly_close) {
            // Closes the polyline (true) and returns to state 2, which brings back the normal tab
            // 3 palette.
            game.finishPolyline(true);
            toolState = 2;
        } else if (toolId == R.drawable.tool_poly_done) {
            finishSubTool();
        } else if (toolId == R.drawable.tool_erase) {
            game.eraseSelected();
        } else if (toolId == R.drawable.tool_layer_painter) {
            game.paintSelected();
        } else if (toolId == R.drawable.tool_break) {
            game.breakSelected();
        } else if (toolId == R.drawable.tool_zoom_extents || toolId == R.drawable.tool_zoom_100
                || toolId == R.drawable.tool_zoom_in || toolId == R.drawable.tool_zoom_out) {
            game.zoom(toolId);
        } else if (toolId == R.drawable.tool_orientation) {
            // Flips and saves the orientation preference, then requests the new orientation for
            // this activity.
            boolean portrait = !Prefs.isOrientationPortrait(this);
            Prefs.saveOrientationPortrait(this, portrait);
            setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (toolId == R.drawable.tool_text || toolId == R.drawable.tool_note) {
            // No ELEMENT_ID is sent, so onActivityResult reads -1 and starts new text instead of
            // editing a shape.
            Intent i = new Intent(this, ToolSettings.class);
            i.putExtra("LAYOUT_ID", toolId == R.drawable.tool_text ? R.layout.andtext : R.layout.notes);
            startActivityForResult(i, REQUEST_TEXT);
        } else if (toolId == R.drawable.tool_drawing_scale) {
            // dialogId 200 makes any input dialog of this command close on any answer; toolState 3
            // lets the back key offer Undo or Finish.
            dialogId = 200;
            game.startUnits();
            toolState = 3;
        } else {
            game.selectTool(toolId);
            // Undo and redo keep the current toolState, so they do not start a command that the
            // back key would offer to finish.
            if (toolId != R.drawable.tool_undo && toolId != R.drawable.tool_redo) {
                toolState = 2;
            }
        }
        refreshDisplay();
    }

    // Turns the snap mode of row in Game.snapModes on or off and keeps it
    private void toggleSnap(int row) {
        // Writes the opposite of the current flag (1 becomes 0, 0 becomes 1). commit writes at
        // once, before loadSettings reloads. Row 11 (DISPLAY_GRID) passes 11, rows 12 to 14
        // (ORTHO, ORTHO_45, ISO) pass 12, and all other rows pass 0.
        prefsEditor.putInt(SNAP_KEYS[row], 1 - game.snapModes[row][1]);
        prefsEditor.commit();
        game.loadSettings(row == 11 ? 11 : (row >= 12 ? 12 : 0));
    }

    // A tool of the File palette, the menu (MenuClickListener)
    final void handleMenuClick(int index) {
        // The menu is always toolGroups row 0, whatever tab was chosen before.
        int toolId = ToolIcons.toolGroups[0][index];
        if (toolId == R.drawable.tool_new_drawing) {
            // LayerSetDialog's result code becomes layerMode for the new blank drawing.
            startActivityForResult(new Intent(this, LayerSetDialog.class), REQUEST_LAYER_SET);
        } else if (toolId == R.drawable.tool_open_drawing) {
            startFileDialog(R.layout.menu_open, 0);
        } else if (toolId == R.drawable.tool_import_dxf) {
            startFileDialog(R.layout.menu_open, 1);
        } else if (toolId == R.drawable.tool_save_drawing) {
            startFileDialog(R.layout.menu_save, 2);
        } else if (toolId == R.drawable.tool_export_dxf) {
            startFileDialog(R.layout.menu_save, 3);
        } else if (toolId == R.drawable.tool_camera) {
            startFileDialog(R.layout.menu_open, 4);
        } else if (toolId == R.drawable.tool_save_image) {
            startFileDialog(R.layout.menu_save, 5);
        } else if (toolId == R.drawable.tool_options) {
            startActivityForResult(new Intent(this, Prefs.class), REQUEST_PREFS);
        } else if (toolId == R.drawable.tool_exit) {
            showExitDialog();
        } else if (toolId == R.drawable.tool_about) {
            startActivity(new Intent(this, About.class));
        } else if (toolId == R.drawable.tool_tour) {
            showTip();
        }
    }

    /**
     * version picks the action that FileDialog offers; the drawing's label is passed as the
     * proposed file name.
     */
    private void startFileDialog(int layoutId, int version) {
        Intent i = new Intent(this, FileDialog.class);
        i.putExtra("LAYOUT_ID", layoutId);
        i.putExtra("LAYOUT_VERSION", version);
        i.putExtra("FILENAME", game.label);
        startActivityForResult(i, REQUEST_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A file or text request that returns no data intent is ignored.
        if (requestCode == REQUEST_FILE && data != null) {
            String name = data.getStringExtra("FILENAME");
            // Open (0) and import (1) both go through openFile, which builds a new surface for the
            // path.
            if (resultCode == 0 || resultCode == 1) {
                openFile(name);
            } else if (resultCode == 2) {
                game.saveFile(name, true);
            } else if (resultCode == 3) {
                game.exportDxf(name);
            } else if (resultCode == 4) {
                game.setBackgroundImage(name);
            } else if (resultCode == 5) {
                game.exportPng(name);
            }
        } else if (requestCode == REQUEST_LAYER_SET && resultCode >= 1) {
            layerMode = resultCode;
            openFile("~");
        } else if (requestCode == REQUEST_LAYERS && resultCode == 1) {
            game.loadLayers();
            game.loadSettings(R.drawable.tab_layers);
            game.updateStatusView();
        } else if (requestCode == REQUEST_LAYERS && resultCode == 100) {
            game.loadLayers();
        } else if (requestCode == REQUEST_TEXT && data != null) {
            String text = data.getStringExtra("TEXT_STRING");
            // ELEMENT_ID 0 or more edits that shape. Otherwise new text begins, with the returned
            // height when it is positive or without one when it is missing or 0.
            float size = data.getFloatExtra("TEXT_HEIGHT", 0);
            int element = data.getIntExtra("ELEMENT_ID", -1);
            if (element >= 0) {
                game.updateShape(element, text, size);
            } else if (size > 0) {
                game.beginText(size, text);
            } else {
                game.beginText(text);
            }
            toolState = 2;
        } else if (requestCode == REQUEST_PREFS) {
            game.loadSettings(-2);
            applySettings();
        }
        // The display is rebuilt after every result, including ignored ones.
        refreshDisplay();
    }

    private void applySettings() {
        // Called from refresh, so every new surface gets the current preferences, and again when
        // the preferences screen returns.
        game.setBackgroundColor(Prefs.getBackgroundColor(this));
        game.setViewState(Prefs.getUnits(this), Prefs.getPrecision(this), Prefs.isDimScaleText(this),
                Prefs.getDimText(this), Prefs.getDimPoint(this));
        game.setAutoBreak(Prefs.isHideDimensionLeaders(this));
    }

    // Opens a file in a new drawing surface, "~" for a new drawing (GameHandler does it)
    final void openFile(String path) {
        // Only records the path and posts message 109; the surface is swapped later, when
        // GameHandler handles that message, not inside this call.
        pendingFile = path;
        handler.sendEmptyMessage(109);
    }

    // Stops the drawing surface that is replaced
    final void prepareRefresh() {
        // The listener is removed first, so the old Game sends no more events to this activity.
        game.removeListener(messageHandler);
        game.refresh();
        screen.removeView(game);
    }

    // Puts a new drawing surface for pendingFile on the screen
    final void refresh() {
        // Builds the Game from pendingFile; only a new drawing ("~") receives layerMode.
        game = new Game(this, pendingFile);
        game.addListener(messageHandler);
        game.setStatusView(layerLabel);
        if (pendingFile.equals("~")) {
            game.setLayerMode(layerMode);
        }
        applySettings();
        // CrashHandler is given each new Game, so it always holds the surface now on screen.
        CrashHandler.getInstance().setGame(game);
        // Zero height with weight 1 makes the surface fill the height left below the palette.
        screen.addView(game, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1));
        // A new drawing starts with no command, so the back key offers exit.
        toolState = 0;
        refreshDisplay();
    }

    // Shows the tab icons of the state and orientation, and the palette with its active tools
    final void refreshDisplay() {
        // Tab icons come in four sets: portrait or landscape, each in normal or polyline form, and
        // each set has a lit alternative.
        boolean land = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean poly = toolState >= 4;
        int[] icons = poly ? (land ? ToolIcons.tabIconsPolyLand : ToolIcons.tabIconsPoly) : (land ? ToolIcons.tabIconsLand : ToolIcons.tabIcons);
        int[] alt = poly ? (land ? ToolIcons.tabIconsPolyAltLand : ToolIcons.tabIconsPolyAlt) : (land ? ToolIcons.tabIconsAltLand : ToolIcons.tabIconsAlt);
        for (int i = 0; i < 8; i++) {
            // Tab 5 is lit while the master snap (row 0) is on, even when it is not the chosen
            // tab; the others are lit only when chosen with the palette shown.
            boolean on = (i == 5) ? game.snapModes[0][1] == 1 : (i == toolGroup && paletteShown);
            toolButtons[i].setImageResource(on ? alt[i] : icons[i]);
        }
        // The old buttons are always removed, so a hidden palette is left empty.
        palette.removeAllViews();
        if (!paletteShown) {
            return;
        }
        int[] tools = (toolGroup == 3 && poly) ? ToolIcons.polyToolIds : ToolIcons.toolGroups[toolGroup];
        // Tab 0 buttons act as the menu; all other tabs use tool clicks.
        View.OnClickListener listener = toolGroup == 0 ? new MenuClickListener(this) : new ToolClickListener(this);
        View.OnLongClickListener longListener = new PaletteLongClickListener(this);
        for (int i = 0; i < tools.length; i++) {
            ImageButton button = new ImageButton(this);
            button.setId(i);
            button.setImageResource(tools[i]);
            button.setOnClickListener(listener);
            button.setOnLongClickListener(longListener);
            // A button is lit when its tool is the active one or its snap mode is on; settings
            // tools are never lit by the snap rule.
            boolean active = tools[i] == game.activeTool;
            for (int[] cell : game.snapModes) {
                active |= cell[0] == tools[i] && cell[1] == 1 && !ToolIcons.isSettingsTool(tools[i]);
            }
            if (active) {
                button.setBackgroundColor(HIGHLIGHT);
            }
            palette.addView(button);
        }
    }

    // Back key with a command in progress, "Undo" (ConfirmDialogListener): a polyline takes back its last point
    final void undoStep() {
        // During a polyline (state 4 or 5) only its last point is taken back; any other command is
        // cancelled.
        if (toolState >= 4) {
            game.removeLastPolyPoint();
        } else {
            game.cancelCommand();
        }
    }

    // Back key with a command in progress, "Finish": ends the tool
    final void finishTool() {
        game.clearPending();
        game.selectTool(R.drawable.tool_select);
        // toolState 0 makes the next back key offer exit again.
        toolState = 0;
        refreshDisplay();
    }

    // Ends the drawing scale command
    final void finishUnits() {
        game.cancelUnits();
        // Unlike finishTool, this does not call refreshDisplay.
        toolState = 0;
    }

    // Ends the polyline and returns to the Draw tools
    final void finishSubTool() {
        game.finishPolyline(false);
        toolState = 2;
        refreshDisplay();
    }

    final void finishApp() {
        finish();
    }

    // The menu is the File tab's palette
    final void showMenu() {
        selectTab(this, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With back-as-undo set, back runs undoStep even with no command, which then calls
            // cancelCommand. Without it, a command in state 2 or above gets an Undo or Finish
            // dialog, and no command gets the exit dialog. Back is always consumed.
            if (Prefs.isBackUndo(this)) {
                undoStep();
            } else if (toolState >= 2) {
                ConfirmDialogListener listener = new ConfirmDialogListener(this);
                new AlertDialog.Builder(this).setTitle("Current command")
                        .setPositiveButton(R.string.UNDO, listener).setNegativeButton("Finish", listener).show();
            } else {
                showExitDialog();
            }
            return true;
        } else if (Prefs.isVolumeZoom(this) && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            game.zoom(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? R.drawable.tool_zoom_in : R.drawable.tool_zoom_out);
            return true;
        } else if (Prefs.isSearchZoom(this) && keyCode == KeyEvent.KEYCODE_SEARCH) {
            game.zoom(R.drawable.tool_zoom_extents);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The tab icons depend on orientation, so they are picked again for the new one.
        refreshDisplay();
    }
}
