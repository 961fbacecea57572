/* Stands in for the Flutter engine, which cannot run here: only the members that VpnPlugin calls. */
package n2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The messenger: keeps the handler set for each channel name and hands a call to it. */
public final class f_2 {
    final Map<String, n_2> handlers = new ConcurrentHashMap<>();

    /** Hands the call to the channel's handler; with none, the method is not implemented. */
    public void send(String channel, io.flutter.plugin.platform.m_2 call, W1.f_2 reply) {
        n_2 handler = handlers.get(channel);
        if (handler == null) {
            reply.b();
        } else {
            handler.p(call, reply);
        }
    }
}
