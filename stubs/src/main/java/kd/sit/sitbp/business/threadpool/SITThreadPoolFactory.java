/*
 * Stand-in for the maker's thread pools of the SIT apps: real pools of daemon threads.
 */
package kd.sit.sitbp.business.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SITThreadPoolFactory {

    private static final ExecutorService EXPORT_PREPARE = pool(2);

    private static final ExecutorService EXPORT_HANDDATA = pool(4);

    private static ExecutorService pool(int size) {
        return Executors.newFixedThreadPool(size, r -> {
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
