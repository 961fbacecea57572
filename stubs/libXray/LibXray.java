/* Stands in for libXray, the Go core that runs Xray, which cannot be had here: only the members that the app calls. */
package libXray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every reply but xrayVersion's is Base64 of a JSON object: "success" true with the payload in
 * "data", or false with the reason in "error". Xray itself is not run: a started config is kept,
 * and servers are probed with plain TCP connections.
 */
public final class LibXray {
    /** The running config and its data directory; null while none runs. */
    public static JSONObject runningConfig;
    public static String runningDatDir;
    public static int tunFd;
    public static DialerController dialerController;
    public static ListenerController listenerController;

    private LibXray() {
    }

    /**
     * A fixed string in this stub; libXray reports the version of the Xray core it is built with.
     */
    public static String xrayVersion() {
        return "libXray stand-in 1.0";
    }

    public static void setTunFd(int fd) {
        tunFd = fd;
    }

    /**
     * Only kept in static fields that nothing here reads or calls, whereas libXray hands these
     * controllers to its core so that protectFd is called for the sockets it dials and listens on.
     */
    public static void registerDialerController(DialerController controller) {
        dialerController = controller;
    }

    public static void registerListenerController(ListenerController controller) {
        listenerController = controller;
    }

    /** Reads vless:// and trojan:// links (user@host:port?params#name), one outbound a link. */
    public static String convertShareLinksToXrayJson(String base64Text) {
        try {
            JSONArray outbounds = new JSONArray();
            for (String link : decode(base64Text).trim().split("\\s+")) {
                JSONObject outbound = null;
                try {
                    outbound = outbound(new URI(link));
                } catch (URISyntaxException e) {
                    // handled below with the links of other kinds
                }
                if (outbound == null) {
                    return reply(false, "error", "cannot read share link: " + link);
                }
                outbounds.put(outbound);
            }
            return reply(true, "data", new JSONObject().put("outbounds", outbounds));
        } catch (Exception e) {
            return reply(false, "error", e.getMessage());
        }
    }

    private static JSONObject outbound(URI link) throws Exception {
        String protocol = link.getScheme();
        String user = link.getUserInfo();
        if (!("vless".equals(protocol) || "trojan".equals(protocol)) || user == null
                || link.getHost() == null || link.getPort() < 0) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        if (link.getRawQuery() != null) {
            for (String pair : link.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        JSONObject server = new JSONObject().put("address", link.getHost()).put("port", link.getPort());
        JSONObject settings = new JSONObject();
        if (protocol.equals("vless")) {
            JSONObject account = new JSONObject().put("id", user).put("encryption", "none").put("flow", params.get("flow"));
            settings.put("vnext", new JSONArray().put(server.put("users", new JSONArray().put(account))));
        } else {
            settings.put("servers", new JSONArray().put(server.put("password", user)));
        }
        String security = params.getOrDefault("security", "none");
        JSONObject stream = new JSONObject().put("network", params.getOrDefault("type", "tcp")).put("security", security);
        if (security.equals("tls") || security.equals("reality")) {
            JSONObject tls = new JSONObject().put("serverName", params.get("sni")).put("fingerprint", params.get("fp"));
            if (security.equals("reality")) {
                tls.put("publicKey", params.get("pbk")).put("shortId", params.get("sid"));
            }
            stream.put(security + "Settings", tls);
        }
        return new JSONObject().put("protocol", protocol).put("tag", link.getFragment())
                .put("settings", settings).put("streamSettings", stream);
    }

    /** count free TCP ports on 127.0.0.1, held open together so that they differ. */
    public static String getFreePorts(long count) {
        List<ServerSocket> sockets = new ArrayList<>();
        try {
            JSONArray ports = new JSONArray();
            for (long i = 0; i < count; i++) {
                ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                sockets.add(socket);
                ports.put(socket.getLocalPort());
            }
            return reply(true, "data", new JSONObject().put("ports", ports));
        } catch (Exception e) {
            return reply(false, "error", e.getMessage());
        } finally {
            for (ServerSocket socket : sockets) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // the port is free again either way once the process ends
                }
            }
        }
    }

