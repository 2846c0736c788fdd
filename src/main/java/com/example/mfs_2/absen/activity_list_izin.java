/*
 * Shows the signed-in user's izin records, fetched from the server as a JSON array, and lets the
 * user narrow them by type and date range from a bottom sheet. onCreate builds the filter sheet,
 * two date-picker dialogs and the list, then after a 500 ms delay sends a GET with the stored "id"
 * as id_karyawan. The response is kept in dataIjin, the unfiltered source that every filter() call
 * reads; filter() copies the matching records into a new array and gives it to the adapter, so the
 * full data is kept. cek is set only after the first successful load, and onPostResume checks it
 * before calling refresh(), which swaps in fresh data and reapplies the current filter.
 */
package com.example.mfs_2.absen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class activity_list_izin extends AppCompatActivity {
    /**
     * Swallows the first onItemSelected callback, so the spinner's setup does not run filter();
     * only later selections refilter.
     */
    Boolean cekInit = false;
    /**
     * Becomes true only after the first successful load, so onPostResume never calls refresh(),
     * and through it filter(), before adap exists.
     */
    Boolean cek = false;
    /**
     * Null until the first response arrives, which is why every listener checks it before calling
     * filter().
     */
    JSONArray dataIjin;
    DatePicker startdate;
    DatePicker enddate;
    ijinAdapter adap;
    RecyclerView listIjin;
    SecurePreferences session;
    SwipeRefreshLayout refreshLayout;
    AlertDialog startDialog;
    AlertDialog endDialog;
    TextView startText;
    TextView endText;

    View dateEndDialog;
    View dateStartDialog;

    LinearLayout dateStart;
    LinearLayout dateEnd;

    View filterLayout;

    AlertDialog.Builder alertDialogBuilder;
    AlertDialog.Builder alertDialogBuilder2;
    BaseRoute route;

    Spinner listTipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_izin);

        ActionBar actionBar=getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_izin);

        AppCompatTextView textTitle = findViewById(R.id.tvTitle);
        textTitle.setText("List Izin");

        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        session = new SecurePreferences(activity_list_izin.this, "user-session", "SECRET_KEY_PLACEHOLDER", true);
        route = new BaseRoute();

        ProgressBar loadAbsen = findViewById(R.id.absenLoad);
        loadAbsen.setVisibility(View.VISIBLE);

        FloatingActionButton addIzin = findViewById(R.id.add_izin);
        addIzin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity_list_izin.this, activity_insert_izin.class);
                startActivity(intent);
            }
        });

        // The extras may carry "tipe" to preselect a spinner position; when any extras are
        // present, the first load also applies filter() at once.
        final Bundle args = getIntent().getExtras();

        filterLayout = LayoutInflater.from(activity_list_izin.this).inflate(R.layout.filter_layout, null);

        listTipe = filterLayout.findViewById(R.id.absenList);
        final ArrayAdapter<String> adapt = new ArrayAdapter<>(activity_list_izin.this, R.layout.spinner_item, getResources().getStringArray(R.array.izin_list));
        adapt.setDropDownViewResource(R.layout.spinner_dropdown);
        listTipe.setAdapter(adapt);
        listTipe.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!cekInit) {
                    cekInit = true;
                } else {
                    if (dataIjin != null) {
                        filter();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Maps tipe 1 to 6 onto the same spinner position; any other value leaves position 0,
        // which filter() treats as all types, and so does a missing key, since getInt then returns
        // 0. For example, tipe 3 selects position 3, and filter() then keeps records whose "tipe"
        // equals izin_code[3].
        if (args != null) {
            switch (args.getInt("tipe")) {
                case 1:
                    listTipe.setSelection(1);
                    break;

                case 2:
                    listTipe.setSelection(2);
                    break;

                case 3:
                    listTipe.setSelection(3);
                    break;

                case 4:
                    listTipe.setSelection(4);
                    break;

                case 5:
                    listTipe.setSelection(5);
                    break;

                case 6:
                    listTipe.setSelection(6);
                    break;
            }
        }

        // Inflated twice so that each dialog has its own DatePicker; startdate and enddate are
        // looked up inside these two views further down.
        dateStartDialog = LayoutInflater.from(activity_list_izin.this).inflate(R.layout.datepicker_layout,null);
        dateEndDialog = LayoutInflater.from(activity_list_izin.this).inflate(R.layout.datepicker_layout, null);

        startText = filterLayout.findViewById(R.id.startText);
        endText = filterLayout.findViewById(R.id.endText);

        alertDialogBuilder = new AlertDialog.Builder(activity_list_izin.this);
        alertDialogBuilder.setView(dateStartDialog);
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Builds dd-MM-yyyy text, the pattern filter() parses back. DatePicker
                        // months start at zero, hence the +1; for example, day 5 with month index
                        // 2 becomes "05-03-" followed by the year.
                        String dMonth = (startdate.getMonth() + 1) + "";
                        String dDay = startdate.getDayOfMonth() + "";
                        if (startdate.getMonth() + 1 < 10) {
                            dMonth = "0" + (startdate.getMonth() + 1);
                        }

                        if (startdate.getDayOfMonth() < 10) {
                            dDay = "0" + startdate.getDayOfMonth();
                        }

                        startText.setText(dDay + "-" + dMonth + "-" + startdate.getYear());

                        // Refilters only after the data has loaded; before that the text is simply
                        // kept, and the first later filter() call picks it up.
                        if (dataIjin != null) {
                            filter();
                        }
                        dialog.cancel();
                    }
                });

        startDialog = alertDialogBuilder.create();

        alertDialogBuilder2 = new AlertDialog.Builder(activity_list_izin.this);
        alertDialogBuilder2.setView(dateEndDialog);
        alertDialogBuilder2.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Same zero-padded dd-MM-yyyy formatting as the start dialog, written to
                        // endText.
                        String dMonth = (enddate.getMonth() + 1) + "";
                        String dDay = enddate.getDayOfMonth() + "";

                        if (enddate.getMonth() + 1 < 10) {
                            dMonth = "0" + (enddate.getMonth() + 1);
                        }

                        if (enddate.getDayOfMonth() < 10) {
                            dDay = "0" + enddate.getDayOfMonth();
                        }

                        endText.setText(dDay + "-" + dMonth + "-" + enddate.getYear());

                        if (dataIjin != null) {
                            filter();
                        }
                        dialog.cancel();
                    }
                });
        endDialog = alertDialogBuilder2.create();

        // These run after the builders are created, but the OK listeners read startdate and
        // enddate only when clicked, so both fields are set by then.
        startdate = dateStartDialog.findViewById(R.id.datePick);
        enddate = dateEndDialog.findViewById(R.id.datePick);

        dateStart = filterLayout.findViewById(R.id.filterDateStart);
        dateStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDialog.show();
            }
        });

        dateEnd = filterLayout.findViewById(R.id.filterDateEnd);
        dateEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDialog.show();
            }
        });

        listIjin = findViewById(R.id.listIjin);
        RecyclerView.LayoutManager absLayoutManager = new LinearLayoutManager(activity_list_izin.this);
        LayoutAnimationController absAnimation =  AnimationUtils.loadLayoutAnimation(activity_list_izin.this, R.anim.layout_anim_slide_from_bottom);
        listIjin.setLayoutAnimation(absAnimation);
        listIjin.setLayoutManager(absLayoutManager);
        listIjin.setItemAnimator(new DefaultItemAnimator());

        refreshLayout = this.findViewById(R.id.refreshLayout);

        // The sheet holds filterLayout, the same view whose spinner and date texts filter() reads,
        // so the chosen values stay between openings.
        final BottomSheetDialog dialog = new BottomSheetDialog(activity_list_izin.this);
        dialog.setContentView(filterLayout);
        ImageView filterButton = findViewById(R.id.filterButton);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

        final String url = route.getURL() + "rest_ijin/data_ijin_member";

        // The Handler is bound to the main thread's looper, so the request is queued 500 ms later
        // on that thread; Volley delivers the listeners back on the main thread, where they touch
        // the views.
        final Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RequestQueue queue = BaseRoute.getQueue(activity_list_izin.this);
                JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET,
                        url + "?id_karyawan=" + session.getString("id"),
                        null, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The first success creates the adapter around the full array and plays
                        // the slide-in layout animation once.
                        dataIjin = response;
                        adap = new ijinAdapter(dataIjin, activity_list_izin.this);
                        listIjin.setAdapter(adap);
                        listIjin.scheduleLayoutAnimation();

                        // With extras present, the preselected type is applied at once; the date
                        // texts are still at their placeholders here, so only the type condition
                        // narrows the list.
                        if (args != null) {
                            filter();
                        }

                        // The swipe listener is registered only here, so refresh(), whose filter()
                        // needs adap, cannot run before the adapter exists.
                        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                refresh();
                            }
                        });

                        cek = true;

                        if (!activity_list_izin.this.isFinishing()) {
                            loadAbsen.setVisibility(View.INVISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // If the first load fails there is nothing to show, so OK on this dialog
                        // closes the activity.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity_list_izin.this);
                        builder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity_list_izin.this.finish();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.setTitle("Network Error");
                        if (!activity_list_izin.this.isFinishing()) {
                            loadAbsen.setVisibility(View.INVISIBLE);
                            dialog.show();
                        }
                    }
                });
                queue.add(request);
            }
        }, 500);
    }

    /**
     * After the first load, every return to the foreground reloads the list, for instance when
     * coming back from activity_insert_izin, so a new record appears.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (cek) {
            refresh();
        }
    }

    /**
     * Sends the same GET as onCreate but keeps the existing adapter: on success it replaces
     * dataIjin and runs filter() so the active type and date filters still apply; on failure it
     * shows a dialog and leaves the previous list in place.
     */
    private void refresh() {
        final String url = route.getURL() + "rest_ijin/data_ijin_member";

        final Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RequestQueue queue = BaseRoute.getQueue(activity_list_izin.this);
                JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET,
                        url + "?id_karyawan=" + session.getString("id"),
                        null, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        dataIjin = response;
                        // filter() opens a ProgressDialog, which needs a live window, so it is
                        // skipped while the activity is finishing.
                        if (!activity_list_izin.this.isFinishing()) filter();
                        // The refresh indicator is stopped on success here and on failure at 358,
                        // so a pull never leaves it spinning.
                        refreshLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity_list_izin.this);
                        builder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //Do Nothing
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.setTitle("Network Error");
                        refreshLayout.setRefreshing(false);
                        if (!activity_list_izin.this.isFinishing()) {
                            dialog.show();
                        }
                    }
                });
                queue.add(request);
            }
        }, 500);
    }

    /**
     * Rebuilds the visible list from dataIjin, keeping a record only if it passes the start bound,
     * the end bound and the type, all combined with AND.
     */
    private void filter() {
        ProgressDialog dialog = ProgressDialog.show(activity_list_izin.this, "",
                "Loading", true);
        // izin_code is read by the spinner's position, in parallel with izin_list; position 0
        // means all types and never indexes this array.
        String[] codeTipe = getResources().getStringArray(R.array.izin_code);

        JSONArray newData = new JSONArray();

        // The same dd-MM-yyyy pattern the dialogs write; each record's "date" string is parsed
        // with it too.
        SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy");
        // Both default to the current time, but the check at 395 ignores a bound whose text is
        // still the placeholder; text that fails to parse leaves the default in place.
        Date startDate = new Date();
        Date endDate = new Date();
        try {
            if (!startText.getText().toString().equals("Tanggal Mulai")) {
                startDate = fmt.parse(startText.getText().toString());
            }
            if (!endText.getText().toString().equals("Tanggal Selesai")) {
                endDate = fmt.parse(endText.getText().toString());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A record whose "date" or "tipe" is missing, or whose date does not parse, throws, is
        // logged and is left out, and the loop moves on to the next record.
        for (int i = 0; i < dataIjin.length(); i++) {
            try {
                Date propDate = fmt.parse(dataIjin.getJSONObject(i).getString("date"));

                Log.d("jumlah", propDate+"");
                // Both bounds are inclusive: parsed dates fall at midnight, and before() and
                // after() are false for equal times, so with start and end set to the same day
                // only records dated that day pass.
                if ((startText.getText().toString().equals("Tanggal Mulai") || !propDate.before(startDate)) && (endText.getText().toString().equals("Tanggal Selesai") || !propDate.after(endDate))) {
                    // A record's "tipe" must equal the code at the selected position exactly,
                    // unless position 0 is selected.
                    if (listTipe.getSelectedItemPosition() == 0 || dataIjin.getJSONObject(i).getString("tipe").equals(codeTipe[listTipe.getSelectedItemPosition()])) {
                        newData.put(dataIjin.getJSONObject(i));
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only the adapter gets the narrowed array; dataIjin stays whole, so widening the filter
        // later brings records back.
        adap.updateList(newData);
        dialog.dismiss();
    }
}
