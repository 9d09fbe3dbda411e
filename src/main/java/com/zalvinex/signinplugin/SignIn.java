/*
 * Bridges a Unity game to Google Sign-In through a headless Android fragment that keeps its state
 * in static fields. Init must run before SignIn: it attaches one shared fragment to the activity,
 * builds a GoogleApiClient asking for email and an ID token for the given web client id, and
 * starts connecting. SignIn launches the sign-in intent from the fragment. The result returns
 * through onActivityResult to handleSignInResult, which passes the ID token to the Unity object's
 * "GoogleSignIn" method. Connection and lifecycle events go to that object's "DebugUnity" method
 * and to logcat.
 */
package com.zalvinex.signinplugin;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class SignIn extends Fragment implements
  GoogleApiClient.ConnectionCallbacks,
  GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Set once by Init and read by every static entry point and callback.
     */
    public static SignIn instance;
    public static final String TAG = "SignIn";
    private static Context mContext;
    private static Activity mActivity;
    private static GoogleApiClient mGoogleApiClient;
    /**
     * Lets onActivityResult match the result of the launched sign-in intent; other request codes
     * are ignored.
     */
    private static final int RC_SIGN_IN = 9001;
    private String gameObjectName;

    public static void Init(Context context,Activity activity,String gameObjectName, String tokenWebAppAuth) throws IOException, GoogleAuthException
    {
        // Only the first call builds the fragment and client, so the context, activity and token
        // passed on later calls are ignored.
        if (instance == null) {
            instance = new SignIn();
            mContext = context;
            mActivity = activity;
            // The fragment must be attached so that results of its startActivityForResult come
            // back to its onActivityResult.
            mActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
              .requestEmail()
              .requestIdToken(tokenWebAppAuth)
              .build();
                // This instance serves as both the connection callbacks and the failure listener.
                mGoogleApiClient = new GoogleApiClient.Builder(mActivity,instance,instance)
                  .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                  .build();

            mGoogleApiClient.connect();

        }
        Log.d("Unity","Init");

        // This sits outside the if, so every Init call can change which Unity object receives
        // messages without rebuilding the client.
        instance.gameObjectName = gameObjectName;
    }

    /**
     * Dereferences instance, so Init must have run first.
     */
    public static void SignIn() throws IOException, GoogleAuthException
    {
        UnityPlayer.UnitySendMessage(instance.gameObjectName,"DebugUnity", "SignIn");
        instance.StartActivity();
    }

         private void StartActivity()  throws IOException, GoogleAuthException
         {
             Log.d("Unity","StartActivity");
             UnityPlayer.UnitySendMessage(instance.gameObjectName,"DebugUnity", "StartActivity");
              Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
              // Started from the fragment rather than the activity so that the result is routed to
              // this class.
              startActivityForResult(signInIntent, RC_SIGN_IN);
         }


    private void handleSignInResult(GoogleSignInResult result) {
        Log.d("Unity","STATUS MESSAGE:"+result.getStatus().getStatusMessage());
      // Unity receives the numeric status code, while the log gets the status message.
      UnityPlayer.UnitySendMessage(instance.gameObjectName,"DebugUnity", "STATUS MESSAGE:"+result.getStatus().getStatusCode());

      // On failure nothing is sent to "GoogleSignIn"; only the status report above reaches Unity.
      if (result.isSuccess()) {
          GoogleSignInAccount acct = result.getSignInAccount();




          Log.d("Unity","ID token received");
         UnityPlayer.UnitySendMessage(instance.gameObjectName,"GoogleSignIn", acct.getIdToken());
      }
    }


         @Override
         public void onStop()
         {
             UnityPlayer.UnitySendMessage(instance.gameObjectName,"DebugUnity", "onStop");
             // Guards the case where the client was never built.
             if(mGoogleApiClient != null)
             {
                mGoogleApiClient.disconnect();
             }
             super.onStop();
         }

         @Override
         public void onConnected(@Nullable Bundle bundle) {
             // Reports whether the sign-in API connected on this client.
             UnityPlayer.UnitySendMessage(instance.gameObjectName,"DebugUnity", mGoogleApiClient.getConnectionResult(Auth.GOOGLE_SIGN_IN_API).isSuccess() ? "Success" : "Fail");
             Log.d("Unity",mGoogleApiClient.getConnectionResult(Auth.GOOGLE_SIGN_IN_API).isSuccess() ? "Success" : "Fail");
         }

      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent data)
      {
          super.onActivityResult(requestCode, resultCode, data);
          // The raw result code is reported before it is filtered by request code.
          UnityPlayer.UnitySendMessage(instance.gameObjectName,"DebugUnity", resultCode+"");
          if (requestCode == RC_SIGN_IN)
          {
              GoogleSignInResult result =  Auth.GoogleSignInApi.getSignInResultFromIntent(data);
              handleSignInResult(result);
          }
      }

    @Override
    public void onConnectionSuspended(int i) {
        UnityPlayer.UnitySendMessage(instance.gameObjectName,"DebugUnity", "Connection suspended");
        Log.d("Unity","Connection suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        UnityPlayer.UnitySendMessage(instance.gameObjectName,"DebugUnity", "Connection failed");
        Log.d("Unity","Connection failed");
    }
}
