/*
 * Lets the user edit name, phone number, address and profile photo, and posts them to
 * rest_login/update_detail. The current photo is loaded from the server with caching off. A camera
 * shot replaces it on screen and is kept in foto as a Base64 JPEG. When opened with the tipe extra
 * wajib, the screen cannot be left by the back button or back action until a save succeeds, after
 * which it starts splash_screen. On success, the session's nama_depan and foto entries are
 * overwritten with the values the server returns.
 */
package com.example.mfs_2.absen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class editinfo_detail_activity extends AppCompatActivity {
    BaseRoute route; SecurePreferences session;
    /**
     * foto stays empty unless a photo was taken, and it is sent as is.
     */
    EditText nama, noHp, alamat; ImageView fotoEdit; String foto = "";
    /**
     * True when the intent's tipe extra is wajib. equals is called on the literal, so a missing
     * extra gives false.
     */
    boolean wajib;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editinfo_detail);
        wajib = "wajib".equals(getIntent().getStringExtra("tipe"));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);
        ((AppCompatTextView) findViewById(R.id.tvTitle)).setText("Edit Info");
        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // In wajib mode the only way out of this screen is a successful save.
        if(wajib) back.setVisibility(View.GONE);

        RequestOptions requestOptions = new RequestOptions();
        // Disk and memory caches are skipped, so the photo is fetched anew each time. The
        // placeholder shows while loading, and default_profile shows on failure.
        requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestOptions.skipMemoryCache(true);
        requestOptions.placeholder(R.drawable.progress_animation);
        requestOptions.error(R.drawable.default_profile);

        route = new BaseRoute();
        session = new SecurePreferences(this, "user-session", "SECRET_KEY_PLACEHOLDER", true);

        nama = findViewById(R.id.namaEdit);
        // Only the name is prefilled from the session. Phone and address start empty and must be
        // typed before saving.
        nama.setText(session.getString("nama_depan"));
        noHp = findViewById(R.id.noHpEdit);
        alamat = findViewById(R.id.alamatEdit);
        fotoEdit = findViewById(R.id.fotoEdit);
        // The thumbnail path is built from the session's foto entry.
        Glide.with(this).setDefaultRequestOptions(requestOptions).load(route.getURL()+"filesupload/foto_profile/thumb/"+session.getString("foto")).into(fotoEdit);

        findViewById(R.id.fotoBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
            }
        });
        findViewById(R.id.simpanBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three text fields are required, but the photo is optional.
                if((!nama.getText().toString().equals("")) && (!noHp.getText().toString().equals("")) && (!alamat.getText().toString().equals(""))) {
                    simpan();
                } else {
                    Toast.makeText(editinfo_detail_activity.this, "Mohon isi semua field!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1 && resultCode == RESULT_OK && data != null) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            Glide.with(this).clear(fotoEdit); // a late profile load must not replace the new photo
            fotoEdit.setImageBitmap(bitmap);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Encoded at full JPEG quality with NO_WRAP, so the Base64 string has no line breaks.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            foto = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
    }

    @Override
    public void onBackPressed() {
        // In wajib mode, back is blocked with a prompt to complete the data.
        if(wajib) {
            Toast.makeText(this, "Mohon lengkapi data diri anda", Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    private void simpan() {
        final ProgressDialog sendCheck = ProgressDialog.show(this, "", "Connecting", true);
        String url = route.getURL() + "rest_login/update_detail";
        RequestQueue queue = BaseRoute.getQueue(this);
        StringRequest myReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Info", response);
                        if(!isFinishing()){
                            sendCheck.dismiss();
                        }
                        try {
                            JSONObject j = new JSONObject(response);
                            // error equal to no means the data was saved. The session then takes
                            // the name and photo file name from the reply, so later reads of these
                            // entries see the new values.
                            if(j.getString("error").equals("no")) {
                                session.put("nama_depan", j.getString("nama"));
                                session.put("foto", j.getString("foto"));
                                Toast.makeText(editinfo_detail_activity.this, "Sukses", Toast.LENGTH_SHORT).show();
                                // In wajib mode the splash screen is started before this one
                                // closes.
                                if(wajib) startActivity(new Intent(editinfo_detail_activity.this, splash_screen.class));
                                finish();
                            } else {
                                Toast.makeText(editinfo_detail_activity.this, j.getString("error_detail"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(editinfo_detail_activity.this, "Respon dari server tidak valid!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(editinfo_detail_activity.this);
                builder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) { }
                        });
                AlertDialog dialogc = builder.create();
                dialogc.setTitle("Network Error");
                // Both the dismissal and the alert are skipped once the screen is finishing.
                if(!isFinishing()){
                    sendCheck.dismiss();
                    dialogc.show();
                }
            }
        }){
            // Read when Volley builds the body. id comes from the session, and foto is empty when
            // no new photo was taken.
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", session.getString("id"));
                params.put("nama", nama.getText().toString());
                params.put("no_hp", noHp.getText().toString());
                params.put("alamat", alamat.getText().toString());
                params.put("foto", foto);
                return params;
            }
        };
        queue.add(myReq);
    }
}
