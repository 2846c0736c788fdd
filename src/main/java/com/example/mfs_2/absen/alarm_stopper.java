/*
 * Handles a broadcast by calling cancel and stop on two static fields that alarm_receiver holds.
 */
package com.example.mfs_2.absen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class alarm_stopper extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Both fields must already be assigned; if either is null, this call throws.
        alarm_receiver.v.cancel();
        alarm_receiver.r.stop();
    }
}
