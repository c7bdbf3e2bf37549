/*
 * Keeps one row per self-upgrade run in t_mc_self_status, keyed by the update id held in FID.
 * Segment statuses, products and current versions are stored as JSON text. create inserts the
 * initial row. The updateStatus variants rewrite status, segments, progress and modify time, and
 * updateProgress changes progress alone. The readers return one run as a JSONObject (by id, by
 * status, or the newest run if it is running), or a page of runs and a total count. Table
 * existence is checked in the EXIST_TABLE field initializer, and the static block after it creates
 * the table and index if missing.
 */
package kd.bos.mc.selfupgrade.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.model.UpgradeStatus;

import org.slf4j.Logger;

public class UpgradeStatusLogger {
    private static final Logger logger = LoggerFactory.getLogger(UpgradeStatusLogger.class);

    private static final String TABLE_NAME = "t_mc_self_status";

    /**
     * Products and current versions are written only here; no update method changes them.
     * FPROGRESS starts at its column default of 0.
     */
    public void create(UpgradeStatus initStatus) {
        String sql = "insert into " + TABLE_NAME + "(FID, FSTATUS, FSEGMENTS, FPRODUCTS, FCURRENTVERSION) values (?,?,?,?,?);";
        DB.execute(DBRoute.base, sql, new Object[]{
                initStatus.getId(),
                initStatus.getStatus().toString(),
                JSON.toJSONString(initStatus.getSegmentStatuses()),
                JSON.toJSONString(initStatus.getProducts()),
                JSON.toJSONString(initStatus.getCurrentVersions())
        });
    }

    /**
     * Targets the row by status.getId().
     */
    public void updateStatus(UpgradeStatus status) {
        // 更新状态 ，更新部署节点的状态，更新日志节点
        String sql = "update " + TABLE_NAME +
                " set FSTATUS = ?, FSEGMENTS = ? , FMODIFYTIME = ?, FPROGRESS = ? WHERE FID = ?; ";
        DB.execute(DBRoute.base, sql, new Object[]{
                status.getStatus().toString(),
                JSON.toJSONString(status.getSegmentStatuses()),
                new Date(),
                status.getProgress(),
                status.getId()
        });
    }

    /**
     * Uses the passed updateId as the row key and ignores any id held in status.
     */
    public static void updateStatus(long updateId, UpgradeStatus status) {
        // 更新状态 ，更新部署节点的状态，更新日志节点
        String sql = "update " + TABLE_NAME +
                " set FSTATUS = ?, FSEGMENTS = ? , FMODIFYTIME = ?, FPROGRESS = ? WHERE FID = ?; ";
        DB.execute(DBRoute.base, sql, new Object[]{
                status.getStatus().toString(),
                JSON.toJSONString(status.getSegmentStatuses()),
                new Date(),
                status.getProgress(),
                updateId
        });
    }

    /**
     * Changes progress only; FMODIFYTIME is left as it was.
     */
    public static void updateProgress(long updateId, int progress) {
        String sql = "update " + TABLE_NAME + " set fprogress = ? where fid = ?; ";
        DB.execute(DBRoute.base, sql, new Object[]{
                progress,
                updateId
        });
    }

    /**
     * 根据更新id获取自我更新日志
     *
     * @param updateId 更新id
     * @return JSONObject
     */
    public static JSONObject getLog(long updateId) {
        String sql = "select fid, fstatus, fsegments, fproducts, FPROGRESS, FCURRENTVERSION, fcreatetime, fmodifytime from " + TABLE_NAME + " where fid = ?;";
        // The shared ResultSet mapper returns an empty object when no row has this id.
        return DB.query(DBRoute.base, sql, new Object[]{updateId}, UpgradeStatusLogger::getLog);
    }


    /**
     * Sorts every row by create time, newest first, and keeps only the first. That row is returned
     * only if its status equals RUNNING, compared case-insensitively. If the newest run is not
     * running, the result is an empty object, even if an older row is still RUNNING.
     */
    public static JSONObject getRecentRunningLog() {
        String sql = "select fid, fstatus, fsegments, fproducts, FPROGRESS, FCURRENTVERSION, fcreatetime, fmodifytime from " + TABLE_NAME + ";";
        JSONObject object = new JSONObject();
        try (DataSet ds = DB.queryDataSet("getRecentRunningLog", DBRoute.base, sql)
                .orderBy(new String[]{"fcreatetime desc"}).limit(0, 1)) {
            if (ds.hasNext()) {
                Row next = ds.next();
                if (UpgradeStatus.Status.RUNNING.toString().equalsIgnoreCase(next.getString("fstatus"))) {
                    object.put("id", next.getLong("fid"));
                    object.put("status", next.getString("fstatus"));
                    object.put("segments", next.getString("fsegments"));
                    object.put("products", next.getString("fproducts"));
                    object.put("currentVersion", next.getString("FCURRENTVERSION"));
                    object.put("createTime", next.getDate("fcreatetime"));
                    object.put("modifyTime", next.getDate("fmodifytime"));
                    object.put("progress", next.getInteger("FPROGRESS"));
                }
            }
        }
        return object;
    }

