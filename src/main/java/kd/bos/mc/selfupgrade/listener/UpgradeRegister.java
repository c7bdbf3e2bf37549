/*
 * Ties a runner's registration in SelfUpgradeManager to the upgrade lifecycle: registered at
 * start, removed at end by the result's update id.
 */
package kd.bos.mc.selfupgrade.listener;

import kd.bos.mc.selfupgrade.SelfUpgradeRunner;
import kd.bos.mc.selfupgrade.framework.SelfUpgradeManager;

/**
 * 自升级注册
 *
 */
public class UpgradeRegister implements UpgradeLifeCycleListener {

    private final SelfUpgradeRunner runner;

    /**
     * The runner is registered under its own update id.
     */
    public UpgradeRegister(SelfUpgradeRunner runner) {
        this.runner = runner;
    }

    @Override
    public void start() {
        // 注册退出逻辑
        SelfUpgradeManager.register(runner);
    }

    @Override
    public void end(ResultData resultData) {
        // 注销升级任务
        SelfUpgradeManager.unregister(resultData.getUpdateId());
    }
}
