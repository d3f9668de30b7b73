/*
 * Robolectric tests that drive AlnonorActivity the way the native game does. Each request is a
 * JSON string with a numeric functionName and a params array, passed to the static callOut.
 * Answers are read back from ShadowAlnonorActivity.replies as "id:text". Before each test, start
 * seeds the device id, installs the in-process PlayStore and creates the activity through setup().
 * The tests then check, per action number, the replies, started activities, wake lock, shared
 * preferences and billing state. PlayStore's static selling and consumed fields are reset by
 * install, so tests do not see each other's purchases.
 */
package com.alnonor.bace2017;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.ViewGroup;

import com.alnonor.host.PlayStore;
import com.alnonor.host.ShadowAlnonorActivity;
import com.facebook.AccessToken;
import com.iap.InAppHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlnonorActivityTest {
    private Application app;
    private ActivityController<AlnonorActivity> controller;
    private AlnonorActivity activity;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Seeded before the activity is built; action 1 echoes this value as "1:a1b2".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // Installed before the activity is built, so the billing bind intent finds the in-process
        // store.
        PlayStore.install(app);
        controller = Robolectric.buildActivity(AlnonorActivity.class).setup();
        activity = controller.get();
    }

    /** Sends a request as the native game does and gives the replies, as "id:text". */
    private static List<String> call(int id, Object... params) {
        ShadowAlnonorActivity.replies.clear();
        // For example, call(13, "hello", "555") sends
        // {"functionName":13,"params":["hello","555"]}.
        AlnonorActivity.callOut("{\"functionName\":" + id + ",\"params\":" + new JSONArray(Arrays.asList(params)) + "}");
        // Runs work posted to the main looper, such as OneSignal's idsAvailable answer; without
        // this, replies 202 and 203 would be missing.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns a copy, because the next call clears the shared list.
        return new ArrayList<String>(ShadowAlnonorActivity.replies);
    }

    @Test
    public void startHoldsScreenShowsGameViewAndOnlyLogsKeyHash() {
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertNotNull(AlnonorActivity.callbackManager);
        // Matches any log entry whose tag is "name not found"; the message is not checked.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.tag.equals("name not found")));
    }

    @Test
    public void deviceIdThenOneSignalIdsKeptAcrossStarts() {
        List<String> first = call(1);
        assertEquals("1:a1b2", first.get(0));
        // Reply 202 must be a 36-character UUID, and reply 203 is null because no registration id
        // is ever given.
        assertTrue(first.get(1).matches("202:[0-9a-f-]{36}"));
        assertEquals("203:null", first.get(2));
        // A second activity reads the user id stored in SharedPreferences, so the whole reply
        // list, UUID included, must repeat.
        Robolectric.buildActivity(AlnonorActivity.class).setup();
        assertEquals(first, call(1));
    }

    @Test
    public void carrierCodes() {
        // Each pair is {network operator, expected reply}; an operator outside the first three
        // must answer "2:0".
        String[][] cases = {{"45204", "2:1"}, {"45201", "2:3"}, {"45202", "2:2"}, {"45205", "2:0"}};
        for (String[] c : cases) {
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator(c[0]);
            // Each case must give exactly one reply.
            assertEquals(Arrays.asList(c[1]), call(2));
        }
    }

    @Test
    public void networkCountry() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("vn");
        assertEquals(Arrays.asList("201:vn"), call(201));
    }

    @Test
    public void opensUrlAndSmsCompose() {
        call(5, "http://example.com/x");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/x", view.getDataString());
        call(13, "hello", "555");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("555", sms.getStringExtra("address"));
        assertEquals("hello", sms.getStringExtra("sms_body"));
    }

    @Test
    public void connection() {
        assertEquals(Arrays.asList("5:1"), call(9));
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both are cleared, so no active network remains and action 9 must answer "5:0".
        cm.clearAllNetworks();
        cm.setActiveNetworkInfo(null);
        assertEquals(Arrays.asList("5:0"), call(9));
    }

    @Test
    public void memoryReleaseAndPackage() {
        assertEquals(Arrays.asList("10:1"), call(10));
        assertEquals(Arrays.asList("15:15"), call(11));
        // Action 16 answers twice: the package name, then the version name.
        assertEquals(Arrays.asList("16:com.alnonor.bace2017", "17:1.0"), call(16));
    }

    @Test
    public void wakeLockOnlyForOne() {
        call(108, "1");
        call(108, "0");
        // The latest wake lock is released by "0" and held again after "1".
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        call(108, "1");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void userNameAndServicePacket() {
        ShadowAlnonorActivity.replies.clear();
        assertEquals("", activity.getUserName());
        activity.sendServicePacket("pkt");
        // Between them, the two calls must give exactly these two replies, in this order.
        assertEquals(Arrays.asList("8:", "9:pkt"), ShadowAlnonorActivity.replies);
    }

    @Test
    public void badRequestsReplyNothing() {
        // Action 5 without its URL param must neither reply nor start an activity.
        assertEquals(0, call(5).size());
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowAlnonorActivity.replies.clear();
        // Malformed JSON is dropped: no reply and no exception.
        AlnonorActivity.callOut("{functionName");
        assertEquals(0, ShadowAlnonorActivity.replies.size());
        // An unknown action number gets no reply.
        assertEquals(0, call(99).size());
        // A non-numeric buy index is not caught; the NumberFormatException leaves callOut.
        assertThrows(NumberFormatException.class, () -> call(8, "x"));
    }

    @Test
    public void oneSignalTags() {
        String[] keys = {"deviceid", "version", "publisher", "username", "uservip", "userid", "usergold", "gameport"};
        // The keys go in as the tag values, each key being its own value, so the check shows that
        // the ith param is stored under the ith key.
        call(105, (Object[]) keys.clone());
        for (String key : keys)
            assertEquals(key, app.getSharedPreferences("OneSignalTags", Context.MODE_PRIVATE).getString(key, null));
    }

    /** Answers the Facebook login screen that action 202 started. */
    private List<String> login(int resultCode) {
        // Takes the login intent that action 202 started; it is null if none was started.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        ShadowAlnonorActivity.replies.clear();
        // The extra key "access_token" is LoginManager.EXTRA_TOKEN, so the login callback receives
        // "tok".
        shadowOf(activity).receiveResult(login.intent, resultCode, new Intent().putExtra("access_token", "tok"));
        // Returns the live list, not a copy.
        return ShadowAlnonorActivity.replies;
    }

    @Test
    public void facebookLoginAndLogout() {
        call(202);
        assertEquals(Arrays.asList("0:tok"), login(Activity.RESULT_OK));
        call(203);
        // Action 203 logs out, which clears the current token.
        assertNull(AccessToken.getCurrentAccessToken());
        call(202);
        // A cancelled login gives no reply.
        assertEquals(0, login(Activity.RESULT_CANCELED).size());
    }

    @Test
    public void facebookIgnoresBillingResult() {
        call(202);
        // 1001 is the billing request code, which CallbackManager does not handle. The billing
        // helper also drops it, because the intent has no purchase data, so there is no reply.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok"));
        assertEquals(0, ShadowAlnonorActivity.replies.size());
    }

    @Test
    public void facebookAppActivation() {
        call(3, "123");
        // The app id comes from action 3's param.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("app activated for 123")));
    }

    @Test
    public void billingListsSkus() {
        // Action 7 stores the key and answers "4:". Action 4 then answers once per SKU, with the
        // details the store builds.
        assertEquals(Arrays.asList("4:"), call(7, "key"));
        assertEquals(Arrays.asList("9:{\"productId\":\"a\",\"type\":\"inapp\"}", "9:{\"productId\":\"b\",\"type\":\"inapp\"}"), call(4, "a", "b"));
    }

    @Test
    public void billingBuys() throws Exception {
        // The private key is thrown away, so no signature in this test can verify.
        call(7, Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), 0));
        call(4, "a");
        // While selling is false, the store refuses the buy: no reply and no purchase screen.
        assertEquals(0, call(8, "0").size());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        PlayStore.selling = true;
        // Index 1 is out of range for the single SKU "a", so nothing starts.
        call(8, "1");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        call(8, "0");
        ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, buy.requestCode);
        String purchase = "{\"productId\":\"a\",\"purchaseToken\":\"t1\"}";
        ShadowAlnonorActivity.replies.clear();
        // 256 zero bytes are not a signature made by this key, so the check fails: no packet is
        // sent and nothing is consumed.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(new byte[256], 0)));
        assertEquals(0, ShadowAlnonorActivity.replies.size());
        assertEquals(0, PlayStore.consumed.size());
        // Behind the purchase check: a verified purchase.
        Field field = AlnonorActivity.class.getDeclaredField("inAppHelper");
        field.setAccessible(true);
        Method onPurchased = InAppHelper.class.getDeclaredMethod("onPurchased", String.class);
        onPurchased.setAccessible(true);
        onPurchased.invoke(field.get(null), purchase);
        assertEquals(Arrays.asList("9:" + purchase), ShadowAlnonorActivity.replies);
        assertEquals(Arrays.asList("t1"), PlayStore.consumed);
    }

    @Test
    public void destroyUnbindsBilling() {
        controller.destroy();
        // Destroying the activity must unbind exactly one service connection and release the wake
        // lock.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
