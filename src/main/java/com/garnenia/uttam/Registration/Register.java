/*
 * Collects a name, email, mobile number and password, and refuses to send while any of them is
 * empty. It then posts them as form fields to the register script. The answer is read as a JSON
 * array whose first object carries "message", which is always shown, and "code". Only a code of
 * "success" puts Login back in R.id.mainat. Network errors and unreadable answers both end in a
 * Try Again toast.
 */
package com.garnenia.uttam.Registration;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garnenia.uttam.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signs a new user up on the backend, then puts Login back into R.id.mainat.
 */
public class Register extends Fragment {

    private static final String TAG = "Register";
    private static final String REGISTER = "https://backend.example/app/phpfiles/register.php";

    /**
     * These are looked up in onCreateView and read again in getParams when Volley builds the body.
     * So the values sent are whatever the fields hold at that moment.
     */
    private EditText name_editext, email_editext, mno_editext, password_editext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        name_editext = view.findViewById(R.id.register_name);
        email_editext = view.findViewById(R.id.register_email);
        mno_editext = view.findViewById(R.id.register_mno);
        password_editext = view.findViewById(R.id.register_password);
        Button register_button = view.findViewById(R.id.register_button);
        register_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check is for zero characters, so a field holding only spaces passes.
                if (name_editext.getText().toString().isEmpty() || email_editext.getText().toString().isEmpty()
                        || mno_editext.getText().toString().isEmpty() || password_editext.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(), "All fields are required", Toast.LENGTH_SHORT).show();
                } else {
                    Register_User();
                }
            }
        });
        return view;
    }

    private void Register_User() {
        // Because this is a POST, Volley sends the map from getParams as a URL-encoded form body.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, REGISTER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.e(TAG, "response is" + response);
                    // The answer is expected to look like [{"code":"success","message":"..."}]. A
                    // top-level object or an empty array throws here and ends in Try Again.
                    JSONObject object = new JSONArray(response).getJSONObject(0);
                    Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_SHORT).show();
                    // Any other code leaves Register showing, so the user can correct the fields
                    // and send again.
                    if (object.getString("code").equals("success")) {
                        // Replaces whatever is in R.id.mainat with a new Login, tagged "Login"
                        // just as MainActivity does.
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                                .replace(R.id.mainat, new Login(), "Login")
                                .commit();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception is " + e);
                    Toast.makeText(getActivity(), "Try Again", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "VolleyError is " + error);
                Toast.makeText(getActivity(), "Try Again", Toast.LENGTH_SHORT).show();
            }
        }) {
            // Volley calls this when it builds the request body, not when the request is
            // constructed.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("name", name_editext.getText().toString());
                params.put("email", email_editext.getText().toString());
                params.put("mno", mno_editext.getText().toString());
                params.put("password", password_editext.getText().toString());
                return params;
            }
        };
        // A new queue is created on each tap, and each queue starts its own dispatcher threads.
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(stringRequest);
    }
}
