/*
 * Wraps a Mixpanel instance for calls from Unity: identity, profile properties, events, super
 * properties, flushing, in-app notifications and experiments. SetMixpanel must run before any
 * other call, and SetActivity before CheckMessages; otherwise the null field throws and the
 * surrounding catch logs it. Every method catches any Exception and only logs its message at debug
 * level, so failures never reach the caller and nothing is returned.
 */
package io.getready.readyplayer;

import android.app.Activity;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;

import org.json.JSONObject;

public class ReadyInAppMessages {
    /**
     * Stored and logged by Setup but not read by any other method here.
     */
    private String objectName;
    private MixpanelAPI mixpanel;
    private Activity activity;

    public void SetMixpanel (MixpanelAPI mixpanel)
    {
        this.mixpanel = mixpanel;
    }

    public void SetActivity(Activity activity)
    {
        this.activity = activity;
    }

    public void Setup(final String objectName)
    {
        this.objectName = objectName;
        Log.i("Unity", "Setup ReadyInAppMessages, objectName: " + objectName);
    }

    /**
     * Links the given id to the user; null is passed as the original, which lets Mixpanel use its
     * current distinct id.
     */
    public void Alias( final String id )
    {
        try
        {
            mixpanel.alias(id, null);
        } catch (Exception ex)
        {
            Log.d("Unity", "error, " + ex.getMessage());
        }
    }

    /**
     * Sets both the event identity and the People profile identity to the same id, so later events
     * and profile updates attach to one user.
     */
    public void Identify( final String id )
    {
        try
        {
            mixpanel.identify(id);
            mixpanel.getPeople().identify(id);
        } catch (Exception ex)
        {
            Log.d("Unity", "error, " + ex.getMessage());
        }
    }

    /**
     * Overwrites the profile property; SetOnce below writes it only when the profile has no value
     * for it yet.
     */
    public void Set( final String property, final Object value)
    {
        try
        {
            mixpanel.getPeople().set(property, value);
        } catch (Exception ex)
        {
            Log.d("Unity", "error, " + ex.getMessage());
        }
    }

    public void SetOnce( final String property, final Object value)
    {
        try
        {
            mixpanel.getPeople().setOnce(property, value);
        } catch (Exception ex)
        {
            Log.d("Unity", "error, " + ex.getMessage());
        }
    }

    public void Track( final String eventName )
    {
        try
        {
            mixpanel.track(eventName);
        } catch (Exception ex)
        {
            Log.d("Unity", "error, " + ex.getMessage());
        }
    }

    /**
     * Each overload builds a one-key JSONObject and registers it as a super property, which is
     * added to every later tracked event; a null key, or a NaN or infinite double or float, makes
     * put throw and is only logged.
     */
    public void Register( final String key, final String value)
    {
        try
        {
            final JSONObject properties = new JSONObject();
            properties.put(key, value);
            mixpanel.registerSuperProperties(properties);
        }
        catch (Exception ex)
        {
            Log.d("Unity", "error, " + ex.getMessage());
        }
    }
    public void Register( final String key, final int value)
    {
        try
        {
            final JSONObject properties = new JSONObject();
            properties.put(key, value);
            mixpanel.registerSuperProperties(properties);
        }
        catch (Exception ex)
        {
            Log.d("Unity", "error, " + ex.getMessage());
        }
    }
    public void Register( final String key, final double value)
    {
        try
        {
            final JSONObject properties = new JSONObject();
            properties.put(key, value);
            mixpanel.registerSuperProperties(properties);
        }
        catch (Exception ex)
        {
            Log.d("Unity", "error, " + ex.getMessage());
        }
    }
    /**
     * JSONObject.put widens the float to double, so 0.1f is stored as 0.10000000149011612.
     */
    public void Register( final String key, final float value)
    {
        try
        {
            final JSONObject properties = new JSONObject();
            properties.put(key, value);
            mixpanel.registerSuperProperties(properties);
        }
        catch (Exception ex)
        {
            Log.d("Unity", "error, " + ex.getMessage());
        }
    }
    public void Register( final String key, final boolean value)
    {
        try
        {
            final JSONObject properties = new JSONObject();
            properties.put(key, value);
            mixpanel.registerSuperProperties(properties);
        }
        catch (Exception ex)
        {
            Log.d("Unity", "error, " + ex.getMessage());
        }
    }

    public void TrackMap( final String eventName, final HashMap<String, Object> properties )
    {
        try
        {
            mixpanel.trackMap(eventName, properties);
        } catch (Exception ex)
        {
            Log.d("Unity", "error, " + ex.getMessage());
        }
    }

    /**
     * Adds value to the numeric profile property; a negative value decreases it.
     */
    public void Increment ( final String key, final double value )
    {
        try
        {
            mixpanel.getPeople().increment(key, value);
        } catch (Exception ex)
        {
            Log.d("Unity", "error, " + ex.getMessage());
        }
    }

    /**
     * Flushes the instance passed in, not the stored field, so it works even if SetMixpanel was
     * never called.
     */
    public void Close(MixpanelAPI mixpanelAPI)
    {
        try
        {
            mixpanelAPI.flush();
        } catch (Exception ex)
        {
            Log.d("Unity", "error, " + ex.getMessage());
        }
    }

    public void Flush()
    {
        try
        {
            mixpanel.flush();
        } catch (Exception ex)
        {
            Log.d("Unity", "error, " + ex.getMessage());
        }
    }

    /**
     * Shows a pending in-app notification over the activity stored by SetActivity.
     */
    public void CheckMessages()
    {
        try { mixpanel.getPeople().showNotificationIfAvailable(activity); }
        catch (Exception ex)
        {
            Log.d("Unity", "error, " + ex.getMessage());
        }
    }

    public void CheckABExperiments()
    {
        try { mixpanel.getPeople().joinExperimentIfAvailable(); }
        catch (Exception ex)
        {
            Log.d("Unity", "error, " + ex.getMessage());
        }
    }
}
