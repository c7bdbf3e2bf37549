/*
 * Mutable record of one upgrade step: the upgrade id it belongs to, the step's process code, its
 * state, and two timestamps stored as longs.
 */
package kd.bos.mc.selfupgrade.model;

import kd.bos.mc.selfupgrade.ProcessCode;

/**
 * 升级步骤的状态
 */
public class SegmentStatus {

    private long updateId;
    private ProcessCode processCode;
    private Status status;
    /**
     * startTime and modifyTime are raw long values; this class enforces no unit or clock.
     */
    private long startTime;
    private long modifyTime;

    public long getUpdateId() {
        return updateId;
    }

    public void setUpdateId(long updateId) {
        this.updateId = updateId;
    }

    public ProcessCode getProcessCode() {
        return processCode;
    }

    public void setProcessCode(ProcessCode processCode) {
        this.processCode = processCode;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * Four states, with none for a warned or terminated step as DMStatus has.
     */
    public enum Status {
        READY, RUNNING, SUCCESS, FAILURE
    }
}
