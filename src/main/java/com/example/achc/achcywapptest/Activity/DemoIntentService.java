/*
 * onBind returns null, so no client can bind to this service. onReceiveClientId passes the
 * received client id to App.e with the tag "DemoIntentService".
 */
package com.example.achc.achcywapptest.Activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.example.achc.achcywapptest.utils.App;

/** Receives the push service's events for this device. */
public class DemoIntentService extends Service {

    public void onReceiveClientId(Context context, String clientid) {
        App.e("DemoIntentService", "onReceiveClientId -> clientid = " + clientid);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
