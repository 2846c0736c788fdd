/*
 * Robolectric tests for the news list, salary screen, reminder service and alarm receiver, run
 * against the test server from AppTest. Each test logs a user in, seeds data with call(...), opens
 * a screen with open(...) and uses waitFor until background requests finish. It then asserts on
 * views, toasts and the shadows of system services. The salary helpers run in a fixed order:
 * workedWithOvertime seeds the data, then the test opens activity_gaji, optionally chooses a
 * period with monthPicker and choose, and presses cek_gaji through salary. Month labels are built
 * from the current calendar so they match what the app derives from the device clock.
 */
package com.example.mfs_2.absen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class InfoTest extends AppTest {
    /**
     * Indonesian month names indexed like Calendar.MONTH, so index 0 is Januari and 11 is
     * Desember; splitting on single spaces yields exactly 12 entries.
     */
    static final String[] BULAN = "Januari Februari Maret April Mei Juni Juli Agustus September Oktober November Desember".split(" ");
    /**
     * Captured when the test instance is built and reused for expected labels, picker bounds and
     * the weekday check.
     */
    final Calendar now = Calendar.getInstance();
    /**
     * For example, in March 2026 this is "Maret 2026", the form expected in periodeText and after
     * "INFO GAJI " in judul_gaji.
     */
    final String thisMonth = BULAN[now.get(Calendar.MONTH)] + " " + now.get(Calendar.YEAR);

    @Test
    public void newsListOpensTheItemsDetail() throws Exception {
        loggedIn("Budi", "budi@contoh.co.id");
        // The server is stopped before the screen opens so that the first load and the first pull
        // both fail and the failure toast can be checked.
        server.stop();
        activity_news screen = open(activity_news.class, new Intent());
        // loadNews turning INVISIBLE marks the end of the initial load, even though that load
        // failed.
        waitFor(() -> screen.findViewById(R.id.loadNews).getVisibility() == View.INVISIBLE);
        SwipeRefreshLayout pull = screen.findViewById(R.id.refreshLayout);
        swipe(pull);
        waitFor(() -> !pull.isRefreshing());
        assertEquals("a failed refresh says so", "Gagal terhubung ke server!", ShadowToast.getTextOfLatestToast());
        // With the server back, a second pull must fill the list with the single seeded news item.
        startServer();
        swipe(pull);
        RecyclerView rows = screen.findViewById(R.id.listNews);
        waitFor(() -> rows.getAdapter() != null && rows.getChildCount() == 1);
        // The indicator text is empty once there are rows to show.
        assertEquals("", text(screen, R.id.indicator));
        refreshStartsNoNewQueue(pull);
        View item = rows.getChildAt(0);
        assertEquals("Libur Akhir Tahun", text(item, R.id.judulNews));
        // Clicking the card starts detail_news; next(...) builds the activity from the intent that
        // was started.
        item.findViewById(R.id.cardClick).performClick();
        detail_news detail = next(detail_news.class);
        assertEquals("Libur Akhir Tahun", text(detail, R.id.judulDetail));
        assertEquals("Kantor tutup tanggal 31 Desember. Selamat berlibur bersama keluarga.", text(detail, R.id.contentDetail));
        assertEquals("Admin HRD", text(detail, R.id.sourceDetail));
        // The date is expected as dd-MM-yyyy, HH:mm.
        assertEquals("15-12-2026, 09:30", text(detail, R.id.dateDetail));
    }

    /** Budi came in today (photo and place as the app sends them) and HR approved an overtime of this month. */
    String workedWithOvertime(String duration) throws Exception {
        // Stores one check-in of type in for today, then one lembur request for today with the
        // given HH:mm duration, and approves it so it counts toward this month's overtime.
        String id = loggedIn("Budi", "budi@contoh.co.id").getString("id");
        call("rest_absensi/insert", "id", id, "tipe", "in", "location", "-6.2, 106.8", "foto", jpeg());
        // rest_ijin takes dd-MM-yyyy dates, and the same day is used for both start and end.
        String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        call("rest_ijin/insert", "id", id, "tipe", "lembur", "date_start", today, "date_end", today, "notes", "Stok opname", "time_khusus", duration, "foto", "");
        server.setIzinStatus(1, "approved");
        return id;
    }

    /** Clicks cek_gaji and returns the gaji_item view it puts into info_gaji. */
    static View salary(activity_gaji screen) throws InterruptedException {
        // The fragment is added asynchronously after the click, so the wait checks both that it is
        // a gaji_item and that its view is already created.
        screen.findViewById(R.id.cek_gaji).performClick();
        waitFor(() -> {
            Fragment f = screen.getSupportFragmentManager().findFragmentById(R.id.info_gaji);
            return f instanceof gaji_item && f.getView() != null;
        });
        // The lookup is repeated after waiting because the lambda can only return a boolean.
        return screen.getSupportFragmentManager().findFragmentById(R.id.info_gaji).getView();
    }

    @Test
    public void salaryOfThisMonthIsShownInRupiahAndItsSlipDownloaded() throws Exception {
        // 2 hours 30 minutes of overtime, expected below as "2 Jam 30 Menit".
        workedWithOvertime("02:30");
        activity_gaji screen = open(activity_gaji.class, new Intent());
        assertEquals(thisMonth, text(screen, R.id.periodeText));
        View slip = salary(screen);
        assertEquals("1 Hari", text(slip, R.id.hari_kerja));
        assertEquals("2 Jam 30 Menit", text(slip, R.id.lembur));
        // Worked numbers: 150.000 basic pay for one day, and 2.5 hours × 25.000 = 62.500 overtime,
        // giving a total of 212.500, in Rupiah format with dot thousands and comma decimals.
        assertEquals("Rp. 150.000,00", text(slip, R.id.gaji_pokok));
        assertEquals("Rp. 62.500,00", text(slip, R.id.gaji_lembur));
        assertEquals("Rp. 212.500,00", text(slip, R.id.total_gaji));

        slip.findViewById(R.id.downloadBtn).performClick();
        // The download button queues a DownloadManager request, and getRequest(0) is the first one
        // queued.
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        String url = shadowOf(request).getUri().toString(), base = new BaseRoute().getURL();
        assertTrue(url, url.startsWith(base + "rest_hrd/detail_gaji?id="));
        // The URL minus the base is replayed against the server, and the body must begin with
        // "%PDF", the PDF file signature.
        assertTrue(send(url.substring(base.length())).startsWith("%PDF"));
    }

    /** Opens the month picker from periodeText: [month, year] pickers of the shown dialog. */
    static NumberPicker[] monthPicker(activity_gaji screen) {
        screen.findViewById(R.id.periodeText).performClick();
        // The dialog's custom view holds the month picker as child 0 and the year picker as child
        // 1.
        ViewGroup pickers = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        return new NumberPicker[]{(NumberPicker) pickers.getChildAt(0), (NumberPicker) pickers.getChildAt(1)};
    }

    /**
     * month is 0-based (0 to 11), as the picker bounds asserted below show.
     */
    static void choose(NumberPicker[] pickers, int month, int year) {
        pickers[0].setValue(month);
        pickers[1].setValue(year);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the positive button run, so periodeText and the screen's
        // period fields are updated before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void monthPickerSpansNineteenNinetyToThisYearAndWholeHoursOfOvertimeShowNoMinutes() throws Exception {
        // Whole-hour overtime, used to check that no minutes part is shown.
        String id = workedWithOvertime("03:00");
        activity_gaji screen = open(activity_gaji.class, new Intent());
        NumberPicker[] pickers = monthPicker(screen);
        assertEquals(0, pickers[0].getMinValue());
        assertEquals(11, pickers[0].getMaxValue());
        assertEquals(1990, pickers[1].getMinValue());
        assertEquals(now.get(Calendar.YEAR), pickers[1].getMaxValue());

        // Value 2 in the 0-based month picker is March, shown as "Maret 2025".
        choose(pickers, 2, 2025);
        assertEquals("Maret 2025", text(screen, R.id.periodeText));
        screen.findViewById(R.id.cek_gaji).performClick();
        // The expected toast is read from the same endpoint for the month with no attendance, so
        // the server's error text is not hard-coded here.
        String noWork = call("rest_adv/gaji_per_karyawan?id_karyawan=" + id + "&id_perusahaan=1&bulan=03&tahun=2025").getString("error_detail");
        waitFor(() -> noWork.equals(ShadowToast.getTextOfLatestToast()));
        // The screen keeps the chosen month as a zero-padded, 1-based string (2 becomes "03") and
        // the year as an int.
        assertEquals("03", screen.sendbulan);
        assertEquals(2025, screen.tahun);

        // Choosing the current month again brings back the overtime seeded today.
        choose(monthPicker(screen), now.get(Calendar.MONTH), now.get(Calendar.YEAR));
        View slip = salary(screen);
        assertEquals("INFO GAJI " + thisMonth, text(slip, R.id.judul_gaji));
        // Whole hours print as "3 Jam " with a trailing space and no minutes, and 3 × 25.000 gives
        // 75.000.
        assertEquals("3 Jam ", text(slip, R.id.lembur));
        assertEquals("Rp. 75.000,00", text(slip, R.id.gaji_lembur));
    }

    @Test
    public void reminderServiceStoresTheShiftSetsFourAlarmsAndIsRestartedWhenDestroyed() throws Exception {
        // The shift start is set to midnight, which has already passed today, while the other
        // three times come from the server's defaults.
        serverWith("time_start", "00:00:00"); // a time already passed today
        loggedIn("Budi", "budi@contoh.co.id");
        ServiceController<alarm_service> service = Robolectric.buildService(alarm_service.class).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Four alarms are expected: shift start, shift end, rest start and rest end.
        waitFor(() -> shadowOf(alarms).getScheduledAlarms().size() == 4);
        Set<String> times = new HashSet<>();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            times.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("waktu"));
        assertEquals(Set.of("00:00:00", "17:00:00", "12:00:00", "13:00:00"), times);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            assertTrue("no alarm is set in the past", alarm.triggerAtTime > System.currentTimeMillis());
        assertEquals("00:00:00", session.getString("time_start"));
        assertEquals("17:00:00", session.getString("time_end"));
        assertEquals("12:00:00", session.getString("rest_start"));
        assertEquals("13:00:00", session.getString("rest_end"));
        long threads = networkThreads();
        // Thirty minutes of main-looper time run the periodic reload, and the network thread count
        // must be unchanged afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertEquals("the half-hourly reload starts no new request queue", threads, networkThreads());

        service.destroy();
        // Idling after destroy lets the service's restart request be recorded as the next started
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(alarm_service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    void receive(String waktu) {
        // Calls the receiver directly with the extras an alarm intent would carry, tipe time_start
        // plus the given time.
        new alarm_receiver().onReceive(app, new Intent(app, alarm_receiver.class).putExtra("tipe", "time_start").putExtra("waktu", waktu));
    }

    @Test
    public void reminderRingsOnlyOnWeekdaysAndOnlyBeforeItsTime() throws Exception {
        int day = now.get(Calendar.DAY_OF_WEEK);
        // Expectations branch on the current weekday, so the test holds on any day of the week.
        boolean weekday = day != Calendar.SATURDAY && day != Calendar.SUNDAY;
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM); // the phone has an alarm sound, its ringer is on
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Ring volume is set above zero, and the default alarm sound gets a 60-second media entry
        // so that playing it can succeed under Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(60000, 0));

        // Midnight has already passed, so nothing may notify, ring or open a screen.
        receive("00:00:00");
        assertEquals(0, shadowOf(notifications).size());
        assertNull(shadowOf(app).getNextStartedActivity());

        // 23:59:59 is still ahead for almost the whole day, so on weekdays this must notify,
        // vibrate and open alarm_activity.
        receive("23:59:59");
        assertEquals(weekday ? 1 : 0, shadowOf(notifications).size());
        assertEquals(weekday, shadowOf(vibrator).isVibrating());
        if (!weekday) {
            assertNull(shadowOf(app).getNextStartedActivity());
            return;
        }
        assertTrue(alarm_receiver.r.isPlaying());
        alarm_activity ringing = next(alarm_activity.class);
        // For tipe time_start the screen shows "ABSEN MASUK".
        assertEquals("ABSEN MASUK", text(ringing, R.id.keterangan));
        // The stop button must end the sound and the vibration, clear the notification and finish
        // the screen.
        ringing.findViewById(R.id.stopAlarm).performClick();
        assertFalse(alarm_receiver.r.isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(ringing.isFinishing());
    }
}
