/*
 * Tests the feedback screen, opened from the logged-in main screen's menu, by filling in subject
 * and message and pressing the progress button. It checks the thanks toast, that the screen
 * finishes and that the message was stored by the backend, and the toasts for an empty field and
 * for a failed request.
 */
package com.brinetec.myappointments.ui.home.navOptions.feedback;

import android.widget.EditText;

import com.brinetec.myappointments.AppTestCase;
import com.brinetec.myappointments.R;
import com.brinetec.myappointments.model.preferences.PrefManager;
import com.brinetec.myappointments.ui.home.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackActivityTest extends AppTestCase {

    private FeedbackActivity feedback;

    private void send(String subject, String message) throws Exception {
        // The screen is opened once per test and then reused, so a second send fills in the same
        // fields again.
        if (feedback == null) {
            MainActivity main = loggedInMainScreen();
            shadowOf(main).clickMenuItem(R.id.action_feedback);
            feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        }
        ((EditText) feedback.findViewById(R.id.editText_subject)).setText(subject);
        ((EditText) feedback.findViewById(R.id.editText_message)).setText(message);
        feedback.findViewById(R.id.fabProgressCircle).performClick();
    }

    @Test
    public void feedbackIsSentAndTheScreenCloses() throws Exception {
        waitForToast("Thanks for your feedback, we'll get in touch with you!", () -> send("Calendar", "Please show the week too."));
        assertTrue(feedback.isFinishing());
        // Reads the first stored feedback back from the backend, so the test proves the message
        // arrived and not only that a toast appeared.
        assertEquals("Please show the week too.", backend.feedback().get(0).get("message").getAsString());
    }

    @Test
    public void anEmptyFieldAndAFailedRequestGiveTheirToasts() throws Exception {
        waitForToast("Fields cannot be Empty!", () -> send("Calendar", ""));
        // Nothing may be stored after a send with an empty message.
        assertTrue(backend.feedback().isEmpty());

        // Replaces the saved token with one that no login issued, so the next send is expected to
        // fail.
        new PrefManager(feedback).saveAuthenticationToken("expired");
        waitForToast("Error occurred, Try again later", () -> send("Calendar", "Please show the week too."));
        // A failed send must leave the screen open.
        assertTrue(!feedback.isFinishing());
    }
}
