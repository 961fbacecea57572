/*
 * Compares the "label" values with compareToIgnoreCase, so "apple" sorts before "Banana"; a map
 * without a label throws NullPointerException.
 */
package vpn.plugin;

import java.util.Comparator;
import java.util.Map;

/** Orders getInstalledApps by "label", ignoring case. */
final class AppComparator implements Comparator<Map<String, String>> {
    @Override
    public int compare(Map<String, String> a, Map<String, String> b) {
        return a.get("label").compareToIgnoreCase(b.get("label"));
    }
}
