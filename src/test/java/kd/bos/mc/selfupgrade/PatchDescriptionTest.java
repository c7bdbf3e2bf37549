/*
 * Reads the patch description from a warehouse written by TestWarehouse and checks how the MC
 * patch version compares with the installed version. It also checks that a patch without the
 * cosmic_mc product makes getPatchVersion throw. Only kdpkgs.xml is written; no sample files are
 * copied.
 */
package kd.bos.mc.selfupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatchDescriptionTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private void warehouse(String products) throws Exception {
        // Each warehouse declares the same two DMs and one zip, leaving the products to the
        // caller.
        TestWarehouse.create(temp.newFolder(), products
                + "<kdpkg id=\"d1\" type=\"dm\" name=\"mc-core.dm\" sourcePath=\"dm/mc-core.dm\"/>"
                + "<kdpkg id=\"d2\" type=\"dm\" name=\"bos-core.dm\" sourcePath=\"dm/bos-core.dm\"/>"
                + "<kdpkg id=\"s1\" type=\"zip\" name=\"static.zip\" sourcePath=\"static/static.zip\"/>");
    }

    @Test
    public void describesThePatchOfTheWarehouse() throws Exception {
        warehouse("<product name=\"cosmic_mc\" nameCN=\"MC\" ver=\"6.0.2\">"
                + "<app name=\"mc\" ver=\"6.0.2\" appIds=\"d1\" resource=\"s1\"/></product>"
                + "<product name=\"cosmic_bos\" nameCN=\"BOS\" ver=\"6.0.3\">"
                + "<app name=\"bos\" ver=\"6.0.3\" appIds=\"d2\" resource=\"s1\"/></product>");

        JSONObject description = SelfUpgradeController.getPatchDescription();
        // timeInfo and content come from the fixed description element that TestWarehouse writes.
        assertEquals("2026-12-01", description.getString("timeInfo"));
        assertEquals("MC patch", description.getString("content"));
        assertEquals(2, description.getJSONArray("products").size());
        assertEquals("6.0.2", SelfUpgradeController.getPatchVersion());

        // Installed 6.0.1 is older than the patch's 6.0.2, so checkVersions passes. Installed 6.1
        // is newer, so it fails.
        SelfParamsHelper.getInstance().updateVersion("cosmic_mc", "6.0.1");
        assertTrue(SelfUpgradeController.checkVersions());
        SelfParamsHelper.getInstance().updateVersion("cosmic_mc", "6.1");
        assertFalse(SelfUpgradeController.checkVersions());
    }

    @Test
    public void aPatchWithoutMcHasNoPatchVersion() throws Exception {
        warehouse("<product name=\"cosmic_bos\" nameCN=\"BOS\" ver=\"6.0.3\">"
                + "<app name=\"bos\" ver=\"6.0.3\" appIds=\"d2\" resource=\"s1\"/></product>");
        try {
            SelfUpgradeController.getPatchVersion();
            fail();
        } catch (Exception e) {
            // The exact message is asserted, so any change to its text breaks this test.
            assertEquals("获取MC补丁版本异常。", e.getMessage());
        }
    }
}
