/*
 * Shows news items for the user's company. After a 500 ms delay, onCreate sends a GET to all_news
 * with the stored "id_perusahaan" and builds a newsAdapter from the result. cek becomes true once
 * that first request ends, whether it succeeds or fails, so from then on onResume calls refresh()
 * each time the screen returns. refresh() updates the existing adapter, or creates one if the
 * first load failed. Both requests override parseNetworkResponse only to log the raw body, then
 * let JsonArrayRequest do the parsing.
 */
package com.example.mfs_2.absen;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;

public class activity_news extends AppCompatActivity {
    SwipeRefreshLayout refreshLayout;
    JSONArray dataNews;
    SecurePreferences session;
    RecyclerView listNews;
    newsAdapter adap;
    BaseRoute route;
    /**
     * Holds the empty-list text from the layout; it is cleared once news items exist.
     */
    TextView ind;
    /**
     * Set after the first request ends either way, so a failed first load is retried by the
     * refresh in onResume.
     */
    Boolean cek = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        ActionBar actionBar=getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);

        AppCompatTextView textTitle = findViewById(R.id.tvTitle);
        textTitle.setText("Berita/Info");

        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        route = new BaseRoute();
        session = new SecurePreferences(this, "user-session", "SECRET_KEY_PLACEHOLDER", true);
        refreshLayout = this.findViewById(R.id.refreshLayout);

        listNews = findViewById(R.id.listNews);
        RecyclerView.LayoutManager absLayoutManager = new LinearLayoutManager(activity_news.this);
        LayoutAnimationController absAnimation =  AnimationUtils.loadLayoutAnimation(activity_news.this, R.anim.layout_anim_slide_from_bottom);
        listNews.setLayoutAnimation(absAnimation);
        listNews.setLayoutManager(absLayoutManager);
        listNews.setItemAnimator(new DefaultItemAnimator());
        ind = findViewById(R.id.indicator);

        final ProgressBar loadNews = findViewById(R.id.loadNews);

        // Registered at once, so a pull before the first response runs refresh(), which copes with
        // adap still being null.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        final String url = route.getURL() + "rest_adv/all_news";

        // The Handler runs on the main looper; the request is queued after 500 ms, and its
        // listeners come back on the main thread.
        final Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RequestQueue queue = BaseRoute.getQueue(activity_news.this);
                JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET,
                        url + "?id_perusahaan=" + session.getString("id_perusahaan"),
                        null, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        dataNews = response;
                        adap = new newsAdapter(dataNews, activity_news.this);
                        listNews.setAdapter(adap);
                        listNews.scheduleLayoutAnimation();

                        // On an empty result the first load leaves the layout's own indicator text
                        // unchanged, where refresh() sets its own message.
                        if (dataNews.length() > 0 ){
                            ind.setText("");
                        }

                        cek = true;

                        if (!activity_news.this.isFinishing()) {
                            loadNews.setVisibility(View.INVISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Error", "" + error.getMessage());
                        // Set on failure as well, so that returning to this screen tries the load
                        // again.
                        cek = true;

                        if (!activity_news.this.isFinishing()) {
                            loadNews.setVisibility(View.INVISIBLE);
                            Toast.makeText(activity_news.this, "Gagal terhubung ke server!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }){
                    @Override
                    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                        try {
                            String utf8String = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                            Log.d("Hasil", utf8String);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        return super.parseNetworkResponse(response);
                    }
                };
                queue.add(request);
            }
        }, 500);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cek) {
            refresh();
        }
    }

    private void refresh() {
        final String url = route.getURL() + "rest_adv/all_news";

        final Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RequestQueue queue = BaseRoute.getQueue(activity_news.this);
                JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET,
                        url + "?id_perusahaan=" + session.getString("id_perusahaan"),
                        null, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        dataNews = response;
                        // adap is still null here when the first load failed, so the adapter is
                        // created now; otherwise only its data is replaced, which keeps the scroll
                        // position.
                        if (adap == null) {
                            adap = new newsAdapter(dataNews, activity_news.this);
                            listNews.setAdapter(adap);
                        } else {
                            adap.updateList(dataNews);
                        }
                        // Sets the indicator both ways here, showing "Belum ada berita" when the
                        // result is empty.
                        ind.setText(dataNews.length() > 0 ? "" : "Belum ada berita");
                        refreshLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Error", "" + error.getMessage());
                        // Stops the pull indicator even on failure; the list keeps whatever it
                        // showed before.
                        refreshLayout.setRefreshing(false);
                        if (!activity_news.this.isFinishing()) {
                            Toast.makeText(activity_news.this, "Gagal terhubung ke server!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }){
                    @Override
                    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                        try {
                            String utf8String = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                            Log.d("Hasil", utf8String);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        return super.parseNetworkResponse(response);
                    }
                };
                queue.add(request);
            }
        }, 500);
    }
}
