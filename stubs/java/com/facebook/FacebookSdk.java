package com.facebook;

import android.content.Context;

/** Stand-in for the Facebook SDK's entry point: it keeps the app id and talks to no server. */
public final class FacebookSdk {
    private static String applicationId;

    /**
     * Empty here; the SDK reads the app id from the manifest.
     */
    public static void sdkInitialize(Context context) {
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }
}
