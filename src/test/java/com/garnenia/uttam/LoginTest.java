/*
 * Robolectric tests of the sign-in fragment that MainActivity puts in R.id.mainat. Each test gets
 * a freshly built activity from start(). signIn fills both fields, taps the button through
 * TestSupport.tap, and then reads two things: the latest toast, and which drawable the marked
 * row's background was made from. Other tests click the password toggle and the clear icon, send
 * Enter to the email field, hide the keyboard, broadcast a connectivity change and press back.
 */
package com.garnenia.uttam;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.andexert.library.RippleView;
import com.garnenia.uttam.Registration.Login;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.garnenia.uttam.TestSupport.click;
import static com.garnenia.uttam.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The sign-in screen as MainActivity shows it, with no server behind it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Rebuilt before every test, so no test sees another's typed text, focus or toasts.
     */
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * T is taken from the call site, so asking for the wrong view type fails there with a
     * ClassCastException.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void startShowsLogin() {
        // The first screen must be the Login fragment in R.id.mainat, with its five controls
        // visible.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainat) instanceof Login);
        for (int id : new int[]{R.id.email_login, R.id.password_login, R.id.login_button, R.id.signup, R.id.forgot_password}) {
            assertTrue(view(id).isShown());
        }
    }

    /**
     * fieldId names the row expected to show the error background: linearlayout for email errors,
     * password_layout for password errors.
     */
    private void signIn(String email, String password, String toast, int fieldId) {
        ((EditText) view(R.id.email_login)).setText(email);
        ((EditText) view(R.id.password_login)).setText(password);
        // tap first moves the looper clock by half a second, so calling signIn several times in a
        // row gives separate taps rather than one double tap.
        tap(view(R.id.login_button));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // getCreatedFromResId gives the resource the background drawable was inflated from, which
        // tells back_error apart from the normal editextback.
        assertEquals(R.drawable.back_error, shadowOf(view(fieldId).getBackground()).getCreatedFromResId());
    }

    @Test
    public void invalidInputIsRefused() {
        // The cases run in order and each passes the checks before it: blank email, then email
        // without a dot part, then blank password, then a three-character password.
        signIn("", "secret", "Email cannot be blank", R.id.linearlayout);
        signIn("reader@mail", "secret", "Incorrect email format", R.id.linearlayout);
        signIn("reader@mail.com", "", "Password cannot be blank", R.id.password_layout);
        signIn("reader@mail.com", "abc", "Invalid password", R.id.password_layout);
        // The previous two calls had a well-formed email, so the email row has gone back to its
        // normal background even though it showed back_error earlier in this test.
        assertEquals(R.drawable.editextback, shadowOf(view(R.id.linearlayout).getBackground()).getCreatedFromResId());
    }

    @Test
    public void formHelpers() {
        EditText email = view(R.id.email_login);
        EditText password = view(R.id.password_login);
        CheckBox show = view(R.id.checkbox_login);
        // The first click makes the password visible (no transformation method) and switches the
        // checkbox icon to the open eye. The second click at 82 restores the masking and the
        // crossed-out icon.
        click(show);
        assertNull(password.getTransformationMethod());
        assertEquals(R.drawable.ic_visibility_black_24dp, shadowOf(show.getButtonDrawable()).getCreatedFromResId());
        click(show);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.ic_visibility_off_black_24dp, shadowOf(show.getButtonDrawable()).getCreatedFromResId());

        email.setText("reader@mail.com");
        View clear = view(R.id.gs_cleartexticon);
        // The clear icon shows once the email field has text. Clicking it empties the field and
        // hides the icon again.
        assertEquals(View.VISIBLE, clear.getVisibility());
        click(clear);
        assertEquals("", email.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());

        email.requestFocus();
        // Enter in the email field must move focus to the password field.
        email.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(password.hasFocus());

        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is opened first, so the assertion below proves that clicking the main
        // layout hid it.
        keyboard.showSoftInput(password, 0);
        click(view(R.id.mainlayout));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void connectivityReachesLogin() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline as ConnectivityManager reports it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, but Login still believes the network it saw at start: the form is checked.
        tap(view(R.id.login_button));
        assertEquals("Email cannot be blank", ShadowToast.getTextOfLatestToast());
        // Resetting makes a null at the end mean no toast was shown, not an old one left over.
        ShadowToast.reset();
        // The broadcast and the idle looper deliver the change to Login's receiver before the next
        // tap.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        tap(view(R.id.login_button));
        // The same blank form now gives no toast at all, so after the broadcast the tap no longer
        // reaches the form checks.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesTheApp() {
        // Back on the sign-in screen finishes the activity rather than going to another screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
