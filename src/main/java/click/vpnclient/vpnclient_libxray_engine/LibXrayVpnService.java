/*
 * Runs a VPN whose traffic is handled by the Xray engine through LibXray, driven by three intent
 * actions: connect, disconnect and kill-switch toggle. A connect builds and establishes a TUN
 * interface, hands its descriptor and a socket protector to LibXray, and starts the engine from
 * the supplied JSON config. Every stop goes through stopVpn, which either tears everything down
 * or, with the kill switch on, stops only the engine and keeps the interface open in a blocking
 * state. The static flags record which state the service is in and are read by the stop and toggle
 * paths.
 */
package click.vpnclient.vpnclient_libxray_engine;

import vpn.plugin.NotificationChannelHelper;

import vpn.plugin.TeardownMode;

import kotlin.text.Charsets;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;

import dialer.VpnSocketProtector;

import java.io.IOException;
import java.util.ArrayList;

import libXray.LibXray;

import org.json.JSONException;
import org.json.JSONObject;

import assets.ConfigAssets;

public final class LibXrayVpnService extends VpnService {
    private static final String TAG = "LibXrayVpnService";
    /**
     * Static and volatile, so one flag is shared by all instances and a write is visible to other
     * threads.
     */
    public static volatile boolean isRunning = false;
    /**
     * True only while the kill switch keeps the interface open with the engine stopped; the toggle
     * action reads it to finish the teardown.
     */
    public static volatile boolean blockedByKillSwitch = false;
    public ParcelFileDescriptor tunInterface;
    /**
     * Set by each connect and by the toggle action; stopVpn reads it to choose between blocking
     * and full teardown.
     */
    public boolean killSwitchEnabled = false;

