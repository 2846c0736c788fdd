/*
 * Shows the signed-in member's attendance summary: the name and profile photo come from stored
 * session values, and six cards each open a list screen with an int "tipe" extra. On creation it
 * covers the screen with a progress dialog and sends one Volley GET for the dashboard totals. The
 * success path fills six counters. The error path builds a dialog whose OK closes the screen. Both
 * paths dismiss the progress dialog only while the activity is not finishing. The request subclass
 * logs the raw body before the normal JSON parsing runs.
 */
package com.example.mfs_2.absen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class activity_report extends AppCompatActivity {

    /**
     * Supplies the server base URL that both the photo path and the dashboard request are built
     * on.
     */
    BaseRoute route;
    /**
     * Session store opened under the name "user-session"; its "id", "nama_depan" and "foto"
     * entries are the values this screen reads.
     */
    SecurePreferences session;

    CardView total,periode,cutiBtn,telatBtn,izinBtn,
            sakitBtn;
    TextView cuti,izin,sakit,telat,absTotal,absBulan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        // Initialize session
        route = new BaseRoute();
        session = new SecurePreferences(activity_report.this, "user-session", "SECRET_KEY_PLACEHOLDER", true);

        // Initialize btn action
        ImageView backAction = findViewById(R.id.backAction);
        backAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Set user name
        TextView namaUser = findViewById(R.id.namaUser);
        namaUser.setText(session.getString("nama_depan"));

        // Set profile image
        ImageView profile = findViewById(R.id.profile);
        // The photo URL is the base URL, then the thumbnail folder, then the stored file name;
        // Glide loads it asynchronously and ties the load to this activity's lifecycle.
        Glide.with(activity_report.this).load(route.getURL() + "filesupload/foto_profile/thumb/" + session.getString("foto")).into(profile);

        // Initialize text view
        cuti = findViewById(R.id.cutiList);
        izin = findViewById(R.id.izinList);
        sakit = findViewById(R.id.sakitList);
        telat = findViewById(R.id.telatList);
        absBulan = findViewById(R.id.absTotalBln);
        absTotal = findViewById(R.id.absTotal);

        // Initialize btn action
        total = findViewById(R.id.totalBtn);
        // Total, periode and telat open activity_list_absen with tipe 0, 1 and 2, while izin,
        // sakit and cuti open activity_list_izin with 3, 1 and 2. The same number therefore
        // selects a different list depending on the target screen.
        total.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity_report.this, activity_list_absen.class);
                intent.putExtra("tipe",0);
                startActivity(intent);
            }
        });

        periode = findViewById(R.id.periodeBtn);
        periode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity_report.this, activity_list_absen.class);
                intent.putExtra("tipe",1);
                startActivity(intent);
            }
        });

        izinBtn = findViewById(R.id.izinBtn);
        izinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity_report.this, activity_list_izin.class);
                intent.putExtra("tipe", 3);
                startActivity(intent);
            }
        });

        sakitBtn = findViewById(R.id.sakitBtn);
        sakitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity_report.this, activity_list_izin.class);
                intent.putExtra("tipe", 1);
                startActivity(intent);
            }
        });

        cutiBtn = findViewById(R.id.cutiBtn);
        cutiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity_report.this, activity_list_izin.class);
                intent.putExtra("tipe", 2);
                startActivity(intent);
            }
        });

        telatBtn = findViewById(R.id.telatBtn);
        telatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity_report.this, activity_list_absen.class);
                intent.putExtra("tipe",2);
                startActivity(intent);
            }
        });

        // This overload shows an indeterminate spinner that the back key cannot cancel, so only
        // the two response handlers below remove it.
        final ProgressDialog loadCheck = ProgressDialog.show(activity_report.this,"","Loading",true);
        String url = route.getURL() + "rest_adv/dashboard_member";
        RequestQueue queue = BaseRoute.getQueue(this);
        // The member id from the session is appended to the URL as the "id" query parameter; the
        // request is queued only at the end of onCreate.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET ,url +"?id="+session.getString("id"), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getString throws when a key is missing, and the fields are set in
                            // order. A missing "tSakit", for example, leaves cuti and izin updated
                            // and the later four at their layout text. The three day counts get a
                            // " Hari" suffix, so "3" shows as "3 Hari".
                            cuti.setText(response.getString("tCuti") + " Hari");
                            izin.setText(response.getString("tIjin") + " Hari");
                            sakit.setText(response.getString("tSakit") + " Hari");
                            telat.setText(response.getString("tTelat"));
                            absBulan.setText(response.getString("bln_t_all"));
                            absTotal.setText(response.getString("absensi_all"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity_report.this, "Respon dari server tidak valid!", Toast.LENGTH_SHORT).show();
                        }
                        // Placed after the try/catch so the dialog also closes when the response
                        // is malformed; the isFinishing check avoids touching windows of an
                        // activity that is already closing.
                        if(!isFinishing()){
                            loadCheck.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity_report.this);
                builder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the network error closes the report screen, since it
                                // has nothing to show without the server data.
                                finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setTitle("Network Error");
                // Both the dismiss and the alert happen only while the activity is alive, so a
                // closed screen gets no dialog.
                if(!isFinishing()){
                    loadCheck.dismiss();
                    alert.show();
                }
            }
        }){
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The body is decoded with the charset from the response headers only for the
                    // log line. The returned response comes from the parent parser, which reads
                    // the same bytes again.
                    String jsonString = new String(response.data,HttpHeaderParser.parseCharset(response.headers));
                    Log.d("Hasil",jsonString);
                } catch (UnsupportedEncodingException e) {
                    // An unknown charset only skips the log line; parsing still continues below.
                    e.printStackTrace();
                }
                return super.parseNetworkResponse(response);
            }
        };
        queue.add(jsonRequest);
    }
}
