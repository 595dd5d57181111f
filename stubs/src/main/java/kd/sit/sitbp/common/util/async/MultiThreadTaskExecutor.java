/*
 * Stand-in for the maker's executor of multi-threaded tasks: the batches are handled on the handling
 * pool, the run is led from the preparing pool and closes the task at its end; a failure of any batch
 * makes a failed result with its message.
 */
package kd.sit.sitbp.common.util.async;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.sit.sitbp.common.util.BatchResult;

public class MultiThreadTaskExecutor {

    public static <R> BatchResult<R> execute(MultiThreadTask<R> task, boolean wait, ExecutorService preparePool, ExecutorService handlePool) {
        RequestContext ctx = RequestContext.get();
        Future<R> run = preparePool.submit(() -> {
            RequestContext.set(ctx);
            Map<String, List<Future<R>>> futures = new LinkedHashMap<>();
            task.getBatches().forEach((key, list) -> {
                for (List<Long> batch : list) {
                    futures.computeIfAbsent(key, k -> new ArrayList<>()).add(handlePool.submit(() -> {
                        RequestContext.set(ctx);
                        return task.handle(key, batch);
                    }));
                }
            });
            try {
                Map<String, List<R>> handled = new LinkedHashMap<>();
                for (Map.Entry<String, List<Future<R>>> e : futures.entrySet()) {
                    List<R> results = new ArrayList<>();
                    for (Future<R> f : e.getValue()) {
                        results.add(f.get());
                    }
                    handled.put(e.getKey(), results);
                }
                return task.finish(handled);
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
            Throwable cause = e.getCause() instanceof ExecutionException ? e.getCause().getCause() : e.getCause();
            return new BatchResult<>(false, null, String.valueOf(cause.getMessage()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new BatchResult<>(false, null, e.toString());
        }
    }
}
