/*
 * Base for the segments this upgrade runs itself: each is bound to one process code and gets the
 * context's profile parser, the self-upgrade parameters instance, and a log helper keyed by update
 * id and process code.
 */
package kd.bos.mc.selfupgrade.segment;

import kd.bos.mc.selfupgrade.ProcessCode;
import kd.bos.mc.selfupgrade.SelfParamsHelper;
import kd.bos.mc.selfupgrade.UpgradeContext;
import kd.bos.mc.selfupgrade.log.UpgradeLoggerHelper;
import kd.bos.mc.selfupgrade.model.UpgradeStatus;
import kd.bos.mc.selfupgrade.parser.ProfileParser;

/**
 * 自己的升级步骤
 *
 */
public abstract class SelfSegment implements Comparable<SelfSegment>, Segment {

    /**
     * 步骤进程标识
     */
    private final ProcessCode processCode;

    protected SelfParamsHelper selfParams;

    protected ProfileParser parser;
    /**
     * logger帮助类
     */
    protected UpgradeLoggerHelper loggerHelper;

    /**
     * Instance initializers run before the constructor body, so ctx is set when the constructor
     * reads the parser and update id.
     */
    UpgradeContext ctx = UpgradeContext.get();

    public SelfSegment(ProcessCode processCode) {
        this.parser = ctx.getParser();
        this.processCode = processCode;
        this.selfParams = SelfParamsHelper.getInstance();
        this.loggerHelper = new UpgradeLoggerHelper(ctx.getUpdateId(), processCode);
    }

    /**
     * 执行
     */
    @Override
    public abstract boolean execute();


    public long updateId() {
        return ctx.getUpdateId();
    }

    public UpgradeStatus upgradeStatus() {
        return ctx.getUpgradeStatus();
    }

    /**
     * 流程名称
     */
    @Override
    public ProcessCode getProcessCode() {
        return processCode;
    }

    public String getName() {
        return processCode.getDescription();
    }


    public abstract int getOrder();


    @Override
    public int compareTo(SelfSegment o) {
        // Negative when this order is lower, so sorting puts lower orders first; order 1 against 3
        // gives -2.
        return this.getOrder() - o.getOrder();
    }

    interface InnerExecution {
        boolean update();
    }

}
