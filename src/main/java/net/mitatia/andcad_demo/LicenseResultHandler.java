/*
 * Forwards licensing results to LicenseInfo.postResult: a() and c() post true and b() posts false.
 * Each result is dropped once LicenseInfo is finishing.
 */
package net.mitatia.andcad_demo;

final class LicenseResultHandler implements com.android.vending.licensing.LicenseCheckerCallback
{
	final LicenseInfo license;

	private LicenseResultHandler(LicenseInfo license)
	{
		this.license = license;
	}

	LicenseResultHandler(LicenseInfo license, byte b)
	{
		this(license);
	}

	public final void a()
	{
		if (!this.license.isFinishing())
        {
            LicenseInfo.postResult(license, true);
        }
	}

	public final void b()
	{
		if (!this.license.isFinishing())
        {
            LicenseInfo.postResult(license, false);
        }
	}

	public final void c()
	{
		if (!this.license.isFinishing())
        {
            LicenseInfo.postResult(license, true);
        }
	}
}
