/*
 * Tests for permission requests (izin): the list screen, each type's detail dialog, the type and
 * date filters, and the submission form. employeeWithPermissions seeds four requests, and izinList
 * opens activity_list_izin and waits until rows are bound. detail, pick and count then drive the
 * dialogs and read the adapter. Rows come newest first, so row 0 is the lembur and row 3 the cuti.
 * The dates are fixed, in December and March 2026, and do not depend on today.
 */
package com.example.mfs_2.absen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class IzinTest extends AppTest {
    /**
     * Matches the dd-MM-yyyy form in which the server returns dates.
     */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    /** Budi with, oldest first: a cuti, a sakit without and one with an attachment, a lembur (the list shows newest first). */
    String employeeWithPermissions() throws Exception {
        String id = loggedIn("Budi", "budi@contoh.co.id").getString("id");
        // Columns are tipe, notes, time_khusus and foto; only the second sakit has an attachment
        // and only the lembur has a duration.
        String[][] rows = {{"cuti", "Liburan", "", ""}, {"sakit", "Demam", "", ""},
                {"sakit", "Flu", "", jpeg()}, {"lembur", "Stok opname", "02:30", ""}};
        // All four requests cover the same span, 20-12-2026 to 24-12-2026.
        for (String[] r : rows)
            call("rest_ijin/insert", "id", id, "tipe", r[0], "date_start", "20-12-2026", "date_end", "24-12-2026", "notes", r[1], "time_khusus", r[2], "foto", r[3]);
        return id;
    }

    activity_list_izin izinList(Intent intent) throws InterruptedException {
        activity_list_izin screen = open(activity_list_izin.class, intent);
        waitFor(() -> rows(screen).getAdapter() != null);
        // Idling after the adapter appears lets the RecyclerView lay out and bind its rows.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static RecyclerView rows(activity_list_izin screen) {
        return screen.findViewById(R.id.listIjin);
    }

    static int count(activity_list_izin screen) {
        // Idles first so a filter change made just before is applied to the adapter.
        shadowOf(Looper.getMainLooper()).idle();
        return rows(screen).getAdapter().getItemCount();
    }

    /** Clicks the row and returns the detail dialog it opens. */
    static AlertDialog detail(activity_list_izin screen, int row) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the row
        // is scrolled into view and the looper idled first.
        rows(screen).scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        rows(screen).findViewHolderForAdapterPosition(row).itemView.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Detail Izin", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Opens a date dialog through its view and confirms the date there. */
    static void pick(View opener, LocalDate date) {
        opener.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.datePick)).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permissionsListShowsEachTypesDetailAndAttachment() throws Exception {
        employeeWithPermissions();
        activity_list_izin screen = izinList(new Intent());
        assertEquals(4, count(screen));
        SwipeRefreshLayout pull = screen.findViewById(R.id.refreshLayout);
        refreshStartsNoNewQueue(pull);

        // Row 3 is the oldest request, the cuti, and a new request's status is "waiting".
        AlertDialog cuti = detail(screen, 3);
        assertEquals("cuti", text(cuti, R.id.tipeIjin));
        assertEquals("Budi", text(cuti, R.id.userIjin));
        assertEquals("waiting", text(cuti, R.id.statusApp));
        assertEquals("20-12-2026", text(cuti, R.id.dateStart));
        assertEquals("24-12-2026", text(cuti, R.id.dateEnd));
        assertEquals("Liburan", text(cuti, R.id.ket));

        AlertDialog lembur = detail(screen, 0);
        assertEquals("20-12-2026", text(lembur, R.id.dateLembur));
        // The 02:30 overtime is expected to appear as "2".
        assertEquals("2", text(lembur, R.id.timeLembur));

        // Row 2 is the sakit without a photo, so asking for its attachment only shows a toast.
        detail(screen, 2).findViewById(R.id.viewLampiran).performClick();
        assertEquals("Tidak ada lampiran", ShadowToast.getTextOfLatestToast());

        AlertDialog sakit = detail(screen, 1);
        assertEquals("Flu", text(sakit, R.id.ket));
        sakit.findViewById(R.id.viewLampiran).performClick();
        // The photo screen receives the stored file name prefixed with "foto_ijin/".
        assertEquals("foto_ijin/" + text(sakit, R.id.namaLampiran), next(view_foto.class).getIntent().getStringExtra("foto"));

        // The tipe extra 1 limits the list to sakit requests, of which two were seeded.
        activity_list_izin onlySakit = izinList(new Intent().putExtra("tipe", 1));
        assertEquals(2, count(onlySakit));
        for (int i = 0; i < 2; i++)
            assertEquals("sakit", ((TextView) rows(onlySakit).findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tipeIjin)).getText().toString());
    }

    /** Opens the form from the list's + button, with a type, a start date and notes. */
    activity_insert_izin form(activity_list_izin list, int type, String notes) throws InterruptedException {
        list.findViewById(R.id.add_izin).performClick();
        activity_insert_izin form = next(activity_insert_izin.class);
        ((Spinner) form.findViewById(R.id.tipeIzin)).setSelection(type);
        // Idles so the spinner's selection handling runs before the date is picked.
        shadowOf(Looper.getMainLooper()).idle();
        pick(form.findViewById(R.id.dateStartBtn), LocalDate.of(2026, 3, 7));
        ((EditText) form.findViewById(R.id.notesText)).setText(notes);
        return form;
    }

    JSONObject submit(activity_insert_izin form, String id) throws Exception {
        form.findViewById(R.id.kirimBtn).performClick();
        // The form finishes after a successful submit, and only then is the newest stored request
        // read back.
        waitFor(form::isFinishing);
        return list("rest_ijin/data_ijin_member?id_karyawan=" + id).getJSONObject(0);
    }

    @Test
    public void askingForSickLeaveWithPhotoAndOvertimeWithDurationStoresThemWaiting() throws Exception {
        String id = loggedIn("Budi", "budi@contoh.co.id").getString("id");
        activity_list_izin list = open(activity_list_izin.class, new Intent());

        activity_insert_izin sakit = form(list, 0, "Demam tinggi");
        pick(sakit.findViewById(R.id.dateEndBtn), LocalDate.of(2026, 3, 9));
        sakit.findViewById(R.id.fotoBtn).performClick();
        // Clicking fotoBtn and then calling photo supplies a picture to the form.
        photo(sakit);
        JSONObject stored = submit(sakit, id);
        assertEquals("sakit", stored.getString("tipe"));
        assertEquals("waiting", stored.getString("status"));
        assertEquals("Budi", stored.getString("first_name"));
        assertEquals("07-03-2026", stored.getString("date_start"));
        assertEquals("09-03-2026", stored.getString("date_end"));
        assertEquals("Demam tinggi", stored.getString("notes"));
        // A JSON null read with getString comes back as the text "null".
        assertEquals("null", stored.getString("time_khusus"));
        assertNotEquals("null", stored.getString("foto"));

        // No end date is picked for lembur, and the stored end date equals the start date
        // 07-03-2026.
        activity_insert_izin lembur = form(list, 5, "Stok opname");
        lembur.findViewById(R.id.timeLayout).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Setting 2 and 30 is expected to be stored as "02:30".
        time.updateTime(2, 30);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        stored = submit(lembur, id);
        assertEquals("lembur", stored.getString("tipe"));
        assertEquals("waiting", stored.getString("status"));
        assertEquals("02:30", stored.getString("time_khusus"));
        assertEquals("07-03-2026", stored.getString("date_end"));
        assertEquals("Stok opname", stored.getString("notes"));
        assertEquals("null", stored.getString("foto"));
    }

    @Test
    public void listFiltersByTypeAndByDateRangeOfTheRequest() throws Exception {
        String id = employeeWithPermissions();
        // The filters work on the request's own "date" field, not on date_start, so the range
        // bounds below are taken from it.
        LocalDate requested = LocalDate.parse(list("rest_ijin/data_ijin_member?id_karyawan=" + id).getJSONObject(0).getString("date"), DAY);
        activity_list_izin screen = izinList(new Intent());
        screen.findViewById(R.id.filterButton).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner type = sheet.findViewById(R.id.absenList);

        // Index 6 keeps only the single lembur, and index 0 shows all four again.
        type.setSelection(6);
        assertEquals(1, count(screen));
        type.setSelection(0);
        assertEquals(4, count(screen));

        pick(sheet.findViewById(R.id.filterDateStart), requested.plusDays(1));
        assertEquals("a start date alone keeps what comes from it on", 0, count(screen));
        // The range from requested+1 to requested+2 still excludes the day the requests were made.
        pick(sheet.findViewById(R.id.filterDateEnd), requested.plusDays(2));
        assertEquals(0, count(screen));
        // From requested to requested+2 includes all four, which shows the start bound is
        // inclusive.
        pick(sheet.findViewById(R.id.filterDateStart), requested);
        assertEquals("ends are inclusive", 4, count(screen));
        type.setSelection(1);
        assertEquals(2, count(screen));
        // An end date before the start date leaves no sakit rows.
        pick(sheet.findViewById(R.id.filterDateEnd), requested.minusDays(1));
        assertEquals(0, count(screen));
    }
}
