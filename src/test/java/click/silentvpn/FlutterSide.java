package click.silentvpn;

import io.flutter.plugin.platform.m_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Plays the Flutter side: one call on the plug-in's channel and its reply. */
public final class FlutterSide implements W1.f_2 {
    public static final String CHANNEL = "vpnclient_libxray_engine";

    private final CountDownLatch replied = new CountDownLatch(1);
    public volatile Object value;
    public volatile String code;
    public volatile String message;
    public volatile boolean notImplemented;

    /** Sends the call; the reply may come later, from another thread. */
    public static FlutterSide send(n2.f_2 messenger, String method, Map<String, Object> arguments) {
        FlutterSide reply = new FlutterSide();
        messenger.send(CHANNEL, new m_2(method, arguments), reply);
        return reply;
    }

    public static FlutterSide call(n2.f_2 messenger, String method, Map<String, Object> arguments) throws InterruptedException {
        return send(messenger, method, arguments).await();
    }

    /** A JSON object as the plain maps, lists and values that the channel carries. */
    public static Object plain(Object json) throws JSONException {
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
        return json == JSONObject.NULL ? null : json;
    }

    public FlutterSide await() throws InterruptedException {
        if (!replied.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("no reply");
        }
        return this;
    }

    public boolean hasReplied() {
        return replied.getCount() == 0;
    }

    @Override
    public void d(Object value) {
        this.value = value;
        replied.countDown();
    }

    @Override
    public void a(String code, String message, Object details) {
        this.code = code;
        this.message = message;
        replied.countDown();
    }

    @Override
    public void b() {
        notImplemented = true;
        replied.countDown();
    }

    @Override
    public String toString() {
        return notImplemented ? "not implemented" : code != null ? "error " + code + ": " + message : String.valueOf(value);
    }
}
