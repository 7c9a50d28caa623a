/*
 * On a long press, shows the label of the tool at the pressed view's id within the current tool
 * group, and returns true so the press is consumed.
 */
package net.mitatia.andcad_demo;

import android.view.View;

final class PaletteLongClickListener implements View.OnLongClickListener
{
	final GameActivity activity;
	PaletteLongClickListener(GameActivity activity)
	{
		this.activity = activity;
	}

	public final boolean onLongClick(View v)
	{
		GameActivity.showToolLabel(activity, ToolIcons.toolGroups[activity.toolGroup][v.getId()]);
		return true;
	}
}
