/*
 * Brings the database up to the schema and metadata the self-upgrade expects, by running batches
 * of KSQL statements and deploying metadata definitions bundled on the classpath. repair() is the
 * entry point and runs each step in a fixed order. Most steps are guarded by a named record:
 * RepairDao.hasScriptRecord checks it, and writeRepairTableRecord writes it only after the step's
 * statements succeed, so a failed step runs again on the next call. Many statements carry IF NOT
 * EXISTS checks against the KSQL catalog tables, so objects that already exist are skipped. Three
 * inner classes share the outer RepairDao: one renames tables, one deploys or updates metadata and
 * rebuilds its runtime form, and one runs SQL files with a record per file. repairLangField is not
 * called by repair() and aligns base-table column types with their language tables.
 */
package kd.bos.mc.selfupgrade;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.selfupgrade.model.LangField;
import kd.bos.metadata.dao.MetadataDao;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 缺失表修复
 */
public class ScriptRepairer {
    private static final Logger logger = LoggerFactory.getLogger(ScriptRepairer.class);
    /**
     * One DAO instance is shared by this class and its three inner classes, which reach it through
     * the enclosing instance. Record checks, record writes, KSQL batches, renames, drops and
     * metadata-existence checks all go through it. The dictionary queries in repairLangField call
     * DB directly instead.
     */
    private final RepairDao dao = new RepairDao();

    /**
     * 修复脚本文件名
     */
    private static final String REPAIR_SQL_NAME = "kd_mc_repair_bos_miss_tables.sql";

    /**
     * v2日志表升级脚本
     */
    private static final String LOG_V2_SCRIPT = "kd_1.5.162_bos_log_table.sql";

    /**
     * v1日志表升级脚本
     */
    private static final String SCRIPT_UPDATE_LOG = "kd_1.5.57_log_table.sql";

    /**
     * 开放服务 60 修复脚本文件名
     */
    private static final String SCRIPT_REPAIR_OPEN = "kd_mc_6.0.7_repair_open.sql";

    /**
     * 消息处理 70 修复脚本文件名
     */
    private static final String SCRIPT_REPAIR_MSG_CHANNEL_70 = "kd_mc_7.0.0_repair_msg_channel.sql";

    /**
     * 文件服务 60 修复脚本文件名
     */
    private static final String SCRIPT_REPAIR_FILE_SERVICE = "kd_mc_6.0.7_repair_file_service.sql";

    /**
     * 许可、语言 60修复 脚本文件名
     */
    private static final String SCRIPT_REPAIR_LIC_LANG = "kd_mc_6.0.7_repair_lic_lang.sql";

    /**
     * 基础字段 60 修复脚本文件名
     */
    private static final String SCRIPT_REPAIR_I18N_60 = "kd_mc_6.0_repair_i18n.sql";

    /**
     * 编码规则 60 修复脚本文件名
     */
    private static final String SCRIPT_REPAIR_CR_60 = "kd_mc_6.0_repair_cr.sql";


    /**
     * 流程服务 60 修复脚本文件名
     */
    private static final String SCRIPT_REPAIR_WFS_60 = "kd_mc_6.0_repair_wfs.sql";

    /**
     * 流程服务 70 修复脚本文件名
     */
    private static final String SCRIPT_REPAIR_WFS_70 = "kd_mc_7.0_repair_wfs.sql";


    /**
     * 执行缺失表等脚本修复
     * 1、修复基础日志表
     * 2、修复编码规则
     * 3、修复多语言基础字段
     * 4、修复缺失的元数据。
     *
     * @return 是否成功
     */
    public boolean repair() {
        // Starts true, so when the missing-table script is already recorded the method reports
        // success without running it. The return value reflects only that script; the outcomes of
        // the later steps are not folded into it.
        boolean isRepaired = true;
        // 修复缺失表
        if (!isCompleteRepairScript()) {
            // Runs the batch and writes its record only on success, so a false result leaves the
            // record absent and the batch runs again on the next repair().
            isRepaired = executeRepairScript();
        }
        logger.info("repair missing tables result is {}", isRepaired);

        // 修复基础日志表
        repairLogTable();

        // 修复编号规则
        repairCodeRule();

        // 修复多语言基础字段
        repairI18n();

        // 修复缺失的元数据
        repairMetadata();

        // 修复开放相关升级脚本
        repairOpen();

        // 修复流程相关升级脚本
        repairWfs();

        // 修复消息处理相关升级脚本
        repairMsgChannel();

        // 修复文件服务相关升级脚本
        repairFileService();

        // 修复许可、语言等相关升级脚本
        repairLicLang();
        return isRepaired;
    }

    /**
     * 执行修复脚本
     *
     * @return 执行结果
     */
    public boolean executeRepairScript() {
        // The whole array from getRepairScript() goes to RepairDao in one call, which returns a
        // single boolean for the batch.
        boolean result = dao.executeKsql(getRepairScript());
        if (result) {
            // Written under REPAIR_SQL_NAME, the same name isCompleteRepairScript() checks, which
            // is what makes repair() skip this batch afterwards.
            writeRepairTableRecord(REPAIR_SQL_NAME);
        }
        return result;
    }

    /**
     * 修复脚本是否完整执行过
     *
     * @return 执行记录
     */
    public boolean isCompleteRepairScript() {
        return dao.hasScriptRecord(REPAIR_SQL_NAME);
    }

    /**
     * 修复日志表
     */
    public void repairLogTable() {
        // v2日志删除表
        if (!dao.hasScriptRecord(LOG_V2_SCRIPT)) {
            // 未执行v2日志脚本时直接删除表 T_LOG_APP_V2
            dao.dropTable("T_LOG_APP_V2");
        }
        // v1日志表结构修复
        if (!dao.hasScriptRecord(SCRIPT_UPDATE_LOG)) {
            // This method reads the LOG_V2_SCRIPT and SCRIPT_UPDATE_LOG records but writes neither
            // of them.
            final SchemaRepairer schemaRepairer = new SchemaRepairer();
            // The rename has to come first: getLogAppCreateScript() creates t_log_app without an
            // existence check, so the create can only succeed once the old table has been moved to
            // t_log_app_mcbak.
            try {
                // t_log_app 改名 t_log_app_mcbak
                schemaRepairer.modifyTableName("t_log_app", "t_log_app_mcbak");
                // t_log_app 建表
                final String logAppCreateScript = getLogAppCreateScript();
                // When the create reports false, the backup is renamed back, so t_log_app exists
                // again with its previous structure and the next upgrade can retry.
                if (!dao.executeKsql(logAppCreateScript)) {
                    // 建表失败时恢复原表，下次升级再修复
                    schemaRepairer.modifyTableName("t_log_app_mcbak", "t_log_app");
                }
            } catch (final Throwable e) {
                // Any throwable from the renames or the create is logged and not rethrown, so
                // repair() goes on to the code-rule step.
                logger.error("modify log_app error.", e);
            }
        }
    }

