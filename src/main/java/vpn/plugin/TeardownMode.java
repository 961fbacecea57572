/*
 * Two plain constants with no fields; the behavior for each lives with stopVpn.
 */
package vpn.plugin;

/** How LibXrayVpnService.stopVpn ends: traffic held blocked by the kill switch, or everything released. */
public enum TeardownMode {
    ENTER_BLOCKED,
    FULL_TEARDOWN
}
