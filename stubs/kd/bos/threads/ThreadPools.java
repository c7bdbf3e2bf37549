package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.thread.ThreadLifeCycleListener;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * Stand-in for the kd.bos platform's thread pools: each task runs on a pooled daemon thread,
 * between the start and end of every registered {@link ThreadLifeCycleListener}.
 */
public class ThreadPools {

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });

    public static void executeOnce(String name, Runnable task) {
        POOL.execute(() -> {
            Thread.currentThread().setName(name);
            for (ThreadLifeCycleListener listener : ThreadLifeCycleManager.getListeners()) {
                listener.start();
            }
            try {
                task.run();
            } finally {
                for (ThreadLifeCycleListener listener : ThreadLifeCycleManager.getListeners()) {
                    listener.end();
                }
            }
        });
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        executeOnce(name, task);
    }
}
