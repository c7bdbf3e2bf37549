/*
 * Returns the Redis-backed singleton as the shutdown implementation.
 */
package kd.bos.mc.selfupgrade.shutdown;

import kd.bos.mc.selfupgrade.shutdown.redis.RedisUpgradeShutdownHelper;

public class UpgradeShutdownFactory {

    public static AbstractUpgradeShutdown getHelper() {
        return RedisUpgradeShutdownHelper.getInstance();
    }
}
