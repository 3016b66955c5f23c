package com.brinetec.myappointments.ui.home.main.appointments;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.preferences.PrefManager;
import com.brinetec.myappointments.model.reterofit.ApiUtils;
import com.brinetec.myappointments.ui.home.navOptions.archive.ArchivedPatientDetailsActivity;
import com.brinetec.myappointments.ui.home.nextAppointment.DialogAddNextAppointmentTimeslotsFragment;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Okio;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * An appointment's patient: the row's extras as text, the upload of a prescription image, the
 * next appointment and the prescription history.
 */
public class PatientDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();
    private static final int PICK_IMAGE = 1;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_details);
        intent = getIntent();

        TextView textViewDetails = findViewById(R.id.text_patientDetails);
        textViewDetails.setText("Name: " + intent.getStringExtra("patient_name")
                + "\nDate: " + intent.getStringExtra("datePicker")
                + "\nTime slot: " + intent.getStringExtra("time_slot")
                + "\nSex: " + intent.getStringExtra("sex")
                + "\nAge: " + intent.getStringExtra("age")
                + "\nAddress: " + intent.getStringExtra("address")
                + "\nSymptoms: " + intent.getStringExtra("symptoms")
                + "\nMedical history: " + intent.getStringExtra("medicalHistory"));

        findViewById(R.id.btn_uploadPrescription).setOnClickListener(this);
        findViewById(R.id.btn_nextAppointment).setOnClickListener(this);
        findViewById(R.id.btn_prescriptionHistory).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_uploadPrescription:
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
                break;
            case R.id.btn_nextAppointment:
                Calendar today = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(year, month, dayOfMonth);
                        showAvailableTimeSlots(new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(calendar.getTime()));
                    }
                }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                datePickerDialog.show();
                break;
            case R.id.btn_prescriptionHistory:
                Intent historyIntent = new Intent(this, ArchivedPatientDetailsActivity.class);
                historyIntent.putExtras(intent);
                historyIntent.putExtra("date", intent.getStringExtra("datePicker"));
                startActivity(historyIntent);
                break;
        }
    }

    private void showAvailableTimeSlots(String date) {
        Bundle bundle = new Bundle();
        bundle.putString("date", date);
        bundle.putString("patientPk", intent.getStringExtra("pk"));
        bundle.putString("symptoms", intent.getStringExtra("symptoms"));
        bundle.putString("appointmentPk", intent.getStringExtra("appointmentPk"));
        DialogAddNextAppointmentTimeslotsFragment dialogFragment = DialogAddNextAppointmentTimeslotsFragment.newInstance("Select time slot");
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getSupportFragmentManager(), "fragment_next_appointment_dialog");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try (InputStream inputStream = getContentResolver().openInputStream(data.getData())) {
                byte[] image = Okio.buffer(Okio.source(inputStream)).readByteArray();
                uploadPrescription(image);
            } catch (IOException e) {
                Log.e(TAG, "onActivityResult: ", e);
                Toast.makeText(this, "Unable to read the image.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void uploadPrescription(byte[] image) {
        MultipartBody.Part imagePart = MultipartBody.Part.createFormData("image", "prescription.jpg",
                RequestBody.create(MediaType.parse("image/*"), image));
        String token = "Token " + new PrefManager(this).getAuthenticationToken();
        ApiUtils.getAPIService().sendImageToBackendnew(token, intent.getStringExtra("pk"), imagePart).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(PatientDetailsActivity.this, "Prescription uploaded.", Toast.LENGTH_SHORT).show();
                    sendBroadcast(new Intent("prescription"));
                } else {
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "onFailure: ", t);
                Toast.makeText(PatientDetailsActivity.this, "Upload failed, try again later.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
