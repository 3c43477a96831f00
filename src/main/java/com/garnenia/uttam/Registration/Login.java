/*
 * Runs a login screen and a three-step password reset dialog, both backed by form POST requests to
 * a remote server. A sign-in tap checks the email format and the password length, then posts the
 * pair. On a "success" code it stores the returned name, email and phone number in shared
 * preferences, opens Navigation and finishes the host activity. The reset dialog shows one panel
 * at a time: the email panel posts to the check-user endpoint, the OTP panel (with a 120-second
 * resend countdown) posts the code, and the new-password panel posts the new password. Each step
 * reuses temp_email from the first, so the steps must run in that order, and every request covers
 * the screen with a progress dialog that its own response or error handler dismisses.
 */
package com.garnenia.uttam.Registration;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garnenia.uttam.MyApplication;
import com.garnenia.uttam.Navigation;
import com.garnenia.uttam.R;
import com.garnenia.uttam.backonfragment.BackButtonHandlerInterface;
import com.garnenia.uttam.backonfragment.OnBackClickListener;
import com.garnenia.uttam.connection.ConnectivityReceiver;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that is also its own connectivity listener, back-key listener and click listener for
 * the email clear icon; the host activity must implement BackButtonHandlerInterface because
 * onAttach casts the context to it.
 */
public class Login extends Fragment implements ConnectivityReceiver.ConnectivityReceiverListener, OnBackClickListener, View.OnClickListener {

    /**
     * Otp_Check_Button, E_Check_Button and U_Pass_Button submit the OTP, email and new-password
     * panels of the reset dialog.
     */
    private Button Otp_Check_Button, E_Check_Button, U_Pass_Button;
    private ImageView GS_ClearTextIcon;
    private ImageView Custom_Dialog_Close_Button;
    /**
     * custom_dialog is built once per view creation and holds the reset panels; pd is replaced by
     * a new progress dialog at the start of every request.
     */
    private Dialog custom_dialog, pd;
    /**
     * email_editext and password_editext are in the fragment layout, while Check_User_Email,
     * Check_User_Otp and Update_Password are found inside custom_dialog.
     */
    private EditText Check_User_Email, email_editext, password_editext, Check_User_Otp, Update_Password;
    /**
     * LL_One, LL_Two and LL_Three are the email, OTP and new-password panels of the reset dialog;
     * ClearData returns them to only LL_One visible.
     */
    private LinearLayout email_lineralayout, mainlayout, password_lineralayout, clear_layout, LL_One, LL_Two, LL_Three;
    private RelativeLayout parent;
    private RippleView rippleView_sigin, rippleView_signup, rippleView_forgotpass;
    private TextView Forgot_Pass_Button, timer_textview, need_help;
    /**
     * getotp asks for a new OTP and is disabled while timer_textview shows the countdown.
     */
    private Button getotp;

    /**
     * Runs the delayed post-login navigation; a Handler built without a looper argument binds to
     * the thread that constructs the fragment.
     */
    private Handler handler = new Handler();
    private Runnable runnable;
    private Timer timer;
    /**
     * Name of the shared preferences file that the login success path writes into; it is passed as
     * is to getSharedPreferences.
     */
    private String MY_PREFS_UNAME;
    private View view;

    private static final String TAG = "Login";
    /**
     * Endpoints for login, the reset email check, OTP matching and the password update; each takes
     * form POST parameters and answers with a JSON array whose first object carries "code" and
     * "message".
     */
    private static final String LOGIN = "https://backend.example/app/phpfiles/login.php";
    private static final String CHECK_USER = "https://backend.example/app/phpfiles/checkuser.php";
    private static final String OTP_MATCH = "https://backend.example/app/phpfiles/otpmatch.php";
    private static final String UPDATE_PASS = "https://backend.example/app/phpfiles/updatepassword.php";

    /**
     * Form field names sent with the login request.
     */
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";

    /**
     * Form field names for the reset requests; the email and password names equal those of login
     * but are kept as separate constants.
     */
    private static final String F_KEY_EMAIL = "email";
    private static final String F_KEY_PASSWORD = "password";
    private static final String F_KEY_TEMPOTP = "temp_otp";

