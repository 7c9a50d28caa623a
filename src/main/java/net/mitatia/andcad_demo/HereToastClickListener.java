/*
 * Shows a short toast reading "here" on each click, built with the application context, not the
 * activity.
 */
package net.mitatia.andcad_demo;

import android.view.View;
import android.widget.Toast;

final class HereToastClickListener implements View.OnClickListener
{
	final GameActivity activity;

	HereToastClickListener(GameActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(View view)
	{
		Toast.makeText(this.activity.getApplicationContext(), "here", Toast.LENGTH_SHORT).show();
	}
}
