/*
 * Copies every row of T_MC_USER into the platform user tables T_SEC_USER, T_SEC_USER_L and
 * T_SEC_USER_U as an upgrade step. The entry method first reads one nonzero password strategy id.
 * It then opens a new transaction and, for each source row, calls the three sync methods in turn.
 * Each sync method tries an UPDATE by FID and falls back to an INSERT when no row matched. An
 * exception inside the loop marks the transaction for rollback, and the returned result carries a
 * success flag and a localized log message.
 */
package kd.bos.mc.upgrade;

import java.util.Date;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class UpdateUserPlugin implements IUpgradeService {

    /**
     * FUSERTYPE codes written to T_SEC_USER; getUserType picks one of these per source row.
     */
    public static final int USER_TYPE_ADMIN = 7;

    public static final int USER_TYPE_GUEST = 2;

    public static final int USER_TYPE_NORMAL = 1;

    /**
     * FSTATUS value written for every synced user, on both update and insert.
     */
    private static final String STATUS_VISIBLE = "A";

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateUserPlugin.class);

    /**
     * Any row with a nonzero strategy qualifies, and only the first row returned is used; with no
     * ORDER BY, which one that is depends on the database's row order.
     */
    private static final String SQL_PSD_STRATEGY_QUERY =
        "SELECT FPSWSTRATEGYID FROM T_SEC_USER_U WHERE FPSWSTRATEGYID <> 0";

    private static final String SQL_MC_USER_QUERY =
        "SELECT FID, FNUMBER, FENABLE, FPHONE, FPASSWORD, FTRUENAME, FISGUEST, FISADMIN, FEXPIRETIME, FINITIALPWD FROM T_MC_USER";

    private static final String SQL_SEC_USER_UPDATE =
        "UPDATE T_SEC_USER SET FNUMBER = ?, FPHONE = ?, FFULLPINYIN = ?, FSIMPLEPINYIN = ?, FSTATUS = ?, " +
            "FUSERTYPE = ?, FENABLE = ?, FCREATETIME = ?, FMODIFYTIME = ?, FMASTERID = FID WHERE FID = ?";

    private static final String SQL_SEC_USER_INSERT =
        "INSERT INTO T_SEC_USER(FID, FNUMBER, FPHONE, FFULLPINYIN, FSIMPLEPINYIN, FSTATUS, FUSERTYPE, "
            + "FENABLE, FCREATETIME, FMODIFYTIME, FMASTERID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String SQL_SEC_USER_L_UPDATE =
        "UPDATE T_SEC_USER_L SET FTRUENAME = ? WHERE FID = ? AND FLOCALEID = 'zh_CN'";

    private static final String SQL_SEC_USER_L_INSERT =
        "INSERT INTO T_SEC_USER_L(FPKID, FID, FLOCALEID, FTRUENAME) VALUES (?, ?, 'zh_CN', ?)";

    private static final String SQL_SEC_USER_U_UPDATE =
        "UPDATE T_SEC_USER_U SET FUSERNAME = ?, FPASSWORD = ?, FPSWSTRATEGYID = ?, FPSWEFFECTIVEDATE = ?, FISLOCKED = '0', "
            + "FISFORBIDDEN = '0', FISREGISTED = '1', FISACTIVED = '1' WHERE FID = ?";

    private static final String SQL_SEC_USER_U_INSERT =
        "INSERT INTO T_SEC_USER_U(FID, FUSERNAME, FPASSWORD, FPSWSTRATEGYID, FPSWEFFECTIVEDATE, FISLOCKED, "
            + "FISFORBIDDEN, FISREGISTED, FISACTIVED) VALUES (?, ?, ?, ?, ?, '0', '0', '1', '1')";

    /**
     * Convenience overload; the four-argument method reads none of its arguments, so empty strings
     * are enough.
     */
    public UpgradeResult afterExecuteSqlWithResult() {
        return this.afterExecuteSqlWithResult(StringUtils.getEmpty(), StringUtils.getEmpty(), StringUtils.getEmpty(),
                StringUtils.getEmpty());
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        final UpgradeResult ur = new UpgradeResult();
        // Stays 0 when no login row has a strategy, and that 0 is then written to every synced
        // login row.
        long psdStrategyId = 0L;
        try (DataSet strategyRows =
            DB.queryDataSet(this.getClass().getName(), DBRoute.base, SQL_PSD_STRATEGY_QUERY)) {
            if (strategyRows.hasNext()) {
                psdStrategyId = strategyRows.next().getLong("FPSWSTRATEGYID");
            }
        }
        // A new transaction groups the writes for all users, so markRollback below discards every
        // user's changes if any single row fails.
        try (TXHandle tx = TX.requiresNew()) {
            try (DataSet mcUsers = DB.queryDataSet(this.getClass().getName(), DBRoute.base, SQL_MC_USER_QUERY)) {
                // One timestamp shared by all rows: used for the create and modify times and as
                // the fallback password effective date.
                Date now = new Date();
                while (mcUsers.hasNext()) {
                    Row mcUser = mcUsers.next();
                    // 同步到苍穹用户表
                    sync2SecUser(mcUser, now);
                    // 同步到苍穹用户多语言表
                    sync2SecUserLangInfo(mcUser);
                    // 同步到苍穹用户登录信息表
                    sync2SecUserLoginInfo(mcUser, now, psdStrategyId);
                }
                ur.setSuccess(true);
                ur.setLog(ResManager.loadKDString("同步数据到苍穹用户表成功", "UpdateUserPlugin_1", "bos-mc-selfupgrade"));
            } catch (Exception ex) {
                tx.markRollback();
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
                ur.setSuccess(false);
                ur.setLog(String.format(ResManager.loadKDString("同步数据到苍穹用户表失败：%s", "UpdateUserPlugin_0",
                        "bos-mc-selfupgrade"), ex.getMessage()));
            }
        } catch (Exception ex) {
            // Exceptions from opening or committing the transaction land here and are only logged;
            // the result keeps whatever the inner block set, if anything.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
        }
        return ur;
    }

    /**
     * Upserts the T_SEC_USER row; the true name fills both pinyin columns, and on insert id is
     * passed twice so FMASTERID equals FID, matching what the UPDATE sets.
     */
    private static void sync2SecUser(Row mcUser, Date now) {
        Long id = mcUser.getLong("FID");
        String number = mcUser.getString("FNUMBER");
        String enable = mcUser.getString("FENABLE");
        String phone = mcUser.getString("FPHONE");
        String name = mcUser.getString("FTRUENAME");
        int userType = getUserType(mcUser);
        Object[] params = new Object[] {number, phone, name, name, STATUS_VISIBLE, userType, enable, now, now, id};
        int rows = DB.update(DBRoute.base, SQL_SEC_USER_UPDATE, params);
        // Zero updated rows means no T_SEC_USER row has this FID yet, so one is inserted.
        if (rows <= 0) {
            params = new Object[] {id, number, phone, name, name, STATUS_VISIBLE, userType, enable, now, now, id};
            DB.execute(DBRoute.base, SQL_SEC_USER_INSERT, params);
        }
    }

    /**
     * Upserts only the zh_CN true-name row; a new row gets its own generated string key for FPKID,
     * separate from the user's FID.
     */
    private static void sync2SecUserLangInfo(Row mcUser) {
        Long id = mcUser.getLong("FID");
        String name = mcUser.getString("FTRUENAME");
        int rows = DB.update(DBRoute.base, SQL_SEC_USER_L_UPDATE, new Object[] {name, id});
        if (rows <= 0) {
            String pkId = DB.genStringId("T_SEC_USER_L");
            DB.execute(DBRoute.base, SQL_SEC_USER_L_INSERT, new Object[] {pkId, id, name});
        }
    }

    /**
     * Upserts login data, where the SQL itself clears the lock and forbidden flags and sets
     * registered and active. FEXPIRETIME is stored as FPSWEFFECTIVEDATE, and a null expiry becomes
     * the sync time.
     */
    private static void sync2SecUserLoginInfo(Row mcUser, Date now, long psdStrategyId) {
        Long id = mcUser.getLong("FID");
        String number = mcUser.getString("FNUMBER");
        String psd = mcUser.getString("FPASSWORD");
        Date expireDate = mcUser.getDate("FEXPIRETIME");
        if (Objects.isNull(expireDate)) {
            expireDate = now;
        }
        Object[] params = new Object[] {number, psd, psdStrategyId, expireDate, id};
        int rows = DB.update(DBRoute.base, SQL_SEC_USER_U_UPDATE, params);
        if (rows <= 0) {
            params = new Object[] {id, number, psd, psdStrategyId, expireDate};
            DB.execute(DBRoute.base, SQL_SEC_USER_U_INSERT, params);
        }
    }

    /**
     * Admin wins over guest: a row with both FISADMIN and FISGUEST true gets 7, and a row with
     * neither gets 1.
     */
    private static int getUserType(Row mcUser) {
        Boolean isAdmin = mcUser.getBoolean("FISADMIN");
        Boolean isGuest = mcUser.getBoolean("FISGUEST");
        int userType = USER_TYPE_NORMAL;
        if (isAdmin) {
            userType = USER_TYPE_ADMIN;
        } else if (isGuest) {
            userType = USER_TYPE_GUEST;
        }
        return userType;
    }
}
