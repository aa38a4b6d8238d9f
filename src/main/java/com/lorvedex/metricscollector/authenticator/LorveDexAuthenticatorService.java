package com.lorvedex.metricscollector.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/*
 * Service to handle Account authentication. It instantiates the authenticator
 * and returns its IBinder.
 */
public class LorveDexAuthenticatorService extends Service {

    private LorveDexAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        // Created once per service instance, so every bind returns the same binder.
        mAuthenticator = new LorveDexAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
