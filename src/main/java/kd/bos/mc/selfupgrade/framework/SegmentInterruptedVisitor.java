package kd.bos.mc.selfupgrade.framework;

import kd.bos.mc.selfupgrade.segment.Segment;

/**
 * 面向段的中断访问器
 *
 */
public interface SegmentInterruptedVisitor<T extends Segment> extends InterruptedVisitor<T> {}
