/*
 * Routes the two buttons of a confirmation dialog to the activity: the positive button undoes a
 * step, and the negative button calls one of three finish methods, chosen by the activity's
 * current toolState.
 */
package net.mitatia.andcad_demo;

import android.content.DialogInterface;

/*
 Listener fires when user responds to the current command dialog (Undo/Finish).
 */
final class ConfirmDialogListener implements DialogInterface.OnClickListener
{
    final GameActivity activity;

    ConfirmDialogListener(final GameActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(final DialogInterface dialog, final int which)
    {
        // Any other button does nothing, and so does a negative press when toolState is outside 2
        // to 5.
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            activity.undoStep();
        }
        else if (which == DialogInterface.BUTTON_NEGATIVE)
        {
            // the tool state decides which step Finish ends
            if (activity.toolState == 2)
            {
                activity.finishTool();
            }
            else if (activity.toolState == 3)
            {
                activity.finishUnits();
            }
            else if (activity.toolState == 4 || activity.toolState == 5)
            {
                activity.finishSubTool();
            }
        }
    }
}
