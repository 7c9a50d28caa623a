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
			float f = event.getX();
			int j = -1;
			int l = v.getId();
			if (l == R.id.lblLayer) {
				f += activity.statusLabel.getWidth();
			}
			//find which of the 8 buttons lies under the touch point
			int i = 0;
			for (l = 0; l < 8; l++) {
				if ((f >= i) && (f <= i + activity.toolButtons[l].getWidth())) {
					j = l;
					break;
				}
				i += activity.toolButtons[l].getWidth();
			}
			if ((j >= 0) && (j < 8))
            	GameActivity.selectTab(activity, j);
		}
		return false;
	}
}
