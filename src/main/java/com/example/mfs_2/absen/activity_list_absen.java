/*
 * Shows the signed-in user's attendance records in a list and lets the user narrow them through a
 * bottom-sheet filter. onCreate builds the filter sheet, which holds a type spinner and two
 * date-picker dialogs that write dd-MM-yyyy text into the start and end labels. Half a second
 * later it fetches the records as a JSON array from the "rest_absensi" endpoint. The first
 * response stores the array in dataAbsen and creates the adapter. After that, every filter change
 * and every swipe refresh (through refresh()) runs filter(), which rebuilds a subset from
 * dataAbsen and passes it to the adapter.
 */
package com.example.mfs_2.absen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class activity_list_absen extends AppCompatActivity {

    RecyclerView listAbsen;
    /**
     * Holds the full, unfiltered server response. filter() always reads from this array, so each
     * filter narrows the whole set rather than the previous result. It stays null until the first
     * fetch succeeds, and the listeners check for that before filtering.
     */
    JSONArray dataAbsen;
    absenAdapter adap;
    View filterLayout;
    TextView startText;
    TextView endText;
    LinearLayout dateStart;
    LinearLayout dateEnd;
    View dateStartDialog;
    View dateEndDialog;
    AlertDialog startDialog;
    AlertDialog endDialog;
    AlertDialog.Builder alertDialogBuilder;
    AlertDialog.Builder alertDialogBuilder2;
    DatePicker startdate;
    DatePicker enddate;
    SwipeRefreshLayout refreshLayout;
    Spinner listTipe;
    /**
     * Starts false and is flipped by the spinner's first selection callback. Only later selections
     * run filter().
     */
    Boolean cekInit = false;
    BaseRoute route;
    SecurePreferences session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_absen);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_izin);
        ((AppCompatTextView)findViewById(R.id.tvTitle)).setText("List Absen");
        findViewById(R.id.backAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The "id" entry of this session is appended to the request URL and decides whose records
        // are fetched.
        session = new SecurePreferences(this, "user-session", "SECRET_KEY_PLACEHOLDER", true);
        route = new BaseRoute();
        final ProgressBar loadAbsen = findViewById(R.id.absenLoad);
        loadAbsen.setVisibility(View.VISIBLE);
        // The "tipe" extra changes behaviour. A value of 1 presets the date range to the current
        // month, and a value of 2 keeps only late entries. Both values make the first response run
        // filter().
        final Bundle extra = getIntent().getExtras();
        // Inflated without a parent because it becomes the content of the bottom sheet further
        // down. The spinner and both date labels are looked up in this view, not in the activity
        // layout.
        filterLayout = LayoutInflater.from(this).inflate(R.layout.filter_layout, null);
        listTipe = filterLayout.findViewById(R.id.absenList);
        // Spinner positions line up with R.array.absen_code, which filter() reads. Position 0
        // means every status is accepted.
        final ArrayAdapter adapter1 = new ArrayAdapter<String>(this, R.layout.spinner_item, getResources().getStringArray(R.array.absen_list));
        adapter1.setDropDownViewResource(R.layout.spinner_dropdown);
        listTipe.setAdapter(adapter1);
        listTipe.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first callback comes from the initial selection, not from the user
                if(!cekInit) cekInit = true;
                else if(dataAbsen != null) filter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        /*
            Dialog Layout List Date
        */
        dateStartDialog = LayoutInflater.from(this).inflate(R.layout.datepicker_layout, null);
        dateEndDialog = LayoutInflater.from(this).inflate(R.layout.datepicker_layout, null);
        Calendar cale = Calendar.getInstance();
        startText = filterLayout.findViewById(R.id.startText);
        endText = filterLayout.findViewById(R.id.endText);
        if(extra != null){
            // Month is 0-based, so 1 is added and single digits are padded. For a February in a
            // non-leap year, month index 1 becomes "02", the start label becomes "01-02-<year>",
            // and getActualMaximum gives 28 for the end label.
            if(extra.getInt("tipe") == 1){
                int month = cale.get(Calendar.MONTH)+1;
                String mth = month+"";
                if(cale.get(Calendar.MONTH)+1 < 10) mth = "0"+month;
                startText.setText("01-"+mth+"-"+cale.get(Calendar.YEAR));
                endText.setText(cale.getActualMaximum(Calendar.DAY_OF_MONTH)+"-"+mth+"-"+cale.get(Calendar.YEAR));
            }
        }
        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(dateStartDialog);
        // Zero-pads day and month so the label matches the dd-MM-yyyy pattern that filter()
        // parses. A picked 5 March gives getMonth() 2, which produces "05-03-<year>".
        alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String mth = ""+(startdate.getMonth()+1);
                String day = ""+(startdate.getDayOfMonth());
                if(startdate.getMonth()+1 < 10) mth = "0"+(startdate.getMonth()+1);
                if(startdate.getDayOfMonth() < 10) day = "0"+(startdate.getDayOfMonth());
                startText.setText(day+"-"+mth+"-"+startdate.getYear());
                if(dataAbsen != null) filter();
                dialogInterface.cancel();
            }
        });
        startDialog = alertDialogBuilder.create();
        alertDialogBuilder2 = new AlertDialog.Builder(this);
        alertDialogBuilder2.setView(dateEndDialog);
        // Mirrors the start dialog but writes to endText, so the end bound follows the same
        // dd-MM-yyyy text format.
        alertDialogBuilder2.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String mth = ""+(enddate.getMonth()+1);
                String day = ""+enddate.getDayOfMonth();
                if(enddate.getMonth()+1 < 10) mth = "0"+(enddate.getMonth()+1);
                if(enddate.getDayOfMonth() < 10) day = "0"+enddate.getDayOfMonth();
                endText.setText(day+"-"+mth+"-"+enddate.getYear());
                if(dataAbsen != null) filter();
                dialogInterface.cancel();
            }
        });
        endDialog = alertDialogBuilder2.create();
        // Both dialogs inflate the same layout, so the same id resolves to a separate picker in
        // each view. The OK listeners above only read these pickers on click, after these
        // assignments have run.
        startdate = dateStartDialog.findViewById(R.id.datePick);
        enddate = dateEndDialog.findViewById(R.id.datePick);
        dateStart = filterLayout.findViewById(R.id.filterDateStart);
        dateStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDialog.show();
            }
        });
        dateEnd = filterLayout.findViewById(R.id.filterDateEnd);
        dateEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDialog.show();
            }
        });
        listAbsen = findViewById(R.id.listAbsen);
        LinearLayoutManager llm=new LinearLayoutManager(activity_list_absen.this);
        // The animation plays only when scheduleLayoutAnimation() is called after an adapter is
        // set in the response handler.
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_anim_slide_from_bottom);
        listAbsen.setLayoutAnimation(controller);
        listAbsen.setLayoutManager(llm);
        /*
            Bottom Sheet Filter View
         */
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(filterLayout);
        final ImageView filterButton = findViewById(R.id.filterButton);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
            }
        });
        refreshLayout = findViewById(R.id.refreshLayout);
        final String url = route.getURL()+"rest_absensi";
        Handler handler = new Handler();
        // The request is queued 500 ms later from a Handler on the main thread. Volley delivers
        // its callbacks on the main thread too, so the handlers update views directly.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RequestQueue mRequestQue = BaseRoute.getQueue(activity_list_absen.this);
                JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url+"?id="+session.getString("id"), null, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Only here are dataAbsen and adap both set, which makes filter() usable
                        // from the listeners from now on.
                        dataAbsen = response;
                        adap = new absenAdapter(dataAbsen, activity_list_absen.this);
                        listAbsen.setAdapter(adap);
                        listAbsen.scheduleLayoutAnimation();
                        if(extra != null){
                            // filter() keeps only late entries when tipe is 2
                            if(extra.getInt("tipe") == 1 || extra.getInt("tipe") == 2){
                                filter();
                            }
                        }
                        // The refresh listener is attached only after a successful first load, so
                        // a swipe can never reach filter() before the adapter exists.
                        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                refresh();
                            }
                        });
                        // Skips touching the view when the activity is already closing, for
                        // example if the user pressed back during the delay.
                        if (!isFinishing()) {
                            loadAbsen.setVisibility(View.INVISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a failed first load the OK button closes the screen, because there is
                        // no list to show.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity_list_absen.this);
                        alertDialogBuilder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });
                        AlertDialog errorDialog = alertDialogBuilder.create();
                        errorDialog.setTitle("Network Error");
                        if (!isFinishing()) {
                            loadAbsen.setVisibility(View.INVISIBLE);
                            errorDialog.show();
                        }
                    }
                });
                mRequestQue.add(request);
            }
        }, 500);
    }

    /**
     * Fetches the same URL again after 500 ms and replaces dataAbsen. It then reapplies the
     * current spinner, date and tipe selections through filter(), so the existing adapter shows
     * fresh data. The refresh indicator is stopped on both success and failure. On failure, OK
     * only dismisses the dialog and the old list stays.
     */
    private void refresh(){
        final String urlreload = route.getURL()+"rest_absensi";
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RequestQueue mRequestQue = BaseRoute.getQueue(activity_list_absen.this);
                JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, urlreload+"?id="+session.getString("id"),null, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        dataAbsen = response;
                        if (!isFinishing()) filter();
                        refreshLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity_list_absen.this);
                        alertDialogBuilder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        AlertDialog errorDialog = alertDialogBuilder.create();
                        errorDialog.setTitle("Network Error");
                        refreshLayout.setRefreshing(false);
                        if (!isFinishing()) {
                            errorDialog.show();
                        }
                    }
                });
                mRequestQue.add(request);
            }
        }, 500);
    }

    /**
     * Shows a blocking progress dialog while building the subset, and dismisses it once the
     * adapter is updated. A label that still holds its literal default text means that bound is
     * unset. If a label fails to parse, its bound stays at the current moment from new Date().
     */
    public void filter(){
        final ProgressDialog loading = ProgressDialog.show(this, "", "Loading", true);
        String[] absenCode = getResources().getStringArray(R.array.absen_code);
        JSONArray filterList = new JSONArray();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        Date start = new Date();
        Date end = new Date();
        try {
            if(!startText.getText().toString().equals("Tanggal Mulai")) start = sdf.parse(startText.getText().toString());
            if(!endText.getText().toString().equals("Tanggal Selesai")) end = sdf.parse(endText.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // An entry is kept only if four things hold. Its date must be on or after start, and on or
        // before end. The spinner must be at position 0, or its status must equal absenCode at the
        // spinner position. And tipe must not be 2, or the entry's "telat" value must be "y". Both
        // the label dates and the entry dates parse to midnight, so an entry dated on the start or
        // end day itself compares equal and is kept.
        for(int i = 0;i < dataAbsen.length();i++){
            try {
                // Parse and JSON errors are caught per entry, so an entry with a bad date or a
                // missing field is skipped and the loop continues.
                Date tgl = sdf.parse(dataAbsen.getJSONObject(i).getString("date"));
                if((startText.getText().toString().equals("Tanggal Mulai") || !tgl.before(start)) && (endText.getText().toString().equals("Tanggal Selesai") || !tgl.after(end)) &&
                        (listTipe.getSelectedItemPosition() == 0 || dataAbsen.getJSONObject(i).getString("status").equals(absenCode[listTipe.getSelectedItemPosition()])) && (getIntent().getIntExtra("tipe", 0) != 2 || dataAbsen.getJSONObject(i).getString("telat").equals("y")))
                    filterList.put(dataAbsen.getJSONObject(i));
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("Length", filterList.length()+"");
        // Only the adapter's list is replaced. dataAbsen is untouched, so a wider filter later can
        // bring entries back.
        adap.updateList(filterList);
        loading.dismiss();
    }
}
