/*
 * Drives a launcher as a user would, run as a JUnit test: it reads -Dlauncher and -Dtaps, starts
 * the launcher, and handles each comma-separated word by restarting, resetting consent, or tapping
 * that button on the front dialog. After each step it prints the dialog texts, any started
 * activity, whether the launcher is finishing, and the latest toast. firstDialog marks where the
 * current launcher's dialogs begin in ShadowDialog's shown list, so frontDialog ignores dialogs
 * left over from earlier starts. The static helpers texts, tap and exitStatus are also used by
 * PrivacyLauncherActivityTest.
 */
package com.drataren.gyf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part: starts a launcher as tapping the app's icon does, then taps the buttons
 * that -Dtaps names and prints what the user sees. Run it with
 * mvn -q test -Dtest=Start -Dlauncher=com.drataren.gyf.PrivacyLauncherActivity -Dtaps=不同意,重新考虑,同意
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private Activity activity;
    /**
     * Index in ShadowDialog.getShownDialogs() of the first dialog that the current launcher
     * showed; start() sets it before building the activity.
     */
    private int firstDialog;

    @Test
    public void run() throws Exception {
        Class<? extends Activity> launcher = Class.forName(System.getProperty("launcher",
                "com.drataren.gyf.PrivacyLauncherActivity")).asSubclass(Activity.class);
        System.out.println("> start " + launcher.getName());
        start(launcher);
        show();
        // An unset property splits to a single empty word, which the check below skips.
        for (final String word : System.getProperty("taps", "").split(",")) {
            if (word.isEmpty()) {
                continue;
            }
            System.out.println("> " + word);
            if (word.equals("restart")) {
                start(launcher);
            } else if (word.equals("reset")) {
                launcher.getMethod("resetPrivacyStatus", Activity.class).invoke(null, activity);
            } else {
                final Dialog dialog = frontDialog();
                // A one-element array lets the anonymous Runnable hand its result back to this
                // method.
                final boolean[] tapped = new boolean[1];
                // The tap runs with System.exit trapped, so an exit button ends the run with a
                // printed status instead of stopping the JVM.
                Integer status = exitStatus(new Runnable() {
                    @Override
                    public void run() {
                        // With no front dialog, tapped stays false and the word is reported as
                        // missing.
                        tapped[0] = dialog != null && tap(dialog, word);
                    }
                });
                if (status != null) {
                    System.out.println("the app ended its process with status " + status);
                    return;
                }
                if (!tapped[0]) {
                    System.out.println("no button " + word + " on the screen");
                    continue;
                }
            }
            show();
        }
    }

    private void start(Class<? extends Activity> launcher) {
        // For example, if earlier starts showed 3 dialogs, firstDialog becomes 3 and frontDialog
        // scans only index 3 onward.
        firstDialog = ShadowDialog.getShownDialogs().size();
        activity = Robolectric.buildActivity(launcher).setup().get();
    }

    private void show() {
        Dialog dialog = frontDialog();
        System.out.println("dialog: " + (dialog == null ? "none" : String.join(" | ", texts(dialog))));
        // Reading the next started intent removes it, so each started activity is printed once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started.getComponent().getClassName());
        }
        System.out.println("launcher finished: " + activity.isFinishing());
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // Clearing the toasts keeps the same toast from being printed again after the next
            // step.
            ShadowToast.reset();
        }
    }

    /** The newest dialog of the current launcher that is still showing, or null. */
    private Dialog frontDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The scan runs from newest to oldest; once the launcher is finishing, it returns null
        // even if a dialog is still showing.
        for (int i = dialogs.size() - 1; i >= firstDialog && !activity.isFinishing(); i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The texts a dialog shows, top to bottom, buttons in brackets. */
    static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        // The depth-first walk follows child order in the view tree, which gives the top-to-bottom
        // order.
        for (TextView view : textViews(dialog.getWindow().getDecorView(), new ArrayList<TextView>())) {
            texts.add(view instanceof Button ? "[" + view.getText() + "]" : view.getText().toString());
        }
        return texts;
    }

    /** Taps the button of the dialog that shows the word; false where there is none. */
    static boolean tap(Dialog dialog, String word) {
        for (TextView view : textViews(dialog.getWindow().getDecorView(), new ArrayList<TextView>())) {
            // The whole button text must equal the word; a partial match does not count.
            if (view instanceof Button && word.contentEquals(view.getText())) {
                view.performClick();
                // Idling the main looper runs the work the click posted, such as dismissing or
                // showing dialogs, before the caller inspects the screen.
                ShadowLooper.idleMainLooper();
                return true;
            }
        }
        return false;
    }

    private static List<TextView> textViews(View view, List<TextView> found) {
        // A view that is not visible is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        // Empty text views are left out, so layout placeholders do not appear in texts or block
        // taps.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add((TextView) view);
        }
        // A view that is not a ViewGroup skips this loop, so the walk stops at leaves.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            textViews(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Runs the action with System.exit trapped: the status it asked for, or null. */
    static Integer exitStatus(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        // The empty checkPermission allows every other check, including restoring the previous
        // manager; only checkExit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // The exception thrown inside System.exit unwinds through action.run to the catch
                // below, so the process keeps running.
                throw new Exit(status);
            }
        });
        try {
            action.run();
            return null;
        } catch (Exit e) {
            return e.status;
        } finally {
            // The previous manager is restored on every path, including when the action throws
            // something other than Exit.
            System.setSecurityManager(previous);
        }
    }

    /**
     * It extends the unchecked SecurityException so checkExit can throw it and carry the requested
     * status.
     */
    private static class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }
}
