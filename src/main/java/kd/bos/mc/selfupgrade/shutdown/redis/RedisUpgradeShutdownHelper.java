/*
 * Requests a shutdown by adding the upgrade id to a cluster-scoped set in a distributed cache.
 * init uses reflection to register a proxy with RedisScheduleTaskHelper, which polls that set
 * through RedisScheduleTaskHandler. For each id, the handler either stops the running upgrade and
 * terminates its data-centre record, or repairs the records under a distributed lock. In both
 * cases the id is then removed from the set.
 */
package kd.bos.mc.selfupgrade.shutdown.redis;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dlock.DLock;
import kd.bos.mc.selfupgrade.framework.SelfUpgradeManager;
import kd.bos.mc.selfupgrade.shutdown.AbstractUpgradeShutdown;
import kd.bos.mc.selfupgrade.util.RedisSelfUpgradeMarker;
import kd.bos.mc.selfupgrade.util.SystemParam;

/**
 * 处理结果记录数据
 *
 */
public class RedisUpgradeShutdownHelper extends AbstractUpgradeShutdown {

    private static final String MC_SELF_UPGRADE = "MC_SELF_UPGRADE";

    private static final String KEY_SUFFIX = "SELF";

    /**
     * 60 * 60 * 12 = 43200, passed as the expiry when an id is added to the set.
     */
    public static final int DEFAULT_EXPIRE_TIME = 60 * 60 * 12;

    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(MC_SELF_UPGRADE);

    /**
     * Returned to the scheduler as the polling interval of the registered task.
     */
    public static long roundRobinInterval = 1000;

    private static final RedisUpgradeShutdownHelper INSTANCE = new RedisUpgradeShutdownHelper();

    private RedisUpgradeShutdownHelper() {

    }

    public static AbstractUpgradeShutdown getInstance() {
        return INSTANCE;
    }

    /**
     * Both classes are looked up by name, and a dynamic proxy implementing RedisScheduleTask is
     * passed to the static add method under the MC_SELF_UPGRADE name. Any Throwable, including a
     * missing class, is logged, and init returns normally.
     */
    @Override
    public void init() {
        try {
            Class<?> clazz = Class.forName("kd.bos.mc.utils.redis.RedisScheduleTaskHelper");
            Class<?> redisScheduleTaskClazz = Class
                    .forName("kd.bos.mc.utils.redis.RedisScheduleTaskHelper$RedisScheduleTask");
            Method method = clazz.getDeclaredMethod("add", String.class, redisScheduleTaskClazz);
            Object function = Proxy.newProxyInstance(RedisUpgradeShutdownHelper.class.getClassLoader(),
                    new Class<?>[]{redisScheduleTaskClazz}, new RedisScheduleTaskHandler());
            method.invoke(null, MC_SELF_UPGRADE, function);
        } catch (Throwable throwable) {
            LOGGER.error("load RedisScheduleTaskHelper failure.", throwable);
        }
    }


    /**
     * Only records the request in the shared set; the scheduled task does the actual stopping.
     */
    @Override
    public void shutdown(long updateId) {
        CACHE.addToSet(getSetKey(), new String[]{String.valueOf(updateId)}, DEFAULT_EXPIRE_TIME);
    }

    /**
     * Delegates to the base check, which returns true, so execute returns right after shutdown
     * adds the id.
     */
    @Override
    public boolean check(long updateId) {
        return super.check(updateId);
    }


    /**
     * 轮询任务执行者
     */
    public static class RedisScheduleTaskHandler implements InvocationHandler {

        /**
         * Dispatches on the name of the RedisScheduleTask method the scheduler calls and returns
         * null for any name not handled below.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            switch (methodName) {
                case "getInterval":
                    return roundRobinInterval;
                case "getKey":
                    return getSetKey();
                case "getValue": {
                    if (args[0] instanceof DistributeSessionlessCache) {
                        DistributeSessionlessCache cache = (DistributeSessionlessCache) args[0];
                        // Every set member is converted with Long.valueOf, so each entry must be a
                        // decimal id string.
                        return Arrays.stream(cache.getSetValues(getSetKey())).map(Long::valueOf)
                                .collect(Collectors.toList());
                    }
                }
                case "check": {
                    if (args[0] instanceof Long) {
                        Long updateId = (Long) args[0];
                        Set<String> updateIds = new RedisSelfUpgradeMarker("MC_SELF_UPGRADE_NEV_KEY")
                                .getUniqueIds();
                        // An id counts as live only when it is the most recent running id and also
                        // appears in the marker's unique ids. It then returns whatever
                        // SelfUpgradeManager.exists reports. Otherwise the records are repaired
                        // and false is returned.
                        if (isRecentRunningId(updateId) && updateIds.contains(String.valueOf(updateId))) {
                            return SelfUpgradeManager.exists(updateId);
                        } else {
                            tryRepairRecord(updateId);
                            return false;
                        }
                    }
                    break;
                }
                case "execute": {
                    if (args[0] instanceof Long) {
                        Long updateId = (Long) args[0];
                        // An upgrade the manager still knows about is stopped. An unknown one that
                        // is still logged as running gets repaired after a 2000 ms pause.
                        if (SelfUpgradeManager.exists(updateId)) {
                            processShutdown(updateId);
                        } else {
                            if (isRecentRunningId(updateId)) {
                                Thread.sleep(1000 * 2);
                                tryRepairRecord(updateId);
                            }
                        }

                    }
                }
                default:
                    break;

            }
            return null;
        }
    }


    /**
     * The upgrade is stopped before the data-centre record is terminated. The status record is
     * left as it is, and the id leaves the set last.
     */
    private static void processShutdown(Long updateId) {
        SelfUpgradeManager.shutdown(updateId);
        ProcessImpl impl = new ProcessImpl(updateId);
        impl.updateDMRecord();
        CACHE.removeSetValues(getSetKey(), new String[]{String.valueOf(updateId)});
    }


    /**
     * Only the node that wins the fast-mode lock repairs and removes the id. If tryLock fails,
     * nothing happens and the id stays in the set for a later poll.
     */
    private static void tryRepairRecord(Long updateId) {
        try (DLock dLock = DLock.create("mc_self_upgrade").fastMode()) {
            if (dLock.tryLock()) {
                repairRecentRecord(updateId);
                CACHE.removeSetValues(getSetKey(), new String[]{String.valueOf(updateId)});
            }
        }
    }

    /**
     * A cluster named "prod" gives "prod:MC:SELF:UPGRADE:SELF", so each cluster polls its own set.
     */
    private static String getSetKey() {
        return SystemParam.getClusterName() + ":" + KEY_PERFIX + KEY_SUFFIX;
    }

}
