/*
 * Upgrade step that sets every tenant's license URL from the common configuration entry cloud.url.
 * It reads that value and falls back to a built-in default when the entry is missing or empty. It
 * then rebuilds t_mc_tenants_c with one row per tenant id found in t_mc_tenants.
 */
package kd.bos.mc.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

/**
 * 根据公共配置项{@code cloud.url}更新表{@code t_mc_tenants_c}的{@code flicenseurl}字段
 */
public class UpdateLicenseUrlPlugin implements IUpgradeService {

    private static final String KEY_CKD_URL = "cloud.url";
    private static final String DEFAULT_CKD_URL = "http://api.vendor.example";

    /**
     * afterExecuteSqlWithResult
     *
     * @return {@link UpgradeResult}
     */
    public UpgradeResult afterExecuteSqlWithResult() {
        return afterExecuteSqlWithResult(StringUtils.getEmpty(), StringUtils.getEmpty(), StringUtils.getEmpty(), StringUtils.getEmpty());
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String sql = "select fvalue from t_mc_commonconf where fnumber = ?";
        String url = DB.query(DBRoute.basedata, sql, new Object[]{KEY_CKD_URL}, rs -> {
            if (!rs.next()) {
                return null;
            }
            return rs.getString("fvalue");
        });
        // The query handler returns null when no row matches, so both an absent entry and an empty
        // value take the default.
        if (StringUtils.isEmpty(url)) {
            url = DEFAULT_CKD_URL;
        }
        sql = "select fid from t_mc_tenants";
        List<Long> tenantIds = DB.query(DBRoute.basedata, sql, new Object[0], rs -> {
            final List<Long> ids = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                ids.add(rs.getLong("fid"));
            }
            return ids;
        });
        sql = "insert into t_mc_tenants_c(fid, flicenseurl) values (?, ?)";
        List<Object[]> params = new ArrayList<>(tenantIds.size());
        for (Long tenantId : tenantIds) {
            params.add(new Object[]{tenantId, url});
        }
        int[] updateCounts = {};
        if (!params.isEmpty()) {
            // With no tenants the table is left untouched; otherwise all existing rows are deleted
            // first, so afterwards the table holds only the newly inserted rows.
            DB.execute(DBRoute.basedata, "delete from t_mc_tenants_c where 1=1");
            updateCounts = DB.executeBatch(DBRoute.basedata, sql, params);
        }
        UpgradeResult ur = new UpgradeResult();
        ur.setSuccess(true);
        // The reported count is the length of the batch result array, one entry per insert, e.g. 3
        // tenants give 3 and no tenants give 0.
        ur.setLog(ResManager.loadKDString("许可同步地址更新完成，影响数：%s",
                "UpdateLicenseUrlPlugin_0", "bos-mc-selfupgrade", updateCounts.length));
        return ur;
    }
}
