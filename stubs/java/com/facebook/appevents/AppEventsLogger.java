package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import com.facebook.FacebookSdk;

/** Stand-in for the Facebook SDK's app events: an activation is logged, not sent. */
public class AppEventsLogger {
    public static void activateApp(Context context) {
        Log.i("AppEventsLogger", "app activated for " + FacebookSdk.getApplicationId());
    }
}
