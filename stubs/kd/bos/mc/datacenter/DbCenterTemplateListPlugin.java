package kd.bos.mc.datacenter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain stand-in for the MC server's database template form plugin, loaded by reflection after an
 * upgrade: refreshing the standard templates is the host's work, here it is only logged.
 */
public class DbCenterTemplateListPlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger(DbCenterTemplateListPlugin.class);

    public void updateStandardTemplates() {
        LOGGER.info("standard database templates updated");
    }
}
