/*
 * Runs a data-centre-only upgrade against an in-process ZooKeeper. It checks that the upgrade's
 * signal node, named by the update id, exists once startUpgrade returns and is gone after the
 * upgrade ends. The configUrl property points the module at the test server, and a separate
 * Curator client looks for the node.
 */
package kd.bos.mc.selfupgrade;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import kd.bos.mc.example.SelfUpgradeExample;
import kd.bos.mc.selfupgrade.util.ZookeeperHolder;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZookeeperSignalTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void theSignalNodeStandsWhileTheUpgradeRuns() throws Exception {
        LocalUpgradeTest.twoGroupWarehouse(temp.newFolder(), "6.0.2");
        JSONObject args = new JSONObject();
        args.put("steps", Collections.singletonList(UpgradeConstants.MC_UPGRADE_DATACENTER));
        try (TestingServer zookeeper = new TestingServer();
             CuratorFramework client = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100))) {
            System.setProperty("configUrl", "zookeeper://" + zookeeper.getConnectString());
            client.start();

            long updateId = SelfUpgradeController.startUpgrade(args);
            String signal = "/runtime/__mc__/selfUpgrade/signal/" + updateId;
            // This is checked before waitForUpgrade, so the node must stand while the upgrade is
            // still running.
            assertNotNull(client.checkExists().forPath(signal));
            SelfUpgradeExample.waitForUpgrade();
            assertNull(client.checkExists().forPath(signal));
        } finally {
            // Try-with-resources has already closed the test server and the client by this point,
            // so the client that ZookeeperHolder keeps is closed here as well.
            System.clearProperty("configUrl");
            ZookeeperHolder.getClient().close();
        }
    }
}
