/*
 * Handles the licensing dialog's buttons. Positive opens the store page built from the app's
 * package name and then finishes LicenseInfo; neutral runs verifyPurchase again and returns
 * without finishing; any other button finishes it.
 */
package net.mitatia.andcad_demo;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class LicenseDialogListener implements DialogInterface.OnClickListener
{
	final LicenseInfo license;

	LicenseDialogListener(LicenseInfo licenseInfo)
	{
		this.license = licenseInfo;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
        {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + license.getPackageName()));
            license.startActivity(i);
        }

        else if (which == DialogInterface.BUTTON_NEUTRAL)
        {
            this.license.verifyPurchase();
            return;
        }

        license.finish();
	}
}
