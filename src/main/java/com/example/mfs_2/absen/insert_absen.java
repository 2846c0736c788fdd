/*
 * Records an attendance event of the kind given by the tipe extra (in, out, breakin or breakout),
 * with a camera photo and the device's GPS position, and posts it to rest_absensi/insert. The
 * location comes first from the last known GPS fix, then from live updates that overwrite it on
 * each new fix until onDestroy removes the listener. The photo arrives through onActivityResult as
 * a Base64 JPEG. Sending is only allowed once both foto and lokasi are set. The JSON reply closes
 * the screen on success or shows the server's error_detail.
 */
package com.example.mfs_2.absen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class insert_absen extends AppCompatActivity {
    BaseRoute route;
    SecurePreferences session;
    /**
     * foto and lokasi start null, and the send button treats null as not ready.
     */
    String tipe, foto, lokasi;
    ImageView fotoAbsen;
    TextView lokasiText;
    LocationManager locationManager;
    LocationListener listener;

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_absen);

        tipe = getIntent().getStringExtra("tipe");
        String judul = "";
        // Any other tipe leaves the title empty, but the value is still sent unchanged.
        switch (tipe) {
            case "in": judul = "Absen Masuk"; break;
            case "out": judul = "Absen Keluar"; break;
            case "breakin": judul = "Absen Mulai Istirihat"; break;
            case "breakout": judul = "Absen Selesai Istirahat"; break;
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);

        final AppCompatTextView textTitle = findViewById(R.id.tvTitle);
        textTitle.setText(judul);
        ImageView cancelAction = findViewById(R.id.backAction);
        cancelAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        session = new SecurePreferences(this, "user-session", "SECRET_KEY_PLACEHOLDER", true);
        route = new BaseRoute();

        ((TextView) findViewById(R.id.tipeInsert)).setText(judul);
        fotoAbsen = findViewById(R.id.fotoAbsen);
        lokasiText = findViewById(R.id.lokasiText);
        // Stays until the first location fix arrives.
        lokasiText.setText("Mencari lokasi...");

        Button fotoBtn = findViewById(R.id.fotoBtn);
        fotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
            }
        });

        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                setLokasi(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Shows a cached fix at once when there is one, so the user need not wait for a fresh one.
        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            setLokasi(last);
        }
        // A minimum time and distance of 0 ask for every update. Each fix replaces lokasi, so the
        // latest one is used.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);

        Button kirim = findViewById(R.id.kirimBtn);
        kirim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending needs both a photo and at least one location fix.
                if (foto != null && lokasi != null) {
                    sendAbsen();
                } else {
                    Toast.makeText(insert_absen.this, "Mohon ambil foto dan tunggu lokasi anda!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Formats latitude then longitude, so -6.2 and 106.8 give -6.2, 106.8.
     */
    private void setLokasi(Location location) {
        lokasi = location.getLatitude() + ", " + location.getLongitude();
        lokasiText.setText(lokasi);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful capture for request code 1 sets foto. A cancel leaves it as before.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            fotoAbsen.setImageBitmap(bitmap);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Quality 90, encoded with NO_WRAP so the form field holds one unbroken string.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            foto = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops GPS updates so the listener does not outlive the screen.
        locationManager.removeUpdates(listener);
        super.onDestroy();
    }

    private void sendAbsen() {
        final ProgressDialog sendCheck;
        // Shown until a reply or failure arrives, and both listeners dismiss it.
        sendCheck = ProgressDialog.show(this,"","Connecting",true);
        final String url = route.getURL() + "rest_absensi/insert";
        RequestQueue queue = BaseRoute.getQueue(this);
        StringRequest myReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        sendCheck.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // error equal to no means success, and other values show error_detail.
                            // A reply that is not JSON shows a generic message.
                            if(jsonObject.getString("error").equals("no")){
                                Toast.makeText(insert_absen.this,"Sukses" , Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(insert_absen.this,jsonObject.getString("error_detail") , Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(insert_absen.this, "Respon dari server tidak valid!", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(insert_absen.this);
                        builder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.setTitle("Network Error");
                        sendCheck.dismiss();
                        // The alert is only shown while the screen is not finishing.
                        if(!isFinishing()){
                            dialog.show();
                        }
                    }
                } ){
            // Read when Volley builds the body, so the location held at that moment is the one
            // sent.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("id", session.getString("id"));
                params.put("tipe", tipe);
                params.put("location", lokasi);
                params.put("foto", foto);

                return params;
            }
        };
        queue.add(myReq);
    }
}
