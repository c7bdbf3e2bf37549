package kd.bos.mc.selfupgrade.framework;

import kd.bos.mc.selfupgrade.segment.Segment;

/**
 * 能够被中断的段（步骤阶段，调度阶段）
 *
 */
public interface InterruptibleSegment<T extends Segment> extends Interruptible<T> {}
