package kd.bos.mc.selfupgrade.shutdown;

public interface UpgradeSchedule {

    /**
     * The Redis helper puts the cluster name in front of this prefix.
     */
    String KEY_PERFIX = "MC:SELF:UPGRADE:";

    /**
     * 初始化
     *
     */
    void init();

    /**
     * 轮询间隔
     *
     * @return int
     */
    int interval();

    /**
     * 检测升级任务是否已经运行完毕
     *
     * @param updateId 升级记录id
     * @return boolean
     */
    boolean check(long updateId);


    /**
     * 执行关闭
     *
     * @param updateId 升级记录id
     */
    void execute(long updateId);
}
