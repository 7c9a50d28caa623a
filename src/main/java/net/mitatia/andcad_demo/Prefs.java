package net.mitatia.andcad_demo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.view.WindowManager;

/**
 * The <code>Prefs</code> class extends {@link PreferenceActivity} and, while also directly launched
 * from within the app, provides a graphical method of setting user prefs.
 */
public class Prefs extends PreferenceActivity
{
    // MAIN SETTINGS
    private static final String SETTING_STARTUP_TIP         = "STARTUP_TIP";
    private static final String SETTING_FULL_SCREEN         = "FULL_SCREEN";
    private static final String SETTING_BACK_UNDO           = "BACK_UNDO";
    private static final String SETTING_SEARCH_ZOOM         = "SEARCH_ZOOM";
    private static final String SETTING_VOLUME_ZOOM         = "VOLUME_ZOOM";

    // DRAWING SETTINGS
    private static final String SETTING_BACKGROUND_COLOR    = "BACKGROUND_COLOR";
    private static final String SETTING_DEFAULT_LAYER_SET   = "DEFAULT_LAYER_SET";
    private static final String SETTING_DRAWING_POINT_OFFSET_X = "DRAWING_POINT_OFFSET_X";
    private static final String SETTING_DRAWING_POINT_OFFSET_Y = "DRAWING_POINT_OFFSET_Y";
    private static final String SETTING_DISPLAY_00ICON      = "DISPLAY_00ICON";
    private static final String SETTING_POINT_SIZE          = "POINT_SIZE";

    // DIMENSION SETTINGS
    private static final String SETTING_UNITS               = "UNITS";
    private static final String SETTING_PRECISION           = "PRECISION";
    private static final String SETTING_DIM_TEXT            = "DIM_TEXT";
    private static final String SETTING_DIM_SCALE_TEXT      = "DIM_SCALE_TEXT";
    private static final String SETTING_HIDE_DIMENSION_LEADERS = "HIDE_DIMENSION_LEADERS";
    private static final String SETTING_DIM_POINT           = "DIM_POINT";

    // APPLICATION INFO
    private static final String LAST_STARTUP_TIP            = "LAST_STARTUP_TIP";
    private static final String LAST_FILE_LOCATION          = "LAST_FILE_LOCATION";
    private static final String LAST_IMAGE_LOCATION         = "LAST_IMAGE_LOCATION";
    private static final String LAST_TEXT_SIZE              = "LAST_TEXT_SIZE";
    private static final String LAST_POLYGON_SIDES          = "LAST_POLYGON_SIDES";
    private static final String ORIENTATION_PORTRAIT        = "ORIENTATION_PORTRAIT";
    private static final String RECOVERY_FILE_AVAILABLE     = "RECOVERY_FILE_AVAILABLE";

    // PROGRAM SETTINGS
    ListPreference precisionPreference;
    private Preference.OnPreferenceChangeListener unitsChangeListener =
        new PrecisionListener(this);
    
