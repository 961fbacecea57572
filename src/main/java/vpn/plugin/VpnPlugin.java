/*
 * Routes named calls from p to LibXray and to LibXrayVpnService, answering each through the result
 * object it was given. appContext is set in d and used by the permission, service, app-list and
 * ping handlers. activity is set in c or e, cleared in b or f, and needed only when VPN consent
 * must be asked for. That request parks its result in pendingResult until a() sees REQ_VPN come
 * back. Connect, disconnect and kill-switch calls become intents for the service, and status calls
 * read its static fields. The conversion and ping paths both go through convertShareLinks and
 * parseResponse, which unwrap LibXray's Base64 JSON envelopes.
 */
package vpn.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Build;
import android.util.Base64;

import assets.DatFiles;

import click.vpnclient.vpnclient_libxray_engine.LibXrayVpnService;

import io.flutter.plugin.platform.m_2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import libXray.LibXray;

import n2.i_2;
import n2.n_2;
import n2.p_2;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;

public final class VpnPlugin implements j2.a_2, k2.a_2, n_2, p_2 {
    /**
     * Request code that tags the consent activity started in p, so a() can tell its result from
     * other activity results.
     */
    private static final int REQ_VPN = 22081;

    public i_2 channel;
    public Context appContext;
    /**
     * Only the permission flow needs it: when it is null and VpnService.prepare returns an intent,
     * requestPermission answers no_activity instead of waiting.
     */
    public Activity activity;
    /**
     * Holds the result of the one outstanding permission request from the moment p starts the
     * consent activity until a() receives REQ_VPN; null when nothing is waiting.
     */
    public W1.f_2 pendingResult;

    @Override
    public void d(B.e binding) {
        // Must be set here before p runs, since the service, app-list and ping handlers
        // dereference appContext.
        appContext = (Context) binding.M;
        channel = new i_2((n2.f_2) binding.N, "vpnclient_libxray_engine", 1);
        channel.b(this);
    }

    @Override
    public void o(B.e binding) {
        channel.b(null);
    }

    @Override
    public void c(d2.d_2 binding) {
        activity = binding.a;
        binding.d.add(this);
    }

    @Override
    public void e(d2.d_2 binding) {
        // Reattaching repeats the same steps as the first attach.
        c(binding);
    }

    @Override
    public void b() {
        // Dropping the activity makes later requests that need the consent dialog fail with
        // no_activity; a result already stored in pendingResult stays there.
        activity = null;
    }

    @Override
    public void f() {
        activity = null;
    }

    @Override
    public boolean a(int requestCode, int resultCode, Intent data) {
        // Other request codes return false and leave pendingResult untouched.
        if (requestCode != REQ_VPN) {
            return false;
        }
        if (pendingResult != null) {
            // Passes true only when the consent activity returned RESULT_OK; a cancel gives false.
            pendingResult.d(resultCode == Activity.RESULT_OK);
        }
        // Cleared after answering, so a late or repeated REQ_VPN result finds nothing to answer
        // twice.
        pendingResult = null;
        return true;
    }

