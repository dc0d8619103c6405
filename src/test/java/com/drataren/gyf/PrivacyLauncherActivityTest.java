/*
 * Runs the same four consent scenarios against both launcher classes, once per row that
 * launchers() returns. Each test builds a launcher through its lifecycle with start(), then reads
 * and taps the dialog that ShadowDialog.getLatestDialog returns using Start.texts and Start.tap.
 * It checks the "privacy_accepted" flag in the "PrivacyPrefs" preferences, the requested
 * orientation, and which activity the launcher asked to start. A System.exit from the exit button
 * is caught by Start.exitStatus, so it yields a status instead of ending the test JVM.
 */
package com.drataren.gyf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each job of both launchers, started as Android starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PrivacyLauncherActivityTest {

    /**
     * The name pattern "{0}" labels each run by its launcher class; each row gives that class and
     * the orientation its consent screen must request.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> launchers() {
        return Arrays.asList(new Object[][] {
                {com.drataren.gyf.PrivacyLauncherActivity.class, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
                {com.welrifen.gyf.PrivacyLauncherActivity.class, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED},
        });
    }

    private final Class<? extends Activity> launcher;
    private final int orientation;

    public PrivacyLauncherActivityTest(Class<? extends Activity> launcher, int orientation) {
        this.launcher = launcher;
        this.orientation = orientation;
    }

    private Activity start() {
        // setup() drives the activity through create, start and resume, so any consent dialog is
        // already showing when this returns.
        return Robolectric.buildActivity(launcher).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call checks one start; the
     * launcher must both target UnityPlayerActivity and be finishing.
     */
    private static void assertGameStarted(Activity activity) {
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstStartShowsConsentDialog() throws Exception {
        Activity activity = start();
        // The path is relative to the working directory, so the test expects to run from the
        // module root; the dialog body must equal the whole file.
        String policy = new String(Files.readAllBytes(Paths.get("src/main/assets/privacy_policy.txt")), "UTF-8");
        assertEquals(Arrays.asList("用户隐私政策", policy, "[不同意]", "[同意]"),
                Start.texts(ShadowDialog.getLatestDialog()));
        assertEquals(orientation, activity.getRequestedOrientation());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void agreeStoresConsentAndStartsGameNowAndOnNextStart() {
        Activity activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Start.tap(dialog, "同意"));
        assertTrue(activity.getSharedPreferences("PrivacyPrefs", Context.MODE_PRIVATE)
                .getBoolean("privacy_accepted", false));
        assertFalse(dialog.isShowing());
        assertGameStarted(activity);

        Activity second = start();
        // Consent stored by the first launcher makes the second one show no dialog, so the latest
        // dialog is still the first one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertGameStarted(second);
    }

    @Test
    public void rejectAsksToConfirmThenReconsidersOrExits() {
        final Activity activity = start();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(Start.tap(consent, "不同意"));
        List<String> confirmation = Start.texts(ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("确认退出", "您拒绝了隐私政策，无法继续使用本应用。是否确定要退出？"),
                confirmation.subList(0, 2));
        assertTrue(confirmation.containsAll(Arrays.asList("[确定退出]", "[重新考虑]")));

        assertTrue(Start.tap(ShadowDialog.getLatestDialog(), "重新考虑"));
        assertEquals("用户隐私政策", Start.texts(ShadowDialog.getLatestDialog()).get(0));
        // Reconsidering shows a fresh consent dialog; the original one stays dismissed.
        assertFalse(consent.isShowing());

        assertTrue(Start.tap(ShadowDialog.getLatestDialog(), "不同意"));
        Integer status = Start.exitStatus(new Runnable() {
            @Override
            public void run() {
                Start.tap(ShadowDialog.getLatestDialog(), "确定退出");
            }
        });
        assertEquals(Integer.valueOf(0), status);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void resetPrivacyStatusShowsConsentAgain() throws Exception {
        Activity activity = start();
        Start.tap(ShadowDialog.getLatestDialog(), "同意");
        // resetPrivacyStatus is called reflectively with a null receiver because each launcher
        // class declares it as a static method.
        launcher.getMethod("resetPrivacyStatus", Activity.class).invoke(null, activity);

        Activity next = start();
        assertEquals("用户隐私政策", Start.texts(ShadowDialog.getLatestDialog()).get(0));
        // Without stored consent the new launcher waits on the dialog instead of finishing.
        assertFalse(next.isFinishing());
    }
}