    /**
     * 根据状态获取自我更新记录
     *
     * @param status 状态
     * @return JSONObject
     */
    public static JSONObject getLog(UpgradeStatus.Status status) {
        String sql = "select fid, fstatus, fsegments, fproducts, FPROGRESS, FCURRENTVERSION, fcreatetime, fmodifytime from " + TABLE_NAME + " where fstatus = ?;";
        // When several rows have this status, only the first row the result set yields is
        // returned; the query sets no order.
        return DB.query(DBRoute.base, sql, new Object[]{status.toString()}, UpgradeStatusLogger::getLog);
    }

    /**
     * Reads at most one row. Callers get an empty JSONObject, not null, when nothing matches.
     */
    private static JSONObject getLog(ResultSet resultSet) throws Exception {
        JSONObject object = new JSONObject();
        if (resultSet.next()) {
            object.put("id", resultSet.getLong("fid"));
            object.put("status", resultSet.getString("fstatus"));
            object.put("segments", resultSet.getString("fsegments"));
            object.put("products", resultSet.getString("fproducts"));
            object.put("currentVersion", resultSet.getString("FCURRENTVERSION"));
            object.put("createTime", resultSet.getTimestamp("fcreatetime"));
            object.put("modifyTime", resultSet.getTimestamp("fmodifytime"));
            // getInt returns 0 for SQL NULL; the column is NOT NULL with default 0 in any case.
            object.put("progress", resultSet.getInt("FPROGRESS"));
        }
        return object;
    }


    /**
     * Returns runs newest first, with start and limit passed to DataSet.limit, as
     * getRecentRunningLog does with (0, 1) for the newest row. Segments and progress are not
     * included in the list entries.
     */
    public static JSONArray listUpdateRecord(int start, int limit) {
        JSONArray result = new JSONArray();
        String sql = "select fid, fstatus, fproducts, fcurrentversion, fcreatetime, fmodifytime from " + TABLE_NAME + ";";
        try (DataSet ds = DB.queryDataSet("listUpdateRecord", DBRoute.base, sql)
                .orderBy(new String[]{"fcreatetime desc"})
                .limit(start, limit)) {

            while (ds.hasNext()) {
                Row next = ds.next();
                JSONObject temp = new JSONObject();
                temp.put("id", next.getLong("fid"));
                temp.put("status", next.getString("fstatus"));
                temp.put("products", next.getString("fproducts"));
                temp.put("currentVersion", next.getString("FCURRENTVERSION"));
                temp.put("createTime", next.getDate("fcreatetime"));
                temp.put("modifyTime", next.getDate("fmodifytime"));
                result.add(temp);
            }
        }
        return result;
    }

    public static int getUpdateRecordCount() {
        String sql = "select fid from " + TABLE_NAME + ";";
        try (DataSet ds = DB.queryDataSet("getUpdateRecordCount", DBRoute.base, sql)) {
            // Counts rows over the whole table, giving the total to pair with listUpdateRecord.
            return ds.count("fid", false);
        }
    }

    /**
     * Its initializer runs before the static block below because static initializers run in source
     * order. If the block came first, it would see the default false and try to create the table
     * even when it already exists.
     */
    private static volatile boolean EXIST_TABLE = DB.exitsTable(DBRoute.base, TABLE_NAME);

    // 初始化时，创建日志表
    static {
        // On failure, the handle is marked for rollback, the error is logged, and the exception is
        // rethrown, which fails class initialisation.
        if (!EXIST_TABLE) {
            try (TXHandle handle = TX.notSupported()) {
                try {
                    createTable();
                    createIndex();
                } catch (Exception e) {
                    handle.markRollback();
                    logger.error("create table {} error", TABLE_NAME, e);
                    throw e;
                }
            }
        }
    }

    /**
     * FPROGRESS and both time columns have defaults, so create can omit them.
     */
    private static void createTable() {
        // @formatter:off
        String createTableSql = "CREATE TABLE " + TABLE_NAME + "( "
                + "FID BIGINT NOT NULL primary key, "                   // id
                + " FSTATUS VARCHAR (50) DEFAULT ' ', "      //  运行状态
                + "FSEGMENTS NCLOB, "                                  //  部署节点状态
                + "FPRODUCTS NCLOB, "
                + "FCURRENTVERSION NCLOB, "
                + "FPROGRESS INT NOT NULL DEFAULT 0,"
                + "FCREATETIME DATETIME DEFAULT GETDATE() NOT NULL, "
                + "FMODIFYTIME DATETIME DEFAULT GETDATE() NOT NULL"
                + ") ;";
        // @formatter:on
        DB.execute(DBRoute.base, createTableSql, null);
        // Re-checks existence after the DDL and logs whether creation worked.
        EXIST_TABLE = DB.exitsTable(DBRoute.base, TABLE_NAME);
        logger.info("create table result: {} ", EXIST_TABLE);
    }

    /**
     * The IF NOT EXISTS guard skips creation when IDX_MC_SELF_STATUS already exists.
     */
    private static void createIndex() {
        // @formatter:off
        String sql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_MC_SELF_STATUS')" +
                " CREATE INDEX IDX_MC_SELF_STATUS ON " + TABLE_NAME +" (FID ,FSTATUS);";
        boolean res = DB.execute(DBRoute.base, sql, null);
        // @formatter:on
        logger.info("create index result: {}", res);
    }
}
