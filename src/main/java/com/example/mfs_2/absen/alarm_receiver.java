/*
 * Handles the exact alarms that alarm_service schedules. It acts on weekdays only, and only while
 * the current time of day is still before the shift time in the "waktu" extra. It then labels the
 * reminder from the "tipe" extra and posts notification 6, whose tap broadcasts to alarm_stopper.
 * It also starts a repeating vibration and the default alarm ringtone and opens alarm_activity.
 * The vibrator and ringtone go into public static fields so alarm_activity, a separate component,
 * can later stop the same instances.
 */
package com.example.mfs_2.absen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class alarm_receiver extends BroadcastReceiver {

    /**
     * Overwritten on each firing and read by alarm_activity, so a later alarm replaces the
     * references to the earlier one.
     */
    public static Vibrator v;
    public static Ringtone r;
    int tipe = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Uses the device's default calendar, so on Saturday and Sunday the broadcast arrives but
        // nothing rings.
        if(!(day == Calendar.SATURDAY || day == Calendar.SUNDAY)){
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
            Date d = new Date();
            String cekTime = df.format(d);
            // The service schedules each alarm 50 seconds before the shift time. For waktu
            // "08:00:00" the alarm fires near 07:59:10, and "07:59:10" is before "08:00:00". A
            // broadcast delivered at or after the shift time rings nothing.
            if(checktimings(cekTime, intent.getStringExtra("waktu"))){
                String tipeAbsen = "";
                // The chosen label is used twice: upper-cased as the notification title and inside
                // the body sentence.
                switch (intent.getStringExtra("tipe")){
                    case "rest_end":{
                        tipe = 4;
                        tipeAbsen = "absen selesai istirahat";
                        break;
                    }
                    case "rest_start":{
                        tipe = 3;
                        tipeAbsen = "absen mulai istirahat";
                        break;
                    }
                    case "time_start":{
                        tipe = 1;
                        tipeAbsen = "absen masuk";
                        break;
                    }
                    case "time_end":{
                        tipe = 2;
                        tipeAbsen = "absen keluar";
                        break;
                    }
                }
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent myIntent = new Intent(context, alarm_stopper.class);

                // Request code 6 with FLAG_UPDATE_CURRENT makes every firing reuse one
                // PendingIntent and only refresh its extras.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 6, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Channels do not exist before Android 8.0, so the empty channel id given to this
                // builder is ignored there.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"");
                    Notification notification = builder.setAutoCancel(true)
                            .setSmallIcon(R.drawable.small_notification)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                            .setContentTitle(tipeAbsen.toUpperCase())
                            .setContentText("Sudah saatnya anda melakukan " + tipeAbsen + ", klik untuk menutup alarm.")
                            .setContentIntent(pendingIntent)
                            .build();
                    manager.notify(6, notification);
                }else{
                    //Metode notification untuk android 8.0 keatas
                    NotificationChannel channel = new NotificationChannel("default", "Channel Global", NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    // Creating a channel again with the existing "default" id does not add a
                    // second channel, so this can run on every alarm.
                    manager.createNotificationChannel(channel);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"default");
                    Notification notification = builder.setAutoCancel(true)
                            .setSmallIcon(R.drawable.small_notification)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                            .setContentTitle(tipeAbsen.toUpperCase())
                            .setContentText("Sudah saatnya anda melakukan " + tipeAbsen + ", klik untuk menutup alarm.")
                            .setContentIntent(pendingIntent)
                            .build();
                    // Uses id 6 as in the older branch, so a new alarm replaces any reminder still
                    // showing and alarm_activity can cancel it by that id.
                    manager.notify(6, notification);
                }

                v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // 0 : Start without a delay
                // 1000 : Vibrate for 1000 milliseconds
                // 500 : Pause for 500 milliseconds
                long[] mVibratePattern = new long[]{0, 1000, 500};
                // Repeat index 0 restarts the pattern from its first element, so the 1 s on, 0.5 s
                // off cycle continues until alarm_activity calls cancel().
                v.vibrate(mVibratePattern, 0);

                // Ringtone Code
                r = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                // setLooping exists only from Android 9; on older versions the ringtone plays
                // through once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    r.setLooping(true);
                }
                r.play();

                Intent i = new Intent(context, alarm_activity.class);
                // Needed because the receiver's Context is not an Activity, and starting an
                // activity from it without a new task throws.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("tipe",intent.getStringExtra("tipe"));
                context.startActivity(i);
            }
        }
    }

    // True when the first time of day is earlier than the second
    private boolean checktimings(String stime, String capture_time) {

        // Both strings are parsed with the same pattern, so each becomes that time on the epoch
        // date and before() compares only time of day. For example, "23:59:59" is never before
        // "00:00:30".
        boolean valid = false;

        Date time1 = null;
        Date captureTime = null;
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

        try {
            time1 = sdf.parse(stime);
            captureTime = sdf.parse(capture_time);
        } catch (ParseException e) {
            e.printStackTrace();
            // A time that cannot be parsed counts as not earlier, so no alarm rings.
            return false;
        }

        if(time1.before(captureTime))
            valid = true;

        return valid;
    }
}
