/*
 * Exports the game's layers, shapes and unit scale to the given path on whatever thread runs this
 * task, then shows a success status and dismisses the progress dialog.
 */
package net.mitatia.andcad_demo;

/*
 Runnable for exporting the drawing in a background thread.
 */
final class DxfExportTask implements Runnable
{
    final Game game;
    final String path;

    DxfExportTask(final Game game, final String path)
    {
        this.game = game;
        this.path = path;
    }

    public final void run()
    {
        final long start = System.currentTimeMillis();

        DxfFileIo.exportDxf(path,
                game.layers,
                game.drawing,
                game.unitScale,
                game.context);

        // Spins until one second has passed since start, so the progress dialog stays up for at
        // least that long.
        while (System.currentTimeMillis() < start + 1000) { }
        game.showStatus(game.context.getString(R.string.SB_EXPORT_SUCCESS));
        game.progressDialog.dismiss();
    }

}
