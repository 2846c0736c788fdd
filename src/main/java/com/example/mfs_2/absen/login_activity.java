/*
 * Signs a user in. The login button first checks that both fields are non-empty, then posts the
 * email and password as form parameters to rest_login/login through the queue that
 * BaseRoute.getQueue returns. A JSON answer whose error field is "no" has six user fields written
 * into the "user-session" preferences, after which splash_screen is started and this screen
 * finishes. Any other error value is shown as a toast carrying the server's error_detail. A
 * progress dialog covers the request and is dismissed on both the answer path and the
 * network-error path. The register link opens scan_code.
 */
package com.example.mfs_2.absen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class login_activity extends AppCompatActivity {
    BaseRoute route;
    EditText email, password;
    /**
     * Holds the signed-in user's fields after a successful login; the other screens read them back
     * under the same keys.
     */
    SecurePreferences session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Opened with the same name, key and flag as userinfo_activity and the tests, so all of
        // them read and write the same stored values.
        session = new SecurePreferences(this, "user-session", "SECRET_KEY_PLACEHOLDER", true);
        route = new BaseRoute();

        email = findViewById(R.id.emailLogin);
        password = findViewById(R.id.passwordLogin);
        Button login = findViewById(R.id.loginBtn);
        TextView daftar = findViewById(R.id.daftarBtn);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exactly empty string is refused, so a field holding just spaces passes
                // and is sent as typed.
                if((!email.getText().toString().equals("")) && (!password.getText().toString().equals(""))) {
                    login();
                } else {
                    Toast.makeText(login_activity.this, "Mohon isi semua field!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        daftar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration begins with scanning the company code, so the scanner opens here
                // rather than a form.
                startActivity(new Intent(login_activity.this, scan_code.class));
            }
        });
    }

    /**
     * Builds and enqueues one POST and returns at once. Volley delivers both callbacks on the main
     * thread, so they can touch views and dialogs directly.
     */
    private void login() {
        // An indeterminate dialog stays up until an answer or error arrives; the tests take its
        // absence as proof that no request went out.
        final ProgressDialog loginCheck = ProgressDialog.show(this, "", "Connecting", true);
        String url = route.getURL() + "rest_login/login";
        RequestQueue queue = BaseRoute.getQueue(this);
        StringRequest myReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Info", response);
                        // Skipped when the user has already left the screen while the request was
                        // in flight.
                        if(!isFinishing()){
                            loginCheck.dismiss();
                        }
                        try {
                            JSONObject j = new JSONObject(response);
                            // A missing key makes getString throw a JSONException, which ends in
                            // the invalid-response toast below.
                            if(j.getString("error").equals("no")) {
                                session.put("email", j.getString("email"));
                                session.put("id", j.getString("id"));
                                session.put("id_perusahaan", j.getString("id_perusahaan"));
                                session.put("nama_perusahaan", j.getString("nama_perusahaan"));
                                session.put("nama_depan", j.getString("nama_depan"));
                                session.put("foto", j.getString("foto"));
                                startActivity(new Intent(login_activity.this, splash_screen.class));
                                // Removes the login screen, so Back from the next screens does not
                                // return here.
                                finish();
                            } else {
                                Toast.makeText(login_activity.this, j.getString("error_detail"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(login_activity.this, "Respon dari server tidak valid!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // Every Volley failure ends here with the same generic dialog, including a timeout
                // or a non-2xx reply; its OK button only closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(login_activity.this);
                builder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) { }
                        });
                AlertDialog dialogc = builder.create();
                dialogc.setTitle("Network Error");
                // Both the dismiss and the show are skipped once the activity is finishing.
                if(!isFinishing()){
                    loginCheck.dismiss();
                    dialogc.show();
                }
            }
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email.getText().toString());
                params.put("password", password.getText().toString());
                return params;
            }
        };
        queue.add(myReq);
    }
}
