// Stand-in for the SDK's extension-plugin proxy: calls the plugins registered in this JVM under an extension point (none by default).
package kd.sdk.epm.eb.ext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

public class PluginProxyHelper<T> {
    private static final Map<String, List<Object>> PLUGINS = new ConcurrentHashMap<>();

    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxyHelper<T> init(Class<T> type, String extPoint) {
        PluginProxyHelper<T> helper = new PluginProxyHelper<>();
        for (Object plugin : PLUGINS.getOrDefault(extPoint, new ArrayList<>())) {
            if (type.isInstance(plugin)) {
                helper.plugins.add(type.cast(plugin));
            }
        }
        return helper;
    }

    /** Registers a plugin under the extension point, as the host does for an installed extension. */
    public static void register(String extPoint, Object plugin) {
        PLUGINS.computeIfAbsent(extPoint, k -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    public void runReplace(Consumer<T> action) {
        plugins.forEach(action);
    }

    /** The results of every plugin in registration order; a plugin answering null adds nothing. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            R result = call.apply(plugin);
            if (result != null) {
                results.add(result);
            }
        }
        return results;
    }
}
