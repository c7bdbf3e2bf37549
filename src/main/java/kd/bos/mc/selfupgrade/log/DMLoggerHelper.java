/*
 * Records one row per package deployment for a given update in T_MC_SELF_DM_LOG, and reads those
 * rows back as status maps and JSON. Loading the class runs initLogTable once, which creates the
 * table and its index if they are missing. Each instance is bound to one update id. init inserts a
 * WAITING row and writes the generated id back into the DMStatus, and setTaskId later updates that
 * row by the same id, so init must come first. The static methods update rows by task id, read
 * rows for display, and mark unfinished rows of an update as terminated.
 */
package kd.bos.mc.selfupgrade.log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.model.DMStatus;

import org.slf4j.Logger;

/**
 * dm 操作结果日志
 *
 */
public class DMLoggerHelper {
    private static final Logger logger = LoggerFactory.getLogger(DMLoggerHelper.class);
    private static final String TABLE_NAME = "T_MC_SELF_DM_LOG";
    /**
     * Set by initLogTable at class load and again by createTable after the DDL runs; it reflects
     * the last existence check.
     */
    private static volatile boolean EXIST_TABLE = false;

    /**
     * Scopes init and batchGetDMStatus to one update; the static methods take the update id as a
     * parameter instead.
     */
    private final long updateId;

    static {
        // Runs once when the class is initialised; an exception rethrown from initLogTable makes
        // class initialisation fail, so no instance can be created.
        initLogTable();
    }

    public DMLoggerHelper(long updateId) {
        this.updateId = updateId;
    }


    /**
     * Takes a new id from DB.genLongId and inserts the row with WAITING status. FTASKID keeps its
     * column default of 0 until setTaskId runs. The id is stored on dmStatus so that setTaskId can
     * find the row.
     */
    public long init(DMStatus dmStatus) {
        long id = DB.genLongId(TABLE_NAME);
        String sql = "INSERT INTO T_MC_SELF_DM_LOG(FID, FUPDATEID, FDMURL, FSTATUS) VALUES (?, ?, ?, ?);";
        DB.execute(DBRoute.base, sql, new Object[]{
                id,
                updateId,
                dmStatus.getDmUrl(),
                DMStatus.Status.WAITING
        });
        dmStatus.setId(id);
        return id;
    }

    /**
     * Finds the row by dmStatus.getId(), so init must already have set that id. Writes the task id
     * and current status and stamps both time columns with the current time.
     */
    public void setTaskId(DMStatus dmStatus) {
        String sql = "UPDATE T_MC_SELF_DM_LOG SET FTASKID = ? , FSTATUS = ?, FCREATETIME = ?, fmodifytime = ? WHERE FID = ?;";
        DB.execute(DBRoute.base, sql, new Object[]{
                dmStatus.getTaskId(),
                dmStatus.getStatus(),
                new Date(),
                new Date(),
                dmStatus.getId(),
        });
    }

    /**
     * Returns a map from task id to status, not from log id. The log ids are joined into the IN
     * list, so [5, 7] becomes "IN (5,7 )". The FUPDATEID filter drops ids that belong to another
     * update. Rows that share a task id, including rows still at the default 0, collapse into one
     * entry, and the last row read wins.
     */
    public Map<Long, String> batchGetDMStatus(Collection<Long> logIds) {
        // A null or empty collection returns an empty map without running a query, which also
        // avoids sending an empty IN list.
        if (logIds == null || logIds.isEmpty()) {
            return new HashMap<>(0);
        }
        String ids = logIds.stream().map(String::valueOf).collect(Collectors.joining(","));

        String sql = "SELECT FSTATUS, FTASKID FROM T_MC_SELF_DM_LOG WHERE FUPDATEID = ? AND  FID IN (" + ids + " );";
        return DB.query(DBRoute.base, sql, new Object[]{updateId}, resultSet -> {
            Map<Long, String> result = new HashMap<>(logIds.size());
            while (resultSet.next()) {
                result.put(resultSet.getLong("FTASKID"), resultSet.getString("fstatus"));
            }
            return result;
        });
    }


    /**
     * Matches on FTASKID alone, so every row with that task id is updated, whatever its update id.
     * The modify time is refreshed.
     */
    public static void updateStatus(long taskId, DMStatus.Status status) {
        String sql = "UPDATE T_MC_SELF_DM_LOG SET FSTATUS = ?, FMODIFYTIME = ? WHERE FTASKID = ?;";
        DB.execute(DBRoute.base, sql, new Object[]{
                status.toString(),
                new Date(),
                taskId
        });
    }


    /**
     * 根据更新id获取工商部署状态
     *
     * @param updateId 更新id
     * @return DataSet 数据集合
     */
    public static DataSet getStatusLog(long updateId) {
        // The query has no ORDER BY; getFormatLog sorts the result.
        String sql = "select fid, FTASKID, FDMURL, FSTATUS ,FCREATETIME, FMODIFYTIME from T_MC_SELF_DM_LOG where fupdateid = ?;";
        return DB.queryDataSet("listDMLog", DBRoute.base, sql, new Object[]{updateId});
    }

