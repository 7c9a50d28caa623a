/*
 * Button handler for the overwrite question. On yes it saves the folder as the last file location,
 * returns the pending path as FILENAME with the dialog's result code, and closes the dialog. Any
 * other button leaves the dialog open.
 */
package net.mitatia.andcad_demo;

import android.content.DialogInterface;
import android.content.Intent;

final class FileDialogOkListener implements DialogInterface.OnClickListener {
	final FileDialog dialog;

	FileDialogOkListener(final FileDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(final DialogInterface dlg, final int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Prefs.saveLastFileLocation(dialog.getBaseContext(), dialog.currentDirectory);
			final Intent i = new Intent();
			i.putExtra("FILENAME", dialog.pendingFilePath);
			dialog.setResult(dialog.resultVersion, i);
			dialog.finish();
		}
	}
}