    @Override
    public void p(m_2 call, W1.f_2 result) {
        // The switch dispatches on this name; a null name reaches result.b(), the same call an
        // unknown name gets.
        String method = (String) call.M;
        if (method == null) {
            result.b();
            return;
        }
        switch (method) {
            case "getPlatformVersion":
                result.d("Android " + Build.VERSION.RELEASE);
                break;

            case "requestPermission": {
                // VpnService.prepare returns null when this app already holds VPN consent, and
                // otherwise the intent for the system consent dialog.
                Intent prepare = VpnService.prepare(appContext);
                if (prepare == null) {
                    // كان مُعطى من قبل
                    result.d(true);
                } else {
                    if (activity == null) {
                        result.a("no_activity", "No activity attached to request VPN permission", null);
                        return;
                    }
                    // Only one permission request is held at a time; a new one replaces the stored
                    // result until a() sees REQ_VPN, and the replaced one is answered with an error.
                    if (pendingResult != null) {
                        pendingResult.a("superseded", "A newer VPN permission request replaced this one", null);
                    }
                    pendingResult = result;
                    activity.startActivityForResult(prepare, REQ_VPN);
                }
                break;
            }

            case "convertShareLink": { // share link → xray json
                String link = (String) call.z("link");
                if (link == null) {
                    result.a("bad_args", "link is required", null);
                    return;
                }
                try {
                    result.d(convertShareLinks(link));
                } catch (Exception e) {
                    result.a("convert_failed", e.getMessage(), null);
                }
                break;
            }

            case "getVersion":
                result.d(LibXray.xrayVersion());
                break;

            case "connect": {
                String cfg = (String) call.z("configJson");
                if (cfg == null) {
                    result.a("bad_args", "configJson is required", null);
                    return;
                }
                String mode = (String) call.z("splitMode");
                // Missing optional arguments fall back to split mode "off", no packages and kill
                // switch off, so only configJson is required.
                if (mode == null) mode = "off";
                List<String> pkgs = (List<String>) call.z("splitPackages");
                if (pkgs == null) pkgs = Collections.emptyList();
                Boolean killSwitch = (Boolean) call.z("killSwitch");
                if (killSwitch == null) killSwitch = false;

                Intent svc = new Intent(appContext, LibXrayVpnService.class);
                svc.setAction("click.vpnclient.libxray.CONNECT");
                svc.putExtra("config_json", cfg);
                svc.putExtra("split_mode", mode);
                // Copied into an ArrayList because putStringArrayListExtra takes that type, while
                // the argument may be any List, such as the empty one set above.
                svc.putStringArrayListExtra("split_packages", new ArrayList<>(pkgs));
                svc.putExtra("kill_switch", killSwitch.booleanValue());
                ServiceStarter.start(appContext, svc);
                // True is sent right after the intent is handed to ServiceStarter.start; whether
                // the tunnel came up is read later through isConnected.
                result.d(true);
                break;
            }

            case "disconnect": {
                Intent svc = new Intent(appContext, LibXrayVpnService.class);
                svc.setAction("click.vpnclient.libxray.DISCONNECT");
                // Unlike connect and setKillSwitch, the stop intent goes through
                // appContext.startService directly.
                appContext.startService(svc);
                result.d(true);
                break;
            }

            case "isConnected":
                // Reads the static flag kept by LibXrayVpnService; this class keeps no connection
                // state of its own.
                result.d(LibXrayVpnService.isRunning);
                break;

            case "setKillSwitch": {
                Boolean enabled = (Boolean) call.z("enabled");
                // A missing enabled argument turns the kill switch off.
                if (enabled == null) enabled = false;
                Intent svc = new Intent(appContext, LibXrayVpnService.class);
                svc.setAction("click.vpnclient.libxray.SET_KILL_SWITCH");
                svc.putExtra("kill_switch_enabled", enabled.booleanValue());
                ServiceStarter.start(appContext, svc);
                result.d(true);
                break;
            }

            case "isKillSwitchBlocked":
                result.d(LibXrayVpnService.blockedByKillSwitch);
                break;

            case "getObservatoryStatus": {
                try {
                    JSONObject resp = parseResponse(LibXray.getObservatoryStatus());
                    JSONArray data = resp.optJSONArray("data");
                    // With no data array the caller still gets the JSON text "[]", so on success
                    // the reply is always a JSON array string rather than a list.
                    if (data == null) data = new JSONArray();
                    result.d(data.toString());
                } catch (Exception e) {
                    result.a("observatory_failed", e.getMessage(), null);
                }
                break;
            }

            case "getInstalledApps": {
                PackageManager pm = appContext.getPackageManager();
                Intent launcher = new Intent(Intent.ACTION_MAIN);
                launcher.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> resolved = pm.queryIntentActivities(launcher, 0);
                List<Map<String, String>> apps = new ArrayList<>();
                for (ResolveInfo ri : resolved) {
                    if (ri.activityInfo == null) continue;
                    String pkg = ri.activityInfo.packageName;
                    // Launcher entries without activityInfo, with no package name, or belonging to
                    // this app are left out.
                    if (pkg == null || pkg.equals(appContext.getPackageName())) continue;
                    String label = ri.loadLabel(pm).toString();
                    apps.add(MapsKt.mapOf(new Pair[]{
                            new Pair("packageName", pkg),
                            new Pair("label", label)
                    }));
                }
                Set<String> seen = new HashSet<>();
                List<Map<String, String>> unique = new ArrayList<>();
                for (Map<String, String> a : apps) {
                    // An app with several launcher activities appears once, because seen.add
                    // returns false for a repeat and only the first label resolved for that
                    // package is kept; two entries for one package plus one for another give two
                    // items.
                    if (seen.add(a.get("packageName"))) unique.add(a);
                }
                // AppComparator sets the final order of the deduplicated list.
                unique.sort(new AppComparator());
                result.d(unique);
                break;
            }

            case "pingServer": {
                // The reply is not sent from p; it is left to PingTask, which receives this
                // plugin, the link, the timeout and the result object.
                String link = (String) call.z("link");
                Integer timeoutSeconds = (Integer) call.z("timeoutSeconds");
                // The timeout defaults to 5 seconds; it is read before the link check but only
                // used once a link is present.
                int timeout = timeoutSeconds != null ? timeoutSeconds : 5;
                if (link == null) {
                    result.a("bad_args", "link is required", null);
                    return;
                }
                // ping runs on a background thread
                new Thread(new PingTask(this, link, timeout, result)).start();
                break;
            }

            default:
                result.b();
                break;
        }
    }

