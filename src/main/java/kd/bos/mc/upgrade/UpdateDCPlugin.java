/*
 * Upgrade step that copies each tenant's FTENANT value from T_MC_TENANTS into the FTENANT column
 * of T_MC_DATACENTER, matched by tenant id. It reads the joined rows once and runs one update per
 * row. A single result carries the success flag and log for all the updates.
 */
package kd.bos.mc.upgrade;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 同步数据中心信息
 */
public class UpdateDCPlugin implements IUpgradeService {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateDCPlugin.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult ur = new UpgradeResult();
        ur.setSuccess(true);
        String sqlDC = "SELECT TMD.FNUMBER,TMD.FTENANTID,TMT.FTENANT FROM T_MC_DATACENTER TMD,T_MC_TENANTS TMT WHERE TMD.FTENANTID = TMT.FID";
        try (DataSet dcs = DB.queryDataSet(this.getClass().getName(), DBRoute.base, sqlDC)) {
            while(dcs.hasNext()){
                Row dc = dcs.next();
                long tenantId = dc.getLong("FTENANTID");
                String tenant = dc.getString("FTENANT");
                String sqlUpdateDC = "UPDATE T_MC_DATACENTER SET FTENANT = ? WHERE FTENANTID = ?";
                final boolean updateDC = DB.execute(DBRoute.base, sqlUpdateDC, new Object[]{tenant,tenantId});
                // Success stays false after the first failed update: later rows fall into the else
                // branch even when their own update succeeds, e.g. results true, false, true end
                // as failure. With no rows, the result is success with no log set.
                if(updateDC && ur.isSuccess()){
                    ur.setLog(ResManager.loadKDString("同步数据中心租户信息成功", "UpdateDCPlugin_0",
                            "bos-mc-selfupgrade"));
                    ur.setSuccess(true);
                }else {
                    ur.setLog(ResManager.loadKDString("同步数据中心租户信息失败", "UpdateDCPlugin_1",
                            "bos-mc-selfupgrade"));
                    ur.setSuccess(false);
                }
            }
        } catch (Exception e) {
            // Any exception from the query or an update is logged and turns the result into a
            // failure whose log carries the stack trace.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            ur.setLog(ResManager.loadKDString("同步数据中心租户信息失败：%s","UpdateDCPlugin_2",
                    "bos-mc-selfupgrade",ExceptionUtils.getExceptionStackTraceMessage(e)));
            ur.setSuccess(false);
        }
        return ur;
    }
}
