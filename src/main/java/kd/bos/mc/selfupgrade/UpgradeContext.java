/*
 * Holds the state of the upgrade running on the current thread: update id, parser, status, status
 * logger and running mode. Each thread gets its own instance on its first call to get. A thread
 * lifecycle listener removes the instance when the thread ends, so a reused pool thread starts
 * with defaults. Values set on one thread are invisible to other threads.
 */
package kd.bos.mc.selfupgrade;

import kd.bos.mc.selfupgrade.log.UpgradeStatusLogger;
import kd.bos.mc.selfupgrade.model.UpgradeStatus;
import kd.bos.mc.selfupgrade.parser.ProfileParser;
import kd.bos.thread.ThreadLifeCycleListener;
import kd.bos.thread.ThreadLifeCycleManager;

public class UpgradeContext {

    private static final ThreadLocal<UpgradeContext> TL_CONTEXT =
            ThreadLocal.withInitial(UpgradeContext::new);
    static {
        ThreadLifeCycleManager.addListener(new ThreadLifeCycleListener() {
            @Override
            public void start() {

            }

            @Override
            public void end() {
                TL_CONTEXT.remove();
            }
        });
    }

    private long updateId;

    private UpgradeStatusLogger upgradeStatusLogger;

    private UpgradeStatus upgradeStatus;

    private ProfileParser parser;

    /**
     * LOCAL until a runner sets the mode parsed from its arguments; updateId likewise stays 0
     * until it is set.
     */
    private RunningMode runningMode = RunningMode.LOCAL;

    public void setRunningMode(RunningMode runningMode) {
        this.runningMode = runningMode;
    }

    public RunningMode getRunningMode() {
        return runningMode;
    }

    /**
     * Never returns null: when no instance exists yet, one is created with default field values.
     */
    public static UpgradeContext get() {
        return TL_CONTEXT.get();
    }

    public long getUpdateId() {
        return updateId;
    }

    public void setUpdateId(long updateId) {
        this.updateId = updateId;
    }

    public UpgradeStatus getUpgradeStatus() {
        return upgradeStatus;
    }

    public void setUpgradeStatus(UpgradeStatus upgradeStatus) {
        this.upgradeStatus = upgradeStatus;
    }

    public ProfileParser getParser() {
        return parser;
    }

    public void setParser(ProfileParser parser) {
        this.parser = parser;
    }

    public UpgradeStatusLogger getUpgradeStatusLogger() {
        return upgradeStatusLogger;
    }

    public void setUpgradeStatusLogger(UpgradeStatusLogger upgradeStatusLogger) {
        this.upgradeStatusLogger = upgradeStatusLogger;
    }
}