    /**
     * Returns the "data" number from LibXray.ping for a config or share link, and throws on any
     * conversion, port, file or ping failure.
     */
    public long measurePing(String configOrLink, int timeoutSeconds) throws Exception {
        // trim whitespace and space characters from both ends
        int start = 0;
        int end = configOrLink.length() - 1;
        // isSpaceChar also catches Unicode spaces such as U+00A0 that isWhitespace misses. An
        // empty or all-space string leaves start past end and gives an empty cfg.
        while (start <= end && (Character.isWhitespace(configOrLink.charAt(start))
                || Character.isSpaceChar(configOrLink.charAt(start)))) {
            start++;
        }
        while (end >= start && (Character.isWhitespace(configOrLink.charAt(end))
                || Character.isSpaceChar(configOrLink.charAt(end)))) {
            end--;
        }
        String cfg = configOrLink.substring(start, end + 1);
        JSONObject cfgObj;
        // Text beginning with '{' is treated as a full xray config; anything else is passed, as
        // received, to convertShareLinks.
        if (cfg.startsWith("{")) {
            cfgObj = new JSONObject(cfg);
        } else {
            String converted = convertShareLinks(configOrLink);
            cfgObj = new JSONObject(converted);
        }
        // ask libXray for a free local port for the temporary socks inbound
        String portsRes = LibXray.getFreePorts(1);
        Objects.requireNonNull(portsRes);
        JSONObject portsResp = parseResponse(portsRes);
        // Expects the envelope's data to hold a ports array; its first entry becomes the local
        // port for the test.
        int tmpPort = portsResp.getJSONObject("data").getJSONArray("ports").getInt(0);

        JSONArray inbounds = new JSONArray();
        JSONObject socks = new JSONObject();
        socks.put("port", tmpPort);
        socks.put("listen", "127.0.0.1");
        socks.put("protocol", "socks");
        JSONObject socksSettings = new JSONObject();
        socksSettings.put("udp", true);
        socks.put("settings", socksSettings);
        inbounds.put(socks);
        cfgObj.put("inbounds", inbounds);

        String assetsDir = DatFiles.directory(appContext);
        // nanoTime in the name keeps concurrent pings from writing the same cache file.
        File configFile = new File(appContext.getCacheDir(), "ping_" + System.nanoTime() + ".json");
        try (FileOutputStream stream = new FileOutputStream(configFile)) {
            stream.write(cfgObj.toString().getBytes(Charsets.UTF_8));
        }
        try {
            JSONObject req = new JSONObject();
            req.put("datDir", assetsDir);
            req.put("configPath", configFile.getAbsolutePath());
            // LibXray receives the request as Base64 JSON naming the dat directory, the temp
            // config, the timeout, a fixed test URL and the socks proxy on tmpPort.
            req.put("timeout", timeoutSeconds);
            req.put("url", "https://www.google.com");
            req.put("proxy", "socks5://127.0.0.1:" + tmpPort);
            String encoded = Base64.encodeToString(req.toString().getBytes(Charsets.UTF_8), Base64.NO_WRAP);
            String res = LibXray.ping(encoded);
            JSONObject resp = parseResponse(res);
            return resp.getLong("data");
        } finally {
            // Runs whether ping succeeds or throws, so temp configs do not pile up in the cache.
            configFile.delete();
        }
    }

    /** Converts share links to an xray json config, dropping sendThrough and the reality target/dest. */
    public static String convertShareLinks(String links) throws Exception {
        String encoded = Base64.encodeToString(links.getBytes(Charsets.UTF_8), Base64.NO_WRAP);
        String raw = LibXray.convertShareLinksToXrayJson(encoded);
        JSONObject resp = parseResponse(raw);
        JSONObject xray = resp.getJSONObject("data");

        // A config with no outbounds array is returned as LibXray produced it.
        JSONArray outbounds = xray.optJSONArray("outbounds");
        if (outbounds != null) {
            for (int i = 0, n = outbounds.length(); i < n; i++) {
                JSONObject ob = outbounds.optJSONObject(i);
                // Non-object entries are skipped, and removing a field an outbound lacks changes
                // nothing.
                if (ob == null) continue;
                ob.remove("sendThrough");
                JSONObject ss = ob.optJSONObject("streamSettings");
                JSONObject reality = ss != null ? ss.optJSONObject("realitySettings") : null;
                if (reality != null) {
                    reality.remove("target");
                    reality.remove("dest");
                }
            }
        }
        return xray.toString();
    }

    /**
     * Decodes LibXray's Base64 reply as UTF-8 JSON and returns the whole envelope, so callers read
     * their payload from "data".
     */
    public static JSONObject parseResponse(String base64Response) throws Exception {
        String decoded = new String(
                Base64.decode(base64Response, Base64.NO_WRAP),
                Charsets.UTF_8
        );
        JSONObject resp = new JSONObject(decoded);
        // A missing or false success flag throws with the envelope's error text, or "unknown
        // error" when none is given; {"success":false,"error":"x"} throws with message x.
        if (!resp.optBoolean("success", false)) {
            throw new Exception(resp.optString("error", "unknown error"));
        }
        return resp;
    }

}