    /** The milliseconds that a TCP connection to the first outbound server of configPath takes. */
    public static String ping(String base64Request) {
        // Only a TCP connect to the first outbound's server is timed here and other request fields
        // are ignored, whereas libXray starts the config and times a request made through it.
        try {
            JSONObject request = new JSONObject(decode(base64Request));
            String text = new String(Files.readAllBytes(Paths.get(request.getString("configPath"))), StandardCharsets.UTF_8);
            JSONArray outbounds = new JSONObject(text).optJSONArray("outbounds");
            InetSocketAddress server = outbounds == null ? null : server(outbounds.optJSONObject(0));
            if (server == null) {
                return reply(false, "error", "config has no outbound server");
            }
            long start = System.nanoTime();
            if (!reachable(server, request.optInt("timeout", 5) * 1000)) {
                return reply(false, "error", "cannot reach " + server);
            }
            return reply(true, "data", (System.nanoTime() - start) / 1_000_000);
        } catch (Exception e) {
            return reply(false, "error", e.getMessage());
        }
    }

    public static String newXrayRunFromJSONRequest(String datDir, String configJson) throws JSONException {
        return encode(new JSONObject().put("datDir", datDir).put("configJSON", configJson).toString());
    }

    public static synchronized String runXrayFromJSON(String base64Request) {
        try {
            if (runningConfig != null) {
                return reply(false, "error", "xray is already running");
            }
            JSONObject request = new JSONObject(decode(base64Request));
            JSONObject config = new JSONObject(request.getString("configJSON"));
            if (config.optJSONArray("outbounds") == null) {
                return reply(false, "error", "config has no outbounds");
            }
            runningConfig = config;
            runningDatDir = request.optString("datDir");
            return reply(true, "data", null);
        } catch (Exception e) {
            return reply(false, "error", e.getMessage());
        }
    }

    public static synchronized String stopXray() {
        if (runningConfig == null) {
            return reply(false, "error", "xray is not running");
        }
        runningConfig = null;
        runningDatDir = null;
        return reply(true, "data", null);
    }

    /** For each tagged outbound of the running config: its tag and whether its server accepts a TCP connection. */
    public static String getObservatoryStatus() {
        JSONObject config = runningConfig;
        if (config == null) {
            return reply(false, "error", "xray is not running");
        }
        try {
            JSONArray status = new JSONArray();
            JSONArray outbounds = config.getJSONArray("outbounds");
            for (int i = 0; i < outbounds.length(); i++) {
                JSONObject outbound = outbounds.optJSONObject(i);
                String tag = outbound == null ? "" : outbound.optString("tag");
                if (!tag.isEmpty()) {
                    InetSocketAddress server = server(outbound);
                    status.put(new JSONObject().put("outbound_tag", tag).put("alive", server != null && reachable(server, 2000)));
                }
            }
            return reply(true, "data", status);
        } catch (JSONException e) {
            return reply(false, "error", e.getMessage());
        }
    }

    /** The first server of a vless (vnext) or trojan (servers) outbound, or null. */
    private static InetSocketAddress server(JSONObject outbound) {
        JSONObject settings = outbound == null ? null : outbound.optJSONObject("settings");
        JSONArray servers = settings == null ? null
                : settings.has("vnext") ? settings.optJSONArray("vnext") : settings.optJSONArray("servers");
        JSONObject server = servers == null ? null : servers.optJSONObject(0);
        if (server == null || !server.has("address")) {
            return null;
        }
        return new InetSocketAddress(server.optString("address"), server.optInt("port"));
    }

    private static boolean reachable(InetSocketAddress server, int timeoutMillis) {
        try (Socket socket = new Socket()) {
            socket.connect(server, timeoutMillis);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String reply(boolean success, String key, Object value) {
        try {
            return encode(new JSONObject().put("success", success).put(key, value).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
