/*
 * Acts as the home screen after login. It fills a navigation drawer with the session's first name,
 * company name and profile photo, wires four cards that open insert_absen with a different "tipe"
 * extra, and shows a horizontal list of permits fetched from the server. loadIzin runs once from
 * onCreate and, on success, creates the adapter and sets cek. From then on every onPostResume
 * calls refreshIzin, which only swaps the data in that same adapter. The session store, the
 * BaseRoute URL and the shared Volley queue are the state all these paths read. Back closes an
 * open drawer first; otherwise it asks before finishing.
 */
package com.example.mfs_2.absen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.navigation.NavigationView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

public class main_activity extends AppCompatActivity {
    TextView nama, ind; int pos = 0; BaseRoute route; SecurePreferences session; DrawerLayout drawer;
    izinDashboardAdapter adap; ListView menu; ArrayList<Integer> prev; RoundedImageView profile;
    /**
     * cek stays false until loadIzin's response arrives, and adap is assigned in that same
     * callback, so whenever cek is true adap is already set and refreshIzin can call it.
     */
    Boolean cek = false; RequestOptions requestOptions; RecyclerView listIjin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // These Glide options are shared by the drawer photo. Both disk and memory caches are
        // skipped so each refreshFoto fetches the server's current thumbnail instead of a stale
        // one, showing progress_animation while loading and default_profile if the request fails.
        requestOptions = new RequestOptions();
        requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestOptions.skipMemoryCache(true);
        requestOptions.placeholder(R.drawable.progress_animation);
        requestOptions.error(R.drawable.default_profile);

        prev = new ArrayList<Integer>();
        route = new BaseRoute();
        // The preferences store is opened under the name user-session; its keys nama_depan,
        // nama_perusahaan, id and foto feed the drawer, the permit request and the photo URL.
        session = new SecurePreferences(this, "user-session", "SECRET_KEY_PLACEHOLDER", true);

        drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation icon to the drawer, and syncState makes the
        // icon match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navView = findViewById(R.id.nav_view);
        ind = findViewById(R.id.indicator); nama = navView.findViewById(R.id.namaUser); nama.setText(session.getString("nama_depan"));
        TextView namaPT = navView.findViewById(R.id.namaPT); namaPT.setText(session.getString("nama_perusahaan"));

        // A launch intent with tipe "izin" opens the permit list at once on top of this screen.
        // onCreate still runs to the end, so pressing back from that list returns here. Any other
        // or missing value does nothing.
        if(getIntent().getStringExtra("tipe") != null) {
            String forward = getIntent().getStringExtra("tipe");
            switch (forward) {
                case "izin":
                    Intent intent = new Intent(this, activity_list_izin.class); startActivity(intent);
                break; default: break;
            }
        }

        listIjin = findViewById(R.id.quick_ijin);
        // A horizontal layout shows the permits as a sideways strip. The adapter is attached only
        // when loadIzin's response arrives, so the strip is empty until then.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        listIjin.setLayoutManager(mLayoutManager); listIjin.setItemAnimator(new DefaultItemAnimator());

