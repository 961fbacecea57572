/* Stands in for the Flutter engine, which cannot run here: only the members that VpnPlugin calls. */
package W1;

/** The reply to one method call. */
public interface f_2 {
    /** Success with a value. */
    void d(Object value);

    /** An error. */
    void a(String code, String message, Object details);

    /** The method is not implemented. */
    void b();
}
