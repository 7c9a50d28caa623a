/*
 * Forwards each menu button click to the activity, passing only the clicked view's id, so
 * handleMenuClick decides the action.
 */
package net.mitatia.andcad_demo;

import android.view.View;

/*
 OnClickListener for menu buttons.
 */
final class MenuClickListener implements View.OnClickListener
{
    final GameActivity activity;

    MenuClickListener(final GameActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        activity.handleMenuClick(v.getId());
    }
}
