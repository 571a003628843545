package com.google.android.gms.auth.api.signin;

/**
 * Setting of the Google sign-in stand-in: the Google account on this device, which the sign-in
 * hub offers. The start command and the tests set it; without one, sign-in fails as the real one
 * does when the user picks no account. revokeAccess() marks the app as no longer authorised.
 */
public final class StandInAccount {
    static String email = null;
    static String displayName = null;
    static boolean revoked = false;

    private StandInAccount() {
    }

    public static synchronized void set(String accountEmail, String accountName) {
        email = accountEmail;
        displayName = accountName;
        revoked = false;
    }

    public static synchronized void clear() {
        set(null, null);
    }

    public static synchronized boolean isRevoked() {
        return revoked;
    }

    static synchronized GoogleSignInAccount current() {
        return email == null ? null : new GoogleSignInAccount(email, displayName, null);
    }
}
