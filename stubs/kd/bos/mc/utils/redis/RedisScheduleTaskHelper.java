package kd.bos.mc.utils.redis;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the MC server's scheduler of cache-driven tasks, loaded by reflection. Every
 * {@link RedisScheduleTask#getInterval()} ms it reads the task's values from the cache region it was
 * added for, and for each value calls {@code check}, then {@code execute} when the check passes.
 */
public class RedisScheduleTaskHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedisScheduleTaskHelper.class);

    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(1, r -> {
        Thread thread = new Thread(r, "redis-schedule-task");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * A task driven by the values of a cache region.
     */
    public interface RedisScheduleTask {

        long getInterval();

        String getKey();

        List<Long> getValue(DistributeSessionlessCache cache);

        boolean check(Long value);

        void execute(Long value);
    }

    public static void add(String region, RedisScheduleTask task) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);
        SCHEDULER.scheduleWithFixedDelay(() -> {
            try {
                for (Long value : task.getValue(cache)) {
                    if (task.check(value)) {
                        task.execute(value);
                    }
                }
            } catch (Throwable throwable) {
                LOGGER.error("schedule task of region {} failure.", region, throwable);
            }
        }, task.getInterval(), task.getInterval(), TimeUnit.MILLISECONDS);
    }
}
