/* Stands in for the Flutter engine, which cannot run here: only the members that VpnPlugin calls. */
package n2;

/** A method channel on a messenger. */
public final class i_2 {
    private final f_2 messenger;
    private final String name;

    /**
     * Codec ignored here; Flutter's channels encode calls and replies with it.
     */
    public i_2(f_2 messenger, String name, int codec) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler for this channel's name, or clears it with null. */
    public void b(n_2 handler) {
        if (handler == null) {
            messenger.handlers.remove(name);
        } else {
            messenger.handlers.put(name, handler);
        }
    }
}
