/*
 * Marks one upgrade as in progress between start and end: when CommonUtils.isZkDeploy() holds, it
 * sets and removes an UpgradeSemaphore signal; otherwise it acquires and releases a Redis marker
 * under a fixed key.
 */
package kd.bos.mc.selfupgrade.listener;

import kd.bos.mc.selfupgrade.util.CommonUtils;
import kd.bos.mc.selfupgrade.util.RedisSelfUpgradeMarker;
import kd.bos.mc.selfupgrade.util.UpgradeSemaphore;

/**
 * 升级信号标记
 *
 */
public class UpgradeSemaphoreListener implements UpgradeLifeCycleListener {

    private final long updateId;

    public UpgradeSemaphoreListener(long updateId) {
        this.updateId = updateId;
    }

    @Override
    public void start() {
        // 本地环境标识
        if (CommonUtils.isZkDeploy()) {
            UpgradeSemaphore.setSignal(updateId);
        } else {
            // 标识需要做Redis的处理
            RedisSelfUpgradeMarker marker = new RedisSelfUpgradeMarker("MC_SELF_UPGRADE_NEV_KEY");
            // The update id is passed as a string, and end releases the same string.
            marker.acquire(String.valueOf(updateId));
        }
    }

    @Override
    public void end(ResultData resultData) {
        // 本地环境标识
        if (CommonUtils.isZkDeploy()) {
            // This branch uses the result's update id, while the Redis branch uses the id given to
            // the constructor.
            UpgradeSemaphore.removeSignal(resultData.getUpdateId());
        } else {
            // 标识需要做Redis的处理
            RedisSelfUpgradeMarker marker = new RedisSelfUpgradeMarker("MC_SELF_UPGRADE_NEV_KEY");
            marker.release(String.valueOf(updateId));
        }
    }
}
