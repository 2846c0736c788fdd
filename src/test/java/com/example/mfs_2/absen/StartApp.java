/*
 * Starts AbsenServer on the port of BaseRoute's URL, then launches the app from its LAUNCHER
 * intent and follows each activity it starts. Every screen's visible texts are printed, along with
 * new dialogs and toasts. start opens the first screen with show, then grants any permissions that
 * screen requested and hands control to run. The static current is the activity most recently
 * built by show, and start uses it to read the permission request.
 */
package com.example.mfs_2.absen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.Duration;

import stubserver.AbsenServer;

/** The start: runs the stand-in server and the app from its LAUNCHER, as a phone would, printing each screen it reaches. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static Activity current;

    @Test
    public void start() throws Exception {
        // The port comes from the app's own base URL so the app and the server agree.
        AbsenServer server = AbsenServer.start(URI.create(new BaseRoute().getURL()).getPort());
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Android 10 and later: an app has the phone's ANDROID_ID, and reading the IMEI throws
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9f3c2a81d07b4e65");
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            show(launcher);
            // This is null when the first screen asked for no permissions.
            String[] asked = shadowOf(current).getLastRequestedPermission() == null ? null : shadowOf(current).getLastRequestedPermission().requestedPermissions;
            if (asked != null) {
                System.out.println("Izin diminta dan diberikan: " + String.join(", ", asked));
                shadowOf(app).grantPermissions(asked);
                // A new int array is all zeros, and PackageManager.PERMISSION_GRANTED is 0, so
                // every permission is reported as granted.
                int[] granted = new int[asked.length];
                // Drops the next started-activity intent so run does not open it as a screen.
                shadowOf(app).getNextStartedActivity();
                current.onRequestPermissionsResult(1, asked, granted);
            }
            // The app keeps running until 15 seconds pass with no new dialog, toast or screen.
            run(15);
        } finally {
            // The server is stopped even if the app throws.
            server.stop();
        }
    }

    /** Lets the app run for up to the given seconds of quiet, following every screen it opens. */
    static void run(int quietSeconds) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        AlertDialog dialog = null; CharSequence toast = null; long quiet = 0;
        while (quiet < quietSeconds * 1000L) {
            // Each step advances the main looper by 100 ms and sleeps 100 ms of real time so
            // background threads can answer; with 15 seconds this is 150 quiet steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100); quiet += 100;
            // A dialog counts as new only when it differs by reference from the last one printed,
            // and any new one resets the quiet time.
            if (ShadowAlertDialog.getLatestAlertDialog() != dialog && (dialog = ShadowAlertDialog.getLatestAlertDialog()) != null) {
                System.out.println("  Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage()); quiet = 0;
            }
            // Toasts are also compared by reference, so a later toast object with the same text is
            // printed again.
            if (ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast() != toast) {
                toast = ShadowToast.getTextOfLatestToast(); System.out.println("  Toast: " + toast); quiet = 0;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) { show(next); quiet = 0; }
        }
    }

    static void show(Intent intent) {
        // Intents without a component, such as ones handled outside the app, are printed and not
        // opened.
        if (intent.getComponent() == null) { System.out.println("Membuka di luar aplikasi: " + intent); return; }
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start, resume and becoming visible, so its
            // views are ready to read.
            current = Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
        StringBuilder texts = new StringBuilder();
        collect(current.getWindow().getDecorView(), texts);
        System.out.println("Layar: " + current.getClass().getSimpleName() + texts);
    }

    /**
     * Walks the view tree depth-first and skips any view that is not VISIBLE together with its
     * children. TextViews with text add their text, and empty ones with a hint add "[hint]".
     */
    static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || ((TextView) view).getHint() != null))
            texts.append(" | ").append(((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : "[" + ((TextView) view).getHint() + "]");
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
