/*
 * Runs a data-center upgrade as a series of phases, each a group of DMs ordered by DMSorter.
 * execute repairs scripts, creates a log record for every DM with a URL, starts the polling pools,
 * then for each phase invokes the upgrade service per DM, hands the returned task ids to the pools
 * and blocks on a one-count latch until it is released. A phase's result is read back from the DM
 * logs; a failed phase marks the whole run as failed but later phases still run. Product versions
 * are written only when every phase succeeds, and setRunningState and releaseStepLatch stop the
 * loop or unblock a waiting phase.
 */
package kd.bos.mc.selfupgrade.segment;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.mc.selfupgrade.BosServiceInvoker;
import kd.bos.mc.selfupgrade.DMResponse;
import kd.bos.mc.selfupgrade.DMSorter;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.ProcessCode;
import kd.bos.mc.selfupgrade.ScriptRepairer;
import kd.bos.mc.selfupgrade.SelfUpgradeException;
import kd.bos.mc.selfupgrade.UpgradeContext;
import kd.bos.mc.selfupgrade.framework.InterruptedVisitor;
import kd.bos.mc.selfupgrade.framework.InterruptibleSegment;
import kd.bos.mc.selfupgrade.log.DMLoggerHelper;
import kd.bos.mc.selfupgrade.model.DMStatus;
import kd.bos.mc.selfupgrade.model.vo.DM;
import kd.bos.mc.selfupgrade.model.vo.Product;
import kd.bos.mc.selfupgrade.polling.PollingPools;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 数据中心升级
 */
public class DataCenterUpdate extends SelfSegment implements InterruptibleSegment<DataCenterUpdate> {
    private static final Logger logger = LoggerFactory.getLogger(DataCenterUpdate.class);

    private final PollingPools pollingPools;
    private final DMLoggerHelper dmLoggerHelper;
    /**
     * The outer list holds phases in execution order; each inner list holds the DMs invoked
     * together within one phase.
     */
    private final List<List<DM>> orderedDMs;
    // key: dmLogId
    private final Map<Long, DMStatus> dmStatusMap;
    private final ScriptRepairer repairer;
    /**
     * Volatile because releaseStepLatch may run on a different thread from the one waiting in
     * stepExecute; it is replaced at the start of each phase.
     */
    private volatile CountDownLatch periodLatch;
    private volatile boolean running = true;

    public DataCenterUpdate() {
        super(ProcessCode.DATACENTER_UPDATE);
        DMSorter dmSorter = new DMSorter();
        List<DM> dms = parser.getDMs();
        // The pools are sized by the total DM count across all phases.
        pollingPools = new PollingPools(updateId(),dms.size());
        orderedDMs = dmSorter.sort(dms);
        dmLoggerHelper = new DMLoggerHelper(updateId());
        dmStatusMap = new HashMap<>();
        repairer = new ScriptRepairer();
    }

    @Override
    public boolean execute() {
        boolean allPeriodSuccess = true;
        try {
            // 修复脚本
            repairer.repair();

            // Returning here still runs the finally block, so the pools are stopped and metadata
            // is repaired even though polling never started.
            if (orderedDMs.isEmpty()) {
                logger.error("order dm is empty.");
                return false;
            }
            // Must run before any stepExecute call, because stepExecute looks up each DM's status
            // in dmStatusMap by the log id set here.
            initDMLog();
            pollingPools.start();
            // 分步执行
            for (List<DM> dms : orderedDMs) {
                // 异常终止业务逻辑直接异常退出
                if (!running) {
                    // Thrown into the catch below, so a terminated run returns false after
                    // cleanup.
                    throw new SelfUpgradeException("data center update is terminated.");
                }

                // 阶段之间执行是否成功不影响之后的阶段
                if (!stepExecute(dms)) {
                    allPeriodSuccess = false;
                }
            }
        } catch (Exception e) {
            logger.error("exception in execute datacenter update, updateId - {}", updateId(), e);
            allPeriodSuccess = false;
        } finally {
            pollingPools.stop();
            postExecute(allPeriodSuccess);
        }
        // Runs outside the try, so an exception from updateVersion propagates out of execute
        // instead of becoming false.
        if (allPeriodSuccess) {
            List<Product> products = parser.getProducts();
            // 更新版本号
            for (Product product : products) {
                selfParams.updateVersion(product.getNumber(), product.getVersion());
            }
        }
        return allPeriodSuccess;
    }

