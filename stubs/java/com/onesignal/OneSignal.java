package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the OneSignal SDK, which needs Google Play services and OneSignal's push server.
 * init() gives this device a user id, kept in the app's SharedPreferences; tags are kept there
 * too. No push registrar exists here, so the registration id is always null.
 */
public class OneSignal {
    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * The flag is ignored here; OneSignal prompts for location when it is true.
         */
        public Builder setAutoPromptLocation(boolean enable) {
            return this;
        }

        public void init() {
            appContext = context;
            SharedPreferences prefs = context.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
            userId = prefs.getString("userId", null);
            if (userId == null) {
                userId = UUID.randomUUID().toString();
                prefs.edit().putString("userId", userId).apply();
            }
        }
    }

    private static Context appContext;
    private static String userId;

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /** Answers on the main looper, as the ids arrive later on a device. */
    public static void idsAvailable(final IdsAvailableHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(userId, null);
            }
        });
    }

    public static void sendTag(String key, String value) {
        appContext.getSharedPreferences("OneSignalTags", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
