/*
 * Callback whose return value RetryTemplate passes back; it declares no checked exceptions.
 */
package kd.bos.mc.selfupgrade.support;

public interface Retryable<R> {

    R execute();

}
