/* Stands in for the Flutter engine, which cannot run here: only the members that VpnPlugin calls. */
package d2;

import android.app.Activity;

import java.util.LinkedHashSet;
import java.util.Set;

/** The activity binding: a is the Activity, d its activity-result listeners. */
public final class d_2 {
    public final Activity a;
    public final Set<n2.p_2> d = new LinkedHashSet<>();

    public d_2(Activity activity) {
        this.a = activity;
    }
}
