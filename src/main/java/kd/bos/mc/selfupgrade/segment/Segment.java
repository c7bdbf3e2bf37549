package kd.bos.mc.selfupgrade.segment;

import kd.bos.mc.selfupgrade.ProcessCode;

/**
 * 升级步骤
 *
 */
public interface Segment {

    /**
     * 执行
     */
    boolean execute();

    /**
     * 流程名称
     */
    ProcessCode getProcessCode();


}
