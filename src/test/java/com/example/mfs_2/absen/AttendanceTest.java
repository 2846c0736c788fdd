/*
 * Robolectric tests of the attendance side against the server that AppTest starts. They cover the
 * dashboard, sending an attendance with a photo and a location, the history list with its detail
 * dialog and photo viewer, the report totals, and the list's filters. Helpers seed records
 * straight through the rest_absensi and rest_ijin endpoints, then the tests open screens and
 * compare what they show with those records. Some checks count Volley's network dispatcher threads
 * to confirm that a reload or refresh reuses an existing request queue.
 */
package com.example.mfs_2.absen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AttendanceTest extends AppTest {

    /**
     * Today shifted by offset days, formatted as dd-MM-yyyy. Calendar.add rolls the month over, so
     * offset 1 on a month's last day gives the 1st of the next month.
     */
    static String day(int offset) {
        Calendar c = Calendar.getInstance(); c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("dd-MM-yyyy").format(c.getTime());
    }

    /**
     * Inserts one attendance with a fresh JPEG and returns the stored photo name from entry 0 of
     * the user's list. The tests rely on that entry being the record just inserted, since the list
     * comes newest first.
     */
    String absen(JSONObject user, String tipe, String location) throws Exception {
        assertEquals("no", call("rest_absensi/insert", "id", user.getString("id"), "tipe", tipe, "location", location, "foto", jpeg()).getString("error"));
        return list("rest_absensi?id=" + user.getString("id")).getJSONObject(0).getString("foto");
    }

    /**
     * Leave with no special time and no photo; the server must answer with error "no".
     */
    void cuti(JSONObject user, String start, String end) throws Exception {
        assertEquals("no", call("rest_ijin/insert", "id", user.getString("id"), "tipe", "cuti", "date_start", start, "date_end", end,
                "notes", "Liburan keluarga", "time_khusus", "", "foto", "").getString("error"));
    }

    /**
     * Waits until the first load has set an adapter, then idles the main looper so the rows are
     * laid out before tests read them.
     */
    activity_list_absen absenList(Intent intent) throws InterruptedException {
        activity_list_absen screen = open(activity_list_absen.class, intent);
        waitFor(() -> rows(screen).getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static RecyclerView rows(activity_list_absen screen) { return screen.findViewById(R.id.listAbsen); }

    /**
     * The adapter's count, which reflects the filters currently applied.
     */
    static int shown(activity_list_absen screen) { return rows(screen).getAdapter().getItemCount(); }


    /**
     * Takes the next started intent without launching its screen, unlike next().
     */
    Intent started() { return shadowOf(app).getNextStartedActivity(); }

    @Test
    public void dashboardShowsUserAndRecentPermissionAndOpensCardsMenuAndExit() throws Exception {
        // A leave for today alone, which the dashboard's recent-permission list must show as its
        // single row.
        cuti(loggedIn("Budi", "budi@contoh.co.id"), day(0), day(0));
        ActivityController<main_activity> dashboard = Robolectric.buildActivity(main_activity.class, new Intent()).setup();
        main_activity main = dashboard.get();
        assertEquals("Budi", text(main, R.id.namaUser));
        assertEquals("PT Maju Fokus Sejahtera", text(main, R.id.namaPT));
        RecyclerView recent = main.findViewById(R.id.quick_ijin);
        waitFor(() -> recent.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recent.getAdapter().getItemCount());
        assertEquals("Liburan keluarga", text(recent.findViewHolderForAdapterPosition(0).itemView, R.id.ket));
        assertEquals("", text(main, R.id.indicator));
        long threads = networkThreads();
        // pause().resume() reruns the dashboard's reload; a new queue would add four dispatcher
        // threads, so the count must not change.
        dashboard.pause().resume();
        assertEquals("back on the dashboard, its reload starts no new request queue", threads, networkThreads());

        int[] cards = {R.id.masukBtn, R.id.keluarBtn, R.id.masukIstBtn, R.id.keluarIstBtn};
        String[] tipe = {"in", "out", "breakin", "breakout"};
        // Each of the four cards must start insert_absen with its tipe, checked on the intent
        // alone.
        for (int i = 0; i < cards.length; i++) {
            main.findViewById(cards[i]).performClick();
            Intent card = started();
            assertEquals(insert_absen.class.getName(), card.getComponent().getClassName());
            assertEquals(tipe[i], card.getStringExtra("tipe"));
        }
        ListView menu = main.findViewById(R.id.navigationMenu);
        // Item 5 of the drawer menu opens the user info screen.
        menu.performItemClick(menu.getChildAt(5), 5, 5);
        next(userinfo_activity.class);

        // Back on the dashboard asks before exiting, and the positive button finishes the
        // activity.
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", shadowOf(exit).getTitle().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void attendanceFromTheDashboardIsStoredWithPhotoAndLocation() throws Exception {
        JSONObject user = loggedIn("Budi", "budi@contoh.co.id");
        main_activity main = open(main_activity.class, new Intent());
        main.findViewById(R.id.masukBtn).performClick();
        insert_absen screen = next(insert_absen.class);
        screen.findViewById(R.id.fotoBtn).performClick();
        photo(screen);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-6.2); here.setLongitude(106.8); here.setTime(System.currentTimeMillis());
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and one fix is simulated before sending; the idle lets the location
        // callback deliver it to the screen.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(gps).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.kirimBtn).performClick();
        waitFor(() -> "Sukses".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.isFinishing());
        JSONObject stored = list("rest_absensi?id=" + user.getString("id")).getJSONObject(0);
        assertEquals("in", stored.getString("status"));
        // Coordinates are stored as "latitude, longitude" text.
        assertEquals("-6.2, 106.8", stored.getString("location"));
        assertTrue(stored.getString("foto").endsWith(".jpg"));
    }

    @Test
    public void historyListsRecordsAndItsDetailShowsMapMarkerAndOpensThePhoto() throws Exception {
        JSONObject user = loggedIn("Budi", "budi@contoh.co.id");
        String foto = absen(user, "in", "-6.2, 106.8");
        absen(user, "out", "-6.3, 106.9");
        activity_list_absen screen = absenList(new Intent());
        // Newest first: the out record sits at position 0 and the in record at position 1.
        assertEquals(2, shown(screen));
        android.view.View masuk = rows(screen).findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Absen Masuk", text(masuk, R.id.tipeAbsen));
        assertEquals("Absen Keluar", text(rows(screen).findViewHolderForAdapterPosition(0).itemView, R.id.tipeAbsen));

        masuk.findViewById(R.id.cardClick).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail.isShowing());
        assertEquals("Absen Masuk", ((TextView) detail.findViewById(R.id.tipeViewAbsen)).getText().toString());
        LatLng[] marker = new LatLng[1];
        ((MapView) detail.findViewById(R.id.mapViewAbsen)).getMapAsync(map -> {
            assertEquals(1, map.getMarkers().size());
            marker[0] = map.getMarkers().get(0).getPosition();
        });
        assertEquals(-6.2, marker[0].latitude, 1e-5);
        assertEquals(106.8, marker[0].longitude, 1e-5);

        detail.findViewById(R.id.fotoDialog).performClick();
        Intent viewer = started();
        assertEquals(view_foto.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the photo path relative to filesupload/, prefixed with
        // foto_absensi/.
        assertEquals("foto_absensi/" + foto, viewer.getStringExtra("foto"));

        SwipeRefreshLayout pull = screen.findViewById(R.id.refreshLayout);
        refreshStartsNoNewQueue(pull);
        // With the server down, a pull shows the Network Error dialog and must still stop the
        // spinner.
        server.stop();
        swipe(pull);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Network Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse("a failed refresh stops spinning", pull.isRefreshing());
    }

    @Test
    public void reportShowsServerTotalsAndItsCardsOpenFilteredLists() throws Exception {
        JSONObject user = loggedIn("Budi", "budi@contoh.co.id");
        cuti(user, day(0), day(1));
        // Approves the first permission record, the two-day leave, so the report counts it.
        server.setIzinStatus(1, "approved");
        absen(user, "in", "-6.2, 106.8");
        absen(user, "out", "-6.2, 106.8");
        activity_report report = open(activity_report.class, new Intent());
        // The report loads asynchronously, so the test waits for the leave total. Today and
        // tomorrow give 2 days, sick leave stays at 0, and the two attendances make both the
        // overall and the monthly total 2.
        waitFor(() -> text(report, R.id.cutiList).equals("2 Hari"));
        assertEquals("0 Hari", text(report, R.id.sakitList));
        assertEquals("2", text(report, R.id.absTotal));
        assertEquals("2", text(report, R.id.absTotalBln));

        report.findViewById(R.id.telatBtn).performClick();
        // The late card opens the attendance list with tipe 2; the sick card opens the permission
        // list with tipe 1.
        assertEquals(2, next(activity_list_absen.class).getIntent().getIntExtra("tipe", -1));
        report.findViewById(R.id.sakitBtn).performClick();
        assertEquals(1, next(activity_list_izin.class).getIntent().getIntExtra("tipe", -1));
    }

    @Test
    public void photoViewerShowsTheStoredPhoto() throws Exception {
        String foto = absen(loggedIn("Budi", "budi@contoh.co.id"), "in", "-6.2, 106.8");
        view_foto viewer = open(view_foto.class, new Intent().putExtra("foto", "foto_absensi/" + foto));
        ImageView image = viewer.findViewById(R.id.fotoView);
        waitFor(() -> image.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The stored JPEG is 24x16 and Glide scales it to the view, so only the width-to-height
        // ratio of 1.5 is compared, within 0.01.
        assertEquals("the stored 24x16 photo, fitted to the screen", 1.5, shown.getWidth() / (double) shown.getHeight(), 0.01);
    }

    /** Sets a date through the filter's date dialog (its OK button applies the filter). */
    static void pickDate(Dialog sheet, int field, int offset) {
        sheet.findViewById(field).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        Calendar c = Calendar.getInstance(); c.add(Calendar.DAY_OF_MONTH, offset);
        ((DatePicker) picker.findViewById(R.id.datePick)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // OK applies the filter at once, and the idle lets the list update before the caller
        // counts rows.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listFiltersByTypeDateRangeLateOnlyAndThisMonth() throws Exception {
        // Restarts an empty server with work starting at midnight, so an in record made during the
        // test counts as late; data is seeded only after the restart.
        serverWith("time_start", "00:00:00");
        JSONObject user = loggedIn("Budi", "budi@contoh.co.id");
        absen(user, "in", "-6.2, 106.8");
        absen(user, "out", "-6.2, 106.8");

        activity_list_absen all = absenList(new Intent());
        assertEquals(2, shown(all));
        all.findViewById(R.id.filterButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((Spinner) sheet.findViewById(R.id.absenList)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("type Absen Keluar", 1, shown(all));
        assertEquals("Absen Keluar", text(rows(all).findViewHolderForAdapterPosition(0).itemView, R.id.tipeAbsen));
        // The type filter stays on while dates change. A start of tomorrow hides today's record
        // (0). A start two days back with an end of yesterday still excludes today (0). Moving the
        // end to today brings back the out record (1).
        pickDate(sheet, R.id.filterDateStart, 1);
        assertEquals("from tomorrow on", 0, shown(all));
        pickDate(sheet, R.id.filterDateStart, -2);
        pickDate(sheet, R.id.filterDateEnd, -1);
        assertEquals("range before today", 0, shown(all));
        pickDate(sheet, R.id.filterDateEnd, 0);
        assertEquals("range up to today", 1, shown(all));

        // Late-only mode keeps just the in record, which is late against the midnight start.
        activity_list_absen late = absenList(new Intent().putExtra("tipe", 2));
        assertEquals("late only", 1, shown(late));
        assertEquals("Absen Masuk", text(rows(late).findViewHolderForAdapterPosition(0).itemView, R.id.tipeAbsen));

        // tipe 1 presets the range to the current month, from the 1st to the last day from
        // getActualMaximum (30 in a 30-day month), so both of today's records show.
        activity_list_absen month = absenList(new Intent().putExtra("tipe", 1));
        Calendar c = Calendar.getInstance();
        String mm = new SimpleDateFormat("MM-yyyy").format(c.getTime());
        assertEquals("01-" + mm, month.startText.getText().toString());
        assertEquals(c.getActualMaximum(Calendar.DAY_OF_MONTH) + "-" + mm, month.endText.getText().toString());
        assertEquals("this month", 2, shown(month));
    }
}
