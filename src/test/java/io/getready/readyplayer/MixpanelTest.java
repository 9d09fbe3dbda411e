/*
 * Drives Mixpanel through ReadyPlayerActivity's static calls and checks what a local
 * MixpanelServer receives. Each record has an endpoint and a data object, and received waits for
 * the first one that matches. One server serves the whole class. Before each test its settings go
 * back into the package metadata and its offer is reset. Each test builds the activity itself
 * through start, so it can set an offer first.
 */
package io.getready.readyplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.MixpanelServer;

@RunWith(RobolectricTestRunner.class)
public class MixpanelTest {
    /**
     * Shared by every test in the class.
     */
    private static MixpanelServer server;
    private ActivityController<ReadyPlayerActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MixpanelServer();
    }

    /** Points Mixpanel at the stand-in server, as its settings are read when the activity is built. */
    @Before
    public void pointMixpanelAtTheServer() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("io.getready.readyplayer").applicationInfo.metaData = server.settings();
        // An empty offer holds no notifications or variants. Tests that want them overwrite it
        // before calling start.
        server.offer = "{}";
    }

    private void start() {
        controller = Robolectric.buildActivity(ReadyPlayerActivity.class).setup();
    }

    /** The data of the first record on the endpoint that is wanted, waiting for it to come. */
    private static JSONObject received(String endpoint, Predicate<JSONObject> wanted) throws Exception {
        Predicate<JSONObject> match = record -> record.optString("endpoint").equals(endpoint)
                && wanted.test(record.optJSONObject("data"));
        // await blocks until some record matches. The first match is then taken from the list it
        // returns.
        JSONObject record = server.await(all -> all.stream().anyMatch(match)).stream().filter(match).findFirst().orElse(null);
        assertNotNull("nothing wanted came to " + endpoint, record);
        return record.getJSONObject("data");
    }

    private static JSONObject event(String name) throws Exception {
        // track records carry the event name and its properties inside data.
        return received("track", data -> data.optString("event").equals(name)).getJSONObject("properties");
    }

    @Test
    public void eventsCarryTheirPropertiesAndTypedSuperProperties() throws Exception {
        start();
        ReadyPlayerActivity.Track("level_start");
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("item", "sword");
        // Sent as an int and expected back as an int.
        properties.put("price", 5);
        ReadyPlayerActivity.TrackMap("purchase", properties);
        ReadyPlayerActivity.Register("tier", "gold");
        ReadyPlayerActivity.Register("level", 5);
        ReadyPlayerActivity.Register("vip", true);
        ReadyPlayerActivity.Track("level_end");
        ReadyPlayerActivity.Flush();

        assertNotNull(event("level_start"));
        JSONObject purchase = event("purchase");
        assertEquals("sword", purchase.get("item"));
        assertEquals(5, purchase.get("price"));
        JSONObject levelEnd = event("level_end");
        // tier, level and vip were registered after purchase and only show up on level_end, each
        // keeping its own type.
        assertEquals("gold", levelEnd.get("tier"));
        assertEquals(5, levelEnd.get("level"));
        assertEquals(true, levelEnd.get("vip"));
    }

    @Test
    public void profileUpdatesReachTheIdentifiedUser() throws Exception {
        start();
        ReadyPlayerActivity.Identify("user-1");
        ReadyPlayerActivity.Set("name", "Ann");
        ReadyPlayerActivity.SetOnce("first_level", 1);
        ReadyPlayerActivity.Increment("coins", 5);
        ReadyPlayerActivity.Alias("ann@example.com");
        ReadyPlayerActivity.Flush();

        assertEquals("Ann", update("$set").get("name"));
        assertEquals(1, update("$set_once").get("first_level"));
        // Compared as a double, so the numeric form of the $add value doesn't matter.
        assertEquals(5.0, update("$add").getDouble("coins"), 0);
        assertEquals("ann@example.com", event("$create_alias").get("alias"));
    }

    private static JSONObject update(String operation) throws Exception {
        // engage records are filtered by distinct id user-1 and by the operation key, such as
        // $set.
        return received("engage", data -> data.optString("$distinct_id").equals("user-1") && data.has(operation))
                .getJSONObject(operation);
    }

    @Test
    public void checkMessagesShowsTheOfferedMessageOnTheActivity() throws Exception {
        server.offer = "{\"notifications\":[{\"id\":1,\"message_id\":2,\"type\":\"mini\",\"body\":\"Double coins today\","
                + "\"bg_color\":-16777216,\"body_color\":-1,\"image_url\":\"coins.png\",\"image_tint_color\":-1,"
                + "\"border_color\":-1,\"extras\":{}}]}";
        start();
        long end = System.currentTimeMillis() + 10000;
        // Calls CheckMessages again each round until a fragment appears, for at most ten seconds.
        // Each round also moves the main looper's clock one second ahead.
        while (controller.get().getFragmentManager().getFragments().isEmpty() && System.currentTimeMillis() < end) {
            ReadyPlayerActivity.CheckMessages();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertEquals("InAppFragment", controller.get().getFragmentManager().getFragments().get(0).getClass().getSimpleName());
    }

    @Test
    public void checkABExperimentsJoinsTheOfferedExperiment() throws Exception {
        server.offer = "{\"variants\":[{\"id\":1,\"experiment_id\":2,\"actions\":[],"
                + "\"tweaks\":[{\"name\":\"store_version\",\"type\":\"number\",\"encoding\":\"l\",\"value\":3}]}]}";
        start();
        // Waits for the decide request, then lets its answer settle. That way, the 0 below shows
        // the tweak is not applied before CheckABExperiments.
        server.await(all -> all.stream().anyMatch(record -> record.optString("endpoint").equals("decide")));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ReadyPlayerActivity.StoreVersion());

        ReadyPlayerActivity.CheckABExperiments();
        long end = System.currentTimeMillis() + 10000;
        while (ReadyPlayerActivity.StoreVersion() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Only store_version is offered, with value 3, so the other versions stay 0.
        assertEquals(3, ReadyPlayerActivity.StoreVersion());
        assertEquals(0, ReadyPlayerActivity.LobbyVersion());
        assertEquals(0, ReadyPlayerActivity.MissionsVersion());
    }

    @Test
    public void onDestroyFlushesAndCallsWithoutMixpanelAreOnlyLogged() throws Exception {
        start();
        ReadyPlayerActivity.Track("closing");
        controller.pause().stop().destroy();
        // No Flush was called, so the record arrives because of the destroy.
        assertNotNull(event("closing"));

        // This instance has no Mixpanel handed to it, so Track only logs an error under the Unity
        // tag.
        new ReadyInAppMessages().Track("lost");
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(log -> log.msg.startsWith("error")));
    }
}
