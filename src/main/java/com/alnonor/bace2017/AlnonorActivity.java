/*
 * Hosts a cocos2d-x game and connects it to Android services. Native code sends JSON commands to
 * the static callOut, which picks a branch by an integer function number and answers through the
 * native nativeCallIn with its own reply numbers. onCreate must run first, because it sets the
 * static baxe_instance and inAppHelper that callOut and the static helpers read, and it registers
 * the push-id callback whose values later replies forward. Facebook login and in-app purchases get
 * their outcomes through onActivityResult, while onDestroy tears down the helper, the wake lock
 * and the billing connection when baxeService is set.
 */
package com.alnonor.bace2017;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.iap.InAppHelper;
import com.onesignal.OneSignal;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlnonorActivity extends Cocos2dxActivity {
    /**
     * Checked in onDestroy, where the service connection is unbound only when this is non-null.
     */
    private IInAppBillingService baxeService;
    /**
     * Created in onCreate and fed every activity result, so the login callback registered by
     * function 202 receives its outcome; it is static so the static callOut can register against
     * it.
     */
    public static CallbackManager callbackManager;
    /**
     * Set in onCreate; callOut and every static helper dereference it, so none of them may run
     * before the activity has been created.
     */
    public static AlnonorActivity baxe_instance;
    private DevicePolicyManager mDPM;
    private ComponentName game_adminName;
    private PowerManager.WakeLock baxe_wakelock;
    /**
     * Implemented in the cocos2dcpp library; funcID tells the game which reply this is, e.g. 1
     * device id, 2 carrier code, 5 connectivity, 10 memory check.
     */
    public native void nativeCallIn(int funcID, String text);
    private static final String TAG = "Game3c";
    private ServiceConnection mServiceConn;
    public OneSignal oneSignal;
    private String deviceId;
    private String onesignal_pid;
    /**
     * Both push ids stay null until the OneSignal ids callback fires, and function 1 forwards
     * whatever they hold at that moment.
     */
    private String onesignal_tkid;
    private static final int REQUEST_PHONE_STATE = 1;

    static
    {
        // Loading the native library in the static initializer binds nativeCallIn before any
        // instance can call it.
        System.loadLibrary("cocos2dcpp");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        baxe_instance = this;
        // The screen is held awake from startup until function 108 or onDestroy releases it.
        setScreenLock(true);

        // Each creation replaces the static helper, so callOut's purchase functions use whichever
        // instance was made last.
        inAppHelper = new InAppHelper(baxe_instance);
        inAppHelper.onCreate();

        // OneSignal Initialization
        oneSignal.startInit(this)
                .setAutoPromptLocation(true)
                .init();

        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();

        oneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                String message = "OneSignal UserID:\n" + userId + "\n\n";
                Log.v(TAG, "************* ONESIGNAL  ***********: " + registrationId);
                Log.v(TAG, "************* ONESIGNAL  ***********: " + userId);
                if (registrationId != null)
                    message += "Google Registration Id:\n" + registrationId;
                else
                    message += "Google Registration Id:\nCould not subscribe for push";
                // The callback runs later than onCreate, so these fields can still be null when
                // the game first asks for them.
                onesignal_pid = userId;
                onesignal_tkid = registrationId;
            }
        });

        try {
            // Logs a Base64 SHA digest of each signing certificate of the named package; if that
            // package is not installed, the NameNotFoundException branch only logs and startup
            // continues.
            PackageInfo info = getPackageManager().getPackageInfo("com.you.name", PackageManager.GET_SIGNATURES);


            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.e("hash key", hashKey);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("name not found", e1.toString());
        } catch (NoSuchAlgorithmException e1) {
            Log.e("no such an algorithm", e1.toString());
        } catch (Exception e1) {
            Log.e("exception", e1.toString());
        }
    }

    /**
     * Builds the wake lock lazily; a false call releases and discards it, so the next true call
     * creates a fresh lock.
     */
    protected void setScreenLock(boolean isLock) {
        if (baxe_wakelock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // FULL_WAKE_LOCK keeps the screen on at full brightness, and ON_AFTER_RELEASE keeps it
            // lit briefly after the release.
            baxe_wakelock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), TAG);
            baxe_wakelock.setReferenceCounted(false);
        }

        if (isLock) {
            // The lock is not reference counted: calling true twice still holds it once, so the
            // single release that false makes frees it before the lock is discarded.
            baxe_wakelock.acquire();
        } else {
            if(baxe_wakelock.isHeld())
                baxe_wakelock.release();
            // Clearing the field lets onDestroy tell whether a lock still needs releasing.
            baxe_wakelock = null;
        }
    }
    public String getUserName() {

        // Only signals native code with function 8; the caller always receives an empty string.
        nativeCallIn(8, "");

        return "";
    }


    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Arguments are red, green, blue, alpha, depth and stencil sizes: RGB565 with no alpha, a
        // 16-bit depth buffer and an 8-bit stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

    /**
     * Expects JSON such as {"functionName":4,"params":["a","b"]}; a missing key or a non-integer
     * functionName throws JSONException, which is printed, and the command is dropped. Numbers
     * with no branch do nothing, and the work runs on the caller's thread.
     */
    public static void callOut(String datas) {
        JSONObject jsonData;

        try {
            jsonData = new JSONObject(datas);
            int actionType = jsonData.getInt("functionName");
            JSONArray jsonParamArr = jsonData.getJSONArray("params");

            Log.v(TAG, "************* zooooooooooooo  ***********: " + actionType);

            if (actionType == 0) {
                baxe_instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            } else if(actionType == 1) {
                // Sends three replies in a row: 1 with the id from getDId, then 202 and 203 with
                // the push ids, which may be null if the OneSignal callback has not fired yet.
                baxe_instance.nativeCallIn(1,getDId());
                baxe_instance.nativeCallIn(202, baxe_instance.onesignal_pid);
                baxe_instance.nativeCallIn(203, baxe_instance.onesignal_tkid);
            } else if(actionType == 2){
                baxe_instance.nativeCallIn(2,getTelecomServiceProvider());
            } else if(actionType == 3) {
                String fbappid = jsonParamArr.getString(0);
                FacebookSdk.setApplicationId(fbappid);
                AppEventsLogger.activateApp(baxe_instance);
                Log.v("fbappid", fbappid);
            } else if(actionType == 4) {
                // Every param is appended to the helper's SKU list, duplicates included, and
                // repeated calls keep adding before the list is requested.
                for (int i = 0; i < jsonParamArr.length(); i++) {
                    String sku = jsonParamArr.getString(i);
                    inAppHelper.SKU_ITEM.add(sku);
                }
                inAppHelper.getListItem();
            } else if(actionType == 5) {
                String url = jsonParamArr.getString(0);
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                baxe_instance.startActivity(myIntent);
            } else if(actionType == 6) {

            } else if(actionType == 7) {
                // Stores the billing key, then reports with reply 4 that it is set.
                inAppHelper.iap_key = jsonParamArr.getString(0);
                Log.v("cocos2d-x", "=============>" + inAppHelper.iap_key);
                baxe_instance.nativeCallIn(4, "");
            } else if(actionType == 8) {
                // The index arrives as a string; a non-numeric value throws NumberFormatException,
                // which the JSONException handler does not catch.
                int idx = Integer.parseInt(jsonParamArr.getString(0));
                if (inAppHelper != null)
                    inAppHelper.buyItem(idx);

            } else if(actionType == 9) {
                // Replies on 5 with "1" when any network is connected, else "0".
                if (hasConnection(baxe_instance)) {
                    baxe_instance.nativeCallIn(5, "1");
                } else {
                    baxe_instance.nativeCallIn(5, "0");
                }
            } else if(actionType == 10) {
                if (getMemoryInfo(baxe_instance)) {
                    baxe_instance.nativeCallIn(10, "1");
                } else {
                    baxe_instance.nativeCallIn(10, "0");
                }
            } else if(actionType == 11) {
                final String release = Build.VERSION.RELEASE;
                System.out.println("ANDROID version : " + release);
                // Reply 15 carries the release string as reported, e.g. "7.1.1".
                baxe_instance.nativeCallIn(15,  release);
            } else if(actionType == 13) {
				// Params are ordered [body, address].
				baxe_instance.sendSms(jsonParamArr);
            } else if(actionType == 15) {
                jsonParamArr.getString(0);
            } else if(actionType == 16) {
                String package_name = baxe_instance.getPackageName();

                try {
                    // Reads this app's own versionName and replies 16 then 17; an exception before
                    // the replies means neither is sent.
                    PackageInfo pInfo =  baxe_instance.getPackageManager().getPackageInfo(package_name, 0);
                    String version = pInfo.versionName;

                    System.out.println("Package Name : " +  package_name);
                    System.out.println("Version : " + version);

                    baxe_instance.nativeCallIn(16,  package_name);
                    baxe_instance.nativeCallIn(17,  version);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (actionType == 105) {
                // All eight params are read before any tag is sent, so a list shorter than eight
                // throws JSONException at the first missing index and sends no tags at all.
                String deviceid = jsonParamArr.getString(0);
                String version = jsonParamArr.getString(1);
                String publisher = jsonParamArr.getString(2);
                String username = jsonParamArr.getString(3);
                String uservip = jsonParamArr.getString(4);
                String userid = jsonParamArr.getString(5);
                String usergold = jsonParamArr.getString(6);
                String gameport = jsonParamArr.getString(7);
                baxe_instance.oneSignal.sendTag("deviceid", deviceid);
                baxe_instance.oneSignal.sendTag("version", version);
                baxe_instance.oneSignal.sendTag("publisher", publisher);
                baxe_instance.oneSignal.sendTag("username", username);
                baxe_instance.oneSignal.sendTag("uservip", uservip);
                baxe_instance.oneSignal.sendTag("userid", userid);
                baxe_instance.oneSignal.sendTag("usergold", usergold);
                baxe_instance.oneSignal.sendTag("gameport", gameport);

            } else if (actionType == 108) {
                String islock = jsonParamArr.getString(0);
                // Only the exact string "1" locks the screen; any other value, "true" included,
                // releases it.
                if (islock.equals("1")) {
                    baxe_instance.setScreenLock(true);
                } else{
                    baxe_instance.setScreenLock(false);
                }
            } else if (actionType == 109) {

            } else if (actionType == 201) {
                baxe_instance.nativeCallIn(201,  getCountryByCarrier());
            } else if (actionType == 202) {
                // Each 202 call registers a new callback on the shared callbackManager; on success
                // the current access token goes back as reply 0.
                LoginManager.getInstance().registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                                String token = accessToken.getToken();

                                Log.d(TAG, "Login FB success!");

                                baxe_instance.nativeCallIn(0,  token);
                            }

                            @Override
                            public void onCancel() {
                                Log.d(TAG, "Login FB cancel!");
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                Log.d(TAG, "Login FB error!");
                                Log.e(TAG, "exception", exception);
                            }
                        });
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
                // Login tries the native app first and falls back to a web dialog, requesting
                // profile, email and friends read permissions.
                LoginManager.getInstance().logInWithReadPermissions(baxe_instance, Arrays.asList("public_profile", "email", "user_friends"));
            } else if (actionType == 203) {
                LoginManager.getInstance().logOut();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks Wi-Fi, then mobile, then the active network, and returns true at the first connected
     * one; a null NetworkInfo counts as not connected.
     */
    public static boolean hasConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }

        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return true;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }

        return false;
    }

    public static boolean getMemoryInfo(Context context) {

        RandomAccessFile reader;
        String load;
        long totRam = 0;
        boolean enoughRam = false;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();

            // Get the Number value from the string
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String value = "";
            // Keeps the last run of digits on the first line, so "MemTotal: 1048576 kB" yields
            // "1048576".
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();

            // A line with no digits leaves value empty, and parseLong then throws
            // NumberFormatException, which the IOException handler does not catch.
            totRam = Long.parseLong(value);

            // Traced: 1048576 / 1024 = 1024, which passes the strict test against 700; 716800 /
            // 1024 = 700 exactly, which fails it.
            totRam = totRam / 1024;

            System.out.println("Ram : " + totRam);
            if (totRam > 700)
                enoughRam = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return enoughRam;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The connection is unbound only when baxeService is set, because unbindService throws for
        // a connection that was never bound.
        if(baxeService != null) {
            unbindService(mServiceConn);
        }
        if (inAppHelper != null)
            inAppHelper.onDestroy();
        // setScreenLock(false) releases the lock if it is held and clears the field.
        if (baxe_wakelock != null)
            setScreenLock(false);
        super.onDestroy();
    }

    /**
     * Static so that the static callOut can reach it; onCreate assigns it.
     */
    private static InAppHelper inAppHelper;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook login results must pass through callbackManager, and inAppHelper then sees the
        // same result for its purchase flows.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (inAppHelper != null)
            inAppHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

	/**
	 * Opens the messaging app prefilled instead of sending directly: params[0] is the body and
	 * params[1] the address. A missing param is caught and nothing opens; a failed startActivity
	 * is printed.
	 */
	public void sendSms(JSONArray jsonParamArr) {
		String address = "";
		String content = "";
		try {
			address = jsonParamArr.getString(1);
			content = jsonParamArr.getString(0);
			try {
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			    smsIntent.setType("vnd.android-dir/mms-sms");
			    smsIntent.putExtra("address", address);
			    smsIntent.putExtra("sms_body", content);
			    startActivity(smsIntent);
			} catch(Exception e){
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Logs and stores the telephony device id, then overwrites it with ANDROID_ID, so both the
	 * returned value and deviceId end up as ANDROID_ID.
	 */
	public static String getDId() {

        TelephonyManager tManager = (TelephonyManager) baxe_instance.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        Log.v(TAG, "************* EMEI ID ***********" + tManager.getDeviceId());
        baxe_instance.deviceId = tManager.getDeviceId();

        String androidId = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Log.v(TAG, "************* ANDROID ID ***********" + androidId);

        baxe_instance.deviceId = androidId;
		return baxe_instance.deviceId;
	}
	private static String getTelecomServiceProvider() {

		TelephonyManager tMgr =(TelephonyManager) baxe_instance.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		String carr_id =  tMgr.getNetworkOperator();
		// Compares the network operator code exactly against three fixed values, mapping them to
		// "1", "3" and "2"; any other operator, or an empty code, gives "0".
		if (carr_id.equalsIgnoreCase("45204")) 
			return "1" ; 
		else if (carr_id.equalsIgnoreCase("45201")) 
			return "3";
		else if (carr_id.equalsIgnoreCase("45202"))
            return "2";
		return "0" ; 
	}	

    private static String getCountryByCarrier() {

        TelephonyManager tMgr =(TelephonyManager) baxe_instance.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Returns the ISO country code of the registered network as TelephonyManager reports it,
        // e.g. "us".
        return tMgr.getNetworkCountryIso();
    }

    public void sendServicePacket(String b) {
        // Relays the packet string to native code as reply 9.
        baxe_instance.nativeCallIn(9, b);
    }
}
