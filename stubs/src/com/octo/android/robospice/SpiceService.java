// Stand-in for RoboSpice (not served): the service class a SpiceManager is made with.
package com.octo.android.robospice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.octo.android.robospice.request.SpiceRequest;

/** Made by a SpiceManager on start; readies each request of that manager before it runs. */
public abstract class SpiceService extends Service {

    /**
     * Runs outside Android's service lifecycle; onCreate is called here.
     */
    void attach(Context context) {
        attachBaseContext(context.getApplicationContext());
        onCreate();
    }

    /** Hands the request what it needs to run (its service, credentials). */
    public abstract void prepareRequest(SpiceRequest<?> request);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
