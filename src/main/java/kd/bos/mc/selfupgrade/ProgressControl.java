/*
 * Turns the number of .dm entries still pending into a percentage. Progress starts at 20 and rises
 * in equal steps toward 100 as countDown is called once per finished entry. It is exactly 100 when
 * none remain.
 */
package kd.bos.mc.selfupgrade;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 自升级流程进度控制
 */
public class ProgressControl {
    private static final int MAX_PROGRESS = 100;
    private static final int INIT_PROGRESS = 20;


    private final AtomicInteger status;
    private final int dmCount;
    private final double period;

    public ProgressControl(int dmCount) {
        this.dmCount = dmCount;
        this.status = new AtomicInteger(dmCount);
        // With zero entries the status starts at 0, so getProgress returns 100 without using
        // period.
        this.period = 80.0 / dmCount;
    }

    public int getProgress() {
        long remaining = status.get();
        if (remaining == 0) {
            return MAX_PROGRESS;
        }
        // Floor and then round give a whole number. With 3 entries the period is 26.67, so
        // progress is 20 + 26 = 46 after one countDown and 20 + 53 = 73 after two. After the
        // third, the zero check returns 100.
        return (int) Math.round(Math.floor((dmCount - remaining) * period)) + INIT_PROGRESS;
    }

    public ProgressControl countDown() {
        long remaining = status.decrementAndGet();
        if (remaining < 0) {
            throw new SelfUpgradeException("Illegal status " + remaining);
        }
        return this;
    }
}
