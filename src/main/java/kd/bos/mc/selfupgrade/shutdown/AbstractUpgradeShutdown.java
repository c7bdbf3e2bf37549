/*
 * Sends a shutdown request for an upgrade and then polls check at a fixed interval until it
 * returns true. Nested post-shutdown helpers repair the records of an upgrade that was cut off.
 * The DB variant marks the stored status as failed and terminates the data-centre record, while
 * the process variant only terminates the data-centre record. The static helpers compare an id
 * with the "id" field of the most recent running upgrade log.
 */
package kd.bos.mc.selfupgrade.shutdown;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.ProcessCode;
import kd.bos.mc.selfupgrade.log.DMLoggerHelper;
import kd.bos.mc.selfupgrade.log.UpgradeStatusLogger;
import kd.bos.mc.selfupgrade.model.SegmentStatus;
import kd.bos.mc.selfupgrade.model.UpgradeStatus;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 抽象实现
 *
 */
public abstract class AbstractUpgradeShutdown implements UpgradeSchedule {


    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractUpgradeShutdown.class);

    /**
     * Shared by every subclass instance; any change affects the value interval() returns to all of
     * them.
     */
    public static int interval = 500;

    @Override
    public int interval() {
        return interval;
    }

    @Override
    public boolean check(long updateId) {
        return true;
    }

    public abstract void shutdown(long updateId);

    /**
     * Shutdown is requested first, then check is polled. The base check returns true, so unless a
     * subclass overrides it the loop ends after a single check.
     */
    @Override
    public void execute(long updateId) {
        shutdown(updateId);
        while (true) {
            long stime = System.currentTimeMillis();
            if (check(updateId)) {
                return;
            }
            // Sleeps only for the remainder of the interval. With an interval of 500 ms and a
            // check that took 120 ms, it sleeps 380 ms; a check taking 600 ms leads straight to
            // the next check.
            long execTime = System.currentTimeMillis() - stime;
            if (interval() > execTime) {
                try {
                    Thread.sleep(interval() - execTime);
                } catch (InterruptedException e) {
                    // The interrupt is logged and the loop goes on polling.
                    LOGGER.error(String.format("upgrade %d shutdown error.", updateId), e);
                }
            }
        }
    }


    /**
     * 是否为最后运行的任务ID
     *
     * @param updateId 任务ID
     * @return boolean
     */
    public static boolean isRecentRunningId(Long updateId) {
        Long recentRunningId = recentRunningId();
        // If there is no running log, or no id is given, the result is false rather than a null
        // comparison.
        if (recentRunningId == null || updateId == null) {
            return false;
        }
        return recentRunningId.equals(updateId);
    }

    /**
     * 最后运行的任务ID
     *
     * @return Long
     */
    public static Long recentRunningId() {
        Long recentUpdateId = null;
        JSONObject recentRunningLog = UpgradeStatusLogger.getRecentRunningLog();
        // An empty recent log means no upgrade is running. Otherwise the stored "id" is read as a
        // Long, which fastjson returns as null when the key is absent.
        if (recentRunningLog.isEmpty()) {
            return null;
        } else {
            recentUpdateId = recentRunningLog.getLong("id");
        }
        return recentUpdateId;
    }


    /**
     * The two repair steps run after an upgrade has been stopped.
     */
    public interface PostShutdown {
        /**
         * 更新错误的状态记录
         */
        void updateStatusRecord();

        /**
         * 更新错误的数据中心记录
         */
        void updateDMRecord();
    }


    /**
     * Holds the upgrade id and shares the data-centre repair, which sets that record to
     * terminated.
     */
    public abstract static class AbstractPostShutdown implements PostShutdown {

        final long updateId;

        AbstractPostShutdown(long updateId) {
            this.updateId = updateId;
        }

        @Override
        public void updateDMRecord() {
            DMLoggerHelper.updateStatusToTerminate(updateId);
        }


    }


    /**
     * Repairs both the status record and the data-centre record from the status log read at
     * construction.
     */
    public static class DBImpl extends AbstractPostShutdown {

        final JSONObject originLog;

        public DBImpl(long updateId) {
            super(updateId);
            // The log is loaded once here, so later calls work on this snapshot.
            originLog = UpgradeStatusLogger.getLog(updateId);
        }

        @Override
        public void updateStatusRecord() {
            // Writes a FAILURE status that keeps the stored progress. Only DATACENTER_UPDATE
            // segments are set to FAILURE; the other segments keep their stored status.
            Integer progress = originLog.getInteger("progress");
            UpgradeStatus upgradeStatus = new UpgradeStatus();
            upgradeStatus.setStatus(UpgradeStatus.Status.FAILURE);
            upgradeStatus.setProgress(progress);
            upgradeStatus.setId(updateId);
            List<SegmentStatus> segmentStatus = getSegmentStatus();
            for (SegmentStatus status : segmentStatus) {
                if (status.getProcessCode() == ProcessCode.DATACENTER_UPDATE) {
                    status.setStatus(SegmentStatus.Status.FAILURE);
                }
            }
            upgradeStatus.setSegmentStatuses(segmentStatus);
            UpgradeStatusLogger.updateStatus(updateId, upgradeStatus);
        }

        private List<SegmentStatus> getSegmentStatus() {
            String segments = originLog.getString("segments");
            // A null or empty "segments" string gives an empty list, so no segment is changed.
            if (StringUtils.isEmpty(segments)) {
                return new ArrayList<>(0);
            }
            // The string must parse to a JSON array of objects, because each element is cast to
            // JSONObject and mapped to SegmentStatus.
            JSONArray array = (JSONArray) JSON.parse(segments);
            List<SegmentStatus> result = new ArrayList<>(4);
            for (Object o : array) {
                JSONObject object = (JSONObject) o;
                SegmentStatus segmentStatus = JSON.toJavaObject(object, SegmentStatus.class);
                result.add(segmentStatus);
            }
            return result;
        }
    }


    /**
     * Leaves the status record as it is and terminates only the data-centre record.
     */
    public static class ProcessImpl extends AbstractPostShutdown {

        public ProcessImpl(long updateId) {
            super(updateId);
        }

        @Override
        public void updateStatusRecord() {
            // 不更新状态记录
        }
    }


    /**
     * The status record is written before the data-centre record is terminated.
     */
    public static void repairRecentRecord(long updateId) {
        DBImpl impl = new DBImpl(updateId);
        impl.updateStatusRecord();
        impl.updateDMRecord();
    }
}
