package kd.bos.mc.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain stand-in for the MC server's configuration updater, loaded by reflection after an upgrade.
 * Pushing configuration to the environment is the host's work: here it is only logged.
 */
public class ConfigUpdater {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigUpdater.class);

    private final long envId;
    private final long updateId;
    private final String version;

    public ConfigUpdater(long envId, long updateId, String version) {
        this.envId = envId;
        this.updateId = updateId;
        this.version = version;
    }

    public void run() {
        LOGGER.info("update configuration of environment {} after upgrade {} to {}", envId, updateId, version);
    }
}
