/*
 * Routes only LoginManager.REQUEST_CODE results to the registered callback: OK with a token sets
 * the current AccessToken, cancel calls onCancel, and anything else calls onError.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

/**
 * Stand-in for the Facebook SDK's callback manager: it answers the login screen's result, and
 * only that request code, to the callback that LoginManager registered.
 */
public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private FacebookCallback<LoginResult> callback;

    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || callback == null)
            return false;
        String token = data == null ? null : data.getStringExtra(LoginManager.EXTRA_TOKEN);
        if (resultCode == Activity.RESULT_OK && token != null) {
            AccessToken.setCurrentAccessToken(new AccessToken(token));
            callback.onSuccess(new LoginResult());
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException("login failed, result " + resultCode));
        }
        return true;
    }
}
