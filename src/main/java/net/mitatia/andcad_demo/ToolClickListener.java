/*
 * Forwards each tool button click to the activity's handleToolClick with the clicked view's id,
 * which leaves the choice of tool to the activity.
 */
package net.mitatia.andcad_demo;

import android.view.View;

/*
 OnClickListener to delegate clicks on tool buttons.
 */
final class ToolClickListener implements View.OnClickListener
{
    final GameActivity activity;

    ToolClickListener(final GameActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        activity.handleToolClick(v.getId());
    }    
}
