/*
 * Runs Robolectric tests that start splash_screen with permissions granted and check where startup
 * leads: the dashboard, the login screen, an unpaid-company dialog, a refusal for an account bound
 * to another device, or a rooted-device warning. Each test sets up session and server state
 * through helpers inherited from AppTest before calling start(), then waits for the resulting
 * activity or dialog.
 */
package com.example.mfs_2.absen;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {

    void start() {
        // Grants all four runtime permissions before opening the splash screen, so every test
        // starts from the same permission state.
        shadowOf(app).grantPermissions(READ_PHONE_STATE, ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE, CAMERA);
        open(splash_screen.class, new Intent());
    }

    AlertDialog dialog(String title) throws InterruptedException {
        // Waits until the newest dialog carries the wanted title; an earlier dialog with another
        // title does not end the wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void paidEmployeeStartsAtTheDashboardWithReminders() throws Exception {
        loggedIn("Budi", "budi@contoh.co.id");
        server.setPaid(KODE, true);
        start();
        main_activity main = next(main_activity.class);
        assertEquals("Budi", ((TextView) main.findViewById(R.id.namaUser)).getText().toString());
        assertEquals("PT Maju Fokus Sejahtera", ((TextView) main.findViewById(R.id.namaPT)).getText().toString());
        // getNextStartedService takes the earliest started service not yet read, so this expects
        // alarm_service to be the first service started.
        assertEquals(alarm_service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The messaging stub keeps subscribed topics in a set, so the subscription can be checked
        // here.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("updateClient"));
    }

    @Test
    public void withoutSessionStartsAtLogin() throws Exception {
        start();
        next(login_activity.class);
    }

    @Test
    public void unpaidCompanyIsStopped() throws Exception {
        loggedIn("Budi", "budi@contoh.co.id");
        start();
        assertTrue(shadowOf(dialog("Payment Pending")).getMessage().toString().contains("belum membayar"));
        // An unpaid company stops the app without logging out, unlike the other-device case below.
        assertTrue(session.containsKey("email"));
    }

    @Test
    public void accountOfAnotherPhoneIsRefusedAndLoggedOut() throws Exception {
        loggedIn("Budi", "budi@contoh.co.id");
        // Registers a different IMEI for this email before the app runs, so the app's own check
        // for the same account comes from another device.
        call("rest_login/cek_email_imei", "email", "budi@contoh.co.id", "imei", "490154203237518");
        server.setPaid(KODE, true);
        start();
        next(login_activity.class);
        assertEquals("Akun ini sudah terdaftar di perangkat lain", ShadowToast.getTextOfLatestToast());
        assertFalse(session.containsKey("email"));
    }

    @Test
    public void rootedPhoneIsRefused() throws Exception {
        // Build tags of test-keys are how this case makes the device look rooted; the Warning
        // dialog is expected without any session set up.
        ShadowBuild.setTags("test-keys");
        start();
        assertTrue(shadowOf(dialog("Warning")).getMessage().toString().contains("di root"));
    }
}