    public PollingPools getPollingPools() {
        return pollingPools;
    }

    /**
     * Does nothing before the first phase creates a latch; counting down a latch of one releases
     * the phase waiting on it.
     */
    public void releaseStepLatch() {
        if (periodLatch != null) {
            periodLatch.countDown();
        }
    }

    private CountDownLatch genPeriodLatch() {
        CountDownLatch latch = new CountDownLatch(1);
        this.periodLatch = latch;
        return latch;
    }

    /**
     * Repairs metadata whatever the outcome of the phases.
     */
    private void postExecute(boolean result) {
        // 修复元数据
        repairer.repairMetadata();
    }

    /**
     * 分阶段更新
     */
    public boolean stepExecute(List<DM> dms) {
        if (dms.isEmpty()) {
            return true;
        }
        Map<String, Long> taskLogMap = new HashMap<>(dms.size());
        // A fresh latch is registered with the pools before any task is added, so polling can
        // count down the latch of the current phase.
        CountDownLatch periodLatch = genPeriodLatch();
        pollingPools.setCountDownLatch(periodLatch);
        for (final DM dm : dms) {
            // 地址为空的DM未初始化日志，同样跳过
            if (StringUtils.isEmpty(dm.getLogId())) {
                continue;
            }
            long logId = Long.parseLong(dm.getLogId());
            DMStatus dmStatus = dmStatusMap.get(logId);
            dmStatus.setStatus(DMStatus.Status.RUNNING);
            DMResponse dmResponse = BosServiceInvoker.invokeUpgrade(dm, UpgradeContext.get().getRunningMode());
            dmStatus.setTaskId(Long.parseLong(dmResponse.getTaskId()));
            dmLoggerHelper.setTaskId(dmStatus);
            // The map is keyed by the task id string returned by the service, while the status
            // holds the parsed long.
            taskLogMap.put(dmResponse.getTaskId(), logId);
        }
        // If every DM in the phase lacked a URL, the phase passes without waiting.
        if (taskLogMap.isEmpty()) {
            return true;
        }
        pollingPools.addTasks(taskLogMap);
        try {
            // Blocks until the pools or releaseStepLatch count the latch down; an interrupt fails
            // only this phase.
            periodLatch.await();
        } catch (InterruptedException e) {
            logger.error("等待阶段轮询结果时线程中断， updateId {}", updateId());
            return false;
        }
        return getPeriodResult(taskLogMap.values());
    }

    public void setRunningState(boolean state) {
        this.running = state;
    }
    /*
     * 获取补丁执行结果
     */
    private boolean getPeriodResult(Collection<Long> logIds) {
        Map<Long, String> statusMap = dmLoggerHelper.batchGetDMStatus(logIds);
        for (final String status : statusMap.values()) {
            // Only SUCCESS and WARN count as passed, so statuses {SUCCESS, WARN} give true, while
            // any other status in the phase gives false.
            if (!status.equals(DMStatus.Status.SUCCESS.toString())
                    && !status.equals(DMStatus.Status.WARN.toString())) {
                return false;
            }
        }
        return true;
    }

    private void initDMLog() {
        for (List<DM> orderedDM : orderedDMs) {
            for (DM dm : orderedDM) {
                String dmUrl = dm.getDmUrl();
                if (StringUtils.isEmpty(dmUrl)){
                    continue;
                }
                DMStatus dmStatus = new DMStatus();
                dmStatus.setUpdateId(updateId());
                dmStatus.setDmUrl(dmUrl);
                long logId = dmLoggerHelper.init(dmStatus);
                dmStatusMap.put(logId, dmStatus);
                dm.setLogId(String.valueOf(logId));
            }
        }
    }

    @Override
    public int getOrder() {
        return 5;
    }

    @Override
    public void interrupt(InterruptedVisitor<DataCenterUpdate> visitor) {
        // Hands this segment to the visitor, which then decides how to interrupt it.
        visitor.visit(this);
    }

}
