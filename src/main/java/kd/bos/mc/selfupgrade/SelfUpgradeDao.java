/*
 * Reads and writes the product version rows of the MC's own data center in
 * T_MC_DATACENTERVERSIONS, and reads single MC configuration values from T_MC_SELFCONF. Every
 * version query binds Constants.MC_SELF_DATACENTER_ID, so rows of other data centers are never
 * touched. updateVersion builds on getVersion: when getVersion returns an empty result, no row
 * exists yet, so updateVersion inserts one instead of updating.
 */
package kd.bos.mc.selfupgrade;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.selfupgrade.constant.Constants;
import kd.bos.util.StringUtils;

public class SelfUpgradeDao {

    private SelfUpgradeDao() {
    }

    /**
     * The instance is created when getInstance first loads Holder. JVM class initialization makes
     * that creation happen once, even under concurrent calls.
     */
    private static class Holder {
        static SelfUpgradeDao instance = new SelfUpgradeDao();
    }

    public static SelfUpgradeDao getInstance() {
        return Holder.instance;
    }

    /**
     * 查询MC的版本号
     * @param prodNum 产品编码
     * @return 版本号
     */
    public String getVersion(String prodNum) {
        String sql = "SELECT FVERSION FROM T_MC_DATACENTERVERSIONS WHERE FDATACENTERID = ? AND FPRODUCTNUMBER = ? ;";
        // Only the first matching row is read. With no row, the method returns an empty string
        // rather than null.
        return DB.query(DBRoute.base, sql, new Object[]{Constants.MC_SELF_DATACENTER_ID, prodNum}, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getString("FVERSION");
            }
            return StringUtils.getEmpty();
        });
    }

    /**
     * 查询产品和对应版本集合
     * @return 产品-版本Map
     */
    public Map<String, String> getVersions() {
        String sql = "SELECT FVERSION, FPRODUCTNUMBER FROM T_MC_DATACENTERVERSIONS WHERE FDATACENTERID = ? ;";
        return DB.query(DBRoute.base, sql, new Object[]{Constants.MC_SELF_DATACENTER_ID}, resultSet -> {
            // Keyed by product number; if two rows share a number, the later row overwrites the
            // earlier one.
            Map<String, String> res = new HashMap<>(4);
            while (resultSet.next()) {
                res.put(resultSet.getString("FPRODUCTNUMBER"), resultSet.getString("FVERSION"));
            }
            return res;
        });
    }
    /**
     * 更新版本号
     * @param prodNum 产品编号
     * @param version 版本号
     */
    public void updateVersion(String prodNum, String version) {
        // For example, with no row for "cosmic_mc" this gives "", so a row is inserted with a new
        // id. Otherwise only FVERSION changes and fexecutetime keeps its old value.
        String current = getVersion(prodNum);
        if(StringUtils.isEmpty(current)) {
            insertVersion(prodNum, version);
        } else {
            String sql = "update T_MC_DATACENTERVERSIONS set FVERSION = ?  WHERE FDATACENTERID = ? AND FPRODUCTNUMBER = ? ; ";
            DB.execute(DBRoute.base, sql, new Object[]{version, Constants.MC_SELF_DATACENTER_ID, prodNum});
        }
    }

    /**
     * 初始化版本，插入新的产品版本
     * @param prodNum 产品编号
     * @param version 版本号
     */
    public void insertVersion(String prodNum, String version) {
        long id = DB.genLongId("T_MC_DATACENTERVERSIONS");
        String sql = "INSERT INTO T_MC_DATACENTERVERSIONS(FID, fversion, FPRODUCTNUMBER, FDATACENTERID, fexecutetime) values(?,?,?,?,?);";
        DB.execute(DBRoute.base, sql, new Object[]{id, version, prodNum, Constants.MC_SELF_DATACENTER_ID, new Date()});
    }

    /**
     * 查询MC自维护配置项
     *
     * @param key 配置项key
     * @return 配置项的值，不存在时为null
     */
    public String querySelfConfig(String key) {
        // Only the zh_CN locale row matches, and only the first row's FVALUE is returned.
        String sql = " SELECT FVALUE FROM T_MC_SELFCONF CONF LEFT JOIN T_MC_SELFCONF_L L ON CONF.FID = L.FID  WHERE FLOCALEID = 'zh_CN' AND L.FKEY = ? ;";
        return DB.query(DBRoute.base, sql, new Object[]{key}, rs -> {
            if (rs.next()) {
                return rs.getString("FVALUE");
            }
            return null;
        });
    }
}
