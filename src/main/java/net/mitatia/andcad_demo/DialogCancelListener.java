package net.mitatia.andcad_demo;

import android.content.DialogInterface;

/*
 Listens for cancels of certain input dialogs (such as drawing scale)
 and churns through the required steps to allow drawing to continue.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener
{
    final GameActivity activity;

    DialogCancelListener(final GameActivity activity)
    {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialog)
    {
        if (activity.dialogId == 200) // drawing scale input
        {
            activity.game.cancelUnits();
        }        
    }    
}
