package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

/**
 * Stand-in for Google Play services' sign-in hub: the account chooser. It answers with the
 * account of the stand-in's setting, or cancels when the device has none.
 */
public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent answer = GoogleSignInApi.chooseAccount();
        setResult(answer == null ? RESULT_CANCELED : RESULT_OK, answer);
        finish();
    }
}
