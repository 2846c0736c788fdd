/*
 * Starts alarm_service on any broadcast this receiver gets: as a foreground service from Android
 * 8.0 (API 26), which limits background starts, and otherwise as a plain service.
 */
package com.example.mfs_2.absen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class alarm_restart extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, alarm_service.class));
        } else {
            context.startService(new Intent(context, alarm_service.class));
        }
    }
}
