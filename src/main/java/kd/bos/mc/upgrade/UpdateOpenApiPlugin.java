/*
 * Upgrade step that calls a static authorize(long) method for each enabled environment in
 * t_mc_environment. The helper class is loaded by name through ReflectHelper. Every environment is
 * tried, even after earlier ones fail. Failures are gathered into messages that name the
 * environment number, and the step still reports success, marked as a warning when any call
 * failed.
 */
package kd.bos.mc.upgrade;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.util.ReflectHelper;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 为已启用的集群配置授信访问
 */
public class UpdateOpenApiPlugin implements IUpgradeService {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateOpenApiPlugin.class);

    /**
     * afterExecuteSqlWithResult
     *
     * @return {@link UpgradeResult}
     */
    public static UpgradeResult afterExecuteSqlWithResult() {
        // Runs the step on a fresh instance; the instance method does not read its arguments, so
        // empty strings are passed.
        return new UpdateOpenApiPlugin()
                .afterExecuteSqlWithResult(StringUtils.getEmpty(), StringUtils.getEmpty(), StringUtils.getEmpty(), StringUtils.getEmpty());
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String sql = "select fid,fnumber from t_mc_environment where fenable = ?";
        List<Object[]> envIds = DB.query(DBRoute.basedata, sql, new Object[]{true}, rs -> {
            final List<Object[]> ids = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                ids.add(new Object[]{rs.getObject("fid"), rs.getObject("fnumber")});
            }
            return ids;
        });
        final Class<?> openApiHelper = ReflectHelper.loadClass("kd.bos.mc.utils.OpenApiHelper");
        final Method authorize = ReflectHelper.getMethod(openApiHelper, "authorize", long.class);

        final List<String> errs = new ArrayList<>(envIds.size());
        for (Object[] info : envIds) {
            try {
                // info[0] holds the fid and info[1] the fnumber, in the order the rows were built
                // above.
                ReflectHelper.invokeStatic(authorize, info[0]);
            } catch (Exception e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                errs.add(String.format("集群[%s]授信配置失败：%s。", info[1], e.getMessage()));
            }
        }
        UpgradeResult ur = new UpgradeResult();
        ur.setSuccess(true);
        // Example: 3 environments with 1 failure give a warning result whose error info and log
        // hold that one message; with no failures, the log reports 3.
        if (errs.isEmpty()) {
            ur.setLog(String.format("集群授信访问配置完成，更新集群数：%s", envIds.size()));
        } else {
            ur.setEl("warning");
            final String msg = String.join("\n", errs);
            ur.setErrorInfo(msg);
            ur.setLog(msg);
        }
        return ur;
    }
}
