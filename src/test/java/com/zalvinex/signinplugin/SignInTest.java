/*
 * Checks the SignIn plugin on ReadyPlayerActivity under Robolectric. Setup runs Init twice on a
 * fresh activity. Each test opens the sign-in screen through signInAnswered, answers it as the
 * device would, and reads what reached Unity from the UnityPlayer log.
 */
package com.zalvinex.signinplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;

import io.getready.readyplayer.ReadyPlayerActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private ActivityController<ReadyPlayerActivity> controller;
    private Activity activity;

    @Before
    public void initTwice() throws Exception {
        // SignIn.instance is static. Clearing it lets this test's Init start with no instance.
        SignIn.instance = null;
        controller = Robolectric.buildActivity(ReadyPlayerActivity.class).setup();
        activity = controller.get();
        SignIn.Init(activity, activity, "First", "web-client-id");
        // The assertions below expect messages addressed to Auth, the second call's object name,
        // while the screen carries web-client-id, the first call's client id.
        SignIn.Init(activity, activity, "Auth", "ignored-client-id");
        // Runs the connection work Init posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Opens the sign-in screen as Unity does and gives its answer. */
    private void signInAnswered(Intent answer) throws Exception {
        SignIn.SignIn();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, screen.requestCode);
        assertEquals("web-client-id", screen.intent.getStringExtra(Auth.EXTRA_ID_TOKEN_CLIENT_ID));
        // A null answer goes back as RESULT_CANCELED with no data, which Auth turns into status
        // 12501.
        shadowOf(activity).receiveResult(screen.intent, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
    }

    @Test
    public void initConnectsAndASuccessfulSignInSendsTheIdToken() throws Exception {
        // Init registers the instance as a fragment under SignIn.TAG.
        assertSame(SignIn.instance, activity.getFragmentManager().findFragmentByTag(SignIn.TAG));
        assertEquals("Auth.DebugUnity(Success)", unityMessages().get(0));

        signInAnswered(new Intent().putExtra(Auth.STATUS_CODE, 0).putExtra(Auth.ID_TOKEN, "id-token-1"));

        assertTrue(unityMessages().contains("Auth.DebugUnity(STATUS MESSAGE:0)"));
        assertTrue(unityMessages().contains("Auth.GoogleSignIn(id-token-1)"));
    }

    @Test
    public void aFailedSignInSendsOnlyItsStatusCodeAndOnStopDisconnects() throws Exception {
        signInAnswered(new Intent().putExtra(Auth.STATUS_CODE, 12500));
        signInAnswered(null);

        assertTrue(unityMessages().contains("Auth.DebugUnity(STATUS MESSAGE:12500)"));
        // 12501 comes from the null answer, not from an extra.
        assertTrue(unityMessages().contains("Auth.DebugUnity(STATUS MESSAGE:12501)"));
        assertFalse(unityMessages().stream().anyMatch(message -> message.startsWith("Auth.GoogleSignIn")));

        controller.pause().stop();
        assertTrue(unityMessages().contains("Auth.DebugUnity(onStop)"));
        // onStop leaves at least one entry under the GoogleApiClient tag.
        assertFalse(ShadowLog.getLogsForTag("GoogleApiClient").isEmpty());
    }
}
