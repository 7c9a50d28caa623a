/*
 * Sends every click on a tab button to GameActivity.selectTab, passing the clicked view's id
 * unchanged as the tab.
 */
package net.mitatia.andcad_demo;

import android.view.View;

final class ButtonClickListener implements View.OnClickListener {
	final GameActivity activity;

	ButtonClickListener(GameActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		GameActivity.selectTab(this.activity, view.getId());
	}
}
