/* Stands in for the Flutter engine, which cannot run here: only the members that VpnPlugin calls. */
package B;

/** The plug-in's binding: M is the application Context, N the messenger (n2.f_2). */
public final class e {
    public final Object M;
    public final Object N;

    public e(Object context, Object messenger) {
        this.M = context;
        this.N = messenger;
    }
}
