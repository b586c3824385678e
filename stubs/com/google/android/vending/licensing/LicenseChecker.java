// Stand-in for the Google Play License Verification Library's checker and its licensing server,
// which no registry here serves. The server stand-in always refuses: every check ends in dontAllow.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
    /** The reason that the refusing server stand-in gives. */
    public static final int NOT_LICENSED = 1;

    /**
     * Ignores the key, whereas the real checker decodes it and rejects keys it cannot decode.
     */
    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey)
    {
    }

    public void checkAccess(LicenseCheckerCallback callback)
    {
        // Answers at once on the caller's thread; the real checker normally answers later, after
        // querying the licensing service.
        callback.dontAllow(NOT_LICENSED);
    }

    public void onDestroy()
    {
    }
}
