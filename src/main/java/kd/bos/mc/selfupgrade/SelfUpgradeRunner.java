/*
 * Runs one self-upgrade on a pool thread. It prepares the thread-local UpgradeContext, builds the
 * step segments, and executes them in order while lifecycle listeners observe the start and the
 * end. The launcher's latch is counted down once the state is RUNNING, or once preparation fails,
 * and again in the finally block. The extra count-down is harmless because counting down past zero
 * does nothing. state and current are volatile because shutdown is called from another thread to
 * interrupt a running data-center segment. Everything stored in UpgradeContext is visible only on
 * the thread that executes run.
 */
package kd.bos.mc.selfupgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.mc.selfupgrade.framework.impl.DataCenterInterruptedVisitor;
import kd.bos.mc.selfupgrade.listener.ResultData;
import kd.bos.mc.selfupgrade.listener.UpgradeLifeCycleListener;
import kd.bos.mc.selfupgrade.log.UpgradeStatusLogger;
import kd.bos.mc.selfupgrade.model.SegmentStatus;
import kd.bos.mc.selfupgrade.model.UpgradeStatus;
import kd.bos.mc.selfupgrade.model.vo.Product;
import kd.bos.mc.selfupgrade.parser.ProfileParser;
import kd.bos.mc.selfupgrade.parser.ProfileParserFactory;
import kd.bos.mc.selfupgrade.segment.DataCenterUpdate;
import kd.bos.mc.selfupgrade.segment.LogProxySegment;
import kd.bos.mc.selfupgrade.segment.SegmentFactory;
import kd.bos.mc.selfupgrade.segment.SelfSegment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelfUpgradeRunner implements Runnable {

    private final static Logger logger = LoggerFactory.getLogger(SelfUpgradeRunner.class);

    private final long updateId;

    private final Map<String, Object> args;

    private final CountDownLatch countDownLatch;
    private ProfileParser parser;

    /**
     * Built by setSegmentsStatus from the "steps" argument and executed strictly in list order.
     */
    private List<SelfSegment> segments;

    private UpgradeStatusLogger upgradeStatusLogger;

    private final List<UpgradeLifeCycleListener> listeners;

    /**
     * Segment being executed, read by shutdown on another thread. After the loop ends it keeps
     * pointing at the last segment that was started.
     */
    private volatile SelfSegment current;

    public SelfUpgradeRunner(long updateId,
                             Map<String, Object> args,
                             CountDownLatch countDownLatch) {
        this.updateId = updateId;
        this.args = args;
        this.countDownLatch = countDownLatch;
        this.listeners = new LinkedList<>();
    }

    /**
     * Set to RUNNING only by run; SHUTDOWN and TERMINATED arrive only through setState.
     */
    private volatile State state = State.PREPARING;


    private void initialize() {
        // The parser is chosen by running mode and must exist before initUpgradeContext, which
        // stores it and reads its product list.
        this.parser = ProfileParserFactory.create(RunningMode.parse(this.args.get("runningMode")));
        this.upgradeStatusLogger = new UpgradeStatusLogger();
    }

    private List<SelfSegment> initSegment(List<String> steps, RunningMode runningMode) {
        SegmentFactory segmentFactory = new SegmentFactory(steps, runningMode);
        return segmentFactory.getSegments();
    }

    @Override
    public void run() {
        try {
            initialize();
            // Order matters: initUpgradeContext creates the UpgradeStatus that setSegmentsStatus
            // then fills with segment statuses.
            initUpgradeContext();
            setSegmentsStatus();
        } catch (RuntimeException e) {
            // 升级未能开始，同样释放启动方
            countDownLatch.countDown();
            throw e;
        }

        // From here on, the end listeners and the final status update run whatever a segment does.
        UpgradeStatus upgradeStatus = UpgradeContext.get().getUpgradeStatus();
        UpgradeStatus.Status status = UpgradeStatus.Status.SUCCESS;
        try {
            callStartListeners();
            // Errors from start listeners are only logged, so one failing listener neither stops
            // the others nor the upgrade.
            upgradeStatusLogger.create(upgradeStatus);
            state = State.RUNNING;
            // release the launcher once the upgrade has started
            countDownLatch.countDown();

            // run start.
            for (SelfSegment segment : segments) {
                // update current status.
                current = segment;
                LogProxySegment logProxySegment = new LogProxySegment(segment);
                // A segment returning false ends the loop, skips the later segments and marks the
                // upgrade FAILURE. An exception from a segment reaches the catch with the same
                // result.
                boolean segResult = logProxySegment.execute();
                if (!segResult) {
                    status = UpgradeStatus.Status.FAILURE;
                    break;
                }
            }

        } catch (Exception e) {
            status = UpgradeStatus.Status.FAILURE;
            logger.error("execute segment error.", e);
        } finally {
            ResultData resultData = getResultData(status);
            callEndListeners(resultData);
            upgradeStatus.setStatus(status);
            upgradeStatusLogger.updateStatus(upgradeStatus);
            // A no-op if the latch already reached zero. It still releases the launcher if
            // upgradeStatusLogger.create threw before the earlier count-down.
            countDownLatch.countDown();
        }
    }

    private void callStartListeners() {
        for (UpgradeLifeCycleListener listener : listeners) {
            try {
                listener.start();
            } catch (Exception e) {
                logger.error("call start listener error. listener is {}", listener.getClass(), e);
            }
        }
    }

    private void callEndListeners(ResultData resultData) {
        for (UpgradeLifeCycleListener listener : listeners) {
            try {
                listener.end(resultData);
            } catch (Exception e) {
                logger.error("call end listener error. listener is {}", listener.getClass(), e);
            }
        }
    }

    public long getUpdateId() {
        return updateId;
    }

    /**
     * Synchronized so concurrent calls check the state one at a time. A runner already in SHUTDOWN
     * or TERMINATED is rejected with an exception. In PREPARING nothing happens. In RUNNING, only
     * a DataCenterUpdate segment is interrupted, through a DataCenterInterruptedVisitor. The state
     * itself is not changed here.
     */
    public synchronized void shutdown() {
        if (this.state == State.SHUTDOWN) {
            throw new SelfUpgradeException("upgrade has shutdown.");
        }
        if(this.state == State.TERMINATED) {
            throw new SelfUpgradeException("upgrade has terminated.");
        }

        if(this.state == State.RUNNING) {
            // 如果目前在运行数据中心，则立刻中断
            if (current instanceof DataCenterUpdate) {
                DataCenterInterruptedVisitor visitor = new DataCenterInterruptedVisitor();
                ((DataCenterUpdate) current).interrupt(visitor);
            }
            // 其他任务目前不支持中断
        }
    }

    public void setState(State state) {
        this.state = state;
    }

    public void addListener(UpgradeLifeCycleListener listener) {
        this.listeners.add(listener);
    }

    private ResultData getResultData(UpgradeStatus.Status status) {

        List<Product> products = this.parser.getProducts();
        // result is true only for SUCCESS. Numbers are compared ignoring case, so "COSMIC_MC" also
        // fills mcVer; products other than cosmic_mc and cosmic_bos are ignored.
        ResultData.Builder builder = ResultData.builder()
                .result((UpgradeStatus.Status.SUCCESS == status))
                .updateId(updateId);
        for (Product product : products) {
            if(product.getNumber().equalsIgnoreCase("cosmic_mc")) {
                builder.mcVer(product.getVersion());
            } else if(product.getNumber().equalsIgnoreCase("cosmic_bos")) {
                builder.bosVer(product.getVersion());
            }
        }
        return builder.build();
    }

    private void initUpgradeContext() {
        UpgradeContext ctx = UpgradeContext.get();
        ctx.setUpdateId(updateId);
        ctx.setParser(parser);

        UpgradeStatus upgradeStatus = new UpgradeStatus();
        upgradeStatus.setStatus(UpgradeStatus.Status.RUNNING);
        upgradeStatus.setStartTime(new Date());
        upgradeStatus.setId(updateId);
        ctx.setUpgradeStatus(upgradeStatus);
        ctx.setUpgradeStatusLogger(upgradeStatusLogger);
        upgradeStatus.setProducts(parser.getProducts());
        // Read before any segment runs, so these are the versions installed when the upgrade
        // began.
        Map<String, String> currentVersions = SelfParamsHelper.getInstance().getVersions();
        upgradeStatus.setCurrentVersions(currentVersions);
    }


    private void setSegmentsStatus() {
        // A missing "steps" key gives an empty list, which is passed to SegmentFactory as is. The
        // running mode is parsed again from the same argument that initialize used.
        List<String> steps = (List<String>) this.args.getOrDefault("steps",
                new ArrayList<>(0));
        Object argRunningMode = this.args.get("runningMode");
        RunningMode runningMode = RunningMode.parse(argRunningMode);
        segments = initSegment(steps, runningMode);
        List<SegmentStatus> segmentStatuses =
                new LinkedList<>();
        // One READY status per segment, in segment order, tagged with this update id and the
        // segment's process code.
        for (SelfSegment segment : segments) {
            SegmentStatus segmentStatus = new SegmentStatus();
            segmentStatus.setUpdateId(this.updateId);
            segmentStatus.setProcessCode(segment.getProcessCode());
            segmentStatus.setStatus(SegmentStatus.Status.READY);
            segmentStatuses.add(segmentStatus);
        }

        UpgradeContext upgradeContext = UpgradeContext.get();
        upgradeContext.setRunningMode(runningMode);
        upgradeContext.getUpgradeStatus().setSegmentStatuses(segmentStatuses);
    }

    enum State {
        PREPARING, RUNNING, TERMINATED, SHUTDOWN
    }

}
