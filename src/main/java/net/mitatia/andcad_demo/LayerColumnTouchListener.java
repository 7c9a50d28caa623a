/*
 * Turns a touch-down, when touches are enabled, into a tab choice by matching its x against the
 * running widths of the eight tool buttons. It always returns false, so the touch is never
 * consumed.
 */
package net.mitatia.andcad_demo;

import android.view.MotionEvent;
import android.view.View;

final class LayerColumnTouchListener implements View.OnTouchListener
{
	final GameActivity activity;

	LayerColumnTouchListener(GameActivity activity)
	{
		this.activity = activity;
	}

	public final boolean onTouch(View v, MotionEvent event)
	{
		if (activity.touchEnabled && event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			int tab = -1;
			if (v.getId() == R.id.lblLayer) {
				x += activity.statusLabel.getWidth();
			}
			//find which of the 8 buttons lies under the touch point
			int left = 0;
			for (int button = 0; button < 8; button++) {
				// Edges are inclusive and checked left to right, so with buttons 60 wide, x = 60
				// picks button 0 and x = 130 picks button 2. An x past all eight leaves tab at -1
				// and nothing is selected.
				if ((x >= left) && (x <= left + activity.toolButtons[button].getWidth())) {
					tab = button;
					break;
				}
				left += activity.toolButtons[button].getWidth();
			}
			if ((tab >= 0) && (tab < 8))
            	GameActivity.selectTab(activity, tab);
		}
		return false;
	}
}
