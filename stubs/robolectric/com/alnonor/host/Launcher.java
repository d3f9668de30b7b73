package com.alnonor.host;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.alnonor.bace2017.AlnonorActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host's part (a device id, the Play store reachable, the activity created
 * through its lifecycle) and the native game's part (each stdin line, a JSON request, goes to
 * callOut until an empty line or end of input). Replies and started activities are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // A new ANDROID_ID each run; on a device it stays the same between launches.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        PlayStore.install(app);
        AlnonorActivity activity = Robolectric.buildActivity(AlnonorActivity.class).setup().get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            AlnonorActivity.callOut(line);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity())
                System.out.println("started: action=" + i.getAction() + " data=" + i.getDataString()
                        + " type=" + i.getType() + " extras=" + i.getExtras());
        }
    }
}
