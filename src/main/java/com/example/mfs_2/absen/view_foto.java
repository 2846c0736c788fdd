/*
 * Shows one server image full screen. The caller puts a path below filesupload/ into the "foto"
 * extra (the history screen passes foto_absensi/ plus the file name), and Glide loads it into the
 * single ImageView. The back arrow in the custom title bar just finishes the screen.
 */
package com.example.mfs_2.absen;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;

public class view_foto extends AppCompatActivity {
    BaseRoute route;
    ImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_foto);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);

        final AppCompatTextView textTitle = findViewById(R.id.tvTitle);
        textTitle.setText("Foto");
        ImageView cancelAction = findViewById(R.id.backAction);
        cancelAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        route = new BaseRoute();
        image = findViewById(R.id.fotoView);
        // A missing extra gives null, which string concatenation turns into the text "null" in the
        // URL.
        String foto = getIntent().getStringExtra("foto");
        Glide.with(this).load(route.getURL() + "filesupload/" + foto).into(image);
    }
}
