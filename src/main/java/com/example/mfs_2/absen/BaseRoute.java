package com.example.mfs_2.absen;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class BaseRoute {
    private static RequestQueue queue;

    /**
     * The base must end with a slash, because every caller appends a path such as
     * "rest_ijin/insert" directly to it.
     */
    public String getURL() {
        return System.getProperty("absen.server", "http://127.0.0.1:8080/");
    }

    // One request queue for the whole app: each queue starts its own threads, and they run until the app ends
    public static synchronized RequestQueue getQueue(Context context) {
        if (queue == null) queue = Volley.newRequestQueue(context.getApplicationContext());
        return queue;
    }
}
