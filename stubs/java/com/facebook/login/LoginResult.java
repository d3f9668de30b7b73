package com.facebook.login;

/** Stand-in for the Facebook SDK's login result; the token is the current AccessToken. */
public class LoginResult {
}
