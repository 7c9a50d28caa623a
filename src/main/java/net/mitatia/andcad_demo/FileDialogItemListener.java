/*
 * Handles a tap on a file name in FileDialog, and acts according to the layout the dialog shows.
 * In save mode it remembers the folder and stores the chosen path as pending. It then shows a
 * yes/no overwrite question whose buttons both go to the dialog's overwriteListener. In open mode
 * it remembers the folder under a key picked by the result code. It then returns the full path as
 * the FILENAME extra with that code and closes the dialog.
 */
package net.mitatia.andcad_demo;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

final class FileDialogItemListener implements View.OnClickListener {
	final FileDialog dialog;

	FileDialogItemListener(final FileDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(final View v) {
		if (dialog.layoutId == R.layout.menu_save) {
			Prefs.saveLastFileLocation(v.getContext(), dialog.currentDirectory);
			final String fname = ((TextView) v).getText().toString();
			// currentDirectory ends with a slash, as FileDialogNavListener builds it, so plain
			// joining gives a full path.
			dialog.pendingFilePath = dialog.currentDirectory + fname;
			final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
			builder.setIcon(dialog.getResources().getDrawable(R.drawable.question));
			builder.setTitle(dialog.getResources().getString(R.string.OVERWRITE_TITLE));
			builder.setMessage(fname + " " + dialog.getResources().getString(R.string.OVERWRITE_MESSAGE));
			builder.setNegativeButton(dialog.getResources().getString(R.string.NO), dialog.overwriteListener);
			builder.setPositiveButton(dialog.getResources().getString(R.string.YES), dialog.overwriteListener);
			final AlertDialog alert = builder.create();
			alert.show();
		} else if (dialog.layoutId == R.layout.menu_open) {
			// Result codes 0 and 1 store the folder as the last file location and 4 as the last
			// image location; any other code stores no folder.
			if ((dialog.resultVersion == 0) || (dialog.resultVersion == 1))
				Prefs.saveLastFileLocation(v.getContext(), dialog.currentDirectory);
			else if (dialog.resultVersion == 4)
				Prefs.saveLastImageLocation(v.getContext(), dialog.currentDirectory);
			dialog.pendingFilePath = dialog.currentDirectory + ((TextView) v).getText().toString();
			final Intent i = new Intent();
			i.putExtra("FILENAME", dialog.pendingFilePath);
			dialog.setResult(dialog.resultVersion, i);
			dialog.finish();
		}
	}
}
