package kd.bos.mc.resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain stand-in for the MC server's route key form plugin, loaded by reflection after an upgrade:
 * refreshing T_MC_DBKEY is the host's work, here it is only logged.
 */
public class RouteKeyListPlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger(RouteKeyListPlugin.class);

    public void updateRouteKeys() {
        LOGGER.info("route keys updated");
    }
}
