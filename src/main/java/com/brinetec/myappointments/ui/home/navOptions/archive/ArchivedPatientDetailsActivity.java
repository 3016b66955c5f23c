/*
 * Shows the details of one archived appointment: patient fields and medical-history labels come
 * from the launching Intent's extras, and the date-grouped prescriptions come from a Volley GET
 * request. onCreate must wire views (init) before setData fills them, and setData must run before
 * fetchPrescriptions because it stores patientPk, which the request path uses. The adapter is
 * built on the same prescriptionsList the response handler refills, so results appear by changing
 * that list in place and notifying the adapter. While the activity is started, a "prescription"
 * broadcast triggers a full reload.
 */
package com.brinetec.myappointments.ui.home.navOptions.archive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.common.collect.Lists;
import com.nex3z.flowlayout.FlowLayout;
import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.dataModels.DataPrescription;
import com.brinetec.myappointments.model.dataModels.DataPrescriptionDate;
import com.brinetec.myappointments.model.dataModels.DataPrescriptionImages;
import com.brinetec.myappointments.model.dataModels.DataPrescriptionText;
import com.brinetec.myappointments.model.preferences.PrefManager;
import com.brinetec.myappointments.ui.home.main.appointments.PatientDetailsRvAdapter;
import com.brinetec.myappointments.utils.AppController;
import com.brinetec.myappointments.utils.Endpoints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchivedPatientDetailsActivity extends AppCompatActivity {

    private final static String TAG = ArchivedPatientDetailsActivity.class.getSimpleName();
    /**
     * The activity itself, kept so the anonymous listeners and request below can reach a Context.
     */
    private Context context = this;

    private TextView textViewName, textViewTimeslot, textViewDate, textViewGender, textViewAddress, textViewSymptoms, textViewNoPrescriptions;
    private RecyclerView recyclerView;
    private PatientDetailsRvAdapter adapter;
    private CardView cardViewMedicalHistory;
    private FlowLayout flowLayout;
    private String patientPk;
    private Endpoints endpoints;

    /**
     * This list object is handed to the adapter in setUpRecyclerView, so it must be cleared and
     * refilled in place, never reassigned, or the adapter would keep showing the old list; it
     * mixes date, text and image items.
     */
    private List<DataPrescription> prescriptionsList = new ArrayList<>();

    /**
     * Fires for any broadcast with action "prescription" while registered between onStart and
     * onStop, and reloads the whole prescription list.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            prescriptionsList.clear();
            fetchPrescriptions();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_completed_patient_detail);

        setUpToolbar();
        init();
        setData();

        // The medical-history card shows only for text other than null, "" or a single space;
        // createLabels re-reads the same extra and is called only on this non-empty branch.
        String medicalHistory = getIntent().getStringExtra("medicalHistory");
        if (medicalHistory == null || medicalHistory.equals("") || medicalHistory.equals(" ")){
            cardViewMedicalHistory.setVisibility(View.GONE);
        }else {
            cardViewMedicalHistory.setVisibility(View.VISIBLE);
            createLabels(); //dynamic labels
        }
        // The adapter must exist before fetchPrescriptions, because the response handler calls
        // adapter.notifyDataSetChanged.
        setUpRecyclerView();
        fetchPrescriptions();
    }

    private void setUpToolbar() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(Color.TRANSPARENT); //Set TRANSPARENT
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Patient's Details");

        // On API 21 and up, the status bar is made translucent and transparent so the layout draws
        // beneath it; older versions keep the default bar.
        Window window = getWindow();
        // draw a transparent status bar over the content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Every menu item is reported as handled, but only the Up arrow acts, finishing the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home)
            finish();
        return true;
    }

    /**
     * Turns the comma-separated history into one rounded label per entry inside the FlowLayout,
     * e.g. "Asthma,Diabetes" gives two labels; whitespace around entries is kept as written.
     */
    private void createLabels() {

        Typeface typeface = Typeface.createFromAsset(getAssets(), "azo.otf");

        String medicalHistory = getIntent().getStringExtra("medicalHistory");

        // An empty entry such as the middle of "a,,b" still becomes a label, while trailing empty
        // entries are dropped by String.split.
        String[] tokens = medicalHistory.split(",");


        for (int i = 0; i < tokens.length; i++) {

            TextView label = new TextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(8, 8, 8, 8);
            label.setLayoutParams(layoutParams);
            label.setText(tokens[i]);
            label.setTextSize(14);
            label.setBackground(getResources().getDrawable(R.drawable.bg_labels));
            label.setTextColor(getResources().getColor(android.R.color.white));
            label.setPadding(32, 16, 32, 16);
            label.setTypeface(typeface);

            flowLayout.addView(label);
        }
    }

    /**
     * Must run after setContentView, since every lookup here reads the inflated layout.
     */
    public void init(){
        textViewName = findViewById(R.id.text_detail_patient_name);
        textViewTimeslot = findViewById(R.id.text_detail_timeslot);
        textViewDate = findViewById(R.id.text_detail_date);
        textViewGender = findViewById(R.id.text_detail_gender);
        textViewAddress = findViewById(R.id.text_detail_address);
        textViewSymptoms = findViewById(R.id.text_detail_symptoms);
        recyclerView = findViewById(R.id.rv_all_prescriptions);
        textViewNoPrescriptions = findViewById(R.id.text_no_prescriptions);
        cardViewMedicalHistory = findViewById(R.id.cv_medical_history);
        flowLayout = findViewById(R.id.fl_medical_history);

        endpoints = new Endpoints();
    }

    public void setUpRecyclerView(){
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);

        adapter = new PatientDetailsRvAdapter(context, prescriptionsList);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Copies Intent extras into the header views and stores the patient key; expects a non-empty
     * "sex" extra, whose first letter is capitalised, e.g. "male" becomes "Male".
     */
    public void setData(){
        Intent intent = getIntent();

        String gender = intent.getStringExtra("sex");
        gender = Character.toUpperCase(gender.charAt(0)) + gender.substring(1);

        String timeSlot = intent.getStringExtra("time_slot");
        // Adds spaces around the first hyphen, e.g. "10:00-10:30" becomes "10:00 - 10:30"; text
        // with no hyphen throws here and is kept unchanged, and anything after a second hyphen is
        // dropped.
        try {
            timeSlot = timeSlot.split("-")[0] + " - " + timeSlot.split("-")[1];
        } catch (Exception e) {
            e.printStackTrace();
        }

        String symptoms = intent.getStringExtra("symptoms");

        textViewName.setText(intent.getStringExtra("patient_name"));
        textViewTimeslot.setText(timeSlot);
        textViewDate.setText(intent.getStringExtra("date"));
        textViewGender.setText(gender);
        textViewAddress.setText(intent.getStringExtra("address"));

        patientPk = intent.getStringExtra("pk");

        // Missing, empty or literal "null" symptoms show as "--".
        if (symptoms != null && !symptoms.equals("null") && !symptoms.equals(""))
            textViewSymptoms.setText(symptoms);
        else
            textViewSymptoms.setText("--");

    }

    /**
     * Requests the patient's prescriptions grouped by date and rebuilds the list from the reply;
     * it is called from onCreate and again on each "prescription" broadcast.
     */
    private void fetchPrescriptions() {

        prescriptionsList.clear(); //clear arraylist

        String prescriptionsUrl = "https://clinic-api.example/api/v1/showPrescription/" + patientPk + "/?dateWise=1";

        // Builds a flat list per date key: a date header, then one text item per prescription that
        // is not "null", then one images item holding every non-"null" image URL for that date,
        // added only if there is at least one. E.g. entries {prescription "X", image "null"} and
        // {prescription "null", image url} give [date, text X, images [url]].
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                List result = new ArrayList<>();

                // Dates appear in the order JSONObject.keys() yields them; the response is not
                // sorted here.
                List<String> dates = Lists.newArrayList(jsonObject.keys());

                for (int i = 0; i < dates.size(); i++) {

                    // A malformed date group (missing array, or a missing "prescription" or
                    // "image" field) stops that group only; items already added for it stay and
                    // later dates are still read.
                    try {
                        JSONArray jsonArray = jsonObject.getJSONArray(dates.get(i));

                        String date = dates.get(i);
                        DataPrescriptionDate dataPrescriptionDate = new DataPrescriptionDate();
                        dataPrescriptionDate.setDate(date);
                        result.add(dataPrescriptionDate);

                        for (int j = 0; j < jsonArray.length(); j++) {

                            JSONObject prescriptionObject = jsonArray.getJSONObject(j);

                            DataPrescriptionText dataPrescriptionText = new DataPrescriptionText();

                            if (!prescriptionObject.getString("prescription").equals("null")) {
                                dataPrescriptionText.setPrescription(prescriptionObject.getString("prescription"));
                                result.add(dataPrescriptionText);
                            }
                        }

                        DataPrescriptionImages dataPrescriptionImages = new DataPrescriptionImages();
                        List<String> images = new ArrayList<>();

                        for (int j = 0; j < jsonArray.length(); j++) {

                            JSONObject prescriptionObject = jsonArray.getJSONObject(j);

                            if (prescriptionObject.getString("image") != null) {
                                if (!prescriptionObject.getString("image").equals("null")) {
                                    images.add(prescriptionObject.getString("image"));
                                }
                            }
                        }

                        if (images.size() > 0) {
                            dataPrescriptionImages.setImagesUrls(images); //set images
                            result.add(dataPrescriptionImages);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Cleared again, so an answer to an earlier request still in flight is replaced.
                prescriptionsList.clear();
                prescriptionsList.addAll(result);
                adapter.notifyDataSetChanged();
                // Swaps between the list and the "no prescriptions" text depending on whether
                // anything was parsed.
                if (adapter.getItemCount() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    textViewNoPrescriptions.setVisibility(View.VISIBLE);
                } else {
                    textViewNoPrescriptions.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure only a toast is shown; the list views are not toggled.
                Toast.makeText(context, "Failed to load data, try again later!", Toast.LENGTH_SHORT).show();
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, prescriptionsUrl, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                try {
                    Map<String, String> headers = new HashMap<>();
                    // The stored token is read on each request, so a token changed in preferences
                    // applies to the next fetch.
                    headers.put("Authorization", "Token " + new PrefManager(context).getAuthenticationToken());
                    return headers;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return super.getParams();
            }
        };
        // Sent through the app-wide Volley queue; its listeners are delivered back on the main
        // thread, which makes touching views and the adapter there allowed.
        AppController.getInstance().addToRequestQueue(request);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register receiver to reload prescriptions on updates.
        registerReceiver(receiver, new IntentFilter("prescription"));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (receiver != null)
            unregisterReceiver(receiver);
    }
}
