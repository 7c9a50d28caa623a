/*
 * Lets the user choose a layer-set style and returns it as the result code: 1 for simple, 2 for
 * empty and 3 for custom, with Back also returning 1. The edit button opens LayerManager in
 * template mode without closing this screen, and the three help buttons replace the text in the
 * help view.
 */
package net.mitatia.andcad_demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class LayerSetDialog extends Activity implements View.OnClickListener
{
    /**
     * Looked up in onCreate; the help buttons rely on it being set.
     */
    private TextView helpText;
    
    @Override
    public void onClick( View v )
    {
        if( v.getId() == R.id.btnSimple )
        {
            setResult( 1 );
            finish();
        }
        else if( v.getId() == R.id.btnEmpty )
        {
            setResult( 2 );
            finish();
        }
        else if( v.getId() == R.id.btnCustom )
        {
            setResult( 3 );
            finish();
        }
        else if( v.getId() == R.id.btnEdit )
        {
            // Started without asking for a result, so this dialog stays open underneath, and
            // SAVE_TEMPLATE makes LayerManager edit the template file.
            Intent i = new Intent( this, LayerManager.class );
            i.putExtra( "EDIT", true );
            i.putExtra( "SAVE_TEMPLATE", true );
            startActivity( i );
        }

        else if( v.getId() == R.id.btnHelpSimple )
        {
            helpText.setText( "Provides a simple color wheel allowing you to draw in different colors. " +
            		"You do not have the ability to change the visibility, line widths, or naming of layers if you use this option." );
        }
        else if( v.getId() == R.id.btnHelpEmpty )
        {
            helpText.setText( "Creates a default white layer '0' and allows you to customize the layers to your needs. " +
            		"Provides visibility, line width, and naming capabilities. This option will be most familiar to CAD users." );
        }
        else if( v.getId() == R.id.btnHelpCustom )
        {
            helpText.setText( "All the options from the empty set, but creates a set of default layers based on a template you can change with the edit button. " +
            		"By default, the custom set starts with only a '0' layer." );
        }
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Must come before setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        
        super.onCreate( savedInstanceState );
        setContentView( R.layout.layer_set_dialog );
        
        findViewById( R.id.btnSimple ).setOnClickListener( this );
        findViewById( R.id.btnEmpty ).setOnClickListener( this );
        findViewById( R.id.btnCustom ).setOnClickListener( this );
        findViewById( R.id.btnEdit ).setOnClickListener( this );

        findViewById( R.id.btnHelpSimple ).setOnClickListener( this );
        findViewById( R.id.btnHelpEmpty ).setOnClickListener( this );
        findViewById( R.id.btnHelpCustom ).setOnClickListener( this );        
        
        helpText = (TextView)findViewById( R.id.txtHelp );
    }
    
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        boolean rVal;

        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            // Back counts as choosing the simple set rather than as cancelling.
            setResult( 1 );
            finish();
            
            rVal = true;
        }
        else
        {
            rVal = super.onKeyDown( keyCode, event );
        }

        return rVal;
    }
}
