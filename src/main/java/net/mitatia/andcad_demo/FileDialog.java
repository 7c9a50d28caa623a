/*
 * Lets the user browse folders under external storage and pick or name a file whose extension fits
 * the mode the caller asked for. onCreate reads LAYOUT_ID and LAYOUT_VERSION, sets fileExtension
 * and the starting currentDirectory for that mode, then calls populateFileList, which rebuilds the
 * list with a back row, folder rows and matching file rows. Folder and file rows pass clicks to
 * FileDialogNavListener and FileDialogItemListener. In save mode the Save button runs onClick,
 * which adds the extension and either returns FILENAME with LAYOUT_VERSION as the result code or
 * asks before overwriting through FileDialogOkListener.
 */
package net.mitatia.andcad_demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import net.mitatia.math.Measures;

/**
 * This Activity displays a dialog that allows the user to choose a file or directory
 */
public class FileDialog extends Activity implements View.OnClickListener {
    private EditText filenameEdit;
    private TextView directoryView;
    int layoutId;
    /**
     * The LAYOUT_VERSION code that selects the mode; on a direct save it is also handed back
     * unchanged as the result code.
     */
    int resultVersion;
    /**
     * Path relative to the external storage root. Child names are joined to it by plain
     * concatenation, so it must end with a separator. A length of 1 or less counts as the top,
     * where no back row is shown.
     */
    String currentDirectory;
    /**
     * Full path of a save that would replace a listed name, kept while the overwrite dialog is
     * open.
     */
    String pendingFilePath;
    /**
     * Names from the last listing of currentDirectory; fileExists checks against these, so it
     * reflects the list on screen rather than a fresh disk read.
     */
    private String[] fileNames;
    /**
     * One or more extensions separated by spaces. File names are lowercased before matching, so
     * entries here only match when written in lower case.
     */
    private String fileExtension;
    DialogInterface.OnClickListener overwriteListener = new FileDialogOkListener(this);
    private View.OnClickListener directoryClickListener = new FileDialogNavListener(this);
    private View.OnClickListener fileClickListener = new FileDialogItemListener(this);

