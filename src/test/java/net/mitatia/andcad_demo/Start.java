package net.mitatia.andcad_demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as its host would: GameActivity under Robolectric, with the drawing surface's
 * calls that Android makes, and writes a picture of the screen to target/screen.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Starts GameActivity and gives its drawing surface a surface. */
    static GameActivity start() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        surface(activity);
        return activity;
    }

    /** Plays Android's part for the current drawing surface: it appears with the view's size. */
    static void surface(GameActivity activity) {
        Touch.idle();
        Game game = activity.game;
        game.surfaceCreated(game.getHolder());
        game.surfaceChanged(game.getHolder(), PixelFormat.RGBA_8888, game.getWidth(), game.getHeight());
        Touch.idle();
    }

    /** The screen that parent started last, running with the intent it was given. */
    static <T extends Activity> T started(Activity parent, Class<T> type) {
        Intent intent = shadowOf(parent).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** child's result goes back to parent. */
    static void back(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Touch.idle();
    }

    /** The file work on the AndCADBackground thread ends, then what it posted runs. */
    static void finishBackgroundWork() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("AndCADBackground")) t.join();
        }
        Touch.idle();
    }

    /** The surface goes away: the render thread ends. */
    static void end(GameActivity activity) {
        activity.game.surfaceDestroyed(activity.game.getHolder());
    }

    @Test
    public void run() throws Exception {
        GameActivity activity = start();
        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        root.draw(canvas);
        int[] at = new int[2];
        activity.game.getLocationInWindow(at);
        canvas.translate(at[0], at[1]);
        canvas.clipRect(0, 0, activity.game.getWidth(), activity.game.getHeight());
        activity.game.drawScene(canvas);
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file);
        end(activity);
    }
}
