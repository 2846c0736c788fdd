/*
 * Lets the user file a leave or exception request and posts it to the server's rest_ijin/insert
 * endpoint. The type chosen in the spinner decides which extra inputs appear: a time row for
 * konfirmasi and lembur, and a photo row for sakit and telat. Two reusable date dialogs fill the
 * start and end date texts, a time picker fills the time text, and the camera result is kept in
 * foto as a Base64 JPEG. On send, the form is checked, then sendIzin builds a POST whose params
 * are read from the views and session. The JSON reply either closes the screen or shows the
 * server's error text.
 */
package com.example.mfs_2.absen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class activity_insert_izin extends AppCompatActivity {
    BaseRoute route;
    SecurePreferences session;
    /**
     * Base64 JPEG of the last camera shot. It stays empty until a photo is taken and is only sent
     * while the photo row is visible.
     */
    String foto = "";
    /**
     * Codes parallel to the izin_list resource. Index 0 has no spinner entry, so spinner position
     * p maps to izinCode[p + 1].
     */
    String[] izinCode;
    Spinner tipeIzin;
    TextView dateStartText, dateEndText, timeText;
    EditText notesText;
    LinearLayout timeLayout, fotoLayout;
    ImageView fotoIzin;
    DatePicker startdate, enddate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_izin);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);

        final AppCompatTextView textTitle = findViewById(R.id.tvTitle);
        textTitle.setText("Tambah Izin");
        ImageView cancelAction = findViewById(R.id.backAction);
        cancelAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only the id entry of this session is read here, and it goes out as the request's id
        // param.
        session = new SecurePreferences(this, "user-session", "SECRET_KEY_PLACEHOLDER", true);
        route = new BaseRoute();

        dateStartText = findViewById(R.id.dateStartText);
        dateEndText = findViewById(R.id.dateEndText);
        timeText = findViewById(R.id.timeText);
        notesText = findViewById(R.id.notesText);
        timeLayout = findViewById(R.id.timeLayout);
        fotoLayout = findViewById(R.id.fotoLayout);
        fotoIzin = findViewById(R.id.fotoIzin);

        izinCode = getResources().getStringArray(R.array.izin_code);
        String[] izinList = getResources().getStringArray(R.array.izin_list);
        tipeIzin = findViewById(R.id.tipeIzin);
        // The spinner shows izin_list without its first entry. The code lookups add one to undo
        // that shift, so both arrays must keep the same length and order.
        ArrayAdapter<String> adapt = new ArrayAdapter<>(this, R.layout.spinner_item, Arrays.copyOfRange(izinList, 1, izinList.length));
        adapt.setDropDownViewResource(R.layout.spinner_dropdown);
        tipeIzin.setAdapter(adapt);
        tipeIzin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: the first shown item, position 0, reads izinCode[1].
                String tipe = izinCode[position + 1];
                // Hidden rows keep any earlier input. sendIzin ignores the time unless the type
                // needs it, and ignores the photo unless its row is visible.
                timeLayout.setVisibility(tipe.equals("konfirmasi") || tipe.equals("lembur") ? View.VISIBLE : View.GONE);
                // For lembur the same field holds a duration rather than a clock time.
                timeText.setHint(tipe.equals("lembur") ? "Lama lembur" : "Jam");
                fotoLayout.setVisibility(tipe.equals("sakit") || tipe.equals("telat") ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Each dialog view is inflated once and reused, so a picker reopens on the date chosen
        // last time.
        View dateStartDialog = LayoutInflater.from(this).inflate(R.layout.datepicker_layout, null);
        View dateEndDialog = LayoutInflater.from(this).inflate(R.layout.datepicker_layout, null);
        startdate = dateStartDialog.findViewById(R.id.datePick);
        enddate = dateEndDialog.findViewById(R.id.datePick);

        // Not cancelable, so back and outside taps do not close it. Only OK closes it, and OK
        // always writes the picked date into the text.
        final AlertDialog startDialog = new AlertDialog.Builder(this).setView(dateStartDialog).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dateStartText.setText(formatDate(startdate));
                        dialog.cancel();
                    }
                }).create();

        final AlertDialog endDialog = new AlertDialog.Builder(this).setView(dateEndDialog).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dateEndText.setText(formatDate(enddate));
                        dialog.cancel();
                    }
                }).create();

        findViewById(R.id.dateStartBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDialog.show();
            }
        });

        findViewById(R.id.dateEndBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDialog.show();
            }
        });

        // The picker starts at 00:00 in 24-hour mode, and the result is zero padded, so hour 7 and
        // minute 5 become 07:05.
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(activity_insert_izin.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        timeText.setText(String.format("%02d:%02d", hourOfDay, minute));
                    }
                }, 0, 0, true).show();
            }
        });

        Button fotoBtn = findViewById(R.id.fotoBtn);
        fotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is what onActivityResult checks for. With no output file given,
                // the camera returns only a small bitmap in the data extra.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
            }
        });

        Button kirim = findViewById(R.id.kirimBtn);
        kirim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same plus-one mapping as the selection listener, reading the type at
                // click time.
                String tipe = izinCode[tipeIzin.getSelectedItemPosition() + 1];
                boolean butuhJam = tipe.equals("konfirmasi") || tipe.equals("lembur");
                // Start date and notes are always required, and the time only for konfirmasi and
                // lembur. The end date and photo may be left empty.
                if (dateStartText.getText().toString().equals("") || notesText.getText().toString().equals("")
                        || (butuhJam && timeText.getText().toString().equals(""))) {
                    Toast.makeText(activity_insert_izin.this, "Mohon isi semua field!", Toast.LENGTH_SHORT).show();
                } else {
                    sendIzin(tipe, butuhJam);
                }
            }
        });
    }

    /**
     * Returns dd-MM-yyyy with zero padding. DatePicker months start at 0, hence the plus one, so
     * month index 2 and day 5 give 05-03- followed by the year.
     */
    private String formatDate(DatePicker picker) {
        String dMonth = (picker.getMonth() + 1) + "";
        String dDay = picker.getDayOfMonth() + "";
        if (picker.getMonth() + 1 < 10) {
            dMonth = "0" + (picker.getMonth() + 1);
        }
        if (picker.getDayOfMonth() < 10) {
            dDay = "0" + picker.getDayOfMonth();
        }
        return dDay + "-" + dMonth + "-" + picker.getYear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 1 that carries data is used. A cancelled
        // capture leaves the previous photo and foto as they were.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            fotoIzin.setImageBitmap(bitmap);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Compressed at quality 90, then encoded with NO_WRAP so the string has no line breaks
            // inside the form field.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            foto = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
    }

    private void sendIzin(final String tipe, final boolean butuhJam) {
        final ProgressDialog sendCheck;
        // Shown until the reply or the failure arrives, and both listeners dismiss it.
        sendCheck = ProgressDialog.show(this,"","Connecting",true);
        final String url = route.getURL() + "rest_ijin/insert";
        RequestQueue queue = BaseRoute.getQueue(this);
        StringRequest myReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        sendCheck.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The server signals success with error equal to no, and any other
                            // value shows error_detail. A body that is not JSON, or that lacks
                            // these keys, lands in the catch.
                            if(jsonObject.getString("error").equals("no")){
                                Toast.makeText(activity_insert_izin.this,"Sukses" , Toast.LENGTH_SHORT).show();
                                // Closes the form and returns to the screen that opened it.
                                finish();
                            } else {
                                Toast.makeText(activity_insert_izin.this,jsonObject.getString("error_detail") , Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity_insert_izin.this, "Respon dari server tidak valid!", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity_insert_izin.this);
                        builder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.setTitle("Network Error");
                        sendCheck.dismiss();
                        // The alert is only shown while the screen is not finishing.
                        if(!isFinishing()){
                            dialog.show();
                        }
                    }
                } ){
            @Override
            protected Map<String, String> getParams()
            {
                // Volley calls getParams when it builds the body, so all values are read from the
                // views then, not when send was tapped.
                String start = dateStartText.getText().toString();
                String end = dateEndText.getText().toString();
                Map<String, String>  params = new HashMap<>();
                params.put("id", session.getString("id"));
                params.put("tipe", tipe);
                params.put("date_start", start);
                // An empty end date is sent as the start date, making a single-day request.
                params.put("date_end", end.equals("") ? start : end);
                params.put("notes", notesText.getText().toString());
                // The time is sent only for types that need it, otherwise an empty string.
                params.put("time_khusus", butuhJam ? timeText.getText().toString() : "");
                // The photo goes out only while its row is visible, that is for sakit and telat,
                // so a photo taken under another type is dropped.
                params.put("foto", fotoLayout.getVisibility() == View.VISIBLE ? foto : "");

                return params;
            }
        };
        queue.add(myReq);
    }
}
