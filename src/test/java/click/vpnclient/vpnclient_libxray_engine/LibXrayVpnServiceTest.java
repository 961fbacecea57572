/*
 * Starts LibXrayVpnService directly through onStartCommand with intents built by start. It then
 * checks the foreground notification, the tunnel recorded by ShadowVpnServiceBuilder, the
 * service's static flags, and the config and data directory that LibXray reports. Each test begins
 * with consent granted and no recorded builder. Each ends by stopping Xray and clearing the static
 * flags, which would otherwise outlive the test.
 */
package click.vpnclient.vpnclient_libxray_engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import libXray.LibXray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVpnService;

/** The VPN service, started with its own intents. */
@RunWith(RobolectricTestRunner.class)
public class LibXrayVpnServiceTest {
    /**
     * The smallest config the tests use: one freedom outbound tagged direct.
     */
    private static final String CONFIG = "{\"outbounds\":[{\"protocol\":\"freedom\",\"tag\":\"direct\"}]}";

    private ServiceController<LibXrayVpnService> controller;
    private LibXrayVpnService service;
    private ShadowService shadow;

    @Before
    public void create() {
        // Cleared so that a test which builds no tunnel sees null.
        ShadowVpnServiceBuilder.last = null;
        ShadowVpnService.setPrepareResult(null);
        controller = Robolectric.buildService(LibXrayVpnService.class).create();
        service = controller.get();
        shadow = shadowOf(service);
    }

    @After
    public void reset() {
        LibXray.stopXray();
        LibXrayVpnService.isRunning = false;
        LibXrayVpnService.blockedByKillSwitch = false;
    }

    private void start(String action, String config, String splitMode, boolean killSwitch, String... packages) {
        // Every action gets the click.vpnclient.libxray. prefix, and the split list is always
        // present, empty when no packages are given.
        Intent intent = new Intent(service, LibXrayVpnService.class).setAction("click.vpnclient.libxray." + action)
                .putExtra("config_json", config).putExtra("split_mode", splitMode).putExtra("kill_switch", killSwitch)
                .putStringArrayListExtra("split_packages", new ArrayList<>(Arrays.asList(packages)));
        // Start id 1 every time; no test checks the ids.
        service.onStartCommand(intent, 0, 1);
    }

    private String notificationText() {
        return shadow.getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
    }

    private void assertTornDown() {
        assertFalse(LibXrayVpnService.isRunning);
        assertFalse(LibXrayVpnService.blockedByKillSwitch);
        assertNull(LibXray.runningConfig);
        assertNull(service.tunInterface);
        // Torn down means the flags are cleared, the config is gone, the tunnel is released, the
        // notification is removed and the service has stopped itself.
        assertTrue(shadow.getNotificationShouldRemoved());
        assertTrue(shadow.isStoppedBySelf());
    }

    @Test
    public void connectRunsXrayBehindTheTunnel() throws Exception {
        start("CONNECT", CONFIG, "off", false, service.getPackageName());

        assertEquals("Connected", notificationText());
        assertEquals("Disconnect", shadow.getLastForegroundNotification().actions[0].title);
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.last;
        // The tunnel gets one /30 address, the IPv4 default route and two DNS servers.
        assertEquals(Arrays.asList("10.10.14.1/30"), tun.addresses);
        assertEquals(Arrays.asList("0.0.0.0/0"), tun.routes);
        assertEquals(Arrays.asList("8.8.8.8", "1.1.1.1"), tun.dnsServers);
        // In "off" mode, the listed own package is neither allowed nor disallowed.
        assertEquals(Collections.emptyList(), tun.allowed);
        assertEquals(Collections.emptyList(), tun.disallowed);
        assertSame(tun.tun, service.tunInterface);
        assertTrue(LibXrayVpnService.isRunning);
        assertEquals("direct", LibXray.runningConfig.getJSONArray("outbounds").getJSONObject(0).getString("tag"));
        // The data directory is the same files directory that ConfigAssets fills.
        assertEquals(service.getFilesDir().getAbsolutePath(), LibXray.runningDatDir);
    }

