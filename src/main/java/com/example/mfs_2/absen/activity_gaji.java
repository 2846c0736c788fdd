/*
 * Lets the user pick a month and year, then fetches that period's salary for the logged-in
 * employee from a REST endpoint and shows the result in a fragment. onCreate sets up a custom
 * action bar and defaults the period to the current month. It also wires the period text to a
 * month picker that updates the bulan and tahun fields. loadData reads those fields when the check
 * button is pressed, so the request uses the last period picked.
 */
package com.example.mfs_2.absen;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.whiteelephant.monthpicker.MonthPickerDialog;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class activity_gaji extends AppCompatActivity {

    TextView periode, changePeriode;
    Button checkGaji;
    BaseRoute route;
    SecurePreferences session;
    /**
     * bulan is 0-based like Calendar months (January is 0) and tahun is the full year; both change
     * only in onCreate and in the picker callback.
     */
    int bulan, tahun;
    /**
     * The month as sent to the server: 1-based and two digits.
     */
    String sendbulan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gaji);

        final ActionBar actionBar = getSupportActionBar();
        // Showing only the custom view swaps the default title for abs_layout, whose tvTitle and
        // backAction views are looked up right after.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView textviewTitle = findViewById(R.id.tvTitle);
        textviewTitle.setText("Informasi Gaji");

        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        route = new BaseRoute();
        // Session storage from which loadData reads the id and id_perusahaan values.
        session = new SecurePreferences(this, "user-session", "SECRET_KEY_PLACEHOLDER", true);
        final Calendar today = Calendar.getInstance(TimeZone.getDefault());
        bulan = today.get(Calendar.MONTH);
        tahun = today.get(Calendar.YEAR);
        periode = findViewById(R.id.periodeText);
        // Shows the Indonesian month name and the year, e.g. month 2 gives "Maret" followed by the
        // year.
        periode.setText(setBulan(today.get(Calendar.MONTH))+" "+today.get(Calendar.YEAR));
        periode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current month and year every time, limited to years from
                // 1990 up to the current one. A chosen value only updates the fields and the
                // label; nothing is fetched until the check button is pressed.
                new MonthPickerDialog.Builder(activity_gaji.this, new MonthPickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(int selectedMonth, int selectedYear) {
                        bulan = selectedMonth;
                        tahun = selectedYear;
                        periode.setText(setBulan(selectedMonth)+" "+selectedYear);
                    }
                },
                        today.get(Calendar.YEAR), today.get(Calendar.MONTH))
                        .setActivatedMonth(today.get(Calendar.MONTH))
                        .setMinYear(1990)
                        .setActivatedYear(today.get(Calendar.YEAR))
                        .setMaxYear(today.get(Calendar.YEAR))
                        .setMinMonth(Calendar.JANUARY)
                        .setTitle("Pilih Periode")
                        .setMonthRange(Calendar.JANUARY, Calendar.DECEMBER)
                        .build()
                        .show();
            }
        });
        checkGaji = findViewById(R.id.cek_gaji);
        checkGaji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData(v);
            }
        });
    }

    public void loadData(View v){
        // Indeterminate progress dialog that stays up until one of the two listeners dismisses it.
        final ProgressDialog loadGaji = ProgressDialog.show(activity_gaji.this, "", "Connecting", true);

        String url = route.getURL() + "rest_adv/gaji_per_karyawan";
        RequestQueue queue = BaseRoute.getQueue(activity_gaji.this);
        // Calendar months are 0-based but the server expects 1-based, zero-padded months: bulan 2
        // becomes 3 and then "03", while bulan 10 becomes 11 and is sent as "11".
        final int bulanfinal = bulan+1;
        if(bulanfinal < 10){
            sendbulan = "0"+bulanfinal;
        }else{
            sendbulan = bulanfinal+"";
        }
        // GET request with no body; the employee and company ids come from the session, and the
        // period from the values just computed.
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET,
                url+"?id_karyawan="+session.getString("id")+"&id_perusahaan="+session.getString("id_perusahaan")+"&bulan="+sendbulan+"&tahun="+tahun,
                null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The server signals success with error equal to "no"; the fragment
                            // then receives the whole response along with the 1-based month and
                            // the year.
                            if(response.getString("error").equals("no")) {
                                FragmentManager fm = getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.info_gaji, gaji_item.newInstance(response, bulanfinal, tahun)).commit();
                            }else{
                                Toast.makeText(activity_gaji.this, response.getString("error_detail"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // Reached when error or error_detail is missing from the response.
                            e.printStackTrace();
                            Toast.makeText(activity_gaji.this, "Respon dari server tidak valid!", Toast.LENGTH_SHORT).show();
                        }
                        // The dismiss is skipped once the activity is finishing, since its window
                        // may already be going away.
                        if(!isFinishing()){
                            loadGaji.dismiss();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or HTTP failure, both the dismiss and the toast are skipped
                        // once the activity is finishing.
                        if(!isFinishing()){
                            loadGaji.dismiss();
                            Toast.makeText(activity_gaji.this, "Gagal terhubung ke server!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
        queue.add(getRequest);
    }

    /**
     * Maps a Calendar month constant, 0 to 11, to its Indonesian name; any other value returns an
     * empty string.
     */
    public String setBulan(int bulan){
        String thisBulan = "";
        switch(bulan){
            case Calendar.JANUARY:
                thisBulan = "Januari";
                break;
            case Calendar.FEBRUARY:
                thisBulan = "Februari";
                break;
            case Calendar.MARCH:
                thisBulan = "Maret";
                break;
            case Calendar.APRIL:
                thisBulan = "April";
                break;
            case Calendar.MAY:
                thisBulan = "Mei";
                break;
            case Calendar.JUNE:
                thisBulan = "Juni";
                break;
            case Calendar.JULY:
                thisBulan = "Juli";
                break;
            case Calendar.AUGUST:
                thisBulan = "Agustus";
                break;
            case Calendar.SEPTEMBER:
                thisBulan = "September";
                break;
            case Calendar.OCTOBER:
                thisBulan = "Oktober";
                break;
            case Calendar.NOVEMBER:
                thisBulan = "November";
                break;
            case Calendar.DECEMBER:
                thisBulan = "Desember";
                break;
        }
        return thisBulan;
    }
}
