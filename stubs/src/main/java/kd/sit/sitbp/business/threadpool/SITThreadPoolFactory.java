/*
 * Stand-in for the maker's SIT thread pools: two real pools of daemon threads for exports, one that
 * prepares (reads) the data and one that handles (writes) it.
 */
package kd.sit.sitbp.business.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SITThreadPoolFactory {

    private static final ExecutorService EXPORT_PREPARE = pool();

    private static final ExecutorService EXPORT_HANDDATA = pool();

    private static ExecutorService pool() {
        return Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
    }

    public static ExecutorService getExportPrepareThreadPool() {
        return EXPORT_PREPARE;
    }

    public static ExecutorService getExportHanddataThreadPool() {
        return EXPORT_HANDDATA;
    }
}
