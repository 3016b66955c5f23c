/*
 * Binds timeslot records to rows that show the time and the appointment count, and keeps track of
 * one selected row. The list is the caller's own list held by reference, so changes made to it
 * show only after the caller notifies the adapter. A row click moves selectedPos, redraws the old
 * and new rows, and passes the clicked record to the listener, the fragment in this package.
 */
package com.brinetec.myappointments.ui.home.editAppointment;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.dataModels.DataTimeslots;
import com.brinetec.myappointments.utils.Endpoints;

import java.util.List;

public class EditAppointmentTimeslotsRvAdapter extends RecyclerView.Adapter<EditAppointmentTimeslotsRvAdapter.Viewholder> {

    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    private List<DataTimeslots> mAvailableTimeslotsList;
    private AvailableTimeslotsRvAdapterListener mListener;
    private Endpoints endpoints = new Endpoints();
    /**
     * NO_POSITION means no row is selected, so no row is highlighted when the list first appears.
     */
    private int selectedPos = RecyclerView.NO_POSITION;

    public EditAppointmentTimeslotsRvAdapter(Context context, List<DataTimeslots> availableTimeslotsList, AvailableTimeslotsRvAdapterListener listener) {
        this.mContext = context;
        this.mAvailableTimeslotsList = availableTimeslotsList;
        this.mListener = listener;
    }

    @NonNull
    @Override
    public EditAppointmentTimeslotsRvAdapter.Viewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_available_slot, parent, false);
        return new Viewholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Viewholder viewholder, int position) {

        // Selection state and background are both derived from selectedPos on every bind, because
        // recycled views still carry the state of the row they showed before.
        viewholder.itemView.setSelected(selectedPos == position);
        DataTimeslots dataTimeslot = mAvailableTimeslotsList.get(position);
        viewholder.mTvTimeslot.setText(dataTimeslot.getTimeslot());
        viewholder.mTvNumberOfAppointments.setText(dataTimeslot.getNumberOfAppointments());

        // Both branches set a colour, so a recycled view that was highlighted is reset to
        // transparent.
        viewholder.itemView.setBackgroundColor(selectedPos == position ? mContext.getResources().getColor(R.color.light_gray) : Color.TRANSPARENT);

    }


    @Override
    public int getItemCount() {
        return mAvailableTimeslotsList.size();
    }

    /**
     * Implemented by the dialog fragment to receive the chosen timeslot.
     */
    interface AvailableTimeslotsRvAdapterListener {
        void onTimeslotSelected(DataTimeslots dataTimeslot);
    }

    public class Viewholder extends RecyclerView.ViewHolder {

        public TextView mTvTimeslot, mTvNumberOfAppointments;
        private View mView;

        public Viewholder(View itemView) {
            super(itemView);
            mView = itemView;
            mTvTimeslot = itemView.findViewById(R.id.text_available_slot_time);
            mTvNumberOfAppointments = itemView.findViewById(R.id.text_number_of_appointments);

            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // redraw the previously selected row and the newly selected one
                    notifyItemChanged(selectedPos);
                    selectedPos = getLayoutPosition();
                    notifyItemChanged(selectedPos);

                    // The listener receives the record stored at the clicked row.
                    mListener.onTimeslotSelected(mAvailableTimeslotsList.get(getAdapterPosition()));

                }
            });
        }
    }
}
