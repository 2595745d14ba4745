package com.google.android.gms.auth;

import android.content.Context;

/**
 * Stand-in for Play services' GoogleAuthUtil (play-services-auth is not used): the members that
 * google-api-client-android's GoogleAccountCredential calls. Every account signed in through
 * the stand-in GoogleSignIn gets a fixed local token, which the stand-in server accepts.
 */
public final class GoogleAuthUtil {
    public static final String LOCAL_TOKEN = "local-token";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws java.io.IOException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty())
            throw new GoogleAuthException("No account");
        return LOCAL_TOKEN;
    }

    public static void clearToken(Context context, String token) {
    }
}
