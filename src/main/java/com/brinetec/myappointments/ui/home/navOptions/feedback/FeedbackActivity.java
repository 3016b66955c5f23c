/*
 * Shows a screen where the user enters a subject and a message and sends them to the server as
 * feedback. onCreate sets up a transparent toolbar and status bar, finds the views, and registers
 * the activity as both the click handler and the animation listener of the progress button.
 * Tapping the button puts the trimmed fields into a map. sendFeedback then posts them as JSON with
 * the stored token in the Authorization header. It closes the screen on success and shows a toast
 * on error, and if either field is empty it stops before any network call.
 */
package com.brinetec.myappointments.ui.home.navOptions.feedback;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.github.jorgecastilloprz.listeners.FABProgressListener;
import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.preferences.PrefManager;
import com.brinetec.myappointments.utils.AppController;
import com.brinetec.myappointments.utils.Endpoints;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener, FABProgressListener {
    /**
     * Tag for the error log written when the request fails, taken from the runtime class name.
     */
    private final String TAG = getClass().getSimpleName();
    private EditText editTextSubject, editTextMessage;
    private FABProgressCircle fabProgressCircle;
    private Endpoints endpoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setUpToolbar();
        init();
        // The activity handles both the tap that starts sending and the progress callback, whose
        // end handler does nothing.
        fabProgressCircle.setOnClickListener(this);
        fabProgressCircle.attachListener(this);
    }

    private void setUpToolbar() {
        // Set up the toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar ran just before; the up
        // arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Feedback");

        Window window = getWindow();
        // From Lollipop on, the status bar is made translucent and transparent so the layout draws
        // behind it, matching the transparent toolbar; older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    private void init() {
        editTextSubject = findViewById(R.id.editText_subject);
        editTextMessage = findViewById(R.id.editText_message);
        fabProgressCircle = findViewById(R.id.fabProgressCircle);
        endpoints = new Endpoints();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Only the up arrow closes the screen; any other item still returns true, so it is
        // reported as handled.
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // The map keys become the JSON field names, so "subject" and "message" must match what the
        // server reads and what sendFeedback checks.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("subject", editTextSubject.getText().toString().trim());
        hashMap.put("message", editTextMessage.getText().toString().trim());
        sendFeedback(hashMap);
    }

    private void sendFeedback(HashMap<String, String> hashMap) {
        // This check reads the trimmed text that onClick put in the map, so a field holding only
        // spaces counts as empty.
        if (!hashMap.get("subject").equals("") && !hashMap.get("message").equals("")) {

            // The progress ring is shown and its final animation started before the request is
            // queued, so it runs while waiting; the error listener hides it again.
            fabProgressCircle.show();
            fabProgressCircle.beginFinalAnimation();

            String url = "https://clinic-api.example/api/v1/feedback/";
            // The map is turned into the request body, e.g. subject "Late" and message "Hi" give
            // {"subject":"Late","message":"Hi"}.
            JSONObject postData = new JSONObject(hashMap);
            Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Toast.makeText(FeedbackActivity.this, "Thanks for your feedback, we'll get in touch with you!", Toast.LENGTH_SHORT).show();
                    // The screen closes only on a successful response. On an error it stays open
                    // and tells so.
                    FeedbackActivity.this.finish();
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "onErrorResponse: " + error);
                    fabProgressCircle.hide();
                    Toast.makeText(FeedbackActivity.this, "Error occurred, Try again later", Toast.LENGTH_SHORT).show();
                }
            };
            // Volley delivers both listeners on the main thread, so they can touch views and show
            // toasts directly.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, postData, successListener, errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> headers = new HashMap<String, String>();
                        // The token is read from PrefManager each time headers are built and sent
                        // as "Token " followed by its value.
                        String authToken = "Token " + new PrefManager(FeedbackActivity.this).getAuthenticationToken();
                        headers.put("Authorization", authToken);
                        return headers;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return super.getParams();
                }
            };
            // Queued on the app-wide Volley queue held by AppController; the method returns at
            // once and one of the listeners runs later.
            AppController.getInstance().addToRequestQueue(jsonObjectRequest);
        } else {
            Toast.makeText(this, "Fields cannot be Empty!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Required by FABProgressListener; nothing happens when the animation ends, and closing the
     * screen is left to the success listener.
     */
    @Override
    public void onFABProgressAnimationEnd() {

    }
}
