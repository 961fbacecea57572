/* Stands in for libXray, the Go core that runs Xray, which cannot be had here: only the members that the app calls. */
package libXray;

/** Protects the file descriptor of a socket that the core dials, so that it leaves outside the tunnel. */
public interface DialerController {
    boolean protectFd(long fd);
}
