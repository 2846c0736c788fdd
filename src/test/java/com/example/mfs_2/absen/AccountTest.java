/*
 * Robolectric tests of the account flows against the AbsenServer that AppTest starts for each
 * test. They cover log-in, registration through a scanned company code, user info with editing and
 * feedback, forced completion of the profile detail on start, and the empty-field refusal of every
 * form. Each test types into fields and clicks buttons, then follows the app from screen to screen
 * with next(). Results are checked in the session preferences and by calling the server directly.
 * Asynchronous answers are awaited through waitFor, which advances the main looper and gives the
 * network time to run.
 */
package com.example.mfs_2.absen;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.zxing.Result;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /**
     * Passes as soon as the latest toast has this exact text, so an earlier toast with the same
     * text would already satisfy it.
     */
    void toast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logInStoresTheSessionAndGoesThroughTheStartChecks() throws Exception {
        // The account is registered over HTTP, so only the log-in screen is under test.
        call("rest_login/daftar", "kode", KODE, "nama", "Budi", "email", "budi@contoh.co.id", "password", "rahasia");
        login_activity login = open(login_activity.class, new Intent());
        type(login, R.id.emailLogin, "budi@contoh.co.id");
        type(login, R.id.passwordLogin, "salah");
        login.findViewById(R.id.loginBtn).performClick();
        toast("Email atau password salah");
        // A wrong password must leave no email key behind, which shows that the error branch
        // stores nothing.
        assertFalse(session.containsKey("email"));

        type(login, R.id.passwordLogin, "rahasia");
        login.findViewById(R.id.loginBtn).performClick();
        next(splash_screen.class);
        // Logs in again over HTTP to get the server's own values, which the session must match key
        // by key.
        JSONObject user = call("rest_login/login", "email", "budi@contoh.co.id", "password", "rahasia");
        for (String key : new String[]{"email", "id", "id_perusahaan", "nama_perusahaan", "nama_depan", "foto"})
            assertEquals(key, user.getString(key), session.getString(key));
        assertEquals("PT Maju Fokus Sejahtera", session.getString("nama_perusahaan"));
        // The login screen finishes after handing over to the splash screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerScansTheCompanyCodeAndCreatesAnAccountThatCanLogIn() throws Exception {
        login_activity login = open(login_activity.class, new Intent());
        login.findViewById(R.id.daftarBtn).performClick();
        // handleResult is fed a result as the scanner would deliver one. An unknown code must show
        // a toast and start no screen.
        next(scan_code.class).handleResult(new Result("KODE-SALAH", null, null, null));
        toast("Kode perusahaan tidak valid");
        assertNull(shadowOf(app).getNextStartedActivity());

        // The first scan_code instance was consumed by next(), so the button is clicked again for
        // a fresh one.
        login.findViewById(R.id.daftarBtn).performClick();
        next(scan_code.class).handleResult(new Result(KODE, null, null, null));
        daftar_activity daftar = next(daftar_activity.class);
        assertEquals("PT Maju Fokus Sejahtera", text(daftar, R.id.namaPerusahaan));
        type(daftar, R.id.namaDaftar, "Sari");
        type(daftar, R.id.emailDaftar, "sari@contoh.co.id");
        type(daftar, R.id.passwordDaftar, "rahasia");
        daftar.findViewById(R.id.daftarBtn).performClick();
        toast("Pendaftaran berhasil, silahkan login");
        assertTrue(daftar.isFinishing());
        // The account created through the form must be able to log in over HTTP with its first
        // name stored.
        JSONObject user = call("rest_login/login", "email", "sari@contoh.co.id", "password", "rahasia");
        assertEquals("no", user.getString("error"));
        assertEquals("Sari", user.getString("nama_depan"));
    }

    @Test
    public void feedbackFromUserInfoIsSent() throws Exception {
        loggedIn("Budi", "budi@contoh.co.id");
        // loggedIn has already filled the session, so the info screen opens straight away and its
        // feedback button is used.
        open(userinfo_activity.class, new Intent()).findViewById(R.id.feedbackBtn).performClick();
        feedback form = next(feedback.class);
        type(form, R.id.namaFeed, "Budi");
        type(form, R.id.emailFeed, "budi@contoh.co.id");
        type(form, R.id.feedBack, "Aplikasinya bagus");
        form.findViewById(R.id.sendBtn).performClick();
        toast("Sukses");
        assertTrue(form.isFinishing());
    }

    @Test
    public void userInfoShowsTheSessionAndEditInfoSavesNameAndPhoto() throws Exception {
        loggedIn("Budi", "budi@contoh.co.id");
        userinfo_activity info = open(userinfo_activity.class, new Intent());
        assertEquals("Budi", text(info, R.id.namaInfo));
        assertEquals("PT Maju Fokus Sejahtera", text(info, R.id.namaPTInfo));
        assertEquals("budi@contoh.co.id", text(info, R.id.emailInfo));

        info.findViewById(R.id.editBtn).performClick();
        editinfo_detail_activity edit = next(editinfo_detail_activity.class);
        // The edit screen opens prefilled with the session's first name.
        assertEquals("Budi", text(edit, R.id.namaEdit));
        type(edit, R.id.namaEdit, "Budi Santoso");
        type(edit, R.id.noHpEdit, "08123456789");
        type(edit, R.id.alamatEdit, "Jl. Merdeka 1");
        // fotoBtn starts the camera for a result; photo() answers that request with a 16x16
        // bitmap.
        edit.findViewById(R.id.fotoBtn).performClick();
        photo(edit);
        edit.findViewById(R.id.simpanBtn).performClick();
        // Saving is asynchronous, and the screen finishing is the sign that it completed.
        waitFor(edit::isFinishing);
        assertEquals("Budi Santoso", session.getString("nama_depan"));
        String foto = session.getString("foto");
        // For a JSON null, org.json's getString returns the text "null", so this checks that a
        // real file name was stored.
        assertNotEquals("null", foto);
        // The thumbnail URL that userinfo_activity loads must return bytes.
        assertFalse(send("filesupload/foto_profile/thumb/" + foto).isEmpty());
    }

    @Test
    public void accountWithoutDetailMustCompleteItBeforeGoingOn() throws Exception {
        call("rest_login/daftar", "kode", KODE, "nama", "Sari", "email", "sari@contoh.co.id", "password", "rahasia");
        JSONObject user = call("rest_login/login", "email", "sari@contoh.co.id", "password", "rahasia");
        // Unlike loggedIn, this makes no update_detail call, so the account has no phone number or
        // address yet.
        for (String key : new String[]{"email", "id", "id_perusahaan", "nama_perusahaan", "nama_depan", "foto"}) session.put(key, user.getString(key));
        server.setPaid(KODE, true);
        shadowOf(app).grantPermissions(READ_PHONE_STATE, ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE, CAMERA);
        open(splash_screen.class, new Intent());

        editinfo_detail_activity edit = next(editinfo_detail_activity.class);
        // The splash screen opens the edit screen with tipe "wajib", and in that case Back must
        // not close it.
        assertEquals("wajib", edit.getIntent().getStringExtra("tipe"));
        edit.onBackPressed();
        assertFalse(edit.isFinishing());
        type(edit, R.id.noHpEdit, "08123456789");
        type(edit, R.id.alamatEdit, "Jl. Merdeka 1");
        edit.findViewById(R.id.simpanBtn).performClick();
        // After saving, the app passes back through the splash screen and on to the dashboard.
        next(splash_screen.class);
        next(main_activity.class);
    }

    @Test
    public void everyFormRefusesAnEmptyFieldAndSendsNothing() throws Exception {
        loggedIn("Budi", "budi@contoh.co.id");
        login_activity login = open(login_activity.class, new Intent());
        type(login, R.id.emailLogin, "budi@contoh.co.id");
        // The password is left empty; each block below likewise leaves exactly one required field
        // blank.
        refuses(login, R.id.loginBtn);

        daftar_activity daftar = open(daftar_activity.class, new Intent().putExtra("kode", KODE).putExtra("nama", "PT Maju Fokus Sejahtera"));
        type(daftar, R.id.namaDaftar, "Sari");
        type(daftar, R.id.emailDaftar, "sari@contoh.co.id");
        refuses(daftar, R.id.daftarBtn);

        feedback form = open(feedback.class, new Intent());
        type(form, R.id.namaFeed, "Budi");
        type(form, R.id.feedBack, "Bagus");
        refuses(form, R.id.sendBtn);

        editinfo_detail_activity edit = open(editinfo_detail_activity.class, new Intent());
        type(edit, R.id.namaEdit, "Budi Santoso");
        type(edit, R.id.noHpEdit, "08123456789");
        refuses(edit, R.id.simpanBtn);
        // The name typed into the refused edit form must not reach the session.
        assertEquals("Budi", session.getString("nama_depan"));
    }

    /** The click answers at once with the refusal and opens no "Connecting" dialog, i.e. no request. */
    static void refuses(Activity form, int button) {
        int shown = ShadowToast.shownToastCount();
        form.findViewById(button).performClick();
        // Exactly one new toast per click, with the empty-field text.
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals("Mohon isi semua field!", ShadowToast.getTextOfLatestToast());
        // The latest dialog is tracked across screens, so any dialog shown earlier in the same
        // test, even on another form, makes this check fail.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(form.isFinishing());
    }
}
