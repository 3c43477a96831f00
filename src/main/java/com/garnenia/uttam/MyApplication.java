/*
 * Sets up the whole process. On start it records itself as the shared instance and registers one
 * ConnectivityReceiver at runtime. setConnectivityListener replaces the single static listener
 * that the receiver reports to, so only the last listener set hears network changes.
 */
package com.garnenia.uttam;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.garnenia.uttam.connection.ConnectivityReceiver;

/**
 * Registers the ConnectivityReceiver itself: receivers declared in the manifest get no
 * CONNECTIVITY_ACTION on Android 7 and later.
 */
public class MyApplication extends Application {

    private static MyApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityReceiverListener listener) {
        ConnectivityReceiver.connectivityReceiverListener = listener;
    }
}
