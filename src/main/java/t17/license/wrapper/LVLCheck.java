/*
 * Wraps a Google Play license check for Unity. create builds the checker once, check runs it, and
 * destroy releases it so that create can build a new one. Answers reach the Unity object and
 * method given to create through LicenseResultForwarder.
 */
package t17.license.wrapper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.unity3d.player.UnityPlayer;

import java.util.UUID;

public class LVLCheck 
{
    private LicenseChecker licenseChecker;
    private LicenseCheckerCallback checkerCallback;
    /**
     * Package-visible so that LicenseResultForwarder can read the callback target when an answer
     * arrives.
     */
    String callbackObject, callbackMethod;
    private String publicKey = "";

   /*
    * Salt for the obfuscator that protects the cached license responses.
    */
   private static final byte[] obfuscatorSalt = new byte[] {
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0
   };   

  /**
   * XORs every character with the low 16 bits of key, so applying it twice restores the input.
   * Example: 'A' (0x41) with key 2 gives 'C' (0x43).
   */
  static String xorDecode(String str, int key) {
      char[] chars = str.toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
          chars[i] ^= (char) key;
      }
      return String.valueOf(chars);
  }

    static void sendUnityMessage(String callbackObject, String callbackMethod, String str){

        UnityPlayer.UnitySendMessage(callbackObject, callbackMethod, str);
    }

    /**
     * create must run first, since this uses the checker it builds.
     */
    public void check()
    {
        licenseChecker.checkAccess(checkerCallback);
    }
    public void create(String callbackObject, String callbackMethod, String publicKey)
    {
        // Later calls do nothing while a checker exists, so new arguments take effect only after
        // destroy.
        if(licenseChecker == null)
        {
            // Retrieve (or generate) a unique user id
            SharedPreferences sp = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
            String uid;
            if (sp.contains("uuid"))
                uid = sp.getString("uuid", "");
            else
            {
                // Stored and reused on later runs, so the cipher built from it stays the same
                // between runs.
                uid = UUID.randomUUID().toString();
                sp.edit().putString("uuid", uid).apply();
            }
            this.publicKey = publicKey;
            checkerCallback = new LicenseResultForwarder(this);

            licenseChecker = new LicenseChecker(UnityPlayer.currentActivity, new ServerManagedPolicy(UnityPlayer.currentActivity, new AESObfuscator(obfuscatorSalt, UnityPlayer.currentActivity.getPackageName(), uid)), xorDecode(this.publicKey, 2));
            this.callbackObject = callbackObject;
            this.callbackMethod = callbackMethod;
        }
    }
    public void destroy()
    {
        if(licenseChecker != null)
        {
            licenseChecker.onDestroy();
            licenseChecker = null;
        }
        if(checkerCallback != null)
        {
            checkerCallback = null;
        }
    }
}
