/*
 * Stand-in for the maker's factory of extension point proxies: the replacements of a point are the
 * implementations of its interface registered as Java services (META-INF/services), kept when the
 * filter (if any) accepts them.
 */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Predicate;

public class HRPlugInProxyFactory {

    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extensionPoint, Predicate<T> filter) {
        List<T> replacements = new ArrayList<>();
        for (T plugin : ServiceLoader.load(type)) {
            if (filter == null || filter.test(plugin)) {
                replacements.add(plugin);
            }
        }
        return new HRPluginProxy<>(replacements);
    }
}
