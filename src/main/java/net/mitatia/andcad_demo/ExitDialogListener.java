package net.mitatia.andcad_demo;

import android.content.DialogInterface;

/*
 Listens for OK and Cancel button presses when exit dialog is showing, or if
 user clicks 'Don't show this message again'.
 */
final class ExitDialogListener implements DialogInterface.OnClickListener
{
    final GameActivity activity;

    ExitDialogListener(final GameActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(final DialogInterface dialog, final int whichButton)
    {
        if (whichButton == DialogInterface.BUTTON_NEGATIVE)
        {
            // exit has been confirmed
            activity.finishApp();
        }
        else if (whichButton == DialogInterface.BUTTON_POSITIVE)
        {
            Prefs.disableStartupTip(activity.getApplicationContext());
            activity.showMenu();
        }
        else if (whichButton == DialogInterface.BUTTON_NEUTRAL)
        {
            activity.showMenu();
        }
    }
}
