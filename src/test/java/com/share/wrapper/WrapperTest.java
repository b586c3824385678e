/*
 * Drives the Wrapper plug-in's static calls inside Robolectric against a plain activity set as
 * UnityPlayer.currentActivity. Each test then checks what reached the game, by reading the
 * "UnitySendMessage" lines that the Unity stub logs, and also which activities were started and
 * which files and broadcasts were written. Most checks first call idle(), so that work the plug-in
 * posted to the main looper has already run. Permission requests are answered by feeding a result
 * back to the request activity that the plug-in starts.
 */
package com.share.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import example.UnityHostExample;

@RunWith(RobolectricTestRunner.class)
public class WrapperTest
{
    /**
     * Every permission test uses this name, so its stored record is under the key
     * "notFirstAsk:android.permission.CAMERA".
     */
    private static final String CAMERA = "android.permission.CAMERA";
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp()
    {
        // setup() takes the activity through create, start and resume, as a running game's
        // activity would be.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // Wrapper's calls take no activity or context argument, so this is where they find one.
        UnityPlayer.currentActivity = activity;
    }

    private static List<String> sentToUnity()
    {
        // Only lines with this prefix count, so that any other line logged under tag "Unity"
        // cannot break the exact list comparisons.
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("UnitySendMessage ")).collect(Collectors.toList());
    }

    private SharedPreferences permissionPreferences()
    {
        // This is the preference file in which the plug-in records which permissions it has
        // already asked for. The tests seed it to imitate an earlier ask.
        return activity.getSharedPreferences("com.team17.escapists.permissions", Context.MODE_PRIVATE);
    }

    private void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void findsTwitterByActivityClassName() throws Exception
    {
        // The check is false until UnityHostExample.installTwitter registers the
        // com.twitter.android composer activity, and true afterwards.
        assertFalse(Wrapper.CheckForOfficalTwitterApp());
        UnityHostExample.installTwitter(activity);
        assertTrue(Wrapper.CheckForOfficalTwitterApp());
    }

    @Test
    public void okMessageBoxButtonSendsEmptyCallback()
    {
        // The arguments are the message, the button text, the game object and the method that the
        // callback goes to.
        Wrapper.ShowOKMessageBox("Saved", "OK", "Menu", "OnOK");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The OK button sends an empty message, so the call appears as "OnOK()".
        assertEquals(Arrays.asList("UnitySendMessage Menu.OnOK()"), sentToUnity());
    }

    @Test
    public void okMessageBoxClosedOtherwiseSendsNothing()
    {
        Wrapper.ShowOKMessageBox("Saved", "OK", "Menu", "OnOK");
        // Closing the dialog any other way, such as cancelling it, must send no callback at all.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(sentToUnity().isEmpty());
    }

    @Test
    public void permissionState()
    {
        // This traces the state table. With no record and no rationale the state is
        // NOT_DETERMINED. With a record but no rationale it is ALWAYS_DENY, because the user
        // refused for good. With the rationale flag set it returns to NOT_DETERMINED. Once the
        // permission is granted it is AUTHORISED whatever the other two say.
        assertEquals("NOT_DETERMINED", Wrapper.CheckForPermissions(CAMERA));
        permissionPreferences().edit().putBoolean("notFirstAsk:" + CAMERA, true).commit();
        assertEquals("ALWAYS_DENY", Wrapper.CheckForPermissions(CAMERA));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertEquals("NOT_DETERMINED", Wrapper.CheckForPermissions(CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertEquals("AUTHORISED", Wrapper.CheckForPermissions(CAMERA));
    }

    @Test
    public void knownPermissionAnswerIsSentAtOnce()
    {
        // The seeded record makes the first call answer ALWAYS_DENY at once. After the grant the
        // second call answers AUTHORISED at once, and neither call starts a request activity.
        permissionPreferences().edit().putBoolean("notFirstAsk:" + CAMERA, true).commit();
        Wrapper.RequestPermission(CAMERA, "Menu", "OnPermission");
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        Wrapper.RequestPermission(CAMERA, "Menu", "OnPermission");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList("UnitySendMessage Menu.OnPermission(ALWAYS_DENY)", "UnitySendMessage Menu.OnPermission(AUTHORISED)"), sentToUnity());
    }

    /** Asks through the plug-in's fragment and answers the request that it starts with the given results. */
    private void requestAndAnswer(int... results)
    {
        answer(request(), results);
    }

    private Intent request()
    {
        Wrapper.RequestPermission(CAMERA, "Menu", "OnPermission");
        idle();
        // The plug-in's fragment asks by starting ACTION_REQUEST_PERMISSIONS. Robolectric records
        // that activity start, so here it is returned instead of a system dialog being shown.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        return request;
    }

    private void answer(Intent request, int... results)
    {
        // An empty results array imitates a dismissed request, for which Android returns empty
        // name and result arrays.
        String[] names = results.length == 0 ? new String[0] : new String[] { CAMERA };
        // receiveResult delivers these arrays as the result of that exact request, and this is how
        // the answer gets back to the plug-in.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    @Test
    public void fragmentAsksAndStoresFirstAsk()
    {
        requestAndAnswer(PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList("UnitySendMessage Menu.OnPermission(AUTHORISED)"), sentToUnity());
        // The first real ask stores the record that later lets CheckForPermissions report
        // ALWAYS_DENY. A permission that was never asked, such as RECORD_AUDIO, stays
        // NOT_DETERMINED.
        assertTrue(permissionPreferences().contains("notFirstAsk:" + CAMERA));
        assertEquals("NOT_DETERMINED", Wrapper.CheckForPermissions("android.permission.RECORD_AUDIO"));
    }

    @Test
    public void fragmentAsksOnceAndGoesWhenAnswered()
    {
        Intent request = request();
        // Stopping and resuming the activity while the request is still open must not start a
        // second request.
        controller.pause().stop().restart().start().resume();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        answer(request, PackageManager.PERMISSION_GRANTED);
        // A fragment added without a container has id 0, so null here shows that the plug-in's
        // fragment removed itself once it was answered.
        assertNull(activity.getFragmentManager().findFragmentById(0));
        assertEquals(Arrays.asList("UnitySendMessage Menu.OnPermission(AUTHORISED)"), sentToUnity());
    }

    @Test
    public void deniedOrCancelledRequestSendsDenied()
    {
        // With the rationale flag set, a refusal reports DENIED rather than ALWAYS_DENY, and the
        // second request still asks. A cancelled request, answered with empty arrays, also reports
        // DENIED.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        requestAndAnswer(PackageManager.PERMISSION_DENIED);
        requestAndAnswer();
        assertEquals(Arrays.asList("UnitySendMessage Menu.OnPermission(DENIED)", "UnitySendMessage Menu.OnPermission(DENIED)"), sentToUnity());
    }

    @Test
    public void tweetsImageOnceThroughTwitter() throws Exception
    {
        UnityHostExample.installTwitter(activity);
        // The provider is registered under the authority that the plug-in's manifest uses; without
        // it the share's stream Uri could not be opened.
        Robolectric.setupContentProvider(ShareImageProvider.class, activity.getPackageName() + ".shareimage");
        byte[] picture = { 1, 2, 3 };
        Wrapper.SendTweet(picture, "Escaped!", "http://example.org");
        idle();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals("com.twitter.android", share.getPackage());
        assertEquals("Escaped!", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://example.org", share.getStringExtra(Intent.EXTRA_TEXT));
        File temp = new File(activity.getExternalCacheDir(), ".nomedia/temp.jpeg");
        // The image bytes are written to the same cache file that ShareImageProvider serves.
        assertArrayEquals(picture, Files.readAllBytes(temp.toPath()));
        // Reading the EXTRA_STREAM Uri through the content resolver shows that it resolves to the
        // provider and yields the same three bytes.
        try (InputStream stream = activity.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)))
        {
            assertArrayEquals(picture, stream.readAllBytes());
        }

        // Restarting the activity must not send the share a second time.
        controller.pause().stop().restart().start().resume();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tweetsTextThroughTwitter() throws Exception
    {
        UnityHostExample.installTwitter(activity);
        Wrapper.SendTweet("Escaped!", "http://example.org");
        idle();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        assertEquals("com.twitter.android", share.getPackage());
        assertEquals("Escaped!", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://example.org", share.getStringExtra(Intent.EXTRA_TEXT));
        // A text-only share carries no stream extra.
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void withoutTwitterNothingStarts()
    {
        // Without Twitter installed, neither form of SendTweet starts any activity, not even a
        // chooser.
        Wrapper.SendTweet(new byte[] { 1 }, "Escaped!", "http://example.org");
        Wrapper.SendTweet("Escaped!", "http://example.org");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savesToPicturesAndAsksScanner() throws Exception
    {
        Wrapper.SaveToPictures(new byte[] { 1, 2, 3 }, "Shots", "one.jpg");
        // Saving the same name again overwrites the file, so {1, 2, 3} is replaced by {4}. The
        // file lands under DCIM/Shots.
        Wrapper.SaveToPictures(new byte[] { 4 }, "Shots", "one.jpg");
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Shots/one.jpg");
        assertArrayEquals(new byte[] { 4 }, Files.readAllBytes(saved.toPath()));
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The first broadcast, from the first save, asks the media scanner to scan the saved file
        // by its file Uri.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        assertEquals(Uri.fromFile(saved), broadcasts.get(0).getData());
    }
}
