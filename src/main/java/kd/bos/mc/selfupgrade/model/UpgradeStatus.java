/*
 * Mutable snapshot of one self-upgrade run. It combines the run's id, overall state, start time
 * and progress with the products in the patch, the product versions found before upgrading, and
 * the status of each step. Collections are held by reference as set, with no copying and no
 * defaults, so their getters return null until the matching setter is called.
 */
package kd.bos.mc.selfupgrade.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.mc.selfupgrade.model.vo.Product;

/**
 * 一次自升级的状态
 */
public class UpgradeStatus {

    private long id;
    private Status status;
    private Date startTime;
    /**
     * Progress is a bare int; no range is checked when it is set.
     */
    private int progress;
    private List<Product> products;
    /**
     * 升级前的产品版本，key：产品编码
     */
    private Map<String, String> currentVersions;
    /**
     * One entry per upgrade step, kept in the order the caller supplies.
     */
    private List<SegmentStatus> segmentStatuses;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public Map<String, String> getCurrentVersions() {
        return currentVersions;
    }

    public void setCurrentVersions(Map<String, String> currentVersions) {
        this.currentVersions = currentVersions;
    }

    public List<SegmentStatus> getSegmentStatuses() {
        return segmentStatuses;
    }

    public void setSegmentStatuses(List<SegmentStatus> segmentStatuses) {
        this.segmentStatuses = segmentStatuses;
    }

    /**
     * Only three overall states, so a run has no waiting state at this level.
     */
    public enum Status {
        RUNNING, SUCCESS, FAILURE
    }
}
