/*
 * Reads a script one line at a time and sends each call without waiting, then plays the user and
 * the system around it. It accepts every consent activity the call opened, waits for the reply and
 * prints it, and then feeds every queued service start into one shared service instance. JSON
 * arguments are first turned into plain Java collections by plain.
 */
package click.silentvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import click.vpnclient.vpnclient_libxray_engine.LibXrayVpnService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start example: launches MainActivity, sends each call of the file named by -Dcalls over the
 * plug-in's channel (a line: the method, then its arguments as a JSON object) and prints each
 * reply. The VPN consent screen is granted, and each service start that the plug-in asks for runs through one LibXrayVpnService.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Created once and reused, so later starts act on whatever state earlier ones left.
        LibXrayVpnService service = Robolectric.buildService(LibXrayVpnService.class).create().get();
        int startId = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // The limit of 2 keeps any spaces inside the JSON in the second part.
            String[] parts = line.trim().split("\\s+", 2);
            // A blank line trims to an empty string and splits into one empty part, so it is
            // skipped.
            if (parts[0].isEmpty()) {
                continue;
            }
            // A line with only a method sends null arguments.
            Map<String, Object> arguments = parts.length < 2 ? null : (Map<String, Object>) plain(new JSONObject(parts[1]));
            // send returns before the reply arrives, because the reply may wait on the consent
            // granted below.
            FlutterSide reply = FlutterSide.send(activity.messenger, parts[0], arguments);
            // The person grants the VPN consent screen that requestPermission starts.
            for (ShadowActivity.IntentForResult consent; (consent = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                // A null prepare result tells the shadow that consent is given, so later prepare
                // calls return null.
                ShadowVpnService.setPrepareResult(null);
                shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
            }
            System.out.println(parts[0] + " -> " + reply.await());
            for (Intent start; (start = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                // Start ids count up from 1 across the whole script.
                service.onStartCommand(start, 0, ++startId);
            }
        }
    }

    /** A JSON object as the plain maps, lists and values that the channel carries. */
    private static Object plain(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes null; strings, numbers and booleans pass through unchanged.
        return json == JSONObject.NULL ? null : json;
    }
}
