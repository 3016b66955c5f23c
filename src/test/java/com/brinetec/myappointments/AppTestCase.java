package com.brinetec.myappointments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brinetec.myappointments.model.preferences.PrefManager;
import com.brinetec.myappointments.stubs.BackendServer;
import com.brinetec.myappointments.ui.authentication.LoginActivity;
import com.brinetec.myappointments.ui.home.main.MainActivity;
import com.brinetec.myappointments.utils.AppController;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend stand-in, started once on a free port and
 * seeded anew before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static BackendServer backend;

    @Before
    public void pointAppAtBackend() throws Exception {
        if (backend == null) {
            backend = new BackendServer(0);
            backend.start();
        }
        backend.reset();
        System.setProperty(AppController.BACKEND_PROPERTY, backend.baseUrl());
    }

    /** Runs the main looper until the condition holds: Volley and Retrofit answer on it. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > deadline)
                fail("timed out waiting for the app");
            Thread.sleep(20);
        }
    }

    /** A step of a test, taken by a wait that must see its own result. */
    protected interface Step {
        void run() throws Exception;
    }

    /** Takes the step and waits for the toast that it shows: one that an earlier step left does not count. */
    protected static void waitForToast(String text, Step step) throws Exception {
        int shown = ShadowToast.shownToastCount();
        step.run();
        waitFor(() -> ShadowToast.shownToastCount() > shown && text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The intent that the activity started next, once it has started one. */
    protected static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static LoginActivity typeCredentials(String userId, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editText_userId)).setText(userId);
        ((EditText) login.findViewById(R.id.editText_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Logs in as the seeded cardiologist and opens the main screen, as the app does. */
    protected static MainActivity loggedInMainScreen() throws Exception {
        Intent main = nextStarted(typeCredentials("asha", "heart123"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A day from today on which the seeded doctors work (not a Sunday). */
    protected static Calendar workingDay() {
        Calendar day = Calendar.getInstance();
        do {
            day.add(Calendar.DAY_OF_MONTH, 1);
        } while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
        return day;
    }

    /** Picks the day in the date picker that is showing, as a user would. */
    protected static void pickDate(Calendar day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shows the empty day on the main screen once today's first load has come, so that no answer
     * of an earlier load lands on the day's list, and then only the "edit" broadcast reloads it.
     */
    protected static void showEmptyDay(final MainActivity main, Calendar day) throws Exception {
        final RecyclerView dayList = main.findViewById(R.id.rv_appointments);
        waitFor(() -> rowTexts(dayList, R.id.text_patient_name).equals(Arrays.asList("Ravi Kumar", "Neha Sharma")));
        shadowOf(main).clickMenuItem(R.id.action_pickDate);
        pickDate(day);
        waitFor(() -> main.findViewById(R.id.rl_noAppointments).getVisibility() == View.VISIBLE);
    }

    /** The texts of one view of each row the list shows. */
    protected static List<String> rowTexts(RecyclerView recyclerView, int viewId) {
        shadowOf(Looper.getMainLooper()).idle();
        recyclerView.measure(0, 0);
        recyclerView.layout(0, 0, 1000, 10000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++)
            texts.add(((TextView) recyclerView.getChildAt(i).findViewById(viewId)).getText().toString());
        return texts;
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Asks the backend directly, with the app's stored token (a GET without a body). */
    protected static String askBackend(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        connection.setRequestProperty("Authorization", "Token " + new PrefManager(RuntimeEnvironment.getApplication()).getAuthenticationToken());
        if (json != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Picks an image for the upload, as the system's picker would hand it back. */
    protected static void uploadImage(Activity details, byte[] image) {
        details.findViewById(R.id.btn_uploadPrescription).performClick();
        Intent pick = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri uri = Uri.parse("content://media/picked/" + Arrays.hashCode(image));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }
}
