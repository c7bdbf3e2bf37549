/*
 * Keeps self-upgrade coordination flags as nodes in a ZooKeeper tree reached through
 * ZookeeperHolder. Each update id has a signal node, created through createEphemeralNode, and a
 * cancel node whose data is the id itself. All paths sit under the holder's root followed by
 * runtime/__mc__/selfUpgrade/. Every write or delete wraps a failure in SelfUpgradeException
 * together with the path, while getCurrentId only logs the error and returns null.
 */
package kd.bos.mc.selfupgrade.util;

import java.util.List;

import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.SelfUpgradeException;

import org.slf4j.Logger;

public class UpgradeSemaphore {

    private static final Logger logger = LoggerFactory.getLogger(UpgradeSemaphore.class);

    public static void setSignal(long updateId) {
        try {
            ZookeeperHolder.createEphemeralNode(getSignalPath(updateId));
        } catch (Exception e) {
            throw new SelfUpgradeException("try set signal error. path:[" + getSignalPath(updateId) + "], " + e.getMessage(), e);
        }
    }

    public static void removeSignal(long updateId) {
        try {
            ZookeeperHolder.deleteNode(getSignalPath(updateId));
        } catch (Exception e) {
            throw new SelfUpgradeException("try delete signal error. path:[" + getSignalPath(updateId) + "], " + e.getMessage(), e);
        }
    }

    public static void setCancelSignal(long updateId) {
        try {
            // The node's data is the id as text, for example "42" stored at .../cancel/42.
            ZookeeperHolder.setData(getCancelPath(updateId), String.valueOf(updateId));
        } catch (Exception e) {
            throw new SelfUpgradeException("try release error. path:[" + getCancelPath(updateId) + "], " + e.getMessage(), e);
        }
    }

    public static void removeCancelSignal(long updateId) {
        try {
            ZookeeperHolder.deleteNode(getCancelPath(updateId));
        } catch (Exception e) {
            throw new SelfUpgradeException("try clean release error. path:[" + getCancelPath(updateId) + "], " + e.getMessage(), e);
        }
    }

    /**
     * 获取升级取消信号的根路径
     * @return
     */
    public static String getCancelPath(){
        // Parent node whose children are the per-id cancel nodes listed by getCurrentId.
        return  getPath() + "cancel";
    }

    /**
     * 判断是否升级取消，获取升级id
     * @return
     */
    public static Long getCurrentId() {
        Long result = null;
        try {
            // Only the first child returned is used, and its name must parse as a long. Otherwise
            // the NumberFormatException is caught and null is returned. Null also results when
            // there are no children.
            List<String> children = ZookeeperHolder.getChildren(getPath() + "cancel");
            if (children != null && !children.isEmpty()){
                result = Long.parseLong(children.get(0));
            }
        } catch (Exception e) {
            logger.error("get current id error.",e);
        }
        return result;
    }

    private static String getCancelPath(long updateId) {
        return getPath() + "cancel/" + updateId;
    }

    private static String getSignalPath(long updateId) {
        return getPath() + "signal/" + updateId;
    }

    private static String getPath() {
        String rootPath = ZookeeperHolder.getRootPath();
        // The root is joined without a separator, so it must end in '/'. With root "/kd/" and id
        // 42, the signal path is "/kd/runtime/__mc__/selfUpgrade/signal/42".
        return rootPath + "runtime/__mc__/selfUpgrade/";
    }
}
