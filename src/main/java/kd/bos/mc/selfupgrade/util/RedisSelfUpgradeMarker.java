/*
 * Tracks which processes hold a named marker, using a set stored in a shared distributed cache
 * under the constructor's key. Each holder is stored as a member of the form uniqueId:instanceId.
 * So acquire, holdsLock and release touch only the current instance's entries. getUniqueIds reads
 * every instance's entries and keeps those whose instance is still listed as a running service.
 */
package kd.bos.mc.selfupgrade.util;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.instance.Instance;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;

public class RedisSelfUpgradeMarker {


    private static final String MC_REDIS_MARKER = "MC_REDIS_MARKER";

    public static final String MC_SELF_UPGRADE_NEV_KEY = "MC_SELF_UPGRADE_NEV_KEY";

    public static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(MC_REDIS_MARKER);

    /**
     * 43200 (60 * 60 * 12), passed as the expiry on every acquire.
     */
    protected static final int DEFAULT_EXPIRE_TIME  = 60 * 60 * 12;

    private final String key;

    public RedisSelfUpgradeMarker(String key) {
        this.key = key;
    }

    /**
     * 将当前实例的标记加入缓存，始终返回true
     *
     * @param uniqueId
     * @return
     */
    public boolean acquire(String uniqueId) {
        CACHE.addToSet(key, new String[]{getInstanceUniqueKey(uniqueId)}, DEFAULT_EXPIRE_TIME);
        // The member is added even if it is already present, and true is returned whatever the set
        // held before.
        return true;
    }

    public boolean holdsLock(String uniqueId) {
        // Only this instance's exact uniqueId:instanceId counts. The same uniqueId held by another
        // instance does not.
        for (String value:CACHE.getSetValues(key)){
            if (value.equals(getInstanceUniqueKey(uniqueId))){
                return true;
            }
        }
        return false;
    }


    /**
     * 当前实例释放锁
     *
     * @param uniqueId
     */
    public void release(String uniqueId) {
        CACHE.removeSetValues(key,new String[]{getInstanceUniqueKey(uniqueId)});
    }

    /**
     * 清除所有实例的锁
     */
    public void forceRelease() {
        // Removes the whole set, dropping the entries of every instance at once.
        CACHE.remove(key);
    }


    public Set<String> getUniqueIds() {
        Set<String> instanceIds = ServiceInfoFactory.get().getServiceList()
                .stream()
                .map(ServiceInfo::getInstanceId)
                .collect(Collectors.toSet());

        Set<String> result = new HashSet<>(4);

        for (String instanceUniqueKey : CACHE.getSetValues(key)) {
            String[] split = instanceUniqueKey.split(":");
            // Entries whose instance id is no longer in the service list are ignored. So is any
            // uniqueId containing ':', because it splits into more than two parts. For example,
            // "u1:node7" yields "u1" only while node7 is registered.
            if (split.length == 2 && instanceIds.contains(split[1])) {
                result.add(split[0]);
            }
        }
        return result;
    }

    /**
     * 唯一id与当前实例id拼接，作为缓存值
     * @param uniqueId
     * @return
     */
    private String getInstanceUniqueKey(String uniqueId) {
        return uniqueId + ":" + Instance.getInstanceId();
    }


}
