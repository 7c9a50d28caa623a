// Stand-in for Google's licensing library (com.android.vending.licensing), whose checker always refuses.
package com.android.vending.licensing;

// Answer of a licence check; b() is the refusal
public interface LicenseCheckerCallback
{
    void a();

    void b();

    void c();
}
