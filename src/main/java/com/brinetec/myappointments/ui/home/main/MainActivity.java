package com.brinetec.myappointments.ui.home.main;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;

import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.preferences.PrefManager;
import com.brinetec.myappointments.ui.authentication.LoginActivity;
import com.brinetec.myappointments.ui.home.addAppointment.AddAppointmentActivity;
import com.brinetec.myappointments.ui.home.main.appointments.AppointmentsFragment;
import com.brinetec.myappointments.ui.home.navOptions.feedback.FeedbackActivity;

import java.util.Calendar;

/**
 * Main screen: the doctor's name and speciality in the toolbar, a day's appointments, a FAB to add
 * an appointment, and a menu to pick the day, search, send feedback and log out.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private AppointmentsFragment appointmentsFragment;

    public static Intent createMainActivityIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        PrefManager prefManager = new PrefManager(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(prefManager.getDoctorName());
        getSupportActionBar().setSubtitle(prefManager.getSpeciality());

        if (savedInstanceState == null) {
            appointmentsFragment = new AppointmentsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_appointments, appointmentsFragment).commit();
        } else {
            appointmentsFragment = (AppointmentsFragment) getSupportFragmentManager().findFragmentById(R.id.fl_appointments);
        }

        FloatingActionButton fabAddAppointment = findViewById(R.id.fab_addAppointment);
        fabAddAppointment.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, AddAppointmentActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_pickDate:
                Calendar today = Calendar.getInstance();
                new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(year, month, dayOfMonth);
                        appointmentsFragment.fetchAppointments(calendar);
                    }
                }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
                return true;
            case R.id.action_search:
                startActivity(new Intent(this, SearchActivity.class));
                return true;
            case R.id.action_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                return true;
            case R.id.action_logout:
                new PrefManager(this).deleteAuthToken();
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
