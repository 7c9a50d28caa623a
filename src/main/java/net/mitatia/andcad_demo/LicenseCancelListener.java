/*
 * Finishes the LicenseInfo screen whenever its dialog is cancelled instead of answered with a
 * button.
 */
package net.mitatia.andcad_demo;

import android.content.DialogInterface;

final class LicenseCancelListener implements DialogInterface.OnCancelListener
{
	final LicenseInfo license;

	LicenseCancelListener(LicenseInfo licenseInfo)
	{
		this.license = licenseInfo;
	}

	public final void onCancel(DialogInterface dialog)
	{
		license.finish();
	}
}
