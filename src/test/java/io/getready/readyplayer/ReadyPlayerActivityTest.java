/*
 * Checks ReadyPlayerActivity's start-up and deep links under Robolectric. It reads Firebase's app
 * list, the Unity and UnityPlayer log tags, and GetDeepLinkLastURL.
 */
package io.getready.readyplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReadyPlayerActivityTest {

    /**
     * Needs an exact match with the whole message.
     */
    static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void startsFirebaseMixpanelAndUnity() {
        ActivityController<ReadyPlayerActivity> controller = Robolectric.buildActivity(ReadyPlayerActivity.class).setup();

        assertFalse(FirebaseApp.getApps(controller.get()).isEmpty());
        assertTrue("instance id found", logged("Unity", "true"));
        assertTrue(logged("Unity", "UnityPlayerActivity onCreate: the Unity player starts"));
        // With the Mixpanel instance handed over, a call reaches it instead of failing.
        ReadyPlayerActivity.Track("opened");
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().noneMatch(log -> log.msg.startsWith("error")));
    }

    @Test
    public void keepsTheLaunchLinkAndSendsLaterLinksAfterSetup() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("readyplayer://invite/42"));
        ActivityController<ReadyPlayerActivity> controller = Robolectric.buildActivity(ReadyPlayerActivity.class, launch).setup();

        assertEquals("readyplayer://invite/42", ReadyPlayerActivity.GetDeepLinkLastURL());
        // The launch link is only stored. Nothing is sent to Unity before SetupDeepLink.
        assertTrue(ShadowLog.getLogsForTag("UnityPlayer").isEmpty());

        ReadyPlayerActivity.SetupDeepLink("DeepLinks");
        // An intent with a blank action leaves the last URL unchanged.
        controller.newIntent(new Intent(" ", Uri.parse("readyplayer://ignored")));
        assertEquals("readyplayer://invite/42", ReadyPlayerActivity.GetDeepLinkLastURL());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("readyplayer://level/7")));

        assertEquals("readyplayer://level/7", ReadyPlayerActivity.GetDeepLinkLastURL());
        assertTrue(logged("UnityPlayer", "DeepLinks.OnDeepLink(readyplayer://level/7)"));
        // Only the later link is sent. The launch link is not sent again after SetupDeepLink.
        assertEquals(1, ShadowLog.getLogsForTag("UnityPlayer").size());
    }
}
