/*
 * Runs a Retryable until it returns or its attempts run out, waiting between failures as the
 * policy's calculateCurrentInterval gives, in seconds. The last failure is rethrown. The static
 * overloads differ only in how the policy is built; the count-based ones use the exponential
 * policy.
 */
package kd.bos.mc.selfupgrade.support;

import java.util.concurrent.TimeUnit;

import kd.bos.mc.selfupgrade.LoggerFactory;

import org.slf4j.Logger;

public class RetryTemplate {

    public static <T> T execute(Retryable<T> target) {
        InnerImpl<T> template = new InnerImpl<>();
        return template.doExecute(target);
    }


    public static <T> T execute(int retryTime, Retryable<T> target) {
        InnerImpl<T> template = new InnerImpl<>(defaultPolicy(retryTime));
        return template.doExecute(target);
    }

    public static <T> T execute(int retryTime, int interval, Retryable<T> target) {
        InnerImpl<T> template = new InnerImpl<>(defaultPolicy(retryTime, interval));
        return template.doExecute(target);
    }


    public static <T> T execute(RetryPolicy policy, Retryable<T> target) {
        InnerImpl<T> template = new InnerImpl<>(policy);
        return template.doExecute(target);
    }


    /**
     * Keeps the default 5-second base interval and changes only the attempt count.
     */
    public static RetryPolicy defaultPolicy(int retryTime) {
        RetryPolicy retryPolicy = RetryPolicy.defaultPolicy();
        retryPolicy.setRetryTimes(retryTime);
        return retryPolicy;
    }

    public static RetryPolicy defaultPolicy(int retryTime, int retryInterval) {
        RetryPolicy retryPolicy = RetryPolicy.defaultPolicy();
        retryPolicy.setRetryTimes(retryTime);
        retryPolicy.setRetryInterval(retryInterval);
        return retryPolicy;
    }



    private static class InnerImpl<R> {

        private static final Logger logger = LoggerFactory.getLogger(RetryTemplate.class);

        private final RetryPolicy retryPolicy;

        public InnerImpl() {
            this.retryPolicy = RetryPolicy.defaultPolicy();
        }

        public InnerImpl(RetryPolicy retryPolicy) {
            this.retryPolicy = retryPolicy;
        }


        /**
         * Attempt i runs from 0. With the defaults, five attempts are separated by 5, 10, 20 and
         * 40 seconds, and the fifth failure is rethrown. A retry count of zero or less skips the
         * loop and returns null.
         */
        public R doExecute(Retryable<R> target) {
            for (int i = 0; i < retryPolicy.getRetryTimes(); i++) {
                try {
                    return target.execute();
                }catch (Throwable throwable){
                    logger.error("try execute target {} failure, current execute time {}", target.getClass(),  i + 1 );
                    // The last attempt rethrows at once instead of sleeping first.
                    if (i == retryPolicy.getRetryTimes() - 1) {
                        throw throwable;
                    }
                    try {
                        TimeUnit.SECONDS.sleep(retryPolicy.calculateCurrentInterval(i));
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and gives up, rethrowing the failure that
                        // led to the sleep.
                        Thread.currentThread().interrupt();
                        throw throwable;
                    }
                }
            }
            return null;
        }
    }
}
