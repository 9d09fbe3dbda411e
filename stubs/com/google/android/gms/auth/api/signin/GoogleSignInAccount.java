// Stands in for Google Play services' GoogleSignInAccount; the sign-in service is not rebuilt here.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount
{
    private final String idToken;

    public GoogleSignInAccount(String idToken)
    {
        this.idToken = idToken;
    }

    public String getIdToken()
    {
        return idToken;
    }
}
