/*
 * Keeps the last deep-link action and URL, and forwards each URL by name to a Unity object once a
 * target object has been set.
 */
package io.getready.readyplayer;

import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class ReadyDeepLink {
    private String objectName;
    /**
     * Until Setup runs, links are only recorded and not sent to Unity.
     */
    private boolean setup = false;

    public String LastAction;
    public String LastURL;

    public void Setup(final String objectName)
    {
        this.objectName = objectName;
        this.setup = true;
        Log.i("Unity", "Setup, objectName: " + objectName);
    }

    protected void OnDeepLink(String action, Uri data) {
        LastAction = action;
        LastURL = data.toString();

        if (this.setup) {
            Log.i("Unity", "OnDeepLink, url: " + this.LastURL);
            UnityPlayer.UnitySendMessage(this.objectName, "OnDeepLink", this.LastURL);
        }
    }
}
