/*
 * Reads the -Dunity.calls list and runs each call in turn. For each call, run splits out the
 * class, the method and the arguments, and find picks a public method by name and argument count,
 * either a static one of Wrapper or one of the single shared LVLCheck. The strings are converted
 * to the parameter types and the method is invoked. Then the main looper is idled, the result is
 * printed, and answer() plays the user's and the device's reply. The activity and the count of
 * broadcasts already printed are kept across calls, and WrapperTest reuses installTwitter.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.share.wrapper.ShareImageProvider;
import com.share.wrapper.Wrapper;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import t17.license.wrapper.LVLCheck;

/**
 * The game's part: an activity set as UnityPlayer.currentActivity, and the calls of -Dunity.calls made the
 * way a game script calls the plug-in, "Class.Method(arg, arg); ...". It also does the device's and the
 * user's part: -Dunity.twitter=installed installs Twitter, a shown dialog's button is pressed, a permission
 * request is answered as -Dunity.answer=grant or deny says, and each activity started and broadcast sent
 * is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    private Activity activity;
    private int broadcastsSeen;

    @Test
    public void run() throws Exception
    {
        // Log output goes to standard output, so the stub's UnitySendMessage lines show what the
        // game would receive.
        ShadowLog.stream = System.out;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // As the plug-in's manifest, merged into the game's, registers it
        Robolectric.setupContentProvider(ShareImageProvider.class, activity.getPackageName() + ".shareimage");
        if ("installed".equals(System.getProperty("unity.twitter")))
            installTwitter(activity);

        // One instance serves every LVLCheck call, so create, check and destroy all act on the
        // same object.
        LVLCheck licence = new LVLCheck();
        // An unset property gives a single empty string, which is skipped, so no calls are made.
        for (String call : System.getProperty("unity.calls", "").split(";"))
        {
            call = call.trim();
            if (call.isEmpty())
                continue;
            int open = call.indexOf('(');
            int dot = call.lastIndexOf('.', open);
            String className = call.substring(0, dot).trim();
            // The -1 limit keeps trailing empty strings, so "f(a,)" gives two arguments. "f()"
            // gives one empty string, which the next lines turn into none.
            String[] args = call.substring(open + 1, call.lastIndexOf(')')).split(",", -1);
            if (args.length == 1 && args[0].trim().isEmpty())
                args = new String[0];
            // Any class name other than LVLCheck means Wrapper, whose methods are called with a
            // null target.
            Object target = className.equals("LVLCheck") ? licence : null;
            Method method = find(target == null ? Wrapper.class : LVLCheck.class, call.substring(dot + 1, open).trim(), args.length);

            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++)
            {
                String arg = args[i].trim();
                Class<?> type = method.getParameterTypes()[i];
                // A byte[] argument is read from the file named by the argument without its first
                // character, so "@shot.jpg" reads shot.jpg. Context parameters get the activity.
                // Any other parameter gets the raw string, and Method.invoke throws
                // IllegalArgumentException if that type does not fit.
                values[i] = type == byte[].class ? Files.readAllBytes(Paths.get(arg.substring(1)))
                        : type == Context.class ? activity : arg;
            }
            System.out.println("> " + call);
            Object result = method.invoke(target, values);
            // Idling here lets posted dialogs, requests and messages happen before the result is
            // printed.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("< " + (method.getReturnType() == void.class ? "returned" : result));
            answer();
        }
    }

    /** A com.twitter.android activity that takes ACTION_SEND of images and plain text. */
    public static void installTwitter(Activity activity) throws Exception
    {
        ComponentName composer = new ComponentName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Both data types are listed, so image shares and text shares both resolve to this
        // activity.
        filter.addDataType("image/*");
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(composer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(composer, filter);
    }

    private static Method find(Class<?> type, String name, int argumentCount)
    {
        // Only public methods are seen, and overloads are told apart only by argument count; where
        // two share a count, the first that getMethods returns is used.
        for (Method method : type.getMethods())
            if (method.getName().equals(name) && method.getParameterCount() == argumentCount)
                return method;
        throw new IllegalArgumentException("no " + type.getSimpleName() + "." + name + " with " + argumentCount + " arguments");
    }

    /** Presses a shown dialog's button, answers a permission request and prints what was started or sent. */
    private void answer() throws Exception
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may belong to an earlier call and already be dismissed; checking
        // isShowing avoids pressing it twice.
        if (dialog != null && dialog.isShowing())
        {
            System.out.println("dialog: " + shadowOf(dialog).getMessage() + " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent started;
        // The queue is drained, so answering a request that started further activities prints
        // those activities too.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null)
        {
            print("started", started);
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()))
                answerPermissions(started);
        }
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // broadcastsSeen persists across calls, so each broadcast is printed only once.
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++)
            print("broadcast", broadcasts.get(broadcastsSeen));
    }

    private void answerPermissions(Intent request)
    {
        // Any value other than "grant", including an unset property, denies.
        boolean grant = "grant".equals(System.getProperty("unity.answer"));
        String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant)
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        System.out.println("user: " + (grant ? "grants " : "denies ") + Arrays.toString(permissions));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void print(String what, Intent intent) throws Exception
    {
        StringBuilder line = new StringBuilder(what + ": " + intent.getAction() + " type=" + intent.getType()
                + " package=" + intent.getPackage() + " data=" + intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null)
            for (String key : extras.keySet())
                line.append(' ').append(key).append('=').append(Arrays.deepToString(new Object[] { extras.get(key) }));
        // The data Uri, as in the media-scan broadcast, is preferred over the share's stream.
        // Opening it goes through the content resolver, which for a content Uri needs the provider
        // registered in run.
        Uri file = intent.getData() != null ? intent.getData() : intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        if (file != null)
            try (InputStream in = activity.getContentResolver().openInputStream(file))
            {
                line.append(" (file of ").append(in.readAllBytes().length).append(" bytes)");
            }
        System.out.println(line);
    }
}
