package click.silentvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import click.vpnclient.vpnclient_libxray_engine.LibXrayVpnService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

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
        LibXrayVpnService service = Robolectric.buildService(LibXrayVpnService.class).create().get();
        int startId = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts[0].isEmpty()) {
                continue;
            }
            Map<String, Object> arguments = parts.length < 2 ? null : (Map<String, Object>) FlutterSide.plain(new JSONObject(parts[1]));
            FlutterSide reply = FlutterSide.send(activity.messenger, parts[0], arguments);
            // The person grants the VPN consent screen that requestPermission starts.
            for (ShadowActivity.IntentForResult consent; (consent = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                ShadowVpnService.setPrepareResult(null);
                shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
            }
            System.out.println(parts[0] + " -> " + reply.await());
            for (Intent start; (start = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                service.onStartCommand(start, 0, ++startId);
            }
        }
    }
}
