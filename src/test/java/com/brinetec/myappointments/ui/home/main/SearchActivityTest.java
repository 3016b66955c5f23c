/*
 * Drives the search screen through Robolectric: each test logs in to the main screen, opens search
 * from its menu, submits a query through the keyboard's search action, then polls the results list
 * until the expected rows appear. The helpers share the search field, so open() must run before
 * type() or results(). The tests check a result's row contents, its click, call and edit actions,
 * the archive label, and the toasts for no result and for a failed request.
 */
package com.brinetec.myappointments.ui.home.main;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brinetec.myappointments.AppTestCase;
import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.preferences.PrefManager;
import com.brinetec.myappointments.ui.home.main.appointments.PatientDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchActivityTest extends AppTestCase {

    /**
     * Set by open() and null until then, so results() and type() throw if they are called first.
     */
    private SearchActivity search;

    private RecyclerView results() {
        return search.findViewById(R.id.rv_searchResults);
    }

    private void open() throws Exception {
        MainActivity main = loggedInMainScreen();
        shadowOf(main).clickMenuItem(R.id.action_search);
        // The search screen is built from the intent that the menu click recorded, so it gets
        // whatever extras the main screen put on it; setup() takes it through its lifecycle to a
        // resumed, visible state.
        search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private void type(String text) {
        EditText field = search.findViewById(R.id.editText_search);
        field.setText(text);
        // Submits the query as the keyboard's search key would, by sending IME_ACTION_SEARCH to
        // the field's editor action.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void resultOpensItsDetailsAndCanBeMovedAndCalled() throws Exception {
        open();
        type("kumar");
        // Results arrive asynchronously, so the test polls until the name column holds exactly one
        // row, "Ravi Kumar".
        waitFor(() -> rowTexts(results(), R.id.text_patient_name).equals(Collections.singletonList("Ravi Kumar")));
        View row = results().getChildAt(0);
        // An appointment that is not archived keeps its archive label INVISIBLE rather than GONE,
        // so the label still takes its space in the row.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.text_archiveAppointment).getVisibility());
        assertEquals("12 Park Road", ((TextView) row.findViewById(R.id.text_patient_location)).getText().toString());
        assertEquals("Mohali", ((TextView) row.findViewById(R.id.text_patient_city)).getText().toString());

        // Tapping the row must start the details screen with the patient's name, the appointment
        // pk as a string, and a date in dd-MM-yyyy form under the key datePicker.
        row.performClick();
        Intent details = shadowOf(search).getNextStartedActivity();
        assertEquals(PatientDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Ravi Kumar", details.getStringExtra("patient_name"));
        assertEquals("1", details.getStringExtra("pk"));
        assertTrue(details.getStringExtra("datePicker").matches("\\d\\d-\\d\\d-\\d{4}"));

        // The call action must start an intent whose data is a tel: URI for the patient's mobile
        // number.
        row.findViewById(R.id.text_call).performClick();
        assertEquals("tel:9876543210", shadowOf(search).getNextStartedActivity().getDataString());

        // Editing reschedules the appointment: after a date is picked, the time-slot dialog lists
        // four slots, and choosing the third and confirming must dismiss the dialog.
        row.findViewById(R.id.text_edit).performClick();
        pickDate(workingDay());
        DialogFragment slots = (DialogFragment) search.getSupportFragmentManager().findFragmentByTag("fragment_timeslot_dialog");
        final RecyclerView slotList = slots.getView().findViewById(R.id.rv_available_time_slots);
        waitFor(() -> slotList.getChildCount() == 4);
        slotList.getChildAt(2).performClick();
        slots.getView().findViewById(R.id.btn_addAppointment).performClick();
        waitFor(() -> slots.getDialog() == null);

        // A fresh search must show the appointment's new slot, so the change outlasts the dialog.
        type("kumar");
        waitFor(() -> rowTexts(results(), R.id.text_timeslot).equals(Collections.singletonList("10:00 - 10:30")));
    }

    @Test
    public void archivedResultCarriesTheArchiveLabel() throws Exception {
        open();
        type("singh");
        waitFor(() -> rowTexts(results(), R.id.text_patient_name).equals(Arrays.asList("Alex Singh")));
        // Alex Singh's result is expected to be the archived one, so its label is visible.
        assertEquals(View.VISIBLE, results().getChildAt(0).findViewById(R.id.text_archiveAppointment).getVisibility());
    }

    @Test
    public void noResultAndAFailedRequestGiveTheirToasts() throws Exception {
        open();
        // A query that matches no patient must raise the no-result toast and leave the adapter
        // with no items.
        waitForToast("No appointments found.", () -> type("nobody"));
        assertEquals(0, results().getAdapter().getItemCount());

        // Overwrites the saved token, so the next search goes out with a token that no login
        // issued; the test then expects the failure toast.
        new PrefManager(search).saveAuthenticationToken("expired");
        waitForToast("Failed to load data, try again after sometime.", () -> type("kumar"));
    }
}
