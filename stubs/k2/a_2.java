/* Stands in for the Flutter engine, which cannot run here: only the members that VpnPlugin calls. */
package k2;

/** A plug-in that is told of the activity it is attached to. */
public interface a_2 {
    void c(d2.d_2 binding);

    void e(d2.d_2 binding);

    void b();

    void f();
}
