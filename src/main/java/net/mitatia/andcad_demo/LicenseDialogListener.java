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
		if (which == -1)
        {
			Intent i = new Intent("android.intent.action.VIEW", Uri.parse("http://market.android.com/details?id=" + license.getPackageName()));
            license.startActivity(i);
        }

        else if (which == -3)
        {
            this.license.verifyPurchase();
            return;
        }

        license.finish();
	}
}