    @Test
    public void connectWithoutConfigStops() {
        start("CONNECT", null, "off", false);
        // With no config, the service stops before any notification or tunnel builder exists.
        assertTrue(shadow.isStoppedBySelf());
        assertNull(shadow.getLastForegroundNotification());
        assertNull(ShadowVpnServiceBuilder.last);
    }

    @Test
    public void splitTunnellingSkipsUnknownPackages() {
        start("CONNECT", CONFIG, "bypass", false, service.getPackageName(), "no.such.app");
        // The package lookup throws for no.such.app, so only the installed own package reaches the
        // list.
        assertEquals(Arrays.asList(service.getPackageName()), ShadowVpnServiceBuilder.last.disallowed);
        service.onStartCommand(new Intent("click.vpnclient.libxray.DISCONNECT"), 0, 2);

        start("CONNECT", CONFIG, "only", false, "no.such.app", service.getPackageName());
        // The same skip holds in "only" mode, whatever the package order.
        assertEquals(Arrays.asList(service.getPackageName()), ShadowVpnServiceBuilder.last.allowed);
    }

    @Test
    public void refusedConfigOrConsentTearsDown() {
        start("CONNECT", "{\"inbounds\":[]}", "off", false);
        // A config without outbounds is refused and leaves nothing behind.
        assertTornDown();

        // A non-null prepare result means consent is still outstanding, so the shadow's establish
        // returns null and no tunnel comes up.
        ShadowVpnService.setPrepareResult(new Intent());
        start("CONNECT", CONFIG, "off", false);
        assertFalse(LibXrayVpnService.isRunning);
        assertNull(LibXray.runningConfig);
    }

    @Test
    public void disconnectTearsDown() {
        start("CONNECT", CONFIG, "off", true);
        service.onStartCommand(new Intent("click.vpnclient.libxray.DISCONNECT"), 0, 2);
        assertTornDown();
        // Disconnect closed the descriptor that the tunnel was opened on.
        assertFalse(ShadowVpnServiceBuilder.last.tun.getFileDescriptor().valid());
    }

    @Test
    public void killSwitchHoldsTrafficBlockedUntilTurnedOff() {
        start("CONNECT", CONFIG, "off", true);
        controller.destroy();
        // Destroy with the kill switch on stops Xray but keeps the tunnel open, blocking traffic.
        assertTrue(LibXrayVpnService.blockedByKillSwitch);
        assertFalse(LibXrayVpnService.isRunning);
        assertNull(LibXray.runningConfig);
        assertTrue(service.tunInterface.getFileDescriptor().valid());
        service.onStartCommand(new Intent("click.vpnclient.libxray.SET_KILL_SWITCH").putExtra("kill_switch_enabled", false), 0, 2);
        // Turning the kill switch off while blocked releases everything.
        assertTornDown();

        // Robolectric drops a destroyed service's notification, so the blocking one is read from
        // the stop that onDestroy makes.
        start("CONNECT", CONFIG, "off", true);
        service.stopVpn(false);
        assertEquals("Connection lost — kill switch blocking traffic", notificationText());

        // Reconnecting leaves the blocked state, so turning the kill switch off keeps the tunnel.
        start("CONNECT", CONFIG, "off", true);
        assertFalse(LibXrayVpnService.blockedByKillSwitch);
        service.onStartCommand(new Intent("click.vpnclient.libxray.SET_KILL_SWITCH").putExtra("kill_switch_enabled", false), 0, 3);
        assertTrue(LibXrayVpnService.isRunning);
        assertNotNull(service.tunInterface);
    }

    @Test
    public void destroyWithoutKillSwitchAndRevokeTearDown() {
        start("CONNECT", CONFIG, "off", false);
        controller.destroy();
        // Without the kill switch, destroy tears everything down.
        assertTornDown();

        start("CONNECT", CONFIG, "off", true);
        assertNotNull(service.tunInterface);
        service.onRevoke();
        // Revoke tears everything down even with the kill switch on, unlike destroy.
        assertTornDown();
    }
}
