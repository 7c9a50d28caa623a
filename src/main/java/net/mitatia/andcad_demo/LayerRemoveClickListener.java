/*
 * On the dialog's positive button, stores action code 99 under LAYER_ACTION plus the pending layer
 * index, commits it and hides that layer's table row. The layer itself is not touched here, and
 * any other button does nothing.
 */
package net.mitatia.andcad_demo;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TableRow;

final class LayerRemoveClickListener implements DialogInterface.OnClickListener
{
	final LayerManager manager;

	LayerRemoveClickListener(LayerManager manager)
	{
		this.manager = manager;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			manager.prefsEditor.putInt("LAYER_ACTION" + manager.layerToDelete, 99);
			manager.prefsEditor.commit();
			((TableRow)manager.rows.get(manager.layerToDelete)).setVisibility(View.GONE);
		}
	}
}
