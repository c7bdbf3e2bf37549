package kd.bos.mc.selfupgrade.listener;

/**
 * 自升级声明周期监听器
 * 在自升级的某一个阶段执行的任务
 * <p>
 * 每个监听任务都需要保证能够执行完成，二有其监听者负责
 */
public interface UpgradeLifeCycleListener {

    /**
     * 开始之前
     */
    default void start() {}

    /**
     * 当自升级结束时，不论成功失败他都会被调用
     *
     * {@link ResultData}主要用于表示此次升级的结果。
     */
    default void end(ResultData resultData) {}
}
