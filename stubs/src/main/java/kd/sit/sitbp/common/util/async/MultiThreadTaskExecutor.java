/*
 * Stand-in for the maker's multi-thread task executor: runs a task's pages on the two pools (each page is
 * prepared on the first, handled in order on the second), then its finish step, and closes the task. A
 * failure anywhere gives a failed result with its message.
 */
package kd.sit.sitbp.common.util.async;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.sit.sitbp.common.util.BatchResult;

public class MultiThreadTaskExecutor {

    /** Runs the task; with wait the result is the task's, else the run goes on and the result is an empty success. */
    public static <T> BatchResult<T> execute(MultiThreadTask<T> task, boolean wait, ExecutorService preparePool, ExecutorService handlePool) {
        RequestContext rc = RequestContext.get();
        Future<T> run = handlePool.submit(() -> {
            RequestContext.set(rc);
            try {
                List<String> keys = new ArrayList<>();
                List<Future<Object>> pages = new ArrayList<>();
                for (Map.Entry<String, List<List<Long>>> entry : task.getPages().entrySet()) {
                    for (List<Long> ids : entry.getValue()) {
                        keys.add(entry.getKey());
                        pages.add(preparePool.submit(() -> {
                            RequestContext.set(rc);
                            return task.prepare(entry.getKey(), ids);
                        }));
                    }
                }
                for (int i = 0; i < pages.size(); i++) {
                    task.handle(keys.get(i), pages.get(i).get());
                }
                return task.finish();
            } finally {
                task.closeTask();
            }
        });
        if (!wait) {
            return new BatchResult<>(true, null, null);
        }
        try {
            return new BatchResult<>(true, run.get(), null);
        } catch (ExecutionException e) {
            Throwable cause = e;
            while ((cause instanceof ExecutionException || cause.getMessage() == null) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            return new BatchResult<>(false, null, cause.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new BatchResult<>(false, null, e.getMessage());
        }
    }
}
