package kd.bos.mc.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the MC server's logger builder, loaded by reflection: an slf4j logger.
 */
public class LoggerBuilder {

    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
