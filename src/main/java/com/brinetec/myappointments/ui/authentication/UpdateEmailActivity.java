/*
 * Asks a signed-in user for an email address, checks it, and sends it to the backend before
 * opening the main screen. Both fields are validated as email addresses. A submit comes either
 * from the button, which reports a mismatch, or from the watcher on the confirm field, which sends
 * once both fields match. Each submit posts {"email": ...} with the stored token in the header,
 * disabling the button and showing the FAB progress until the reply arrives. "Success" saves the
 * address and opens MainActivity; any other reply or error re-enables the button.
 */
package com.brinetec.myappointments.ui.authentication;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.github.jorgecastilloprz.listeners.FABProgressListener;
import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.preferences.PrefManager;
import com.brinetec.myappointments.ui.home.main.MainActivity;
import com.brinetec.myappointments.utils.AppController;
import com.brinetec.myappointments.utils.CommonMethods;
import com.brinetec.myappointments.utils.Endpoints;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateEmailActivity extends AppCompatActivity
        implements TextWatcher, View.OnClickListener, FABProgressListener {

    /**
     * Created in init and given its rules in onCreate; validate() checks every field registered on
     * it.
     */
    private AwesomeValidation awesomeValidation;
    private FloatingActionButton btnUpdateEmail;
    private FABProgressCircle fabProgressCircle;
    private EditText editTextEmail, editTextConfirmEmail;
    private Endpoints endpoints;
    private CommonMethods commonMethods;

    private static final String TAG = UpdateEmailActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_email);

        // Must run before addValidation, since the validator is only created inside init.
        init();

        // Both fields get the same email pattern and error string; the validator never compares
        // them, and the match is tested separately with a trimmed equals.
        awesomeValidation.addValidation(this, R.id.editText_updateEmail, Patterns.EMAIL_ADDRESS, R.string.err_email);
        awesomeValidation.addValidation(this, R.id.editText_updateConfirmEmail, Patterns.EMAIL_ADDRESS, R.string.err_email);

        // Only the confirm field is watched, so editing the first field alone never triggers a
        // send, even when it comes to match.
        editTextConfirmEmail.addTextChangedListener(this);

        btnUpdateEmail.setOnClickListener(this);
    }

    /**
     * Because && short-circuits, validate() runs, and marks invalid fields, only once the two
     * texts already match; while they differ, typing shows no field errors.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Submits automatically once the confirm field equals the first field and both validate.
        // A later edit that still matches sends again, unless an update is still on its way.
        if (btnUpdateEmail.isEnabled()
                && editTextEmail.getText().toString().trim().equals(editTextConfirmEmail.getText().toString().trim())
                && isValidated()){
            commonMethods.hidesSoftKeyboard(this);
            sendEmailUpdateToServer();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onClick(View v) {
        commonMethods.hidesSoftKeyboard(this);
        if(isValidated()){
            if (editTextEmail.getText().toString().trim().equals(editTextConfirmEmail.getText().toString().trim())){
                sendEmailUpdateToServer();
            }else {
                Toast.makeText(this, "Email addresses do not match", Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public void onFABProgressAnimationEnd() {

    }

    /**
     * Returns false if either registered field fails its pattern, marking the failing field with
     * err_email as a side effect.
     */
    public Boolean isValidated(){
        return  awesomeValidation.validate();
    }

    /**
     * This method to initialize views widget used on UI and getting instance
     */
    public void init(){
        editTextEmail = findViewById(R.id.editText_updateEmail);
        editTextConfirmEmail = findViewById(R.id.editText_updateConfirmEmail);
        btnUpdateEmail = findViewById(R.id.btn_updateEmailSubmit);
        fabProgressCircle = findViewById(R.id.fabProgressCircle);
        // Getting endpoints instance
        endpoints = new Endpoints();
        commonMethods = new CommonMethods();
        // Registers this activity for the progress circle's animation-end callback, which
        // onFABProgressAnimationEnd leaves empty.
        fabProgressCircle.attachListener(this);

        awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
    }
    public void sendEmailUpdateToServer(){
        HashMap<String, String> params = new HashMap<>();
        // The confirm field's value is sent; both callers reach this point only after the trimmed
        // fields are equal, so either field would give the same text.
        params.put("email", editTextConfirmEmail.getText().toString().trim());

        fabProgressCircle.show();
        // Disabled until the answer comes, so the update is not sent twice; failures enable it again.
        btnUpdateEmail.setEnabled(false);
        fabProgressCircle.beginFinalAnimation();
        JSONObject object = new JSONObject(params);
        String url = "https://clinic-backend.example/api/v1/updateEmail/";
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The test is exact and case-sensitive, so any other "details" text, such as
                    // "success", is shown as a toast. A reply without "details" throws and lands
                    // in the catch, which only restores the button.
                    if (response.getString("details").equals("Success")){
                        PrefManager prefManager = new PrefManager(UpdateEmailActivity.this);
                        // The address that was sent is saved, whatever the field holds by now.
                        prefManager.saveEmailAddress(params.get("email"));
                        Intent prefIntent = MainActivity.createMainActivityIntent(UpdateEmailActivity.this);
                        startActivity(prefIntent);
                        // finish() keeps Back from returning to this screen once the email is
                        // saved.
                        finish();
                    }
                    else {
                        Toast.makeText(UpdateEmailActivity.this, response.getString("details"), Toast.LENGTH_SHORT).show();
                        fabProgressCircle.hide();
                        btnUpdateEmail.setEnabled(true);
                    }
                } catch (JSONException e) {
                    fabProgressCircle.hide();
                    btnUpdateEmail.setEnabled(true);
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fabProgressCircle.hide();
                btnUpdateEmail.setEnabled(true);
                Log.e(TAG, "onErrorResponsesendEmailUpdate: ",error );
                Toast.makeText(UpdateEmailActivity.this, "Error occurred, Try again later", Toast.LENGTH_SHORT).show();

            }
        };

        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, object, responseListener, errorListener){

            /** Passing some request headers*/
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                try {
                    // This map is local to the header call and shadows the body map captured by
                    // the response listener.
                    Map<String, String>  params = new HashMap<String, String>();
                    PrefManager prefManager = new PrefManager(UpdateEmailActivity.this);
                    // The header value is "Token " plus the stored token; with no token saved,
                    // string concatenation yields "Token null".
                    params.put("Authorization", "Token " + prefManager.getAuthenticationToken());
                    return  params;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return super.getParams();
            }
        };
        AppController.getInstance().addToRequestQueue(postRequest);
    }
}
