package kd.bos.mc.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain stand-in for the MC server's profile service, loaded by reflection after an upgrade:
 * registering the MC for deployment is the host's work, here it is only logged.
 */
public class MCProfileService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MCProfileService.class);

    public void doDeploy() {
        LOGGER.info("MC profile deployed");
    }
}
