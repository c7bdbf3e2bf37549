package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the kd.bos platform's entity metadata cache: a type a name, cached locally.
 */
public class EntityMetadataCache {

    private static final Map<String, DynamicObjectType> LOCAL = new ConcurrentHashMap<>();

    public static DynamicObjectType getDataEntityType(String name) {
        return LOCAL.computeIfAbsent(name, n -> new DynamicObjectType());
    }

    public static void removeDataEntityTypeLocalCache(String name) {
        LOCAL.remove(name);
    }
}
