/*
 * Mutable per-package status record that ties a DM log id to its upgrade id, deployment task id
 * and package URL.
 */
package kd.bos.mc.selfupgrade.model;

/**
 * 单个.dm的升级状态
 */
public class DMStatus {

    /**
     * dm日志id
     */
    private long id;
    private long updateId;
    /**
     * 部署服务的任务id
     */
    private long taskId;
    private String dmUrl;
    /**
     * New instances read as WAITING until a caller sets another state.
     */
    private Status status = Status.WAITING;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUpdateId() {
        return updateId;
    }

    public void setUpdateId(long updateId) {
        this.updateId = updateId;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getDmUrl() {
        return dmUrl;
    }

    public void setDmUrl(String dmUrl) {
        this.dmUrl = dmUrl;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Six states; unlike the segment and upgrade enums, this one has WAITING, WARN and TERMINATED.
     */
    public enum Status {
        WAITING, RUNNING, SUCCESS, FAILURE, WARN, TERMINATED
    }
}
