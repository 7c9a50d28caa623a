/*
 * Handles dialog cancellation for GameActivity by calling finish on it, so cancelling the dialog
 * also closes the activity.
 */
package net.mitatia.andcad_demo;

import android.content.DialogInterface;

final class GameCancelListener implements DialogInterface.OnCancelListener {

    final GameActivity activity;

    GameCancelListener(GameActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        activity.finish();
    }
}
