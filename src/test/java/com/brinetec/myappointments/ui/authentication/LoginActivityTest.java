/*
 * Tests login against the seeded backend. A good password stores the token and the doctor's
 * profile, finishes the login screen and opens the main screen. The tests also cover a wrong
 * password, a blank password, an account without an email (sent to the email update screen) and a
 * stored token (skips the form).
 */
package com.brinetec.myappointments.ui.authentication;

import android.content.Intent;

import com.brinetec.myappointments.AppTestCase;
import com.brinetec.myappointments.model.preferences.PrefManager;
import com.brinetec.myappointments.ui.home.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestCase {

    private LoginActivity login;

    @Test
    public void seededAccountLogsInAndOpensTheMainScreen() throws Exception {
        login = typeCredentials("asha", "heart123");
        Intent next = nextStarted(login);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        PrefManager prefManager = new PrefManager(login);
        // Only the token's length is asserted, since its value comes from the backend at login.
        assertEquals(32, prefManager.getAuthenticationToken().length());
        // The email, name and speciality come back in the same login answer as the token.
        assertEquals("asha@clinic.example", prefManager.getEmail());
        assertEquals("Dr. Asha Mehta", prefManager.getDoctorName());
        assertEquals("Cardiologist", prefManager.getSpeciality());
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordGivesTheToastAndNoToken() throws Exception {
        // The activity is built inside the step, so the toast is counted only from before this
        // login, and login is assigned there for the checks below.
        waitForToast("Invalid credentials, Please Try Again", () -> login = typeCredentials("asha", "wrong"));
        // A refused login stores no token, so a later launch still shows the form.
        assertNull(new PrefManager(login).getAuthenticationToken());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void accountWithoutEmailGoesToUpdateEmail() throws Exception {
        Intent next = nextStarted(typeCredentials("vikram", "skin456"));
        assertEquals(UpdateEmailActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void savedTokenSkipsTheLoginScreen() {
        PrefManager prefManager = new PrefManager(RuntimeEnvironment.getApplication());
        prefManager.saveAuthenticationToken("saved");
        prefManager.saveEmailAddress("asha@clinic.example");
        // Token and email are stored before the activity is built, so its startup reads them and
        // redirects at once; nothing is awaited.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyFieldsGiveTheirToast() throws Exception {
        // A password of only spaces is treated as empty.
        waitForToast("User Id and Password cannot be empty", () -> typeCredentials("asha", "  "));
    }
}
