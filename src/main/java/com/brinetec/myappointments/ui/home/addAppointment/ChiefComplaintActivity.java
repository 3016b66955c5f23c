package com.brinetec.myappointments.ui.home.addAppointment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.dataModels.DataChiefComplaint;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the chief complaints; the one tapped goes back to the caller as the result's data Uri.
 */
public class ChiefComplaintActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private List<DataChiefComplaint> complaintList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chief_complaint);

        String[] complaints = getResources().getStringArray(R.array.chief_complaints);
        for (String complaint : complaints) {
            DataChiefComplaint dataChiefComplaint = new DataChiefComplaint();
            dataChiefComplaint.setComplaint(complaint);
            complaintList.add(dataChiefComplaint);
        }

        ListView listView = findViewById(R.id.lv_chiefComplaints);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, complaints));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DataChiefComplaint dataChiefComplaint = complaintList.get(position);
        dataChiefComplaint.setSelected(true);
        setResult(RESULT_OK, new Intent().setData(Uri.parse(dataChiefComplaint.getComplaint())));
        finish();
    }
}
