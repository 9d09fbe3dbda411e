// Stands in for Google Play services' GoogleSignInOptions; the sign-in service is not rebuilt here.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions
{
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null);

    public final boolean email;
    public final String idTokenClientId;

    private GoogleSignInOptions(boolean email, String idTokenClientId)
    {
        this.email = email;
        this.idTokenClientId = idTokenClientId;
    }

    public static final class Builder
    {
        private boolean email;
        private String idTokenClientId;

        public Builder(GoogleSignInOptions options)
        {
            email = options.email;
            idTokenClientId = options.idTokenClientId;
        }

        public Builder requestEmail()
        {
            email = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId)
        {
            idTokenClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions(email, idTokenClientId);
        }
    }
}
