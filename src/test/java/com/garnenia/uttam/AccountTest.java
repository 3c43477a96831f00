/*
 * Robolectric tests that drive MainActivity's account screens through their views, with
 * TestSupport's local server answering the backend requests. Each test starts the server and a
 * fresh MainActivity, and the server is stopped once after all the tests. The helpers build on one
 * another: signUp leaves Login showing, signIn fills in Login and taps it, and askForCode opens
 * the forgot-password dialog and asks for a code. Asynchronous answers are awaited with waitFor,
 * except for one fixed sleep that waits for a crash that should not happen.
 */
package com.garnenia.uttam;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garnenia.uttam.Registration.Login;
import com.garnenia.uttam.Registration.Register;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.garnenia.uttam.TestSupport.click;
import static com.garnenia.uttam.TestSupport.mailedCode;
import static com.garnenia.uttam.TestSupport.tap;
import static com.garnenia.uttam.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in, sign up and forgot password from MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Kept so that a test can take the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Started before every test, because unansweredRequestEndsWithAnError stops it partway
        // through and later tests still need it.
        TestSupport.startServer();
        // setup runs create, start and resume, so Login is already in R.id.mainat when a test
        // begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @AfterClass
    public static void stop() throws Exception {
        TestSupport.stopServer();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Signs up through Register, which puts Login back. */
    private void signUp(String email, String password) {
        tap(activity.findViewById(R.id.signup));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainat) instanceof Register);
        // The first press, with every field empty, has to be refused before any request goes out.
        click(activity.findViewById(R.id.register_button));
        assertEquals("All fields are required", ShadowToast.getTextOfLatestToast());
        type(R.id.register_name, "Reader");
        type(R.id.register_email, email);
        type(R.id.register_mno, "5550100");
        type(R.id.register_password, password);
        click(activity.findViewById(R.id.register_button));
        // Login reappearing in R.id.mainat shows that the server answered with a success code.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.mainat) instanceof Login);
        assertEquals("Registered Successfully", ShadowToast.getTextOfLatestToast());
    }

    private void signIn(String email, String password) {
        type(R.id.email_login, email);
        type(R.id.password_login, password);
        tap(activity.findViewById(R.id.login_button));
    }

    /** Opens Forgot password and asks for a code for the address. */
    private Dialog askForCode(String email) {
        tap(activity.findViewById(R.id.forgot_password));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.f_check_email)).setText(email);
        click(dialog.findViewById(R.id.f_e_check_button));
        return dialog;
    }

    @Test
    public void signUpThenSignIn() {
        signUp("new@mail.com", "secret");
        signIn("new@mail.com", "secret");
        // A successful sign-in finishes MainActivity after starting Navigation. It also stores the
        // user's name under "name_value" in the preferences file opened with a null name.
        waitFor(() -> activity.isFinishing());
        assertEquals(Navigation.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Reader", activity.getSharedPreferences((String) null, Context.MODE_PRIVATE).getString("name_value", null));
    }

    @Test
    public void refusedSignInShowsTheServersMessage() {
        signIn("nobody@mail.com", "secret");
        // The toast text comes from the server's refusal, and MainActivity has to stay open.
        waitFor(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void forgotPassword() {
        signUp("forgot@mail.com", "oldpass");
        // The first round opens the dialog and shuts it with the close button, which must also
        // clear the email field.
        tap(activity.findViewById(R.id.forgot_password));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.f_check_email)).setText("forgot@mail.com");
        click(dialog.findViewById(R.id.custom_dialog_close_button));
        assertFalse(dialog.isShowing());
        assertEquals("", ((EditText) dialog.findViewById(R.id.f_check_email)).getText().toString());

        // The same Dialog object shows again, so whatever the first round left in it carries over.
        assertEquals(dialog, askForCode("forgot@mail.com"));
        assertTrue(dialog.isShowing());
        // ll_two is the code step, and the countdown text has to appear before the resend button
        // is checked.
        waitFor(() -> dialog.findViewById(R.id.ll_two).getVisibility() == View.VISIBLE);
        waitFor(() -> ((TextView) dialog.findViewById(R.id.timer)).getText().toString().matches("Resend code in \\d+ seconds"));
        assertFalse(dialog.findViewById(R.id.getotp).isEnabled());
        // Resend is enabled when the two-minute countdown ends, and mails a new code
        waitFor(130, () -> dialog.findViewById(R.id.getotp).isEnabled());
        click(dialog.findViewById(R.id.getotp));

        ((EditText) dialog.findViewById(R.id.f_check_otp)).setText(mailedCode("forgot@mail.com", 2));
        click(dialog.findViewById(R.id.otp_check_button));
        waitFor(() -> dialog.findViewById(R.id.ll_three).getVisibility() == View.VISIBLE);
        ((EditText) dialog.findViewById(R.id.f_update_password)).setText("newpass");
        click(dialog.findViewById(R.id.f_u_pass_button));
        // The dialog closes and the toast confirms the change, after which the new password must
        // sign in.
        waitFor(() -> !dialog.isShowing());
        assertEquals("Password updated", ShadowToast.getTextOfLatestToast());

        signIn("forgot@mail.com", "newpass");
        waitFor(() -> activity.isFinishing());
        assertEquals(Navigation.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingDuringTheCountdownStopsIt() throws Exception {
        // Collects exceptions thrown on any thread, including ones off the test thread that JUnit
        // would not otherwise see.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            signUp("leave@mail.com", "secret");
            Dialog dialog = askForCode("leave@mail.com");
            waitFor(() -> ((TextView) dialog.findViewById(R.id.timer)).getText().toString().matches("Resend code in \\d+ seconds"));
            // No fragment listener handles this back press, so it falls through and finishes the
            // activity.
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
            controller.pause().stop().destroy();
            // Gives a countdown that is still running time to tick after destruction, so any crash
            // it causes reaches crashes by then.
            Thread.sleep(1500);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            // Puts the default back so that later tests report their own exceptions normally.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void unansweredRequestEndsWithAnError() throws Exception {
        // The shared server is stopped so that a socket which accepts connections but never
        // answers can take port 443 on loopback.
        TestSupport.stopServer();
        try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getLoopbackAddress())) {
            askForCode("any@mail.com");
            // Volley waits 50 s for an answer, then reports the error once
            waitFor(60, () -> "Something went Wrong".equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
