/*
 * Exposes a ZooKeeper client and root path taken by reflection from the SelfZookeeperSender
 * singleton, plus helpers that check, create, update, list and delete nodes through that Curator
 * client. Both values are set once in the static initializer. If loading fails, the error is only
 * logged and both stay null, so every node helper then throws a NullPointerException on first use.
 */
package kd.bos.mc.selfupgrade.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.mc.selfupgrade.LoggerFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;

public class ZookeeperHolder {
    private final static Logger logger = LoggerFactory.getLogger(ZookeeperHolder.class);

    private static CuratorFramework client;
    private static String rootPath;

    static {
        // getInstance must be declared on the class itself, but getClient and zkRootPath are
        // searched up the superclass chain with access forced, so they may be private or
        // inherited.
        try {
            Class<?> clazz = Class.forName("kd.bos.mc.utils.zookeeper.SelfZookeeperSender");
            Method method = clazz.getDeclaredMethod("getInstance");
            Object instance = method.invoke(null);

            Method getClient = getMethod(clazz, "getClient");
            client = (CuratorFramework) getClient.invoke(instance);

            Field zkRootPath = getField(clazz, "zkRootPath");
            rootPath = (String) zkRootPath.get(instance);
        } catch (Throwable throwable) {
            logger.error("load SelfZookeeperSender failure.", throwable);
        }
    }

    public static CuratorFramework getClient() {
        return client;
    }

    public static String getRootPath() {
        return rootPath;
    }

    /**
     * Checking existence first leaves an existing node as it is instead of letting create throw;
     * missing parents are created as container nodes.
     */
    public static void createEphemeralNode(String path) throws Exception {
        if (!checkExists(path)) {
            client.create().creatingParentContainersIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path);
        }
    }

    public static void deleteNode(String path) throws Exception {
        if (checkExists(path)) {
            // guaranteed makes Curator keep retrying the delete in the background if it fails, and
            // children are removed first so a non-empty node can be deleted.
            client.delete().guaranteed().deletingChildrenIfNeeded().forPath(path);
        }
    }

    public static void createPersistentNode(String path) throws Exception {
        if (!checkExists(path)) {
            client.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).forPath(path);
        }
    }

    /**
     * Overwrites the value of an existing node, or else creates a persistent node holding the
     * UTF-8 bytes of value.
     */
    public static void setData(String path, String value) throws Exception {
        if (checkExists(path)) {
            client.setData().forPath(path, value.getBytes(StandardCharsets.UTF_8));
        } else {
            client.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).forPath(path,value.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static boolean checkExists(String path) throws Exception {
        return client.checkExists().forPath(path) != null;
    }

    public static List<String> getChildren(String path) throws Exception {
        return client.getChildren().forPath(path);
    }

    private static Field getField(Class<?> clazz, String name) throws NoSuchFieldException {
        Field field = null;
        // Walks from clazz up through its superclasses, stopping before Object, and returns the
        // first declared field with that name, made accessible; NoSuchFieldException is thrown
        // only when no class matches.
        for (; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            try {
                field = clazz.getDeclaredField(name);
                field.setAccessible(true);

                break;
            } catch (NoSuchFieldException ignored) {
            }
        }

        if (field == null) {
            throw new NoSuchFieldException(name);
        }

        return field;
    }

    /**
     * Same walk as getField, but it only finds methods that take no arguments.
     */
    private static Method getMethod(Class<?> clazz, String name) throws NoSuchMethodException {
        Method method = null;
        for (; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            try {
                method = clazz.getDeclaredMethod(name);
                method.setAccessible(true);

                break;
            } catch (NoSuchMethodException ignore) {

            }
        }

        if (method == null) {
            throw new NoSuchMethodException(name);
        }

        return method;
    }
}
