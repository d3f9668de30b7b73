package com.facebook.login;

/** Stand-in for the Facebook SDK's login behaviours. */
public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
