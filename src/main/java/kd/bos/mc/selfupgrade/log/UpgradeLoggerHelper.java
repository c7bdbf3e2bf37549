/*
 * Writes leveled log messages for one update and one process stage into t_mc_self_deploy_log, and
 * returns them as formatted text lines. Loading the class checks for the table and creates it and
 * its index if missing. Each call to info, warn or error inserts one row; the Level enum supplies
 * the one-character code stored in FLEVEL. getFormatLog reads an update's rows for one stage in
 * FID order and turns each code back into a level name.
 */
package kd.bos.mc.selfupgrade.log;

import com.alibaba.fastjson.JSONArray;

import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.ProcessCode;

import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;

public class UpgradeLoggerHelper {
    private static final Logger logger = LoggerFactory.getLogger(UpgradeLoggerHelper.class);
    private static final String LOG_TABLE_NAME = "t_mc_self_deploy_log";

    /**
     * The fields are time, level name, update id and message, giving for example "<time> - [WARN]
     * - [42] - disk low".
     */
    private static final String FMT_LOG_OUT = "%s - [%s] - [%s] - %s";
    /**
     * Assigned by initLogTable at class load and again by createTable after creation.
     */
    private static volatile boolean EXIST_TABLE = false;

    private final long updateId;
    /**
     * Written into FPROCESSCODE through toString on every insert; getLog filters on that same
     * string.
     */
    private final ProcessCode processCode;

    static {
        // An exception rethrown here makes class initialisation fail, so no logger instance can be
        // created.
        initLogTable();
    }

    public UpgradeLoggerHelper(long updateId, ProcessCode processCode) {
        this.updateId = updateId;
        this.processCode = processCode;
    }

    public long getUpdateId() {
        return updateId;
    }

    public void info(String message) {
        writeLog(message, Level.INFO);
    }

    public void warn(String message) {
        writeLog(message, Level.WARN);
    }

    public void error(String message) {
        writeLog(message, Level.ERROR);
    }


    /**
     * Each message becomes its own row with a new generated id. FDATETIME is not set here and
     * comes from the column default GETDATE().
     */
    private void writeLog(String message, Level level) {
        long id = DB.genLongId(LOG_TABLE_NAME);
        // @formatter:off
        String sql = "insert into " + LOG_TABLE_NAME + "(FID, FUPDATEID, FPROCESSCODE, FLEVEL, FCONTENT) values (?, ?, ?, ?, ?);";
        DB.execute(DBRoute.base, sql, new Object[]{
                id,
                updateId,
                processCode.toString(),
                level.getCode(),
                message
        });
        // @formatter:on
    }

    /**
     * Filters on both update id and stage; rows are not ordered here.
     */
    public static DataSet getLog(long updateId, String processCode) {
        String sql = "SELECT FID, FCONTENT, FDATETIME, FLEVEL FROM " + LOG_TABLE_NAME + " WHERE FUPDATEID = ? AND FPROCESSCODE = ? ;";
        return DB.queryDataSet("getLog", DBRoute.base, sql, new Object[]{updateId, processCode});
    }

    /**
     * 根据更新id获取自我更新日志
     *
     * @param updateId 更新id
     * @return JSONArray
     */
    public static JSONArray getFormatLog(long updateId, String processCode) {
        JSONArray res = new JSONArray();
        // Sorting by FID gives the formatted lines in id order.
        try (DataSet ds = getLog(updateId, processCode).orderBy(new String[]{"FID"})) {
            while (ds.hasNext()) {
                Row r = ds.next();
                // The time is formatted with "yyyy-MM-dd HH:mm:ss", and the stored level code is
                // mapped back through Level.getLevel.
                res.add(String.format(FMT_LOG_OUT,
                        DateFormatUtils.format(
                                r.getDate("fdatetime"), "yyyy-MM-dd HH:mm:ss"),
                        Level.getLevel(r.getString("FLEVEL")),
                        updateId,
                        r.getString("fcontent")));
            }
        }
        return res;
    }


    // 日志级别
    enum Level {
        INFO("0"),
        WARN("1"),
        ERROR("2"),
        ;
        private final String code;

        Level(String level) {
            this.code = level;
        }

        public String getCode() {
            return code;
        }

        /**
         * Linear search over the three values. A null or unknown code, such as "3", falls back to
         * ERROR.
         */
        public static Level getLevel(String code) {
            for (Level value : Level.values()) {
                if (Objects.equals(value.code, code)) {
                    return value;
                }
            }
            return ERROR;
        }
    }

    /**
     * 初始化时，创建日志表
     */
    private static synchronized void initLogTable() {
        // Synchronized and called only from the static initializer; creation runs only when the
        // table is absent.
        EXIST_TABLE = DB.exitsTable(DBRoute.base, LOG_TABLE_NAME);
        if (!EXIST_TABLE) {
            // On failure, the handle is marked for rollback, the error is logged, and the
            // exception is rethrown, which fails class initialisation.
            try (TXHandle handle = TX.notSupported()) {
                try {
                    createTable();
                    createIndex();
                } catch (Exception e) {
                    handle.markRollback();
                    logger.error("create table {} error", LOG_TABLE_NAME, e);
                    throw e;
                }
            }
        }
    }

    /**
     * FLEVEL is NOT NULL with no default, so every insert must supply a level code, as writeLog
     * does.
     */
    private static void createTable() {
        // @formatter:off
        String createTableSql = "create table " + LOG_TABLE_NAME +"( "
                + "FID BIGINT NOT NULL primary key, "                  // id
                + " FUPDATEID BIGINT NOT NULL, "                       //  更新id
                + "FPROCESSCODE VARCHAR (50) DEFAULT ' ', "            //  更新阶段
                + "FLEVEL CHAR(1) NOT NULL, "                          //  错误级别, 0:info, 1: warn, 2: Error
                + " FCONTENT NCLOB, "                                  //  消息内容
                + "FARGS1 VARCHAR (255) DEFAULT ' ', "
                + "FARGS2 VARCHAR (255) DEFAULT ' ', "
                + "FDATETIME DATETIME DEFAULT GETDATE() NOT NULL"
                + ") ;";
        // @formatter:on
        DB.execute(DBRoute.base, createTableSql, null);
        // Re-checks existence so that the logged result shows whether the CREATE actually took
        // effect.
        EXIST_TABLE = DB.exitsTable(DBRoute.base, LOG_TABLE_NAME);
        logger.info("create table result: {} ", EXIST_TABLE);
    }

    /**
     * The KSQL_INDEXES check skips creation when IDX_MC_SELF_DEPLOY already exists. The index
     * covers the update id, stage and level columns.
     */
    private static void createIndex() {
        // @formatter:off
        String sql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_MC_SELF_DEPLOY')" +
                " CREATE INDEX IDX_MC_SELF_DEPLOY ON " + LOG_TABLE_NAME +" ( FUPDATEID ,FPROCESSCODE ,FLEVEL);";
        boolean res = DB.execute(DBRoute.base, sql, null);
        // @formatter:on
        logger.info("create index result: {}", res);
    }
}
