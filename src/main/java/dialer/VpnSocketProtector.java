/*
 * Answers the core's protectFd calls for both dialing and listening by passing the descriptor to
 * VpnService.protect and returning whether that succeeded.
 */
package dialer;

import android.net.VpnService;

import libXray.DialerController;
import libXray.ListenerController;

/** Protects the core's own sockets through the service, so that its traffic leaves outside the tunnel. */
public final class VpnSocketProtector implements DialerController, ListenerController {
    private final VpnService service;

    public VpnSocketProtector(VpnService service) {
        this.service = service;
    }

    @Override
    public boolean protectFd(long fd) {
        // protect takes an int, so the long descriptor is narrowed.
        return service.protect((int) fd);
    }
}
