/*
 * Passes each license result to the Unity target held by its LVLCheck as a one-letter prefix (A, D
 * or F) followed by the reason code; for example, allow(256) sends "A256".
 */
package t17.license.wrapper;

import com.google.android.vending.licensing.LicenseCheckerCallback;

class LicenseResultForwarder implements LicenseCheckerCallback
{
    final LVLCheck owner;
    LicenseResultForwarder(LVLCheck check)
    {
        owner = check;
    }
    @Override
    public void allow(int reason)
    {
        LVLCheck.sendUnityMessage(owner.callbackObject, owner.callbackMethod, "A" + Integer.toString(reason));
    }
    @Override
    public void dontAllow(int reason)
    {
        LVLCheck.sendUnityMessage(owner.callbackObject, owner.callbackMethod, "D" + Integer.toString(reason));
    }
    @Override
    public void applicationError(int reason)
    {
        LVLCheck.sendUnityMessage(owner.callbackObject, owner.callbackMethod, "F" + Integer.toString(reason));
    }
}
