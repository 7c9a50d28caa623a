/*
 * Loads a saved drawing into the game on a background thread and picks the reader from the path's
 * ending. For ".acd", the text read from external storage is split into header, layer and element
 * sections. For ".td2", DxfFileIo.loadDrawing fills the view, scale and background outputs.
 * Whatever the ending, the task then stores the current layer in preferences, posts a status
 * refresh to the UI thread, closes the progress dialog and marks a document as open; any other
 * ending leaves the drawing unchanged.
 */
package net.mitatia.andcad_demo;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/*
 Runnable for opening a native format file (.acd or .td2).
 */
final class FileOpenTask implements Runnable
{
    final Game game;
    final String path;

    FileOpenTask(final Game game, final String path)
    {
        this.game = game;
        this.path = path;
    }

    public void run()
    {
        // Declared outside the try so the finally block can close it after any failure.
        FileReader fileReader = null;
        final long start = System.currentTimeMillis();

        if (path.endsWith(".acd"))
        {
            try
            {
                // The path is resolved against the external storage directory, and nothing is read
                // unless that directory is readable.
                final File sdcard = Environment.getExternalStorageDirectory();

                if (sdcard.canRead())
                {
                    final File file = new File(sdcard, path);
                    fileReader = new FileReader(file);
                    // The buffer is sized from the file length, and a single read fills it before
                    // the text is searched for markers.
                    final char[] charArray = new char[(int) file.length()];
                    fileReader.read(charArray);
                    final String text = new String(charArray);
                    int sectionStart;
                    int sectionEnd;

                    // Each section runs from its start marker up to, but not including, its end
                    // marker; for example, markers at 0 and 50 give substring(0, 50). A section is
                    // parsed only when both markers are found, and otherwise the previous value is
                    // kept.
                    sectionStart = text.indexOf("[START HEADER]");
                    sectionEnd = text.indexOf("[END HEADER]");
                    if (sectionStart >= 0 && sectionEnd >= 0)
                    {
                        Game.parseViewSettings(game, text.substring(sectionStart, sectionEnd));
                    }

                    sectionStart = text.indexOf("[START LAYERS]");
                    sectionEnd = text.indexOf("[END LAYERS]");
                    if (sectionStart >= 0 && sectionEnd >= 0)
                    {
                        game.layers = new LayerTable(text.substring(sectionStart, sectionEnd));
                    }

                    sectionStart = text.indexOf("[START ELEMENTS]");
                    sectionEnd = text.indexOf("[END ELEMENTS]");
                    if (sectionStart >= 0 && sectionEnd >= 0)
                    {
                        game.drawing = new ShapeCollection(text.substring(sectionStart, sectionEnd));
                    }

                    fileReader.close();

                    game.label = path;
                    game.history.atBase = true;
                    while (System.currentTimeMillis() < start + 1000) { } //wait for 1 second
                    game.showStatus(game.context.getString(R.string.SB_OPEN_SUCCESS));
                }
                else
                {
                    game.showStatus(game.context.getString(R.string.SB_OPEN_ERROR));
                }
            }
            catch (IOException ex)
            {
                // Every failure, whether I/O or not, shows the same error, and any sections
                // already parsed keep their new values.
                game.showStatus(game.context.getString(R.string.SB_OPEN_ERROR));
            }
            catch (Exception ex)
            {
                game.showStatus(game.context.getString(R.string.SB_OPEN_ERROR));
            }
            finally
            {
                try { if (fileReader != null) fileReader.close(); } catch (IOException ex) { }
            }
        }
        else if (path.endsWith(".td2"))
        {
            game.layers = new LayerTable(false);
            game.drawing = new ShapeCollection();
            // originZoom is an output array. Slots 0 to 2 go to setViewport and slot 3 becomes the
            // unit scale, which stays 1.0 unless the loader writes it.
            final float[] originZoom = new float[4];
            originZoom[3] = 1.0f;
            // This one-element output keeps "--NONE--" unless the loader writes a name, and the
            // check below ignores case.
            final String[] background = {"--NONE--"};

            if (DxfFileIo.loadDrawing(path,
                    game.layers,
                    game.drawing,
                    originZoom, background))
            {
                game.setViewport(originZoom[0], originZoom[1], originZoom[2]);
                game.unitScale = originZoom[3];
                if (background[0].compareToIgnoreCase("--NONE--") != 0)
                {
                    game.backgroundName = background[0];
                    game.background = DxfFileIo.loadBitmap(
                            game.backgroundName);
                    // If the bitmap fails to load, the name is cleared, so a background name is
                    // kept only together with a loaded image.
                    if (game.background == null)
                    {
                        game.backgroundName = null;
                    }
                    else
                    {
                        // The picture shows on a layer named IMAGE, which the Simple set does not save
                        game.layers.addLayer("IMAGE", 1, 1.0F, true, 0);
                    }
                }
                game.history.atBase = true;
                while (System.currentTimeMillis() < start + 1000) { } //wait for 1 second
                game.showStatus(game.context.getString(R.string.SB_OPEN_SUCCESS));
            }
            else
            {
                // On failure, both fields are reset to fresh instances, which discards anything
                // loadDrawing had partly filled.
                game.layers = new LayerTable();
                game.drawing = new ShapeCollection();
                game.showStatus(game.context.getString(R.string.SB_OPEN_ERROR));
            }
        }

        // This runs for both formats and also for an unrecognised ending.
        game.prefsEditor.putInt("CURRENT_COLOR", game.layers.currentLayer);
        game.prefsEditor.commit();

        final OpenFileUiRunnable uiRunnable = new OpenFileUiRunnable(this);
        ((Activity) game.context).runOnUiThread(uiRunnable);
        game.progressDialog.dismiss();
        game.mode = 1;
        game.hasDocument = true;
    }
}
