/* Stands in for the Flutter engine, which cannot run here: only the members that VpnPlugin calls. */
package io.flutter.plugin.platform;

import java.util.Map;

/** A method call: M is the method name, z(key) the argument of that name. */
public final class m_2 {
    public final String M;
    private final Map<String, Object> arguments;

    public m_2(String method, Map<String, Object> arguments) {
        this.M = method;
        this.arguments = arguments;
    }

    public Object z(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
