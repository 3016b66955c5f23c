/*
 * Tests the patient details screen, reached by tapping a row of the logged-in main screen's
 * appointment list once that list holds two rows. The tests check the details text built for the
 * row, an image upload with its broadcast and stored bytes, the upload failure toast, booking a
 * next appointment that finishes the screen and reloads the day list, and the extras passed on to
 * the prescription history screen.
 */
package com.brinetec.myappointments.ui.home.main.appointments;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.brinetec.myappointments.AppTestCase;
import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.preferences.PrefManager;
import com.brinetec.myappointments.ui.home.main.MainActivity;
import com.brinetec.myappointments.ui.home.navOptions.archive.ArchivedPatientDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PatientDetailsActivityTest extends AppTestCase {

    /** Bytes that a text upload would spoil: NUL, CR LF and high bytes. */
    static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, (byte) 0xff, '-', '-'};

    /**
     * Kept so that a test can read the main screen's day list after the details screen finishes.
     */
    private MainActivity main;
    private PatientDetailsActivity details;

    /** Taps the day's row of the patient, as the main screen hands it on. */
    private void openRow(int position) throws Exception {
        main = loggedInMainScreen();
        final RecyclerView dayList = main.findViewById(R.id.rv_appointments);
        waitFor(() -> rowTexts(dayList, R.id.text_patient_name).size() == 2);
        dayList.getChildAt(position).performClick();
        // The main screen starts the details screen for a result, so the intent is read from
        // Robolectric's for-result record; Robolectric only records the start, so the test builds
        // the activity from that intent itself.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        details = Robolectric.buildActivity(PatientDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheRowsPatient() throws Exception {
        openRow(0);
        String text = ((TextView) details.findViewById(R.id.text_patientDetails)).getText().toString();
        // The date line changes with the current day, so only the text before it and the text
        // after it are checked.
        assertTrue(text, text.startsWith("Name: Ravi Kumar\nDate: "));
        assertTrue(text, text.contains("Time slot: 09:00-09:30\nSex: male\nAge: 45\nAddress: Mohali\nSymptoms: Chest pain"));
    }

    @Test
    public void uploadsAPrescriptionImage() throws Exception {
        openRow(0);
        waitForToast("Prescription uploaded.", () -> uploadImage(details, IMAGE));
        // The upload must also send a broadcast whose action is prescription, and it must be the
        // first one the application recorded.
        assertEquals("prescription", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // Reads the image URL back from the backend's prescription list for patient 1 and
        // downloads it, so the check covers the stored bytes and not only the toast.
        Matcher image = Pattern.compile("\"image\":\"([^\"]+)\"").matcher(
                askBackend("/api/v1/showPrescription/1/?dateWise=1", null));
        assertTrue(image.find());
        assertArrayEquals(IMAGE, new URL(image.group(1)).openStream().readAllBytes());
    }

    @Test
    public void failedUploadGivesItsToast() throws Exception {
        openRow(0);
        // Replaces the saved token with one that no login issued, so the upload request is
        // expected to fail.
        new PrefManager(details).saveAuthenticationToken("expired");
        waitForToast("Upload failed, try again later.", () -> uploadImage(details, IMAGE));
    }

    @Test
    public void booksTheNextAppointmentAndTheDayReloads() throws Exception {
        openRow(0);
        Calendar day = workingDay();
        // This runs before booking and gets the same day that the date picker gets, so the final
        // check of the main list concerns the booked day.
        showEmptyDay(main, day);
        details.findViewById(R.id.btn_nextAppointment).performClick();
        pickDate(day);
        final DialogFragment slots = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("fragment_next_appointment_dialog");
        final RecyclerView slotList = slots.getView().findViewById(R.id.rv_available_time_slots);
        waitFor(() -> slotList.getChildCount() == 4);
        // Picks the second of the four slots; the final check expects 09:30 - 10:00 for it.
        slotList.getChildAt(1).performClick();
        slots.getView().findViewById(R.id.btn_addAppointment).performClick();
        // Confirming the dialog must finish the details screen; waiting for isFinishing keeps the
        // list checks from running too early.
        waitFor(details::isFinishing);

        final RecyclerView dayList = main.findViewById(R.id.rv_appointments);
        // Afterwards the booked day must list only Ravi Kumar, in the slot that was chosen.
        waitFor(() -> rowTexts(dayList, R.id.text_patient_name).equals(Arrays.asList("Ravi Kumar")));
        assertEquals(Arrays.asList("09:30 - 10:00"), rowTexts(dayList, R.id.text_timeslot));
    }

    @Test
    public void opensThePrescriptionHistoryWithThePatientsExtras() throws Exception {
        openRow(1);
        details.findViewById(R.id.btn_prescriptionHistory).performClick();
        Intent history = shadowOf(details).getNextStartedActivity();
        assertEquals(ArchivedPatientDetailsActivity.class.getName(), history.getComponent().getClassName());
        // The second row's patient is expected to be pk 2 and female, and the history screen must
        // get the details screen's datePicker extra under the key date.
        assertEquals("2", history.getStringExtra("pk"));
        assertEquals("female", history.getStringExtra("sex"));
        assertEquals(details.getIntent().getStringExtra("datePicker"), history.getStringExtra("date"));
    }
}
