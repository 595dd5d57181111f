/*
 * Stand-in for the maker's multi-threaded task: ids added under keys in batches; each batch is handled on
 * a pool thread, then the handled batches are put together.
 */
package kd.sit.sitbp.common.util.async;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class MultiThreadTask<R> {

    private final Map<String, List<List<Long>>> batches = new LinkedHashMap<>();

    /** Adds the ids under the key, cut into batches of the size; the level is the batches' priority. */
    public void addData(String key, int batchSize, List<Long> ids, int level) {
        List<List<Long>> list = batches.computeIfAbsent(key, k -> new ArrayList<>());
        for (int i = 0; i < ids.size(); i += batchSize) {
            list.add(new ArrayList<>(ids.subList(i, Math.min(ids.size(), i + batchSize))));
        }
    }

    public Map<String, List<List<Long>>> getBatches() {
        return batches;
    }

    /** Handles one batch of a key. */
    public abstract R handle(String key, List<Long> batch);

    /** Puts the handled batches together, by key in the order added. */
    public abstract R finish(Map<String, List<R>> handled);

    /** Frees what the task holds. */
    public void closeTask() {
    }
}
