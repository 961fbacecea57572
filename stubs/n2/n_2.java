/* Stands in for the Flutter engine, which cannot run here: only the members that VpnPlugin calls. */
package n2;

/** Handles the method calls of a channel. */
public interface n_2 {
    void p(io.flutter.plugin.platform.m_2 call, W1.f_2 result);
}
