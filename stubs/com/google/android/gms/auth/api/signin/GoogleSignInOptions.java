// Stands in for Google Play services' GoogleSignInOptions; the sign-in service is not rebuilt here.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions
{
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);

    public final String idTokenClientId;

    private GoogleSignInOptions(String idTokenClientId)
    {
        this.idTokenClientId = idTokenClientId;
    }

    public static final class Builder
    {
        private String idTokenClientId;

        public Builder(GoogleSignInOptions options)
        {
            idTokenClientId = options.idTokenClientId;
        }

        /** The stand-in's account carries no e-mail address. */
        public Builder requestEmail()
        {
            return this;
        }

        public Builder requestIdToken(String serverClientId)
        {
            idTokenClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions(idTokenClientId);
        }
    }
}
