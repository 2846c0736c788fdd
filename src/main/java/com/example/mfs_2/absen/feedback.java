/*
 * Shows a feedback form with email, name and message fields, and posts it to the server. The send
 * button only calls sendFeedback when all three fields are non-empty. sendFeedback shows a
 * blocking progress dialog and queues a Volley POST to the route's base URL plus
 * "rest_adv/save_feedback". The JSON reply's "error" field then decides between closing the screen
 * and showing the server's error text. Touching the background layout hides the soft keyboard.
 */
package com.example.mfs_2.absen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class feedback extends AppCompatActivity {
    BaseRoute route;
    EditText email,nama,feedback;
    Button send;
    SecurePreferences session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // Swaps the default action bar title for a custom layout that holds its own title text and
        // a back icon that finishes the activity.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);

        final AppCompatTextView textTitle = findViewById(R.id.tvTitle);
        textTitle.setText("Feedback");
        ImageView cancelAction = findViewById(R.id.backAction);
        cancelAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RelativeLayout parent = findViewById(R.id.parent_layout);
        // Returning false leaves the touch unconsumed, so the layout still gets the event after
        // the keyboard is hidden.
        parent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });

        session = new SecurePreferences(this, "user-session", "SECRET_KEY_PLACEHOLDER", true);

        route = new BaseRoute();

        email = findViewById(R.id.emailFeed);
        nama = findViewById(R.id.namaFeed);
        feedback = findViewById(R.id.feedBack);
        send = findViewById(R.id.sendBtn);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are compared without trimming, so a field holding only spaces counts as
                // filled and is sent.
                if((!email.getText().toString().equals("")) && (!nama.getText().toString().equals(""))&& (!feedback.getText().toString().equals(""))) {
                    sendFeedback();
                } else{
                    Toast.makeText(feedback.this, "Mohon isi semua field!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void sendFeedback() {
        final ProgressDialog sendCheck;
        // The dialog is indeterminate and non-cancelable by this call, so each listener below must
        // dismiss it.
        sendCheck = ProgressDialog.show(this,"","Connecting",true);
        final String url = route.getURL() + "rest_adv/save_feedback";
        RequestQueue queue = BaseRoute.getQueue(this);
        StringRequest myReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.d("Error",response);
                            JSONObject jsonObject = new JSONObject(response);
                            // getString throws JSONException when "error" is absent; the catch
                            // only logs it, and the dialog is still dismissed below.
                            String error = jsonObject.getString("error");
                            if(error.equals("no")){
                                Toast.makeText(feedback.this,"Sukses" , Toast.LENGTH_SHORT).show();
                                // Dismissed here before finish(), because isFinishing() is true
                                // afterwards and the check below then skips a second dismiss.
                                sendCheck.dismiss();
                                finish();
                            } else {
                                Toast.makeText(feedback.this,jsonObject.getString("error_detail") , Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Covers the server-error and parse-failure paths, where the activity
                        // stays open and the dialog would otherwise remain on screen.
                        if(!isFinishing()){
                            sendCheck.dismiss();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The empty-string concatenation turns a null error message into the text
                        // "null" rather than throwing.
                        Toast.makeText(feedback.this,""+error.getMessage() , Toast.LENGTH_SHORT).show();
                        if(!isFinishing()){
                            sendCheck.dismiss();
                        }
                    }
                } ){
            // Volley calls this when it builds the form body, so the field values are read at that
            // point, not when sendFeedback ran.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("name", nama.getText().toString());
                params.put("email", email.getText().toString());
                params.put("feedback", feedback.getText().toString());

                return params;
            }
        };
        queue.add(myReq);
    }

    /**
     * Uses the touched view's window token; HIDE_NOT_ALWAYS leaves the keyboard up if the user
     * opened it explicitly.
     */
    protected void hideKeyboard(View view)
    {
        InputMethodManager in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
