/*
 * Checks the login screen under Robolectric: a customer login with email and password, a wrong
 * password, and a guest login. open builds the screen with or without the guest option, logIn
 * fills the fields and clicks, and assertLoggedIn waits for the screen to finish and checks its
 * result and the login state.
 */
package com.normevo.store86.activities;

import static com.normevo.store86.CartSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.normevo.store86.AppTestSupport;
import com.normevo.store86.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        // Runs before every test, so no test inherits a login from an earlier one.
        start();
    }

    private static LoginActivity open(boolean guestAllowed) {
        // The is_guest_login extra decides whether the guest button is shown.
        Intent intent = new Intent(app(), LoginActivity.class).putExtra("is_guest_login", guestAllowed);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void logIn(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.login_email_edittext)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password_edittext)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
    }

    private static void assertLoggedIn(LoginActivity activity) {
        AppTestSupport.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // A successful login returns RESULT_OK with the int extra "login" set to 10; the default
        // of 0 makes a missing extra fail.
        assertEquals(10, shadowOf(activity).getResultIntent().getIntExtra("login", 0));
        assertTrue(loggedIn());
    }

    @Test
    public void customerLogsInWithEmailAndPassword() {
        LoginActivity activity = open(false);
        assertFalse(shown(activity, R.id.login_guest_button));

        // Upper case and a trailing space in the email still log in.
        logIn(activity, "Jane@store86.test ", "secret");
        assertLoggedIn(activity);
    }

    @Test
    public void wrongPasswordKeepsTheScreenWithTheReason() {
        LoginActivity activity = open(false);

        logIn(activity, "jane@store86.test", "guess");
        // Waits for the failure toast, since the login check runs asynchronously.
        AppTestSupport.waitFor(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // After a failure the progress bar is hidden again and the screen stays open for another
        // try.
        assertFalse(shown(activity, R.id.login_progressBar));
        assertFalse(loggedIn());
    }

    @Test
    public void guestLogsInWhereTheCallerAllowsIt() {
        LoginActivity activity = open(true);

        activity.findViewById(R.id.login_guest_button).performClick();
        assertLoggedIn(activity);
    }
}
