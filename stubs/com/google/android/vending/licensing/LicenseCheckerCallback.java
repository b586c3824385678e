// Stand-in for the Google Play License Verification Library, which no registry here serves: the
// callback that a licence check answers through, with a reason code.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback
{
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int reason);
}
