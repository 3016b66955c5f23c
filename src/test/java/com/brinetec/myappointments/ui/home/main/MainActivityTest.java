/*
 * Tests the main screen while logged in as the seeded cardiologist, whose day starts with Ravi
 * Kumar and Neha Sharma. Cancelling them on the backend, pk 1 then pk 2, checks that a
 * pull-to-refresh and the "edit" broadcast each reload the list. Other tests cover an empty picked
 * day, the no-network panel, swipe-to-cancel with its prompt and failure, moving an appointment
 * through the slot dialog, a closed Sunday, the dialer and logout. The backend is reseeded before
 * each test, so both pks exist at the start.
 */
package com.brinetec.myappointments.ui.home.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.brinetec.myappointments.AppTestCase;
import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.preferences.PrefManager;
import com.brinetec.myappointments.ui.authentication.LoginActivity;
import com.brinetec.myappointments.ui.home.main.appointments.AppointmentsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

    private MainActivity main;

    private RecyclerView dayList() {
        return main.findViewById(R.id.rv_appointments);
    }

    /**
     * Passes only when the names match exactly and in order.
     */
    private void waitForDay(String... names) throws Exception {
        waitFor(() -> rowTexts(dayList(), R.id.text_patient_name).equals(Arrays.asList(names)));
    }

    /** Cancels a seeded appointment on the backend behind the app's back. */
    private void cancelOnBackend(int pk) throws Exception {
        // The backend answers with "Success" when the cancel goes through.
        assertTrue(askBackend("/api/v1/cancelAppointment/" + pk, null).contains("Success"));
    }

    @Test
    public void todaysAppointmentsShowAndReloadOnRefreshAndOnEdit() throws Exception {
        main = loggedInMainScreen();
        assertEquals("Dr. Asha Mehta", main.getSupportActionBar().getTitle());
        assertEquals("Cardiologist", main.getSupportActionBar().getSubtitle());
        waitForDay("Ravi Kumar", "Neha Sharma");

        // pk 1 is Ravi Kumar: after it is cancelled only Neha Sharma remains.
        cancelOnBackend(1);
        ((AppointmentsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fl_appointments)).onRefresh();
        waitForDay("Neha Sharma");

        cancelOnBackend(2);
        // Any sender of this action makes the screen reload the day.
        main.sendBroadcast(new Intent("edit"));
        // With no appointments left, the empty panel replaces the list.
        waitFor(() -> main.findViewById(R.id.rl_noAppointments).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pickedDayWithoutAppointmentsShowsTheEmptyPanel() throws Exception {
        main = loggedInMainScreen();
        showEmptyDay(main, workingDay());
        // The list is hidden while the empty panel shows.
        assertEquals(View.GONE, dayList().getVisibility());
    }

    @Test
    public void noNetworkShowsThePanelAndTryAgainLoadsOnceBack() throws Exception {
        Intent mainIntent = nextStarted(typeCredentials("asha", "heart123"));
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // The active network is saved for later restoring and cleared before the activity is
        // built, so it starts offline.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_noNetwork).getVisibility());

        main.findViewById(R.id.btn_tryAgain).performClick();
        // Trying again while still offline keeps the panel.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_noNetwork).getVisibility());

        shadowOf(connectivityManager).setActiveNetworkInfo(network);
        main.findViewById(R.id.btn_tryAgain).performClick();
        // The panel hides at once on the click, and the day then loads.
        assertEquals(View.GONE, main.findViewById(R.id.fl_noNetwork).getVisibility());
        waitForDay("Ravi Kumar", "Neha Sharma");
    }

    private void swipeRight(int position) throws Exception {
        RecyclerView list = dayList();
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // Reads ItemTouchHelper's private callback field by reflection and calls onSwiped
                // directly, skipping the touch gesture. This field name is internal to the support
                // library.
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i)))
                        .onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.RIGHT);
            }
        }
    }

    @Test
    public void rightSwipeAndYesCancelsTheAppointment() throws Exception {
        main = loggedInMainScreen();
        waitForDay("Ravi Kumar", "Neha Sharma");
        swipeRight(0);
        // The swipe opens a confirmation prompt.
        AlertDialog prompt = (AlertDialog) latestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Yes cancels Ravi Kumar, and the reload shows only Neha.
        waitForDay("Neha Sharma");
    }

    @Test
    public void aCancelThatFailsIsTold() throws Exception {
        main = loggedInMainScreen();
        waitForDay("Ravi Kumar", "Neha Sharma");
        swipeRight(0);
        // The token is broken between the swipe and Yes, so the cancel request is refused.
        new PrefManager(main).saveAuthenticationToken("expired");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The day's reload fails too and shows its own toast, so this one is looked for among all.
        waitFor(() -> ShadowToast.showedToast("Unable to cancel the appointment, try again."));
    }

    @Test
    public void rightSwipeAndNoPutsTheRowBack() throws Exception {
        main = loggedInMainScreen();
        waitForDay("Ravi Kumar", "Neha Sharma");
        swipeRight(0);
        // The swiped row leaves the list at once, before any answer.
        assertEquals(Collections.singletonList("Neha Sharma"), rowTexts(dayList(), R.id.text_patient_name));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // No puts the row back at its old position.
        assertEquals(Arrays.asList("Ravi Kumar", "Neha Sharma"), rowTexts(dayList(), R.id.text_patient_name));

        // The reload's own answer differs from what the screen shows, and it still holds the row.
        cancelOnBackend(2);
        main.sendBroadcast(new Intent("edit"));
        waitForDay("Ravi Kumar");
    }

    private DialogFragment editRowOn(int position, Calendar day) throws Exception {
        // Edit opens the date picker, and the picked day opens the slot dialog under this tag.
        dayList().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text_edit).performClick();
        pickDate(day);
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_timeslot_dialog");
    }

    @Test
    public void editMovesTheAppointmentToAFreeSlotOfThePickedDay() throws Exception {
        main = loggedInMainScreen();
        waitForDay("Ravi Kumar", "Neha Sharma");
        Calendar day = workingDay();
        DialogFragment slots = editRowOn(0, day);
        final RecyclerView slotList = slots.getView().findViewById(R.id.rv_available_time_slots);
        // The picked working day offers 4 slots, all still unbooked.
        waitFor(() -> rowTexts(slotList, R.id.text_available_slot_time).size() == 4);
        assertEquals(Arrays.asList("0", "0", "0", "0"), rowTexts(slotList, R.id.text_number_of_appointments));

        // Slots run in half hours from 09:00, so the fourth child is 10:30 - 11:00.
        slotList.getChildAt(3).performClick();
        slots.getView().findViewById(R.id.btn_addAppointment).performClick();
        // The moved appointment leaves today's list.
        waitForDay("Neha Sharma");

        shadowOf(main).clickMenuItem(R.id.action_pickDate);
        pickDate(day);
        // On the picked day, Ravi Kumar now shows in the chosen slot.
        waitForDay("Ravi Kumar");
        RecyclerView.ViewHolder row = dayList().findViewHolderForAdapterPosition(0);
        assertEquals("10:30 - 11:00", ((android.widget.TextView) row.itemView.findViewById(R.id.text_timeslot)).getText().toString());
    }

    @Test
    public void closedDayOffersNoSlots() throws Exception {
        main = loggedInMainScreen();
        waitForDay("Ravi Kumar", "Neha Sharma");
        Calendar sunday = Calendar.getInstance();
        do {
            sunday.add(Calendar.DAY_OF_MONTH, 1);
        } while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
        final DialogFragment slots = editRowOn(0, sunday);
        waitFor(() -> slots.getView().findViewById(R.id.text_noTimeslotAvailable).getVisibility() == View.VISIBLE);
        // With no slot to choose, the add button stays disabled.
        assertTrue(!slots.getView().findViewById(R.id.btn_addAppointment).isEnabled());
    }

    @Test
    public void callOpensTheDialerWithTheRowsNumber() throws Exception {
        main = loggedInMainScreen();
        waitForDay("Ravi Kumar", "Neha Sharma");
        // The second row is Neha Sharma, whose seeded number is dialled.
        dayList().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text_call).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9812345678", dial.getDataString());
    }

    @Test
    public void logOutGoesBackToTheLoginScreenWhichAsksAgain() throws Exception {
        main = loggedInMainScreen();
        shadowOf(main).clickMenuItem(R.id.action_logout);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Logout clears the stored token.
        assertNull(new PrefManager(main).getAuthenticationToken());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With the token gone, a fresh login screen shows its form instead of redirecting.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
