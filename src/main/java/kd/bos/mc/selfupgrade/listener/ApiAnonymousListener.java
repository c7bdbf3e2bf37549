/*
 * In end, without checking success, marks MC open-API services as guest-accessible, copies furl
 * into furlformat where the format is one of two generic app templates, and evicts the local
 * metadata cache for both API service entities.
 */
package kd.bos.mc.selfupgrade.listener;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mc.selfupgrade.LoggerFactory;

import org.slf4j.Logger;

/**
 * 将MC相关API设置为匿名可访问，并修正其URL格式
 **/
public class ApiAnonymousListener implements UpgradeLifeCycleListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiAnonymousListener.class);

    @Override
    public void end(ResultData resultData) {
        try {
            String sql = "update t_open_apiservice set fallowguest = 1 where furl like '%/mc/%' or furlformat like '%/mc/%'";
            DB.execute(DBRoute.basedata, sql);
            sql = "update t_open_apiservice set furlformat = furl where furlformat = '/app/{appNumber}/{servicename}' or furlformat = '/app/{appId}/{servicename}'";
            DB.execute(DBRoute.basedata, sql);
            EntityMetadataCache.removeDataEntityTypeLocalCache("open_apiservice");
            EntityMetadataCache.removeDataEntityTypeLocalCache("open_apiservice_new");
        } catch (Exception e) {
            // Any failure, including one in the second update, is logged, and the statements after
            // it are skipped.
            LOGGER.error("ApiAnonymousListener run failed.", e);
        }
    }
}
