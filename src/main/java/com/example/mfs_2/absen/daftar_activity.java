/*
 * Registration screen that shows the nama extra it was opened with and checks that name, email and
 * password are filled. It then posts them, together with the kode extra, to rest_login/daftar. A
 * reply with error equal to no shows a success toast and closes the screen so the user can log in.
 * Any other value shows error_detail, and a network failure opens an alert.
 */
package com.example.mfs_2.absen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class daftar_activity extends AppCompatActivity {
    BaseRoute route;
    EditText nama, email, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daftar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);
        ((AppCompatTextView) findViewById(R.id.tvTitle)).setText("Daftar");
        findViewById(R.id.backAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        route = new BaseRoute();

        ((TextView) findViewById(R.id.namaPerusahaan)).setText(getIntent().getStringExtra("nama"));
        nama = findViewById(R.id.namaDaftar);
        email = findViewById(R.id.emailDaftar);
        password = findViewById(R.id.passwordDaftar);
        Button daftar = findViewById(R.id.daftarBtn);

        daftar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three fields must be non-empty. No format check is made on email or password
                // here.
                if((!nama.getText().toString().equals("")) && (!email.getText().toString().equals("")) && (!password.getText().toString().equals(""))) {
                    daftar();
                } else {
                    Toast.makeText(daftar_activity.this, "Mohon isi semua field!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void daftar() {
        // Shown until the reply or the failure arrives.
        final ProgressDialog sendCheck = ProgressDialog.show(this, "", "Connecting", true);
        String url = route.getURL() + "rest_login/daftar";
        RequestQueue queue = BaseRoute.getQueue(this);
        StringRequest myReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The raw reply is logged before it is parsed.
                        Log.d("Info", response);
                        // Dismissed only while the activity is not finishing.
                        if(!isFinishing()){
                            sendCheck.dismiss();
                        }
                        try {
                            JSONObject j = new JSONObject(response);
                            // error equal to no means success. A non-JSON body or a missing key
                            // falls to the catch and shows a generic message.
                            if(j.getString("error").equals("no")) {
                                Toast.makeText(daftar_activity.this, "Pendaftaran berhasil, silahkan login", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(daftar_activity.this, j.getString("error_detail"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(daftar_activity.this, "Respon dari server tidak valid!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(daftar_activity.this);
                builder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            // The OK button does nothing beyond closing the dialog.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) { }
                        });
                AlertDialog dialogc = builder.create();
                dialogc.setTitle("Network Error");
                // Both the progress dismissal and the alert are skipped once the screen is
                // finishing.
                if(!isFinishing()){
                    sendCheck.dismiss();
                    dialogc.show();
                }
            }
        }){
            // Read when Volley builds the body. kode comes from the intent that opened this
            // screen, and the rest from the three fields.
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("kode", getIntent().getStringExtra("kode"));
                params.put("nama", nama.getText().toString());
                params.put("email", email.getText().toString());
                params.put("password", password.getText().toString());
                return params;
            }
        };
        queue.add(myReq);
    }
}
