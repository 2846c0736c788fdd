/*
 * Shows the signed-in user's profile from the "user-session" preferences and offers two actions:
 * editing the profile and sending feedback. Company name and email are filled once in onCreate.
 * The first name and photo thumbnail are filled in onPostResume, so values saved by
 * editinfo_detail_activity appear when the user returns here. The photo is loaded with Glide from
 * the server's filesupload/foto_profile/thumb folder.
 */
package com.example.mfs_2.absen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class userinfo_activity extends AppCompatActivity {
    BaseRoute route; SecurePreferences session; RequestOptions requestOptions;
    TextView nama; ImageView foto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);

        ActionBar actionBar = getSupportActionBar();
        // Replaces the title bar with the shared abs_layout, whose title text and back arrow are
        // then looked up through the activity.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);
        ((AppCompatTextView) findViewById(R.id.tvTitle)).setText("Info User");
        findViewById(R.id.backAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        requestOptions = new RequestOptions();
        // With disk and memory caching both off, every resume fetches the thumbnail afresh from
        // the server.
        requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestOptions.skipMemoryCache(true);
        // The animation shows while loading; default_profile shows if the load fails.
        requestOptions.placeholder(R.drawable.progress_animation);
        requestOptions.error(R.drawable.default_profile);

        route = new BaseRoute();
        session = new SecurePreferences(this, "user-session", "SECRET_KEY_PLACEHOLDER", true);

        nama = findViewById(R.id.namaInfo);
        foto = findViewById(R.id.fotoInfo);
        ((TextView) findViewById(R.id.namaPTInfo)).setText(session.getString("nama_perusahaan"));
        ((TextView) findViewById(R.id.emailInfo)).setText(session.getString("email"));

        findViewById(R.id.editBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(userinfo_activity.this, editinfo_detail_activity.class));
            }
        });
        findViewById(R.id.feedbackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(userinfo_activity.this, feedback.class));
            }
        });
    }

    /**
     * Runs on the first show and again after each return from another screen, refreshing the
     * fields that editing can change.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        nama.setText(session.getString("nama_depan"));
        Glide.with(this).setDefaultRequestOptions(requestOptions).load(route.getURL()+"filesupload/foto_profile/thumb/"+session.getString("foto")).into(foto);
    }
}
