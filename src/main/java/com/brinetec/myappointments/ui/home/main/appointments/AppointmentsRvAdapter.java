/*
 * Shows a day's appointments as RecyclerView rows and starts the follow-up actions for each row.
 * onBindViewHolder fills a row from patientListFiltered, which the constructor sets to the same
 * list object as patientList, so removeItem, restoreItem and clear all change the rows shown.
 * Tapping a whole row opens PatientDetailsActivity for a result, and the call button opens the
 * dialer. The edit button runs a two-step flow through shared fields: the holder's onClick stores
 * the row's ids and shows a date picker, then the date listener built in dialogDateAndTime formats
 * the chosen date and opens the time-slot dialog with the stored values.
 */
package com.brinetec.myappointments.ui.home.main.appointments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.dataModels.DataPatientDetails;
import com.brinetec.myappointments.ui.home.editAppointment.DialogEditAppointmentTimeslotsFragment;
import com.brinetec.myappointments.ui.home.main.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AppointmentsRvAdapter extends RecyclerView.Adapter<AppointmentsRvAdapter.Viewholder> {

    private final String TAG = getClass().getSimpleName();
    private Context context;
    /**
     * Both names point to one list after construction, so the position arguments of removeItem and
     * restoreItem match adapter positions.
     */
    private List<DataPatientDetails> patientList, patientListFiltered;
    private Calendar calendar;
    private DatePickerDialog.OnDateSetListener datePicker;
    /**
     * These are shared between the edit click and the date listener: they are filled from the
     * tapped row before a date is picked, then read by showAvailableTimeSlots once the date is
     * set.
     */
    private String date, symptoms, timeslot, patientPk, appointmentPk;
    /**
     * Set by the whole-row click from getAdapterPosition and passed to the time-slot dialog under
     * the key "position".
     */
    private int position;
    private Activity activity;

    public AppointmentsRvAdapter(Context context, List<DataPatientDetails> patientList, Activity activity) {
        this.context = context;
        this.patientList = patientList;
        this.patientListFiltered = patientList;
        this.activity = activity;
    }

    @Override
    public Viewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_appointments, parent, false);
        dialogDateAndTime();
        return new Viewholder(v);
    }

    @Override
    public void onBindViewHolder(AppointmentsRvAdapter.Viewholder holder, int position) {

        DataPatientDetails patientDetails = patientListFiltered.get(position);

        // Only the first letter is capitalised, so "male" becomes "Male" and "female" becomes
        // "Female". getSex must be non-empty for charAt(0) to work. Any other value, such as
        // "other", falls through to the bg_others background.
        String firstLetterCapsSex = Character.toUpperCase(patientDetails.getSex().charAt(0)) + patientDetails.getSex().substring(1);

        if (firstLetterCapsSex.equals("Male")) {
            holder.mTvGender.setBackground(context.getResources().getDrawable(R.drawable.bg_male));
        } else if (firstLetterCapsSex.equals("Female")) {
            holder.mTvGender.setBackground(context.getResources().getDrawable(R.drawable.bg_female));
        } else {
            holder.mTvGender.setBackground(context.getResources().getDrawable(R.drawable.bg_others));
        }

        holder.mTvPatientName.setText(patientDetails.getName());
        String timeSlot = patientDetails.getTimeslot();
        try {
            // Spaces are added around the first dash, so "10:00-10:30" becomes "10:00 - 10:30". A
            // slot with no dash throws on index 1, and a null slot throws on split. In both cases
            // the exception is caught and the raw value is shown.
            timeSlot = timeSlot.split("-")[0] + " - " + timeSlot.split("-")[1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.mTvTimeSlot.setText(timeSlot);

        // The literal string "null" is treated like a missing address, and all three cases show
        // "--".
        if (patientDetails.getAddress() == null || patientDetails.getAddress().equals("null") || patientDetails.getAddress().equals("")) {
            holder.mTvAddress.setText("--");
        } else {
            holder.mTvAddress.setText(patientDetails.getAddress());
        }

        holder.mTvGender.setText(firstLetterCapsSex);
        holder.mTvAge.setText(patientDetails.getAge());

    }

    @Override
    public int getItemCount() {
        return patientListFiltered.size();
    }

    /**
     * The listener writes into the shared calendar, so the next picker opened from this adapter
     * starts on the last chosen date. Only the date fields are set, and the time of day stays as
     * it was when the calendar was created.
     */
    private void dialogDateAndTime() {
        calendar = Calendar.getInstance();
        datePicker = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The picker's month is zero-based like Calendar.MONTH, so month index 2 with day
                // 5 formats as "05-03-" followed by the year.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                date = sdf.format(calendar.getTime());
                showAvailableTimeSlots();
            }
        };
    }

    /**
     * The bundle reads the stored fields at the moment the date is set. The cast requires context
     * to be a MainActivity, and the dialog is shown under the tag "fragment_timeslot_dialog".
     */
    private void showAvailableTimeSlots() {
        Bundle bundle = new Bundle();
        bundle.putString("date", date);
        bundle.putString("patientPk", patientPk);
        bundle.putString("symptoms", symptoms);
        bundle.putString("appointmentPk", appointmentPk);
        bundle.putInt("position", position);
        FragmentManager fm = ((MainActivity) context).getSupportFragmentManager();
        DialogEditAppointmentTimeslotsFragment dialogFragment = DialogEditAppointmentTimeslotsFragment.newInstance("Select time slot");
        dialogFragment.setArguments(bundle);
        dialogFragment.show(fm, "fragment_timeslot_dialog");
    }

    public class Viewholder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public RelativeLayout mForegroundView;
        TextView mTvPatientName, mTvAddress, mTvTimeSlot, mTvEditAppointment, mTvCallPatient, mTvGender,
                mTvAge;
        private View mView;

        Viewholder(View itemView) {
            super(itemView);

            mView = itemView;
            // Opens the details screen with the row's fields as extras and request code 2, so the
            // launching activity can match the result. The "position" extra and the shared
            // position field let that result refer back to this row.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataPatientDetails dataPatientDetails = patientListFiltered.get(getAdapterPosition());
                    position = getAdapterPosition();
                    Intent patientDetailsIntent = new Intent(context, PatientDetailsActivity.class);
                    patientDetailsIntent.putExtra("patient_name", dataPatientDetails.getName());
                    patientDetailsIntent.putExtra("time_slot", dataPatientDetails.getTimeslot());
                    patientDetailsIntent.putExtra("address", dataPatientDetails.getAddress());
                    patientDetailsIntent.putExtra("sex", dataPatientDetails.getSex());
                    patientDetailsIntent.putExtra("datePicker", dataPatientDetails.getDate());
                    patientDetailsIntent.putExtra("pk", dataPatientDetails.getId());
                    patientDetailsIntent.putExtra("appointmentPk", dataPatientDetails.getAppointmentId());
                    patientDetailsIntent.putExtra("age", dataPatientDetails.getAge());
                    patientDetailsIntent.putExtra("symptoms", dataPatientDetails.getSymptoms());
                    patientDetailsIntent.putExtra("medicalHistory", dataPatientDetails.getMedicalHistory());
                    patientDetailsIntent.putExtra("position", getAdapterPosition());
                    activity.startActivityForResult(patientDetailsIntent, 2);
                }
            });

            mTvPatientName = itemView.findViewById(R.id.text_patient_name);
            mTvAddress = itemView.findViewById(R.id.text_patient_location);
            mTvTimeSlot = itemView.findViewById(R.id.text_timeslot);
            mTvEditAppointment = itemView.findViewById(R.id.text_edit);
            mTvCallPatient = itemView.findViewById(R.id.text_call);
            mTvGender = itemView.findViewById(R.id.text_gender);
            mTvAge = itemView.findViewById(R.id.text_age);
            mForegroundView = itemView.findViewById(R.id.view_foreground);

            // Both buttons go to the holder's onClick below, which switches on the clicked view's
            // id.
            mTvEditAppointment.setOnClickListener(this);
            mTvCallPatient.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.text_edit:

                    DatePickerDialog datePickerDialog = new DatePickerDialog(context, datePicker,
                            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));

                    // Subtracting one second keeps the current day selectable while earlier days
                    // stay blocked.
                    datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    datePickerDialog.show();
                    // The row's fields are stored after show() returns. onClick finishes before
                    // any date can be selected, so onDateSet always sees them.
                    DataPatientDetails dataPatientDetails = patientListFiltered.get(getAdapterPosition());
                    symptoms = dataPatientDetails.getSymptoms();
                    timeslot = dataPatientDetails.getTimeslot();
                    patientPk = dataPatientDetails.getId();
                    appointmentPk = dataPatientDetails.getAppointmentId();

                    break;

                case R.id.text_call:
                    DataPatientDetails dataPatient = patientListFiltered.get(getAdapterPosition());
                    // ACTION_DIAL with a tel: URI opens the dialer with the number filled in,
                    // without placing the call.
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", dataPatient.getPhone(), null));
                    context.startActivity(phoneIntent);
                    break;
            }
        }

    }

    /**
     * Removes the item from the shared list, so getItemCount drops as well, and notifyItemRemoved
     * lets RecyclerView animate just that row.
     */
    public void removeItem(int position) {
        patientList.remove(position);
        // notify the item removed by position
        // to perform recycler view delete animations
        notifyItemRemoved(position);
    }

    /**
     * Puts an item back at the given index, for example after removeItem, and shifts later rows
     * down by one.
     */
    public void restoreItem(DataPatientDetails dataPatientDetails, int position) {
        patientList.add(position, dataPatientDetails);
        // notify item added by position
        notifyItemInserted(position);
    }

    public void clear() {
        // The size is read before clearing because notifyItemRangeRemoved needs the count of
        // removed rows. The list cleared here is the same object as patientList.
        int size = this.patientListFiltered.size();
        this.patientListFiltered.clear();
        notifyItemRangeRemoved(0, size);
    }
}
