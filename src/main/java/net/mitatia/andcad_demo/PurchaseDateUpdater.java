/*
 * Updates the license screen. With showDate set, it formats the time returned by
 * license.policy.b() as month, day and year, in the default locale and time zone, into expireText;
 * otherwise it shows the expired dialog.
 */
package net.mitatia.andcad_demo;

import java.text.SimpleDateFormat;
import java.util.Date;

final class PurchaseDateUpdater implements Runnable
{
	final LicenseInfo license;
    final boolean showDate;

	PurchaseDateUpdater(LicenseInfo license, boolean showDate)
	{
		this.license = license;
		this.showDate = showDate;
	}

	public final void run()
	{
		if (showDate)
		{
			String expireDate = new SimpleDateFormat("MMM d, y").format(new Date(license.policy.b()));
            this.license.expireText.setText("Purchase Verification Required On: " + expireDate);
        }

        else LicenseInfo.showExpiredDialog(this.license);
    }
}
