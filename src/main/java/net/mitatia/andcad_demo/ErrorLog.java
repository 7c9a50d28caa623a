/*
 * Shows a stored stack trace, read from the STACKTRACE entry of the private ERROR_LOGGER
 * preferences, along with the device maker, model and Android release. The LAYOUT_ID extra picks
 * the screen: the default error_log screen wires its Cancel, Preview and Send buttons to one
 * shared ErrorLogButtonListener, while error_log_preview prints the joined text and wires only
 * Close to that listener.
 */
package net.mitatia.andcad_demo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * This Activity retrieves any exceptions that may have occurred during execution of the application, then submits them for evaluation
 */
public class ErrorLog extends Activity {
    private int layoutId;
    String stackTrace;
    String manufacturer;
    String model;
    String androidVersion;
    /**
     * One listener instance, built with this activity, serves every button on both screens.
     */
    View.OnClickListener clickListener = new ErrorLogButtonListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        SharedPreferences settings = getSharedPreferences("ERROR_LOGGER", MODE_PRIVATE);
        // An empty string is the default when no trace has been stored, so the preview then shows
        // only the device line.
        stackTrace = settings.getString("STACKTRACE", "");
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        androidVersion = Build.VERSION.RELEASE;

        // Get layout id
        layoutId = getIntent().getIntExtra("LAYOUT_ID", R.layout.error_log);
        setContentView(layoutId);

        // A layout id other than these two still has its content set, but no button gets a
        // listener.
        if (layoutId == R.layout.error_log) {
            View btnCancel = findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(clickListener);
            View btnPreview = findViewById(R.id.btnPreview);
            btnPreview.setOnClickListener(clickListener);
            View btnSend = findViewById(R.id.btnSend);
            btnSend.setOnClickListener(clickListener);
        } else if (layoutId == R.layout.error_log_preview) {
            TextView txtPreview = findViewById(R.id.txtPreview);
            txtPreview.setText(manufacturer + " - " + model + " - " + androidVersion + "\n\n" + stackTrace);
            View btnClose = findViewById(R.id.btnClose);
            btnClose.setOnClickListener(clickListener);
        }
    }
}
