/*
 * Collects patient details, a date, a doctor and a time slot, and posts a booking to a remote API
 * through Volley. On creation it sets today as the date, blocks earlier calendar days and requests
 * every doctor with their slots for that date. The response fills parallel lists of doctor names
 * and ids and keeps the raw JSON array, so picking another doctor rebuilds the slot list without a
 * new request. Picking a calendar date repeats that request. Submitting checks the connection,
 * empty fields, field patterns and the mobile length, then sends the booking; on success it
 * broadcasts an "edit" intent and closes.
 */
package com.brinetec.myappointments.ui.home.addAppointment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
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
import com.brinetec.myappointments.utils.AppController;
import com.brinetec.myappointments.utils.CommonMethods;
import com.brinetec.myappointments.utils.Endpoints;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAppointmentActivity extends AppCompatActivity implements View.OnClickListener, TextView.OnEditorActionListener, FABProgressListener {

    private EditText editTextName, editTextMobileNumber, editTextAge;
    private Spinner spinnerHonor, spinnerGender, spinnerDoctor, spinnerTimeslot, spinnerCity;
    private FloatingActionButton btnSubmit;
    /**
     * Each list is the backing data of one spinner or of the medical-issue autocomplete; the
     * adapters are built over these same list objects.
     */
    private List<String> genderList, honorList, doctorsList, timeslotList, cityList;
    private String sex, city;
    /**
     * Doctor ids at the same index as the names in doctorsList, so a spinner position maps
     * straight to the id that is sent.
     */
    private List<String> doctorPkList;
    /**
     * Id of the picked doctor, taken from doctorPkList; it is null between a new fetch and the
     * next selection.
     */
    private String doctor;
    private RelativeLayout relativeLayout;
    /**
     * Booking date string; it starts as dd-MM-yyyy, but dates picked on the calendar are built
     * without leading zeros.
     */
    private String date;
    /**
     * Display text of the picked slot, such as "10:00 - 10:30    (3)"; it is null when no slot is
     * picked, and the submit path refuses to book in that case.
     */
    private String time;
    private ArrayList<String> medicalHistoryList;
    private CaldroidFragment caldroidFragment;
    /**
     * Last highlighted calendar date. It starts as the current moment, so the first pick recolours
     * it back to black.
     */
    private Date previousdate = new Date();
    private AwesomeValidation awesomeValidation;
    private MultiAutoCompleteTextView multiAtvMedicalIssues;
    private FABProgressCircle fabProgressCircle;
    private final String TAG = getClass().getSimpleName();
    /**
     * Raw "result" array from the last doctor fetch; its indexes line up with doctorsList and
     * doctorPkList, and slot lists are rebuilt from it.
     */
    private JSONArray duplicateResult;
    private TextView textViewChiefComplaint;
    private Endpoints endpoints;
    private CommonMethods commonMethods;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_appointment);
        // init must run before addValidations and disablePastDates, because it creates the
        // validator and the calendar fragment they use.
        setUpToolbar();
        init();
        addValidations();

        // date has to be set before fetchData reads it.
        setTodayDateByDefault();
        disablePastDates();
        fetchData(date);

        doctorsList.clear();
        fetchMedicalHistory();
        // Binds the doctor spinner to the still-empty list; the fetch response fills the list and
        // binds it again.
        populateDoctorSpinner();
        populateGenderSpinner();
        populateHonorSpinner();
        populateActvMedicalIssues();
        btnSubmit.setEnabled(true);
        btnSubmit.setOnClickListener(AddAppointmentActivity.this);
        textViewChiefComplaint.setOnClickListener(AddAppointmentActivity.this);
        editTextMobileNumber.setOnEditorActionListener(AddAppointmentActivity.this);
        editTextAge.setOnEditorActionListener(AddAppointmentActivity.this);
        multiAtvMedicalIssues.setOnEditorActionListener(AddAppointmentActivity.this);

    }

    /**
     * Formats the current time as a zero-padded, hyphen-separated day-month-year string.
     */
    private void setTodayDateByDefault() {
        long today = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        date = sdf.format(today);
    }

    /**
     * Sets the minimum date to today with its hour moved to the calendar's lowest hour, so every
     * earlier day falls below the minimum.
     */
    private void disablePastDates() {
        Calendar calendar = Calendar.getInstance();
        int minimumHour = Calendar.getInstance().getActualMinimum(Calendar.HOUR_OF_DAY);
        calendar.set(Calendar.HOUR_OF_DAY, minimumHour);
        caldroidFragment.setMinDate(calendar.getTime());
    }

    private void setUpToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar ran on the line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Add new Appointment");

        Window window = getWindow();
        // Status-bar colour calls need API 21, so the transparent status bar is only set up from
        // Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Replaces timeslotList with the slots of the doctor at position in result. result must be
     * non-null and position must be in range, or an exception is thrown. On an empty array the
     * list is still cleared and time reset, because that happens before the lookup.
     */
    private void fetchTimeSlots(JSONArray result, int position) throws JSONException {
        timeslotList.clear();
        // The picked slot belonged to the cleared list; the spinner picks again from the new one.
        time = null;
        JSONObject dctr = result.getJSONObject(position);
        JSONArray timeSlots = dctr.getJSONArray("timeSlots");
        for (int j = 0; j < timeSlots.length(); j++) {
            JSONObject timeslot = timeSlots.getJSONObject(j);
            // This local shadows the time field, so building the display text leaves the picked
            // slot untouched.
            String time = timeslot.getString("time");
            String available = timeslot.getString("count");
            // Keeps the text on both sides of the first hyphen and adds the free count, so time
            // "10:00-10:30" with count "3" gives "10:00 - 10:30    (3)". A time without a hyphen
            // would throw.
            time = time.split("-")[0] + " - " + time.split("-")[1] + "    " + "(" + available + ")";
            timeslotList.add(time);
        }
    }

    /**
     * Asks for all doctors and their slots on the given date. The doctor lists and the picked id
     * are cleared before the request, so old ids cannot be used while the answer is pending.
     */
    private void fetchData(String date) {
        doctorPkList.clear();
        doctorsList.clear();
        doctor = null;
        HashMap<String, String> params = new HashMap<>();
        params.put("date", date);
        JSONObject jsonObject = new JSONObject(params);
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray result = response.getJSONArray("result");
                    // Kept so the doctor spinner's listener can rebuild slots later without
                    // another request.
                    duplicateResult = result;
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject doctor = result.getJSONObject(i);
                        doctorsList.add(doctor.getString("name"));
                        doctorPkList.add(doctor.getString("id"));
                    }
                    populateDoctorSpinner();
                    // Builds slots for the first doctor, which is the first row of the new
                    // adapter. With no doctors, getJSONObject(0) throws, the catch prints it, the
                    // slot list stays cleared and time stays null.
                    fetchTimeSlots(duplicateResult, 0);
                    populateTimeSlotSpinner();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse: ", error);
                // Stops the progress indicator so a failed lookup does not leave it spinning.
                fabProgressCircle.hide();
            }
        };
        JsonObjectRequest addBookingRequest = new JsonObjectRequest(Request.Method.POST, "https://clinic-booking.example/api/v1/getTimeSlotsAllDoctors/", jsonObject, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Sends the stored token as "Authorization: Token <token>".
                try {
                    Map<String, String> params = new HashMap<>();
                    PrefManager pref = new PrefManager(AddAppointmentActivity.this);
                    String token = "Token " + pref.getAuthenticationToken();
                    params.put("Authorization", token);
                    return params;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return super.getParams();
            }
        };
        AppController.getInstance().addToRequestQueue(addBookingRequest);
    }

    /**
     * Name allows only letters and whitespace. Mobile allows an optional leading plus with digits,
     * then digits, spaces, brackets and hyphens. Age needs at least one non-whitespace character.
     */
    private void addValidations() {
        awesomeValidation.addValidation(AddAppointmentActivity.this, R.id.editText_fullName,
                "[a-zA-Z\\s]+", R.string.error_name);
        awesomeValidation.addValidation(AddAppointmentActivity.this, R.id.editText_mobileNumber,
                "(^\\+\\d+)?[0-9\\s()-]*", R.string.error_phone_number);
        awesomeValidation.addValidation(AddAppointmentActivity.this, R.id.editText_age,
                "(?m)^\\s*\\S+[\\s\\S]*$", R.string.error_age);
    }

    /**
     * True only when name, age and mobile each have text left after trimming, so an entry of only
     * spaces counts as empty.
     */
    private Boolean isNotEmpty() {
        Boolean isNotEmpty = false;
        String name = editTextName.getText().toString().trim();
        String age = editTextAge.getText().toString().trim();
        String mob = editTextMobileNumber.getText().toString().trim();
        if (!name.equals("") && !age.equals("") && !mob.equals("")) {
            isNotEmpty = true;
        }
        return isNotEmpty;
    }

    private void populateCitySpinner() {
        cityList.clear();
        cityList.add("Chandigarh");
        cityList.add("Mohali");
        cityList.add("Zirakpur");
        cityList.add("Panchkula");
        cityList.add("Others");

        // Fixed choices; the selection is stored in city, and if nothing is selected it falls back
        // to the first entry.
        ArrayAdapter<String> dataAdapter =
                new ArrayAdapter<String>(this, R.layout.item_spinner, cityList);
        dataAdapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        spinnerCity.setAdapter(dataAdapter);
        spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                city = cityList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                city = cityList.get(0);
            }

        });
    }

    /**
     * Binds a new adapter over the current timeslotList. A selection stores the full display text
     * in time, which the submit path later splits.
     */
    private void populateTimeSlotSpinner() {
        ArrayAdapter<String> dataAdapter =
                new ArrayAdapter<String>(this, R.layout.item_spinner, timeslotList);
        dataAdapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        spinnerTimeslot.setAdapter(dataAdapter);
        spinnerTimeslot.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                time = timeslotList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    private void populateDoctorSpinner() {
        ArrayAdapter<String> dataAdapter =
                new ArrayAdapter<String>(this, R.layout.item_spinner, doctorsList);
        dataAdapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        spinnerDoctor.setAdapter(dataAdapter);
        spinnerDoctor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The id comes from the parallel list at the same position, and slots are then
                // rebuilt from the cached array for that doctor.
                doctor = doctorPkList.get(position);
                try {
                    spinnerTimeslot.clearAnimation();
                    fetchTimeSlots(duplicateResult, position);
                    populateTimeSlotSpinner();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    private void populateHonorSpinner() {
        honorList.clear();
        honorList.add("Mr.");
        honorList.add("Miss.");
        honorList.add("Mrs.");

        // Fixed honorific choices with no selection listener.
        ArrayAdapter<String> dataAdapter =
                new ArrayAdapter<String>(this, R.layout.item_spinner, honorList);
        dataAdapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        spinnerHonor.setAdapter(dataAdapter);
    }

    private void populateGenderSpinner() {
        genderList.clear();
        genderList.add("Male");
        genderList.add("Female");
        genderList.add("Others");

        ArrayAdapter<String> dataAdapter =
                new ArrayAdapter<String>(this, R.layout.item_spinner, genderList);
        dataAdapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        spinnerGender.setAdapter(dataAdapter);

        spinnerGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Sent as the "sex" field of the booking.
                sex = genderList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    /**
     * Binds the adapter over medicalHistoryList, which the medical-problem request fills when it
     * answers. The comma tokenizer lets several issues be entered, each completed on its own after
     * a comma.
     */
    private void populateActvMedicalIssues() {
        ArrayAdapter<String> dataAdapter =
                new ArrayAdapter<String>(this, R.layout.item_spinner, medicalHistoryList);
        multiAtvMedicalIssues.setAdapter(dataAdapter);
        multiAtvMedicalIssues.performValidation();
        multiAtvMedicalIssues.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
    }

    private void fetchMedicalHistory() {

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Each string in "problems" is appended; the list is never cleared here, so
                    // this runs only once per activity in onCreate.
                    JSONArray probs = response.getJSONArray("problems");
                    for (int i = 0; i < probs.length(); i++) {
                        String problem = probs.getString(i);
                        medicalHistoryList.add(problem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse: ", error);
            }
        };
        JsonObjectRequest medicalHistoryRequest = new JsonObjectRequest(Request.Method.GET, "https://clinic-booking.example/api/v1/getMedicalProblems/", null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                try {
                    Map<String, String> params = new HashMap<>();
                    PrefManager pref = new PrefManager(AddAppointmentActivity.this);
                    String token = "Token " + pref.getAuthenticationToken();
                    params.put("Authorization", token);
                    return params;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return super.getParams();
            }
        };
        AppController.getInstance().addToRequestQueue(medicalHistoryRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the toolbar's up arrow has an action, closing the screen; true is returned for
        // every item.
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    public void init() {
        caldroidFragment = new CaldroidFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so 1 is added for the fragment's month argument.
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
        caldroidFragment.setArguments(args);

        // Attach to the activity
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.calendarView, caldroidFragment);
        t.commit();
        final CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
                // Date.getMonth is zero-based, hence the plus one.
                int month = date.getMonth() + 1;
                // Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy", so the sixth
                // space-separated field is the year.
                String year = date.toString().split(" ")[5];
                // No zero padding: day 5 of month 3 becomes "5-3-" plus the year, unlike the dd-MM
                // form set on start.
                AddAppointmentActivity.this.date = date.getDate() + "-" + month + "-" + year;
                // Resets the old highlight to black before colouring the new pick, so only one
                // date stays highlighted.
                if (previousdate != null) {
                    caldroidFragment.setTextColorForDate(R.color.black, previousdate);
                }
                caldroidFragment.setTextColorForDate(R.color.google_color, date);
                caldroidFragment.moveToDate(date);
                caldroidFragment.setCalendarDate(date);
                // Refetches doctors and slots for the new date; the lists are cleared at once and
                // refilled when the answer arrives.
                fetchData(AddAppointmentActivity.this.date);
                // The lists were just cleared, so these spinners show empty until the fetch
                // response binds them again.
                populateDoctorSpinner();
                populateTimeSlotSpinner();
                populateActvMedicalIssues();
                previousdate = date;
            }

            @Override
            public void onChangeMonth(int month, int year) {

            }

            @Override
            public void onLongClickDate(Date date, View view) {

            }

            @Override
            public void onCaldroidViewCreated() {

            }

        };
        caldroidFragment.setCaldroidListener(listener);
        editTextName = findViewById(R.id.editText_fullName);
        editTextMobileNumber = findViewById(R.id.editText_mobileNumber);
        editTextAge = findViewById(R.id.editText_age);
        spinnerHonor = findViewById(R.id.spinner_honor);
        spinnerGender = findViewById(R.id.spinner_gender);
        spinnerDoctor = findViewById(R.id.spinner_doctor);
        spinnerTimeslot = findViewById(R.id.spinner_timeslot);
        btnSubmit = findViewById(R.id.btn_bookAppointment);
        relativeLayout = findViewById(R.id.rl_book_appointment);
        // All backing lists are created here, before any populate call or network response writes
        // to them.
        genderList = new ArrayList<>();
        honorList = new ArrayList<>();
        doctorsList = new ArrayList<>();
        timeslotList = new ArrayList<>();
        doctorPkList = new ArrayList<>();
        medicalHistoryList = new ArrayList<>();
        cityList = new ArrayList<>();
        awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
        multiAtvMedicalIssues = findViewById(R.id.actv_medicalIssues);
        fabProgressCircle = findViewById(R.id.fabProgressCircle);
        fabProgressCircle.attachListener(this);
        textViewChiefComplaint = findViewById(R.id.text_chiefComplaint);
        endpoints = new Endpoints();
        commonMethods = new CommonMethods();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_bookAppointment:
                // Network and empty checks run here and again inside sendAddAppointmentRequest, so
                // the Done key path gets the same checks.
                if (commonMethods.isNetworkConnected(AddAppointmentActivity.this)) {
                    if (isNotEmpty()) {
                        sendAddAppointmentRequest();
                    } else {
                        Toast.makeText(AddAppointmentActivity.this, "Fields cannot be empty!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Snackbar.make(relativeLayout, "No Internet Connection Available",
                            Snackbar.LENGTH_SHORT).show();
                }
                break;
            case R.id.text_chiefComplaint:
                // Request code 25 is matched in onActivityResult to set the complaint text.
                startActivityForResult(new Intent(AddAppointmentActivity.this, ChiefComplaintActivity.class), 25);
                break;

            default:
                break;
        }
    }


    /**
     * Checks run in order: connection, empty fields, pattern checks plus an exact mobile length of
     * 10, then a picked slot. Only when all of them pass is the booking sent.
     */
    private void sendAddAppointmentRequest() {
        if (commonMethods.isNetworkConnected(AddAppointmentActivity.this)) {
            if (isNotEmpty()) {
                // length counts every character, so spaces or a plus sign count toward the 10; "+"
                // with eleven digits fails.
                if (awesomeValidation.validate() && editTextMobileNumber.length() == 10) {
                    // No slot is picked when the day's doctors offer none.
                    if (time == null) {
                        Toast.makeText(AddAppointmentActivity.this, "No time slot available, pick another date.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The button is disabled while the request runs so a second tap cannot send a
                    // duplicate booking; both failure paths enable it again.
                    fabProgressCircle.show();
                    fabProgressCircle.beginFinalAnimation();
                    btnSubmit.setEnabled(false);

                    // Format Name
                    String nm = editTextName.getText().toString().trim().toLowerCase();
                    // Capitalises the first letter. With a space, only the first two
                    // whitespace-separated words are kept, each capitalised and joined by two
                    // spaces: "ann   marie lee" becomes "Ann  Marie". isNotEmpty guarantees at
                    // least one character for substring.
                    String name = nm.substring(0, 1).toUpperCase() + nm.substring(1, nm.length()).toLowerCase();
                    if (name.contains(" ")) {
                        String firstName = name.split("\\s+")[0];
                        String lastName = name.split("\\s+")[1].toLowerCase();
                        lastName = lastName.substring(0, 1).toUpperCase() + lastName.substring(1, lastName.length()).toLowerCase();
                        name = firstName + "  " + lastName;
                    }

                    // Mobile Number
                    String mob = editTextMobileNumber.getText().toString().trim();

                    // Age
                    String age = editTextAge.getText().toString().trim();
                    // Splitting "10:00 - 10:30    (3)" on single spaces gives "10:00", "-" and
                    // "10:30" first, which join to "10:00-10:30" with the count dropped.
                    String timeRange = time.split(" ")[0] + time.split(" ")[1] + time.split(" ")[2];

                    // Medical issues
                    String medicalHistory = multiAtvMedicalIssues.getText().toString().trim();

                    HashMap<String, String> params = new HashMap<>();
                    params.put("name", name);
                    params.put("age", age);
                    params.put("sex", sex);
                    // City and address are sent as fixed values rather than taken from the form.
                    params.put("city", "null");
                    params.put("address", " ");
                    params.put("mobileNum", mob);
                    // The "problem" key is left out when the text is still the placeholder or
                    // reads "Other".
                    if (!textViewChiefComplaint.getText().toString().equals("Select chief complaint") &&
                            !textViewChiefComplaint.getText().toString().equals("Other")) {
                        params.put("problem", textViewChiefComplaint.getText().toString());
                    }
                    params.put("date", date);
                    params.put("time", timeRange);
                    // Server id of the doctor, not the displayed name.
                    params.put("doctor", doctor);
                    params.put("medicalHistory", medicalHistory);
                    JSONObject jsonObject = new JSONObject(params);

                    Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response.getBoolean("success")) {
                                    // The "edit" broadcast is sent before finish so any receiver
                                    // can refresh its appointment data.
                                    sendBroadcast(new Intent("edit"));
                                    finish();
                                } else {
                                    // The submit button is enabled again, so the booking can be
                                    // retried.
                                    fabProgressCircle.hide();
                                    btnSubmit.setEnabled(true);
                                    Toast.makeText(AddAppointmentActivity.this, "Unable to add appointment, Please try again!", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    Response.ErrorListener errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Restores the button and hides progress so the booking can be
                            // retried.
                            fabProgressCircle.hide();
                            btnSubmit.setEnabled(true);
                            Log.e(TAG, "onErrorResponse: ", error);
                            Toast.makeText(AddAppointmentActivity.this, "Unable to add appointment, Try Again.", Toast.LENGTH_SHORT).show();
                        }
                    };
                    JsonObjectRequest bookingRequest = new JsonObjectRequest(Request.Method.POST, "https://clinic-booking.example/api/v1/bookAppointment/", jsonObject, listener, errorListener) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            // Same token header as the other two requests.
                            try {
                                Map<String, String> params = new HashMap<>();
                                PrefManager pref = new PrefManager(AddAppointmentActivity.this);
                                String token = "Token " + pref.getAuthenticationToken();
                                params.put("Authorization", token);
                                return params;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return super.getParams();
                        }
                    };
                    AppController.getInstance().addToRequestQueue(bookingRequest);
                } else {
                    Toast.makeText(AddAppointmentActivity.this, "Invalid phone number.", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(AddAppointmentActivity.this, "Fields cannot be empty!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Snackbar.make(relativeLayout, "No Internet Connection Available",
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            commonMethods.hidesSoftKeyboard(this);
            btnSubmit.requestFocus();
            btnSubmit.performClick();
            return true;
        } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
            switch (v.getId()) {
                case R.id.editText_mobileNumber:
                    commonMethods.hidesSoftKeyboard(this);
                    v.clearFocus();
                    textViewChiefComplaint.requestFocus();
                    textViewChiefComplaint.performClick();
                    break;
                case R.id.editText_age:
                    commonMethods.hidesSoftKeyboard(this);
                    v.clearFocus();
                    spinnerGender.requestFocus();
                    spinnerGender.performClick();
                    break;
                default:
                    break;

            }
            return true;

        }
        return false;
    }

    /**
     * Required by FABProgressListener; nothing follows the end of the progress animation here.
     */
    @Override
    public void onFABProgressAnimationEnd() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // With data, its URI text becomes the complaint. Without data, the placeholder comes back,
        // and the submit path then leaves out the "problem" key.
        if (requestCode == 25) {
            if (data != null) {
                textViewChiefComplaint.setText(data.getData().toString());
            } else {
                textViewChiefComplaint.setText("Select chief complaint");
            }
        }
    }
}
