package kd.bos.mc.utils.zookeeper;

import kd.bos.mc.common.utils.SystemParam;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * Stand-in for the MC server's ZooKeeper client, loaded by reflection: one Curator client connected
 * to the address of the {@code configUrl} setting ({@code zookeeper://host:port}), with the root path
 * of the setting {@code mc.zk.rootpath} (default {@code /}).
 */
public class SelfZookeeperSender {

    private static volatile SelfZookeeperSender instance;

    private final CuratorFramework client;

    private final String zkRootPath = System.getProperty("mc.zk.rootpath", "/");

    private SelfZookeeperSender() {
        String address = System.getProperty("configUrl").replaceFirst("^" + SystemParam.getConfigUrlType() + "://", "");
        client = CuratorFrameworkFactory.newClient(address, new ExponentialBackoffRetry(1000, 3));
        client.start();
    }

    public static synchronized SelfZookeeperSender getInstance() {
        if (instance == null) {
            instance = new SelfZookeeperSender();
        }
        return instance;
    }

    public CuratorFramework getClient() {
        return client;
    }
}
