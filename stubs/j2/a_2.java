/* Stands in for the Flutter engine, which cannot run here: only the members that VpnPlugin calls. */
package j2;

/** A plug-in attached to and detached from the engine. */
public interface a_2 {
    void d(B.e binding);

    void o(B.e binding);
}
