// Stands in for Unity's UnityPlayerActivity, the engine's activity; the engine is not rebuilt here.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        Log.i("Unity", "UnityPlayerActivity onCreate: the Unity player starts");
    }
}
