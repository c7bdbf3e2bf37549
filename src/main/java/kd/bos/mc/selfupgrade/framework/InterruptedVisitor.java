/*
 * Callback contract: visit receives the component being interrupted.
 */
package kd.bos.mc.selfupgrade.framework;

/**
 * 中断访问器
 *
 */
public interface InterruptedVisitor<T> {

    void visit(T component);
}
