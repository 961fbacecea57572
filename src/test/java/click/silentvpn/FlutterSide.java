/*
 * Records the first reply to one channel call and lets the test thread wait for it. Each of the
 * three reply methods stores its part and opens a one-count latch, and await blocks until then or
 * fails after 30 seconds. The fields are volatile because a reply may arrive on a different thread
 * from the one that reads it.
 */
package click.silentvpn;

import io.flutter.plugin.platform.m_2;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Plays the Flutter side: one call on the plug-in's channel and its reply. */
public final class FlutterSide implements W1.f_2 {
    public static final String CHANNEL = "vpnclient_libxray_engine";

    /**
     * The first reply opens it; later replies still overwrite the fields but cannot close it
     * again.
     */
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
        // Not-implemented wins over an error code, which wins over the value; a null value prints
        // as "null".
        return notImplemented ? "not implemented" : code != null ? "error " + code + ": " + message : String.valueOf(value);
    }
}
