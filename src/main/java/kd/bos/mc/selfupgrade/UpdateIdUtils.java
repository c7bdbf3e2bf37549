/*
 * Generates a random update id through CommonUtils and logs it, so each upgrade run can be traced
 * by that id.
 */
package kd.bos.mc.selfupgrade;

import kd.bos.mc.selfupgrade.util.CommonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateIdUtils {

    private final static Logger logger = LoggerFactory.getLogger(UpdateIdUtils.class);

    public static long genUpdateId() {
        long updateId = CommonUtils.createRandomID();
        logger.info("generate updateId {}", updateId);
        return updateId;
    }
}
