/*
 * Stands in for the TUN device: a Robolectric shadow of VpnService.Builder, whose address, route
 * and DNS calls need a libcore method that the JVM lacks. It keeps what the tunnel is built with,
 * and establish() opens a file in place of the TUN interface.
 */
package click.vpnclient.vpnclient_libxray_engine;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The builder that was configured last. */
    public static ShadowVpnServiceBuilder last;

    /**
     * Filled in call order, and the service's tests compare them as whole lists.
     */
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowed = new ArrayList<>();
    public final List<String> disallowed = new ArrayList<>();
    /**
     * Null until establish succeeds; it keeps the descriptor so tests can check whether it was
     * closed.
     */
    public ParcelFileDescriptor tun;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Only addAddress records the builder, so last is the most recent builder that was given
        // an address.
        last = this;
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // getPackageInfo throws NameNotFoundException for an uninstalled package, so the name is
        // not recorded and the exception reaches the caller, as on a device.
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        allowed.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        disallowed.add(packageName);
        return realBuilder;
    }

    /** Null while VpnService.prepare still asks for consent, as on a device. */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // A non-null prepare intent means consent is still outstanding.
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        // Each call opens a new temporary file read-write, so every established tunnel has its own
        // descriptor.
        tun = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
        return tun;
    }
}
