/*
 * Replays a script file line by line inside one Robolectric test and plays the device around
 * ReadyPlayerActivity. Setup lines change what the device holds or will answer. Any other command
 * builds the activity on first use, then call and convert pick a static method of
 * ReadyPlayerActivity or SignIn by reflection and run it. After every line, playTheDevice runs
 * posted work, answers a new permission request or sign-in screen with the stored answers, and
 * prints the Unity messages logged since the line before. Output is marked "> " for the echoed
 * line, "= " for a return value, "device:" for an answer given and "Unity received:" for a
 * message.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.android.gms.auth.api.Auth;
import com.zalvinex.signinplugin.SignIn;

import io.getready.readyplayer.ReadyPlayerActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import standin.ContactsProvider;
import standin.MixpanelServer;

/**
 * The start: plays the Unity player's part, and the device's, under Robolectric. Each line of the
 * input file (-Dinput) is one of:
 *   link URL                    a link: the launch link before the game starts, else a new one
 *   sim COUNTRY                 the SIM's country
 *   contact NAME NUMBER...      an address book entry
 *   permission grant|deny       the answer to the permission prompt
 *   offer JSON                  what Mixpanel's decide offers (notifications, variants)
 *   signin token ID_TOKEN | signin fail CODE | signin cancel   the sign-in screen's answer
 *   destroy                     the activity is destroyed
 *   [SignIn.]Method ARGS...     a script call to ReadyPlayerActivity or SignIn: 5 is an int, 5.0 a
 *                               double, 5f a float, true a boolean, {...} a map, "a b" or a word a
 *                               string; the activity goes where a Context or an Activity is taken
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Tried at each position in this order. A brace span runs greedily from the first { to the
     * last } on the line, so a line carries at most one map. A quoted string stays one word with
     * its quotes, and anything else splits on whitespace. E.g. TrackMap buy {"a": 1} "x y" gives
     * TrackMap, buy, {"a": 1} and "x y".
     */
    private static final Pattern ARGUMENT = Pattern.compile("\\{.*\\}|\"[^\"]*\"|\\S+");
    private final MixpanelServer server;
    /**
     * Null until the first script call, so the setup lines before it shape the device the activity
     * starts on.
     */
    private ActivityController<ReadyPlayerActivity> controller;
    private Intent launch = new Intent(Intent.ACTION_MAIN);
    /**
     * Any answer other than grant, this default included, denies.
     */
    private String permissionAnswer = "deny";
    private Intent signInAnswer;
    private int unityMessagesShown;
    /**
     * The last request answered, compared by identity so that one request is answered only once.
     */
    private ShadowActivity.PermissionsRequest permissionAsked;

    public Start() throws Exception {
        server = new MixpanelServer();
    }

    @Test
    public void run() throws Exception {
        // Must be in place before any line builds the activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("io.getready.readyplayer").applicationInfo.metaData = server.settings();
        // Registered under the contacts authority, so the activity's ContactsContract query
        // reaches this provider.
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
            List<String> words = new ArrayList<>();
            Matcher matcher = ARGUMENT.matcher(line.trim());
            while (matcher.find()) {
                words.add(matcher.group());
            }
            // Blank lines and lines whose first word starts with # get no echo and no device turn.
            if (words.isEmpty() || words.get(0).startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            String command = words.remove(0);
            switch (command) {
                case "link":
                    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(words.get(0)));
                    // Before the activity exists, the link becomes the launch intent. After that
                    // it arrives through newIntent, like a link opened while the game runs.
                    if (controller == null) {
                        launch = link;
                    } else {
                        controller.newIntent(link);
                    }
                    break;
                case "sim":
                    shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                            .setSimCountryIso(words.get(0));
                    break;
                case "contact":
                    // The name's hashCode is the contact id, so every number on the line joins one
                    // entry, as do numbers on later lines with the same name. ReadyTelephony
                    // groups rows by contact id, so contact Bob 1 2 loads as one Bob with two
                    // phones.
                    for (String number : words.subList(1, words.size())) {
                        contacts.addPhone(words.get(0).hashCode(), words.get(0), number);
                    }
                    break;
                case "permission":
                    permissionAnswer = words.get(0);
                    break;
                case "offer":
                    server.offer = words.get(0);
                    break;
                case "signin":
                    // cancel stores null. token stores status 0 with the ID token. Any other first
                    // word stores only the status code that follows, e.g. fail 12500 stores 12500.
                    signInAnswer = words.get(0).equals("cancel") ? null : words.get(0).equals("token")
                            ? new Intent().putExtra(Auth.STATUS_CODE, 0).putExtra(Auth.ID_TOKEN, words.get(1))
                            : new Intent().putExtra(Auth.STATUS_CODE, Integer.parseInt(words.get(1)));
                    break;
                case "destroy":
                    // Then waits for what the activity's teardown sends to Mixpanel.
                    controller.pause().stop().destroy();
                    awaitMixpanel();
                    break;
                default:
                    if (controller == null) {
                        controller = Robolectric.buildActivity(ReadyPlayerActivity.class, launch).setup();
                    }
                    call(command, words);
            }
            playTheDevice();
        }
    }

    private void call(String name, List<String> words) throws Exception {
        // Drops everything up to the first dot, so SignIn.Init and Init name the same method. With
        // no dot, indexOf gives -1 and the whole name stays.
        name = name.substring(name.indexOf('.') + 1);
        List<Method> methods = new ArrayList<>(Arrays.asList(ReadyPlayerActivity.class.getMethods()));
        methods.addAll(Arrays.asList(SignIn.class.getMethods()));
        // Overloads are tried by the sum of their parameter positions in this list, so the
        // narrowest reading of a word wins and String, which takes any word, comes last. Types not
        // in the list, such as Context, count -1. E.g. (String, boolean), (String, int) and
        // (String, String) sum to 5, 6 and 10. Register vip true therefore takes boolean, while
        // Register level 5 fails that overload and takes int.
        List<Class<?>> preferred = Arrays.asList(boolean.class, int.class, float.class, double.class, HashMap.class, String.class);
        methods.sort((a, b) -> Integer.compare(Arrays.stream(a.getParameterTypes()).mapToInt(preferred::indexOf).sum(),
                Arrays.stream(b.getParameterTypes()).mapToInt(preferred::indexOf).sum()));
        for (Method method : methods) {
            if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            // Null means the words don't fit this overload, and the next one is tried.
            Object[] arguments = convert(method.getParameterTypes(), words);
            if (arguments != null) {
                Object result = method.invoke(null, arguments);
                if (method.getReturnType() != void.class) {
                    System.out.println("= " + describe(result));
                }
                if (name.equals("Flush")) {
                    // Waits here so the next line sees the flushed records on the server.
                    awaitMixpanel();
                }
                // Mixpanel shows messages and joins experiments on its own threads.
                for (int i = 0; name.startsWith("Check") && i < 20; i++) {
                    // Up to 20 rounds of idling plus a 100 ms sleep, about two seconds in all.
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(100);
                }
                return;
            }
        }
        System.out.println("no method " + name + " takes " + words);
    }

    /** The arguments as Unity's CallStatic passes them, or null when the words don't fit. */
    private Object[] convert(Class<?>[] types, List<String> words) throws Exception {
        // Context and Activity parameters get the activity without using a word. Every other
        // parameter uses the next word.
        Object[] arguments = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Context.class || types[i] == Activity.class) {
                arguments[i] = controller.get();
                continue;
            }
            if (next >= words.size()) {
                return null;
            }
            String word = words.get(next++);
            if (types[i] == String.class) {
                arguments[i] = word.startsWith("\"") ? word.substring(1, word.length() - 1) : word;
            } else if (types[i] == boolean.class && word.matches("true|false")) {
                arguments[i] = Boolean.parseBoolean(word);
            } else if (types[i] == int.class && word.matches("-?\\d+")) {
                arguments[i] = Integer.parseInt(word);
            } else if (types[i] == float.class && word.matches("-?[\\d.]+[fF]")) {
                arguments[i] = Float.parseFloat(word);
            } else if (types[i] == double.class && word.matches("-?[\\d.]+")) {
                arguments[i] = Double.parseDouble(word);
            } else if (types[i] == HashMap.class && word.startsWith("{")) {
                JSONObject json = new JSONObject(word);
                HashMap<String, Object> map = new HashMap<>();
                // Each top-level key maps to opt's value, so nested objects and arrays stay
                // org.json types.
                json.keys().forEachRemaining(key -> map.put(key, json.opt(key)));
                arguments[i] = map;
            } else {
                return null;
            }
        }
        // Leftover words also reject the overload, so one with fewer parameters can't take a
        // longer line.
        return next == words.size() ? arguments : null;
    }

    private static String describe(Object result) throws Exception {
        // Null and java.* values print through String.valueOf. Any other object prints its simple
        // class name followed by each public field as name=value, e.g. NativeAdressBookContact
        // Name=Ann Phones=[555-0101].
        if (result == null || result.getClass().getName().startsWith("java.")) {
            return String.valueOf(result);
        }
        StringBuilder fields = new StringBuilder(result.getClass().getSimpleName());
        for (Field field : result.getClass().getFields()) {
            fields.append(' ').append(field.getName()).append('=').append(field.get(result));
        }
        return fields.toString();
    }

    /** Answers the permission prompt and the sign-in screen, and shows what Unity received. */
    private void playTheDevice() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        if (controller != null) {
            ReadyPlayerActivity activity = controller.get();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            // getLastRequestedPermission keeps returning the same request until another one is
            // made.
            if (asked != null && asked != permissionAsked) {
                permissionAsked = asked;
                System.out.println("device: asked for " + Arrays.toString(asked.requestedPermissions)
                        + " with request code " + asked.requestCode + ", answer: " + permissionAnswer);
                boolean granted = "grant".equals(permissionAnswer);
                if (granted) {
                    // Granting on the application first means a later checkSelfPermission also
                    // passes.
                    shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
                }
                int[] results = new int[asked.requestedPermissions.length];
                Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            }
            ShadowActivity.IntentForResult screen;
            // Drains every activity started for a result. Those that are not the sign-in screen
            // are dropped unanswered.
            while ((screen = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (!Auth.SIGN_IN_ACTION.equals(screen.intent.getAction())) {
                    continue;
                }
                System.out.println("device: sign-in screen for web client "
                        + screen.intent.getStringExtra(Auth.EXTRA_ID_TOKEN_CLIENT_ID) + " answers " + (signInAnswer == null ? "cancel" : signInAnswer.getExtras()));
                // RESULT_OK is given only with an ID token. A status-only answer and cancel both
                // give RESULT_CANCELED, and for cancel the null data makes Auth report its
                // cancelled code.
                shadowOf(activity).receiveResult(screen.intent,
                        signInAnswer != null && signInAnswer.hasExtra(Auth.ID_TOKEN) ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        signInAnswer);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("UnityPlayer");
        // UnityPlayer log entries are what the activity sent to Unity. Only those past
        // unityMessagesShown are new.
        for (; unityMessagesShown < messages.size(); unityMessagesShown++) {
            System.out.println("Unity received: " + messages.get(unityMessagesShown).msg);
        }
    }

    /** Waits for what Mixpanel sends, then a moment for the rest of the batch. */
    private void awaitMixpanel() throws Exception {
        // Takes as baseline the size of what server.await returns for a condition that always
        // holds. The next call blocks until more records than that have arrived.
        int seen = server.await(all -> true).size();
        server.await(all -> all.size() > seen);
        Thread.sleep(500);
    }
}
