/*
 * Drives the plug-in's method channel the way the Dart side would, through the messenger of a
 * MainActivity that Robolectric builds before each test and the FlutterSide call and send helpers.
 * Each test checks one of three things: a reply value, an error code, or the Intent the plug-in
 * starts for LibXrayVpnService. A loopback ServerSocket opened per test gives the libXray stub a
 * server that its TCP probes can reach. The teardown resets the stub's running config and the
 * service's static flags, because static state outlives a test and would leak into the next one.
 */
package vpn.plugin;

import static click.silentvpn.FlutterSide.call;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;

import click.silentvpn.FlutterSide;
import click.silentvpn.MainActivity;
import click.vpnclient.vpnclient_libxray_engine.LibXrayVpnService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import libXray.LibXray;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** The plug-in's channel, called as the Flutter side calls it on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class VpnPluginTest {
    private MainActivity activity;
    /**
     * Calls sent on this messenger reach the handler the plug-in registered for its channel; a
     * method with no handler comes back as not implemented.
     */
    private n2.f_2 messenger;
    /**
     * Listens on an ephemeral loopback port; ping and observatory tests point configs at
     * getLocalPort so that the stub's TCP connect succeeds, and pingServer closes it to make the
     * connect fail.
     */
    private ServerSocket server;

    @Before
    public void launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.messenger;
        // Port 0 lets the system pick a free port, so parallel runs do not collide; backlog 5
        // allows several probes to queue.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    @After
    public void stop() throws Exception {
        server.close();
        // The stub answers with an error reply rather than throwing when nothing runs, so this is
        // needed only after getObservatoryStatus; without it, a later runXrayFromJSON would be
        // refused as already running.
        LibXray.stopXray();
        // Static fields set by isConnectedAndIsKillSwitchBlockedReadTheService would otherwise
        // still be true in later tests.
        LibXrayVpnService.isRunning = false;
        LibXrayVpnService.blockedByKillSwitch = false;
    }

    private Intent startedService() {
        // Pops the oldest queued service Intent, so each call consumes one; null when none was
        // started, which the bad_args check relies on.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void getPlatformVersionAndUnknownMethods() throws Exception {
        assertEquals("Android " + Build.VERSION.RELEASE, call(messenger, "getPlatformVersion", null).value);
        // An unknown method must report not implemented rather than an error code.
        assertTrue(call(messenger, "noSuchMethod", null).notImplemented);
    }

    @Test
    public void requestPermission() throws Exception {
        // A null prepare result means consent was already given, so the reply is true at once and
        // no activity is started.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, call(messenger, "requestPermission", null).value);

        ShadowVpnService.setPrepareResult(new Intent("vpn.consent"));
        // Runs once for each outcome; each pass consumes its own started activity, so the second
        // pass does not see the first pass's consent Intent.
        for (int resultCode : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            FlutterSide reply = FlutterSide.send(messenger, "requestPermission", null);
            ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals("vpn.consent", consent.intent.getAction());
            // The reply stays pending while the consent screen is open; it completes only once a
            // result is delivered.
            assertFalse(reply.hasReplied());
            shadowOf(activity).receiveResult(consent.intent, resultCode, null);
            // RESULT_OK maps to true and RESULT_CANCELED to false.
            assertEquals(resultCode == Activity.RESULT_OK, reply.await().value);
        }

        // An engine with no activity attached cannot show the consent screen.
        n2.f_2 engine = new n2.f_2();
        // The B.e binding carries only the application context and a fresh messenger; no d2.d_2
        // activity binding is ever given to this plug-in.
        new VpnPlugin().d(new B.e(RuntimeEnvironment.getApplication(), engine));
        assertEquals("no_activity", call(engine, "requestPermission", null).code);
    }

    @Test
    public void convertShareLink() throws Exception {
        // Each query field is checked against where the stub puts it: port 8443 goes to
        // vnext[0].port, flow to users[0].flow, pbk to realitySettings.publicKey, and the fragment
        // Home to the outbound tag.
        String link = "vless://uuid-1@vpn.example:8443?type=grpc&security=reality&sni=sni.example"
                + "&fp=chrome&pbk=KEY&sid=ab&flow=xtls-rprx-vision#Home";
        JSONObject outbound = new JSONObject((String) call(messenger, "convertShareLink", Map.of("link", link)).value)
                .getJSONArray("outbounds").getJSONObject(0);
        assertEquals("Home", outbound.getString("tag"));
        JSONObject vnext = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        assertEquals(8443, vnext.getInt("port"));
        assertEquals("xtls-rprx-vision", vnext.getJSONArray("users").getJSONObject(0).getString("flow"));
        JSONObject reality = outbound.getJSONObject("streamSettings").getJSONObject("realitySettings");
        assertEquals("KEY", reality.getString("publicKey"));

        // With no "link" argument the call fails before reaching the converter.
        assertEquals("bad_args", call(messenger, "convertShareLink", Map.of()).code);
        // The stub reads only vless and trojan links, so this link fails. Its error text embeds
        // the link, and the message assertion shows that text is passed through.
        FlutterSide failed = call(messenger, "convertShareLink", Map.of("link", "ss://secret@host:1#x"));
        assertEquals("convert_failed", failed.code);
        assertTrue(failed.message.contains("ss://secret@host:1#x"));
    }

    @Test
    public void getVersion() throws Exception {
        // Compared with the stub's own answer, so the test holds for whatever string xrayVersion
        // returns.
        assertEquals(LibXray.xrayVersion(), call(messenger, "getVersion", null).value);
    }

    @Test
    public void connectStartsTheServiceWithDefaults() throws Exception {
        // A missing configJson is rejected and, as the next check proves, no service Intent is
        // queued.
        assertEquals("bad_args", call(messenger, "connect", Map.of()).code);
        assertNull(startedService());

        // Only configJson is given, so every other extra shows the plug-in's default.
        assertEquals(true, call(messenger, "connect", Map.of("configJson", "{}")).value);
        Intent intent = startedService();
        assertEquals(LibXrayVpnService.class.getName(), intent.getComponent().getClassName());
        assertEquals("click.vpnclient.libxray.CONNECT", intent.getAction());
        assertEquals("{}", intent.getStringExtra("config_json"));
        assertEquals("off", intent.getStringExtra("split_mode"));
        assertEquals(Collections.emptyList(), intent.getStringArrayListExtra("split_packages"));
        // The fallback of true means this passes only if the extra was actually written as false.
        assertFalse(intent.getBooleanExtra("kill_switch", true));

        call(messenger, "connect", Map.of("configJson", "{}", "splitMode", "only",
                "splitPackages", Arrays.asList("a.b"), "killSwitch", true));
        intent = startedService();
        assertEquals("only", intent.getStringExtra("split_mode"));
        assertEquals(Arrays.asList("a.b"), intent.getStringArrayListExtra("split_packages"));
        // The fallback of false proves killSwitch true was copied into the extra.
        assertTrue(intent.getBooleanExtra("kill_switch", false));
    }

    @Test
    public void disconnectAndSetKillSwitchReachTheService() throws Exception {
        assertEquals(true, call(messenger, "disconnect", null).value);
        assertEquals("click.vpnclient.libxray.DISCONNECT", startedService().getAction());

        assertEquals(true, call(messenger, "setKillSwitch", Map.of("enabled", true)).value);
        Intent intent = startedService();
        assertEquals("click.vpnclient.libxray.SET_KILL_SWITCH", intent.getAction());
        // As with kill_switch, the opposite fallback proves the extra was set.
        assertTrue(intent.getBooleanExtra("kill_switch_enabled", false));
    }

    @Test
    public void isConnectedAndIsKillSwitchBlockedReadTheService() throws Exception {
        // Both answers come straight from LibXrayVpnService's static fields; no Intent is sent.
        assertEquals(false, call(messenger, "isConnected", null).value);
        assertEquals(false, call(messenger, "isKillSwitchBlocked", null).value);
        LibXrayVpnService.isRunning = true;
        LibXrayVpnService.blockedByKillSwitch = true;
        assertEquals(true, call(messenger, "isConnected", null).value);
        assertEquals(true, call(messenger, "isKillSwitchBlocked", null).value);
    }

    @Test
    public void getObservatoryStatus() throws Exception {
        // No config has been started yet, so the stub reports that xray is not running, surfaced
        // as observatory_failed.
        assertEquals("observatory_failed", call(messenger, "getObservatoryStatus", null).code);

        // A single trojan outbound tagged proxy aims at the listening loopback server, so the
        // stub's 2000 ms TCP probe succeeds and reports alive true.
        String config = "{\"outbounds\":[{\"tag\":\"proxy\",\"protocol\":\"trojan\",\"settings\":{\"servers\":"
                + "[{\"address\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + "}]}}]}";
        LibXray.runXrayFromJSON(LibXray.newXrayRunFromJSONRequest("", config));
        // The JSON string returned is compared exactly, so any change in key order or spacing
        // breaks this.
        assertEquals("[{\"outbound_tag\":\"proxy\",\"alive\":true}]", call(messenger, "getObservatoryStatus", null).value);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void getInstalledAppsListsLauncherAppsByLabel() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The cases covered are mixed-case labels, a second entry for b.app and the app's own
        // package. The expected list drops the own package, keeps one b.app entry (label beta) and
        // orders case-insensitively: Alpha, beta, Charlie, where a case-sensitive order would put
        // Charlie before beta.
        String[][] apps = {{"c.app", "Charlie"}, {"b.app", "beta"}, {"a.app", "Alpha"}, {"b.app", "beta 2"},
                {activity.getPackageName(), "Silent VPN"}};
        for (String[] app : apps) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app[0];
            info.activityInfo.name = app[1];
            // A non-localized label is what loadLabel returns when no label resource is set.
            info.nonLocalizedLabel = app[1];
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
        List<Map<String, String>> listed = (List<Map<String, String>>) call(messenger, "getInstalledApps", null).value;
        assertEquals("[{packageName=a.app, label=Alpha}, {packageName=b.app, label=beta}, "
                + "{packageName=c.app, label=Charlie}]", listed.toString());
    }

    @Test
    public void pingServer() throws Exception {
        String link = "trojan://pass@127.0.0.1:" + server.getLocalPort() + "#local";
        // The stub reports elapsed nanoseconds divided by 1_000_000 as a long, e.g. 3_400_000 ns
        // gives 3, so only the type is checked.
        assertTrue(call(messenger, "pingServer", Map.of("link", link)).value instanceof Long);
        String config = "{\"outbounds\":[{\"protocol\":\"vless\",\"settings\":{\"vnext\":"
                + "[{\"address\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + "}]}}]}";
        // A raw JSON config with a leading space, not a share link, plus an explicit 2-second
        // timeout; it must still give a delay.
        assertTrue(call(messenger, "pingServer", Map.of("link", " " + config, "timeoutSeconds", 2)).value instanceof Long);

        assertEquals("bad_args", call(messenger, "pingServer", Map.of()).code);
        // With the listener closed the TCP connect is refused, so the stub returns an error reply,
        // seen as ping_failed.
        server.close();
        assertEquals("ping_failed", call(messenger, "pingServer", Map.of("link", link)).code);
    }
}
