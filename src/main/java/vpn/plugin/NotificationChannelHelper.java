/*
 * Gives the VPN notifications a low-importance channel and builders bound to it; both use API 26
 * constructors, so callers must check the version first.
 */
package vpn.plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The VPN's notification channel (API 26+). */
public final class NotificationChannelHelper {
    /**
     * Shared by the channel and every builder, so the builders' notifications land on that
     * channel.
     */
    public static final String CHANNEL_ID = "vpn";

    private NotificationChannelHelper() {
    }

    /** The VPN's channel stands in no channel group, so there is none to make. */
    public static void ensureChannelGroup() {
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
