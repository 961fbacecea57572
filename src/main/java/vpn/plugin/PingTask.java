/*
 * Captures the plug-in, link, timeout and reply at construction, so run can go to a worker thread
 * and answer once measurePing returns or throws.
 */
package vpn.plugin;

/** Runs one pingServer call on its own thread and answers it with the delay or "ping_failed". */
final class PingTask implements Runnable {
    private final VpnPlugin plugin;
    private final String link;
    private final int timeoutSeconds;
    private final W1.f_2 result;

    PingTask(VpnPlugin plugin, String link, int timeoutSeconds, W1.f_2 result) {
        this.plugin = plugin;
        this.link = link;
        this.timeoutSeconds = timeoutSeconds;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            result.d(plugin.measurePing(link, timeoutSeconds));
        } catch (Exception e) {
            // Every exception maps to "ping_failed"; its message may be null.
            result.a("ping_failed", e.getMessage(), null);
        }
    }
}
