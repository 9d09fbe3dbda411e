// Stands in for Google Play services' Auth entry points; the sign-in service is not rebuilt here.
// The sign-in screen is the device's: it answers with the extras STATUS_CODE and ID_TOKEN.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class Auth
{
    public static final String GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";
    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ID_TOKEN_CLIENT_ID = "idTokenClientId";
    public static final String STATUS_CODE = "statusCode";
    public static final String ID_TOKEN = "idToken";
    /** Google's code for a sign-in that the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi
    {
        public Intent getSignInIntent(GoogleApiClient client)
        {
            GoogleSignInOptions options = (GoogleSignInOptions) client.apis.get(GOOGLE_SIGN_IN_API);
            return new Intent(SIGN_IN_ACTION).putExtra(EXTRA_ID_TOKEN_CLIENT_ID, options.idTokenClientId);
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data)
        {
            if (data == null) {
                return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
            }
            Status status = new Status(data.getIntExtra(STATUS_CODE, SIGN_IN_CANCELLED));
            String idToken = data.getStringExtra(ID_TOKEN);
            return new GoogleSignInResult(status.isSuccess() ? new GoogleSignInAccount(idToken) : null, status);
        }
    }
}
