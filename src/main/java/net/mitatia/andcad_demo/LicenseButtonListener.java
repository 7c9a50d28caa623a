/*
 * Handles the license screen's buttons: close finishes LicenseInfo, refresh calls policy.c() and
 * then verifyPurchase, and other ids are ignored.
 */
package net.mitatia.andcad_demo;

import android.view.View;

final class LicenseButtonListener implements View.OnClickListener
{
	final LicenseInfo license;

	LicenseButtonListener(LicenseInfo license)
	{
		this.license = license;
	}

	public final void onClick(View v) {
		if (v.getId() == R.id.btnClose)
        {
			license.finish();
		}

		else if (v.getId() == R.id.btnRefresh)
        {
			license.policy.c();
			this.license.verifyPurchase();
		}
	}
}
