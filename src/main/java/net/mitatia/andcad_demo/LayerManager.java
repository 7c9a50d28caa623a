/*
 * Lists drawing layers as table rows, each with edit, name, visibility and delete controls, and
 * works in one of two modes set by the SAVE_TEMPLATE intent extra. In template mode the layers
 * come from a LayerTable loaded from a config file, and saving writes that table back out through
 * serialize. Otherwise they are read from and written to the DRAWING_SETTINGS shared preferences
 * under per-index keys. onCreate picks the mode and calls loadLayers, which builds parallel view
 * lists. onClick routes taps by view id range and opens LayerEditor for adds and edits;
 * onActivityResult applies the editor's result, and new layers are appended by addLayer. A layer's
 * index is its position in every list and the offset in its view ids, so the lists and layerCount
 * must stay in step.
 */
package net.mitatia.andcad_demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class LayerManager extends Activity implements View.OnClickListener
{
    /**
     * Number of rows built so far, which is also the index the next added layer receives in every
     * list and id range.
     */
    private int layerCount;
    /**
     * True when editing the template file rather than the drawing's preference-backed layers; set
     * once in onCreate and checked by every handler.
     */
    private boolean saveTemplate;
    private TableLayout.LayoutParams tableParams;
    
    private TableRow.LayoutParams rowParams;
    /**
     * Assigned only outside template mode, so preference code runs only on paths where
     * saveTemplate is false.
     */
    private SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    
    /**
     * These lists run parallel to rows: element i of each one belongs to layer i.
     */
    private ArrayList editButtons;
    private ArrayList nameViews;
    private ArrayList visibilityButtons;
    private ArrayList deleteButtons;
    private TableLayout layerTable;
    /**
     * Created only in template mode, either from the config file or empty.
     */
    public LayerTable layerData;
    private DrawStyles colorTable;
    
    /**
     * Run by the YES button of the delete confirmation dialog; it is built once and given only
     * this activity, not the layer index.
     */
    private DialogInterface.OnClickListener deleteListener = new LayerRemoveClickListener( this );
    
    ArrayList rows;
    /**
     * Index whose delete icon was last tapped, kept in a field because the dialog's listener gets
     * no index of its own.
     */
    int layerToDelete;
    
    /**
     * Rebuilds the table from the active source, adding one row per layer in index order so a
     * row's position equals its layer number.
     */
    private void loadLayers()
    {
        boolean layerVisible;
        String layerName;
        int layerColor;
        int currentLayer;
        boolean erased;

        if( saveTemplate )
        {
            layerCount = layerData.getLayerCount();
            // -1 matches no index, so template mode never marks a layer as current.
            currentLayer = -1;
        }
        else
        {
            layerCount = prefs.getInt( "LAYER_COUNT", 0 );
            // With no stored value, layer 0 is marked as current.
            currentLayer = prefs.getInt( "LAYER_CURRENT", 0 );
        }
        
        // The lists are created only when at least one layer exists.
        if( layerCount > 0 )
        {
            editButtons = new ArrayList();
            nameViews = new ArrayList();
            visibilityButtons = new ArrayList();
            deleteButtons = new ArrayList();
            rows = new ArrayList();
                        
            for( int i = 0; i < layerCount; i++ )
            {
                if( saveTemplate )
                {
                    layerName = layerData.getLayerName( i );
                    layerColor = layerData.getLayerColor( i );
                    
                    layerVisible = layerData.isLayerVisible( i );
                    // Template layers never start hidden as erased.
                    erased = false;
                }
                else
                {
                    // Missing preference entries fall back to the name "ERROR", color index 1,
                    // visible and not erased.
                    layerName = prefs.getString( "LAYER_NAME" + i, "ERROR" );
                    layerColor = prefs.getInt( "LAYER_COLOR" + i, 1 );
                    
                    layerVisible = prefs.getBoolean( "LAYER_VISIBLE" + i, true );
                    erased = prefs.getBoolean( "LAYER_ERASE" + i, false );
                }
                
                rows.add( new TableRow( this ) );

                // Each control gets the base of its range plus the index, so layer 5 gets 1005,
                // 2005, 3005 and 4005, and onClick subtracts the base to recover 5. Each range
                // holds only indexes 0 to 999; a higher index would land in the next range.
                editButtons.add( new ImageView( this ) );
                ( (ImageView)editButtons.get( i ) ).setImageDrawable( getResources().getDrawable( R.drawable.edit ) );
                ( (ImageView)editButtons.get( i ) ).setId( 1000 + i ); // IDs for edit: 1000-1999
                ( (ImageView)editButtons.get( i ) ).setOnClickListener( this );
                
                ( (TableRow)rows.get( i ) ).addView( (ImageView)editButtons.get( i ), rowParams );
                
                nameViews.add( new TextView( this ) );
                ( (TextView)nameViews.get( i ) ).setText( layerName );
                // The " *" suffix marks the current layer; onActivityResult detects it by that
                // suffix and restores it after renaming.
                if( i == currentLayer )
                {
                    ( (TextView)nameViews.get( i ) ).append( " *" );
                }

                ( (TextView)nameViews.get( i ) ).setBackgroundDrawable( getResources().getDrawable(
                    R.drawable.textbox_disabled ) );
                ( (TextView)nameViews.get( i ) ).setId( 2000 + i ); // IDs for layer names: 2000-2999
                ( (TextView)nameViews.get( i ) ).setTextColor( colorTable.fillPaint( layerColor ).getColor() );
                ( (TextView)nameViews.get( i ) ).setOnClickListener( this );
                ( (TextView)nameViews.get( i ) ).setTextSize( 16 );
                
                ( (TableRow)rows.get( i ) ).addView( (TextView)nameViews.get( i ), rowParams );
                
                visibilityButtons.add( new ImageView( this ) );
                // The icon starts out matching the stored visibility, and onClick later flips it
                // in place.
                if( layerVisible )
                {
                    ( (ImageView)visibilityButtons.get( i ) ).setImageDrawable( getResources().getDrawable(
                        R.drawable.lay_visible_on ) );
                }
                else
                {
                    ( (ImageView)visibilityButtons.get( i ) ).setImageDrawable( getResources().getDrawable(
                        R.drawable.lay_visible_off ) );
                }
                
                ( (ImageView)visibilityButtons.get( i ) ).setId( 3000 + i ); // IDs for visibility icons: 3000-3999
                ( (ImageView)visibilityButtons.get( i ) ).setOnClickListener( this );
                
                ( (TableRow)rows.get( i ) ).addView( (ImageView)visibilityButtons.get( i ), rowParams );
                
                deleteButtons.add( new ImageView( this ) );
                ( (ImageView)deleteButtons.get( i ) ).setImageDrawable( getResources().getDrawable(
                    R.drawable.lay_delete ) );
                ( (ImageView)deleteButtons.get( i ) ).setId( 4000 + i ); // IDs for delete icons: 4000 and up
                ( (ImageView)deleteButtons.get( i ) ).setOnClickListener( this );
                
                ( (TableRow)rows.get( i ) ).addView( (ImageView)deleteButtons.get( i ), rowParams );

                // The row is added to the table even when it will be hidden next, so later rows
                // keep their positions.
                layerTable.addView( ( (TableRow)rows.get( i ) ), tableParams );
                
                // An erased layer keeps its row and index but is hidden with GONE, so the indexes
                // and ids of later layers do not shift.
                if( erased )
                {
                    ( (TableRow)rows.get( i ) ).setVisibility( View.GONE );
                }
            }
        }   
    }
    
    /**
     * Appends a row for a layer the caller has already stored, building the same four controls as
     * loadLayers at index layerCount. It always shows the visible icon and never the current-layer
     * marker.
     */
    private void addLayer( String name, int color )
    {
        rows.add( new TableRow( this ) );

        editButtons.add( new ImageView( this ) );
        ( (ImageView)editButtons.get( layerCount ) ).setImageDrawable( getResources().getDrawable( R.drawable.edit ) );
        ( (ImageView)editButtons.get( layerCount ) ).setId( 1000 + layerCount ); // IDs for edit: 1000-1999
        ( (ImageView)editButtons.get( layerCount ) ).setOnClickListener( this );
        
        ( (TableRow)rows.get( layerCount ) ).addView( (ImageView)editButtons.get( layerCount ), rowParams );
        
        nameViews.add( new TextView( this ) );
        ( (TextView)nameViews.get( layerCount ) ).setText( name );
        
        ( (TextView)nameViews.get( layerCount ) ).setBackgroundDrawable( getResources().getDrawable(
            R.drawable.textbox_disabled ) );
        ( (TextView)nameViews.get( layerCount ) ).setId( 2000 + layerCount ); // IDs for layer names: 2000-2999
        ( (TextView)nameViews.get( layerCount ) ).setTextColor( colorTable.fillPaint( color ).getColor() );
        ( (TextView)nameViews.get( layerCount ) ).setOnClickListener( this );
        ( (TextView)nameViews.get( layerCount ) ).setTextSize( 16 );
        
        ( (TableRow)rows.get( layerCount ) ).addView( (TextView)nameViews.get( layerCount ), rowParams );
        
        visibilityButtons.add( new ImageView( this ) );
        ( (ImageView)visibilityButtons.get( layerCount ) ).setImageDrawable( getResources().getDrawable(
            R.drawable.lay_visible_on ) );
        ( (ImageView)visibilityButtons.get( layerCount ) ).setId( 3000 + layerCount ); // IDs for visibility icons:
                                                                                       // 3000-3999
        ( (ImageView)visibilityButtons.get( layerCount ) ).setOnClickListener( this );
        
        ( (TableRow)rows.get( layerCount ) ).addView( (ImageView)visibilityButtons.get( layerCount ), rowParams );
        
        deleteButtons.add( new ImageView( this ) );
        ( (ImageView)deleteButtons.get( layerCount ) ).setImageDrawable( getResources().getDrawable(
            R.drawable.lay_delete ) );
        ( (ImageView)deleteButtons.get( layerCount ) ).setId( 4000 + layerCount ); // IDs for delete icons: 4000 and up
        ( (ImageView)deleteButtons.get( layerCount ) ).setOnClickListener( this );
        
        ( (TableRow)rows.get( layerCount ) ).addView( (ImageView)deleteButtons.get( layerCount ), rowParams );

        layerTable.addView( ( (TableRow)rows.get( layerCount ) ), tableParams );
        
        // Incremented only after every view above has used the old value as its index; with 3
        // layers, the new views get ids 1003 to 4003 and the count becomes 4.
        layerCount++;
    }
    
    /**
     * Applies LayerEditor's answer to request 1 only when it returns result 1 with data. A LAYERID
     * of 0 or more means an existing layer was edited, and -1, the default, means a new layer.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if( saveTemplate )
        {
            if( requestCode == 1 )
            {
                if( resultCode == 1 && data != null )
                {
                    if( data.getIntExtra( "LAYERID", -1 ) >= 0 )
                    {
                        ( (TextView)nameViews.get( data.getIntExtra( "LAYERID", 0 ) ) ).setText( data
                            .getStringExtra( "NAME" ) );
                        
                        ( (TextView)nameViews.get( data.getIntExtra( "LAYERID", 0 ) ) ).setTextColor( colorTable
                            .fillPaint( data.getIntExtra( "COLOR", 1 ) ).getColor() );
                        
                        // The stored layer's color, name, width and line type are all updated to
                        // match the new row.
                        layerData.setColorIndex( data.getIntExtra( "LAYERID", 0 ), data.getIntExtra( "COLOR", 1 ) );
                        // The old name is looked up by index before renaming, because renameLayer
                        // takes the current name rather than an index.
                        layerData.renameLayer( layerData.getLayerName( data.getIntExtra( "LAYERID", 0 ) ), data
                            .getStringExtra( "NAME" ) );
                        layerData.setLayerWidth( data.getIntExtra( "LAYERID", 0 ), data
                            .getFloatExtra( "WIDTH", 1.0f ) );
                        layerData.setLayerLineType( data.getIntExtra( "LAYERID", 0 ), data
                            .getIntExtra( "LINETYPE", 0 ) );
                    }
                    else
                    {
                        // A new template layer is stored visible in layerData first, and then
                        // addLayer gives it a row at the same index.
                        layerData.addLayer( data.getStringExtra( "NAME" ), data.getIntExtra( "COLOR", 1 ), data
                            .getFloatExtra( "WIDTH", 1.0f ), true, data.getIntExtra( "LINETYPE", 0 ) );
                        addLayer( data.getStringExtra( "NAME" ), data.getIntExtra( "COLOR", 1 ) );
                    }

                    // Called after every accepted template change, whether it was an edit or an
                    // addition.
                    LayerTable.clearPreferences( this );
                }
            }
        }
        else
        {
            if( requestCode == 1 )
            {
                if( resultCode == 1 && data != null )
                {
                    if( data.getIntExtra( "LAYERID", -1 ) >= 0 )
                    {
                        // The current-layer marker is read before setText replaces the text, so it
                        // can be appended again afterwards.
                        boolean isCurrentLayer = ( (TextView)nameViews.get( data.getIntExtra( "LAYERID", 0 ) ) )
                            .getText().toString().endsWith( " *" );
                        ( (TextView)nameViews.get( data.getIntExtra( "LAYERID", 0 ) ) ).setText( data
                            .getStringExtra( "NAME" ) );
                        if( isCurrentLayer )
                        {
                            ( (TextView)nameViews.get( data.getIntExtra( "LAYERID", 0 ) ) ).append( " *" );
                        }
                        
                        ( (TextView)nameViews.get( data.getIntExtra( "LAYERID", 0 ) ) ).setTextColor( colorTable
                            .fillPaint( data.getIntExtra( "COLOR", 1 ) ).getColor() );
                    }
                    else
                    {
                        // A new layer is stored under the next index: with layerCount 3 the keys
                        // end in 3 and LAYER_COUNT becomes 4. The commit happens before addLayer
                        // builds the row.
                        prefsEditor.putString( "LAYER_NAME" + layerCount, data.getStringExtra( "NAME" ) );
                        prefsEditor.putInt( "LAYER_COLOR" + layerCount, data.getIntExtra( "COLOR", 1 ) );
                        prefsEditor.putInt( "LAYER_LINETYPE" + layerCount, data.getIntExtra( "LINETYPE", 0 ) );
                        prefsEditor.putFloat( "LAYER_WIDTH" + layerCount, data.getFloatExtra( "WIDTH", 1.0f ) );
                        prefsEditor.putInt( "LAYER_COUNT", layerCount + 1 );
    
                        prefsEditor.commit();
    
                        addLayer( data.getStringExtra( "NAME" ), data.getIntExtra( "COLOR", 1 ) );
                    }
                }
            }
        }
        
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onClick( View v )
    {
        // Fixed buttons are matched by resource id; per-layer controls are matched by the id
        // ranges assigned in loadLayers and addLayer.
        if( v.getId() == R.id.btnAdd )
        {
            if( saveTemplate )
            {
                // Template layers are saved with saveLayers before the editor opens, both here and
                // for edits.
                layerData.saveLayers( this, true );
            }
            
            Intent i = new Intent( this, LayerEditor.class );
            // -1 is the value onActivityResult reads as a new layer.
            i.putExtra( "LAYERID", -1 );
            i.putExtra( "SAVE_TEMPLATE", saveTemplate );
            
            startActivityForResult( i, 1 );
        }
        else if( v.getId() == R.id.btnSave )
        {
            if( saveTemplate )
            {
                // Template mode saves by writing the serialized table to the config file, while
                // drawing mode records the outcome in preferences; both close with result 1.
                DxfFileIo.saveText( "Android/data/net.mitatia.andcad/layerTemplate.cfg", layerData.serialize() );
            }
            else
            {
                // Records a save action, the current layer count and status 0 for whoever reads
                // these preferences.
                prefsEditor.putInt( "LAYER_ACTION", 1 );
                prefsEditor.putInt( "LAYER_COUNT", layerCount );
                prefsEditor.putInt( "SETTING_STATUS", 0 );
                
                prefsEditor.commit();
            }
            
            setResult( 1 );
            finish();
        }
        else if( v.getId() == R.id.btnCancel )
        {
            if( !saveTemplate )
            {
                // Cancel records action -1 without touching the count, so layers added earlier in
                // this session keep the counts committed when they were added.
                prefsEditor.putInt( "LAYER_ACTION", -1 );
                prefsEditor.putInt( "SETTING_STATUS", 0 );
                
                prefsEditor.commit();
            }
            
            setResult( -1 );
            finish();
        }
        else if( v.getId() >= 1000 && v.getId() < 2000 )
        {
            // Subtracting the base gives the index, so id 1002 edits layer 2.
            int layerID = v.getId() - 1000;
            
            Intent i = new Intent( this, LayerEditor.class );
            i.putExtra( "LAYERID", layerID );
            
            // Only template mode passes the layer's current values as extras; otherwise the editor
            // receives just LAYERID.
            if( saveTemplate )
            {
                layerData.saveLayers( this, true );
                
                i.putExtra( "SAVE_TEMPLATE", true );
                i.putExtra( "NAME", layerData.getLayerName( layerID ) );
                i.putExtra( "COLOR", layerData.getLayerColor( layerID ) );
                i.putExtra( "LINETYPE", layerData.getLayerLineType( layerID ) );
                i.putExtra( "WIDTH", layerData.getLayerWidth( layerID ) );
            }
            
            startActivityForResult( i, 1 );
        }
        else if( v.getId() >= 2000 && v.getId() < 3000 )
        {
            // Tapping a name picks the current layer in drawing mode only; in template mode it
            // does nothing.
            if( !saveTemplate )
            {
                int layerID = v.getId() - 2000;
                
                // A hidden layer cannot become current. The choice is stored under CURRENT_COLOR
                // and the screen closes with the same action and result as Save.
                if( prefs.getBoolean( "LAYER_VISIBLE" + layerID, true ) )
                {
                    prefsEditor.putInt( "CURRENT_COLOR", layerID );
                    prefsEditor.putInt( "LAYER_ACTION", 1 );
                    prefsEditor.putInt( "LAYER_COUNT", layerCount );
                    prefsEditor.putInt( "SETTING_STATUS", 0 );
                    prefsEditor.commit();
                    
                    setResult( 1 );
                    finish();
                }
                else
                {
                    Toast.makeText( this, "Current layer must be visible", Toast.LENGTH_LONG ).show();
                }
            }
        }
        else if( v.getId() >= 3000 && v.getId() < 4000 )
        {
            int layerID = v.getId() - 3000;
            
            if( saveTemplate )
            {
                // Layer 0 can never be hidden in the template; other layers flip both the stored
                // flag and the icon.
                if( layerID > 0 )
                {
                    if( layerData.isLayerVisible( layerID ) )
                    {
                        layerData.setLayerVisible( layerID, false );
                        ( (ImageView)v ).setImageDrawable( getResources().getDrawable( R.drawable.lay_visible_off ) );
                    }
                    else
                    {
                        layerData.setLayerVisible( layerID, true );
                        ( (ImageView)v ).setImageDrawable( getResources().getDrawable( R.drawable.lay_visible_on ) );
                    }
                }
                else
                {
                    Toast.makeText( this, "'0' layer cannot be turned off in the template", Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                // The layer stored under CURRENT_COLOR cannot be hidden. Other layers flip their
                // preference flag and icon, and the change is committed at once.
                if( layerID != prefs.getInt( "CURRENT_COLOR", 0 ) )
                {
                    if( prefs.getBoolean( "LAYER_VISIBLE" + layerID, true ) )
                    {
                        prefsEditor.putBoolean( "LAYER_VISIBLE" + layerID, false );
                        ( (ImageView)v ).setImageDrawable( getResources().getDrawable( R.drawable.lay_visible_off ) );
                    }
                    else
                    {
                        prefsEditor.putBoolean( "LAYER_VISIBLE" + layerID, true );
                        
                        ( (ImageView)v ).setImageDrawable( getResources().getDrawable( R.drawable.lay_visible_on ) );
                    }
                    
                    prefsEditor.commit();
                }
                else
                {
                    Toast.makeText( this, "Current layer cannot be turned off", Toast.LENGTH_LONG ).show();
                }
            }
        }
        else
        {
            // Every id of 4000 or more is treated as a delete icon.
            if( v.getId() >= 4000 )
            {
                layerToDelete = v.getId() - 4000;
    
                // Layer 0 is never deleted, in either mode.
                if( layerToDelete > 0 )
                {
                    if( saveTemplate )
                    {
                        // Template deletes happen at once with no confirmation, and the row is
                        // hidden rather than removed so indexes stay aligned.
                        layerData.eraseLayer( layerToDelete );
                        ( (TableRow)rows.get( layerToDelete ) ).setVisibility( View.GONE );
                    }
                    else
                    {
                        // A drawing layer other than the current one is deleted only after
                        // confirmation. The message ends with the text of the layer's name view.
                        if( layerToDelete != prefs.getInt( "CURRENT_COLOR", 0 ) )
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder( this );
                            builder.setIcon( getResources().getDrawable( R.drawable.question ) );
                            builder.setTitle( getResources().getString( R.string.CONFIRM_LAYER_DELETE_TITLE ) );
                            builder.setMessage( getResources().getString( R.string.CONFIRM_LAYER_DELETE_MESSAGE ) +
                                ( (TextView)nameViews.get( layerToDelete ) ).getText().toString() );
                            builder.setNegativeButton( getResources().getString( R.string.NO ), null );
                            // NO has no listener and just dismisses the dialog; YES runs
                            // deleteListener.
                            builder.setPositiveButton( getResources().getString( R.string.YES ), deleteListener );
                            builder.create().show();
                        }
                        else
                        {
                            Toast
                                .makeText( this, "Current layer cannot be deleted", Toast.LENGTH_LONG )
                                .show();
                        }
                    }
                }
                else
                {
                    Toast.makeText( this, "The '0' layer cannot be deleted", Toast.LENGTH_LONG ).show();
                }
            }
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Window features have to be requested before content is added, so this call comes ahead
        // of setContentView.
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        super.onCreate( savedInstanceState );
        setContentView( R.layout.layer_manager );

        findViewById( R.id.btnCancel ).setOnClickListener( this );
        findViewById( R.id.btnAdd ).setOnClickListener( this );
        findViewById( R.id.btnSave ).setOnClickListener( this );

        colorTable = new DrawStyles();
        layerTable = (TableLayout)findViewById( R.id.tblLayers );

        // One pair of layout params is shared by every row and every cell.
        tableParams = new TableLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
        rowParams = new TableRow.LayoutParams(  LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        
        saveTemplate = getIntent().getBooleanExtra( "SAVE_TEMPLATE", false );
        if( saveTemplate )
        {
            layerData = DxfFileIo.loadLayers( "Android/data/net.mitatia.andcad/layerTemplate.cfg" );
            // If the template cannot be loaded, editing starts from an empty LayerTable.
            if( layerData == null )
            {
                layerData = new LayerTable();
            }
            
            layerData.simpleMode = false;
        }
        else
        {
            prefs = getSharedPreferences( "DRAWING_SETTINGS", Context.MODE_PRIVATE );
            prefsEditor = prefs.edit();
        }

        // Runs last because it needs the mode, colorTable, layerTable and both layout params set
        // above.
        loadLayers();
    }
    
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        boolean rVal;

        // In drawing mode, Back closes with result -1 like Cancel but stores only the status, not
        // an action. Template mode uses the default Back handling.
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            if( !saveTemplate )
            {
                prefsEditor.putInt( "SETTING_STATUS", 0 );
                prefsEditor.commit();

                setResult( -1 );
                finish();
                rVal = true;
            }
            else
            {
                rVal = super.onKeyDown( keyCode, event );
            }
        }
        else
        {
            rVal = super.onKeyDown( keyCode, event );
        }

        return rVal;
    }
}
