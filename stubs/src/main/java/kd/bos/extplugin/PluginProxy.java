/*
 * Stand-in for the platform's PluginProxy of an extension point: the implementations registered
 * for the point (plugins.properties key "ext.<point>", classes in order), or, with none
 * registered, the given default implementation.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.stub.Bindings;

public class PluginProxy<T> {

    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPoint) {
        List<T> registered = Bindings.create("ext." + extPoint, type);
        return new PluginProxy<>(registered.isEmpty() ? Collections.singletonList(defaultImpl) : registered);
    }

    /** Calls each implementation in order; their results in that order. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
