/*
 * Keeps the shift reminders up to date. On creation it enters the foreground with an ongoing
 * notification on Android 8.0 and later, and prepares a self-repeating Handler task. Each start
 * command runs that task at once. Each run fetches the member's shift times, stores them in the
 * session, schedules four exact wake-up alarms to alarm_receiver, and re-posts itself half an hour
 * later. When destroyed, the service stops the task and broadcasts to alarm_restart.
 */
package com.example.mfs_2.absen;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class alarm_service extends Service {

    public static int cek = 0;
    BaseRoute route;
    public Handler handler = null;
    SecurePreferences session;
    public static Runnable runnable;
    /**
     * Order matters: the entry at index k is scheduled with PendingIntent request code k+1, which
     * gives each reminder type its own slot, from 1 to 4.
     */
    String[] param = new String[]{
            "time_start",
            "time_end",
            "rest_start",
            "rest_end"
    };
    public static Vibrator v;
    public static Ringtone r;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        // Initialize session
        route = new BaseRoute();
        session = new SecurePreferences(alarm_service.this, "user-session", "SECRET_KEY_PLACEHOLDER", true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String CHANNEL_ID = "channel_alarm";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Reminder Absen",
                    NotificationManager.IMPORTANCE_DEFAULT);

            ((NotificationManager) alarm_service.this.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.small_notification)
                    .setContentTitle("Reminder Service")
                    .setContentText("Reminder absen sedang berjalan")
                    .build();

            // Id 10 is distinct from the receiver's alarm notification id 6, so stopping an alarm
            // leaves this notification in place.
            startForeground(10, notification);
        }

        // Created in onCreate on the main thread, so the runnable runs there too.
        handler = new Handler();

        runnable = new Runnable() {
            @Override
            public void run() {
                setAlarm();
                // Re-posting after AlarmManager.INTERVAL_HALF_HOUR (30 minutes) keeps the fetch
                // repeating for as long as the service lives.
                handler.postDelayed(runnable, AlarmManager.INTERVAL_HALF_HOUR);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        handler.postDelayed(runnable, 0);
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removing the callback ends the half-hourly task before the restart broadcast goes out.
        handler.removeCallbacks(runnable);
        Intent broadcastIntent = new Intent(this, alarm_restart.class);
        sendBroadcast(broadcastIntent);
    }

    private void setAlarm() {

        String url = route.getURL() + "rest_absensi/detail_shift";
        RequestQueue queue = BaseRoute.getQueue(this);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET , url + "?id_karyawan=" + session.getString("id"),   null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Success is signalled by "error" equal to "no". Any other value only
                            // shows "error_detail" and leaves previously scheduled alarms as they
                            // were.
                            if(response.getString("error").equals("no")){
                                AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                for(int i = 1; i < 5; i++){
                                    // The raw shift time is also stored in the session under its
                                    // param key.
                                    session.put(param[i-1], response.getString(param[i-1]));
                                    Log.d("Alarm", "Set " + i);
                                    String[] sTime = response.getString(param[i-1]).split(":");
                                    // The "HH:mm:ss" parts set today's hour, minute and second.
                                    // For "08:00:00" the trigger is 07:59:10. At 07:00 it is set
                                    // for today; at 07:59:30 that moment has passed, so it moves
                                    // to 07:59:10 tomorrow.
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTimeInMillis(System.currentTimeMillis());
                                    calendar.set(Calendar.HOUR_OF_DAY,Integer.parseInt(sTime[0]));
                                    calendar.set(Calendar.MINUTE,Integer.parseInt(sTime[1]));
                                    calendar.set(Calendar.SECOND,Integer.parseInt(sTime[2]));
                                    // a time already passed today rings tomorrow
                                    if(calendar.getTimeInMillis() - 50000 <= System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);
                                    Intent myIntent = new Intent(alarm_service.this, alarm_receiver.class);
                                    myIntent.putExtra("tipe",param[i-1]);
                                    myIntent.putExtra("waktu",response.getString(param[i-1]));
                                    // Request code i with FLAG_UPDATE_CURRENT replaces the earlier
                                    // alarm of the same type, so each half-hourly refresh
                                    // reschedules instead of stacking alarms.
                                    PendingIntent pendingIntent = PendingIntent.getBroadcast(alarm_service.this, i, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    // The 50 second lead makes the receiver fire before the shift
                                    // time, which its before-check requires.
                                    // setExactAndAllowWhileIdle lets the alarm fire even while the
                                    // device idles.
                                    alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() - 50000, pendingIntent);
                                }
                            }else{
                                Toast.makeText(alarm_service.this, response.getString("error_detail"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            // Network failures are dropped; the next half-hourly run tries again.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        queue.add(jsonRequest);
    }
}
