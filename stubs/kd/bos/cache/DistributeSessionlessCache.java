package kd.bos.cache;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the kd.bos platform's distributed (Redis) sessionless cache: sets of strings kept
 * in memory, each set expiring the given number of seconds after it was last added to.
 */
public class DistributeSessionlessCache {

    private final Map<String, Set<String>> sets = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    public void addToSet(String key, String[] values, int timeoutSeconds) {
        sets.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).addAll(Arrays.asList(values));
        expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    public String[] getSetValues(String key) {
        Long expiry = expiries.get(key);
        if (expiry != null && expiry < System.currentTimeMillis()) {
            remove(key);
        }
        Set<String> values = sets.get(key);
        return values == null ? new String[0] : values.toArray(new String[0]);
    }

    public void removeSetValues(String key, String[] values) {
        Set<String> set = sets.get(key);
        if (set != null) {
            set.removeAll(Arrays.asList(values));
        }
    }

    public void remove(String key) {
        sets.remove(key);
        expiries.remove(key);
    }
}
