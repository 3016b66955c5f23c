/*
 * Shows a dialog that loads the free timeslots for a date from the server, lets the user pick one
 * and posts a new appointment for it. onCreateView reads the date, patient and symptoms from the
 * arguments, sets up the views, builds the adapter over the shared timeslotList and starts
 * fetchAvailableSlots, whose Volley callback fills that list later. Picking a row in the adapter
 * calls onTimeslotSelected, which enables the add button and builds the request body in hashMap.
 * The add button then hands that map to sendAddAppointmentRequest, which on a success reply sends
 * an "edit" broadcast and closes the dialog.
 */
package com.brinetec.myappointments.ui.home.editAppointment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.dataModels.DataTimeslots;
import com.brinetec.myappointments.model.preferences.PrefManager;
import com.brinetec.myappointments.utils.AppController;
import com.brinetec.myappointments.utils.Endpoints;
import com.brinetec.myappointments.utils.ItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogEditAppointmentTimeslotsFragment extends DialogFragment implements EditAppointmentTimeslotsRvAdapter.AvailableTimeslotsRvAdapterListener, View.OnClickListener {

    /**
     * Used as the log tag when the add-appointment request fails.
     */
    private final String TAG = getClass().getSimpleName();
    private RecyclerView recyclerView;
    private Button btnAddAppointment, btnCancelAppointment;
    private EditAppointmentTimeslotsRvAdapter adapter;
    /**
     * Owned here and given by reference to the adapter, so rows appear only after the fetch
     * callback adds to this same list and notifies the adapter.
     */
    private List<DataTimeslots> timeslotList = new ArrayList<>();
    private Endpoints endpoints;
    /**
     * Captured in onCreate from the host activity and used later for toasts, the row divider and
     * PrefManager when building the auth headers.
     */
    private Context context;
    private ProgressBar progressBar;
    private String date, patientPk, symptoms, appointmentPk;
    private TextView textViewNoTimeslots;
    private int position;
    /**
     * Body of the add-appointment request; null until a timeslot is picked, and replaced on every
     * pick so only the latest choice is sent.
     */
    private HashMap hashMap;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
    }

    /**
     * The arguments created here carry only "title"; onCreateView reads date, patientPk, symptoms,
     * appointmentPk and position from the same bundle, so whoever shows the dialog must add those
     * keys as well.
     */
    public static DialogEditAppointmentTimeslotsFragment newInstance(String title) {

        DialogEditAppointmentTimeslotsFragment dialogEditAppointmentTimeslotsFragment = new DialogEditAppointmentTimeslotsFragment();

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        dialogEditAppointmentTimeslotsFragment.setArguments(bundle);

        return dialogEditAppointmentTimeslotsFragment;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_appointment, container, false);

        // A key that is absent from the bundle yields null for the strings and 0 for position.
        date = getArguments().getString("date");
        patientPk = getArguments().getString("patientPk");
        symptoms = getArguments().getString("symptoms");
        appointmentPk = getArguments().getString("appointmentPk");
        position = getArguments().getInt("position");

        // Order matters: init assigns recyclerView, which setupRecyclerView needs, and the adapter
        // must exist before the fetch callback notifies it.
        init(view);
        setupRecyclerView();
        fetchAvailableSlots(date);
        // The fetch is asynchronous, so the list is normally still empty here; the visible refresh
        // happens in the response callback.
        adapter.notifyDataSetChanged();

        btnAddAppointment.setOnClickListener(this);
        btnCancelAppointment.setOnClickListener(this);

        // enabled once a timeslot has been selected
        btnAddAppointment.setEnabled(false);


        return view;
    }

    /**
     * Looks up every view this dialog touches; it must run before any other setup step.
     */
    public void init(View view) {

        recyclerView = view.findViewById(R.id.rv_available_time_slots);
        btnAddAppointment = view.findViewById(R.id.btn_addAppointment);
        btnCancelAppointment = view.findViewById(R.id.btn_cancel_addAppointment);
        progressBar = view.findViewById(R.id.pb_edit_appointment);
        textViewNoTimeslots = view.findViewById(R.id.text_noTimeslotAvailable);
        endpoints = new Endpoints();
    }

    private void setupRecyclerView() {

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ItemDecoration(context, LinearLayoutManager.VERTICAL, 3));
        // Passing this as the listener routes row clicks to onTimeslotSelected.
        adapter = new EditAppointmentTimeslotsRvAdapter(getActivity(), timeslotList, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Posts {"date": date} with the auth header; the reply must hold a "timeSlots" array whose
     * objects carry "time" and "count" strings.
     */
    private void fetchAvailableSlots(String date) {
        Map<String, String> params = new HashMap<>();
        params.put("date", date);

        JSONObject jsonObject = new JSONObject(params);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Rows are collected in a temporary list first, so a JSONException part way
                // through the array leaves timeslotList unchanged.
                List<DataTimeslots> availableSlotsDataModels = new ArrayList<>();
                try {
                    JSONArray timeslotArray = response.getJSONArray("timeSlots");
                    for (int i = 0; i < timeslotArray.length(); i++) {
                        DataTimeslots dataTimeslots = new DataTimeslots();
                        JSONObject timeSlotObject = (JSONObject) timeslotArray.get(i);
                        dataTimeslots.setTimeslot(timeSlotObject.getString("time"));
                        dataTimeslots.setNumberOfAppointments(timeSlotObject.getString("count"));
                        availableSlotsDataModels.add(dataTimeslots);
                    }

                    // Appends to what the list already holds instead of replacing it.
                    timeslotList.addAll(availableSlotsDataModels);
                    adapter.notifyDataSetChanged();

                    // For example, a reply of {"timeSlots": []} leaves the count at 0, so the
                    // no-timeslots text is shown instead of an empty list.
                    if (adapter.getItemCount() == 0) {
                        textViewNoTimeslots.setVisibility(View.VISIBLE);
                    } else {
                        textViewNoTimeslots.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    // A malformed reply only prints the stack trace; the list and the no-timeslots
                    // text stay as they were.
                    e.printStackTrace();
                }

            }
        };

        // A failed request leaves the list empty and tells so.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, "Error occured try again later.", Toast.LENGTH_SHORT).show();
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "https://clinic.example/api/v1/availableTimeSlots/",
                jsonObject,
                responseListener,
                errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The header value is the word Token, a space and the token stored by PrefManager.
                try {
                    Map<String, String> params = new HashMap<>();
                    PrefManager prefManager = new PrefManager(context);
                    String token = prefManager.getAuthenticationToken();
                    params.put("Authorization", "Token " + token);
                    return params;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return super.getParams();
                }
            }
        };

        // The request goes on the app-wide queue; Volley delivers the listeners on the main
        // thread, so they may touch views directly.
        AppController.getInstance().addToRequestQueue(request);
    }


    @Override
    public void onTimeslotSelected(DataTimeslots dataTimeslot) {
        btnAddAppointment.setEnabled(true);
        String time = dataTimeslot.getTimeslot();

        // The keys patient, date, time and problem are the body fields of the add request; the
        // symptoms are sent under "problem".
        hashMap = new HashMap();
        hashMap.put("patient", patientPk);
        hashMap.put("date", date);
        hashMap.put("time", time);
        hashMap.put("problem", symptoms);
    }

    public void sendAddAppointmentRequest(HashMap hashMap) {

        progressBar.setVisibility(View.VISIBLE);
        // Disabled while the request is on its way, so a second tap does not book again.
        btnAddAppointment.setEnabled(false);
        // Each map entry becomes a top-level field of the JSON body.
        JSONObject jsonObject = new JSONObject(hashMap);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    String details = response.getString("details");
                    // Success is recognised only by an exact match of the "details" text; any
                    // other text takes the failure branch.
                    if (details.equals("Appointment added successfully.")) {
                        progressBar.setVisibility(View.GONE);
                        // The "edit" broadcast lets a listening screen refresh; the null check
                        // covers a reply that arrives after the fragment has left its activity.
                        Intent intent = new Intent("edit");
                        if (getActivity() != null)
                            getActivity().sendBroadcast(intent);
                        dismiss();


                    } else {
                        progressBar.setVisibility(View.GONE);
                        // The failure branch closes the dialog before showing the toast, so
                        // retrying means opening the dialog again.
                        dismiss();
                        Toast.makeText(context, "Error in adding appointment, Please try again!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // An unreadable reply keeps the dialog open and re-enables the button so the
                    // same selection can be resent.
                    progressBar.setVisibility(View.GONE);
                    btnAddAppointment.setEnabled(true);
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error the dialog stays open with the button re-enabled,
                // so the user can retry the same slot.
                progressBar.setVisibility(View.GONE);
                btnAddAppointment.setEnabled(true);
                Log.e(TAG, "onErrorResponse: ", error);
                Toast.makeText(context, "Error occured try again later.", Toast.LENGTH_SHORT).show();
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                "https://clinic.example/api/v1/addAppointment/",
                jsonObject,
                responseListener,
                errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                try {
                    Map<String, String> header = new HashMap<>();
                    PrefManager prefManager = new PrefManager(context);
                    String token = prefManager.getAuthenticationToken();
                    header.put("Authorization", "Token " + token);
                    return header;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return super.getParams();
                }
            }
        };

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_addAppointment:
                // hashMap is set at this point because the button is enabled only after
                // onTimeslotSelected has run.
                sendAddAppointmentRequest(hashMap);
                break;

            case R.id.btn_cancel_addAppointment:
                // Closes the dialog without sending any request.
                dismiss();
                break;

        }
    }
}
