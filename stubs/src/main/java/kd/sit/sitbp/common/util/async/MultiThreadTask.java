/*
 * Stand-in for the maker's base of the tasks MultiThreadTaskExecutor runs: ids queued by key in pages;
 * each page is read (prepare) on one pool and written (handle) on another, in the order queued; then the
 * task finishes with its result. closeTask frees what the task holds, after a failure too.
 */
package kd.sit.sitbp.common.util.async;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class MultiThreadTask<T> {

    private final Map<String, List<List<Long>>> pages = new LinkedHashMap<>();

    /** Queues the ids under the key in pages of pageSize; all pages run in one pass, whatever the priority. */
    public void addData(String key, int pageSize, List<Long> ids, int priority) {
        List<List<Long>> keyPages = pages.computeIfAbsent(key, k -> new ArrayList<>());
        for (int i = 0; i < ids.size(); i += pageSize) {
            keyPages.add(new ArrayList<>(ids.subList(i, Math.min(ids.size(), i + pageSize))));
        }
    }

    public Map<String, List<List<Long>>> getPages() {
        return pages;
    }

    /** Reads the data of one page. */
    protected abstract Object prepare(String key, List<Long> ids);

    /** Writes the data of one page, pages in the order queued. */
    protected abstract void handle(String key, Object data);

    /** After the last page: the task's result. */
    protected abstract T finish();

    /** Frees what the task holds; harmless when called again. */
    public void closeTask() {
    }
}
