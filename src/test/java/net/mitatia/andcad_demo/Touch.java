package net.mitatia.andcad_demo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** A finger on the main screen: palette choices and touches on the drawing, in drawing units. */
final class Touch {
    // The portrait keypad, 7 keys of 68x56 pixels a row, centred at the bottom of the drawing
    static final String KEYPAD = "UL UP UR 7 8 9 BK LF LP RT 4 5 6 GO DL DN DR 1 2 3 @ ' < / 0 . , -";

    private Touch() {
    }

    /** Where the keypad's key is on the screen. */
    static float[] key(Game game, String key) {
        int i = java.util.Arrays.asList(KEYPAD.split(" ")).indexOf(key);
        return new float[] {(game.getWidth() - 476) / 2 + 68 * (i % 7) + 34, game.getHeight() - 224 + 56 * (i / 7) + 28};
    }

    /** Taps the keypad keys, named as ColorCodes names them, separated by spaces. */
    static void type(Game game, String keys) {
        for (String key : keys.split(" ")) {
            send(game, MotionEvent.ACTION_DOWN, key(game, key));
            send(game, MotionEvent.ACTION_UP, key(game, key));
        }
        idle();
    }

    /** Taps tab's button unless its palette shows, then the palette button of toolId. */
    static void choose(GameActivity activity, int tab, int toolId) {
        if (activity.toolGroup != tab || activity.palette.getChildCount() == 0) {
            activity.toolButtons[tab].performClick();
        }
        for (int i = 0; i < activity.palette.getChildCount(); i++) {
            View button = activity.palette.getChildAt(i);
            int shown = shadowOf(((android.widget.ImageButton) button).getDrawable()).getCreatedFromResId();
            if (shown == toolId) {
                button.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no such tool in tab " + tab);
    }

    /** Where the drawing point (x, y) is on the screen. */
    static float[] screen(Game game, float x, float y) {
        return new float[] {(x - game.viewport.left) * game.zoom, (y - game.viewport.top) * game.zoom};
    }

    /** A tap on the drawing point (x, y). */
    static void tap(GameActivity activity, float x, float y) {
        drag(activity, x, y, x, y);
    }

    /** A finger put down at drawing point (x0, y0), moved to (x1, y1) and lifted. */
    static void drag(GameActivity activity, float x0, float y0, float x1, float y1) {
        float[] from = screen(activity.game, x0, y0);
        float[] to = screen(activity.game, x1, y1);
        send(activity.game, MotionEvent.ACTION_DOWN, from);
        send(activity.game, MotionEvent.ACTION_MOVE, to);
        send(activity.game, MotionEvent.ACTION_UP, to);
        idle();
    }

    static void send(Game game, int action, float[] at) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, at[0], at[1], 0);
        game.onTouchEvent(e);
        e.recycle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
