/*
 * Robolectric tests of the license screen when the license check refuses. start() builds the
 * screen and idles the main looper so that the check ends and the Expired License dialog is up.
 * click() presses a button on whichever dialog showed last. The tests then check which dialog
 * follows, whether the screen is finishing and what the purchase button started.
 */
package net.mitatia.andcad_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenseInfoTest {
    private static LicenseInfo start() {
        // setup() takes the activity to resumed, and the idle runs the posted work that shows the
        // dialog.
        LicenseInfo info = Robolectric.buildActivity(LicenseInfo.class).setup().get();
        Touch.idle();
        return info;
    }

    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        Touch.idle();
    }

    @Test
    public void refusalShowsExpiredDialogAndValidateChecksAgain() {
        LicenseInfo info = start();
        AlertDialog expired = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Expired License", shadowOf(expired).getTitle().toString());
        assertTrue(((TextView) info.findViewById(R.id.txtExpire)).getText().toString().startsWith("Verifying"));

        // The neutral button replaces the expired dialog with another and keeps the screen open.
        // Refresh checks again, and the negative button of the dialog that follows closes the
        // screen.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertNotSame(expired, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(info.isFinishing());

        info.findViewById(R.id.btnRefresh).performClick();
        Touch.idle();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(info.isFinishing());
    }

    @Test
    public void purchaseOpensStorePageAndCloseEnds() {
        LicenseInfo info = start();
        // The positive button starts a viewer on this package's store page.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://market.android.com/details?id=net.mitatia.andcad_demo", store.getDataString());

        // A second, fresh screen shows that Close ends it.
        LicenseInfo other = start();
        other.findViewById(R.id.btnClose).performClick();
        assertTrue(other.isFinishing());
    }
}