    /**
     * Decodes a NO_WRAP Base64 JSON reply. It returns null on success, otherwise the
     * error text, or "unknown error" if there is none. Malformed Base64 or JSON throws.
     */
    public static String checkXrayResponse(String base64Json) throws JSONException {
        byte[] bytes = Base64.decode(base64Json, Base64.NO_WRAP);
        JSONObject response = new JSONObject(new String(bytes, Charsets.UTF_8));
        if (response.optBoolean("success", false)) {
            return null;
        }
        return response.optString("error", "unknown error");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, falls through with nothing done.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Each branch first compares the action's hashCode and then confirms with equals, so
            // an unrelated string with a matching hash does not trigger it.
            int hash = action.hashCode();
            if (hash != -1797668504) {
                if (hash != 1229953918) {
                    if (hash == 2011659628 && action.equals("click.vpnclient.libxray.SET_KILL_SWITCH")) {
                        boolean justEnabled = intent.getBooleanExtra("kill_switch_enabled", false);
                        this.killSwitchEnabled = justEnabled;
                        // Turning the switch off while blocked finishes the teardown and closes
                        // the held interface; turning it on only changes the flag for the next
                        // implicit stop.
                        if (!justEnabled && blockedByKillSwitch) {
                            stopVpn(true);
                        }
                    }
                } else if (action.equals("click.vpnclient.libxray.CONNECT")) {
                    String configJson = intent.getStringExtra("config_json");
                    if (configJson == null || configJson.length() == 0) {
                        Log.e(TAG, "Missing config_json, stopping");
                        stopSelf();
                    } else {
                        this.killSwitchEnabled = intent.getBooleanExtra("kill_switch", false);
                        String splitMode = intent.getStringExtra("split_mode");
                        if (splitMode == null) {
                            // Missing split settings default to mode "off" and an empty list,
                            // which leaves every app routed through the tunnel.
                            splitMode = "off";
                        }
                        ArrayList<String> allowedPackages = intent.getStringArrayListExtra("split_packages");
                        if (allowedPackages == null) {
                            allowedPackages = new ArrayList<>();
                        }
                        try {
                            // Id 42 is also used for stopVpn's blocking notification, so that call
                            // replaces this one instead of adding a second.
                            startForeground(42, buildNotification(false));
                            String assetDir = ConfigAssets.copyAssets(this);
                            VpnService.Builder builder = new VpnService.Builder().setSession("Silent VPN").setMtu(1500).addAddress("10.10.14.1", 30).addRoute("0.0.0.0", 0).addDnsServer("8.8.8.8").addDnsServer("1.1.1.1");
                            if (!allowedPackages.isEmpty()) {
                                // "bypass" keeps the listed apps out of the tunnel and "only"
                                // routes just the listed apps; any other mode, or an empty list,
                                // leaves all apps in. Packages that are not installed are logged
                                // and skipped, so the connect still goes ahead.
                                if (splitMode.equals("bypass")) {
                                    for (String packageName : allowedPackages) {
                                        try {
                                            builder.addDisallowedApplication(packageName);
                                        } catch (PackageManager.NameNotFoundException e) {
                                            Log.w(TAG, "Split-tunnel package not found, skipping: " + packageName);
                                        }
                                    }
                                } else if (splitMode.equals("only")) {
                                    for (String packageName : allowedPackages) {
                                        try {
                                            builder.addAllowedApplication(packageName);
                                        } catch (PackageManager.NameNotFoundException e) {
                                            Log.w(TAG, "Split-tunnel package not found, skipping: " + packageName);
                                        }
                                    }
                                }
                            }
                            // establish can return null, for example when the app has not been
                            // prepared for VPN use; that case is handled below by a full teardown.
                            ParcelFileDescriptor established = builder.establish();
                            // A tunnel still open from an earlier connect is closed once replaced.
                            if (this.tunInterface != null) {
                                this.tunInterface.close();
                            }
                            this.tunInterface = established;
                            if (established == null) {
                                Log.e(TAG, "Failed to establish VPN TUN interface");
                                stopVpn(true);
                            } else {
                                VpnSocketProtector protector = new VpnSocketProtector(this);
                                // The protector and the TUN descriptor are handed to LibXray
                                // before the run request, so the engine has both when it starts.
                                LibXray.registerDialerController(protector);
                                LibXray.registerListenerController(protector);
                                LibXray.setTunFd(established.getFd());
                                String request = LibXray.newXrayRunFromJSONRequest(assetDir, configJson);
                                String runResponse = LibXray.runXrayFromJSON(request);
                                // A failure reply ends in a full teardown, and a reply that cannot
                                // be decoded throws into the catch below, with the same result.
                                String error = checkXrayResponse(runResponse);
                                if (error != null) {
                                    Log.e(TAG, "runXrayFromJSON returned an error: " + error);
                                    stopVpn(true);
                                } else {
                                    // Set only on success; stopVpn calls stopXray only while this
                                    // is true. A working tunnel also ends any blocked state.
                                    isRunning = true;
                                    blockedByKillSwitch = false;
                                    Log.d(TAG, "VPN started");
                                }
                            }
                        } catch (Exception e) {
                            // Any exception from asset copying, closing the old interface or the
                            // engine calls lands here and leads to a full teardown.
                            Log.e(TAG, "Error starting VPN", e);
                            stopVpn(true);
                        }
                    }
                }
            } else if (action.equals("click.vpnclient.libxray.DISCONNECT")) {
                stopVpn(true);
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Passes false, so with the kill switch on and the engine running the service enters the
        // blocked state instead of closing the interface.
        stopVpn(false);
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // Passing true means a revocation always gets a full teardown, whatever the kill switch
        // setting.
        stopVpn(true);
        super.onRevoke();
    }

    /**
     * The argument is true for explicit stops (disconnect, revoke, failures, toggling the switch
     * off) and false only from onDestroy. Example: onDestroy with the kill switch on and isRunning
     * true picks ENTER_BLOCKED; the same call with isRunning false, or any call with true, picks
     * FULL_TEARDOWN.
     */
    public final void stopVpn(boolean revoked) {
        // With the kill switch on, an implicit stop keeps the TUN interface open so traffic stays blocked
        TeardownMode mode = !revoked && this.killSwitchEnabled && isRunning ? TeardownMode.ENTER_BLOCKED : TeardownMode.FULL_TEARDOWN;
        if (mode == TeardownMode.ENTER_BLOCKED) {
            try {
                String resp = LibXray.stopXray();
                String error = checkXrayResponse(resp);
                if (error != null) Log.w(TAG, "stopXray returned an error: " + error);
            } catch (Exception e) {
                Log.e(TAG, "Error stopping Xray", e);
            } finally {
                // The flags and the blocking notification are set even when stopXray fails or
                // throws.
                isRunning = false;
                blockedByKillSwitch = true;
                startForeground(42, buildNotification(true));
            }
        } else {
            try {
                // stopXray is called only after a run succeeded, since isRunning is set true
                // nowhere else.
                if (isRunning) {
                    String response = LibXray.stopXray();
                    String error = checkXrayResponse(response);
                    if (error != null) {
                        Log.w(TAG, "stopXray returned an error: " + error);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error stopping Xray", e);
            } finally {
                isRunning = false;
                blockedByKillSwitch = false;
                if (this.tunInterface != null) {
                    try {
                        this.tunInterface.close();
                    } catch (IOException e) {
                        // An IOException from close is rethrown unchecked, because stopVpn
                        // declares no checked exceptions.
                        throw sneakyThrow(e);
                    }
                }
                this.tunInterface = null;
                // STOP_FOREGROUND_REMOVE also removes the notification.
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            }
        }
    }

    public final Notification buildNotification(boolean isBlocking) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.ensureChannelGroup();
            NotificationChannel channel = NotificationChannelHelper.createChannel();
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationChannelHelper.createBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }
        // The Disconnect action sends the DISCONNECT action back to this service, which reaches
        // stopVpn(true) through onStartCommand.
        Intent disconnectIntent = new Intent(this, LibXrayVpnService.class);
        disconnectIntent.setAction("click.vpnclient.libxray.DISCONNECT");
        // API 31+ requires the mutability flag. Request code 0 means every call reuses one
        // PendingIntent.
        PendingIntent pIntent = PendingIntent.getService(this, 0, disconnectIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Action disconnectAction = new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Disconnect", pIntent).build();
        // isBlocking is true only when called from the blocked branch of stopVpn and false on
        // connect.
        String contentText = isBlocking ? "Connection lost — kill switch blocking traffic" : "Connected";
        return builder.setContentTitle("Silent VPN").setContentText(contentText).setSmallIcon(android.R.drawable.ic_lock_lock).addAction(disconnectAction).build();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased at runtime, so
        // the original checked exception is thrown unchanged; the return type only lets callers
        // write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