    /**
     * Clears and rebuilds every row from disk on each call and refreshes fileNames, so it can be
     * called again after currentDirectory changes.
     */
    final void populateFileList() {
        directoryView.setText(currentDirectory);
        LinearLayout fileList = (LinearLayout) findViewById(R.id.tblFiles);
        fileList.removeAllViews();
        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the name fill the rest of the row after the icon.
        LinearLayout.LayoutParams childParamsMatch = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        File sdCard = Environment.getExternalStorageDirectory();
        // When external storage cannot be written, only a message row is shown and fileNames keeps
        // whatever the previous listing left in it.
        if (sdCard.canWrite()) {
            File fileDirectory = new File(sdCard, currentDirectory);
            fileNames = fileDirectory.list();
            if (currentDirectory.length() > 1) {
                LinearLayout newRow = new LinearLayout(this);
                newRow.setOrientation(LinearLayout.HORIZONTAL);
                newRow.setLayoutParams(parentParams);
                // Add Back arrow icon
                ImageView imgFolder = new ImageView(this);
                imgFolder.setImageDrawable(getResources().getDrawable(R.drawable.icon_back));
                newRow.addView(imgFolder, childParams);
                TextView txtFolder = new TextView(this);
                txtFolder.setText("..");
                txtFolder.setBackgroundDrawable(getResources().getDrawable(R.drawable.textbox_disabled));
                txtFolder.setTextColor(Color.WHITE);
                txtFolder.setOnClickListener(directoryClickListener);
                newRow.addView(txtFolder, childParamsMatch);
                fileList.addView(newRow);
            }
            // A null listing (missing or unreadable folder) and an empty folder both end in the
            // same message row, placed after the back row if one was added.
            if (fileNames != null && fileNames.length > 0) {
                Measures.sortStrings(fileNames);
                int i, l = fileNames.length;
                // Two passes over the same names put all folders before all files.
                for (i = 0; i < l; i++) {
                    File testDir = new File(sdCard, currentDirectory + fileNames[i]);
                    if (testDir.isDirectory()) {
                        LinearLayout newRow = new LinearLayout(this);
                        newRow.setOrientation(LinearLayout.HORIZONTAL);
                        newRow.setLayoutParams(parentParams);
                        // Add folder icon
                        ImageView imgFolder = new ImageView(this);
                        imgFolder.setImageDrawable(getResources().getDrawable(R.drawable.icon_folder));
                        newRow.addView(imgFolder, childParams);
                        TextView txtFolder = new TextView(this);
                        txtFolder.setText(fileNames[i]);
                        txtFolder.setBackgroundDrawable(getResources().getDrawable(R.drawable.textbox_disabled));
                        txtFolder.setTextColor(Color.WHITE);
                        txtFolder.setOnClickListener(directoryClickListener);
                        newRow.addView(txtFolder, childParamsMatch);
                        fileList.addView(newRow);
                    }
                }
                for (i = 0; i < l; i++) {
                    File testFile = new File(sdCard, currentDirectory + fileNames[i]);
                    if (!testFile.isDirectory()) {
                        // The text after the last dot, lowercased, must appear as a whole word in
                        // the space-padded extension list. For a.PNG with list png jpg, the test
                        // is whether " png jpg " contains " png ", which it does. A name without a
                        // dot uses the whole name, since lastIndexOf gives -1 and the start
                        // becomes 0.
                        if ((" " + fileExtension + " ").contains(" " + fileNames[i].toLowerCase().subSequence(fileNames[i].lastIndexOf(".") + 1, fileNames[i].length()) + " ")) {
                            LinearLayout newRow = new LinearLayout(this);
                            newRow.setOrientation(LinearLayout.HORIZONTAL);
                            newRow.setLayoutParams(parentParams);
                            // Add file icon
                            ImageView imgFile = new ImageView(this);
                            imgFile.setImageDrawable(getResources().getDrawable(R.drawable.icon_file));
                            newRow.addView(imgFile, childParams);
                            TextView txtFile = new TextView(this);
                            txtFile.setText(fileNames[i]);
                            txtFile.setBackgroundDrawable(getResources().getDrawable(R.drawable.textbox_disabled));
                            txtFile.setTextColor(Color.WHITE);
                            txtFile.setOnClickListener(fileClickListener);
                            newRow.addView(txtFile, childParamsMatch);
                            fileList.addView(newRow);
                        }
                    }
                }
            } else {
                TextView txtFolder = new TextView(this);
                txtFolder.setText("No available files.");
                txtFolder.setBackgroundDrawable(getResources().getDrawable(R.drawable.textbox_disabled));
                txtFolder.setTextColor(Color.WHITE);
                fileList.addView(txtFolder, parentParams);
            }
        } else {
            TextView txtFolder = new TextView(this);
            txtFolder.setText("File system inaccessible.");
            txtFolder.setBackgroundDrawable(getResources().getDrawable(R.drawable.textbox_disabled));
            txtFolder.setTextColor(Color.WHITE);
            fileList.addView(txtFolder, parentParams);
        }
    }

