/*
 * Handles taps on folder entries in FileDialog, changing currentDirectory and then reloading the
 * list. ".." climbs one level, and any other name is appended along with a trailing slash.
 */
package net.mitatia.andcad_demo;

import android.view.View;
import android.widget.TextView;

final class FileDialogNavListener implements View.OnClickListener {
	final FileDialog dialog;

	FileDialogNavListener(final FileDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(final View v) {
		final TextView tv = (TextView) v;
		if (tv.getText().toString().compareToIgnoreCase("..") == 0) {
			// True when the only slash is the last character, as in "/", and the result is then
			// the root.
			if (dialog.currentDirectory.indexOf("/") == dialog.currentDirectory.length() - 1) {
				dialog.currentDirectory = "/";
			} else {
				final String[] dirs = dialog.currentDirectory.split("/");
				// split drops trailing empty strings, so "/mnt/sdcard/" gives ["", "mnt",
				// "sdcard"], stopIndex 2, and the rebuilt path "/mnt/". For "/mnt/", stopIndex 1
				// rebuilds "/".
				final int stopIndex = ((dirs[dirs.length - 1].length() > 0) ? dirs.length - 1 : dirs.length - 2);
				if (stopIndex > 0) {
					final StringBuilder dirsBuffer = new StringBuilder();
					for (int cnt = 0; cnt < stopIndex; cnt++) {
						dirsBuffer.append(dirs[cnt]).append("/");
					}
					dialog.currentDirectory = dirsBuffer.toString();
				} else
					dialog.currentDirectory = "/";
			}
		} else
			dialog.currentDirectory += tv.getText().toString() + "/";
		dialog.populateFileList();
	}
}
