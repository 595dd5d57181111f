/*
 * Stand-in for the maker's proxy of an extension point: the default plug-in and the replacements
 * registered for the point; calls go to the replacements only when there are any.
 */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final T defaultPlugin;

    private final List<T> replacements;

    HRPluginProxy(T defaultPlugin, List<T> replacements) {
        this.defaultPlugin = defaultPlugin;
        this.replacements = replacements;
    }

    public T getDefaultPlugin() {
        return defaultPlugin;
    }

    /** Calls each registered replacement; nothing (an empty list) when none is registered. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : replacements) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
