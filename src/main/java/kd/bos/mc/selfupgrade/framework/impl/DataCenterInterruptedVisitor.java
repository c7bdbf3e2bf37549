/*
 * Interrupts a data-center update: clears its running flag, stops its polling pools and releases
 * its step latch, logging any failure instead of throwing it.
 */
package kd.bos.mc.selfupgrade.framework.impl;

import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.framework.SegmentInterruptedVisitor;
import kd.bos.mc.selfupgrade.segment.DataCenterUpdate;

import org.slf4j.Logger;

public class DataCenterInterruptedVisitor implements SegmentInterruptedVisitor<DataCenterUpdate> {

    private static final Logger logger = LoggerFactory.getLogger(DataCenterInterruptedVisitor.class);

    @Override
    public void visit(DataCenterUpdate centerUpdate) {
        try {
            centerUpdate.setRunningState(false);
            //它本身是状态操作，有线程池在跑，所以需要对其线程池结束工作
            centerUpdate.getPollingPools().stop();
            //释放中断的Latch
            centerUpdate.releaseStepLatch();
        } catch (Throwable throwable) {
            // Any Throwable, including one from a null update, is only logged, so a failing step
            // skips the steps after it.
            logger.error("interrupt dataCenter update error.", throwable);
        }
    }
}