        TextView see = findViewById(R.id.seeall); see.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { startActivity(new Intent(main_activity.this, activity_list_izin.class)); }
        });

        profile = navView.findViewById(R.id.fotoProfile); profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The viewer opens only when a photo name is stored and it is not the string
                // "null"; otherwise the tap is ignored.
                if(session.containsKey("foto") && !(session.getString("foto").equals("null"))) {
                    Intent viewFoto = new Intent(main_activity.this, view_foto.class);
                    viewFoto.putExtra("foto", "foto_profile/" + session.getString("foto"));
                    startActivity(viewFoto);
                }
            }
        });

        // Menu labels come from the nav_menu string array. Their order must match the
        // position-based icons in navMenuAdapter and the index mapping in the click handler below,
        // or labels, icons and screens drift apart.
        menu = navView.findViewById(R.id.navigationMenu); ArrayList<String> items = new ArrayList<String>();
        Collections.addAll(items, getResources().getStringArray(R.array.nav_menu));
        navMenuAdapter adapNav = new navMenuAdapter(this, items); menu.setAdapter(adapNav);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The drawer is closed before the new screen starts, so it is already shut when
                // the user comes back. Indexes 0 to 5 open activity_list_absen,
                // activity_list_izin, activity_news, activity_report, activity_gaji and
                // userinfo_activity, in that order; any other index only closes the drawer.
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(Gravity.START);
                if(i == 0) startActivity(new Intent(main_activity.this, activity_list_absen.class));
                else if(i == 1) startActivity(new Intent(main_activity.this, activity_list_izin.class));
                else if(i == 2) startActivity(new Intent(main_activity.this, activity_news.class));
                else if(i == 3) startActivity(new Intent(main_activity.this, activity_report.class));
                else if(i == 4) startActivity(new Intent(main_activity.this, activity_gaji.class));
                else if(i == 5) startActivity(new Intent(main_activity.this, userinfo_activity.class));
            }
        });

        // initialize wires the dashboard controls, and loadIzin starts the only request that
        // creates the permit adapter.
        initialize(); loadIzin();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only with the drawer shut does it ask for
        // confirmation, and only the positive button finishes the activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if(drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("Apakah anda yakin ingin keluar?").setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // if this button is clicked, close current activity
                    finish();
                }
            }).setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // if this button is clicked, just close the dialog box and do nothing
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create(); alertDialog.setTitle("Exit"); alertDialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_activity, menu); return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void initialize() {
        // The custom toggle image opens the same drawer the toolbar toggle controls, using the
        // field set in onCreate, so initialize must run after drawer is assigned.
        ImageView nav_toggle = findViewById(R.id.nav_toggle); nav_toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.openDrawer(Gravity.START);
            }
        });

        // All four cards use the same pattern. ACTION_DOWN tints the background light gray with
        // MULTIPLY as press feedback, and ACTION_UP removes the tint. Returning false leaves the
        // event unconsumed, so the click listener still fires. The cards differ only in the tipe
        // extra sent to insert_absen: in, out, breakin or breakout.
        CardView masukCard = findViewById(R.id.masukBtn); masukCard.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                int color = ResourcesCompat.getColor(getResources(), R.color.lightGray, null);
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();
                        break;
                    } case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                } return false;
            }
        }); masukCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent m = new Intent(main_activity.this, insert_absen.class);
                m.putExtra("tipe","in"); startActivity(m);
            }
        });

        CardView keluarCard = findViewById(R.id.keluarBtn); keluarCard.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                int color = ResourcesCompat.getColor(getResources(), R.color.lightGray, null);
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                return false;
            }
        }); keluarCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent m = new Intent(main_activity.this, insert_absen.class);
                m.putExtra("tipe","out"); startActivity(m);
            }
        });

        CardView masukIstCard = findViewById(R.id.masukIstBtn); masukIstCard.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                int color = ResourcesCompat.getColor(getResources(), R.color.lightGray, null);
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                return false;
            }
        }); masukIstCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent m = new Intent(main_activity.this, insert_absen.class);
                m.putExtra("tipe","breakin"); startActivity(m);
            }
        });

        CardView keluarIstCard = findViewById(R.id.keluarIstBtn); keluarIstCard.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                int color = ResourcesCompat.getColor(getResources(), R.color.lightGray, null);
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                return false;
            }
        }); keluarIstCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent m = new Intent(main_activity.this, insert_absen.class);
                m.putExtra("tipe","breakout"); startActivity(m);
            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // This runs after every resume, including the first one right after onCreate. The drawer
        // name and photo are reloaded from the session each time, so changes made on other screens
        // show up here. The permit list is refreshed only once cek is true, because refreshIzin
        // reuses the adapter that loadIzin creates.
        nama.setText(session.getString("nama_depan")); refreshFoto();
        if(cek) refreshIzin();
    }

    private void loadIzin() {
        // Sends a GET to rest_ijin/data_ijin_member_dashboard with the session's id as
        // id_karyawan, and hands the JSON array straight to a new izinDashboardAdapter. A
        // non-empty result clears the indicator text, while an empty one leaves whatever the
        // layout already shows.
        RequestQueue requestQueue = BaseRoute.getQueue(main_activity.this); String url = route.getURL()+"rest_ijin/data_ijin_member_dashboard";
        final JsonArrayRequest arrayRequest = new JsonArrayRequest(Request.Method.GET, url+"?id_karyawan="+session.getString("id"), null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray arrayResult) {
                if(arrayResult.length() > 0) ind.setText("");
                adap = new izinDashboardAdapter(arrayResult, main_activity.this); listIjin.setAdapter(adap);
                cek = true;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog.Builder loadError = new AlertDialog.Builder(main_activity.this);
                loadError.setMessage("Gagal terhubung ke server!").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { } });
                AlertDialog loadAlert = loadError.create(); loadAlert.setTitle("Error");
                // The error dialog is shown only while the activity is not finishing. A response
                // can arrive after the user has left, and a dialog on a finishing activity cannot
                // be shown properly.
                if(!main_activity.this.isFinishing()) loadAlert.show();
            }
        }); requestQueue.add(arrayRequest);
    }

    private void refreshIzin() {
        RequestQueue requestQueue = BaseRoute.getQueue(main_activity.this); String url = route.getURL()+"rest_ijin/data_ijin_member_dashboard";
        final JsonArrayRequest arrayRequest = new JsonArrayRequest(Request.Method.GET, url+"?id_karyawan="+session.getString("id"), null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray arrayResult) {
                // This sends the same request as loadIzin but updates the existing adapter in
                // place. It also sets the indicator both ways: empty text when permits exist, and
                // Belum ada izin when the array is empty.
                ind.setText(arrayResult.length() > 0 ? "" : "Belum ada izin");
                adap.updateList(arrayResult);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog.Builder loadError = new AlertDialog.Builder(main_activity.this);
                loadError.setMessage("Gagal terhubung ke server!").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { } });
                AlertDialog loadAlert = loadError.create(); loadAlert.setTitle("Error");
                if(!main_activity.this.isFinishing()) loadAlert.show();
            }
        }); requestQueue.add(arrayRequest);
    }

    public void refreshFoto() {
        // Builds the thumbnail URL from the session's foto value. For example, foto abc.jpg gives
        // route.getURL() followed by filesupload/foto_profile/thumb/abc.jpg. requestOptions
        // supplies the placeholder, the default_profile fallback on failure and the no-cache rule.
        Glide.with(this).setDefaultRequestOptions(requestOptions).load(route.getURL()+"filesupload/foto_profile/thumb/"+session.getString("foto")).into(profile);
    }
}
