package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' GoogleSignInOptions.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null);
    private final boolean requestEmail;
    private final String idTokenClientId;

    GoogleSignInOptions(boolean requestEmail, String idTokenClientId) {
        this.requestEmail = requestEmail;
        this.idTokenClientId = idTokenClientId;
    }

    public static final class Builder {
        private boolean requestEmail;
        private String idTokenClientId;

        public Builder(GoogleSignInOptions options) {
            requestEmail = options.requestEmail;
            idTokenClientId = options.idTokenClientId;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        /**
         * Only records the client id: no ID token is ever issued, and GoogleSignInAccount has no
         * token getter.
         */
        public Builder requestIdToken(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail, idTokenClientId);
        }
    }
}
