/*
 * Displays a patient's prescription history as a mixed RecyclerView list of date headers, text
 * prescriptions and image sliders. getItemViewType returns each item's getType, and that value
 * picks both the layout in onCreateViewHolder and the cast in onBindViewHolder, so an item's type
 * must match its DataPrescription subclass. Any type other than DATE or PRESCRIPTION is treated as
 * an image item. Image rows get a fresh CustomPagerAdapter on each bind, plus a row of dots that
 * follows the selected page.
 */
package com.brinetec.myappointments.ui.home.main.appointments;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.dataModels.DataPrescription;
import com.brinetec.myappointments.model.dataModels.DataPrescriptionDate;
import com.brinetec.myappointments.model.dataModels.DataPrescriptionImages;
import com.brinetec.myappointments.model.dataModels.DataPrescriptionText;
import com.brinetec.myappointments.utils.CustomPagerAdapter;

import java.util.List;

public class PatientDetailsRvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String TAG = getClass().getSimpleName();
    private Context context;
    private List<DataPrescription> prescriptionsList;

    public PatientDetailsRvAdapter(Context context, List<DataPrescription> prescriptionsList) {
        this.context = context;
        this.prescriptionsList = prescriptionsList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The else branch catches every other type value, so an unrecognised type gets the image
        // slider layout.
        if (viewType == DataPrescription.DATE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_prescription_date, parent, false);
            return new DateViewholder(v);
        } else if (viewType == DataPrescription.PRESCRIPTION) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_prescription_text, parent, false);
            return new PrescriptionViewholder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_image_slider, parent, false);
            return new PrescriptionImagesViewholder(v);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        if (viewType == DataPrescription.DATE) {
            DateViewholder dateViewholder = (DateViewholder) holder;
            // The cast assumes an item reporting DATE is a DataPrescriptionDate; if it is not, a
            // ClassCastException is thrown.
            DataPrescriptionDate dataPrescriptionDate = (DataPrescriptionDate) prescriptionsList.get(position);
            dateViewholder.mTvDate.setText(dataPrescriptionDate.getDate());
        } else if (viewType == DataPrescription.PRESCRIPTION) {
            PrescriptionViewholder prescriptionViewholder = (PrescriptionViewholder) holder;
            DataPrescriptionText dataPrescriptionText = (DataPrescriptionText) prescriptionsList.get(position);
            // A null prescription empties the TextView, so a recycled row keeps no earlier text.
            if (dataPrescriptionText.getPrescription() != null) {
                prescriptionViewholder.mTvPrescription.setText(dataPrescriptionText.getPrescription());
            } else {
                prescriptionViewholder.mTvPrescription.setText("");
            }
        } else {
            PrescriptionImagesViewholder prescriptionImagesViewholder = (PrescriptionImagesViewholder) holder;
            DataPrescriptionImages dataPrescriptionImages = (DataPrescriptionImages) prescriptionsList.get(position);
            // A new pager adapter is made on each bind, so a recycled holder shows this item's
            // images and not those of the row it was last bound to.
            CustomPagerAdapter mCustomPagerAdapter = new CustomPagerAdapter(context, dataPrescriptionImages.getImagesUrls());
            prescriptionImagesViewholder.mViewPager.setAdapter(mCustomPagerAdapter);

            // The page count sets both the size of the dots array and the loop bound in
            // onPageSelected. It is final so the anonymous listener can capture it.
            final int dotscount = mCustomPagerAdapter.getCount();

            // A recycled holder still has the dots and the page listener of its previous bind, so
            // they are cleared first.
            prescriptionImagesViewholder.mViewPager.clearOnPageChangeListeners();
            prescriptionImagesViewholder.sliderDotsPanel.removeAllViews();

            // Dots are built only for two or more images. With zero or one image, the panel stays
            // empty.
            if (dotscount > 1) {
                final ImageView[] dots = new ImageView[dotscount];

                for (int k = 0; k < dotscount; k++) {
                    dots[k] = new ImageView(context);
                    dots[k].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.non_active_dot));

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Margins are in pixels, 8 on each side of a dot, so neighbouring dots sit 16
                    // pixels apart.
                    params.setMargins(8, 0, 8, 0);

                    prescriptionImagesViewholder.sliderDotsPanel.addView(dots[k], params);

                }

                // The first dot is marked active to match page 0 before any page change has been
                // reported.
                dots[0].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.active_dot));

                prescriptionImagesViewholder.mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {

                        for (int i = 0; i < dotscount; i++) {
                            dots[i].setImageDrawable(context.getResources().getDrawable(R.drawable.non_active_dot));
                        }

                        dots[position].setImageDrawable(context.getResources().getDrawable(R.drawable.active_dot));

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type is read from the item itself, so a position maps to the same holder class as
        // long as the list is unchanged.
        return prescriptionsList.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return prescriptionsList.size();
    }

    /**
     * Holds the header TextView for a DATE item.
     */
    public class DateViewholder extends RecyclerView.ViewHolder {

        TextView mTvDate;

        DateViewholder(View itemView) {
            super(itemView);
            mTvDate = itemView.findViewById(R.id.textView_datePrescription);
        }
    }

    public class PrescriptionViewholder extends RecyclerView.ViewHolder {

        TextView mTvPrescription;

        PrescriptionViewholder(View itemView) {
            super(itemView);
            mTvPrescription = itemView.findViewById(R.id.textView_prescription);
        }
    }

    /**
     * Holds the pager and the LinearLayout that receives the dots built in onBindViewHolder.
     */
    public class PrescriptionImagesViewholder extends RecyclerView.ViewHolder {

        ViewPager mViewPager;
        LinearLayout sliderDotsPanel;

        PrescriptionImagesViewholder(View itemView) {
            super(itemView);
            mViewPager = itemView.findViewById(R.id.viewPager);
            sliderDotsPanel = itemView.findViewById(R.id.pageIndicators);
        }
    }

}
