/*
 * Shows a license status screen and starts a license check as soon as it is created. onCreate
 * builds a LicensePolicy whose data is encoded with an AES-based encoder keyed by the salt, the
 * package name and the device's ANDROID_ID, then creates the LicenseChecker. verifyPurchase shows
 * a waiting message and sends the check to LicenseResultHandler. Results reach the screen through
 * postResult, which runs PurchaseDateUpdater on the handler made in onCreate. showExpiredDialog
 * offers purchase, validate and exit through shared listeners, and onDestroy releases the checker.
 */
package net.mitatia.andcad_demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.vending.licensing.AESObfuscator;
import net.mitatia.licensing.LicensePolicy;

public class LicenseInfo extends Activity
{
    LicensePolicy policy;
    /**
     * Fixed salt passed to the AES encoder in onCreate together with the package name and device
     * id.
     */
    private static final byte[] salt = new byte[]
    {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    };
    private com.android.vending.licensing.LicenseChecker checker;
    private com.android.vending.licensing.LicenseCheckerCallback responseListener;
    private View.OnClickListener buttonListener = new LicenseButtonListener( this );
    DialogInterface.OnCancelListener cancelListener = new LicenseCancelListener( this );
    DialogInterface.OnClickListener dialogListener = new LicenseDialogListener( this );
    
    Handler handler;
    TextView expireText;
    
    /**
     * Needs expireText and checker from onCreate, so it can run only after setup; the answer goes
     * to responseListener.
     */
    final void verifyPurchase()
    {
        expireText.setText( "Verifying Purchase with Google..." );

        checker.checkAccess( responseListener );
    }
    
    // Posts the license check result to the UI thread
    static void postResult( LicenseInfo info, boolean allowed )
    {
        // The handler was created on the UI thread in onCreate, so PurchaseDateUpdater runs there
        // and can update the views.
        info.handler.post( new PurchaseDateUpdater( info, allowed ) );
    }
    
    /**
     * A single dialogListener receives all three buttons and tells them apart by the which value
     * DialogInterface passes; cancelling goes to cancelListener instead.
     */
    static void showExpiredDialog( LicenseInfo info )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( info );
        builder.setIcon( info.getResources().getDrawable( R.drawable.icon ) );
        builder.setTitle( "Expired License" );
        builder.setMessage( "You must allow your device to connect to the internet to verify your purchase with Google." );
        builder.setPositiveButton( "Purchase", info.dialogListener );
        builder.setNeutralButton( "Validate", info.dialogListener );
        builder.setNegativeButton( "Exit", info.dialogListener );
        builder.setOnCancelListener( info.cancelListener );
        builder.create().show();
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        
        super.onCreate( savedInstanceState );

        setContentView( R.layout.license_info );
        
        findViewById( R.id.btnRefresh ).setOnClickListener( buttonListener );
        findViewById( R.id.btnClose ).setOnClickListener( buttonListener );
        
        expireText = (TextView)findViewById( R.id.txtExpire );

        // Created on the UI thread, and postResult depends on that.
        handler = new Handler();
        
        // The device id makes the encoding key specific to this device as well as this package.
        String deviceId = Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID );
        
        responseListener = new LicenseResultHandler( this, (byte)0 );
        policy = new LicensePolicy(
            this,
            new AESObfuscator(
                salt, getPackageName(), deviceId ) );

        checker = new com.android.vending.licensing.LicenseChecker(
            this, policy,
            "YOUR_LICENSE_PUBLIC_KEY" ); // Your public licensing key.

        // A new check starts every time the screen is created.
        verifyPurchase();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the license checker's resources once the activity is destroyed.
        checker.onDestroy();
    }    
}
