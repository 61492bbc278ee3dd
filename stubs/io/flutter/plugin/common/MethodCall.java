// Stand-in for the Flutter engine's MethodCall: a method name and its map of arguments.
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {

    public final String method;
    private final Map<String, ?> arguments;

    /**
     * Accepts only a map here, whereas Flutter's constructor takes any Object.
     */
    public MethodCall(String method, Map<String, ?> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }
}
