/*
 * Checks GameActivity's startup state, and how its tabs and tool palette respond to touches and
 * clicks, on a live activity built fresh for each test. A new drawing starts empty on the White
 * layer. A touch on the status label picks the tab under it, and each tab fills the palette with
 * that group's tools, whose long press names the tool in a toast.
 */
package net.mitatia.andcad_demo;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private final GameActivity activity = Start.start();

    @After
    public void end() {
        Start.end(activity);
    }

    @Test
    public void startsWithANewEmptyDrawing() {
        assertEquals(0, activity.game.drawing.getShapeCount());
        assertEquals("White", ((android.widget.TextView) activity.findViewById(R.id.lblLayer)).getText().toString());
    }

    @Test
    public void aTapOnTheStatusLabelPicksTheTabBelowItOnce() {
        // 2.5 button widths is the middle of the third tab button, so this touch should pick tab
        // 2.
        float x = activity.toolButtons[0].getWidth() * 2.5f;
        // A down then an up count as one tap; the palette count shows the tab was picked once.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.statusLabel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5, 0));
        }
        assertEquals(2, activity.toolGroup);
        assertEquals(ToolIcons.toolGroups[2].length, activity.palette.getChildCount());
    }

    @Test
    public void choosingATabShowsItsToolsAndALongPressNamesOne() {
        activity.toolButtons[3].performClick();
        ViewGroup palette = activity.palette;
        int[] draw = ToolIcons.toolGroups[3];
        assertEquals(draw.length, palette.getChildCount());
        // The circle is the third tool in the Draw group.
        ImageButton circle = (ImageButton) palette.getChildAt(2);
        assertEquals(R.drawable.tool_circle, org.robolectric.Shadows.shadowOf(circle.getDrawable()).getCreatedFromResId());
        circle.performLongClick();
        assertEquals(activity.getString(R.string.CIRCLE), ShadowToast.getTextOfLatestToast());
    }
}
