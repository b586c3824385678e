/*
 * Checks the licence flow with the stub checker, which always refuses. The tests look at what
 * reaches the game and at the state that LVLCheck keeps between its calls.
 */
package t17.license.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.google.android.vending.licensing.LicenseChecker;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LVLCheckTest
{
    /**
     * The message the game receives is "D" followed by the stub server's reason, here "D1".
     */
    private static final String REFUSED = "D" + LicenseChecker.NOT_LICENSED;

    @Before
    public void setUp()
    {
        // LVLCheck finds its activity here, and the first test reads that activity's preferences.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static List<String> sentToUnity()
    {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("UnitySendMessage ")).collect(Collectors.toList());
    }

    @Test
    public void checkSendsServerRefusalToCreatesTarget()
    {
        LVLCheck check = new LVLCheck();
        check.create("Menu", "OnLicence", "KEY");
        check.check();
        assertEquals(Arrays.asList("UnitySendMessage Menu.OnLicence(" + REFUSED + ")"), sentToUnity());
        // The check leaves a "uuid" entry in the activity's preferences.
        assertTrue(UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE).contains("uuid"));
    }

    @Test
    public void createBuildsOnceUntilDestroy()
    {
        LVLCheck check = new LVLCheck();
        check.create("Menu", "OnLicence", "KEY");
        // A second create before destroy is ignored, so the first check still answers
        // Menu.OnLicence. Only after destroy does create take the new target.
        check.create("Other", "OnOther", "KEY");
        check.check();
        check.destroy();
        check.create("Other", "OnOther", "KEY");
        check.check();
        assertEquals(Arrays.asList("UnitySendMessage Menu.OnLicence(" + REFUSED + ")", "UnitySendMessage Other.OnOther(" + REFUSED + ")"), sentToUnity());
    }
}
