/*
 * Tests the booking screen opened from the main screen's add button. openOn logs in, opens the
 * screen, waits for the two seeded doctors and picks a day, which sets the shared main and add
 * fields; every test calls it first. A chief complaint is chosen in ChiefComplaintActivity, whose
 * result is handed back by hand. Bookings are checked on the backend with askBackend searches and
 * on the main screen's list. The other tests cover a retry after a failed booking, a day without
 * slots, "Other", backing out of the complaint list and validation toasts.
 */
package com.brinetec.myappointments.ui.home.addAppointment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinetec.myappointments.AppTestCase;
import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.preferences.PrefManager;
import com.brinetec.myappointments.ui.home.main.MainActivity;
import com.roomorama.caldroid.CaldroidFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddAppointmentActivityTest extends AppTestCase {

    private MainActivity main;
    private AddAppointmentActivity add;

    /** The main screen's FAB opens the screen; the day is picked on its calendar. */
    private void openOn(Calendar day) throws Exception {
        main = loggedInMainScreen();
        main.findViewById(R.id.fab_addAppointment).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        add = Robolectric.buildActivity(AddAppointmentActivity.class, intent).setup().get();
        final Spinner doctors = add.findViewById(R.id.spinner_doctor);
        // The doctor spinner must be filled before a day is picked, or pick could see stale
        // counts.
        waitFor(() -> doctors.getCount() == 2);
        // On a working day the first seeded doctor offers 4 slots.
        pick(day, 4);
    }

    /** Picks the day and waits for its doctors, the first of them with that many slots. */
    private void pick(Calendar day, int slotCount) throws Exception {
        CaldroidFragment calendar = (CaldroidFragment) add.getSupportFragmentManager().findFragmentById(R.id.calendarView);
        // Calls the calendar's listener directly instead of tapping a cell, passing null for the
        // view.
        calendar.getCaldroidListener().onSelectDate(day.getTime(), null);
        final Spinner doctors = add.findViewById(R.id.spinner_doctor);
        final Spinner slots = add.findViewById(R.id.spinner_timeslot);
        // Both counts must match, since the slots load after the doctors; a Sunday gives 0 slots.
        waitFor(() -> doctors.getCount() == 2 && slots.getCount() == slotCount);
    }

    private String chooseComplaint(String complaint) {
        add.findViewById(R.id.text_chiefComplaint).performClick();
        Intent request = shadowOf(add).getNextStartedActivity();
        // Robolectric does not run the started activity, so it is built from the request intent
        // here and its result is returned by hand below.
        ActivityController<ChiefComplaintActivity> controller = Robolectric.buildActivity(ChiefComplaintActivity.class, request).setup();
        ChiefComplaintActivity chief = controller.get();
        ListView list = chief.findViewById(R.id.lv_chiefComplaints);
        // A null complaint means backing out without a choice.
        if (complaint == null) {
            chief.onBackPressed();
        } else {
            int position = ((ArrayAdapter<String>) list.getAdapter()).getPosition(complaint);
            // Uses the child at the adapter position, which holds only while the list shows its
            // first items from the top.
            list.performItemClick(list.getChildAt(position), position, position);
        }
        // Both paths must finish the complaint screen, or no result would be delivered.
        assertTrue(chief.isFinishing());
        shadowOf(add).receiveResult(request, shadowOf(chief).getResultCode(), shadowOf(chief).getResultIntent());
        return ((TextView) add.findViewById(R.id.text_chiefComplaint)).getText().toString();
    }

    private void fill(String name, String mobile, String age) {
        ((EditText) add.findViewById(R.id.editText_fullName)).setText(name);
        ((EditText) add.findViewById(R.id.editText_mobileNumber)).setText(mobile);
        ((EditText) add.findViewById(R.id.editText_age)).setText(age);
    }

    private void book() {
        add.findViewById(R.id.btn_bookAppointment).performClick();
        // Runs the click's posted work, so toasts from validation are shown before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void booksTheAppointmentAndTheMainScreenShowsIt() throws Exception {
        Calendar day = workingDay();
        openOn(day);
        // The main screen stays alive behind the booking screen. Showing the booked day there,
        // still empty, lets the last check see the new row come from a reload.
        showEmptyDay(main, day);
        Spinner slots = add.findViewById(R.id.spinner_timeslot);
        // Slot labels read "start - end" followed by the number booked in brackets; this day has
        // none.
        assertEquals("09:00 - 09:30    (0)", slots.getItemAtPosition(0));
        assertEquals(Arrays.asList("Dr. Asha Mehta", "Dr. Vikram Rao"),
                Arrays.asList(add.<Spinner>findViewById(R.id.spinner_doctor).getItemAtPosition(0), add.<Spinner>findViewById(R.id.spinner_doctor).getItemAtPosition(1)));
        final MultiAutoCompleteTextView problems = add.findViewById(R.id.actv_medicalIssues);
        // The medical-issue suggestions arrive separately; 5 are seeded.
        waitFor(() -> problems.getAdapter().getCount() == 5);

        assertEquals("Chest pain", chooseComplaint("Chest pain"));
        // The name is normalised before sending. "mEERA  joshi" becomes "Meera  Joshi": each word
        // is capitalised, its other letters are lower-cased and the double space is kept.
        fill("mEERA  joshi", "9800000001", "30");
        // Position 1 is the second slot, sent as "09:30-10:00", without the spaces the label
        // shows.
        slots.setSelection(1);
        problems.setText("Asthma");
        book();
        // The screen finishes only when the booking succeeds.
        waitFor(add::isFinishing);

        // Searching for the lower-case name still finds the booking.
        String booked = askBackend("/api/v1/searchAppointments/", "{\"search\": \"meera\"}");
        assertTrue(booked, booked.contains("\"name\":\"Meera  Joshi\""));
        assertTrue(booked, booked.contains("\"timeSlot\":\"09:30-10:00\""));
        assertTrue(booked, booked.contains("\"problem\":\"Chest pain\""));
        assertTrue(booked, booked.contains("\"medicalHistory\":\"Asthma\""));

        final RecyclerView dayList = main.findViewById(R.id.rv_appointments);
        // Only the booked patient shows on the day that was empty before.
        waitFor(() -> rowTexts(dayList, R.id.text_patient_name).equals(Arrays.asList("Meera  Joshi")));
    }

    @Test
    public void aFailedBookingCanBeSentAgain() throws Exception {
        openOn(workingDay());
        fill("Meera", "9800000001", "30");
        PrefManager prefManager = new PrefManager(add);
        String token = prefManager.getAuthenticationToken();
        // The real token is kept so it can be restored; the backend refuses "expired".
        prefManager.saveAuthenticationToken("expired");
        waitForToast("Unable to add appointment, Try Again.", this::book);
        // After a failure the button is enabled again, so the same form can be resent.
        assertTrue(add.findViewById(R.id.btn_bookAppointment).isEnabled());

        prefManager.saveAuthenticationToken(token);
        add.findViewById(R.id.btn_bookAppointment).performClick();
        // Shown again, the progress arc spins on, so the looper runs one task at a time.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 15000;
        // Runs due tasks one at a time until the screen finishes or 15 seconds pass. When no task
        // is due, it sleeps so the network answer can arrive.
        while (!add.isFinishing() && System.currentTimeMillis() < deadline) {
            if (looper.getNextScheduledTaskTime().isZero())
                Thread.sleep(20);
            else
                looper.runOneTask();
        }
        assertTrue(add.isFinishing());
    }

    @Test
    public void aDayWithoutSlotsAfterOneWithSlotsBooksNothing() throws Exception {
        openOn(workingDay());
        Calendar sunday = workingDay();
        // Moves to the first Sunday after the working day, when no doctor works.
        while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
            sunday.add(Calendar.DAY_OF_MONTH, 1);
        // The doctors still list, but there are 0 slots.
        pick(sunday, 0);
        fill("Meera", "9800000001", "30");
        // The slot chosen on the earlier day is not kept for the new day.
        waitForToast("No time slot available, pick another date.", this::book);
        assertFalse(add.isFinishing());
    }

    @Test
    public void otherIsNotSentAsTheProblem() throws Exception {
        openOn(workingDay());
        // "Other" is shown as the label, but the booking stores a null problem.
        assertEquals("Other", chooseComplaint("Other"));
        fill("neha", "9800000002", "41");
        book();
        waitFor(add::isFinishing);
        // Searching by the mobile number finds this booking.
        assertTrue(askBackend("/api/v1/searchAppointments/", "{\"search\": \"9800000002\"}").contains("\"problem\":null"));
    }

    @Test
    public void backWithoutAChoiceRestoresThePlaceholder() throws Exception {
        openOn(workingDay());
        // Backing out restores the placeholder instead of leaving a blank label.
        assertEquals("Select chief complaint", chooseComplaint(null));
    }

    @Test
    public void emptyFieldsAndAnInvalidPhoneNumberGiveTheirToasts() throws Exception {
        openOn(workingDay());
        // An empty mobile number is enough for the empty-fields toast.
        fill("Meera", "", "30");
        waitForToast("Fields cannot be empty!", this::book);

        // Five digits is too short for a phone number. This gives the toast only, with no error on
        // the field.
        fill("Meera", "98000", "30");
        waitForToast("Invalid phone number.", this::book);
        assertNull(((EditText) add.findViewById(R.id.editText_mobileNumber)).getError());
        // A digit in the name sets the name field's error, and the toast shown is the same
        // phone-number one.
        fill("Meera 2", "9800000001", "30");
        waitForToast("Invalid phone number.", this::book);
        assertEquals("Enter a valid name", ((EditText) add.findViewById(R.id.editText_fullName)).getError().toString());
        assertTrue(!add.isFinishing());
    }
}