    /**
     * 修复编码规则
     */
    public void repairCodeRule() {
        // Guarded by its own record name; the record is written only when the whole batch from
        // getCodeRuleScripts() reports success, so a partly applied earlier attempt is simply
        // rerun.
        if (!dao.hasScriptRecord(SCRIPT_REPAIR_CR_60)) {
            boolean result = dao.executeKsql(getCodeRuleScripts());
            if (result) {
                writeRepairTableRecord(SCRIPT_REPAIR_CR_60);
            }
        }
    }

    /**
     * 修复基础多语言字段
     */
    private void repairI18n() {
        // Adds FABBRCODE to the two language tables when missing, using the same
        // record-after-success pattern as repairCodeRule.
        if (!dao.hasScriptRecord(SCRIPT_REPAIR_I18N_60)) {
            boolean result = dao.executeKsql(getI18nScript());
            if (result) {
                writeRepairTableRecord(SCRIPT_REPAIR_I18N_60);
            }
        }
    }

    /**
     * 修复元数据
     */
    public void repairMetadata() {
        // Runs on every repair() call with no record guard. Each of the five deployMetadata calls
        // checks by number whether the metadata exists and deploys only when it does not, so
        // metadata that is already present is not deployed again.
        MetadataRepairer metadataRepairer = new MetadataRepairer();
        // Each ID is used only for the runtime rebuild after a fresh deploy; the number is what
        // the existence check and the fallback rebuild use.
        String metaIdEvtEvent = "0QA7MF3HFVJS";
        metadataRepairer.deployMetadata(metaIdEvtEvent, "evt_event", getDym("evt_event.dym"));
        String metaIdEventService = "0QA90J9DV086";
        metadataRepairer.deployMetadata(metaIdEventService, "evt_service", getDym("evt_service.dym"));
        String metaIdEventSub = "0QA=/EHC3PW5";
        metadataRepairer.deployMetadata(metaIdEventSub, "evt_subscription", getDym("evt_subscription.dym"));
        String metaIdLicIsvProd = "0RJ4C7=6ZCPM";
        metadataRepairer.deployMetadata(metaIdLicIsvProd, "lic_isvprod", getDym("lic_isvprod.dym"));
        String metaIdPermOldDataRuleEnable = "0S=07H/26MCI";
        metadataRepairer.deployMetadata(metaIdPermOldDataRuleEnable, "perm_olddataruleenable", getDym("perm_olddataruleenable.dym"));
    }

    /**
     * 修复 开放服务相关升级脚本
     */
    private void repairOpen() {
        // The four column statements run as separate calls and every one runs regardless of the
        // earlier results, because each result is kept in its own variable instead of being
        // chained with &&.
        if (!dao.hasScriptRecord(SCRIPT_REPAIR_OPEN)) {
            //修复指定字段
            boolean result0 = dao.executeKsql("IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_META_ENTITYDESIGN' AND KSQL_COL_NAME IN ('FISVSIGN')) \n" +
                    "ALTER TABLE T_META_ENTITYDESIGN ADD (FISVSIGN VARCHAR(255) DEFAULT ' ' NOT NULL );");

            boolean result1 = dao.executeKsql("IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_META_ENTITYDESIGN' AND KSQL_COL_NAME IN ('FISINHERIT')) \n" +
                    "ALTER TABLE T_META_ENTITYDESIGN ADD (FISINHERIT CHAR(1) DEFAULT '0' NOT NULL );");

            // The last argument ''' ''' is SQL quote escaping for the text ' ', a space wrapped in
            // quotes.
            boolean result2 = dao.executeKsql("EXEC p_AlterColumn 'T_META_FORMDESIGN', 'FISVSIGN', 'VARCHAR(2000)', 'NOT NULL', '0100', ''' ''';");

            // Targets T_META_ENTITYDESIGN.FISVSIGN, the column the first statement adds when it is
            // missing, so this call has to follow that one.
            boolean result3 = dao.executeKsql("EXEC p_AlterColumn 'T_META_ENTITYDESIGN', 'FISVSIGN', 'VARCHAR(2000)', 'NOT NULL', '0100', ''' ''';");
            //部署元数据
            MetadataRepairer metadataRepairer = new MetadataRepairer();
            // Both metadata deploys run inside the unrecorded branch, but their outcome is not
            // part of the success check below; deployMetadata logs its own failures.
            String metaIdOpenMessageType = "Y61055Y8W7G";
            metadataRepairer.deployMetadata(metaIdOpenMessageType, "open_messagetype", getDym("open_messagetype.dym"));
            String metaIdOpenApiAuthorize = "/YBGOUWIB6OD";
            metadataRepairer.deployMetadata(metaIdOpenApiAuthorize, "open_apiauthorize", getDym("open_apiauthorize.dym"));

            // The record is written only when all four column statements succeeded; otherwise the
            // whole branch, metadata deploys included, runs again on the next repair().
            if (result0 && result1 && result2 && result3) {
                writeRepairTableRecord(SCRIPT_REPAIR_OPEN);
            }
        }
    }

