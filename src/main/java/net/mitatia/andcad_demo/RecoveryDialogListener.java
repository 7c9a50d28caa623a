package net.mitatia.andcad_demo;

import android.content.DialogInterface;

/*
 Listens for OK and Cancel button presses when a document recovery is offered.
 */
final class RecoveryDialogListener implements DialogInterface.OnClickListener
{
    final GameActivity activity;

    RecoveryDialogListener(final GameActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(final DialogInterface dialog, final int whichButton)
    {
        if (whichButton == DialogInterface.BUTTON_NEGATIVE)
        {
            // Cancel:
            activity.showMenu();
        }
        else
        {
            activity.openFile("Android/data/net.mitatia.andcad/recovery.td2");
        }

    }
}
