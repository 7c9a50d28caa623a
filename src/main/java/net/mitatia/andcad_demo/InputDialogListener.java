/*
 * Applies the number typed into the activity's input field when a numeric dialog is confirmed,
 * choosing the setting from activity.dialogId. Snap tolerance and grid density are stored on the
 * game and in preferences. Drawing scale goes to setUnitScale, and polygon sides or star points
 * are saved and passed to the game. Invalid input leaves the setting unchanged and writes an error
 * to the message view, except for drawing scale, where invalid input or Cancel calls cancelUnits.
 */
package net.mitatia.andcad_demo;

import android.content.DialogInterface;

/*
 Listens for numeric inputs via alert dialogs and
 handles them accordingly.
 */
final class InputDialogListener implements DialogInterface.OnClickListener
{
    final GameActivity activity;

    InputDialogListener(final GameActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE) // OK
        {
            if (activity.dialogId == 105) // snap tolerance
            {
                try
                {
                    final float temp = Float.parseFloat(
                            activity.inputField.getText().toString());
                    // The text is parsed as a float and then cast to int, so fractions are
                    // truncated: 2.7 stores 2, and 0.5 passes this check but stores 0.
                    if (temp > 0)
                    {
                        activity.game.snapTolerance = (int) temp;
                        activity.prefsEditor.putInt("SNAP_TOLERANCE",
                                activity.game.snapTolerance);
                        activity.prefsEditor.commit();
                    }
                    else
                    {
                        activity.messageView.setText("Input Error... Expecting a positive number.");
                    }
                }
                catch (NumberFormatException ex)
                {
                    activity.messageView.setText("Input Error... Expecting a positive number.");
                }
            }
            else if (activity.dialogId == 106) // grid density
            {
                try
                {
                    final float temp = Float.parseFloat(
                            activity.inputField.getText().toString());
                    if (temp > 0)
                    {
                        // Grid density keeps its fractional value as a float, unlike snap
                        // tolerance.
                        activity.game.gridSize = temp;
                        activity.prefsEditor.putFloat("GRID_DENSITY",
                                activity.game.gridSize);
                        activity.prefsEditor.commit();
                    }
                    else
                    {
                        activity.messageView.setText("Input Error... Grid density must be greater than 0.");
                    }
                }
                catch (NumberFormatException ex)
                {
                    activity.messageView.setText("Input Error... Expecting a positive number.");
                }
            }
            else if (activity.dialogId == 200) // drawing scale
            {
                try
                {
                    final float temp = Float.parseFloat(
                            activity.inputField.getText().toString());
                    // A zero or negative scale is handled like Cancel, with the same message and a
                    // call to cancelUnits.
                    if (temp > 0)
                    {
                        activity.game.setUnitScale(temp);
                    }
                    else
                    {
                        activity.messageView.setText("Drawing Scale Cancelled");
                        activity.game.cancelUnits();
                    }
                }
                catch (NumberFormatException ex)
                {
                    // Unparsable text also calls cancelUnits here, whereas in the other dialogs
                    // bad text only shows an error.
                    activity.messageView.setText("Input Error... Expecting a positive number.");
                    activity.game.cancelUnits();
                }
            }
            else if (activity.dialogId == 113
                    || activity.dialogId == 114) // polygon sides or star points
            {
                try
                {
                    final int temp = Integer.parseInt(
                            activity.inputField.getText().toString());
                    // Only values of 3 or more are accepted, and Integer.parseInt sends decimals
                    // such as "4.5" to the catch. Both dialogs store the value through
                    // saveLastPolygonSides, so a star-point count is also saved as the last
                    // polygon sides.
                    if (temp > 2)
                    {
                        Prefs.saveLastPolygonSides(activity.getBaseContext(),
                                temp);
                        if (activity.dialogId == 113)
                        {
                            activity.game.setPolygonSides(temp);
                        }
                        else
                        {
                            activity.game.setStarPoints(temp);
                        }
                    }
                    else
                    {
                        activity.messageView.setText("Input Error... Expecting a number >= 3");
                    }
                }
                catch (NumberFormatException ex)
                {
                    activity.messageView.setText("Input Error... Expecting a number >= 3");
                }
            }
        }
        else // Cancel
        {
            // Every non-positive button arrives here, but only the drawing-scale dialog reacts;
            // the others close without any change.
            if (activity.dialogId == 200)
            {
                activity.messageView.setText("Drawing Scale Cancelled");
                activity.game.cancelUnits();
            }
        }
    }
}
