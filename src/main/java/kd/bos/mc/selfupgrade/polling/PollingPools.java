/*
 * Tracks a batch of remote deployment tasks for one upgrade until each reports a final state.
 * start launches one PollingThread, which every five seconds asks MQDeployService for each task's
 * status. For each finished task it records the result through DMLoggerHelper, advances the
 * upgrade progress and drops the task. When no tasks remain, the thread counts down the latch
 * given by setCountDownLatch so the waiting step continues; the latch must be set before that
 * happens. stop ends the loop after the current pass and writes the progress.
 */
package kd.bos.mc.selfupgrade.polling;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.ProgressControl;
import kd.bos.mc.selfupgrade.log.DMLoggerHelper;
import kd.bos.mc.selfupgrade.log.UpgradeStatusLogger;
import kd.bos.mc.selfupgrade.model.DMStatus;
import kd.bos.mc.selfupgrade.support.RetryTemplate;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.web.DispatchServiceHelper;

import org.slf4j.Logger;

public class PollingPools {

    private static final Logger logger = LoggerFactory.getLogger(PollingPools.class);

    public static final String DEFAULT_LOG_ID = "0";

    private static final long INTERVAL = 5000;

    private final long updateId;

    /**
     * Volatile so that a stop called from another thread is seen by the polling loop.
     */
    private volatile boolean isRunning = false;

    private volatile CountDownLatch countDownLatch;

    private final ProgressControl progressControl;
    /**
     * Task ids to poll; only the keys are read. The polling thread removes entries from this map,
     * and addTasks replaces its whole content.
     */
    private Map<String, Long> tasks = new HashMap<>();

    /**
     * dmCount sizes the progress counter, which counts down once for each finished task.
     */
    public PollingPools(long updateId, int dmCount) {
        this.updateId = updateId;
        this.progressControl = new ProgressControl(dmCount);
    }

    /**
     * Synchronized together with the flag check, so repeated calls start only one polling thread
     * per instance.
     */
    public synchronized void start() {
        if (!isRunning) {
            isRunning = true;
            ThreadPools.executeOnceIncludeRequestContext("pollingPools-" + updateId, new PollingThread());
        }
    }

    public void addTasks(Map<String, Long> tasks) {
        this.tasks.clear();
        this.tasks.putAll(tasks);
    }

    public class PollingThread implements Runnable {

        @Override
        public void run() {
            try {
                while (isRunning) {
                    logger.info("current task size is {}", tasks.size());
                    for (Iterator<String> it = tasks.keySet().iterator(); it.hasNext(); ) {
                        String taskId = it.next();
                        JSONObject status = getStatus(taskId);
                        // A response without a status key yields the string "null", which has no
                        // entry in dict.
                        DMStatus.Status enumStatus = dict.get(String.valueOf(status.get("status")));
                        // 状态查询失败时无状态，留待下次轮询
                        if (status.containsKey("status") && enumStatus != DMStatus.Status.RUNNING) {
                            // Any reported status other than RUNNING is final. The task's log row
                            // is updated, progress moves one step, and the task is removed through
                            // the iterator so the loop can keep iterating.
                            DMLoggerHelper.updateStatus(Long.parseLong(taskId), enumStatus);
                            UpgradeStatusLogger.updateProgress(updateId, progressControl.countDown().getProgress());
                            it.remove();
                        }

                        // Checked inside the loop so the step is released right after the last
                        // task finishes, not after the next sleep.
                        if (tasks.isEmpty()) {
                            logger.info("release current step");
                            releaseStep();
                        }
                    }
                    try {
                        Thread.sleep(INTERVAL);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the loop goes on until isRunning is
                        // cleared.
                        logger.error("poling thread is interrupted. updateId {}", updateId, e);
                    }
                }
            } catch (Exception e) {
                // An unexpected error still releases the latch, so the waiting step is not left
                // blocked.
                logger.error("轮询阶段升级结果异常，updateId {}", updateId, e);
                releaseStep();
            }
        }
    }

    private void releaseStep() {
        countDownLatch.countDown();
    }

    public JSONObject getStatus(String taskId) {
        return RetryTemplate.execute(() -> get4MC(taskId));
    }

    private JSONObject get4MC(String taskId) {
        JSONObject res = new JSONObject();
        Map<String, Object> params = this.genGetStatusParams(taskId);
        try {
            // A null result, or a success flag that is missing or false, is turned into an
            // exception. That exception is logged, and the empty object is returned, which the
            // loop treats as not yet finished.
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBOSService("MQDeployService",
                "deployMC", new Object[]{params});
            logger.info(String.format("升级ID[%s]返回数据：%s", taskId, result));
            if (Objects.isNull(result)) {
                throw new Exception(ResManager.loadKDString("返回数据为空", "PollingPools_0",
                    "bos-mc-selfupgrade"));
            }
            JSONObject resp = new JSONObject(result);
            Boolean success = resp.getBoolean("success");
            if (Objects.isNull(success) || !success) {
                throw new Exception(String.format(ResManager.loadKDString("请求返回异常：%s。",
                    "PollingPools_1", "bos-mc-selfupgrade"),resp));
            }
            res = resp.getJSONObject("data");
            // The task id is added to the returned data so the result names its task.
            res.put("taskid", taskId);
        } catch (Exception e) {
            String details = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error(details);
        }
        return res;
    }

    /**
     * Builds {"type":"p","params":{"taskid":id,"logid":"0"}}, the request body for a status query.
     */
    public Map<String, Object> genGetStatusParams(String taskId) {
        Map<String, Object> res = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        params.put("taskid", taskId);
        params.put("logid", DEFAULT_LOG_ID);
        res.put("type", "p");
        res.put("params", params);
        return res;
    }

    public void setCountDownLatch(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }

    public void stop() {
        // Only the first call after start writes the progress.
        if (isRunning) {
            isRunning = false;
            UpgradeStatusLogger.updateProgress(updateId, progressControl.getProgress());
        }
    }

    /**
     * Maps remote status codes to DMStatus values. Among these codes, only "2" keeps a task in the
     * poll.
     */
    public static Map<String, DMStatus.Status> dict = new HashMap<String, DMStatus.Status>();

    static {
        dict.put("0", DMStatus.Status.FAILURE);
        dict.put("1", DMStatus.Status.SUCCESS);
        dict.put("2", DMStatus.Status.RUNNING);
        dict.put("5", DMStatus.Status.WARN);
    }


}
