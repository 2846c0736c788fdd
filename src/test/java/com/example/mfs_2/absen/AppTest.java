package com.example.mfs_2.absen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.AbsenServer;

/** Runs the app under Robolectric against the stand-in server, started afresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Company code the server accepts; its company name is "PT Maju Fokus Sejahtera", as the tests
     * assert.
     */
    static final String KODE = "MFS-0001";
    AbsenServer server;
    Application app;
    SecurePreferences session;

    @Before
    public void startServer() {
        // The port comes from the app's own BaseRoute URL, so the app reaches this server; it is
        // started per test and stopped in stopServer.
        server = AbsenServer.start(URI.create(new BaseRoute().getURL()).getPort());
        app = RuntimeEnvironment.getApplication();
        // Android 10 and later: an app has the phone's ANDROID_ID, and reading the IMEI throws
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9f3c2a81d07b4e65");
        // Denying phone state makes the IMEI read fail, as the comment above describes.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // Same file name and key as the app, so the tests read and write the app's session.
        session = new SecurePreferences(app, "user-session", "SECRET_KEY_PLACEHOLDER", true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Restarts the server (emptied) with one of the HR side's settings changed. */
    void serverWith(String key, String value) throws IOException {
        server.stop();
        Properties data = new Properties();
        // The path is relative to the working directory of the test run.
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/server/company.properties"))) { data.load(in); }
        data.setProperty(key, value);
        Path file = Files.createTempFile("company", ".properties");
        try (Writer out = Files.newBufferedWriter(file)) { data.store(out, null); }
        // Read by AbsenServer when it starts, and cleared in finally so later starts use the
        // default data.
        System.setProperty("absen.data", file.toString());
        try { startServer(); } finally { System.clearProperty("absen.data"); }
    }

    /** The camera hands the screen a photo, as ACTION_IMAGE_CAPTURE does. */
    static void photo(Activity screen) {
        // A 16x16 bitmap under "data", as the camera's thumbnail result; this fails if the screen
        // started nothing for result.
        Intent taken = new Intent().putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, taken);
    }

    /** A real JPEG, Base64 as the app sends it. */
    static String jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 24x16, so the viewer test can check a 1.5 aspect ratio.
        Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        // NO_WRAP keeps line breaks out of the form value.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        // The decor view also covers the action bar's custom view.
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Calls the server as the app does: form parameters in pairs, a JSON answer. */
    JSONObject call(String path, String... params) throws Exception {
        return new JSONObject(send(path, params));
    }

    JSONArray list(String path) throws Exception {
        return new JSONArray(send(path));
    }

    static String send(String path, String... params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(new BaseRoute().getURL() + path).openConnection();
        if (params.length > 0) {
            StringBuilder body = new StringBuilder();
            // Params alternate name and value, and an odd count throws; only values are
            // URL-encoded, so ("email", "a b") becomes "email=a+b".
            for (int i = 0; i < params.length; i += 2)
                body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            // With output enabled, HttpURLConnection sends a POST; without params the request is a
            // GET.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        // For a 4xx or 5xx status getInputStream throws, so error answers fail the test.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }

    /** An employee registered with the company's code, with the detail filled in, logged in on this phone. */
    JSONObject loggedIn(String nama, String email) throws Exception {
        call("rest_login/daftar", "kode", KODE, "nama", nama, "email", email, "password", "rahasia");
        JSONObject user = call("rest_login/login", "email", email, "password", "rahasia");
        call("rest_login/update_detail", "id", user.getString("id"), "nama", nama, "no_hp", "08123456789", "alamat", "Jl. Merdeka 1", "foto", "");
        for (String key : new String[]{"email", "id", "id_perusahaan", "nama_perusahaan", "nama_depan", "foto"}) session.put(key, user.getString(key));
        return user;
    }

    /** Lets the main looper and the network run until the condition holds (ten seconds at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean held = false;
        // At most 200 checks, each followed by 100 ms of looper time and 50 ms of real sleep,
        // about 10 s of wall time in all.
        for (int i = 0; i < 200 && !(held = condition.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("timed out", held);
    }

    /** The next screen the app opens, started as Android would start it. */
    <T extends Activity> T next(Class<T> screen) throws InterruptedException {
        Intent[] started = new Intent[1];
        // Each poll pops one started intent, so intents without a component are dropped.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null && started[0].getComponent() != null);
        assertTrue("opened " + started[0].getComponent(), started[0].getComponent().getClassName().equals(screen.getName()));
        // Built from the intent the app started, so its extras reach the new screen.
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    /** Pulls the list down, as the user's swipe does. */
    static void swipe(SwipeRefreshLayout list) {
        list.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(list, "mListener")).onRefresh();
    }

    /** Volley's network threads alive now: each request queue starts four, which run until the queue is stopped. */
    static long networkThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().equals("com.android.volley.NetworkDispatcher")).count();
    }

    /** Pulls the list down and waits for it: the refresh must start no new request queue. */
    static void refreshStartsNoNewQueue(SwipeRefreshLayout list) throws InterruptedException {
        long threads = networkThreads();
        swipe(list);
        waitFor(() -> !list.isRefreshing());
        // A new queue shows up as four more dispatcher threads.
        assertEquals("a refresh starts no new request queue", threads, networkThreads());
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
