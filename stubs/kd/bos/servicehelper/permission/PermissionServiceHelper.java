package kd.bos.servicehelper.permission;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain stand-in for the kd.bos platform's permission service, called by reflection: the platform
 * holds no permission cache here, so clearing it is only logged.
 */
public class PermissionServiceHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(PermissionServiceHelper.class);

    public static void clearAllCache() {
        LOGGER.info("permission cache cleared");
    }
}
