/*
 * Runs repair statements against the base data route. These cover batches of KSQL, lookups and
 * inserts on the deploy-detail table, a metadata existence check, and dropping or renaming tables.
 */
package kd.bos.mc.selfupgrade;

import java.sql.ResultSet;
import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

import org.slf4j.Logger;

/**
 * 执行KSQL语句，用于修复BOS
 */
public class RepairDao {
    private static final Logger logger = LoggerFactory.getLogger(RepairDao.class);

    /**
     * 使用KSQL默认数据源
     *
     * @param ksqls 语句
     * @return 全部执行成功返回true
     */
    public boolean executeKsql(String... ksqls) {
        // Every statement is tried even after one fails. The result turns false on the first
        // failure and stays false, and an empty argument list returns true.
        boolean result = true;
        for (String ksql : ksqls) {
            try {
                DB.execute(DBRoute.base, ksql);
            } catch (Throwable throwable) {
                result = false;
                logger.error("execute ksql error, ksql is {}", ksql, throwable);
            }
        }
        return result;
    }

    public boolean hasScriptRecord(String scriptName) {
        String sql = "SELECT FFILENAME FROM T_BAS_DEPLOYINFODETAIL TBD WHERE FFILENAME = ? ;";
        // The handler returns ResultSet.next, so the answer is true when at least one row matches.
        return DB.query(DBRoute.base, sql, new Object[]{scriptName}, ResultSet::next);
    }

    public void insertIntoDeployInfoDetail(long entryId, String scriptName) {
        String sql = "INSERT INTO T_BAS_DEPLOYINFODETAIL(FDETAILID, FENTRYID, FEXECTIME, FFILENAME) VALUES (?,?,?,?) ;";
        // The detail id comes from DB.genLongId for the same table, and the execution time is the
        // current time.
        DB.execute(DBRoute.base, sql, new Object[]{DB.genLongId("T_BAS_DEPLOYINFODETAIL"), entryId, new Date(), scriptName});
    }

    public void dropTable(String tableName) {
        // The table name is formatted straight into the statement. The existence check against
        // KSQL_USERTABLES means a missing table raises no error.
        String sql = String.format("IF EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') DROP TABLE %s;", tableName, tableName);
        DB.execute(DBRoute.base, sql);
    }

    public boolean existMetadata(String number) {
        String sql = "SELECT fid FROM t_meta_entitydesign tme WHERE fnumber = ? ;";
        return DB.query(DBRoute.base, sql, new Object[]{number}, ResultSet::next);
    }

    public void modifyTableName(String oldTableName, String newTableName) {
        // Calls the p_ModifyObjectName procedure with the two names formatted into the text and
        // the other arguments passed as empty strings.
        String sql = String.format("exec p_ModifyObjectName '', '%s', '%s', 'OBJECT','';", oldTableName, newTableName);
        DB.execute(DBRoute.base, sql);
    }
}
