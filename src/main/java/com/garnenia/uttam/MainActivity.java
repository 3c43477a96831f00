/*
 * Hosts the sign-in screens. On first creation it puts Login in R.id.mainat. It also keeps an
 * ordered list of back-press listeners that fragments add and remove through
 * BackButtonHandlerInterface. A back press goes to those listeners first, and the default
 * behaviour runs only if none of them handles it.
 */
package com.garnenia.uttam;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garnenia.uttam.Registration.Login;
import com.garnenia.uttam.backonfragment.BackButtonHandlerInterface;
import com.garnenia.uttam.backonfragment.OnBackClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: shows Login in R.id.mainat and asks its fragments first when back is pressed.
 */
public class MainActivity extends AppCompatActivity implements BackButtonHandlerInterface {

    /**
     * Kept in the order the listeners were added, and onBackPressed asks them in that order.
     */
    private List<OnBackClickListener> backClickListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Skipped on re-creation, because the fragment manager restores the fragment already shown
        // and a second replace would throw it away.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.mainat, new Login(), "Login")
                    .commit();
        }
    }

    @Override
    public void addBackClickListener(OnBackClickListener onBackClickListener) {
        backClickListeners.add(onBackClickListener);
    }

    @Override
    public void removeBackClickListener(OnBackClickListener onBackClickListener) {
        backClickListeners.remove(onBackClickListener);
    }

    @Override
    public void onBackPressed() {
        // The first listener that returns true ends the loop, so later listeners and super are not
        // asked. With no listeners the default back behaviour runs.
        for (OnBackClickListener listener : backClickListeners) {
            if (listener.onBackClick()) {
                return;
            }
        }
        super.onBackPressed();
    }
}
