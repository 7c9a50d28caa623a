package net.mitatia.andcad_demo;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;

public class Game extends SurfaceView implements SurfaceHolder.Callback {
    ProgressDialog progressDialog;

    Context context;

    ShapeCollection drawing;
    public LayerTable layers;
    public DrawStyles paints;
    UndoHistory history;
    public SurfaceHolder holder;
    Rect viewport;
    Point origin;

    protected DrawThread renderThread;

    protected float viewWidth;
    protected float viewHeight;
    protected boolean hasDocument;

    private int backgroundColor;

    private int currentStep;
    private int activePointer;
    private float[] anchorPoint;

    private Paint paint;
    private Bitmap noteIcon;


    float zoom;
    float unitScale; // default 1:16
    public int[][] gridCells;

    private PointF dragStart;

    private String openFileName;

    public String label;
    public int mode;

    public int subMode;

    public float scaleFactor;

    /**
     * Only stores the colour in a field and does not call the superclass, so the view's own
     * background is left unchanged.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int i, int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;

        // The started flag on the render thread is what tells first setup apart from a later size
        // change.
        if (!renderThread.started) {
            history = new UndoHistory();
            // Layers already assigned before the surface appears are kept; the drawing is reused
            // too, but its shapes are emptied.
            if (layers == null)
                layers = new LayerTable();
            paints = new DrawStyles();
            loadSettings(-1);

            noteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.note_icon);
            anchorPoint = null;
            clearPending();
            // Centres the world origin on the surface: for an 800 by 600 surface the origin is
            // (-400, -300) and the viewport runs from (-400, -300) to (400, 300).
            origin = new Point((int)(viewWidth * -0.5f), (int)(viewHeight * -0.5f));
            zoom = 1.0f;
            viewport = new Rect((int)(viewWidth * -0.5f), (int)(viewHeight * -0.5f),
                                (int)(viewWidth * 0.5f), (int)(viewHeight * 0.5f));
            dragStart = new PointF(0.0f, 0.0f);
            unitScale = 0.0625f;

            createButtonBitmaps();

            if (drawing == null)
                drawing = new ShapeCollection();
            else
                drawing.shapes.clear();

            // "~" stands for no file to open
            boolean initDocument = true;
            if (openFileName != null && !openFileName.equals("~")) {
                initDocument = false;
                if (openFileName.toLowerCase().endsWith(".dxf")) {
                    String fileName = openFileName;

                    File appPath = Environment.getExternalStorageDirectory();
                    // The size check only runs when external storage is readable; a file of more
                    // than 100000 bytes leaves an empty drawing and layer table and reports code
                    // 99 instead of importing.
                    if (appPath.canRead() && new File(appPath, fileName).length() > 100000L) {
                        drawing = new ShapeCollection();
                        layers = new LayerTable();
                        showStatus("File size too large...");
                        notifyListeners(99);

                    } else {
                        // Import runs on a separate thread while an indeterminate progress dialog
                        // blocks the screen, so the drawing is filled in after this method
                        // returns.
                        DxfImportTask dxfTask = new DxfImportTask(this, fileName);
                        progressDialog = ProgressDialog.show(context,
                                "Please wait...", "Importing DXF", true);
                        Thread dxfThread = new Thread(null, dxfTask, "AndCADBackground");
                        dxfThread.start();
                    }
                    // A DXF import leaves the label empty, while a normal file open uses the file
                    // name as the label.
                    label = "";
                } else {
                    String fileName = openFileName;
                    FileOpenTask fileTask = new FileOpenTask(this, fileName);
                    progressDialog = ProgressDialog.show(context,
                            "Please wait...", "Opening File", true);
                    Thread fileThread = new Thread(null, fileTask, "AndCADBackground");
                    fileThread.start();
                    label = openFileName;
                }

            } else {
                label = "";
            }

            // Only the no-file case sets mode 1 and refreshes the status here, since the file
            // branches finish loading in the background.
            if (initDocument) {
                mode = 1;
                hasDocument = true;

                updateStatusView();
            }

            renderThread.startRendering();
        } else {
            // A replacement DrawThread is created rather than restarting the old one, and the
            // button bitmaps are rebuilt after the size change.
            renderThread.stopRendering();
            renderThread = null;
            renderThread = new DrawThread(this);
            renderThread.startRendering();
            createButtonBitmaps();
        }

        // Set on every path, including an oversized DXF or a file still loading.
        hasDocument = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {  }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        boolean retry = true;
        // Clearing running lets the render loop end; join then waits for it, retrying after any
        // interrupt so the method never returns while the thread may still be drawing.
        renderThread.running = false;
        while (retry) {
            try {
                renderThread.join();
                retry = false;
            } catch (InterruptedException e) {
                // we will try it again and again...
            }
        }
    }


}
