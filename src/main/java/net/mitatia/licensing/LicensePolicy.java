package net.mitatia.licensing;

import android.content.Context;

import com.android.vending.licensing.AESObfuscator;

// Keeps the date on which the purchase must be verified; nothing here grants access
public class LicensePolicy
{
    private long verifyOn = System.currentTimeMillis();

    public LicensePolicy( Context context, AESObfuscator obfuscator )
    {
    }

    // Date (ms) on which the purchase must be verified
    public long b()
    {
        return verifyOn;
    }

    // A new check starts: the purchase must be verified now
    public void c()
    {
        verifyOn = System.currentTimeMillis();
    }
}
