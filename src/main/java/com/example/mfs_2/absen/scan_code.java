/*
 * Shows a full-screen ZXing camera scanner and checks the scanned code against the server's
 * rest_adv/cek_kode endpoint. The camera runs only between onResume and onPause, and this activity
 * is registered as the result handler on each resume. When a code is read, a progress dialog
 * covers the screen and the URL-encoded code is sent by GET. A reply whose error field is no opens
 * daftar_activity with the code and company name; any other reply shows error_detail as a toast.
 */
package com.example.mfs_2.absen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;

public class scan_code extends AppCompatActivity implements ZXingScannerView.ResultHandler{
    BaseRoute route; private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state); mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView); route = new BaseRoute();
    }

    @Override
    public void onResume() {
        super.onResume(); mScannerView.setResultHandler(this); mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause(); mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        final ProgressDialog loadCheck = ProgressDialog.show(this, "", "Loading", true); String url = route.getURL()+"rest_adv/cek_kode";
        RequestQueue queue = BaseRoute.getQueue(getApplicationContext()); final String kode = rawResult.getText(); Log.d("Kode", kode);
        // Uri.encode keeps characters such as spaces or & in the scanned text from breaking the
        // query string.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url+"?kode="+Uri.encode(kode), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if(response.getString("error").equals("no")) {
                        Intent next = new Intent(scan_code.this, daftar_activity.class);
                        next.putExtra("kode", kode); next.putExtra("nama", response.getString("nama_perusahaan"));
                        startActivity(next);
                    } else {
                        Toast.makeText(getApplicationContext(), response.getString("error_detail"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Whatever the outcome, including a JSON parse failure, the activity finishes and
                // the dialog closes, so each launch handles one scan. A network error does the
                // same, with only a log entry and no message to the user.
                finish(); loadCheck.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error", ""+error.getMessage()); loadCheck.dismiss(); finish();
            }
        }); queue.add(jsonRequest);
    }
}
