/*
 * Stand-in for the host's thread pools: a task given once runs on a new thread of its own.
 */
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
