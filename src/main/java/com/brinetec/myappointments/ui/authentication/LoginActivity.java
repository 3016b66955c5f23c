/*
 * Signs a user in against the clinic backend and routes them to the next screen. On start it reads
 * the saved preferences: a stored token skips the form and opens the main screen, or the
 * email-update screen when no email is stored. Otherwise the login button or the keyboard's Done
 * action checks connectivity, trims and checks both fields, and posts them as JSON through the
 * shared Volley queue. The reply's token and profile fields are saved through PrefManager, and the
 * same email test then picks the next screen. The link texts hand their URLs to in-app activities
 * through explicit intents.
 */
package com.brinetec.myappointments.ui.authentication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.preferences.PrefManager;
import com.brinetec.myappointments.ui.home.main.MainActivity;
import com.brinetec.myappointments.utils.AppController;
import com.brinetec.myappointments.utils.CommonMethods;
import com.brinetec.myappointments.utils.Endpoints;
import com.brinetec.myappointments.utils.LinksHandler;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Holds the activity itself so the anonymous listeners, where this means the listener, can
     * still pass the activity as a Context.
     */
    private Context context = this;
    private EditText editTextUserId, editTextPassword;
    private Button btnLogin;
    private ConstraintLayout constraintLayout;
    private TextView textViewForgotPassword, tvPoweredBy, tvSignUp;
    private Endpoints endpoints;
    private ProgressDialog progressDialog;
    private AlertDialog.Builder builder;
    private CommonMethods commonMethods;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // init must follow setContentView because findViewById only finds views in the inflated
        // layout, and it must precede the listener setup below, which uses the views it finds.
        init();
        PrefManager prefManager = new PrefManager(context);
        // A null token means nobody is signed in. getEmail falls back to "", so a token without a
        // stored email sends the user to UpdateEmailActivity instead.
        if (prefManager.getAuthenticationToken() != null){
            if (!prefManager.getEmail().equals("") && prefManager.getEmail() != null ){
                startActivity(MainActivity.createMainActivityIntent(context));
                // finish() removes the login screen from the back stack, so Back from the next
                // screen does not return to the form.
                finish();
            }
            else {
                this.startActivity(new Intent(this,
                        UpdateEmailActivity.class));
                finish();
            }
        }

        btnLogin.setOnClickListener(this);
        textViewForgotPassword.setOnClickListener(this);
        editTextPassword.setOnEditorActionListener(this);

        // One dialog is created here and reused by every attempt: loginToMainScreen shows it, and
        // both response listeners dismiss it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Logging in please wait...");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_login:
                // Dismissing first clears any dialog left from an earlier attempt; it is shown
                // again only when a request is actually sent.
                progressDialog.dismiss();
                if (commonMethods.isNetworkConnected(this)){
                    sendDataToServer();
                }else {
                    Snackbar.make(constraintLayout, "No active internet connection.", Snackbar.LENGTH_SHORT).show();
                }

                break;
            case R.id.text_forgotPassword:
                Uri uri = Uri.parse("https://clinic-backend.example/password_reset");
                // Naming the ForgotPassword class makes the intent explicit, so the reset URL is
                // delivered to that activity as its data instead of being resolved to a browser.
                Intent i = new Intent(Intent.ACTION_VIEW, uri, context, ForgotPassword.class);
                startActivity(i);
                break;

        }

    }

    /**
     * @Method used to initialize views
     */
    public void init(){
        tvPoweredBy = findViewById(R.id.text_poweredBy);
        tvSignUp = findViewById(R.id.text_signup);

        // Both link texts pass their URL as intent data to LinksHandler, using the same
        // explicit-intent pattern as the reset link.
        tvPoweredBy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://studio.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri, context, LinksHandler.class);
                startActivity(intent);
            }
        });

        tvSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://clinic-backend.example/register");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri, context, LinksHandler.class);
                startActivity(intent);
            }
        });
        editTextUserId = findViewById(R.id.editText_userId);
        editTextPassword = findViewById(R.id.editText_password);
        btnLogin = findViewById(R.id.btn_login);
        textViewForgotPassword = findViewById(R.id.text_forgotPassword);
        constraintLayout = findViewById(R.id.constraintLayout_loginActivity);
        endpoints = new Endpoints();
        // The click and editor handlers use commonMethods for the network check and for hiding the
        // keyboard, so it must exist before any input arrives.
        commonMethods = new CommonMethods();

    }

    /**
     * This method used to check user input and send json object request to backend
     * Json object contain user id / email and password
     */
    private void sendDataToServer() {
        String userId, password;
        // Both values are trimmed, so a password of "  " becomes "" and is rejected, and any
        // leading or trailing spaces are stripped from the password that is sent.
        userId = editTextUserId.getText().toString().trim();
        password = editTextPassword.getText().toString().trim();

        if (!userId.isEmpty() && !password.isEmpty()) {
            loginToMainScreen(userId, password);
        } else {
            Toast.makeText(this, "User Id and Password cannot be empty", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     *
     * @param userId user unique email id
     * @param password user password
     * This function used to create json object to send data to backend for authentication
     */
    private void loginToMainScreen(String userId, String password) {
        // Shown before the request is queued; whichever listener fires, success or error,
        // dismisses it.
        progressDialog.show();
        String url = "https://clinic-backend.example/api-token-auth/";
        HashMap<String,String> params = new HashMap<>();
        params.put("username", userId);
        params.put("password", password);

        // Turns the map into the body {"username": ..., "password": ...} expected by the token
        // endpoint.
        JSONObject object = new JSONObject(params);
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                PrefManager prefManager = new PrefManager(LoginActivity.this);
                // Keys are read in the order email, token, name, speciality, and a missing key
                // throws at that point: earlier values stay saved and later ones are skipped. For
                // example, a reply without "name" stores the email and token but neither name nor
                // speciality, and the user still moves on.
                try {
                    prefManager.saveEmailAddress(response.getString("email"));
                    prefManager.saveAuthenticationToken(response.getString("token"));
                    prefManager.saveDoctorName(response.getString("name"));
                    prefManager.saveSpeciality(response.getString("speciality"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The next screen is chosen from what was just stored, so an empty "email" in the
                // reply leads to UpdateEmailActivity.
                if (!prefManager.getEmail().equals("") && prefManager.getEmail() != null ){
                    Intent prefIntent = MainActivity.createMainActivityIntent(LoginActivity.this);
                    startActivity(prefIntent);
                    finish();
                }
                else {
                    Intent prefIntent = new Intent(LoginActivity.this, UpdateEmailActivity.class);
                    startActivity(prefIntent);
                    finish();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every VolleyError, whether a timeout, a connection failure or a rejected login,
                // produces the same credentials message.
                progressDialog.dismiss();
                Toast.makeText(context, "Invalid credentials, Please Try Again", Toast.LENGTH_SHORT).show();
            }
        };

        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, object, responseListener,errorListener );
        // Allows 50 000 ms per attempt instead of Volley's short default; the default retry count
        // and backoff multiplier still apply, so a timed-out POST may be sent again.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(50000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Volley delivers both listeners on the main thread, so they can update the dialog and
        // start activities directly.
        AppController.getInstance().addToRequestQueue(postRequest);

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the Done action is handled, and returning true consumes it; other actions return
        // false so the editor applies its default behaviour. The branch mirrors the login button
        // after first hiding the keyboard.
        if (actionId == EditorInfo.IME_ACTION_DONE){
            commonMethods.hidesSoftKeyboard(this);
            progressDialog.dismiss();
            if (commonMethods.isNetworkConnected(this)){
                sendDataToServer();
            }else {
                Snackbar.make(constraintLayout, "No active internet connection.", Snackbar.LENGTH_SHORT).show();
            }

            handled = true;
        }
        return handled;
    }
}
