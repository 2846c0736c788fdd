/*
 * Full-screen alarm screen opened by alarm_receiver. It wakes the display and shows over the lock
 * screen, labels the alarm from the "tipe" extra, and has a stop button. The stop button silences
 * the vibrator and ringtone that the receiver left in its static fields, removes notification 6
 * and closes the screen. It depends on the receiver setting those statics before launching it.
 */
package com.example.mfs_2.absen;

import android.app.NotificationManager;
import android.content.Context;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class alarm_activity extends AppCompatActivity {

    Vibrator vibrator;
    Ringtone ringtone;
    TextView ket;
    Button stop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together these flags put the window over the lock screen, dismiss the keyguard, and turn
        // the display on and keep it on while the alarm rings.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_alarm);

        ket = findViewById(R.id.keterangan);
        String tipeAbsen = getIntent().getStringExtra("tipe");
        // A value that matches none of the four cases leaves the label at its layout text.
        switch (tipeAbsen){
            case "rest_end":{
                ket.setText("ABSEN SELESAI ISTIRAHAT");
                break;
            }
            case "rest_start":{
                ket.setText("ABSEN MULAI ISTIRAHAT");
                break;
            }
            case "time_start":{
                ket.setText("ABSEN MASUK");
                break;
            }
            case "time_end":{
                ket.setText("ABSEN PULANG");
                break;
            }
        }

        // These are borrowed rather than created here, so stopping them silences the exact
        // instances the receiver started.
        vibrator = alarm_receiver.v;
        ringtone = alarm_receiver.r;
        // Stop Alarm
        stop = findViewById(R.id.stopAlarm);
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.cancel();
                ringtone.stop();
                NotificationManager manager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // 6 is the id under which alarm_receiver posts its notification.
                manager.cancel(6);
                finish();
            }
        });
    }
}
