/*
 * Edits one layer's name, line width, line type and colour. The layer is either a stored one, read
 * from DRAWING_SETTINGS preferences under keys suffixed with its LAYERID, or a template passed in
 * through intent extras when SAVE_TEMPLATE is set. onCreate fills the form. Tapping the colour
 * swatch starts ToolSettings with the colour wheel under request code 100, and onActivityResult
 * shows the colour index that comes back. Save checks the name and width, writes preferences only
 * for a real layer outside template mode, and returns the values with result code 1.
 */
package net.mitatia.andcad_demo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

/**
 * This Activity presents a simple settings screen for editing a user layer
 */
public class LayerEditor extends Activity implements View.OnClickListener {
    private EditText nameEdit;
    private EditText widthEdit;
    private Spinner lineTypeSpinner;
    private ImageView colorView;
    private SharedPreferences prefs;
    /**
     * A palette index, not an ARGB value; colorPalette turns it into the paint colour shown on
     * colorView.
     */
    private int selectedColor;
    private DrawStyles colorPalette;
    /**
     * Suffix for this layer's preference keys, and the one index skipped in the unique-name check.
     */
    private int layerId;
    private boolean saveTemplate;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                // Color picker wheel
                if (resultCode == 100) {
                    // The picker reports success with result code 100; any other code, including a
                    // cancelled picker, leaves the colour unchanged.
                    selectedColor = data.getIntExtra("COLOR_INDEX", 1);
                    colorView.setBackgroundColor(colorPalette.fillPaint(selectedColor).getColor());
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCancel) {
            finish();
        } else if (v.getId() == R.id.btnSave) {
            int i;
            boolean nameOk = true;
            // Names are stored as LAYER_NAME0 up to LAYER_NAME(count-1). With no stored layers,
            // any name is accepted, even a blank one.
            int layerCount = prefs.getInt("LAYER_COUNT", 0);
            String layerName = nameEdit.getText().toString();
            // Check for unique name and allow for no layers yet
            if (layerCount > 0) {
                nameOk = false;
                if (layerName.length() == 0) {
                    Toast.makeText(this, "Layer names cannot be blank.", 3000).show();
                } else {
                    boolean nameUsed = false;
                    // Case-insensitive comparison against every other layer: renaming layer 1 to
                    // walls fails if layer 0 is named Walls, while keeping layer 1's own name
                    // passes.
                    for (i = 0; i < layerCount; i++) {
                        if (i != layerId) {
                            if (layerName.toLowerCase().compareTo(prefs.getString("LAYER_NAME" + i, "WTF").toLowerCase()) == 0) {
                                nameUsed = true;
                                Toast.makeText(this, "Layer names must be unique.", 3000).show();
                                break;
                            }
                        }
                    }
                    if (nameUsed == false) {
                        nameOk = true;
                    }
                }
            }
            if (nameOk) {
                boolean widthOk = true;
                // Make sure layer stays required minimum width
                if (widthEdit.getText().toString().length() > 0) {
                    float width = 0;
                    try {
                        width = Float.parseFloat(widthEdit.getText().toString());
                    } catch (NumberFormatException ex) {
                        // no number, as a lone point: width stays 0 and is refused below
                    }
                    // The minimum is inclusive: 0.5 passes, while 0.25 or an unparsable entry
                    // fails.
                    if (width < 0.5) {
                        widthOk = false;
                        Toast.makeText(this, "Line Thickness must be 0.5 or greater.", 3000).show();
                    }
                } else {
                    widthOk = false;
                    Toast.makeText(this, "Line Thickness value cannot be blank.", 3000).show();
                }
                if (widthOk) {
                    // Save layer settings to preferences for this id
                    if (layerId >= 0 && !saveTemplate) {
                        SharedPreferences.Editor e = prefs.edit();
                        e.putString("LAYER_NAME" + layerId, nameEdit.getText().toString());
                        e.putFloat("LAYER_WIDTH" + layerId, Float.parseFloat(widthEdit.getText().toString()));
                        e.putInt("LAYER_LINETYPE" + layerId, lineTypeSpinner.getSelectedItemPosition());
                        e.putInt("LAYER_COLOR" + layerId, selectedColor);
                        e.commit();
                    }
                    Intent outBundle = new Intent();
                    outBundle.putExtra("NAME", nameEdit.getText().toString());
                    outBundle.putExtra("WIDTH", Float.parseFloat(widthEdit.getText().toString()));
                    outBundle.putExtra("LINETYPE", lineTypeSpinner.getSelectedItemPosition());
                    outBundle.putExtra("COLOR", selectedColor);
                    // LAYERID goes back unchanged, -1 included, so the caller can tell which layer
                    // the values belong to.
                    outBundle.putExtra("LAYERID", layerId);
                    setResult(1, outBundle);
                    finish();
                }
            }
        } else if (v.getId() == R.id.imgColor) {
            // Show color picker menu
            Intent picker = new Intent(this, ToolSettings.class);
            // Request code 100 ties this launch to the matching case in onActivityResult.
            picker.putExtra("LAYOUT_ID", R.layout.color_wheel);
            picker.putExtra("IS_SIMPLE", false);
            startActivityForResult(picker, 100);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layer_editor);
        // Check to see if we are saving a template or changing an actual layer
        saveTemplate = getIntent().getBooleanExtra("SAVE_TEMPLATE", false);
        layerId = getIntent().getIntExtra("LAYERID", -1); // If -1, we are not changing a layer
        colorPalette = new DrawStyles();
        // Load layer settings from preferences for this id
        prefs = getSharedPreferences("DRAWING_SETTINGS", MODE_PRIVATE);
        lineTypeSpinner = (Spinner)findViewById(R.id.cmbLineType);
        // The spinner position is stored as the line type, so the order of the LineTypes array
        // defines the saved values.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.LineTypes, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lineTypeSpinner.setAdapter(adapter);
        nameEdit = (EditText)findViewById(R.id.txtName);
        widthEdit = (EditText)findViewById(R.id.txtWidth);
        colorView = (ImageView)findViewById(R.id.imgColor);
        colorView.setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);
        // Populate the screen with data
        int selectedLineType;
        String layerName;
        float layerWidth;
        // Template mode takes its values from the extras, defaulting to line type 0, width 1 and
        // colour index 1; the same defaults apply when preferences lack this layer's keys.
        if (saveTemplate) {
            // We may be saving a template or creating a new one
            selectedLineType = getIntent().getIntExtra("LINETYPE", 0);
            layerName = getIntent().getStringExtra("NAME");
            if (layerName == null) {
                layerName = "";
            }
            layerWidth = getIntent().getFloatExtra("WIDTH", 1);
            selectedColor = getIntent().getIntExtra("COLOR", 1);
        } else {
            selectedLineType = prefs.getInt("LAYER_LINETYPE" + layerId, 0);
            layerName = prefs.getString("LAYER_NAME" + layerId, "");
            layerWidth = prefs.getFloat("LAYER_WIDTH" + layerId, 1);
            selectedColor = prefs.getInt("LAYER_COLOR" + layerId, 1);
        }
        lineTypeSpinner.setSelection(selectedLineType);
        nameEdit.setText(layerName);
        widthEdit.setText(String.valueOf(layerWidth));
        colorView.setBackgroundColor(colorPalette.fillPaint(selectedColor).getColor());
        // The first layer and the image layers keep their names
        if (layerId == 0 || layerName.compareToIgnoreCase("IMAGE") == 0 || layerName.compareToIgnoreCase("CAMERA IMAGE") == 0) {
            nameEdit.setEnabled(false);
            nameEdit.setFocusable(false);
            widthEdit.requestFocus();
        }
    }
}
