package kd.bos.mc.selfupgrade;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import kd.bos.mc.example.SelfUpgradeExample;

import org.apache.commons.io.FileUtils;

/**
 * A patch warehouse written by a test: kdpkgs.xml around the given elements, and copies of the
 * sample warehouse's files; the warehouse settings point at it.
 */
public class TestWarehouse {

    public static final File SAMPLE = new File("example/warehouse/mc-self-upgrade");

    public static File create(File dir, String elements, String... sampleFiles) throws IOException {
        File patch = new File(dir, "mc-self-upgrade");
        FileUtils.write(new File(patch, "kdpkgs.xml"), "<kdpkgs isv=\"kingdee\">"
                + "<description><time>2026-12-01</time><content>MC patch</content></description>"
                + elements + "</kdpkgs>", StandardCharsets.UTF_8);
        for (String file : sampleFiles) {
            FileUtils.copyFile(new File(SAMPLE, file), new File(patch, file));
        }
        SelfUpgradeExample.configure(SelfParamsHelper.PATCH_WAREHOUSE_PATH, dir.getPath());
        SelfUpgradeExample.configure(SelfParamsHelper.PATCH_WAREHOUSE_URL, dir.getPath());
        return dir;
    }
}