    /**
     * 修复流程服务
     */
    private void repairWfs() {
        // 60
        if (!dao.hasScriptRecord(SCRIPT_REPAIR_WFS_60)) {
            // Creates T_EVT_EVENT, T_EVT_SUBSCRIPTION, t_wf_procdefinfo and t_wf_procdef when they
            // are absent; the record is written only when the batch succeeds.
            boolean result = dao.executeKsql(getWfsScript());
            if (result) {
                writeRepairTableRecord(SCRIPT_REPAIR_WFS_60);
            }
        }

        // 70
        if (!dao.hasScriptRecord(SCRIPT_REPAIR_WFS_70)) {
            // Starts true and is cleared only in the catch, so the finally block writes the record
            // only when all nine files either ran or were already recorded.
            boolean success = true;
            // Each execute call skips a file whose own record exists and records a file once it
            // succeeds, so a rerun resumes after the last file that went through.
            final ScriptExecutor scriptExecutor = new ScriptExecutor();
            try {
                // Files run top to bottom, and the first one that throws stops the rest of the
                // list, leaving the later files for the next run.
                scriptExecutor.execute("sql/wfs/kd_1.5.39_bec_table.sql", "kd_1.5.39_bec_table.sql");
                scriptExecutor.execute("sql/wfs/kd_1.5.39_bec_constraint.sql", "kd_1.5.39_bec_constraint.sql");
                scriptExecutor.execute("sql/wfs/kd_1.5.44_bec_table.sql", "kd_1.5.44_bec_table.sql");
                scriptExecutor.execute("sql/wfs/kd_1.5.51_wftask_table.sql", "kd_1.5.51_wftask_table.sql");
                scriptExecutor.execute("sql/wfs/kd_1.5.51_wftask_constraint.sql", "kd_1.5.51_wftask_constraint.sql");
                scriptExecutor.execute("sql/wfs/kd_1.5.72_bec_table.sql", "kd_1.5.72_bec_table.sql");
                scriptExecutor.execute("sql/wfs/kd_1.5.87_bec_table.sql", "kd_1.5.87_bec_table.sql");
                scriptExecutor.execute("sql/wfs/kd_1.5.190_evt_subscription_addwords.sql", "kd_1.5.190_evt_subscription_addwords.sql");
                scriptExecutor.execute("sql/wfs/kd_1.5.212_table_p1.sql", "kd_1.5.212_table_p1.sql");
            } catch (final Throwable e) {
                // Logged, not rethrown, so repair() continues with the message-channel step.
                logger.error("repair wfs 70 script failure.", e);
                success = false;
            } finally {
                // Runs after either branch; the flag is false only when the catch ran.
                if (success) {
                    writeRepairTableRecord(SCRIPT_REPAIR_WFS_70);
                }
            }
        }
    }

    /**
     * 修复 消息处理相关升级脚本
     */
    public void repairMsgChannel() {
        // Adds T_MSG_CHANNEL columns when they are missing and resizes the name columns of
        // T_MSG_CHANNEL and T_MSG_CHANNEL_L in one batch.
        if (!dao.hasScriptRecord(SCRIPT_REPAIR_MSG_CHANNEL_70)) {
            boolean result = dao.executeKsql(getMsgChannelScript());

            // The metadata update runs whether or not the batch succeeded, and it repeats on every
            // repair() until the record is written.
            MetadataRepairer metadataRepairer = new MetadataRepairer();

            String msgChannelId = "/E=MWQ/U0OJB";
            // Uses updateMetadata, which has no existence check, so an existing msg_channel
            // definition is deployed over instead of skipped.
            metadataRepairer.updateMetadata(msgChannelId, "msg_channel", getDym("msg_channel.dym"));

            // The record depends only on the statement batch, not on the metadata update.
            if (result) {
                writeRepairTableRecord(SCRIPT_REPAIR_MSG_CHANNEL_70);
            }
        }
    }

    /**
     * For each LangField, reads DATA_TYPE and CHAR_LENGTH of the same column in its base table and
     * in its language table from USER_TAB_COLUMNS, an Oracle dictionary view. When the two types
     * differ, it queues a p_AlterColumn call that gives the base column the language table's type
     * at the base column's length. Null or empty input returns at once, null entries are skipped,
     * and so is a column missing from either table. All queued statements go to RepairDao in one
     * call, and no record is written.
     */
    public void repairLangField(List<LangField> langFields) {
        if (langFields == null || langFields.isEmpty()) {
            return;
        }

        // Sized to the input, since at most one statement is queued per entry.
        List<String> sqlList = new ArrayList<>(langFields.size());
        for (LangField langField : langFields) {
            if (langField == null) {
                continue;
            }

            String baseTableName = langField.getBaseTableName();
            String fieldName = langField.getFieldName();

            // One parameterised query text serves both lookups; only the bound table name differs.
            String sql = "/*dialect*/ SELECT DATA_TYPE, CHAR_LENGTH FROM USER_TAB_COLUMNS WHERE TABLE_NAME = ? AND COLUMN_NAME = ?";
            // try-with-resources closes the DataSet on the continue paths too, because continue
            // leaves the block.
            try (DataSet data = DB.queryDataSet("queryBaseTable", DBRoute.base, sql, new Object[]{baseTableName, fieldName})) {
                if (data == null || data.isEmpty()) {
                    continue;
                }

                // Only the first row is read; USER_TAB_COLUMNS has one row per table and column
                // pair in the current schema.
                Row row = data.next();
                String type = row.getString("DATA_TYPE");
                String langTableName = langField.getLangTableName();
                try (DataSet langData = DB.queryDataSet("queryLangTable", DBRoute.base, sql, new Object[]{langTableName, fieldName})) {
                    if (langData == null || langData.isEmpty()) {
                        continue;
                    }

                    Row langRow = langData.next();
                    String langType = langRow.getString("DATA_TYPE");
                    // The length comes from the base row, not the language row, so the base column
                    // keeps its current character length.
                    String length = row.getString("CHAR_LENGTH");

                    // Types that match need no change, and nothing is queued for them.
                    if (StringUtils.equals(type, langType)) {
                        continue;
                    }

                    // A trailing 2 is dropped, so VARCHAR2 becomes VARCHAR and NVARCHAR2 becomes
                    // NVARCHAR. Example: base type VARCHAR2 with length 100 and language type
                    // NVARCHAR2 give langType NVARCHAR and columnType NVARCHAR(100).
                    if (langType.endsWith("2")) {
                        langType = langType.substring(0, langType.length() - 1);
                    }

                    String columnType = String.format("%s(%s)", langType, length);
                    // With base table T_A, field FNAME and columnType NVARCHAR(100), this produces
                    // EXEC p_AlterColumn 'T_A', 'FNAME', 'NVARCHAR(100)', 'NOT NULL', '1100', '''
                    // ''';
                    String alterSql = String.format("EXEC p_AlterColumn '%s', '%s', '%s', 'NOT NULL', '1100', ''' ''';",
                            baseTableName, fieldName, columnType);

                    logger.info("repairLangField tableName:{}, columnName:{}, columnType:{}, sql:{}",
                            baseTableName, fieldName, columnType, alterSql);
                    sqlList.add(alterSql);
                }
            }
        }

        // Skipping the call when nothing was queued means no empty batch is sent.
        if (!sqlList.isEmpty()) {
            dao.executeKsql(sqlList.toArray(new String[0]));
        }
    }