    /**
    * The startup tip number.
    *
    * @param context  Context to get Shared Preferences
    * @param num      Tip number that was just displayed
    */
    public static void saveLastStartupTip(final Context context, final int num)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(LAST_STARTUP_TIP, num);
        editor.commit();
    }

    /**
    * The last file location.
    *
    * @param context    Context to get Shared Preferences
    * @param location   File location to save
    */
    public static void saveLastFileLocation(final Context context, final String location)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LAST_FILE_LOCATION, location);
        editor.commit();
    }

    /**
    * Are we in portrait mode?
    *
    * @param context    Context to get Shared Preferences
    * @param state      Orientation
    */
    public static void saveOrientationPortrait(final Context context, final boolean state)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ORIENTATION_PORTRAIT, state);
        editor.commit();
    }

    /**
    * Display a Startup Tip?
    *
    * @param context    Context to get Shared Preferences
    * @return           True = display startup tip
    */
    public static boolean getStartupTip(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SETTING_STARTUP_TIP, true);
    }


    /**
    * Disable the startup tips.
    *
    * @param context    Context to get Shared Preferences
    */
    public static void disableStartupTip(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SETTING_STARTUP_TIP, false);
        editor.commit();
    }

    /**
    * The number of polygon sides.
    *
    * @param context    Context to get Shared Preferences
    * @param num        Side count
    */
    public static void saveLastPolygonSides(final Context context, final int num)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(LAST_POLYGON_SIDES, num);
        editor.commit();
    }

    /**
    * Save the last image location.
    *
    * @param context    Context to get Shared Preferences
    * @param location   Image location to save
    */
    public static void saveLastImageLocation(final Context context, final String location)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LAST_IMAGE_LOCATION, location);
        editor.commit();
    }

    /**
    * Save the state of the recovery file.
    *
    * @param context    Context to get Shared Preferences
    * @param state      True if a recovery file is available, false if not
    */
    public static void saveRecoveryFileAvailable(final Context context, final boolean state)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(RECOVERY_FILE_AVAILABLE, state);
        editor.commit();
    }

    /**
    * Startup tip number.
    *
    * @param context    Context to get Shared Preferences
    * @return           Tip number from last run of the application
    */
    public static int getLastStartupTip(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(LAST_STARTUP_TIP, 0);
    }

    /**
    * Background color flag.
    *
    * @param context    Context to get Shared Preferences
    * @param color      Color table index
    */
    public static void saveBackgroundColor(final Context context, final int color)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SETTING_BACKGROUND_COLOR, color);
        editor.commit();
    }

    /**
    * Toggles the <b>Back</b> key to act as an undo command.
    *
    * @param context    Context to get Shared Preferences
    * @return           True: Use Back key to undo
    */
    public static boolean isBackUndo(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SETTING_BACK_UNDO, false);
    }

    /**
    * Toggles search zoom behavior.
    *
    * @param context Context to get Shared Preferences
    * @return       True if the search key zooms
    */
    public static boolean isSearchZoom(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SETTING_SEARCH_ZOOM, false);
    }

    /**
    * Toggles whether or not the volume controls control the screen zoom.
    *
    * @param context Context to get Shared Preferences
    * @return       True if the volume keys zoom
    */
    public static boolean isVolumeZoom(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SETTING_VOLUME_ZOOM, false);
    }

    /** 
    * Returns the default layer set.
    *
    * @param context Context to get Shared Preferences
    * @return       Default layer set index
    */
    public static int getDefaultLayerSet(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(prefs.getString(SETTING_DEFAULT_LAYER_SET, "0"));
    }

    /** 
    * Returns the drawing units.
    *
    * @param context Context to get Shared Preferences
    * @return       Drawing units
    */
    public static int getUnits(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(prefs.getString(SETTING_UNITS, "0"));
    }

    /** 
    * Returns the drawing precision.
    *
    * @param context Context to get Shared Preferences
    * @return       Drawing precision
    */
    public static int getPrecision(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(prefs.getString(SETTING_PRECISION, "2"));
    }

    /** 
    * Returns the dimension text height.
    *
    * @param context Context to get Shared Preferences
    * @return       Dimension text height
    */
    public static float getDimText(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        float dimText;
        try
        {
            dimText = Float.parseFloat(prefs.getString(SETTING_DIM_TEXT, "20.0"));
        }
        catch(Exception e)
        {
            dimText = Float.parseFloat("20.0");
        }
        return dimText;
    }

    /** 
    * Returns the dimension point size.
    *
    * @param context Context to get Shared Preferences
    * @return       Dimension point size
    */
    public static float getDimPoint(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        float dimPointSize;
        try
        {
            dimPointSize = Float.parseFloat(prefs.getString(SETTING_DIM_POINT, "4.0"));
        }
        catch(Exception e)
        {
            dimPointSize = Float.parseFloat("4.0");
        }
        return dimPointSize;
    }

    /**
    * Initialize the <code>Prefs</code> {@link android.app.Activity}.
    *
    * @param state Saved instance state.
    */
    @Override
    protected void onCreate(final Bundle state)
    {
        if (isFullScreen(this))
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(state);
        // finish() hands the result back before onStop runs
        setResult(1);

        PreferenceScreen preferenceScreen =
            getPreferenceManager().createPreferenceScreen(this);

        // APPLICATION GROUP
        PreferenceCategory applicationSettings = new PreferenceCategory(this);
        applicationSettings.setTitle(R.string.SETTING_GROUP_APPLICATION_TITLE);
        preferenceScreen.addPreference(applicationSettings);

            // Startup Tip
            CheckBoxPreference startupTip = new CheckBoxPreference(this);
            startupTip.setKey(SETTING_STARTUP_TIP);
            startupTip.setTitle(R.string.SETTING_STARTUP_TIP_TITLE);
            startupTip.setSummary(R.string.SETTING_STARTUP_TIP_DESC);
            startupTip.setDefaultValue(true);
            startupTip.setChecked(getStartupTip(this));
            applicationSettings.addPreference(startupTip);

            // Full Screen Mode
            CheckBoxPreference fullScreen = new CheckBoxPreference(this);
            fullScreen.setKey(SETTING_FULL_SCREEN);
            fullScreen.setTitle(R.string.SETTING_FULL_SCREEN_TITLE);
            fullScreen.setSummary(R.string.SETTING_FULL_SCREEN_DESC);
            fullScreen.setDefaultValue(false);
            fullScreen.setChecked(isFullScreen(this));
            applicationSettings.addPreference(fullScreen);

            // Use the Back key for Undo
            CheckBoxPreference backUndo = new CheckBoxPreference(this);
            backUndo.setKey(SETTING_BACK_UNDO);
            backUndo.setTitle(R.string.SETTING_BACK_UNDO_TITLE);
            backUndo.setSummary(R.string.SETTING_BACK_UNDO_DESC);
            backUndo.setDefaultValue(false);
            backUndo.setChecked(isBackUndo(this));
            applicationSettings.addPreference(backUndo);

            // Search zoom
            CheckBoxPreference searchZoom = new CheckBoxPreference(this);
            searchZoom.setKey(SETTING_SEARCH_ZOOM);
            searchZoom.setTitle(R.string.SETTING_SEARCH_ZOOM_TITLE);
            searchZoom.setSummary(R.string.SETTING_SEARCH_ZOOM_DESC);
            searchZoom.setDefaultValue(false);
            searchZoom.setChecked(isSearchZoom(this));
            applicationSettings.addPreference(searchZoom);

            // Volume controls Zoom
            CheckBoxPreference volumeZoom = new CheckBoxPreference(this);
            volumeZoom.setKey(SETTING_VOLUME_ZOOM);
            volumeZoom.setTitle(R.string.SETTING_VOLUME_ZOOM_TITLE);
            volumeZoom.setSummary(R.string.SETTING_VOLUME_ZOOM_DESC);
            volumeZoom.setDefaultValue(false);
            volumeZoom.setChecked(isVolumeZoom(this));
            applicationSettings.addPreference(volumeZoom);


        // DRAWING GROUP *********************************************************
        PreferenceCategory drawingSettings = new PreferenceCategory(this);
        drawingSettings.setTitle(R.string.SETTING_GROUP_DRAWING_SETTINGS_TITLE);
        preferenceScreen.addPreference(drawingSettings);

            // Background Color
            Preference backgroundColor = new Preference(this);
            backgroundColor.setKey(SETTING_BACKGROUND_COLOR);
            backgroundColor.setTitle(R.string.SETTING_BACKGROUND_COLOR_TITLE);
            backgroundColor.setSummary(R.string.SETTING_BACKGROUND_COLOR_DESC);
            backgroundColor.setDefaultValue(0);
            Intent colorIntent = new Intent(this, ToolSettings.class);
            colorIntent.putExtra("LAYOUT_ID", R.layout.color_wheel);
            colorIntent.putExtra("IS_SIMPLE", false);
            colorIntent.putExtra("IS_PREF", true);
            backgroundColor.setIntent(colorIntent);
            drawingSettings.addPreference(backgroundColor);

            // Default Layer Set
            ListPreference layerSet = new ListPreference(this);
            layerSet.setKey(SETTING_DEFAULT_LAYER_SET);
            layerSet.setTitle(R.string.SETTING_DEFAULT_LAYER_SET_TITLE);
            layerSet.setSummary(R.string.SETTING_DEFAULT_LAYER_SET_DESC);
            layerSet.setDefaultValue("0");
            layerSet.setEntries(R.array.LayerSets);
            layerSet.setEntryValues(R.array.LayerSetValues);
            layerSet.setValueIndex(getDefaultLayerSet(this));
            layerSet.setDialogTitle(R.string.SETTING_DEFAULT_LAYER_SET_TITLE);
            drawingSettings.addPreference(layerSet);

            // Drawing Point Offset
            float[] pointOffset = getDrawingPointOffset(this);

            // X
            EditTextPreference drawingPointX = new EditTextPreference(this);
            drawingPointX.setKey(SETTING_DRAWING_POINT_OFFSET_X);
            drawingPointX.setTitle(R.string.SETTING_DRAWING_POINT_OFFSET_X_TITLE);
            drawingPointX.setSummary(R.string.SETTING_DRAWING_POINT_OFFSET_X_DESC);
            drawingPointX.setDefaultValue("0");
            drawingPointX.setText(String.valueOf(pointOffset[0]));
            drawingPointX.setDialogTitle(R.string.SETTING_DRAWING_POINT_OFFSET_X_TITLE);
            drawingSettings.addPreference(drawingPointX);

            // Y
            EditTextPreference drawingPointY = new EditTextPreference(this);
            drawingPointY.setKey(SETTING_DRAWING_POINT_OFFSET_Y);
            drawingPointY.setTitle(R.string.SETTING_DRAWING_POINT_OFFSET_Y_TITLE);
            drawingPointY.setSummary(R.string.SETTING_DRAWING_POINT_OFFSET_Y_DESC);
            drawingPointY.setDefaultValue("0");
            drawingPointY.setText(String.valueOf(pointOffset[1]));
            drawingPointY.setDialogTitle(R.string.SETTING_DRAWING_POINT_OFFSET_Y_TITLE);
            drawingSettings.addPreference(drawingPointY);

            // Display 0,0 Icon
            CheckBoxPreference display00Icon = new CheckBoxPreference(this);
            display00Icon.setKey(SETTING_DISPLAY_00ICON);
            display00Icon.setTitle(R.string.SETTING_DISPLAY_00ICON_TITLE);
            display00Icon.setSummary(R.string.SETTING_DISPLAY_00ICON_DESC);
            display00Icon.setDefaultValue(false);
            display00Icon.setChecked(isDisplay00Icon(this));
            drawingSettings.addPreference(display00Icon);

            // Point Size
            EditTextPreference pointSize = new EditTextPreference(this);
            pointSize.setKey(SETTING_POINT_SIZE);
            pointSize.setTitle(R.string.SETTING_POINT_SIZE_TITLE);
            pointSize.setSummary(R.string.SETTING_POINT_SIZE_DESC);
            pointSize.setDefaultValue("2");
            pointSize.setText(String.valueOf(getPointSize(this)));
            pointSize.setDialogTitle(R.string.SETTING_POINT_SIZE_TITLE);
            drawingSettings.addPreference(pointSize);

        // DIMENSION SETTINGS *****************************************************
        PreferenceScreen dimensionScreen =
            getPreferenceManager().createPreferenceScreen(this);
        dimensionScreen.setTitle(R.string.SETTING_DIMENSION_TITLE);
        dimensionScreen.setSummary(R.string.SETTING_DIMENSION_DESC);
        drawingSettings.addPreference(dimensionScreen);

            // Units
            ListPreference units = new ListPreference(this);
            units.setKey(SETTING_UNITS);
            units.setTitle(R.string.SETTING_UNITS_TITLE);
            units.setSummary(R.string.SETTING_UNITS_DESC);
            units.setDefaultValue("0");
            units.setEntries(R.array.Units);
            units.setEntryValues(R.array.UnitsValues);
            units.setValueIndex(getUnits(this));
            units.setDialogTitle(R.string.SETTING_UNITS_TITLE);
            units.setOnPreferenceChangeListener(unitsChangeListener);
            dimensionScreen.addPreference(units);

            // Precision
            precisionPreference = new ListPreference(this);
            precisionPreference.setKey(SETTING_PRECISION);
            precisionPreference.setTitle(R.string.SETTING_PRECISION_TITLE);
            precisionPreference.setSummary(R.string.SETTING_PRECISION_DESC);
            precisionPreference.setDefaultValue("2");
            if (getUnits(this) == 0)
            {
                precisionPreference.setEntries(R.array.Precision_Decimal);
            }
            else
            {
                precisionPreference.setEntries(R.array.Precision_Fractional);
            }
            precisionPreference.setEntryValues(R.array.PrecisionValues);
            precisionPreference.setValueIndex(getPrecision(this));
            precisionPreference.setDialogTitle(R.string.SETTING_PRECISION_TITLE);
            dimensionScreen.addPreference(precisionPreference);

            // Dimension Text Height
            EditTextPreference dimensionText = new EditTextPreference(this);
            dimensionText.setKey(SETTING_DIM_TEXT);
            dimensionText.setTitle(R.string.SETTING_DIM_TEXT_TITLE);
            dimensionText.setSummary(R.string.SETTING_DIM_TEXT_DESC);
            dimensionText.setDefaultValue("20.0");
            dimensionText.setText(""+getDimText(this));
            dimensionText.setDialogTitle(R.string.SETTING_DIM_TEXT_TITLE);
            dimensionScreen.addPreference(dimensionText);

            // Dimension Scale Text
            CheckBoxPreference dimensionScale = new CheckBoxPreference(this);
            dimensionScale.setKey(SETTING_DIM_SCALE_TEXT);
            dimensionScale.setTitle(R.string.SETTING_DIM_SCALE_TEXT_TITLE);
            dimensionScale.setSummary(R.string.SETTING_DIM_SCALE_TEXT_DESC);
            dimensionScale.setDefaultValue(true);
            dimensionScale.setChecked(isDimScaleText(this));
            dimensionScreen.addPreference(dimensionScale);

            // Hide Dimension Leaders
            CheckBoxPreference hideLeaders = new CheckBoxPreference(this);
            hideLeaders.setKey(SETTING_HIDE_DIMENSION_LEADERS);
            hideLeaders.setTitle(R.string.SETTING_HIDE_DIMENSION_LEADERS_TITLE);
            hideLeaders.setSummary(R.string.SETTING_HIDE_DIMENSION_LEADERS_DESC);
            hideLeaders.setDefaultValue(false);
            hideLeaders.setChecked(isHideDimensionLeaders(this));
            dimensionScreen.addPreference(hideLeaders);

            // Dimension Point Size
            EditTextPreference dimensionPoint = new EditTextPreference(this);
            dimensionPoint.setKey(SETTING_DIM_POINT);
            dimensionPoint.setTitle(R.string.SETTING_DIM_POINT_TITLE);
            dimensionPoint.setSummary(R.string.SETTING_DIM_POINT_DESC);
            dimensionPoint.setDefaultValue("4.0");
            dimensionPoint.setText(""+getDimPoint(this));
            dimensionPoint.setDialogTitle(R.string.SETTING_DIM_POINT_TITLE);
            dimensionScreen.addPreference(dimensionPoint);

        setPreferenceScreen(preferenceScreen);
    }
    
    /**
    * Editing details.
    *
    * @param   context    Context to get Shared Preferences
    * @return       Point offset X & Y
    */
    public static float[] getDrawingPointOffset(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        float drawingPointX, drawingPointY;
        try
        {
            drawingPointX = Float.parseFloat(prefs.getString(SETTING_DRAWING_POINT_OFFSET_X, "0"));
            drawingPointY = Float.parseFloat(prefs.getString(SETTING_DRAWING_POINT_OFFSET_Y, "0"));
        }
        catch(Exception e)
        {
            drawingPointX = Integer.parseInt("0");
            drawingPointY = Integer.parseInt("0");
        }
        float[] drawingPoint = {drawingPointX, drawingPointY};
        return drawingPoint;
    }

    /** 
    * Returns the prefs flag for displaying the 0,0 icon.
    *
    * @param   context    Context to get Shared Preferences
    * @return   True to set display 0,0 offset icon (default = False)
    */
    public static boolean isDisplay00Icon(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SETTING_DISPLAY_00ICON, false);
    }

    /** 
    * Returns the prefs flag for the scaling dimension text.
    *
    * @param   context    Context to get Shared Preferences
    * @return  True to scale dimension text
    */
    public static boolean isDimScaleText(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SETTING_DIM_SCALE_TEXT, true);
    }

    /** 
    * Returns the prefs flag whether to hide dimension leaders.
    *
    * @param   context    Context to get Shared Preferences
    * @return  True to hide dimension leaders
    */
    public static boolean isHideDimensionLeaders(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SETTING_HIDE_DIMENSION_LEADERS, false);
    }

    /** 
    * Returns the entity point size.
    *
    * @param   context    Context to get Shared Preferences
    * @return  Point size
    */
    public static float getPointSize(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        float pointSize;
        try
        {
            pointSize = Float.parseFloat(prefs.getString(SETTING_POINT_SIZE, "2"));
        }
        catch(Exception e)
        {
            pointSize = Float.parseFloat("2");
        }
        return pointSize;
    }

    /**
    * Returns the background color flag.
    *
    * @param context    Context to get Shared Preferences
    * @return           Color table index
    */
    public static int getBackgroundColor(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(SETTING_BACKGROUND_COLOR, 0);
    }

    /**
    * Returns the last file location.
    *
    * @param context    Context to get Shared Preferences
    * @return           File location
    */
    public static String getLastFileLocation(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(LAST_FILE_LOCATION, "/");
    }

    /**
    * Returns the last image location.
    *
    * @param context    Context to get Shared Preferences
    * @return           Image location
    */
    public static String getLastImageLocation(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(LAST_IMAGE_LOCATION, "DCIM/Camera/");
    }

    /**
    * Returns last text size.
    *
    * @param context    Context to get Shared Preferences
    * @return           Entity text height
    */
    public static float getLastTextSize(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getFloat(LAST_TEXT_SIZE, 20f);
    }

    /**
    * Returns last polygon sides.
    *
    * @param context    Context to get Shared Preferences
    * @return       Number of polygon sides
    */
    public static int getLastPolygonSides(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(LAST_POLYGON_SIDES, 5);
    }

    /**
    * Portrait mode on screen rotate.
    *
    * @param context    Context to get Shared Preferences
    * @return       True if the orientation is portrait
    */
    public static boolean isOrientationPortrait(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(ORIENTATION_PORTRAIT, true);
    }

    /**
    * Recovery file flag.
    *
    * @param context    Context to get Shared Preferences
    * @return           True if a recovery file is available, false if not
    */
    public static boolean isRecoveryFileAvailable(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(RECOVERY_FILE_AVAILABLE, false);
    }

    /**
    * Full screen mode hides the top bar.
    *
    * @param context    Context to get Shared Preferences
    * @return           True for full screen mode
    */
    public static boolean isFullScreen(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SETTING_FULL_SCREEN, false);
    }

    /**
    * Sets result code 1 when the activity stops.
    */
    @Override
    protected void onStop()
    {
        setResult(1);
        super.onStop();
    }
}
