/*
 * Shows one day's appointments in a RecyclerView, loaded from the server, and lets the user
 * refresh, retry and cancel. fetchAppointments stores the requested day in calendarDate, clears
 * the list and posts the date with a token header. The response is parsed into DataPatientDetails
 * items and appended to the list the adapter shares, then either the empty placeholder or the list
 * is shown. Pull-to-refresh, the try-again button, the "edit" broadcast and each cancel answer all
 * reload calendarDate. A right swipe removes the row at once and asks for confirmation: yes sends
 * the cancel request, no puts the row back where it was.
 */
package com.brinetec.myappointments.ui.home.main.appointments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.dataModels.DataPatientDetails;
import com.brinetec.myappointments.model.preferences.PrefManager;
import com.brinetec.myappointments.utils.AppController;
import com.brinetec.myappointments.utils.CommonMethods;
import com.brinetec.myappointments.utils.Endpoints;
import com.brinetec.myappointments.utils.RecyclerItemTouchHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        RecyclerItemTouchHelper.RecyclerItemTouchHelperListener, View.OnClickListener{

    private final String TAG = getClass().getSimpleName();
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout rlNoAppointments;
    private RelativeLayout relativeLayout;
    private AppointmentsRvAdapter adapter;
    /**
     * Passed to the adapter at setup, so clearing or filling this list and then notifying updates
     * the rows.
     */
    private List<DataPatientDetails> appointmentsList = new ArrayList<>();
    private Button btnTryAgain;
    private FrameLayout flNoInternet;
    private Endpoints endpoints;
    private Context context;
    private ProgressBar progressBar;
    private CommonMethods commonMethods;
    /**
     * The day currently shown. Every reload uses it, so refresh, retry and cancel all stay on the
     * last requested day.
     */
    private Calendar calendarDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Registered here and unregistered in onDestroy, so it is registered once.
        if (getActivity() != null)
            getActivity().registerReceiver(receiver, new IntentFilter("edit"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View appointmentsView = inflater.inflate(R.layout.fragment_appointments, container, false);
        // init must run first, because the next steps and the network check use the views and
        // commonMethods it sets.
        init(appointmentsView);
        setupRecyclerView();
        addSwipeToRefresh();

        if (commonMethods.isNetworkConnected(getActivity())){
            // The first load is always today.
            fetchAppointments(Calendar.getInstance());
        }else {
            flNoInternet.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        rightSwipe();

        btnTryAgain.setOnClickListener(this);
        return appointmentsView;
    }

    /**
     * Find the views and create the helpers.
     */
    private void init(View appointmentsView){
        swipeRefreshLayout = appointmentsView.findViewById(R.id.swipe_container_today);
        recyclerView = appointmentsView.findViewById(R.id.rv_appointments);
        relativeLayout = appointmentsView.findViewById(R.id.rl_appointments);
        btnTryAgain = appointmentsView.findViewById(R.id.btn_tryAgain);
        flNoInternet = appointmentsView.findViewById(R.id.fl_noNetwork);
        rlNoAppointments = appointmentsView.findViewById(R.id.rl_noAppointments);
        progressBar = appointmentsView.findViewById(R.id.progressBar);

        endpoints = new Endpoints();
        commonMethods = new CommonMethods();
        calendarDate = Calendar.getInstance();
    }

    /**
     * Setup recycler view.
     */
    private void setupRecyclerView(){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new AppointmentsRvAdapter(getActivity(), appointmentsList, getActivity());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Set up pull-to-refresh.
     */
    private void addSwipeToRefresh(){
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.colorAccent),
                getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorAccent),
                getResources().getColor(R.color.colorPrimary)
        );
    }

    /**
     * Fetch the appointments of the given date from the server.
     */
    public void fetchAppointments(Calendar calendar){

        // Stored before the network check, so even an offline call changes the day that retry and
        // refresh will load.
        calendarDate = calendar;

        if (commonMethods.isNetworkConnected(getActivity())){
            recyclerView.setVisibility(View.VISIBLE);
            flNoInternet.setVisibility(View.GONE);
            // Emptied before the request, so the previous day's rows disappear while the new ones
            // load.
            appointmentsList.clear();
            adapter.notifyDataSetChanged();

            // The spinner is not drawn over the empty-day placeholder when that placeholder is
            // already showing.
            if (rlNoAppointments.getVisibility() != View.VISIBLE)
                progressBar.setVisibility(View.VISIBLE);

            // Day and month are not zero-padded, and the zero-based month is raised by one. Day 5
            // of the month at index 2 gives "5-3-" followed by the year.
            String day = ""+calendar.get(Calendar.DAY_OF_MONTH);
            String month = ""+(calendar.get(Calendar.MONTH) + 1);
            String year = ""+calendar.get(Calendar.YEAR);
            String date = day+"-"+month+"-"+year;

            Map<String, String> params = new HashMap<>();
            params.put("date", date);
            String url = "https://appointments.example/api/v1/dayAppointments/";

            // The body is a JSON object with the single key date, sent by POST.
            JSONObject jsonObject = new JSONObject(params);

            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progressBar.setVisibility(View.GONE);

                    try {
                        // Rows go into a temporary list and are added only after every item
                        // parses. If one key is missing, none are added and the list stays empty.
                        List<DataPatientDetails> tempAppointments = new ArrayList<>();

                        JSONArray dataArray = response.getJSONArray("result");
                        for (int i = 0; i < dataArray.length(); i++) {
                            DataPatientDetails dataItem = new DataPatientDetails();

                            JSONObject dataObject = dataArray.getJSONObject(i);
                            JSONObject patientObject = dataObject.getJSONObject("patient");

                            dataItem.setAppointmentId(dataObject.getString("pk"));
                            dataItem.setTimeslot(dataObject.getString("timeSlot"));
                            dataItem.setDate(dataObject.getString("date"));
                            dataItem.setName(patientObject.getString("name"));
                            // The row's address is filled from the patient's city field.
                            dataItem.setAddress(patientObject.getString("city"));
                            dataItem.setPhone(patientObject.getString("mobileNum"));
                            dataItem.setId(patientObject.getString("id"));
                            dataItem.setSex(patientObject.getString("sex"));
                            dataItem.setAge(patientObject.getString("age"));
                            dataItem.setCompleted(dataObject.getBoolean("isCompleted"));
                            dataItem.setSymptoms(dataObject.getString("problem"));
                            dataItem.setMedicalHistory(patientObject.getString("medicalHistory"));

                            tempAppointments.add(dataItem);
                        }

                        appointmentsList.addAll(tempAppointments);
                        adapter.notifyDataSetChanged();

                        // Counts items from the adapter after the notify. Zero shows the
                        // placeholder and hides the list; any other count does the reverse.
                        if (adapter.getItemCount() == 0) {
                            rlNoAppointments.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }else {
                            rlNoAppointments.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }

                        // Re-enables the pull that onRefresh turned off.
                        swipeRefreshLayout.setEnabled(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure leaves the list empty and re-enables the pull, so the
                        // user can try again.
                        Toast.makeText(context, "Failed to load data, try again after sometime.", Toast.LENGTH_SHORT).show();
                        swipeRefreshLayout.setEnabled(true);
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "onErrorResponse: ", error);
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(context, "Failed to load data, try again after sometime.", Toast.LENGTH_SHORT).show();
                    swipeRefreshLayout.setEnabled(true);
                }
            };

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonObject,
                    listener,
                    errorListener
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> params = new HashMap<>();
                        // Sends the stored token in the Authorization header as "Token " followed
                        // by its value.
                        String token = "Token " + new PrefManager(getActivity()).getAuthenticationToken();
                        params.put("Authorization", token);
                        return params;
                    }catch (Exception e){e.printStackTrace();}
                    // Reached only if building the header throws, after the trace is printed.
                    return super.getParams();
                }
            };

            // Queued on the app's shared request queue. The listeners run later, after this method
            // has returned.
            AppController.getInstance().addToRequestQueue(jsonObjectRequest);
        }else {
            // When offline, the no-network frame replaces the list and nothing is sent. If
            // onRefresh started this call, the pull stays disabled.
            flNoInternet.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

    }
    /**
     * right swipe gesture to cancel appointment.
     */
    private void rightSwipe() {
        // Passes 0 and ItemTouchHelper.RIGHT with this fragment as the listener, so a right swipe
        // calls onSwiped.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new RecyclerItemTouchHelper(0
                , ItemTouchHelper.RIGHT, this);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);
    }

    @Override
    public void onRefresh() {
        // The request is asynchronous, so the pull spinner is stopped at once and the progress bar
        // shows the loading instead.
        fetchAppointments(calendarDate);
        if (adapter != null)
            adapter.notifyDataSetChanged();

        swipeRefreshLayout.setRefreshing(false);
        // The pull stays off until the response or error listener turns it back on, which prevents
        // overlapping reloads.
        swipeRefreshLayout.setEnabled(false);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, final int position) {
        // Only appointment rows can be cancelled.
        if (viewHolder instanceof AppointmentsRvAdapter.Viewholder) {
            // All four values are read before removeItem, because the removal shifts the positions
            // of later rows.
            String name = appointmentsList.get(viewHolder.getAdapterPosition()).getName();
            final String appointmentPk = appointmentsList.get(viewHolder.getAdapterPosition()).getAppointmentId();
            final DataPatientDetails deletedItem = appointmentsList.get(viewHolder.getAdapterPosition());
            final int deletedIndex = viewHolder.getAdapterPosition();

            // The row is removed at once, and the dialog decides whether it comes back.
            adapter.removeItem(deletedIndex);

            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme).create();
            alertDialog.setMessage("Are you sure you want to cancel "+name+"'s appointment?");
            // Not cancelable, so the dialog can close only through Yes or No, and a removed row
            // always gets an answer.
            alertDialog.setCancelable(false);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The row stays removed until the server's answer triggers a reload.
                    sendCancelAppointmentRequest(appointmentPk);
                    alertDialog.dismiss();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Puts the same object back at its old index.
                    adapter.restoreItem(deletedItem, deletedIndex);
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Ask the server to cancel the appointment.
     */
    private void sendCancelAppointmentRequest(String appointmentPk){

        // Cancelling is a GET request with the appointment pk appended to the path.
        String url = "https://appointments.example/api/v1/cancelAppointment/"+appointmentPk;

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Throws if detail is missing. In that case only the trace is printed and no
                    // reload runs, so the swiped row stays hidden.
                    String detail = response.getString("detail");
                    // Any detail other than "Success" is told. Either way the reload shows the day
                    // as it now is, with the row again when it was not cancelled.
                    if (!detail.equals("Success"))
                        Toast.makeText(context, "Unable to cancel the appointment, try again.", Toast.LENGTH_SHORT).show();
                    fetchAppointments(calendarDate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The reload shows the row again.
                Log.e(TAG, "onErrorResponseDeleteAppointment: ", error);
                Toast.makeText(context, "Unable to cancel the appointment, try again.", Toast.LENGTH_SHORT).show();
                fetchAppointments(calendarDate);
            }
        };

        JsonObjectRequest objectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                listener,
                errorListener
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                try {
                    Map<String, String> params = new HashMap<>();
                    String token = "Token " + new PrefManager(getActivity()).getAuthenticationToken();
                    params.put("Authorization", token);
                    return params;
                }catch (Exception e){e.printStackTrace();}
                // Same fallback as the header builder in fetchAppointments.
                return super.getParams();
            }
        };

        AppController.getInstance().addToRequestQueue(objectRequest);
    }

    @Override
    public void onClick(View v) {
        // Only the try-again button uses this listener.
        switch (v.getId()){
            case R.id.btn_tryAgain:
                if (commonMethods.isNetworkConnected(getActivity()))
                    fetchAppointments(calendarDate);
                else
                    Snackbar.make(relativeLayout, "No Internet Connection Available", Snackbar.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Created along with the fragment object, so it already exists when onCreate registers it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with the action "edit" reloads the day shown. The intent's extras are
            // not read.
            appointmentsList.clear();
            fetchAppointments(calendarDate);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Both need the activity, hence the same null
        // check.
        if (receiver != null && getActivity() != null)
            getActivity().unregisterReceiver(receiver);
    }
}
