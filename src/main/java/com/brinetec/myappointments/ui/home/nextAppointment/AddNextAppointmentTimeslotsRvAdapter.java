/*
 * Lists available time slots in a RecyclerView and highlights one selected row. Each row shows a
 * slot's time and appointment count. Tapping a row removes the old highlight, records the new
 * position, redraws both rows and hands the tapped slot to the listener. The list object is shared
 * with the caller, which fills it and calls notifyDataSetChanged.
 */
package com.brinetec.myappointments.ui.home.nextAppointment;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.dataModels.DataTimeslots;

import java.util.List;

public class AddNextAppointmentTimeslotsRvAdapter extends RecyclerView.Adapter<AddNextAppointmentTimeslotsRvAdapter.Viewholder> {

    private Context context;
    private List<DataTimeslots> availableTimeslotsList;
    private AvailableTimeslotsNextAppointmentRvAdapterListener listener;
    /**
     * Position of the highlighted row; NO_POSITION means none is chosen, so no row matches in
     * onBindViewHolder until the first tap.
     */
    private int selectedPos = RecyclerView.NO_POSITION;

    public AddNextAppointmentTimeslotsRvAdapter(Context context, List<DataTimeslots> availableTimeslotsList, AvailableTimeslotsNextAppointmentRvAdapterListener listener) {
        this.context = context;
        this.availableTimeslotsList = availableTimeslotsList;
        this.listener = listener;
    }

    /**
     * Implemented by the owner to learn which slot was tapped; called once per tap, including a
     * repeat tap on the same row.
     */
    interface AvailableTimeslotsNextAppointmentRvAdapterListener {
        void onTimeslotSelected(DataTimeslots dataTimeslots);
    }

    @Override
    public Viewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_available_slot, parent, false);
        return new Viewholder(view);
    }

    @Override
    public void onBindViewHolder(Viewholder holder, int position) {
        // Selected state and background are set on every bind because row views are recycled;
        // without resetting to transparent, a reused view would keep an old highlight.
        holder.itemView.setSelected(selectedPos == position);
        DataTimeslots dataTimeslots = availableTimeslotsList.get(position);
        holder.mTvTimeslot.setText(dataTimeslots.getTimeslot());
        holder.mTvNumberOfAppointments.setText(dataTimeslots.getNumberOfAppointments());
        holder.itemView.setBackgroundColor(selectedPos == position ? context.getResources().getColor(R.color.light_gray) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return availableTimeslotsList.size();
    }

    public class Viewholder extends RecyclerView.ViewHolder {
        TextView mTvTimeslot;
        TextView mTvNumberOfAppointments;
        private View mView;

        public Viewholder(View itemView) {
            super(itemView);
            mView = itemView;
            mTvTimeslot = mView.findViewById(R.id.text_available_slot_time);
            mTvNumberOfAppointments = mView.findViewById(R.id.text_number_of_appointments);
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The old row is redrawn before the position changes so its highlight is
                    // cleared, then the new row is redrawn; e.g. moving from row 2 to row 5
                    // rebinds only rows 2 and 5.
                    notifyItemChanged(selectedPos);
                    selectedPos = getLayoutPosition();
                    notifyItemChanged(selectedPos);
                    listener.onTimeslotSelected(availableTimeslotsList.get(getAdapterPosition()));
                }
            });
        }
    }

}
