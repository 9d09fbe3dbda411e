// Stands in for Mixpanel's server, which can't be had: a loopback HTTP server that takes what the
// Mixpanel library sends to its track, engage and groups endpoints, decodes it, keeps it and prints
// it, and answers decide with the in-app messages and experiments of its offer (none unless given).
// Any other path is the placeholder image of a message that names one.
package standin;

import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class MixpanelServer
{
    private final HttpServer server;
    private final List<JSONObject> received = new ArrayList<>();
    /** decide's answer: {"notifications":[...],"variants":[...]}, either part may be left out. */
    public volatile String offer = "{}";

    public MixpanelServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The application meta-data that points Mixpanel here, with the editor, the automatic showing
     * of messages and joining of experiments off, so that only the plug-in's calls do that.
     */
    public Bundle settings()
    {
        Bundle metaData = new Bundle();
        String prefix = "com.mixpanel.android.MPConfig.";
        metaData.putString(prefix + "EventsEndpoint", url() + "/track?ip=1");
        metaData.putString(prefix + "PeopleEndpoint", url() + "/engage");
        metaData.putString(prefix + "GroupsEndpoint", url() + "/groups");
        metaData.putString(prefix + "DecideEndpoint", url() + "/decide");
        metaData.putString(prefix + "EditorUrl", "ws://127.0.0.1:1/");
        metaData.putBoolean(prefix + "AutoShowMixpanelUpdates", false);
        metaData.putBoolean(prefix + "DisableEmulatorBindingUI", true);
        metaData.putBoolean(prefix + "DisableGestureBindingUI", true);
        return metaData;
    }

    /**
     * Waits up to ten seconds for what has come to satisfy done, and gives it: one record
     * {"endpoint": "track", "engage", "groups" or "decide", "data": ...} per event, update or fetch.
     */
    public List<JSONObject> await(Predicate<List<JSONObject>> done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        synchronized (received) {
            while (!done.test(received) && System.currentTimeMillis() < end) {
                received.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(received);
        }
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try {
            String path = exchange.getRequestURI().getPath();
            String endpoint = path.substring(1);
            byte[] answer;
            if (path.equals("/decide")) {
                JSONObject decide = new JSONObject(offer);
                for (String part : new String[]{"notifications", "variants", "event_bindings"}) {
                    if (!decide.has(part)) {
                        decide.put(part, new JSONArray());
                    }
                }
                JSONArray notifications = decide.getJSONArray("notifications");
                for (int i = 0; i < notifications.length(); i++) {
                    if (notifications.getJSONObject(i).has("image_url")) {
                        notifications.getJSONObject(i).put("image_url", url() + "/placeholder.png");
                    }
                }
                keep(endpoint, new JSONObject().put("query", exchange.getRequestURI().getQuery()));
                answer = decide.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/track") || path.equals("/engage") || path.equals("/groups")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String field : body.split("&")) {
                    if (field.startsWith("data=")) {
                        String data = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
                        JSONArray batch = new JSONArray(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
                        for (int i = 0; i < batch.length(); i++) {
                            keep(endpoint, batch.getJSONObject(i));
                        }
                    }
                }
                answer = "1".getBytes(StandardCharsets.UTF_8);
            } else {
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                Graphics graphics = image.createGraphics();
                graphics.setColor(Color.ORANGE);
                graphics.fillRect(0, 0, 64, 64);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                answer = png.toByteArray();
            }
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } catch (Exception ex) {
            System.out.println("Mixpanel server stand-in: " + ex);
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    private void keep(String endpoint, JSONObject data) throws Exception
    {
        System.out.println("Mixpanel server stand-in got /" + endpoint + ": " + data);
        synchronized (received) {
            received.add(new JSONObject().put("endpoint", endpoint).put("data", data));
            received.notifyAll();
        }
    }
}
