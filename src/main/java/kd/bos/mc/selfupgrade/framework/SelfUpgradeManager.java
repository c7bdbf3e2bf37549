/*
 * Static registry of running self-upgrade runners keyed by update id, so outside callers can check
 * whether an upgrade is active and shut it down; null or unknown ids are ignored.
 */
package kd.bos.mc.selfupgrade.framework;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mc.selfupgrade.SelfUpgradeRunner;

/**
 * 自升级中管理者
 * 作用于外部交互
 *
 */
public class SelfUpgradeManager {

    private final static Map<Long, SelfUpgradeRunner> HOLDER = new ConcurrentHashMap<>();

    public static void register(SelfUpgradeRunner runner) {
        // A later runner with the same update id replaces the earlier one.
        HOLDER.put(runner.getUpdateId(), runner);
    }

    public static void unregister(Long updateId) {
        if (updateId != null) {
            HOLDER.remove(updateId);
        }
    }

    public static void shutdown(Long updateId) {
        if (updateId != null) {
            SelfUpgradeRunner runner = HOLDER.get(updateId);
            if (runner != null) {
                runner.shutdown();
            }
        }
    }

    public static boolean exists(Long updateId) {
        if (updateId == null) {
            return false;
        }
        return HOLDER.containsKey(updateId);
    }
}
