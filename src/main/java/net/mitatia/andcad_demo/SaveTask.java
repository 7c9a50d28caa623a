package net.mitatia.andcad_demo;

/*
 Runnable for saving the drawing in a background thread with "wait" dialog.
 */
final class SaveTask implements Runnable
{
    final Game game;
    final String path;

    SaveTask(final Game game, final String path)
    {
        this.game = game;
        this.path = path;
    }

    /*
     Run this runnable to save the drawing and report the result.
     */
    public final void run()
    {
        final long start = System.currentTimeMillis();

        final float[] originZoom = {game.origin.x, game.origin.y, game.zoom};

        if (DxfFileIo.saveDrawing(path,
                game.layers,
                game.drawing,
                originZoom,
                game.backgroundName,
                game.unitScale))
        {
            game.label = path;
            game.history.atBase = true;

            while (System.currentTimeMillis() < start + 1000) { } //wait for 1 second
            game.showStatus(game.context.getString(R.string.SB_SAVE_SUCCESS));
        }
        else
        {
            game.showStatus(game.context.getString(R.string.SB_SAVE_ERROR));
        } //end if (saveDrawing())

        game.progressDialog.dismiss();
    }
}
