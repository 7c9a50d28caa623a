/*
 * Activity that shows one of three layouts, chosen by the LAYOUT_ID extra: a text editor with a
 * height field, a notes editor, or a color wheel (the default). onCreate reads the extras,
 * inflates the layout and wires the buttons. onClick checks the editors' input and returns it with
 * result code 1, while onTouchEvent turns a released touch on the wheel into a color index. The
 * IS_SIMPLE and IS_PREF extras pick where that index goes: a CURRENT_COLOR entry in the
 * DRAWING_SETTINGS preferences, the background color saved through Prefs, or a COLOR_INDEX extra
 * in a result with code 100.
 */
package net.mitatia.andcad_demo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import net.mitatia.math.Geometry;

/**
 * The <code>ToolSettings</code> class shows the text and note editors and the color wheel,
 * chosen by the {@link Intent} extra <code>LAYOUT_ID</code>.
 */
public class ToolSettings extends Activity implements View.OnClickListener
{
    /**
     * The layout resource read from LAYOUT_ID; onClick and onTouchEvent compare against it to
     * decide which behaviour applies.
     */
    private int layoutId;
    /**
     * Only set for the color wheel layout, where isSimple takes precedence over isPreference in
     * every touch branch.
     */
    private boolean isSimple, isPreference;
    /**
     * Opened in onCreate for every layout, but written only by the simple color wheel path.
     */
    private SharedPreferences drawingSettings;

    /** 
    * Handles the OK and Cancel buttons; OK validates the input and returns it as the result.
    *
    * @param view   The clicked view.
    */
    @Override
    public void onClick(final View view)
    {
        if (view.getId() == R.id.btnOK)
        {
            // The btnOK listener is registered only for non-wheel layouts, so this branch always
            // has a txtString field to read.
            String tmpString = ((EditText)findViewById(R.id.txtString))
                .getText().toString();
            // Stays null whenever validation fails; a null intent means the activity stays open
            // after the toast.
            Intent intent = null;
            if (tmpString.length() > 0)
            {
                // Kept at 0 for the notes layout, so notes results always carry a TEXT_HEIGHT of
                // 0.
                float tmpSize = 0f;
                if (layoutId == R.layout.andtext)
                {
                    EditText tmpText = (EditText)findViewById(R.id.txtSize);
                    // An empty size field is refused before parsing is tried.
                    if (tmpText.getText().toString().length() > 0)
                    {
                        try
                        {
                            tmpSize = Float.parseFloat(tmpText.getText().toString());
                        }
                        catch (NumberFormatException ex)
                        {
                            // no number, as a lone point: tmpSize stays 0 and is refused below
                        }
                        // Parse failures leave tmpSize at 0, so they are rejected here as well.
                        // For example, "0.5" and "abc" are both refused, while "12" passes.
                        if (tmpSize < 1f)
                        {
                            Toast.makeText(ToolSettings.this,
                                "Text Size must be 1.0 or greater.", 3000).show();
                        }
                        else
                        {
                            intent = new Intent();
                            // The element id is handed back unchanged, so the caller can tell
                            // which element was edited; it is -1 when the launcher sent none.
                            intent.putExtra("ELEMENT_ID",
                                    getIntent().getIntExtra("ELEMENT_ID", -1));
                        }
                    }
                    else
                    {
                        Toast.makeText(ToolSettings.this,
                            "Text Size must contain a value.", 3000).show();
                    }
                }
                else
                {
                    // For the notes layout, only a non-blank text is needed.
                    intent = new Intent();
                    intent.putExtra("ELEMENT_ID",
                            getIntent().getIntExtra("ELEMENT_ID", -1));
                }

                if (intent != null)
                {
                    intent.putExtra("TEXT_HEIGHT", tmpSize);
                    intent.putExtra("TEXT_STRING", tmpString);
                }
            }
            else
            {
                Toast.makeText(ToolSettings.this,
                    "Text area cannot be blank.", 3000).show();
            }
            if (intent != null)
            {
                // Result code 1 is returned only on this path; Cancel and Back finish without
                // setting a result.
                setResult(1, intent);
                finish();
            }
        }
        else if (view.getId() == R.id.btnCancel)
        {
            // Closes the editor or wheel without setting a result.
            finish();
        }
    }

