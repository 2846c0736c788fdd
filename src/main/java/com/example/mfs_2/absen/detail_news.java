/*
 * Shows one news item built entirely from intent extras: title, content, date with time, and
 * source. An optional picture is loaded with Glide from the server's filesupload/news folder.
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

public class detail_news extends AppCompatActivity {
    BaseRoute route;
    TextView judul, content, date, source;
    ImageView gambar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_news);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);

        final AppCompatTextView textTitle = findViewById(R.id.tvTitle);
        textTitle.setText("Berita/Info");
        ImageView cancelAction = findViewById(R.id.backAction);
        cancelAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        route = new BaseRoute();
        judul = findViewById(R.id.judulDetail);
        content = findViewById(R.id.contentDetail);
        date = findViewById(R.id.dateDetail);
        source = findViewById(R.id.sourceDetail);
        gambar = findViewById(R.id.gambarDetail);

        Intent i = getIntent();
        judul.setText(i.getStringExtra("title"));
        content.setText(i.getStringExtra("content"));
        // Only the first five characters of time are shown, so 08:30:00 becomes 08:30. The extra
        // must therefore be at least that long.
        date.setText(i.getStringExtra("date") + ", " + i.getStringExtra("time").substring(0, 5));
        source.setText(i.getStringExtra("source"));
        // The literal string null marks an item with no picture. In that case the image view is
        // removed from the layout.
        if (!i.getStringExtra("foto").equals("null")) {
            Glide.with(this).load(route.getURL() + "filesupload/news/" + i.getStringExtra("foto")).into(gambar);
        } else {
            gambar.setVisibility(View.GONE);
        }
    }
}
