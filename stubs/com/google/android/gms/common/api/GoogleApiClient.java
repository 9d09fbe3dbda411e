// Stands in for Google Play services' GoogleApiClient; the sign-in service is not rebuilt here.
// connect() always succeeds and tells the callbacks on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Each added API with its options. */
    public final Map<Object, Object> apis = new HashMap<>();
    private final ConnectionCallbacks callbacks;

    private GoogleApiClient(ConnectionCallbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    public void connect()
    {
        new Handler(Looper.getMainLooper()).post(() -> callbacks.onConnected(null));
    }

    public void disconnect()
    {
        // Only logs; Play services' disconnect closes the connection.
        Log.d("GoogleApiClient", "disconnected");
    }

    public ConnectionResult getConnectionResult(Object api)
    {
        return apis.containsKey(api) ? ConnectionResult.RESULT_SUCCESS : new ConnectionResult(ConnectionResult.API_UNAVAILABLE);
    }

    public static final class Builder
    {
        private final GoogleApiClient client;

        /**
         * The context and failure listener are ignored, unlike Play services, whose builder
         * registers the listener for connection failures.
         */
        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener listener)
        {
            client = new GoogleApiClient(callbacks);
        }

        public Builder addApi(Object api, Object options)
        {
            client.apis.put(api, options);
            return this;
        }

        public GoogleApiClient build()
        {
            return client;
        }
    }
}
