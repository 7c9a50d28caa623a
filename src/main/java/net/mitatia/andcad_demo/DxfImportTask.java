/*
 * Replaces the game's drawing and layers with the contents read from a file, then resets the
 * current layer and zooms to extents. It shows the message returned by the import, marks a
 * document as open and posts a status refresh to the UI thread.
 */
package net.mitatia.andcad_demo;

import android.app.Activity;

/*
 Runnable for importing a drawing file in background thread with "wait" dialog.
 */
final class DxfImportTask implements Runnable
{
    final Game game;
    final String path;

    DxfImportTask(final Game game, final String path)
    {
        this.game = game;
        this.path = path;
    }

    public final void run()
    {
        final long start = System.currentTimeMillis();

        game.drawing = new ShapeCollection();
        game.layers = new LayerTable(false);
        final String message = DxfFileIo.importDxf(path, game.layers, game.drawing);
        // If the import produced no layers, a table built with true replaces the empty one before
        // the current layer is set to 0.
        if (game.layers.getLayerCount() <= 0)
        {
            game.layers = new LayerTable(true);
        }
        game.layers.currentLayer = 0;
        game.prefsEditor.putInt("CURRENT_COLOR", 0);
        game.prefsEditor.commit();

        game.zoom(R.drawable.tool_zoom_extents);

        while (System.currentTimeMillis() < start + 1000) { } //wait for 1 second
        game.showStatus(message);
        game.progressDialog.dismiss();
        game.mode = 1;
        game.hasDocument = true;

        final NewDrawingUiRunnable uiRunnable = new NewDrawingUiRunnable(this);
        ((Activity) game.context).runOnUiThread(uiRunnable);

        // The unit scale becomes 1/16 (0.0625) only after the UI refresh has been posted.
        game.unitScale = 1.0f / 16.0f;
    }
}
