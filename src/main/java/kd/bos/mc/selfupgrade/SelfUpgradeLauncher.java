/*
 * Starts one self-upgrade asynchronously and returns its generated id. run builds a
 * SelfUpgradeRunner, registers its lifecycle listeners, and submits it to a thread pool as
 * "selfUpgrade-<id>". It then blocks on a one-count latch that the runner releases once the
 * upgrade has started or its preparation has failed. The caller therefore waits for the start, not
 * for the segments to finish.
 */
package kd.bos.mc.selfupgrade;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.mc.selfupgrade.listener.AdminPermissionUpdater;
import kd.bos.mc.selfupgrade.listener.ApiAnonymousListener;
import kd.bos.mc.selfupgrade.listener.ConfigUpdaterListener;
import kd.bos.mc.selfupgrade.listener.DbTemplateUpdateListener;
import kd.bos.mc.selfupgrade.listener.LangFieldCompatibleListener;
import kd.bos.mc.selfupgrade.listener.MCProfileListener;
import kd.bos.mc.selfupgrade.listener.RouteKeyUpdateListener;
import kd.bos.mc.selfupgrade.listener.UpgradeRegister;
import kd.bos.mc.selfupgrade.listener.UpgradeSemaphoreListener;
import kd.bos.threads.ThreadPools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelfUpgradeLauncher {

    private final static Logger logger = LoggerFactory.getLogger(SelfUpgradeLauncher.class);

    public long run(Map<String, Object> args) throws SelfUpgradeException {
        long updateId = UpdateIdUtils.genUpdateId();

        CountDownLatch latch = new CountDownLatch(1);
        try {
            // Listeners are called in this registration order at start and at end. UpgradeRegister
            // receives the runner itself, and UpgradeSemaphoreListener receives the id that run
            // returns.
            SelfUpgradeRunner runner = new SelfUpgradeRunner(updateId, args, latch);
            runner.addListener(new ApiAnonymousListener());
            runner.addListener(new RouteKeyUpdateListener());
            runner.addListener(new DbTemplateUpdateListener());
            runner.addListener(new ConfigUpdaterListener());
            runner.addListener(new UpgradeSemaphoreListener(updateId));
            runner.addListener(new UpgradeRegister(runner));
            runner.addListener(new LangFieldCompatibleListener());
            runner.addListener(new MCProfileListener());
            runner.addListener(new AdminPermissionUpdater());
            ThreadPools.executeOnceIncludeRequestContext(
                    "selfUpgrade-" + updateId,
                    runner);

            // The id is returned even when the runner's preparation threw, because the runner
            // releases the latch on that path too.
            latch.await();
            return updateId;

        } catch (InterruptedException e) {
            logger.error("thread is interrupted.", e);
            throw new SelfUpgradeException("thread is interrupted", e);
        } catch (Exception e) {
            // A SelfUpgradeException is passed on unchanged; any other exception is logged and
            // wrapped in one.
            if (e instanceof SelfUpgradeException) {
                throw e;
            }
            logger.error("execute self upgrade error.", e);
            throw new SelfUpgradeException("execute self upgrade error.", e);
        }
    }
}
