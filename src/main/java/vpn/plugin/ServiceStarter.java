/*
 * A stateless static helper; callers pass a context and the service intent.
 */
package vpn.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Starts the VPN service as a foreground service from API 26 on; the service then calls startForeground. */
final class ServiceStarter {
    private ServiceStarter() {
    }

    static void start(Context context, Intent intent) {
        // startForegroundService only exists from API 26, so older devices fall back to
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
