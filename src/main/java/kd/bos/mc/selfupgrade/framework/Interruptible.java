/*
 * Implementers let a visitor act on them to interrupt them.
 */
package kd.bos.mc.selfupgrade.framework;

/**
 * 可中断
 *
 */
public interface Interruptible<T> {

    void interrupt(InterruptedVisitor<T> visitor);

}
