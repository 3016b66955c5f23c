/*
 * RecyclerView adapter that shows a list of DataPrescriptions as non-editable cards, each holding
 * a date and the prescription text. It works directly on the list passed to its constructor, so
 * addItem and clear change the caller's list too and notify the view of the exact positions
 * changed. addItem appends an entry stamped with a fixed date string, and clear empties the list
 * and reports the removed range using the size taken before clearing.
 */
package com.brinetec.myappointments.ui.home.navOptions.archive;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.dataModels.DataPrescriptions;

import java.util.List;

public class ArchivedPatientDetailsRvAdapter extends RecyclerView.Adapter<ArchivedPatientDetailsRvAdapter.Viewholder> {

    private final String TAG = getClass().getSimpleName();

    private Context context;

    private List<DataPrescriptions> prescriptionsList;


    /**
     * Keeps the caller's list by reference; later changes made outside this class need their own
     * notify call.
     */
    public ArchivedPatientDetailsRvAdapter(Context context, List<DataPrescriptions> prescriptionsList) {
        this.context = context;
        this.prescriptionsList = prescriptionsList;
    }

    @Override
    public Viewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_prescription_non_editable, parent, false);
        return new Viewholder(view);
    }

    /**
     * Fills the date and prescription fields from the entry at this position.
     */
    @Override
    public void onBindViewHolder(Viewholder holder, int position) {
        DataPrescriptions dataPrescriptions = prescriptionsList.get(position);

        holder.mTvPrescriptionDate.setText(dataPrescriptions.getDate());
        holder.mEtPrescriptionDetails.setText(dataPrescriptions.getPrescription());
    }

    @Override
    public int getItemCount() {
        return prescriptionsList.size();
    }


    /**
     * Appends to the end and notifies only that position, e.g. with 3 items the new one is
     * inserted at index 3.
     */
    public void addItem(String prescription) {
        DataPrescriptions dataPrescriptions = new DataPrescriptions("12-June-2018", prescription);
        prescriptionsList.add(prescriptionsList.size(), dataPrescriptions);
        notifyItemInserted(prescriptionsList.size() - 1);
    }

    public void clear() {
        // The size is read before clearing because notifyItemRangeRemoved needs the count of rows
        // that were removed.
        int size = prescriptionsList.size();
        prescriptionsList.clear();
        notifyItemRangeRemoved(0,size);
    }

    public class Viewholder extends RecyclerView.ViewHolder {

        private View mView;
        private TextView mTvPrescriptionDate;
        private EditText mEtPrescriptionDetails;
        private TextView mTvSavePrescription;
        private ImageView mIvEditPrescription;

        private String edittedPrescription;

        /**
         * Looks up only the date and prescription views that onBindViewHolder writes to.
         */
        Viewholder(View itemView) {
            super(itemView);
            mView = itemView;
            mTvPrescriptionDate = mView.findViewById(R.id.text_date_prescription);
            mEtPrescriptionDetails = mView.findViewById(R.id.text_detail_prescription);
        }
    }
}
