// Stand-in for Google's licensing library (com.android.vending.licensing), whose checker always refuses.
package com.android.vending.licensing;

// Nothing is stored, so nothing is obfuscated
public class AESObfuscator
{
    public AESObfuscator( byte[] salt, String packageName, String deviceId )
    {
    }
}
