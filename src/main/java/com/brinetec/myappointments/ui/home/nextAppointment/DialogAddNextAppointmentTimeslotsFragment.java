/*
 * A dialog for picking a time slot on a given date and booking an appointment in it. onCreateView
 * reads the date, patient and symptoms from the arguments and wires the list. It then posts the
 * date to fetch free slots, which are appended to the list shared with the adapter. Choosing a
 * slot enables Add and builds the booking map, and Add posts that map. On the exact success text
 * the dialog broadcasts an "edit" intent, dismisses itself and finishes its activity. Every
 * request sends the stored token in an Authorization header.
 */
package com.brinetec.myappointments.ui.home.nextAppointment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

public class DialogAddNextAppointmentTimeslotsFragment extends DialogFragment
        implements AddNextAppointmentTimeslotsRvAdapter.AvailableTimeslotsNextAppointmentRvAdapterListener, View.OnClickListener {

    private final String TAG = getClass().getSimpleName();
    private RecyclerView recyclerView;
    private AddNextAppointmentTimeslotsRvAdapter adapter;
    private Context context;
    /**
     * The same list object is handed to the adapter, so the fetch can add rows to it without
     * replacing the adapter's data.
     */
    private List<DataTimeslots> timeslots = new ArrayList<>();
    private Endpoints endpoints;
    private Button btnAddAppointment, btnCancelAppointment;
    private ProgressBar progressBar;
    private String patientPk, date, symptoms, appointmentPk;
    private TextView textViewNoTimeslots;
    /**
     * Booking body built by onTimeslotSelected; it stays null until a slot is tapped, which is why
     * Add starts disabled.
     */
    private HashMap hashMap;

    public DialogAddNextAppointmentTimeslotsFragment() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `newInstance` instead as shown below
    }

    public static DialogAddNextAppointmentTimeslotsFragment newInstance(String title) {
        DialogAddNextAppointmentTimeslotsFragment frag = new DialogAddNextAppointmentTimeslotsFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_appointment, container, false);
        // The arguments must carry "date", "patientPk", "symptoms" and "appointmentPk";
        // newInstance only puts "title", so a caller using it has to add these keys itself.
        date = getArguments().getString("date");
        patientPk = getArguments().getString("patientPk");
        symptoms = getArguments().getString("symptoms");
        appointmentPk = getArguments().getString("appointmentPk");
        init(view);
        setupRecyclerView();
        fetchAvailableSlots(date);
        // The fetch is asynchronous, so this runs on the still-empty list; the rows appear when
        // the success listener notifies again.
        adapter.notifyDataSetChanged();
        btnAddAppointment.setOnClickListener(this);
        btnCancelAppointment.setOnClickListener(this);
        // Add stays off until onTimeslotSelected has filled hashMap, so onClick never posts a null
        // body.
        btnAddAppointment.setEnabled(false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored here for toasts, the item decoration and token reads in request headers, which
        // can run after the view is set up.
        context = getActivity();
    }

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
        adapter = new AddNextAppointmentTimeslotsRvAdapter(getActivity(), timeslots, this);
        recyclerView.setAdapter(adapter);
    }

    private void fetchAvailableSlots(String date) {
        HashMap<String, String> map = new HashMap<>();
        map.put("date", date);
        String url = "https://clinic-api.example/api/v1/availableTimeSlots/";
        JSONObject postData = new JSONObject(map);
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Slots are parsed into a local list first, so if a JSON error occurs partway,
                // nothing is added to the shared list.
                List<DataTimeslots> timeSlotsList = new ArrayList<>();
                try {
                    // Expected shape is {"timeSlots":[{"time":"10:00","count":"2"}]}; getString
                    // also accepts numbers and returns them as text.
                    JSONArray jsonArray = response.getJSONArray("timeSlots");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        DataTimeslots dataTimeslots = new DataTimeslots();
                        JSONObject object = (JSONObject) jsonArray.get(i);
                        dataTimeslots.setTimeslot(object.getString("time"));
                        dataTimeslots.setNumberOfAppointments(object.getString("count"));
                        timeSlotsList.add(dataTimeslots);
                    }
                    timeslots.addAll(timeSlotsList);
                    adapter.notifyDataSetChanged();
                    // The empty-state label is only updated after a parsed response. On a JSON
                    // error it stays as the layout sets it.
                    if (adapter.getItemCount() == 0) {
                        textViewNoTimeslots.setVisibility(View.VISIBLE);
                    } else {
                        textViewNoTimeslots.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a transport error only a toast is shown; the list and the empty-state label
                // are left as they were.
                Toast.makeText(context, "Error occured try again later.", Toast.LENGTH_SHORT).show();
            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, postData, successListener, errorListener) {
            public Map<String, String> getHeaders() throws AuthFailureError {
                try {
                    Map<String, String> headers = new HashMap<String, String>();
                    String authToken = "Token " + new PrefManager(context).getAuthenticationToken();
                    headers.put("Authorization", authToken);
                    return headers;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return super.getParams();
            }
        };
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onTimeslotSelected(DataTimeslots dataTimeslots) {
        // Each tap replaces the map, so the last chosen slot is the one booked; "fromCompleted" is
        // sent as the string "true".
        btnAddAppointment.setEnabled(true);
        String timeslot = dataTimeslots.getTimeslot();
        hashMap = new HashMap();
        hashMap.put("patient", patientPk);
        hashMap.put("date", date);
        hashMap.put("time", timeslot);
        hashMap.put("problem", symptoms);
        hashMap.put("fromCompleted", "true");
    }

    public void sendAddAppointmentRequest(HashMap hashMap) {
        progressBar.setVisibility(View.VISIBLE);
        // Disabled while the request is on its way, so a second tap does not book again.
        btnAddAppointment.setEnabled(false);
        String url = "https://clinic-api.example/api/v1/addAppointment/";
        JSONObject postData = new JSONObject(hashMap);
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String details = response.getString("details");
                    progressBar.setVisibility(View.GONE);
                    // Success depends on an exact match of the server's "details" text; any other
                    // text also closes the dialog but shows an error toast and leaves the activity
                    // open.
                    if (details.equals("Appointment added successfully.")) {
                        // The "edit" broadcast is sent while the fragment is still attached,
                        // before dismiss, so receivers registered for that action can refresh.
                        Intent intent = new Intent("edit");
                        if (getActivity() != null) {
                            getActivity().sendBroadcast(intent);
                        }
                        dismiss();
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                        dismiss();
                        Toast.makeText(context, "Error in adding appointment, Please try again!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // When the response has no "details" field, Add is enabled again so the user
                    // can retry; the progress bar is not hidden on this path.
                    btnAddAppointment.setEnabled(true);
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse: ", error);
                // On a transport error the dialog stays open with Add enabled again, so the same
                // request can be sent again.
                progressBar.setVisibility(View.GONE);
                btnAddAppointment.setEnabled(true);
                Toast.makeText(context, "Error occured try again later.", Toast.LENGTH_SHORT).show();
            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, postData, successListener, errorListener) {
            public Map<String, String> getHeaders() throws AuthFailureError {
                try {
                    Map<String, String> headers = new HashMap<>();
                    String authToken = "Token " + new PrefManager(context).getAuthenticationToken();
                    headers.put("Authorization", authToken);
                    return headers;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return super.getParams();
            }
        };
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this handler, and the tapped view's id chooses the action.
        switch (view.getId()) {
            case R.id.btn_addAppointment:
                sendAddAppointmentRequest(hashMap);
                break;
            case R.id.btn_cancel_addAppointment:
                dismiss();
                break;
        }
    }
}
