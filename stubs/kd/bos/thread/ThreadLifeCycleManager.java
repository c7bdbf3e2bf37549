package kd.bos.thread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the kd.bos platform's registry of {@link ThreadLifeCycleListener}s.
 */
public class ThreadLifeCycleManager {

    private static final List<ThreadLifeCycleListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void addListener(ThreadLifeCycleListener listener) {
        LISTENERS.add(listener);
    }

    public static List<ThreadLifeCycleListener> getListeners() {
        return LISTENERS;
    }
}