    /** 
    * Initializes & inflates the correct <i>tool setting</i> layout, based on the supplied
    * {@link Intent} extra <code>LAYOUT_ID</code>.
    *
    * @param savedInstanceState Saved instance state.
    */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // Must come before the layout is inflated below, since window features have to be
        // requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // With no LAYOUT_ID, the color wheel is shown.
        layoutId = getIntent().getIntExtra("LAYOUT_ID", R.layout.color_wheel);
        setContentView(layoutId);

        // The wheel has no OK button to wire; a colour is picked by touch, and Cancel is the only
        // listener needed.
        if (layoutId == R.layout.color_wheel)
        {
            // The defaults make a wheel opened without these extras behave as the simple picker.
            isSimple = getIntent().getBooleanExtra("IS_SIMPLE", true);
            isPreference = getIntent().getBooleanExtra("IS_PREF", false);
            findViewById(R.id.btnCancel).setOnClickListener(this);
        }
        else
        {
            findViewById(R.id.btnOK).setOnClickListener(this);
            findViewById(R.id.btnCancel).setOnClickListener(this);
        }

        drawingSettings = getSharedPreferences("DRAWING_SETTINGS",
                android.content.Context.MODE_PRIVATE);
        // Pre-fills the text editor from the incoming extras.
        if (layoutId == R.layout.andtext)
        {
            findViewById(R.id.btnCancel).setOnClickListener(this);
            EditText tmpText = (EditText) findViewById(R.id.txtSize);
            EditText tmpString = (EditText) findViewById(R.id.txtString);
            String textString = getIntent().getStringExtra("TEXT_STRING");
            // Without a TEXT_HEIGHT extra, the field shows the last text size from Prefs, which is
            // 20 when none was saved.
            tmpText.setText(String.valueOf(getIntent().getFloatExtra(
                    "TEXT_HEIGHT", Prefs.getLastTextSize(this))));
            if (textString != null)
            {
                tmpString.setText(textString);
            }
        }
        else if (layoutId == R.layout.notes)
        {
            findViewById(R.id.btnCancel).setOnClickListener(this);
            EditText tmpText = (EditText) findViewById(R.id.txtString);
            String textString = getIntent().getStringExtra("TEXT_STRING");
            if (textString != null)
            {
                tmpText.setText(textString);
            }
        }
    }

    /**
    * <code>onKeyDown</code> is trapped to handle what happens when the user presses the back key.
    *
    * @param   keyCode          Key code to capture.
    * @param   event            <code>KeyEvent</code> instance.
    * @return                   <b>true</b> if key event is handled, else <b>false</b>.
    */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // Every key except Back falls through to the base class, and its result is returned.
        boolean result = true;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Back closes the activity without a result, like Cancel.
                finish();
                break;

            default: result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
    * Picks a color from the color wheel when the touch is released.
    *
    * @param e Motion event data.
    * @return boolean always true.
    */
    @Override
    public boolean onTouchEvent(final MotionEvent e)
    {
        // Touches on the editor layouts are consumed but otherwise ignored.
        if (layoutId == R.layout.color_wheel)
        {
            // The colour is chosen on release, so a single tap picks exactly once.
            if (e.getAction() == MotionEvent.ACTION_UP)
            {
                ImageView colorView = (ImageView) findViewById(R.id.imgColors);
                // The view's width is used as the wheel's diameter. Centre and radii below are all
                // derived from it: with a width of 400, the centre is at (200,200), the inner
                // circle has radius 100 and the outer ring radius 200.
                int diameter = colorView.getWidth();
                int[] viewCoords = new int[2];
                colorView.getLocationInWindow(viewCoords);
                // The touch is shifted by the view's window position so that it is measured from
                // the image's top-left corner.
                float eventX = e.getX() - viewCoords[0];
                float eventY = e.getY() - viewCoords[1];
                Intent exitIntent = new Intent();
                SharedPreferences.Editor editor = drawingSettings.edit();
                // Only touches within a quarter of the diameter of the centre fall in the inner
                // three-sector circle.
                if ( Geometry.distance(eventX, eventY, 0.5f * diameter,
                        0.5f * diameter) <= 0.25f * diameter )
                {
                    // Inner circle: the color is chosen by the angle sector
                    float angle = Geometry.angleDegrees(0.5f * diameter, 0.5f * diameter, eventX, eventY);

                    // The sectors map angles strictly between 30 and 150 to index 1, angles from
                    // 150 up to 270 to index 0, and every other angle to index 2. The same mapping
                    // is repeated in the two branches below.
                    if (isSimple)
                    {
                        if (angle > 30f && angle < 150f)
                            editor.putInt("CURRENT_COLOR", 1);
                        else if (angle >= 150f && angle < 270f)
                            editor.putInt("CURRENT_COLOR", 0);
                        else
                            editor.putInt("CURRENT_COLOR", 2);
                    }
                    else
                    {
                        if (isPreference)
                        {
                            if (angle > 30f && angle < 150f)
                                Prefs.saveBackgroundColor(this, 1);
                            else if (angle >= 150f && angle < 270f)
                                Prefs.saveBackgroundColor(this, 0);
                            else
                                Prefs.saveBackgroundColor(this, 2);
                        }
                        else
                        {
                            if (angle > 30f && angle < 150f)
                            {
                                exitIntent.putExtra("COLOR_INDEX", 1);
                            }
                            else if (angle >= 150f && angle < 270f)
                            {
                                exitIntent.putExtra("COLOR_INDEX", 0);
                            }
                            else
                            {
                                exitIntent.putExtra("COLOR_INDEX", 2);
                            }
                        }
                    }
                }
                // Not on the inner circle... Outer ring has some more choices...
                else if ( Geometry.distance(eventX, eventY, 0.5f * diameter,
                        0.5f * diameter) <= 0.5f * diameter )
                {
                    float angle = Geometry.angleDegrees(0.5f * diameter, 0.5f * diameter, eventX, eventY);

                    if (isSimple)
                    {
                        // Each 30-degree slice of the ring gets its own index, offset by 4. For
                        // example, an angle of 95 gives floor(3.17) + 4 = 7.
                        editor.putInt("CURRENT_COLOR",
                                (int) (Math.floor(angle / 30f) + 4));
                    }
                    else
                    {
                        if (isPreference)
                        {
                            Prefs.saveBackgroundColor(this,
                                    (int) (Math.floor(angle / 30f) + 4));
                        }
                        else
                        {
                            exitIntent.putExtra("COLOR_INDEX", (int) (Math.floor(
                                    angle / 30f) + 4));
                        }
                    }
                }
                // Outside the wheel: fall back to a fixed color
                else
                {
                    // A release outside the wheel still picks a colour: index 1 for the simple and
                    // result paths, but 0 for the background preference.
                    if (isSimple)
                    {
                        editor.putInt("CURRENT_COLOR", 1);
                    }
                    else
                    {
                        if (isPreference)
                        {
                            Prefs.saveBackgroundColor(this, 0);
                        }
                        else
                        {
                            exitIntent.putExtra("COLOR_INDEX", 1);
                        }
                    }
                }

                // Only the simple path commits the editor; in the other paths the editor is
                // unused.
                if (isSimple)
                {
                    editor.putInt("SETTING_STATUS", 0);
                    editor.commit();
                }
                // Result 100 is sent on every wheel release, but only the non-simple,
                // non-preference path fills COLOR_INDEX in the intent.
                setResult(100, exitIntent);
                finish();
            }
        }
        // Returns true for every touch on every layout.
        return true;
    }
}
