package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' GoogleSignInApi, answering from StandInAccount.
 */
public class GoogleSignInApi {
    static final String EXTRA_EMAIL = "googleSignInEmail";
    static final String EXTRA_NAME = "googleSignInDisplayName";
    private static final int SIGN_IN_CANCELLED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInHubActivity.class);
    }

    /**
     * The chooser's answer: the device account, or null when there is none.
     */
    public static Intent chooseAccount() {
        GoogleSignInAccount account = StandInAccount.current();
        if (account == null) {
            return null;
        }
        return new Intent().putExtra(EXTRA_EMAIL, account.getEmail()).putExtra(EXTRA_NAME, account.getDisplayName());
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_EMAIL) == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "Sign in cancelled"));
        }
        synchronized (StandInAccount.class) {
            StandInAccount.revoked = false;
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_NAME), null);
        return new GoogleSignInResult(account, new Status(Status.SUCCESS, null));
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        // Answers at once from the device account, with no server round trip; revoked or no
        // account gives SIGN_IN_REQUIRED.
        GoogleSignInAccount account = StandInAccount.isRevoked() ? null : StandInAccount.current();
        Status status = account == null ? new Status(Status.SIGN_IN_REQUIRED, "Sign in required") : new Status(Status.SUCCESS, null);
        return new OptionalPendingResult<>(new GoogleSignInResult(account, status));
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        synchronized (StandInAccount.class) {
            // Only sets the flag that silentSignIn reads and a successful
            // getSignInResultFromIntent clears, where the library revokes access on the server.
            StandInAccount.revoked = true;
        }
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }
}
