/*
 * Holds a retry count and a base interval in seconds, both defaulting to 5. Subclasses turn the
 * zero-based retry index into the wait before the next attempt. defaultPolicy returns the
 * exponential variant and fixedRetryPolicy returns the constant one, each a new instance so
 * setters affect only that caller.
 */
package kd.bos.mc.selfupgrade.support;

public abstract class RetryPolicy {

    public final static int defaultRetryTimes = 5;

    public final static int defaultRetryInterval = 5;

    private int retryTimes = defaultRetryTimes;

    /**
     * 重试间隔，秒
     */
    private int retryInterval = defaultRetryInterval;


    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public int getRetryInterval() {
        return retryInterval;
    }


    /**
     * 计算 currentRetryTime 次重试执行时间 interval
     *
     * @param currentRetryTime 当前重试次数
     * @return 下次执行时间间隔
     */
    public abstract long calculateCurrentInterval(int currentRetryTime);


    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }


    public static RetryPolicy defaultPolicy() {
        return new ExponentialGrowthPolicy();
    }

    public static RetryPolicy fixedRetryPolicy() {
        return new FixedRetryPolicy();
    }


    /**
     * 指数增长策略
     */
    static class ExponentialGrowthPolicy extends RetryPolicy {

        @Override
        public long calculateCurrentInterval(int currentRetryTime) {
            // The wait doubles per retry: with an interval of 5, indexes 0, 1, 2 and 3 give 5, 10,
            // 20 and 40 seconds.
            return (long) Math.pow(2, currentRetryTime) * getRetryInterval();
        }
    }


    /**
     * 固定策略
     */
    static class FixedRetryPolicy extends RetryPolicy {

        @Override
        public long calculateCurrentInterval(int currentRetryTime) {
            // Waits the same interval before each retry, whatever the index.
            return getRetryInterval();
        }
    }


}
