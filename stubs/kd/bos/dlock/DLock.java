package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the kd.bos platform's distributed lock: a named lock of this process.
 */
public class DLock implements AutoCloseable {

    /**
     * These locks live only in this process, unlike a distributed lock, so other instances are
     * never excluded.
     */
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;

    private DLock(String name) {
        this.lock = LOCKS.computeIfAbsent(name, n -> new ReentrantLock());
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        return lock.tryLock();
    }

    @Override
    public void close() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
