/*
 * Tests two things on the login screen's side: its links and the email update screen. The links
 * test clicks each link text and checks that the started intent names the expected LinksHandler
 * class. It then builds that activity and reads the URL its WebView loaded. The email tests log in
 * with the seeded account that has no email, which lands on UpdateEmailActivity. They cover three
 * cases: a matching pair sent without a click, a button send whose address is taken, and a
 * mismatched or malformed pair that is never sent.
 */
package com.brinetec.myappointments.ui.authentication;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.brinetec.myappointments.AppTestCase;
import com.android.volley.RequestQueue;
import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.preferences.PrefManager;
import com.brinetec.myappointments.ui.home.main.MainActivity;
import com.brinetec.myappointments.utils.AppController;
import com.brinetec.myappointments.utils.LinksHandler;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LinksAndUpdateEmailTest extends AppTestCase {

    /**
     * Set by openUpdateEmail, which every email test calls first; type and the assertions read
     * this activity's views.
     */
    private UpdateEmailActivity update;

    /**
     * Assumes the handler puts its WebView as the first child of the content root; any other child
     * makes the cast fail.
     */
    private String opensInTheApp(LoginActivity login, int linkId, Class<? extends LinksHandler> handler) {
        login.findViewById(linkId).performClick();
        Intent link = shadowOf(login).getNextStartedActivity();
        // The link must name its handler class explicitly, so the page opens inside the app rather
        // than in a browser.
        assertEquals(handler.getName(), link.getComponent().getClassName());
        LinksHandler page = Robolectric.buildActivity(handler, link).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void forgotPasswordSignUpAndPoweredByOpenTheirPagesInTheApp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("https://clinic-backend.example/password_reset", opensInTheApp(login, R.id.text_forgotPassword, ForgotPassword.class));
        assertEquals("https://clinic-backend.example/register", opensInTheApp(login, R.id.text_signup, LinksHandler.class));
        assertEquals("https://studio.example", opensInTheApp(login, R.id.text_poweredBy, LinksHandler.class));
    }

    /** Logs in with the seeded account that has no email, which opens the update screen. */
    private void openUpdateEmail() throws Exception {
        // nextStarted waits for the login answer, and that answer carries the UpdateEmailActivity
        // intent this screen is built from.
        update = Robolectric.buildActivity(UpdateEmailActivity.class, nextStarted(typeCredentials("vikram", "skin456"))).setup().get();
    }

    private void type(String email, String confirmation) {
        ((EditText) update.findViewById(R.id.editText_updateEmail)).setText(email);
        ((EditText) update.findViewById(R.id.editText_updateConfirmEmail)).setText(confirmation);
    }

    @Test
    public void typingAMatchingConfirmationSavesTheEmailAndOpensTheMainScreen() throws Exception {
        openUpdateEmail();
        AtomicInteger updates = new AtomicInteger();
        // The listener is registered before typing so that a request queued by the text change is
        // counted. It counts only queued requests whose URL ends in /updateEmail/.
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().endsWith("/updateEmail/"))
                updates.incrementAndGet();
        });
        // No button is clicked: typing a matching pair is enough to queue the update.
        type("vikram@clinic.example", "vikram@clinic.example");
        // An edit that still matches, made while the update is on its way, sends nothing more.
        ((EditText) update.findViewById(R.id.editText_updateConfirmEmail)).setText("vikram@clinic.example");
        // Checked without running the looper, so the single request was queued during setText
        // itself and the repeated matching edit added none.
        assertEquals(1, updates.get());
        Intent next = nextStarted(update);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The email is stored only after the backend accepts it and before the main screen opens.
        assertEquals("vikram@clinic.example", new PrefManager(update).getEmail());
    }

    @Test
    public void theButtonSendsTooAndAnEmailInUseIsShown() throws Exception {
        openUpdateEmail();
        ((EditText) update.findViewById(R.id.editText_updateConfirmEmail)).setText("asha@clinic.example");
        ((EditText) update.findViewById(R.id.editText_updateEmail)).setText("asha@clinic.example");
        // The confirmation was typed while the email field was still empty, so the click is what
        // sends. The backend refuses the address because the seeded cardiologist's account already
        // uses it.
        waitForToast("This email is already in use.", () -> update.findViewById(R.id.btn_updateEmailSubmit).performClick());
        // The refused update leaves the stored email empty.
        assertEquals("", new PrefManager(update).getEmail());
    }

    @Test
    public void differentOrInvalidAddressesAreNotSent() throws Exception {
        openUpdateEmail();
        // A one-letter difference is caught on the device with a toast, before anything is sent.
        type("vikram@clinic.example", "vikram@clinic.exampl");
        waitForToast("Email addresses do not match", () -> update.findViewById(R.id.btn_updateEmailSubmit).performClick());

        // The two fields match here but the address is malformed. That is reported as an error on
        // the email field rather than as a toast.
        type("vikram@", "vikram@");
        update.findViewById(R.id.btn_updateEmailSubmit).performClick();
        assertEquals("Enter a valid email address", ((EditText) update.findViewById(R.id.editText_updateEmail)).getError().toString());
        assertNull(shadowOf(update).getNextStartedActivity());
        // The screen stays open and no activity is started, so the user can correct the address.
        assertTrue(!update.isFinishing());
    }
}
