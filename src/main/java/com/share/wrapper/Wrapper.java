/*
 * Static helpers called from Unity that show an OK dialog, check and request one Android runtime
 * permission, share text or an image to the Twitter app, and save image bytes to the public DCIM
 * folder. Results go back to Unity through UnitySendMessage, using a target object and method name
 * supplied by the caller. Permission requests and share launches each add a headless fragment to
 * the current activity. That fragment does its work in onStart and receives the answer through its
 * own callback. The Twitter app is found by matching the class names of activities that handle a
 * share intent.
 */
package com.share.wrapper;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class Wrapper
{
    /**
     * Tags the permission request so that onRequestPermissionsResult handles only its own answer;
     * any other code is passed to the base class.
     */
    static final int PERMISSION_REQUEST_CODE = 6464;
    /**
     * Shared by every share fragment. Each SendTweetIntent call resets it, and it is set once the
     * share activity starts, so later onStart calls, such as on returning from the share screen,
     * do not launch it again.
     */
    static boolean sent = false;

    /**
     * Status strings sent to Unity. CheckForPermissions returns these very constant objects, which
     * RequestPermission relies on when it compares them with ==. DENIED is sent only after a
     * request the user refuses.
     */
    static final String PERMISSION_AUTHORISED_STRING = "AUTHORISED";
    static final String PERMISSION_DENIED_STRING = "DENIED";
    static final String PERMISSION_RESTRICTED_ALWAYS_DENY_STRING = "ALWAYS_DENY";
    static final String PERMISSION_NOT_DETERMINED_STRING = "NOT_DETERMINED";

    public static boolean CheckForOfficalTwitterApp()
    {
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        List<ResolveInfo> list = pm.queryIntentActivities(shareIntent, 0);
        boolean foundTwitter = false;
        for (ResolveInfo app : list) {

            if (app.activityInfo.name.contains("com.twitter.android")) {
                foundTwitter = true;
                break;
            }
        }
        return foundTwitter;
    }

    private static int getTheme()
    {
        int theme;
        // Material light dialog from API 21 on, Holo dialog below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            theme = android.R.style.Theme_Material_Light_Dialog;
        else
            theme = android.R.style.Theme_Holo_Dialog;

        return theme;
    }

    /**
     * Only the button sends the callback, with an empty message; closing the dialog in any other
     * way sends nothing.
     */
    public static void ShowOKMessageBox(String message, String buttonText, final String callbackClassName, final String callBackFunction)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity, getTheme())
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SendUnityCommand(callbackClassName, callBackFunction, "");
                    }
                });
        dialogBuilder.setMessage(message);
        dialogBuilder.show();
    }

    public static String CheckForPermissions(String permission)
    {
        // Before API 23 permissions are granted at install, so every permission counts as
        // authorised and the method never returns DENIED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (UnityPlayer.currentActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
            {
                return PERMISSION_AUTHORISED_STRING;
            }
            else
            {
                SharedPreferences sharedPreferences = UnityPlayer.currentActivity.getSharedPreferences("com.team17.escapists.permissions", Context.MODE_PRIVATE);
                // On the very first ask the rationale check is also false, so the "notFirstAsk"
                // flag stored for this permission is what tells "never asked" apart from "don't
                // ask again".
                if (sharedPreferences.contains("notFirstAsk:" + permission)
                        && !UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permission))
                {
                    // Example: after a request answered with "don't ask again", the flag exists
                    // and the rationale check is false, which gives ALWAYS_DENY. With no flag
                    // stored yet, the result is NOT_DETERMINED.
                    return PERMISSION_RESTRICTED_ALWAYS_DENY_STRING;
                }
                else
                {
                    return PERMISSION_NOT_DETERMINED_STRING;
                }
            }
        }
        else
        {
            return PERMISSION_AUTHORISED_STRING;
        }
    }

    /**
     * Answers at once when the permission is already granted or permanently denied. Otherwise it
     * adds a fragment that asks the system and reports AUTHORISED or DENIED when the user replies.
     */
    public static void RequestPermission(final String permissionRequested, final String callbackClassName, final String callBackFunction)
    {
        String checkValue = CheckForPermissions(permissionRequested);
        if (checkValue == PERMISSION_AUTHORISED_STRING)
        {
            SendUnityCommand(callbackClassName, callBackFunction, PERMISSION_AUTHORISED_STRING);
        }
        else if (checkValue == PERMISSION_RESTRICTED_ALWAYS_DENY_STRING)
        {
            SendUnityCommand(callbackClassName, callBackFunction, PERMISSION_RESTRICTED_ALWAYS_DENY_STRING);
        }
        else
        {
            try
            {
                FragmentManager fm = UnityPlayer.currentActivity.getFragmentManager();

                // Headless fragment with no view, kept only until the answer arrives.
                Fragment fragment = new Fragment()
                {
                    private boolean asked = false;

                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onStart()
                    {
                        super.onStart();

                        String[] permissions = new String[] { permissionRequested };
                        // Runs in onStart so the request is made once the fragment is attached to
                        // the activity, and only in the first one, so a return from the background
                        // while the user is asked does not ask again.
                        if (!asked)
                        {
                            asked = true;
                            requestPermissions(permissions, PERMISSION_REQUEST_CODE);
                        }
                    }

                    @Override
                    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
                    {
                        if (requestCode == PERMISSION_REQUEST_CODE)
                        {
                            SharedPreferences sharedPreferences = UnityPlayer.currentActivity.getSharedPreferences("com.team17.escapists.permissions", Context.MODE_PRIVATE);
                            // Written after the first answer for this permission, so later calls
                            // to CheckForPermissions can detect a permanent denial.
                            if (!sharedPreferences.contains("notFirstAsk:" + permissionRequested))
                            {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putBoolean("notFirstAsk:" + permissionRequested, true);
                                editor.commit();
                            }

                            // An empty result means the request was cancelled
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                            {
                                // Exactly one permission was requested, so the first entry decides
                                // the result.
                                SendUnityCommand(callbackClassName, callBackFunction, PERMISSION_AUTHORISED_STRING);
                            }
                            else
                            {
                                SendUnityCommand(callbackClassName, callBackFunction, PERMISSION_DENIED_STRING);
                            }
                            // Answered: the fragment has done its work.
                            getFragmentManager().beginTransaction().remove(this).commit();
                        }
                        else
                        {
                            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                        }
                    }
                };

                FragmentTransaction ft = fm.beginTransaction();
                // Container id 0 adds the fragment without a view. Committing attaches and starts
                // it, which fires the request.
                ft.add(0, fragment);
                ft.commit();
            }
            catch (Exception e)
            {
                // On failure the caller gets no callback; only a warning is logged.
                Log.w("Unity", String.format("Unable to ask for permission: %s", e.getMessage()));
            }
        }
    }

    private static void SendUnityCommand(String className, String functionName, String message)
    {
        UnityPlayer.UnitySendMessage(className, functionName, message);
    }

    /**
     * Writes the image bytes to temp.jpeg in a .nomedia directory under the external cache. It
     * then shares the image with the text through the Twitter app if that app handles image
     * shares; if it does not, nothing is shown.
     */
    public static void SendTweet(byte[] b, String message, String url)
    {
        File tempFile = new File(UnityPlayer.currentActivity.getExternalCacheDir(), ".nomedia");
        if (!tempFile.exists())
        {
            tempFile.mkdirs();
        }
        // Overwrites any image left by an earlier share, since the output stream truncates the
        // file.
        tempFile = new File(tempFile.getPath(), "temp.jpeg");

        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(tempFile);
            fos.write(b);
        }
        catch (Exception e)
        {
            // A failed write is only logged, and the share below still goes ahead.
            Log.e("Unity", e.toString());
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, message);
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        // Served by ShareImageProvider, and readable by the app that the intent reaches.
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + UnityPlayer.currentActivity.getPackageName() + ".shareimage/temp.jpeg"));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(shareIntent, 0);
        Log.d("Unity","tempImagePath: " + tempFile.getAbsolutePath());
        for (ResolveInfo app : list)
        {
            if (app.activityInfo.name.contains("com.twitter.android"))
            {
                // Restricts the intent to the Twitter package before launching it through a
                // fragment.
                shareIntent.setPackage("com.twitter.android");
                SendTweetIntent(shareIntent, "", "");
                Log.d("Unity", "sendingagain");
                break;
            }
        }
        try
        {
            if(tempFile.exists()) {
                // deleteOnExit removes the file only when the process ends, so it stays readable
                // while the share is under way.
                tempFile.deleteOnExit();
            }
        }
        catch (Exception e) {

            //Error deleting file
            Log.e("Unity",e.toString());
        }
    }

    /**
     * Launches the given intent from a fragment added to the current activity. The callback names
     * are not used, and the result is only logged.
     */
    public static void SendTweetIntent(final Intent shareIntent, final String callbackClassName, final String callBackFunction)
    {
        sent = false;
        Log.d("Unity", "SendTweetIntent");
        try
        {
            FragmentManager fm = UnityPlayer.currentActivity.getFragmentManager();

            Fragment fragment = new Fragment() {
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onStart() {
                    super.onStart();

                    Log.d("Unity", "onStart");

                    if(!sent) {
                        // The same request code is matched in onActivityResult below.
                        startActivityForResult(shareIntent, 71773);
                        sent = true;
                    }

                }

                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data)
                {
                    super.onActivityResult(requestCode, resultCode, data);
                    if (requestCode == 71773)
                    {
                        Log.w("Unity", String.valueOf(resultCode));
                        Log.w("Unity", String.valueOf(data == null));
                    }
                }


            };
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(0, fragment);
            ft.commit();
        }
        catch (Exception e)
        {
            Log.w("Unity", String.format("Unable to ask for permission: %s", e.getMessage()));
        }
    }

    /**
     * Text-only share: the same Twitter lookup as the image version, but with a text/plain intent
     * and no file.
     */
    public static void SendTweet(String message, String url)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, message);
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);

        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(shareIntent, 0);
        for (ResolveInfo app : list)
        {
            if (app.activityInfo.name.contains("com.twitter.android"))
            {
                shareIntent.setPackage("com.twitter.android");
                SendTweetIntent(shareIntent, "", "");
                break;
            }
        }
    }

    /**
     * Saves the bytes as DCIM/directory/fileName, overwriting any file of that name, then asks the
     * media scanner to index it.
     */
    public static void SaveToPictures(byte[] b, String directory, String fileName)
    {
        File f, picFile;
        f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + directory + File.separator);
        if (!f.exists())
            f.mkdirs();

        picFile = new File(f.getPath(), fileName);

        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(picFile);
            fos.write(b);

            // Runs only after a successful write, so a failed save is never scanned.
            addPicToGallery(UnityPlayer.currentActivity.getApplicationContext(), picFile.getAbsolutePath());
        }
        catch (Exception e)
        {
            Log.e("Unity", e.toString());
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Broadcasts a media scan request for the file so that it shows up in the gallery.
     */
    public static void addPicToGallery(Context context, String photoPath)
    {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(new File(photoPath)));
        context.sendBroadcast(mediaScanIntent);
    }
}