    /**
     * Case-insensitive exact match against the current listing, folders included; for example
     * Plan.DXF matches a listed plan.dxf. Returns false when the listing is null or empty.
     */
    private boolean fileExists(String filePath) {
        boolean result = false;
        if (fileNames != null && fileNames.length > 0) {
            int j = fileNames.length;
            for (int i = 0; i < j; i++) {
                if (filePath.compareToIgnoreCase(fileNames[i]) == 0) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Only the Save button is handled here, and it is wired only in the save layout.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSave) {
            String filePath = filenameEdit.getText().toString();
            // For dxf or png the chosen extension is added when missing, so plan becomes plan.dxf;
            // every other mode uses the CURRENT_EXTENSION string resource instead.
            if (fileExtension.compareToIgnoreCase("dxf") == 0 || fileExtension.compareToIgnoreCase("png") == 0) {
                if (!filePath.endsWith(fileExtension)) {
                    filePath += "." + fileExtension;
                }
            } else {
                if (!filePath.endsWith(getResources().getString(R.string.CURRENT_EXTENSION))) {
                    filePath += "." + getResources().getString(R.string.CURRENT_EXTENSION);
                }
            }
            // Only the bare name is checked, because every entry in fileNames comes from
            // currentDirectory.
            if (!fileExists(filePath)) {
                // Store current directory
                Prefs.saveLastFileLocation(v.getContext(), currentDirectory);
                Intent outBundle = new Intent();
                outBundle.putExtra("FILENAME", currentDirectory + filePath);
                // Using resultVersion as the result code lets the caller tell which save mode
                // produced FILENAME.
                setResult(resultVersion, outBundle);
                finish();
            } else {
                // The full path is kept for after the dialog closes, while the dialog message
                // shows only the bare name.
                pendingFilePath = currentDirectory + filePath;
                AlertDialog.Builder overwriteDialog = new AlertDialog.Builder(v.getContext());
                overwriteDialog.setIcon(getResources().getDrawable(R.drawable.question));
                overwriteDialog.setTitle(getResources().getString(R.string.OVERWRITE_TITLE));
                overwriteDialog.setMessage(filePath + " " + getResources().getString(R.string.OVERWRITE_MESSAGE));
                overwriteDialog.setNegativeButton(getResources().getString(R.string.NO), overwriteListener);
                overwriteDialog.setPositiveButton(getResources().getString(R.string.YES), overwriteListener);
                AlertDialog dialog = overwriteDialog.create();
                dialog.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate and setContentView, so the window is
        // set up without the status bar.
        if (Prefs.isFullScreen(this)) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);

        // Get layout id
        layoutId = getIntent().getIntExtra("LAYOUT_ID", R.layout.menu_open);
        // Modes by code: 2, 3 and 5 save with the current extension, dxf or png; 0, 1 and 4 open
        // with FILE_EXTENSION, dxf or IMAGE_EXTENSION. A code that does not belong to its layout
        // leaves fileExtension and currentDirectory null before populateFileList reads them.
        resultVersion = getIntent().getIntExtra("LAYOUT_VERSION", 0);
        setContentView(layoutId);
        // Looked up for both layouts because populateFileList writes the folder path into it.
        directoryView = (TextView)findViewById(R.id.txtDirectory);
        if (layoutId == R.layout.menu_save) {
            filenameEdit = (EditText)findViewById(R.id.txtFilename);
            if (resultVersion == 2) {
                fileExtension = getResources().getString(R.string.CURRENT_EXTENSION);
                // For every save code, the box is prefilled with Measures.baseName of the FILENAME
                // extra.
                filenameEdit.setText(Measures.baseName(getIntent().getStringExtra("FILENAME")));
            } else if (resultVersion == 3) {
                fileExtension = "dxf";
                filenameEdit.setText(Measures.baseName(getIntent().getStringExtra("FILENAME")));
            } else if (resultVersion == 5) {
                fileExtension = "png";
                filenameEdit.setText(Measures.baseName(getIntent().getStringExtra("FILENAME")));
            }
            setTitle(getResources().getString(R.string.WINDOW_TITLE_SAVE_FILE));
            currentDirectory = Prefs.getLastFileLocation(this);
            View btnSave = findViewById(R.id.btnSave);
            btnSave.setOnClickListener(this);
        } else if (layoutId == R.layout.menu_open) {
            if (resultVersion == 0) {
                setTitle(getResources().getString(R.string.WINDOW_TITLE_OPEN_FILE));
                fileExtension = getResources().getString(R.string.FILE_EXTENSION);
                currentDirectory = Prefs.getLastFileLocation(this);
            } else if (resultVersion == 1) {
                setTitle(getResources().getString(R.string.WINDOW_TITLE_OPEN_FILE));
                fileExtension = "dxf";
                currentDirectory = Prefs.getLastFileLocation(this);
            } else if (resultVersion == 4) {
                setTitle(getResources().getString(R.string.WINDOW_TITLE_IMPORT_IMAGE));
                fileExtension = getResources().getString(R.string.IMAGE_EXTENSION);
                // Image import starts from its own stored location, separate from the one used for
                // drawing files.
                currentDirectory = Prefs.getLastImageLocation(this);
            }
        }
        // Runs last, after the mode fields it reads have been set.
        populateFileList();
    }
}