    /**
     * Sets FFILEEXT to VARCHAR(255) and FFILENAME to VARCHAR(500) on T_BAS_ATTACHMENT_OPLOG. Both
     * calls run even if the first fails, and the record is written only when both succeed.
     */
    private void repairFileService() {
        if (!dao.hasScriptRecord(SCRIPT_REPAIR_FILE_SERVICE)) {
            boolean result0 = dao.executeKsql("EXEC p_AlterColumn 'T_BAS_ATTACHMENT_OPLOG', 'FFILEEXT', 'VARCHAR(255)', 'NOT NULL', '0100', ''' ''';");
            boolean result1 = dao.executeKsql("EXEC p_AlterColumn 'T_BAS_ATTACHMENT_OPLOG', 'FFILENAME', 'VARCHAR(500)', 'NOT NULL', '0100', ''' ''';");

            if (result0 && result1) {
                writeRepairTableRecord(SCRIPT_REPAIR_FILE_SERVICE);
            }
        }
    }

    /**
     * Runs the license-product table batch as one call and writes the record only on its success.
     */
    private void repairLicLang() {
        if (!dao.hasScriptRecord(SCRIPT_REPAIR_LIC_LANG)) {
            boolean result = dao.executeKsql(getLicLangScript());

            if (result) {
                writeRepairTableRecord(SCRIPT_REPAIR_LIC_LANG);
            }
        }
    }

    /**
     * 记录元数据脚本执行记录
     *
     * @param repairSqlName 修复脚本名称
     */
    public void writeRepairTableRecord(String repairSqlName) {
        // Stores the name through RepairDao with the fixed first argument 1L. After that,
        // hasScriptRecord finds the name and the matching step is skipped.
        dao.insertIntoDeployInfoDetail(1L, repairSqlName);
    }