    /**
     * 根据更新id 和日志id查询dm组件输出
     *
     * @param updateId 更新id
     * @param fid      dm组件日志id
     * @return DataSet 数据集合
     */
    public static DataSet getContentLog(long updateId, long fid) {
        String sql = "select FTASKID, FSTATUS, FCONTENT ,FCREATETIME, FMODIFYTIME from T_MC_SELF_DM_LOG where fupdateid = ? and fid = ?;";
        return DB.queryDataSet("listDMLog", DBRoute.base, sql, new Object[]{updateId, fid});
    }


    /**
     * 根据更新id获取工商部署状态
     *
     * @param updateId 更新id
     * @return JSONArray
     */
    public static JSONArray getFormatLog(long updateId) {
        JSONArray res = new JSONArray();
        // Sorts by FID so that the JSON array follows log id order.
        try (DataSet ds = getStatusLog(updateId).orderBy(new String[]{"FID"})) {
            while (ds.hasNext()) {
                Row r = ds.next();
                JSONObject object = new JSONObject();
                object.put("id", r.getLong("fid"));
                object.put("taskId", r.getLong("ftaskId"));
                object.put("status", r.getString("FSTATUS"));
                object.put("dmUrl", r.getString("FDMURL"));
                object.put("createTime", r.getDate("FCREATETIME"));
                object.put("modifyTime", r.getDate("FMODIFYTIME"));
                res.add(object);
            }
        }
        return res;
    }

    /**
     * 根据update id 和 dm组件日志id, 获取工商部署输出
     *
     * @param updateId 更新id
     * @param fid      dm组件日志id
     * @return JSONObject
     */
    public static JSONObject getFormatContentLog(long updateId, long fid) {
        // Returns an empty object when no row matches both the update id and the log id.
        JSONObject object = new JSONObject();
        try (DataSet ds = getContentLog(updateId, fid)) {
            if (ds.hasNext()) {
                Row r = ds.next();
                object.put("taskId", r.getLong("ftaskId"));
                object.put("status", r.getString("FSTATUS"));
                object.put("createTime", r.getDate("FCREATETIME"));
                object.put("modifyTime", r.getDate("FMODIFYTIME"));
                object.put("content", r.getString("FCONTENT"));
            }
        }
        return object;
    }


    /**
     * 将未处于终态的记录置为终止状态
     */
    public static void updateStatusToTerminate(long updateId) {
        // These four statuses count as final; rows in any other status are overwritten.
        DMStatus.Status[] doneStatus = {DMStatus.Status.SUCCESS, DMStatus.Status.FAILURE,
                DMStatus.Status.WARN, DMStatus.Status.TERMINATED};
        // Quotes each status's toString for the IN list, giving four quoted values joined by
        // commas.
        String collect = Arrays.stream(doneStatus).map(s -> "'" + s.toString() + "'").collect(Collectors.joining(","));
        // Sets every non-final row of the update to TERMINATED and leaves FMODIFYTIME unchanged.
        String sql = "update t_mc_self_dm_log set fstatus = ? where FUPDATEID  = ? and FSTATUS not in ( " + collect + " );";
        DB.execute(DBRoute.base, sql, new Object[]{
                DMStatus.Status.TERMINATED.toString(),
                updateId
        });
    }

    /**
     * 初始化时，创建日志表
     */
    private static synchronized void initLogTable() {
        // Synchronized and called only from the static initializer. Creation is attempted only
        // when the existence check returns false.
        EXIST_TABLE = DB.exitsTable(DBRoute.base, TABLE_NAME);
        if (!EXIST_TABLE) {
            // Table and index creation run under a notSupported transaction handle. On failure,
            // the handle is marked for rollback, the error is logged, and the exception is
            // rethrown.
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
     * FTASKID defaults to 0 and both time columns default to GETDATE(), so an insert that sets
     * neither still gets valid values.
     */
    private static void createTable() {
        // @formatter:off
        String createTableSql = "CREATE TABLE " + TABLE_NAME + "( "
                + "FID BIGINT NOT NULL primary key, "  // id
                + " FDMURL VARCHAR (1000) DEFAULT ' ', "  //  dm包url
                + "FUPDATEID BIGINT NOT NULL, "        //  更新id
                + "FTASKID BIGINT DEFAULT 0 NOT NULL, "             //  任务id
                + "FCONTENT NCLOB, "                   //  消息内容
                + "FSTATUS VARCHAR (50) DEFAULT ' ', " //  状态
                + "FARGS2 VARCHAR (255) DEFAULT ' ', "
                + "FCREATETIME DATETIME DEFAULT GETDATE() NOT NULL, "
                + "FMODIFYTIME DATETIME DEFAULT GETDATE() NOT NULL"
                + ") ;";
        // @formatter:on
        DB.execute(DBRoute.base, createTableSql, null);
        // Re-checks the table after the DDL so that the flag and the log line report whether
        // creation actually worked.
        EXIST_TABLE = DB.exitsTable(DBRoute.base, TABLE_NAME);
        logger.info("create table result: {} ", EXIST_TABLE);
    }

    /**
     * The IF NOT EXISTS guard on KSQL_INDEXES skips creation when an index with this name already
     * exists, so running it again does no harm.
     */
    private static void createIndex() {
        // @formatter:off
        String sql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_MC_SELF_DM_LOG')" +
                " CREATE INDEX IDX_MC_SELF_DM_LOG ON " + TABLE_NAME + " (FUPDATEID ,FTASKID);";
        boolean res = DB.execute(DBRoute.base, sql, null);
        // @formatter:on
        logger.info("create index result: {}", res);
    }
}
