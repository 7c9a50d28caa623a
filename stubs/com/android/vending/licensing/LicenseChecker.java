// Stand-in for Google's licensing library (com.android.vending.licensing): always refuses.
package com.android.vending.licensing;

import android.content.Context;

import net.mitatia.licensing.LicensePolicy;

// No licence server, key check or network: every check is refused
public class LicenseChecker
{
    public LicenseChecker( Context context, LicensePolicy policy, String publicKey )
    {
    }

    public void checkAccess( LicenseCheckerCallback callback )
    {
        callback.b();
    }

    public void onDestroy()
    {
    }
}
