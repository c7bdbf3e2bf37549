package kd.bos.thread;

/**
 * Stand-in for the kd.bos platform's listener around each pooled task.
 */
public interface ThreadLifeCycleListener {

    void start();

    void end();
}
