package kd.bos.mc.utils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain stand-in for the MC server's open API helper, loaded by reflection. Authorising an
 * environment's trusted access is configured in its ZooKeeper: an environment without a ZooKeeper
 * address is refused; for the others the authorisation is only logged.
 */
public class OpenApiHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(OpenApiHelper.class);

    public static void authorize(long envId) {
        String zkUrl = DB.query(DBRoute.base, "SELECT FZKURL FROM T_MC_ENVIRONMENT WHERE FID = ?", new Object[]{envId},
                rs -> rs.next() ? rs.getString("FZKURL") : null);
        if (zkUrl == null || zkUrl.trim().isEmpty()) {
            throw new KDException(new ErrorCode("631", "environment " + envId + " has no ZooKeeper address"));
        }
        LOGGER.info("trusted access of environment {} authorised at {}", envId, zkUrl);
    }
}
