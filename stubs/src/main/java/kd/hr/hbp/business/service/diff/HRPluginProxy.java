/*
 * Stand-in for the maker's proxy of an extension point: the replacements registered for the point; calls
 * go to them only when there are any (else the caller keeps its default).
 */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final List<T> replacements;

    HRPluginProxy(List<T> replacements) {
        this.replacements = replacements;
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
