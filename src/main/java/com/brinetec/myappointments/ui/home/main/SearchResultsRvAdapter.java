/*
 * Binds search results, each an appointment with its patient, into RecyclerView rows and sets up
 * three taps per row. A row tap packs the appointment and patient fields into extras and opens
 * PatientDetailsActivity. The edit tap opens a date picker and stores the row's patient id,
 * problem and appointment pk in adapter fields. When a date is chosen, the shared listener formats
 * it and shows DialogEditAppointmentTimeslotsFragment with those fields as arguments. The call tap
 * opens the dialer for the row's mobile number. All rows share the picker calendar, the listener
 * and these fields, so each edit overwrites the previous edit's values.
 */
package com.brinetec.myappointments.ui.home.main;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.dataModels.Patient;
import com.brinetec.myappointments.model.dataModels.Result;
import com.brinetec.myappointments.ui.home.editAppointment.DialogEditAppointmentTimeslotsFragment;
import com.brinetec.myappointments.ui.home.main.appointments.PatientDetailsActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SearchResultsRvAdapter extends  RecyclerView.Adapter<SearchResultsRvAdapter.Viewholder> {

    private final String TAG = getClass().getSimpleName();
    /**
     * Calendar the picker opens on and writes into. After a date is set it keeps that date, so the
     * next picker starts there, until the next onCreateViewHolder replaces it with today.
     */
    private Calendar calendar;
    private DatePickerDialog.OnDateSetListener datePicker;
    /**
     * These values pass from the edit tap to showAvailableTimeSlots. They hold whatever the last
     * edited row set.
     */
    private String date;
    private String timeslot;
    private String symptoms;
    private String patientPk;
    private String appointmentPk;
    /**
     * Mobile number of the most recently bound row. The call tap uses it only when the holder has
     * no adapter position.
     */
    private String mobile_number;
    /**
     * Set only by the plain row tap, and sent as position by showAvailableTimeSlots.
     */
    private int mPosition;
    /**
     * Must be a SearchActivity, because showAvailableTimeSlots casts it to get the fragment
     * manager.
     */
    private Context mContext;
    /**
     * The constructor keeps the caller's list reference, so changes made by the caller appear only
     * after a notify call.
     */
    private List<Result> mPatientList;

    public SearchResultsRvAdapter(Context mContext, List<Result> mPatientList) {
        this.mContext = mContext;
        this.mPatientList = mPatientList;
    }

    @NonNull
    @Override
    public Viewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_appointments,parent,false);
        // Every new holder rebuilds calendar and datePicker, so all rows end up using the latest
        // pair and the picker restarts at today.
        dialogDateAndTime();
        return new Viewholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Viewholder viewholder, int position) {
        Patient patient = mPatientList.get(position).getPatient();
        String gender = patient.getSex();
        // Upper-cases only the first letter, so "male" gives "Male". The sex string must be
        // non-empty because charAt(0) is read.
        String capitalizedGender = Character.toUpperCase(gender.charAt(0)) + gender.substring(1);
        mobile_number = patient.getMobileNum();

        // INVISIBLE keeps the label's space, so rows keep the same layout whether or not the label
        // shows.
        if(mPatientList.get(position).getIsCompleted())
            viewholder.mTvFromArchive.setVisibility(View.VISIBLE);
        else
            viewholder.mTvFromArchive.setVisibility(View.INVISIBLE);

        // Matching is exact after capitalizing, so values such as "MALE" or "other" fall through
        // to bg_others.
        if (capitalizedGender.equals("Male"))
            viewholder.mTvGender.setBackground(mContext.getResources().getDrawable(R.drawable.bg_male));
        else if (capitalizedGender.equals("Female"))
            viewholder.mTvGender.setBackground(mContext.getResources().getDrawable(R.drawable.bg_female));
        else
            viewholder.mTvGender.setBackground(mContext.getResources().getDrawable(R.drawable.bg_others));

        String timeSlot = mPatientList.get(position).getTimeSlot();
        try {
            // Re-joins the first two parts with spaced dashes, so "10:00-10:30" becomes "10:00 -
            // 10:30". Without a dash, index 1 throws, the trace is printed and the raw value is
            // shown. Any parts after a second dash are dropped.
            timeSlot = timeSlot.split("-")[0] + " - "
                    + timeSlot.split("-")[1];
        }catch (Exception e){e.printStackTrace();}

        viewholder.mTvPatientName.setText(patient.getName());
        viewholder.mTvTimeSlot.setText(timeSlot);
        viewholder.mTvAddress.setText(patient.getAddress());
        viewholder.mTvGender.setText(capitalizedGender);
        viewholder.mTvAge.setText(patient.getAge());
        viewholder.mTvCity.setText(patient.getCity());
    }

    /**
     * Creates the shared picker calendar and the listener that every edit tap hands to
     * DatePickerDialog. onCreateViewHolder calls it.
     */
    private void dialogDateAndTime(){

        calendar = Calendar.getInstance();
        datePicker = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The month arrives zero-based and Calendar.MONTH takes it that way, so day 5 with
                // month 2 formats as 05-03 followed by the four-digit year. Locale.US fixes the
                // formatting locale instead of using the device's.
                String myFormat = "dd-MM-yyyy";
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                date = sdf.format(calendar.getTime());
                // This runs only after a date is set. By then the edit tap has already filled
                // patientPk, symptoms and appointmentPk.
                showAvailableTimeSlots();
            }
        };
    }

    /**
     * Bundles the chosen date with the values stored by the last edit tap. It then shows the
     * time-slot dialog on the activity's fragment manager.
     */
    private void showAvailableTimeSlots() {
        Bundle bundle = new Bundle();
        bundle.putString("date", date);
        bundle.putString("patientPk",patientPk);
        bundle.putString("symptoms",symptoms);
        bundle.putString("appointmentPk",appointmentPk);
        bundle.putInt("position",mPosition);

        // Throws ClassCastException if the adapter was built with any other kind of context.
        FragmentManager fm = ((SearchActivity)mContext).getSupportFragmentManager();
        DialogEditAppointmentTimeslotsFragment dialogFragment = DialogEditAppointmentTimeslotsFragment.newInstance("Select time slot");
        dialogFragment.setArguments(bundle);

        dialogFragment.show(fm, "fragment_timeslot_dialog");
    }

    @Override
    public int getItemCount() {
        return mPatientList.size();
    }

    /**
     * Inner rather than static, so its listeners can reach the adapter's list and shared fields.
     */
    public  class Viewholder extends RecyclerView.ViewHolder{
        public RelativeLayout mForegroundView;
        TextView mTvPatientName;
        TextView mTvTimeSlot;
        TextView mTvAddress;
        TextView mTvGender;
        TextView mTvAge;
        TextView mTvCity;
        TextView mTvEditAppointment;
        TextView mTvCallPatient;
        TextView mTvFromArchive;
        private View mView;

        Viewholder(View itemView) {
            super(itemView);
            mView = itemView;
            mTvFromArchive = mView.findViewById(R.id.text_archiveAppointment);
            mTvPatientName = mView.findViewById(R.id.text_patient_name);
            mTvAddress = mView.findViewById(R.id.text_patient_location);
            mTvTimeSlot = mView.findViewById(R.id.text_timeslot);
            mTvGender = mView.findViewById(R.id.text_gender);
            mTvAge = mView.findViewById(R.id.text_age);
            mTvCity = mView.findViewById(R.id.text_patient_city);
            mForegroundView = mView.findViewById(R.id.view_foreground);

            // Reads the row through getAdapterPosition at tap time, not through a bound index, so
            // it follows inserts and removals made since binding.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Patient patient = mPatientList.get(getAdapterPosition()).getPatient();

                    mPosition = getAdapterPosition();
                    Intent intent = new Intent(mContext, PatientDetailsActivity.class);
                    intent.putExtra("symptoms", mPatientList.get(getAdapterPosition()).getProblem());
                    intent.putExtra("time_slot", mPatientList.get(getAdapterPosition()).getTimeSlot());
                    // The appointment date goes under the key datePicker.
                    intent.putExtra("datePicker", mPatientList.get(getAdapterPosition()).getDate());
                    intent.putExtra("appointmentPk", mPatientList.get(getAdapterPosition()).getPk());

                    intent.putExtra("patient_name",patient.getName());
                    intent.putExtra("address",patient.getAddress());
                    intent.putExtra("sex",patient.getSex());
                    // The patient id goes under pk, while the appointment's own pk goes under
                    // appointmentPk.
                    intent.putExtra("pk",patient.getId());
                    intent.putExtra("age",patient.getAge());
                    intent.putExtra("medicalHistory",patient.getMedicalHistory());
                    intent.putExtra("position",getAdapterPosition());

                    mContext.startActivity(intent);
                }
            });
            mTvEditAppointment = mView.findViewById(R.id.text_edit);
            mTvEditAppointment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens on the shared calendar's date. This is today unless a date was picked
                    // since the last holder was created.
                    DatePickerDialog dialog = new DatePickerDialog(mContext, datePicker,
                            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    // Days before today cannot be picked.
                    dialog.getDatePicker().setMinDate(System.currentTimeMillis()-1000);
                    dialog.show();
                    // The fields are set after show(), but before any date can be chosen, because
                    // onDateSet runs only on a later user action.
                    Result result = mPatientList.get(getAdapterPosition());
                    timeslot = result.getTimeSlot();
                    symptoms = result.getProblem();
                    patientPk = result.getPatient().getId();
                    // getPk is converted with toString, so it must not be null here.
                    appointmentPk = result.getPk().toString();
                }
            });

            mTvCallPatient = mView.findViewById(R.id.text_call);
            mTvCallPatient.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dial the number of this row's patient, not of the last bound row
                    int position = getAdapterPosition();
                    // NO_POSITION occurs while the holder is being removed, or after a data change
                    // before the next layout. In that case the last bound number is used.
                    String number = position != RecyclerView.NO_POSITION
                            ? mPatientList.get(position).getPatient().getMobileNum() : mobile_number;
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL only fills in the dialer and the user still presses call, so no
                    // call permission is needed.
                    dialIntent.setData(Uri.parse("tel:" + number));
                    mContext.startActivity(dialIntent);
                }
            });
        }
    }
}
