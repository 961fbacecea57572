/* Stands in for the Flutter engine, which cannot run here: only the members that VpnPlugin calls. */
package n2;

import android.content.Intent;

/** Listens for activity results; true when it took the result. */
public interface p_2 {
    boolean a(int requestCode, int resultCode, Intent data);
}
