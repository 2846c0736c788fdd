/*
 * Runs a gated startup for the app. It silences any vibration or ringtone left in alarm_receiver
 * and asks for missing runtime permissions. It then reads a device identifier and stops on a
 * rooted device or when a running non-system package requests ACCESS_MOCK_LOCATION. Otherwise,
 * after a 2-second delay, it asks the server whether this app version is accepted. An accepted
 * version leads to login_activity when no email is stored, or else to validasi and then
 * cekPayment, whose two server answers together choose main_activity, editinfo_detail_activity or
 * login_activity. Most failure paths end in a dialog whose OK button finishes the activity, and
 * handler, runnable and cekTertunda keep the delayed check alive across pause and resume.
 */
package com.example.mfs_2.absen;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessaging;
import com.scottyab.rootbeer.RootBeer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class splash_screen extends AppCompatActivity {
    TelephonyManager telephonyManager;
    BaseRoute route;
    /**
     * Set by initialize to ANDROID_ID on API 29 and up, otherwise to the telephony IMEI or device
     * id, and sent as the "imei" form field in validasi; it stays empty when initialize returns
     * early.
     */
    public String imei = "";
    /**
     * Encrypted preferences holding "email", which decides the path after the version check;
     * cekPayment adds "nama_depan" and "foto" or clears everything when the account check fails.
     */
    SecurePreferences session;
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Counts the permissions still missing in onCreate and sizes the perms array; for example,
     * with only storage and camera missing it ends at 2 and perms holds those two in check order.
     */
    int percek = 0;

    Handler handler;
    Runnable runnable;
    /**
     * True from the moment initialize schedules the version check until the runnable starts it, so
     * onResume reposts the check only while it is still pending.
     */
    boolean cekTertunda = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        Vibrator vibrator;
        // alarm_receiver.v and alarm_receiver.r are static, so a vibration or ringtone started
        // there is stopped as soon as this screen opens; null means nothing was started.
        vibrator = alarm_receiver.v;
        if(vibrator != null){
            vibrator.cancel();
        }
        Ringtone ringtone;
        ringtone = alarm_receiver.r;
        if(ringtone != null){
            ringtone.stop();
        }

        handler = new Handler();
        // Clears the pending flag before calling cekVersion, so a later onResume does not post the
        // check a second time.
        runnable = new Runnable() {
            @Override
            public void run() {
                cekTertunda = false;
                cekVersion();
            }
        };


        route = new BaseRoute();
        session = new SecurePreferences(splash_screen.this,"user-session", "SECRET_KEY_PLACEHOLDER", true);

         //deklarasi telephony manager
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

       // The topic subscription is repeated on every launch of this screen.
       FirebaseMessaging.getInstance().subscribeToTopic("updateClient");

        int readPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int readMapState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int writeState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraState = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        // Collects the missing permissions in the order of the checks below: phone state, fine
        // location, storage, camera.
        List<String> perm = new ArrayList<>();

        if(readPhoneState != PackageManager.PERMISSION_GRANTED){
            percek++;
            perm.add(Manifest.permission.READ_PHONE_STATE);
        }
        if(readMapState != PackageManager.PERMISSION_GRANTED){
            percek++;
            perm.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if(writeState != PackageManager.PERMISSION_GRANTED){
            percek++;
            perm.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if(cameraState != PackageManager.PERMISSION_GRANTED){
            percek++;
            perm.add(Manifest.permission.CAMERA);
        }
        // perm and percek grow together, so the array length equals perm.size() and the loop
        // copies every entry.
        String perms[] = new String[percek];

        for(int aa = 0; aa < perms.length; aa++){
            perms[aa] = perm.get(aa);
            Log.d("perm"+aa, perm.get(aa));
        }

        // With all four granted, initialize runs at once; otherwise it runs only from
        // onRequestPermissionsResult, and only when every requested permission comes back granted.
        if(percek > 0){
            ActivityCompat.requestPermissions(splash_screen.this,perms, PERMISSION_REQUEST_CODE);
        }
        else{
            initialize();
        }
    }

    private void initialize(){
        // Without phone-state access no identifier can be read, so nothing is scheduled and the
        // activity stays on the splash layout.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        // Chooses the identifier by API level: 29 and up use ANDROID_ID, 26 to 28 use getImei, and
        // older levels use getDeviceId.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            imei = Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            Log.d("imei", imei);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            imei = telephonyManager.getImei();
        }
        else{
            imei = telephonyManager.getDeviceId();
        }



        // The root test runs before the fake-location scan, so at most one warning dialog appears,
        // and its OK finishes the activity without any server call.
        RootBeer rootBeer = new RootBeer(this);
        if(rootBeer.isRootedWithoutBusyBoxCheck()){
            AlertDialog.Builder builder = new AlertDialog.Builder(splash_screen.this);
            builder.setMessage("Mohon maaf, perangkat anda sudah di root. Aplikasi ini tidak memperbolehkan adanya akses root.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setTitle("Warning");

            dialog.show();
        }
        else if(getListOfFakeLocationApps(this).size() > 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(splash_screen.this);
            builder.setMessage("Mohon maaf, anda memiliki aplikasi yang dapat memalsukan lokasi gps anda.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setTitle("Warning");

            dialog.show();
        }
        else {
            // The flag is set before posting so that a pause during the 2-second wait still leaves
            // the check pending for onResume.
            cekTertunda = true;
            handler.postDelayed(runnable, 2000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the queued check without touching cekTertunda, so onResume can post it again with
        // a fresh 2-second delay.
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the version check that a pause held back starts again
        if(cekTertunda){
            // Removing first keeps at most one copy of the runnable queued even if onResume runs
            // repeatedly.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 2000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                int hh = 0;
                // hh counts granted entries, and initialize runs when hh equals
                // grantResults.length, which happens only on the last entry with every entry
                // granted; for example, with 3 requested and all granted, hh goes 1, 2, 3 and
                // initialize runs once, but if the second is denied its dialog appears and
                // initialize is never called.
                for(int aa = 0; aa < grantResults.length; aa++){
                    if (grantResults[aa] == PackageManager.PERMISSION_GRANTED) {

                        hh++;
                        if(hh == grantResults.length){
                            initialize();
                        }
                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(splash_screen.this);
                        // Maps the denied permission name to a message index whose order differs
                        // from the request order; any other name keeps -1, matches no case below
                        // and shows nothing.
                        int code = -1;
                        switch (permissions[aa]) {
                            case Manifest.permission.READ_PHONE_STATE:
                                code = 0;
                                break;
                            case Manifest.permission.ACCESS_FINE_LOCATION:
                                code = 1;
                                break;
                            case Manifest.permission.CAMERA:
                                code = 2;
                                break;
                            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                code = 3;
                                break;
                        }
                        // Each case shows the reason for one permission, and OK finishes the
                        // activity, so a single denial ends startup.
                        switch (code) {
                            case 0:
                                builder.setMessage("Aplikasi ini perlu akses ke IMEI anda untuk menjamin keamanan akun anda")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                splash_screen.this.finish();
                                            }
                                        });
                                AlertDialog dialog = builder.create();
                                dialog.setTitle("Warning");
                                dialog.show();

                                break;
                            case 1:
                                builder.setMessage("Aplikasi ini perlu akses map untuk mengetahui lokasi anda saat absensi")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                splash_screen.this.finish();
                                            }
                                        });
                                AlertDialog dialogc = builder.create();
                                dialogc.setTitle("Warning");
                                dialogc.show();
                                break;
                            case 2:

                                builder.setMessage("Aplikasi ini perlu akses kamera untuk pendaftaran dan absensi")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                splash_screen.this.finish();
                                            }
                                        });
                                AlertDialog dialogd = builder.create();
                                dialogd.setTitle("Warning");
                                dialogd.show();
                                break;
                            case 3:
                                builder.setMessage("Aplikasi ini perlu akses storage untuk penyimpanan informasi")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                splash_screen.this.finish();
                                            }
                                        });
                                AlertDialog dialoge = builder.create();
                                dialoge.setTitle("Warning");
                                dialoge.show();
                                break;
                        }
                    }
                }
            }
        }
    }


    private void cekVersion(){
        try {
            // The installed versionName is sent with level=member as query parameters; if the
            // package lookup fails, no request is sent and no dialog appears.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            final ProgressDialog loadCheck = ProgressDialog.show(splash_screen.this, "", "Checking Version", true);
            String url = route.getURL()+"rest_adv/check_version";
            RequestQueue requestQueue = BaseRoute.getQueue(this);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url+"?versi="+pInfo.versionName+"&level=member", null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The progress dialog is dismissed only while the activity is alive,
                            // because dismissing it after finish could fail with a window that is
                            // no longer attached.
                            if(!isFinishing()){
                                loadCheck.dismiss();
                            }

                            try {
                                // An "error" value of "no" means the version is accepted, and a
                                // stored email then sends the user through server validation
                                // instead of the login screen.
                                if(response.getString("error").equals("no")){


                                    if(session.containsKey("email")){
                                        validasi();
                                    }
                                    else{
                                        Intent intent = new Intent(splash_screen.this, login_activity.class);
                                        startActivity(intent);
                                        finish();
                                    }

                                }
                                else{
                                    AlertDialog.Builder builder = new AlertDialog.Builder(splash_screen.this);
                                    builder.setMessage("Tolong update ke aplikasi versi terbaru")
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    String url = "https://play.google.com/store/apps/details?id=com.mfs.absen";
                                                    Intent i2 = new Intent(Intent.ACTION_VIEW);
                                                    i2.setData(Uri.parse(url));
                                                    startActivity(i2);
                                                    finish();
                                                }
                                            });
                                    AlertDialog dialog = builder.create();
                                    dialog.setTitle("Update");

                                    dialog.show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(splash_screen.this);
                    builder.setMessage("Gagal terhubung ke server!")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            });
                    AlertDialog dialogc = builder.create();
                    dialogc.setTitle("Error");
                    // Both dismissing the progress dialog and showing the error dialog are skipped
                    // once the activity is finishing.
                    if(!isFinishing()){
                        loadCheck.dismiss();
                        dialogc.show();
                    }
                }
            }){
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        String responsString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        Log.d("Hasil", responsString);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return super.parseNetworkResponse(response);
                }
            };
            requestQueue.add(jsonObjectRequest);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


    }

    private void validasi(){
        // Posts the stored email and the device identifier, parses the reply into a JSONObject and
        // hands it unread to cekPayment, which interprets it only after the payment check passes;
        // a reply that is not JSON leaves the splash on screen.
        final ProgressDialog loginCheck = ProgressDialog.show(splash_screen.this, "", "Connecting", true);
        String url = route.getURL()+"rest_login/cek_email_imei";
        RequestQueue requestQueue;
        requestQueue = BaseRoute.getQueue(getApplicationContext());

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Info", response);
                        if(!isFinishing()){
                            loginCheck.dismiss();
                        }

                        try {
                            JSONObject j = new JSONObject(response);
                            cekPayment(j);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(splash_screen.this);
                builder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });
                AlertDialog dialogc = builder.create();
                dialogc.setTitle("Network Error");
                if(!isFinishing()){
                    loginCheck.dismiss();
                    dialogc.show();
                }

            }
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", session.getString("email"));
                params.put("imei", imei);

                return params;
            }
        };
        requestQueue.add(request);
    }



    private void cekPayment(final JSONObject data){
        // data is the validasi reply, and the payment status for the stored email has to come back
        // with error "no" before any field of data is read.
        final ProgressDialog loadCheck =  ProgressDialog.show(splash_screen.this,"", "Loading", true);
        String url = route.getURL()+"rest_login/cek_pembayaran?email="+session.getString("email");
        // This request uses its own queue from Volley.newRequestQueue, while the other two calls
        // use BaseRoute.getQueue.
        RequestQueue requestQueue2 = Volley.newRequestQueue(getApplicationContext());

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if(!isFinishing()){
                        loadCheck.dismiss();
                    }

                    if(response.getString("error").equals("no")){
                        // On data error "no", alarm_service is started if it is not running (as a
                        // foreground service on API 26 and up), the name and photo are stored, and
                        // main_activity opens with any incoming "tipe" extra passed along.
                        if(data.getString("error").equals("no")){
                            if(!isMyServiceRunning(alarm_service.class)){
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                {
                                    startForegroundService(new Intent(splash_screen.this, alarm_service.class));
                                }
                                else{
                                    startService(new Intent(splash_screen.this, alarm_service.class));
                                }
                            }

                            session.put("nama_depan", data.getString("nama"));
                            session.put("foto", data.getString("foto"));

                            Intent i = new Intent(splash_screen.this, main_activity.class);
                            if(getIntent().getStringExtra("tipe") != null){
                                i.putExtra("tipe", getIntent().getStringExtra("tipe"));
                            }
                            startActivity(i);
                            finish();
                        }
                        else if(data.getString("error").equals("detail")){
                            if(!isMyServiceRunning(alarm_service.class)){
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                {
                                    startForegroundService(new Intent(splash_screen.this, alarm_service.class));
                                }
                                else{
                                    startService(new Intent(splash_screen.this, alarm_service.class));
                                }
                            }
                            Intent i = new Intent(splash_screen.this, editinfo_detail_activity.class);
                            i.putExtra("tipe", "wajib");
                            startActivity(i);
                            finish();
                        }
                        else{
                            // For any other data error, the server's error_detail is shown, the
                            // user goes to login, and the stored session is wiped, so the next
                            // launch goes through login_activity.
                            Toast.makeText(getApplicationContext(),data.getString("error_detail") ,Toast.LENGTH_LONG).show();
                            Intent i = new Intent(splash_screen.this, login_activity.class);
                            startActivity(i);
                            session.clear();
                            finish();
                        }
                    }
                    else{
                        // A failed payment status shows a blocking dialog whose OK finishes the
                        // activity, whatever the validasi reply said.
                        AlertDialog.Builder builder = new AlertDialog.Builder(splash_screen.this);
                        builder.setMessage("Anda tidak dapat menggunakan aplikasi ini dikarenakan perusahaan anda belum membayar tagihan bulanan. Silahkan hubungi HRD anda untuk melakukan pembayaran!")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                });
                        AlertDialog dialogc = builder.create();
                        dialogc.setTitle("Payment Pending");
                        dialogc.show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // Appending an empty string turns a null message into the text "null"; this path
                // shows no dialog, so the splash layout stays on screen.
                Log.d("Error", e.getMessage()+"");
                if(!isFinishing()){
                    loadCheck.dismiss();
                }
            }
        });
        requestQueue2.add(jsonObjectRequest);
    }

    public static List<String> getListOfFakeLocationApps(Context ctx) {
        List<String> results = getRunningApps(ctx, false);
        // Walks backwards so that removing index i never shifts an index still to be visited; for
        // example, with [a, b, c], removing index 2 and then 1 leaves index 0 in place.
        for (int i = results.size() - 1; i >= 0; i--) {
            if (!hasAppPermission(ctx, results.get(i), "android.permission.ACCESS_MOCK_LOCATION")) {
                results.remove(i);
            }
        }
        return results;
    }

    public static List<String> getRunningApps(Context ctx, boolean ignoreSystemPackages) {

        // Gathers package names from running processes, from the top activities of up to 1000
        // tasks, and from up to 1000 running services; the HashSet then removes duplicates without
        // keeping their order.
        ActivityManager activityManager = (ActivityManager)ctx.getSystemService(ACTIVITY_SERVICE);
        List<String> results = new ArrayList<>();

        for(ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            for(String pkg : processInfo.pkgList) {
                results.add(pkg);
            }
        }

        // Any exception from the task query only skips that source, and the process and service
        // lists are still used.
        try {
            List<ActivityManager.RunningTaskInfo> pids = activityManager.getRunningTasks(1000);
            for (ActivityManager.RunningTaskInfo runningAppProcessInfo : pids) {
                results.add(runningAppProcessInfo.topActivity.getPackageName());
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        for(ActivityManager.RunningServiceInfo runningServiceInfo : activityManager.getRunningServices(1000)) {
            results.add(runningServiceInfo.service.getPackageName());
        }

        List<String> runningApps = new ArrayList<>(new HashSet<>(results));

        // system packages are dropped when the flag is false
        if (!ignoreSystemPackages) {
            // Removal runs backwards for the same reason as in getListOfFakeLocationApps.
            for (int i = runningApps.size() - 1; i >= 0; i--) {
                if (isSystemPackage(ctx, runningApps.get(i))) {
                    runningApps.remove(i);
                }
            }
        }

        return runningApps;
    }

    public static boolean isSystemPackage(Context ctx, String pkgName) {
        final PackageManager pm = ctx.getPackageManager();
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
            // A package counts as system when its FLAG_SYSTEM bit is set; a name the package
            // manager cannot find returns false and is kept as non-system.
            return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean hasAppPermission(Context ctx, String pkgName, String permissionName) {
        final PackageManager pm = ctx.getPackageManager();
        try {
            // Only the permissions the package declares are checked, not whether they were
            // granted; a null list or an unknown package returns false.
            PackageInfo pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
            if (pkgInfo.requestedPermissions != null) {
                for (String info : pkgInfo.requestedPermissions) {
                    if (info.equals(permissionName)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE leaves the service list uncapped, and a match needs the fully
        // qualified class name, so a service of the same simple name in another package does not
        // count.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
