/*
 * Shows one month's salary summary from a JSON object and lets the user download that month's slip
 * as a PDF. newInstance stores the data, month and year in static fields, so every instance of
 * this fragment renders whatever the latest call stored. initialize fills the text views, turning
 * the overtime "hours:minutes" string into words and formatting money with dot grouping and comma
 * decimals. The download button hands a DownloadManager request to the system, which saves the
 * file into the public Download folder.
 */
package com.example.mfs_2.absen;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class gaji_item extends Fragment {
    /**
     * Static and shared by all instances; it must be set through newInstance before onCreateView
     * runs, or initialize reads null.
     */
    public static JSONObject dataGaji;
    TextView judul, hari, lembur, pokok, gajlembur, total;
    public static int monthData, yearData;
    BaseRoute route;
    SecurePreferences session;

    public static gaji_item newInstance(JSONObject data, int bulan, int tahun) {
        gaji_item fragment = new gaji_item();
        dataGaji= data;
        // Converts a 1-based month to Calendar's 0-based constants used by setBulan; for example
        // bulan 3 becomes 2, which is Calendar.MARCH and gives "Maret".
        monthData = bulan-1;
        yearData = tahun;
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gaji_item, container, false);

        route = new BaseRoute();
        session = new SecurePreferences(getActivity(), "user-session", "SECRET_KEY_PLACEHOLDER", true);

        initialize(v);

        return v;
    }

    public void initialize(View v) {
        judul = v.findViewById(R.id.judul_gaji);
        hari = v.findViewById(R.id.hari_kerja);
        lembur = v.findViewById(R.id.lembur);
        pokok = v.findViewById(R.id.gaji_pokok);
        gajlembur = v.findViewById(R.id.gaji_lembur);
        total = v.findViewById(R.id.total_gaji);
        judul.setText("INFO GAJI "+ setBulan(monthData) + " "+ yearData);

        try {
            // With these symbols, 1500000.5 formats as "1.500.000,50" and 0 as "0,00".
            DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
            symbols.setDecimalSeparator(',');
            symbols.setGroupingSeparator('.');

            decimalFormat.setDecimalFormatSymbols(symbols);
            // Expects at least "hours:minutes", so "02:30" becomes "2 Jam 30 Menit" and "03:00"
            // becomes "3 Jam " with no minutes part.
            String[] lemburTime = dataGaji.getString("lamalembur").split(":");
            int hour = Integer.parseInt(lemburTime[0]);
            int minute = Integer.parseInt(lemburTime[1]);
            String displayLembur = hour+" Jam ";
            if (minute > 0)
                displayLembur += minute + " Menit";

            hari.setText(dataGaji.getString("lamakerja")+ " Hari");
            lembur.setText(displayLembur);
            // BigDecimal keeps the server's decimal string exact before formatting, so no double
            // rounding creeps into the displayed amount.
            pokok.setText("Rp. "+decimalFormat.format(new BigDecimal(dataGaji.getString("gPokok"))));
            gajlembur.setText("Rp. "+decimalFormat.format(new BigDecimal(dataGaji.getString("gLembur"))));
            total.setText("Rp. "+decimalFormat.format(new BigDecimal(dataGaji.getString("tGaji"))));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Button downloadBtn = v.findViewById(R.id.downloadBtn);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Builds the slip URL from the record "id" and names the file "Gaji
                    // <month>-<year> - <first_name>.pdf" through downloadFile.
                    downloadFile(route.getURL() + "rest_hrd/detail_gaji?id=" + dataGaji.getString("id"), dataGaji.getString("first_name"), setBulan(monthData) + "-" + yearData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void downloadFile(String url, String user, String bulan) {
        Toast.makeText(getActivity(), "Downloading", Toast.LENGTH_SHORT).show();
        DownloadManager dLoadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("Report Gaji");
        request.setDescription("Downloading");
        // Keeps the system notification visible after the download finishes, so the user can open
        // the PDF from it.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        // The file goes into the shared "Download" directory, not app-private storage.
        request.setDestinationInExternalPublicDir("Download", "Gaji " + bulan + " - " + user + ".pdf");
        dLoadManager.enqueue(request);
    }

    /**
     * Maps Calendar's 0-based month constants to Indonesian month names; any value outside 0–11
     * returns an empty string, which leaves a gap in the title.
     */
    public String setBulan(int bulan) {
        switch (bulan) {
            case Calendar.JANUARY :
                return "Januari";
            case Calendar.FEBRUARY :
                return "Februari";
            case Calendar.MARCH :
                return "Maret";
            case Calendar.APRIL :
                return "April";
            case Calendar.MAY :
                return "Mei";
            case Calendar.JUNE :
                return "Juni";
            case Calendar.JULY :
                return "Juli";
            case Calendar.AUGUST :
                return "Agustus";
            case Calendar.SEPTEMBER :
                return "September";
            case Calendar.OCTOBER :
                return "Oktober";
            case Calendar.NOVEMBER :
                return "November";
            case Calendar.DECEMBER :
                return "Desember";
            default :
                return "";
        }
    }
}
