/*
 * After a successful upgrade, runs a one-time permission repair: enables one admin row, clears the
 * permission cache through reflection, and then records the repair script as run so later upgrades
 * skip it.
 */
package kd.bos.mc.selfupgrade.listener;

import java.lang.reflect.Method;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.RepairDao;

import org.slf4j.Logger;

/**
 * 刷新升级之后的权限问题
 * 1：启用 t_perm_oldadminenable 中的记录
 * 2：清空权限缓存
 *
 */
public class AdminPermissionUpdater implements UpgradeLifeCycleListener {

    private static final Logger logger = LoggerFactory.getLogger(AdminPermissionUpdater.class);
    private static final String SCRIPT_NAME = "mc_repair_v7.0_clean_permission";

    @Override
    public void end(ResultData resultData) {

        RepairDao repairDao = new RepairDao();
        // Skipped when the upgrade failed or the script record already exists.
        if (resultData.isSuccess() && !repairDao.hasScriptRecord(SCRIPT_NAME)) { // 升级成功之后进行权限脚本的更新

            DB.execute(DBRoute.base, "update t_perm_oldadminenable set fenable  = '1' where fid = 1");
            // 清理权限缓存
            try {
                Class<?> clz = Class.forName("kd.bos.servicehelper.permission.PermissionServiceHelper");
                Method method = clz.getMethod("clearAllCache");
                method.invoke(null);
                // 表示脚本被执行了一次了， 防止下面每次升级此脚本都被执行
                repairDao.insertIntoDeployInfoDetail(1L, SCRIPT_NAME);
            } catch (Throwable throwable) {
                // If clearing the cache fails, no record is written, so the row update and the
                // cache clear run again on the next successful upgrade; the row update itself sits
                // outside this try.
                logger.error("try clear permission cache failure.", throwable);
            }
        }
    }
}
