/*
 * Decorates another segment so its run is recorded in the upgrade status held by UpgradeContext.
 * Before delegating, matching segment statuses are marked running with a start time. Afterwards
 * they are marked success or failure with a modify time, a progress value is set, and the whole
 * status is saved through the context's status logger.
 */
package kd.bos.mc.selfupgrade.segment;

import java.util.List;

import kd.bos.mc.selfupgrade.ProcessCode;
import kd.bos.mc.selfupgrade.UpgradeContext;
import kd.bos.mc.selfupgrade.model.SegmentStatus;
import kd.bos.mc.selfupgrade.model.UpgradeStatus;

public class LogProxySegment implements Segment {

    private final Segment segment;
    private boolean result;

    public LogProxySegment(Segment segment) {
        this.segment = segment;
    }

    /**
     * afterExecution runs in finally, so if the wrapped segment throws, result keeps its previous
     * value (false on a first run), FAILURE is recorded, and the exception still propagates.
     */
    @Override
    public boolean execute() {
        try {
            beforeExecution();
            result = segment.execute();
        } finally {
            afterExecution();
        }
        return result;
    }

    @Override
    public ProcessCode getProcessCode() {
        return segment.getProcessCode();
    }

    public void beforeExecution() {
        UpgradeStatus upgradeStatus = UpgradeContext.get().getUpgradeStatus();
        List<SegmentStatus> segmentStatuses = upgradeStatus.getSegmentStatuses();
        for (SegmentStatus segmentStatus : segmentStatuses) {
            // Every status entry with this segment's process code is updated; if none matches, the
            // status is saved unchanged.
            if (this.getProcessCode() == segmentStatus.getProcessCode()) {
                segmentStatus.setStatus(SegmentStatus.Status.RUNNING);
                segmentStatus.setStartTime(System.currentTimeMillis());
            }
        }
        UpgradeContext.get().getUpgradeStatusLogger().updateStatus(upgradeStatus);
    }

    public void afterExecution() {
        SegmentStatus.Status status = result ? SegmentStatus.Status.SUCCESS : SegmentStatus.Status.FAILURE;
        UpgradeStatus upgradeStatus = UpgradeContext.get().getUpgradeStatus();
        List<SegmentStatus> segmentStatuses = upgradeStatus.getSegmentStatuses();
        for (SegmentStatus segmentStatus : segmentStatuses) {
            if (this.getProcessCode() == segmentStatus.getProcessCode()) {
                segmentStatus.setStatus(status);
                segmentStatus.setModifyTime(System.currentTimeMillis());
            }
        }
        // Progress comes from the wrapped segment's process code even on failure; codes other than
        // the two mapped ones give 0.
        upgradeStatus.setProgress(getProgress());
        UpgradeContext.get().getUpgradeStatusLogger().updateStatus(upgradeStatus);
    }

    private int getProgress() {
        int result = 0;
        switch (this.getProcessCode()) {
            case STATIC_RESOURCE:
                result = 20;
                break;
            case DATACENTER_UPDATE:
                result = 100;
                break;
            default:
                break;
        }
        return result;
    }

}
