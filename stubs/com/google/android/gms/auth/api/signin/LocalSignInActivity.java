package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Stand-in for Play services' sign-in screen (see GoogleSignIn): returns the local account.
 */
public class LocalSignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, resultFor(this));
        finish();
    }

    /**
     * The result the sign-in screen gives: the local account.
     */
    @SuppressWarnings("deprecation")
    public static Intent resultFor(android.content.Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("prefLocalAccount", GoogleSignIn.LOCAL_ACCOUNT);
        return new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, name);
    }
}