    /**
     * Copied from the dialog fields when their buttons are tapped and read later by the request
     * parameters; temp_email, set on the first step, is also sent by the OTP and password update
     * requests.
     */
    private String temp_password, temp_email, temp_new_password, message;
    /**
     * Set to true once the login server answers "success".
     */
    boolean progress = false;
    /**
     * Last known connectivity, seeded at view creation and then updated by the connectivity
     * callback; the network guards let a request through when either this flag or a fresh isOnline
     * check reports a connection.
     */
    Boolean Network_Value = false;
    /**
     * Seconds left before another OTP may be requested; StartTimer counts it down to 0 and then
     * resets it to 120.
     */
    private int timer_count = 120;
    private BackButtonHandlerInterface backButtonHandler;

    /**
     * Finds the login views and wires the clear-icon watcher, the show-password toggle, the
     * Enter-key focus moves and the three ripple actions. It then builds the reset dialog so the
     * forgot-password action can show it later. The ripple actions run when the ripple view
     * reports that its animation is complete.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_login, container, false);
        mainlayout = view.findViewById(R.id.mainlayout);
        email_editext = view.findViewById(R.id.email_login);
        // Turning off long click stops the long-press selection and paste menu on the email field.
        email_editext.setLongClickable(false);
        parent = view.findViewById(R.id.login_parent);
        password_editext = view.findViewById(R.id.password_login);
        rippleView_sigin = view.findViewById(R.id.login_button);
        rippleView_signup = view.findViewById(R.id.signup);
        rippleView_forgotpass = view.findViewById(R.id.forgot_password);
        GS_ClearTextIcon = view.findViewById(R.id.gs_cleartexticon);
        email_lineralayout = view.findViewById(R.id.linearlayout);
        password_lineralayout = view.findViewById(R.id.password_layout);
        GS_ClearTextIcon.setOnClickListener(Login.this);
        email_editext.addTextChangedListener(textWatcher);
        // Tapping empty space in the main layout dismisses the keyboard.
        mainlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(getActivity());
            }
        });

        final CheckBox showPasswordCheckBox = view.findViewById(R.id.checkbox_login);
        showPasswordCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null transformation shows the password as plain text, a new
                // PasswordTransformationMethod masks it again, and the eye icon follows the box
                // state.
                if (showPasswordCheckBox.isChecked()) {
                    password_editext.setTransformationMethod(null);
                    showPasswordCheckBox.setButtonDrawable(R.drawable.ic_visibility_black_24dp);
                } else {
                    password_editext.setTransformationMethod(new PasswordTransformationMethod());
                    showPasswordCheckBox.setButtonDrawable(R.drawable.ic_visibility_off_black_24dp);
                }
            }
        });


        MoveToNext();

        // Seeds Network_Value from the current connection so the guards have a value before any
        // connectivity callback arrives.
        if (isOnline()) {
            Network_Value = true;
        } else {
            Network_Value = false;
        }

        /**
         * Login with email and password
         * check validation
         */
        rippleView_sigin.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                Log.e(TAG, "rippple complet");
                // Validation runs unless both the live check and Network_Value report no
                // connection; in that case the tap only writes a log line and shows nothing to the
                // user.
                if (!isOnline() && !Network_Value) {
                    Log.e(TAG, "connect");
                } else {
                    Log.e(TAG, "validation");
                    Validation();
                }
            }

        });
        /**
         * When user click on signup
         * REPLACED with Register Fragment
         */
        rippleView_signup.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                // Replaces this fragment in the mainat container with a new Register fragment
                // tagged "Register"; the transaction is not added to the back stack.
                Register register = new Register();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.mainat, register, "Register")
                        .commit();
            }
        });
        /**
         * When user click on forgot password
         * Custom dialog open and to get otp and reset password
         */
        rippleView_forgotpass.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                // The guard ignores taps while the dialog is already up; timer_count is set to a
                // full 120 here, but the countdown only starts once Check_User succeeds.
                if (!custom_dialog.isShowing()) {
                    custom_dialog.show();
                    timer_count = 120;
                }
            }
        });
        // Built after the listeners are set up, so the dialog exists before the forgot-password
        // ripple can fire; every view creation builds a fresh dialog.
        CustomDialog_Forgot_Pass();
        return view;
    }

    /**
     * Check all condition and validation
     * Login service call
     */
    private void Validation() {
        boolean temp = true;

        if (email_editext.getText().toString().isEmpty()) {
            temp = false;
            email_lineralayout.setBackgroundResource(R.drawable.back_error);
            ErrorToast("Email cannot be blank");
        } else if (!isValidEmail(email_editext.getText().toString())) {
            email_lineralayout.setBackgroundResource(R.drawable.back_error);
            ErrorToast("Incorrect email format");
            temp = false;
        } else {
            // The email background is reset only here, after the email has passed both checks.
            email_lineralayout.setBackgroundResource(R.drawable.editextback);
            if (password_editext.getText().toString().isEmpty()) {
                temp = false;
                password_lineralayout.setBackgroundResource(R.drawable.back_error);
                ErrorToast("Password cannot be blank");
            } else if (!isValidPassword(password_editext.getText().toString())) {
                temp = false;
                password_lineralayout.setBackgroundResource(R.drawable.back_error);
                ErrorToast("Invalid password");
            } else {
                temp = true;
                password_lineralayout.setBackgroundResource(R.drawable.editextback);
            }
        }

        if (temp) {
            Login_User();
        }
    }

    /**
     * Hide keyboard method to close keyboard
     *
     * @param activity
     */
    public static void hideKeyboard(Activity activity) {
        // The activity must be non-null; every caller passes getActivity(), so this works only
        // while the fragment is attached.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Makes Enter move focus between the two login fields: Enter on email focuses password, and
     * Enter on password returns focus to email, so Enter never submits the form. Only the key-down
     * of Enter is consumed and kept from the field; key-up and other keys return false and get
     * normal handling.
     */
    private void MoveToNext() {
        email_editext.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (i == KeyEvent.KEYCODE_ENTER) {
                        email_editext.clearFocus();
                        password_editext.requestFocus();
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });
        password_editext.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (i == KeyEvent.KEYCODE_ENTER) {
                        password_editext.clearFocus();
                        email_editext.requestFocus();
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        // The cast throws ClassCastException if the host activity does not implement
        // BackButtonHandlerInterface; registering here routes back presses to onBackClick while
        // attached.
        super.onAttach(context);
        backButtonHandler = (BackButtonHandlerInterface) context;
        backButtonHandler.addBackClickListener(this);
    }

    @Override
    public void onDetach() {
        // Cancelling the timer stops further countdown ticks, and unregistering and dropping
        // backButtonHandler keeps the activity from calling into this fragment after detach.
        super.onDetach();
        if (timer != null)
            timer.cancel();
        backButtonHandler.removeBackClickListener(this);
        backButtonHandler = null;
    }

    /**
     * Login user according to email, password
     */
    private void Login_User() {
        // Posts the typed email and password to LOGIN and reacts to the first object of the
        // returned JSON array. Volley calls getParams when it builds the body, so the values sent
        // are those in the fields at send time.
        Disable_View();
        // The full-screen, non-cancelable progress dialog takes all touches until one of the
        // handlers below dismisses it.
        ShowProgressDialog();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, LOGIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Enable_View();
                    pd.dismiss();
                    Log.e(TAG, "response is" + response);
                    // getString throws when a key is missing, so a reply that lacks name, email or
                    // mno lands in the catch block with the generic credentials toast instead of
                    // the server message, even when its code is "failed".
                    JSONArray array = new JSONArray(response);
                    JSONObject object = array.getJSONObject(0);
                    String code = object.getString("code");
                    String message = object.getString("message");
                    final String name_put = object.getString("name");
                    final String email_put = object.getString("email");
                    final String mno_put = object.getString("mno");

                    Log.e(TAG, "name is" + name_put);
                    Log.e(TAG, "name is" + email_put);
                    Log.e(TAG, "name is" + mno_put);
                    // Codes other than "success" and "failed" only close the progress dialog and
                    // show nothing.
                    if (code.equals("success")) {
                        progress = true;
                        // Saving and navigation run 500 ms later on the handler, so the success
                        // toast is raised before the activity finishes.
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                SuccessToast("Login Successfully");
                                SharedPreferences.Editor editor = getActivity().getSharedPreferences(MY_PREFS_UNAME, Context.MODE_PRIVATE).edit();
                                // A logged-in session is written as "value" = "log_in" plus the
                                // three user details; apply commits them asynchronously.
                                editor.putString("value", "log_in");
                                editor.putString("name_value", name_put);
                                editor.putString("email_value", email_put);
                                editor.putString("mno_value", mno_put);
                                editor.apply();
                                Intent intent = new Intent(getActivity(), Navigation.class);
                                startActivity(intent);
                                // Finishing the host activity removes the login screen, and the
                                // fade pair animates the switch to Navigation.
                                getActivity().finish();
                                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }
                        };
                        handler.postDelayed(runnable, 500);

                    } else if (code.equals("failed")) {
                        ErrorToast(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Enable_View();
                    pd.dismiss();
                    Log.e(TAG, "exception is " + e);
                    ErrorToast("Credentials not match Try Again");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Enable_View();
                pd.dismiss();
                Log.e(TAG, "VolleyError is " + error);
                ErrorToast("Try Again");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put(KEY_EMAIL, email_editext.getText().toString());
                params.put(KEY_PASSWORD, password_editext.getText().toString());
                return params;
            }
        };
        // Every request creates its own request queue with the activity as context.
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(stringRequest);

        // Every request in this class uses the same policy: a 50-second timeout, and a retry that
        // rethrows the error, so a failed attempt is not repeated and Volley hands it on to the
        // error listener, which also dismisses the dialog.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                Enable_View();
                pd.dismiss();
                throw error;
            }
        });
    }

    /**
     * Check valid email
     *
     * @param email
     * @return true if the email matches the pattern
     */
    private boolean isValidEmail(String email) {
        String EMAIL_PATTERN =
                "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                        + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * check valid password (more than three characters)
     *
     * @param password
     * @return true if the password is long enough
     */
    private boolean isValidPassword(String password) {
        // Accepts any non-null string longer than three characters, so "abcd" passes and "abc"
        // fails; character kinds are not checked.
        if (password != null && password.length() > 3)
            return true;
        else
            return false;
    }

    /**
     * error toast method
     *
     * @param msg
     */
    private void ErrorToast(String msg) {
        // Tints the toast's own background white with SRC_IN and colors the message text black; it
        // relies on the default toast view having a background and an android.R.id.message
        // TextView.
        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        View view = toast.getView();
        view.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        TextView text = view.findViewById(android.R.id.message);
        text.setTextColor(getResources().getColor(R.color.black_color));
        toast.show();
    }

    /**
     * success toast method
     *
     * @param msg
     */
    private void SuccessToast(String msg) {
        // Same tinting as ErrorToast, with the dot_inactive_screen2 color behind white text.
        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        View view = toast.getView();
        view.getBackground().setColorFilter(getResources().getColor(R.color.dot_inactive_screen2), PorterDuff.Mode.SRC_IN);
        TextView text = view.findViewById(android.R.id.message);
        text.setTextColor(getResources().getColor(R.color.white));
        toast.show();
    }

    /**
     * material progress bar
     */
    private void ShowProgressDialog() {
        // Builds a new full-screen, title-less dialog with the remove_border layout on a
        // transparent window and shows it; since it cannot be cancelled, only the request handlers
        // close it through pd.
        pd = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialoglayout = inflater.inflate(R.layout.remove_border, null);
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pd.getWindow().setBackgroundDrawableResource(R.color.transparent);
        pd.setContentView(dialoglayout);
        pd.setCancelable(false);
        pd.show();
    }

    /**
     * Custom dialog when user click on forgot password
     */
    private void CustomDialog_Forgot_Pass() {
        // Builds the reset dialog and wires its buttons; with setCancelable(false) it is closed
        // only through the close button or a successful password update, both via ClearData.
        // Panels advance LL_One (email) to LL_Two (OTP) to LL_Three (new password), and tapping
        // any panel's background hides the keyboard.
        custom_dialog = new Dialog(getActivity(), R.style.MyAlertDialogTheme);
        custom_dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        custom_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        custom_dialog.setContentView(R.layout.custom_dialog_forgot_pass);
        custom_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        custom_dialog.setCancelable(false);

        LL_One = custom_dialog.findViewById(R.id.ll_one);
        LL_Two = custom_dialog.findViewById(R.id.ll_two);
        LL_Three = custom_dialog.findViewById(R.id.ll_three);


        LL_One.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(getActivity());
            }
        });
        LL_Two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(getActivity());
            }
        });
        LL_Three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(getActivity());
            }
        });

        clear_layout = custom_dialog.findViewById(R.id.clear_layout);
        getotp = custom_dialog.findViewById(R.id.getotp);
        timer_textview = custom_dialog.findViewById(R.id.timer);
        // Resends using temp_email from the last email tap, without checking it again; after each
        // successful send the countdown keeps this button disabled for 120 seconds.
        getotp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Check_User();
            }
        });

        clear_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(clear_layout.getWindowToken(), 0);
            }
        });

        Check_User_Email = custom_dialog.findViewById(R.id.f_check_email);
        Check_User_Otp = custom_dialog.findViewById(R.id.f_check_otp);
        Check_User_Otp.addTextChangedListener(textWatcherOtp);
        Update_Password = custom_dialog.findViewById(R.id.f_update_password);
        E_Check_Button = custom_dialog.findViewById(R.id.f_e_check_button);
        Otp_Check_Button = custom_dialog.findViewById(R.id.otp_check_button);
        Custom_Dialog_Close_Button = custom_dialog.findViewById(R.id.custom_dialog_close_button);
        U_Pass_Button = custom_dialog.findViewById(R.id.f_u_pass_button);


        // Closing resets the timer, the fields and the panels before dismissing, so the next
        // opening starts at the email step.
        Custom_Dialog_Close_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClearData();
            }
        });

        Otp_Check_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // textWatcherOtp enables this button only at six characters; the empty check still
                // guards a tap made before the watcher has run.
                temp_password = Check_User_Otp.getText().toString();
                InputMethodManager imm = (InputMethodManager) Check_User_Otp.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(Check_User_Otp.getWindowToken(), 0);
                Log.e(TAG, "Value Get OTP");

                if (!temp_password.isEmpty()) {
                    if (!isOnline() && !Network_Value) {
                        Toast.makeText(getActivity(), "Please Connect to Internet", Toast.LENGTH_SHORT).show();
                    } else {
                        OTP_Check();
                    }
                } else {
                    ErrorToast("Field cannot be blank");
                }

            }
        });


        E_Check_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // temp_email is overwritten on every tap, even when the format check then fails;
                // Check_User runs only for a well-formed email while a connection is reported.
                temp_email = Check_User_Email.getText().toString();
                if (temp_email.isEmpty()) {
                    Toast.makeText(getActivity(), "Please Enter Email", Toast.LENGTH_SHORT).show();
                } else if (isValidEmail(temp_email)) {
                    if (!isOnline() && !Network_Value) {
                        Toast.makeText(getActivity(), "Please Connect to Internet", Toast.LENGTH_SHORT).show();
                    } else {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(Check_User_Email.getWindowToken(), 0);
                        Check_User();
                    }
                } else {
                    ErrorToast("Enter a valid email");
                }
            }
        });

        /**
         * update password method
         * check password is valid or not
         */
        U_Pass_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Applies the same four-character minimum as login through isValidPassword;
                // temp_new_password is stored first because UpdatePassword's parameters read it
                // later.
                temp_new_password = Update_Password.getText().toString();
                if (!temp_new_password.isEmpty()) {
                    if (isValidPassword(temp_new_password)) {
                        if (!isOnline() && !Network_Value) {
                            Toast.makeText(getActivity(), "Please Connect to Internet", Toast.LENGTH_SHORT).show();
                        } else {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(Update_Password.getWindowToken(), 0);
                            UpdatePassword();
                        }
                    } else {
                        ErrorToast("Password length should not less than three");
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Enter Your New Password", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    @Override
    public boolean onBackClick() {
        // Finishes the host activity on back and returns true to mark the press as handled.
        getActivity().finish();
        return true;
    }

    @Override
    public void onResume() {
        // Registering on every resume makes this fragment the listener MyApplication notifies, so
        // onNetworkConnectionChanged keeps Network_Value current.
        super.onResume();
        // register connection status listener
        MyApplication.getInstance().setConnectivityListener(this);
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Only updates the flag; taps that were refused while offline are not replayed when the
        // connection returns.
        if (isConnected) {
            Network_Value = true;
        } else {
            Network_Value = false;
        }
    }

    /**
     * check internet connection
     *
     * @return true if a network is connected or connecting
     */
    public boolean isOnline() {

        // No active network counts as offline, and a network that is still connecting counts as
        // online; getActivity() must be non-null here.
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    /**
     * stop the timer, clear the edit texts and close the dialog
     */
    private void ClearData() {
        // Cancelling stops the countdown; timer_count is set to 0, and the forgot-password tap
        // sets it back to 120 before the dialog shows again.
        try {
            if (timer != null) {
                timer.cancel();
                timer_count = 0;
            }
        } catch (Exception e) {

        }
        temp_new_password = "";
        temp_password = "";
        temp_email = "";

        // Empties all three fields and shows only the email panel, so the next opening starts from
        // the first step.
        Check_User_Otp.setText("");
        Check_User_Email.setText("");
        Update_Password.setText("");
        LL_One.setVisibility(View.VISIBLE);
        LL_Two.setVisibility(View.GONE);
        LL_Three.setVisibility(View.GONE);
        custom_dialog.dismiss();
    }

    private void Disable_View() {
    }

    private void Enable_View() {
    }


    /**
     * check user method
     * check user details
     */
    private void Check_User() {
        // Posts temp_email to CHECK_USER; on "success" it swaps the email panel for the OTP panel
        // and starts the resend countdown, otherwise it shows the server message, which is kept in
        // the message field.
        Disable_View();
        ShowProgressDialog();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, CHECK_USER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Enable_View();
                    pd.dismiss();
                    Log.e(TAG, "response is" + response);
                    JSONArray array = new JSONArray(response);
                    JSONObject object = array.getJSONObject(0);
                    String code = object.getString("code");
                    message = object.getString("message");
                    if (code.equals("success")) {
                        SuccessToast("OTP has been sent to your Email");
                        LL_One.setVisibility(View.GONE);
                        LL_Two.setVisibility(View.VISIBLE);
                        // Each success creates a new Timer; the only callers are the email button
                        // and the get-OTP button, and the countdown keeps get-OTP disabled until
                        // it reaches 0.
                        StartTimer();
                    } else {
                        ErrorToast(message);
                    }
                } catch (Exception e) {
                    Enable_View();
                    pd.dismiss();
                    e.printStackTrace();
                    ErrorToast("Something went Wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Enable_View();
                pd.dismiss();
                ErrorToast("Something went Wrong");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put(F_KEY_EMAIL, temp_email);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(stringRequest);
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                Enable_View();
                pd.dismiss();
                throw error;
            }
        });
    }

    /**
     * check otp method
     * it will verify otp user enter or not
     */
    private void OTP_Check() {
        // Posts temp_email with the typed code to OTP_MATCH; on "success" it stops the countdown,
        // shows only the password panel and empties the OTP field.
        Disable_View();
        ShowProgressDialog();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, OTP_MATCH, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Enable_View();
                    pd.dismiss();

                    JSONArray array = new JSONArray(response);
                    JSONObject object = array.getJSONObject(0);
                    String code = object.getString("code");
                    message = object.getString("message");
                    Log.e(TAG, "response " + response);
                    if (code.equals("success")) {

                        SuccessToast(message);
                        // timer was created when Check_User succeeded, which is what made the OTP
                        // panel and this request reachable.
                        timer.cancel();
                        timer_count = 0;
                        LL_One.setVisibility(View.GONE);
                        LL_Two.setVisibility(View.GONE);
                        LL_Three.setVisibility(View.VISIBLE);
                        Check_User_Otp.setText("");
                    } else {
                        ErrorToast(message);
                    }
                } catch (Exception e) {
                    Enable_View();
                    pd.dismiss();
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Please try again later", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Enable_View();
                pd.dismiss();
                Toast.makeText(getActivity(), "Please try again later", Toast.LENGTH_LONG).show();
                Log.e(TAG, "Error");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put(F_KEY_EMAIL, temp_email);
                params.put(F_KEY_TEMPOTP, temp_password);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(stringRequest);
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                Enable_View();
                pd.dismiss();
                throw error;
            }
        });

    }

    /**
     * update new password of user
     */
    private void UpdatePassword() {
        // Posts temp_email and the new password to UPDATE_PASS; on "success" ClearData closes and
        // resets the dialog before the server message is shown, and on other codes the panel stays
        // open for another try.
        Disable_View();
        ShowProgressDialog();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, UPDATE_PASS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Enable_View();
                    pd.dismiss();
                    JSONArray array = new JSONArray(response);
                    JSONObject object = array.getJSONObject(0);
                    String code = object.getString("code");
                    String message = object.getString("message");
                    Log.e(TAG, "" + code);
                    if (code.equals("success")) {
                        ClearData();
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Enable_View();
                    pd.dismiss();
                    Toast.makeText(getActivity(), "Something went Wrong", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Enable_View();
                pd.dismiss();
                Toast.makeText(getActivity(), "Something went Wrong", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(F_KEY_EMAIL, temp_email);
                params.put(F_KEY_PASSWORD, temp_new_password);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(stringRequest);
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                Enable_View();
                pd.dismiss();
                throw error;
            }
        });
    }

    /**
     * Text watcher method
     * shows the clear icon while the email field has text
     */
    private TextWatcher textWatcher = new TextWatcher() {
        // All three callbacks set the clear icon, but afterTextChanged runs last and decides from
        // the final length. beforeTextChanged looks at how many characters are about to be
        // replaced and onTextChanged at how many were inserted. Deleting one character from "ab"
        // shows the icon, hides it, then shows it again because "a" remains.
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (i1 > 0) {
                if (GS_ClearTextIcon.getVisibility() == View.GONE) {
                    GS_ClearTextIcon.setVisibility(View.VISIBLE);
                }
            } else {
                if (GS_ClearTextIcon.getVisibility() == View.VISIBLE) {
                    GS_ClearTextIcon.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (i2 > 0) {
                if (GS_ClearTextIcon.getVisibility() == View.GONE) {
                    GS_ClearTextIcon.setVisibility(View.VISIBLE);
                }
            } else {
                if (GS_ClearTextIcon.getVisibility() == View.VISIBLE) {
                    GS_ClearTextIcon.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            Log.e(TAG, "Editable is " + editable);
            if (editable.toString().length() == 0) {
                if (GS_ClearTextIcon.getVisibility() == View.VISIBLE) {
                    GS_ClearTextIcon.setVisibility(View.GONE);
                }
            } else {
                if (GS_ClearTextIcon.getVisibility() == View.GONE) {
                    GS_ClearTextIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * otp validation
     */

    private TextWatcher textWatcherOtp = new TextWatcher() {
        // Same three-callback pattern for the OTP button: full alpha and enabled only at exactly
        // six characters, half transparent and disabled otherwise. beforeTextChanged sees the old
        // text, so afterTextChanged sets the final state: typing a sixth digit after "12345"
        // enables the button, and a seventh disables it again.
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (charSequence.toString().length() == 6) {
                Otp_Check_Button.setAlpha(1f);
                Otp_Check_Button.setEnabled(true);
            } else {
                Otp_Check_Button.setAlpha(0.5f);
                Otp_Check_Button.setEnabled(false);
            }
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (charSequence.toString().length() == 6) {
                Otp_Check_Button.setAlpha(1f);
                Otp_Check_Button.setEnabled(true);
            } else {
                Otp_Check_Button.setAlpha(0.5f);
                Otp_Check_Button.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            Log.e(TAG, "Editable is " + editable);
            if (editable.toString().length() == 6) {
                Otp_Check_Button.setAlpha(1f);
                Otp_Check_Button.setEnabled(true);
            } else {
                Otp_Check_Button.setAlpha(0.5f);
                Otp_Check_Button.setEnabled(false);
            }
        }
    };

    /**
     * timer counter method
     */
    private void StartTimer() {
        // Ticks once a second, starting at once, on the timer thread. From 120 the first tick
        // shows 119 and disables get-OTP. The 120th tick shows 0, and the 121st sees 0, so it
        // enables the button, cancels the timer and resets the count to 120.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Views may only be changed on the UI thread, so each tick posts its work there
                // through the activity.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (timer_count == 0) {

                            getotp.setEnabled(true);
                            getotp.setAlpha(1f);
                            timer_textview.setText(getResources().getString(R.string.otpgetfirst) + " " + timer_count + " " + getResources().getString(R.string.otpgetsecond));
                            timer.cancel();
                            timer_count = 120;
                        } else {
                            getotp.setEnabled(false);
                            getotp.setAlpha(0.5f);
                            timer_count = timer_count - 1;
                            timer_textview.setText(getResources().getString(R.string.otpgetfirst) + " " + timer_count + " " + getResources().getString(R.string.otpgetsecond));
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Handles only the email clear icon: empties the field and hides the icon, as the text
        // watcher also does for empty text.
        if (v == GS_ClearTextIcon) {
            email_editext.setText("");
            if (GS_ClearTextIcon.getVisibility() == View.VISIBLE) {
                GS_ClearTextIcon.setVisibility(View.GONE);
            }
        }
    }


}