    /**
     * Reads the classpath resource metadata/<name> as UTF-8 text for MetadataRepairer. Any failure
     * while opening or reading it is logged and turns into null, and the caller passes that null
     * on to the deploy call unchanged.
     */
    private String getDym(String name) {
        // try-with-resources closes the stream; Java skips the close when the resource is null.
        try (final InputStream inputStream = getClass().getClassLoader().getResourceAsStream("metadata/" + name)) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } catch (final Exception ex) {
            logger.error("load dym metadata/{} failure.", name, ex);
            return null;
        }
    }

    /**
     * 流程服务 60 修复脚本
     *
     * @return 事件、事件订阅、流程定义相关建表脚本
     */
    private static String[] getWfsScript() {
        // Each entry is a single CREATE TABLE guarded by a KSQL_USERTABLES check. Unlike
        // getRepairScript, no primary keys or indexes are set here.
        return new String[]{
                // 事件
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_EVT_EVENT') " +
                        " CREATE TABLE T_EVT_EVENT ( FID BIGINT DEFAULT 0 NOT NULL, FNUMBER VARCHAR(500) DEFAULT ' ' NOT NULL, " +
                        "FTYPE VARCHAR(30) DEFAULT ' ' NOT NULL, FENTITY VARCHAR(100) DEFAULT ' ' NOT NULL, " +
                        "FSOURCE VARCHAR(100) DEFAULT ' ' NOT NULL, FOPERNUMBER VARCHAR(200) DEFAULT ' ' NOT NULL, " +
                        "FSCENE VARCHAR(30) DEFAULT ' ' NOT NULL, FSTATUS CHAR(1) DEFAULT '1' NOT NULL, " +
                        "FCREATER BIGINT DEFAULT 0 NOT NULL, FMODIFIER BIGINT DEFAULT 0 NOT NULL, " +
                        "FCREATEDATE DATETIME, FMODIFYDATE DATETIME, FNAME VARCHAR(100) DEFAULT ' ' NOT NULL, " +
                        "FOPERATION VARCHAR(100) DEFAULT ' ' NOT NULL, FDESCRIPTION VARCHAR(1000) DEFAULT ' ' NOT NULL ); ",
                // 事件订阅
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_EVT_SUBSCRIPTION') " +
                        " CREATE TABLE T_EVT_SUBSCRIPTION ( FID BIGINT DEFAULT 0 NOT NULL, " +
                        "FEVENT BIGINT DEFAULT 0 NOT NULL, FSERVICE BIGINT DEFAULT 0 NOT NULL, " +
                        "FSERVICECONFIG NCLOB, FNUMBER VARCHAR(500) DEFAULT ' ' NOT NULL, " +
                        "FISCONCURRENT CHAR(1) DEFAULT '1' NOT NULL, FSTATUS CHAR(1) DEFAULT '1' NOT NULL, " +
                        "FEXPRESSION NCLOB, FCONDITION NCLOB, FERRORSTRATEGY VARCHAR(30) DEFAULT ' ' NOT NULL, " +
                        "FERRORNOTIFY NCLOB, FSEQUENCE INT DEFAULT 0 NOT NULL, FTIMINGSTRATEGY VARCHAR(100) DEFAULT ' ' NOT NULL, " +
                        "FEVENTNUMBER VARCHAR(100) DEFAULT ' ' NOT NULL, FSERVICENUMBER VARCHAR(100) DEFAULT ' ' NOT NULL, " +
                        "FCREATER BIGINT DEFAULT 0 NOT NULL, FCREATEDATE DATETIME, " +
                        "FMODIFIER BIGINT DEFAULT 0 NOT NULL, FMODIFYDATE DATETIME, FNAME VARCHAR(100) DEFAULT ' ' NOT NULL ); ",
                // 流程定义信息
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 't_wf_procdefinfo') CREATE TABLE t_wf_procdefinfo " +
                        "( FID BIGINT DEFAULT 0 NOT NULL, finfojsonid varchar(255) DEFAULT ' ' NOT NULL, " +
                        "foperation varchar(100) DEFAULT ' ' NOT NULL, factid varchar(100) DEFAULT ' ' NOT NULL, " +
                        "fentitynumber varchar(100) DEFAULT ' ' NOT NULL, fprocdefid BIGINT DEFAULT 0 NOT NULL, " +
                        "fentityname varchar(255) DEFAULT ' ' NOT NULL ); ",
                // 流程定义
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 't_wf_procdef') " +
                        " CREATE TABLE t_wf_procdef ( FID BIGINT DEFAULT 0 NOT NULL, fkey varchar(50)  DEFAULT ' ' NOT NULL, " +
                        "fcategorynumber varchar(50)  DEFAULT ' ' NOT NULL, fversion varchar(36)  DEFAULT ' ' NOT NULL, " +
                        "fdeploymentid BIGINT DEFAULT 0 NOT NULL, fresourceid BIGINT DEFAULT 0 NOT NULL, " +
                        "fgraphname varchar(80)  DEFAULT ' ' NOT NULL, fgraphicaldefined CHAR(1) DEFAULT '0' NOT NULL, " +
                        "fenable varchar(30)  DEFAULT ' ' NOT NULL, fengineversion varchar(36)  DEFAULT ' ' NOT NULL, " +
                        "fentrabill varchar(36)  DEFAULT ' ' NOT NULL, fentrabillid varchar(36)  DEFAULT ' ' NOT NULL, " +
                        "forgunitid BIGINT DEFAULT 0 NOT NULL, foperation varchar(300)  DEFAULT ' ' NOT NULL, " +
                        "fparentprocid BIGINT DEFAULT 0 NOT NULL, ftype varchar(30)  DEFAULT ' ' NOT NULL, " +
                        "fmodelid BIGINT DEFAULT 0 NOT NULL, fcreatorid BIGINT DEFAULT 0 NOT NULL, " +
                        "fcreatedate DATETIME, fmodifierid BIGINT DEFAULT 0 NOT NULL, " +
                        "fmodifydate DATETIME, fcategoryid BIGINT DEFAULT 0 NOT NULL, " +
                        "fversionstate varchar(50)  DEFAULT ' ' NOT NULL, fname varchar(115) DEFAULT ' ' NOT NULL, " +
                        "fdescription varchar(3000)  DEFAULT ' ' NOT NULL, fcategoryname varchar(115)  DEFAULT ' ' NOT NULL, " +
                        "fversiondesc varchar(255)  DEFAULT ' ' NOT NULL, fpublishname varchar(230)  DEFAULT ' ' NOT NULL, " +
                        "ftemplate varchar(100) DEFAULT ' ' NOT NULL, fapplicationid varchar(36)  DEFAULT ' ' NOT NULL, " +
                        "fbusinessid varchar(255)  DEFAULT ' ' NOT NULL, forgviewid varchar(50)  DEFAULT ' ' NOT NULL );"
        };
    }

    /**
     * Both statements are guarded by KSQL_USERCOLUMNS checks, so running the batch again does not
     * add a column twice.
     */
    private String[] getI18nScript() {
        return new String[]{
                // 启用语种增加简写代码字段
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_INT_ENABLEDLANGUAGE' AND KSQL_COL_NAME ='FABBRCODE') " +
                        "ALTER TABLE T_INT_ENABLEDLANGUAGE ADD (FABBRCODE VARCHAR(10) DEFAULT ' ' NOT NULL );",
                // 语种增加简写代码字段
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_INT_LANGUAGE' AND KSQL_COL_NAME ='FABBRCODE') " +
                        "ALTER TABLE T_INT_LANGUAGE ADD (FABBRCODE VARCHAR(10) DEFAULT ' ' NOT NULL );"
        };
    }

    /**
     * 编码规则默认列表
     *
     * @return sql
     */
    private String[] getCodeRuleScripts() {
        // Nine ALTER statements, each adding one CHAR(1) column with default '0' to T_CR_CODERULE,
        // and each only if KSQL_USERCOLUMNS lacks that column. This lets the batch run again after
        // a partial earlier attempt.
        return new String[]{
                // 不断号
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS " +
                        "WHERE KSQL_COL_TABNAME = 'T_CR_CODERULE' AND KSQL_COL_NAME ='FISNONBREAK')" +
                        "  ALTER TABLE T_CR_CODERULE ADD (FISNONBREAK CHAR(1) DEFAULT '0' NOT NULL );",

                // 码表校验
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS " +
                        "WHERE KSQL_COL_TABNAME = 'T_CR_CODERULE' AND KSQL_COL_NAME ='FISCHECKCODE')  " +
                        "ALTER TABLE T_CR_CODERULE ADD (FISCHECKCODE CHAR(1) DEFAULT '0' NOT NULL );",

                // 应用编码规则
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS " +
                        "WHERE KSQL_COL_TABNAME = 'T_CR_CODERULE' AND KSQL_COL_NAME ='FISAPPCONDITION')  " +
                        "ALTER TABLE T_CR_CODERULE ADD (FISAPPCONDITION CHAR(1) DEFAULT '0' NOT NULL );",

                // 使用组织
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS " +
                        "WHERE KSQL_COL_TABNAME = 'T_CR_CODERULE' AND KSQL_COL_NAME ='FISAPPORG')  " +
                        "ALTER TABLE T_CR_CODERULE ADD (FISAPPORG CHAR(1) DEFAULT '0' NOT NULL );",

                // 启用日志
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS " +
                        "WHERE KSQL_COL_TABNAME = 'T_CR_CODERULE' AND KSQL_COL_NAME ='FISLOG')  " +
                        "ALTER TABLE T_CR_CODERULE ADD (FISLOG CHAR(1) DEFAULT '0' NOT NULL );",

                // 流水号递增
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS " +
                        "WHERE KSQL_COL_TABNAME = 'T_CR_CODERULE' AND KSQL_COL_NAME ='FISSERIALNUMBER')  " +
                        "ALTER TABLE T_CR_CODERULE ADD (FISSERIALNUMBER CHAR(1) DEFAULT '0' NOT NULL );",

                // 编号唯一
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS " +
                        "WHERE KSQL_COL_TABNAME = 'T_CR_CODERULE' AND KSQL_COL_NAME ='FISUNIQUE')  " +
                        "ALTER TABLE T_CR_CODERULE ADD (FISUNIQUE CHAR(1) DEFAULT '0' NOT NULL );",

                // 编号修改后可重用
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS " +
                        "WHERE KSQL_COL_TABNAME = 'T_CR_CODERULE' AND KSQL_COL_NAME ='FISMODIFIABLE')  " +
                        "ALTER TABLE T_CR_CODERULE ADD (FISMODIFIABLE CHAR(1) DEFAULT '0' NOT NULL );",

                // 列表注册
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS " +
                        "WHERE KSQL_COL_TABNAME = 'T_CR_CODERULE' AND KSQL_COL_NAME ='FISADDVIEW')  " +
                        "ALTER TABLE T_CR_CODERULE ADD (FISADDVIEW CHAR(1) DEFAULT '0' NOT NULL );"
        };
    }

    /**
     * 获取修复表脚本
     *
     * @return 修复表脚本
     */
    private String[] getRepairScript() {
        // Entries come in groups per table: a guarded CREATE TABLE, then P_ALTERPK for its primary
        // key, then guarded index creation, so each key and index refers to a table created
        // earlier in the same array. T_LOG_ARCHIVE_L and T_LOG_ARCHIVE are both created before
        // either key is set, which keeps that order. The CREATE and index statements carry
        // existence checks, but the P_ALTERPK calls have none of their own.
        return new String[]{
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_AM_ACCTOPENBILL_CUR') \n" +
                        " CREATE TABLE T_AM_ACCTOPENBILL_CUR (\n" +
                        "FPKID BIGINT DEFAULT 0 NOT NULL,\n" +
                        "FID BIGINT DEFAULT 0 NOT NULL,\n" +
                        "FBASEDATAID BIGINT DEFAULT 0 NOT NULL\n" +
                        ");",

                " EXEC P_ALTERPK 'PK_T_AM_ACCTOPENBILL_CUR', 'T_AM_ACCTOPENBILL_CUR', 'FPKID', '0';",

                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_ACCTOPENBILL_CUR')" +
                        " CREATE  CLUSTERED INDEX IDX_ACCTOPENBILL_CUR " +
                        "ON T_AM_ACCTOPENBILL_CUR ( FID ,FBASEDATAID );",

                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_AM_DORMANTSET') \n" +
                        " CREATE TABLE T_AM_DORMANTSET (\n" +
                        "FID BIGINT DEFAULT 0 NOT NULL,\n" +
                        "FTRADECOUNT BIGINT DEFAULT 0 NOT NULL,\n" +
                        "FDATARANGE NVARCHAR(80) DEFAULT ' ' NOT NULL\n" +
                        ");",

                " EXEC P_ALTERPK 'PK_T_AM_DORMANTSET', 'T_AM_DORMANTSET', 'FID', '1';",

                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_DORMANTSET_C')" +
                        " CREATE INDEX IDX_DORMANTSET_C ON T_AM_DORMANTSET ( FTRADECOUNT );",

                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_QING_PRESET_PKG_RECORD') \n" +
                        " CREATE TABLE T_QING_PRESET_PKG_RECORD (\n" +
                        "FID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FNAME VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FFILENAME VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FVERSION VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FCREATETIME DATETIME\n" +
                        ");",

                " EXEC P_ALTERPK 'PK_T_QING_PRESET_PKG_RECORD', 'T_QING_PRESET_PKG_RECORD', 'FID', '1';",

                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_T_QING_PPRN') " +
                        "CREATE INDEX IDX_T_QING_PPRN ON T_QING_PRESET_PKG_RECORD ( FFILENAME );",

                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_QING_PUSH_CONFIG_INFO') \n" +
                        " CREATE TABLE T_QING_PUSH_CONFIG_INFO (\n" +
                        "FID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FTAGID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FSOURCETYPE VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FNAMERULE VARCHAR(255),\n" +
                        "FSCHEDULE BLOB,\n" +
                        "FWEBHOOK VARCHAR(255) DEFAULT ' ' NOT NULL,\n" +
                        "FNAME VARCHAR(150) DEFAULT ' ' NOT NULL,\n" +
                        "FDESCTEXT VARCHAR(300),\n" +
                        "FUSERID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FOPENSCHEDULE CHAR(1) DEFAULT '0' NOT NULL,\n" +
                        "FTHUMBNAILPATH VARCHAR(255),\n" +
                        "FSCHEMATYPE CHAR(1) DEFAULT '0' NOT NULL,\n" +
                        "FLAYOUTTYPE VARCHAR(255) DEFAULT ' ' NOT NULL,\n" +
                        "FCREATETIME DATETIME,\n" +
                        "FUPDATETIME DATETIME,\n" +
                        "FPUSHTARGET VARCHAR(20) DEFAULT ' ' NOT NULL\n" +
                        ");",

                " EXEC P_ALTERPK 'PK_T_QING_PUSH_CONFIG_INFO', 'T_QING_PUSH_CONFIG_INFO', 'FID', '1';",

                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_T_QING_PUSH_CONFIG_INFO') " +
                        "CREATE INDEX IDX_T_QING_PUSH_CONFIG_INFO ON T_QING_PUSH_CONFIG_INFO ( FUSERID );",

                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_QING_PUSH_CONFIG_SCHEMA') \n" +
                        " CREATE TABLE T_QING_PUSH_CONFIG_SCHEMA (\n" +
                        "FID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FCONFIGID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FINDEX INT DEFAULT 0 NOT NULL,\n" +
                        "FCONTENT BLOB\n" +
                        ");",

                " EXEC P_ALTERPK 'PK_T_QING_PUSH_CONFIG_SCHEMA', 'T_QING_PUSH_CONFIG_SCHEMA', 'FID', '1';",

                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_T_QING_PUSH_CONFIG_SCHEMA') " +
                        "CREATE INDEX IDX_T_QING_PUSH_CONFIG_SCHEMA ON T_QING_PUSH_CONFIG_SCHEMA ( FCONFIGID );",

                "\n" +
                        "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_QING_PUSH_RECORD') \n" +
                        " CREATE TABLE T_QING_PUSH_RECORD (\n" +
                        "FID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FCONFIGID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FANALYSISID VARCHAR(50),\n" +
                        "FNAME VARCHAR(255) DEFAULT ' ' NOT NULL,\n" +
                        "FPUBLISHID VARCHAR(50),\n" +
                        "FPUSHTIME DATETIME,\n" +
                        "FUSERID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FERRORMESSAGE VARCHAR(400)\n" +
                        ");",

                " EXEC P_ALTERPK 'PK_T_QING_PUSH_RECORD', 'T_QING_PUSH_RECORD', 'FID', '1';",

                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_T_QING_PUSH_CONFIG') " +
                        "CREATE INDEX IDX_T_QING_PUSH_CONFIG ON T_QING_PUSH_RECORD ( FCONFIGID );",

                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_LOG_APPSETTING') \n" +
                        " CREATE TABLE T_LOG_APPSETTING (\n" +
                        "FID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                        "FAUTOARCHIVEAMT INT DEFAULT 0 NOT NULL,\n" +
                        "FAUTOCLEARTIME INT DEFAULT 0 NOT NULL\n" +
                        ");",

                " EXEC P_ALTERPK 'PK_T_LOG_APPSETTING', 'T_LOG_APPSETTING', 'FID', '1';",

                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IX_LOG_APPSETTING_ARCHIVE') " +
                        "CREATE INDEX IX_LOG_APPSETTING_ARCHIVE ON T_LOG_APPSETTING ( FAUTOARCHIVEAMT ,FAUTOCLEARTIME );",

                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_LOG_ARCHIVE_L') \n" +
                        " CREATE TABLE T_LOG_ARCHIVE_L (\n" +
                        "FPKID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                        "FID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                        "FLOCALEID VARCHAR(10) DEFAULT ' ' NOT NULL,\n" +
                        "FOPNAME NVARCHAR(255) DEFAULT ' ',\n" +
                        "FOPDESCRIPTION NVARCHAR(255) DEFAULT ' ',\n" +
                        "FCLIENTNAME NVARCHAR(255) DEFAULT ' '\n" +
                        ");",

                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_LOG_ARCHIVE') \n" +
                        " CREATE TABLE T_LOG_ARCHIVE (\n" +
                        "FID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                        "FUSERID BIGINT DEFAULT 0 NOT NULL,\n" +
                        "FBIZAPPID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                        "FBIZOBJID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                        "FORGID BIGINT DEFAULT 0 NOT NULL,\n" +
                        "FOPTIME DATETIME,\n" +
                        "FCLIENTTYPE VARCHAR(30) DEFAULT ' ' NOT NULL,\n" +
                        "FCLIENTIP VARCHAR(128) DEFAULT ' ' NOT NULL,\n" +
                        "FARCHIVETIME DATETIME\n" +
                        ");",

                " EXEC P_ALTERPK 'PK_T_LOG_ARCHIVE_L', 'T_LOG_ARCHIVE_L', 'FPKID', '1';",

                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_LOG_ARCHIVE_L_FID') " +
                        "CREATE INDEX IDX_LOG_ARCHIVE_L_FID ON T_LOG_ARCHIVE_L ( FID ,FLOCALEID );",

                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_LOG_ARCHIVE_L_OPNAME') " +
                        "CREATE INDEX IDX_LOG_ARCHIVE_L_OPNAME ON T_LOG_ARCHIVE_L ( FOPNAME );",

                " EXEC P_ALTERPK 'PK_T_LOG_ARCHIVE', 'T_LOG_ARCHIVE', 'FID', '1';",

                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IX_LOG_ARCHIVE_OPTIMEUSERID') " +
                        "CREATE INDEX IX_LOG_ARCHIVE_OPTIMEUSERID ON T_LOG_ARCHIVE ( FOPTIME ,FUSERID );"
        };
    }

    /**
     * The CREATE TABLE for t_log_app has no existence check and is run only by repairLogTable,
     * after the existing table has been renamed away. It is a single string, not an array, so it
     * goes to executeKsql as one statement.
     */
    private String getLogAppCreateScript() {
        return "create table t_log_app (" +
                "  FID VARCHAR(36) DEFAULT ' ' NOT NULL," +
                "  FUSERID BIGINT DEFAULT 0 NOT NULL," +
                "  FBIZAPPID VARCHAR(36) DEFAULT ' '," +
                "  FBIZOBJID VARCHAR(36) DEFAULT ' '," +
                "  FORGID BIGINT DEFAULT 0 NOT NULL," +
                "  FOPTIME DATETIME DEFAULT GETDATE() NOT NULL," +
                "  FCLIENTTYPE VARCHAR(30) DEFAULT ' '," +
                "  FCLIENTIP VARCHAR(128) DEFAULT ' '," +
                "  FARCHIVETIME DATETIME, " +
                "" +
                "  FUSERNAME  varchar(255)" +
                " DEFAULT ' ', " +
                "  FBIZAPPNAME  varchar(255) " +
                " DEFAULT ' ', " +
                "  FBIZOBJNAME  varchar(255) " +
                " DEFAULT ' ', " +
                "  FORGNAME  varchar(255) " +
                " DEFAULT ' ', " +
                "  FOPNAME  varchar(255) " +
                " DEFAULT ' ', " +
                "  FOPDESCRIPTION  varchar(255) " +
                " DEFAULT ' ', " +
                "  FCLIENTNAME  varchar(255) " +
                " DEFAULT ' ', " +
                "  FOPNAMEE  varchar(255) " +
                " DEFAULT ' ', " +
                "  FOPDESCRIPTIONE  varchar(255) " +
                " DEFAULT ' ', " +
                "  FCLIENTNAMEE  varchar(255)" +
                " DEFAULT ' ', " +
                "  FMODIFYBILLID  varchar(36) " +
                " DEFAULT ' ', " +
                "  FMODIFYCONTENT  varchar(510)" +
                " DEFAULT NULL, " +
                "  FMODIFYCONTENT_TAG  NCLOB, " +
                "  FMODIFYFIELDS  varchar(1020)" +
                " DEFAULT ' ', " +
                "" +
                " FMODIFYBILLNO  varchar(255)" +
                " DEFAULT ' ');";
    }

    /**
     * 消息处理脚本数组
     *
     * @return 消息处理脚本数组
     */
    private String[] getMsgChannelScript() {

        // The column additions are guarded. The four p_AlterColumn calls set FNAME and
        // FFROMUSERNAME to VARCHAR(230) on T_MSG_CHANNEL_L and on T_MSG_CHANNEL, and the
        // T_MSG_CHANNEL calls come after the statements that add those columns when they are
        // missing.
        return new String[]{
                // 添加 FTLS 字段
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_MSG_CHANNEL' AND KSQL_COL_NAME ='FTLS') \n " +
                        "ALTER TABLE T_MSG_CHANNEL ADD (FTLS CHAR(1) DEFAULT '0' NOT NULL );",

                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_MSG_CHANNEL' AND KSQL_COL_NAME ='FNAME') \n " +
                        "ALTER TABLE T_MSG_CHANNEL ADD (FNAME VARCHAR(100) DEFAULT ' ' NOT NULL );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_MSG_CHANNEL' AND KSQL_COL_NAME ='FFROMUSERNAME') \n " +
                        "ALTER TABLE T_MSG_CHANNEL ADD (FFROMUSERNAME VARCHAR(100) DEFAULT ' ' NOT NULL );",
                "EXEC p_AlterColumn 'T_MSG_CHANNEL_L', 'FNAME', 'VARCHAR(230)', 'NOT NULL', '0100', ''' ''';",
                "EXEC p_AlterColumn 'T_MSG_CHANNEL_L', 'FFROMUSERNAME', 'VARCHAR(230)', 'NOT NULL', '0100', ''' ''';",
                "EXEC p_AlterColumn 'T_MSG_CHANNEL', 'FNAME', 'VARCHAR(230)', 'NOT NULL', '0100', ''' ''';",
                "EXEC p_AlterColumn 'T_MSG_CHANNEL', 'FFROMUSERNAME', 'VARCHAR(230)', 'NOT NULL', '0100', ''' ''';",

                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_MSG_CHANNEL' AND KSQL_COL_NAME ='FCONFIG') \n " +
                        "ALTER TABLE T_MSG_CHANNEL ADD (FCONFIG VARCHAR(1000) DEFAULT ' ' NOT NULL );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_MSG_CHANNEL' AND KSQL_COL_NAME ='FLOGENABLE') \n " +
                        "ALTER TABLE T_MSG_CHANNEL ADD (FLOGENABLE CHAR(1) DEFAULT '0' NOT NULL );"
        };
    }

    /**
     * Creates T_LIC_PROD and T_LIC_PROD_L when absent, each followed by its primary key and an
     * index, in the same create, key, index order as getRepairScript.
     */
    private static String[] getLicLangScript() {
        return new String[]{"IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_LIC_PROD')  " +
                "CREATE TABLE T_LIC_PROD ( FID BIGINT DEFAULT 0 NOT NULL, FPRODUCTID VARCHAR(50) DEFAULT ' ' NOT NULL, FNAME NVARCHAR(255) DEFAULT ' ' NOT NULL ); ",

                "EXEC P_ALTERPK 'PK_T_LIC_PROD', 'T_LIC_PROD', 'FID', '1';",

                "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_T_LIC_PROD_PRODUCTID') CREATE INDEX IDX_T_LIC_PROD_PRODUCTID ON T_LIC_PROD ( FPRODUCTID );",

                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_LIC_PROD_L')  " +
                        "CREATE TABLE T_LIC_PROD_L ( FPKID VARCHAR(36) DEFAULT ' ' NOT NULL, FID BIGINT DEFAULT 0 NOT NULL, FLOCALEID VARCHAR(10) DEFAULT ' ' NOT NULL, FNAME NVARCHAR(255) DEFAULT ' ' NOT NULL ); ",

                "EXEC P_ALTERPK 'PK_T_LIC_PROD_L', 'T_LIC_PROD_L', 'FPKID', '1';",

                "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_T_LIC_PROD_L_FID') CREATE INDEX IDX_T_LIC_PROD_L_FID ON T_LIC_PROD_L ( FID ,FLOCALEID );"
        };
    }

    /**
     * A non-static inner class, so it uses the enclosing instance's dao. Any throwable from the
     * rename reaches the catch in repairLogTable.
     */
    private class SchemaRepairer {

        public void modifyTableName(String oldTableName, String newTableName) {
            dao.modifyTableName(oldTableName, newTableName);
        }
    }

    /**
     * Deploys metadata text loaded by getDym and rebuilds its runtime form. It first tries a
     * rebuild by ID and falls back to a rebuild by number when anything in the deploy path throws.
     * Failures are logged here instead of being passed to the repair steps.
     */
    private class MetadataRepairer {

        /**
         * Deploys only when dao.existMetadata finds no metadata with this number, so an existing
         * definition is left untouched.
         */
        public void deployMetadata(String metaId, String number, String dym) {
            try {
                final boolean isExists = dao.existMetadata(number);
                if (!isExists) {
                    MetadataDao.deployMetadata(dym, null, null);
                    // The rebuild by ID runs only after a fresh deploy; when it throws, its
                    // rethrow lands in the catch below.
                    rebuildRuntimeMetadataById(metaId);
                }
            } catch (final Throwable ex) {
                logger.error("repair metadata failure.", ex);
                // Whatever failed (the existence check, the deploy or the rebuild by ID), a
                // rebuild by number is tried next. Its own failure is only logged, so errors here
                // do not reach repairMetadata or repairOpen.
                rebuildRuntimeMetadataByNumber(number);
            }
        }

        /**
         * 更新元数据
         *
         * @param metaId 元数据ID
         * @param number                元数据编号
         * @param dym                   元数据定义
         */
        public void updateMetadata(String metaId, String number, String dym) {
            // Unlike deployMetadata, there is no existence check, so the definition is deployed on
            // every call; the failure handling is the same.
            try {
                MetadataDao.deployMetadata(dym, null, null);
                rebuildRuntimeMetadataById(metaId);
            } catch (final Throwable ex) {
                logger.error("repair metadata failure.", ex);
                rebuildRuntimeMetadataByNumber(number);
            }
        }

        /**
         * Logs and rethrows so the calling deploy method can switch to the number-based rebuild.
         */
        public void rebuildRuntimeMetadataById(String metaId) {
            try {
                MetadataDao.rebuildMetaOfDiffVerById(metaId);
            } catch (final Throwable ex) {
                logger.error("rebuild metadata error. metaId is {}", metaId, ex);
                throw ex;
            }
        }

        /**
         * The last fallback: it logs any throwable and does not rethrow it.
         */
        public void rebuildRuntimeMetadataByNumber(String number) {
            try {
                MetadataDao.rebuildRuntimeMetaByNumber(number);
            } catch (final Throwable exception) {
                logger.error("rebuild meta by rebuildRuntimeMetaByNumber failure. number is {}", number, exception);
            }
        }
    }

    /**
     * Runs one classpath SQL file per call, keyed by its own record name, and throws a
     * SelfUpgradeException on failure so that repairWfs stops at the first bad file.
     */
    private class ScriptExecutor {

        /**
         * 执行脚本
         *
         * @param sqlPath sql脚本的资源相对路径
         * @param sqlName sql脚本的记录名称
         */
        void execute(String sqlPath, String sqlName) {
            // A file already recorded under sqlName is skipped without being read.
            if (!dao.hasScriptRecord(sqlName)) {
                try {
                    // An empty list means nothing is executed and no record is written, so the
                    // same file is read again on a later run.
                    List<String> scripts = ResourceReader.readSqlFile(sqlPath);
                    if (!scripts.isEmpty()) {
                        // All statements of the file go in one batch. A false result is turned
                        // into an exception, so the list in repairWfs stops and its own record is
                        // not written.
                        if (!dao.executeKsql(scripts.toArray(new String[]{}))) {
                            throw new SelfUpgradeException("execute sql file " + sqlPath + " failure.");
                        }
                        // Recorded only after the batch reports success, so a failed file is
                        // retried on the next run.
                        writeRepairTableRecord(sqlName);
                    }
                } catch (Throwable throwable) {
                    // Any throwable, including the one thrown above for a false result, is logged
                    // and rethrown wrapped in a SelfUpgradeException, which the catch in repairWfs
                    // receives.
                    logger.error("load sql file {} failure. ", sqlPath, throwable);
                    throw new SelfUpgradeException("execute sql file " + sqlPath + " failure.", throwable);
                }
            }
        }
    }
}
