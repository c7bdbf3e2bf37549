/*
 * Adds the missing per-data-center KMS data keys for encryption schemes whose working key exists
 * only in other data centers, as a post-SQL upgrade step. complete() builds one KmsInfo per data
 * center and passes the shared map through a fixed chain: system database source, RSA key pair,
 * decrypted scheme keys, foreign data-key rows, and then prepared SQL parameters. Each stage
 * removes data centers that have nothing to do and records real failures per data center. Only
 * when no failure was recorded does replenish() insert the new keys and records into the base
 * database and rewrite the scheme keys in each system database. Platform helpers for SQL, versions
 * and RSA are reached through reflection.
 */
package kd.bos.mc.upgrade.plugin;

import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.util.CommonUtils;
import kd.bos.mc.selfupgrade.util.ReflectHelper;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.slf4j.Logger;

/**
 * 为加密方案设置了工作密钥、但当前数据中心缺少对应KMS数据密钥的数据补增数据密钥
 *
 */
public class KmsDataKeyReplenishPlugin implements IUpgradeService {
    // @formatter:off
    private static final String SCHEME_SQL
            = "select fid, fschemekey from t_perm_encryptionscheme "
            + "where fnumber <> 'LICENCE-SIGNATURE' and fenable <> '2'";
    /**
     * Selects every row for one data-key id whose data center is not 0, so a single id can return
     * one row per data center that already holds that key.
     */
    private static final String DK_SQL
            = "select fid, fnumber, fenable, fcmk, fdatakey, fschemaid, fdcid from t_mc_kms_data_key "
            + "where fid = ? and fdcid <> 0";
    /**
     * The seven placeholders are filled in the order built by createDataKeyParams; enable is fixed
     * to '1' and the trust flag to '0' for every inserted row.
     */
    private static final String INSERT_DK_SQL
            = "insert into t_mc_kms_data_key (fid,fnumber,fenable,fcreatetime,fcmk,fdatakey,fschemaid,fdcid,fistrust) "
            + "values (?,?,'1',?,?,?,?,?,'0')";
    /**
     * Filled with String.format rather than bound parameters, with %s as the encrypted new
     * data-key id and %d as the scheme id; it runs against a data center's system database, not
     * the base route.
     */
    private static final String UPDATE_SCHEME_SQL
            = "update t_perm_encryptionscheme set fschemekey = '%s' where fid = %d ";
    /**
     * The six placeholders follow the order built by createRecordParams, linking each new data key
     * to the source data center and data key it was copied from.
     */
    private static final String RECORD_SQL
            = "insert into t_mc_kms_record("
            + "fid,fdcId,fdataKeyId,fsrcDcId,fsrcDataKeyId,fschemeId) "
            + "values (?,?,?,?,?,?) ";
    /**
     * Used as the error code both for the combined validation error in complete() and for
     * per-data-center failures built by error().
     */
    private static final int ERROR_KMS = 630;
    private static final Logger LOG = LoggerFactory.getLogger(KmsDataKeyReplenishPlugin.class);
    // @formatter:on

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Any exception from complete() becomes a failed result carrying its message, so the
        // upgrade caller receives a result instead of an exception.
        UpgradeResult result = new UpgradeResult();
        try {
            complete();
            result.setSuccess(true);
            result.setLog(ResManager.loadKDString("多数据中心数据密钥更新成功", "KmsDataKeyReplenishPlugin_0", "bos-mc-core"));
        } catch (Exception ex) {
            result.setSuccess(false);
            result.setLog(ResManager.loadKDString("多数据中心数据密钥修复异常", "KmsDataKeyReplenishPlugin_1", "bos-mc-core"));
            result.setErrorInfo(ex.getMessage());
        }
        return result;
    }

    /**
     * The preparation steps must run in this order, because each one reads fields set by the
     * earlier ones and may drop entries from kmsInfoMap. Failures are gathered per data center,
     * and if any exist nothing is written for any data center.
     */
    public void complete() {
        Map<Long, StringBuilder> errorMessages = new HashMap<>();
        Map<Long, KmsInfo> kmsInfoMap = getDatacenters();
        // With no data centers there is nothing to prepare or write.
        if (kmsInfoMap.isEmpty()) {
            return;
        }
        // Must run before the scheme query, which reaches each system database through the db id
        // and instance stored here.
        getDbCollection(kmsInfoMap);
        getEncryptKeys(kmsInfoMap);
        getEncryptionSchemes(kmsInfoMap, errorMessages);
        getDataKeys(kmsInfoMap, errorMessages);
        getSqlParams(kmsInfoMap, errorMessages);
        // Preparation failures in even one data center block replenishment for all data centers.
        if (errorMessages.isEmpty()) {
            replenish(kmsInfoMap);
        } else {
            StringBuilder message = new StringBuilder();
            for (Map.Entry<Long, StringBuilder> entry : errorMessages.entrySet()) {
                // Messages are concatenated one after another, each prefixed with its data center
                // id, into the message of a single KDException.
                message.append(String.format(ResManager.loadKDString("数据中心“%d”：%s", "KmsDataKeyReplenishPlugin_2", "bos-mc-core"), entry.getKey(), entry.getValue()));
            }
            ErrorCode errorCode = new ErrorCode(String.valueOf(ERROR_KMS), message.toString());
            throw new KDException(errorCode);
        }
    }

    /**
     * 获取数据中心信息
     */
    private Map<Long, KmsInfo> getDatacenters() {
        // @formatter:off
        String sql = "select ftenantId, fid as fdcid, fenable from t_mc_datacenter ";
        // @formatter:on
        try (DataSet data = DB.queryDataSet("getDatacenters", DBRoute.base, sql)) {
            // An empty result makes complete() return at once.
            if (data == null || data.isEmpty()) {
                return new HashMap<>(0);
            }
            Map<Long, KmsInfo> kmsInfoMap = new HashMap<>();
            for (Row datum : data) {
                Long dcId = datum.getLong("fdcid");
                // A repeated data center id reuses the same entry, so the tenant and enable values
                // from the last such row are the ones kept.
                KmsInfo kmsItem = kmsInfoMap.computeIfAbsent(dcId, k -> new KmsInfo(dcId));
                kmsItem.setDcId(dcId);
                kmsItem.setTenantId(datum.getLong("ftenantId"));
                kmsItem.setEnable(datum.getString("fenable"));
            }
            return kmsInfoMap;
        }
    }

    /**
     * 获取各数据中心系统库的数据源
     */
    private void getDbCollection(Map<Long, KmsInfo> kmsInfoMap) {
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fdatacenterid, fdbinstance, fdbsource, fdbid from t_mc_dbsource");
        // The LIKE filter is only a rough pre-filter; the comma-split check below keeps just rows
        // whose fdbid list holds the exact token "sys", so "sys,log" matches while "sysx" does
        // not.
        builder.append("where fdbid like ? and ", "%sys%");
        builder.appendIn("fdatacenterid", kmsInfoMap.keySet().toArray(new Long[0]));
        try (DataSet data = DB.queryDataSet("getNormalDbCollection", DBRoute.base, builder)) {
            if (data == null || data.isEmpty()) {
                return;
            }
            for (Row datum : data) {
                String dbId = datum.getString("fdbid");
                if (StringUtils.isNotBlank(dbId)) {
                    List<String> split = Arrays.stream(dbId.split(",")).collect(Collectors.toList());
                    if (split.contains("sys")) {
                        Long dcId = datum.getLong("fdatacenterid");
                        KmsInfo kmsInfo = kmsInfoMap.get(dcId);
                        // Skips rows whose data center is no longer in the map.
                        if (kmsInfo == null) continue;
                        // If a data center has several matching rows, the last one read sets the
                        // data source; a data center with none keeps no db id, and the scheme
                        // query for it fails later.
                        kmsInfo.setDbId(datum.getLong("fdbsource"));
                        kmsInfo.setDbInstance(datum.getString("fdbinstance"));
                    }
                }
            }
        }
    }

    /**
     * 获取数据中心的公钥和私钥
     */
    private void getEncryptKeys(Map<Long, KmsInfo> kmsInfoMap) {
        // @formatter:off
        String sql = "select fpublicKey, fprivateKey from t_mc_kms_encrypt_key "
                   + "where fdcid = ? and ftenantId = ?";
        // @formatter:on
        for (Iterator<Entry<Long, KmsInfo>> iterator = kmsInfoMap.entrySet().iterator(); iterator.hasNext(); ) {
            Entry<Long, KmsInfo> entry = iterator.next();
            Long dcId = entry.getKey();
            KmsInfo kmsInfo = entry.getValue();
            // Looks up the key pair by both data center id and tenant id; only the first row is
            // read.
            try (DataSet data = DB.queryDataSet("getEncryptKeys", DBRoute.base, sql, new Object[]{dcId, kmsInfo.getTenantId()})) {
                try {
                    // Any failure while reading the row or building the RSA keys is caught below,
                    // so later steps see only data centers that have a usable key pair.
                    Row datum = data.next();
                    String publicKey = datum.getString("fpublicKey");
                    String privateKey = datum.getString("fprivateKey");
                    kmsInfo.setPublicKey(getPublicKey(publicKey));
                    kmsInfo.setPrivateKey(getPrivateKey(privateKey));
                } catch (Exception ex) {
                    // 获取密钥错误，记录到日志
                    LOG.error("dcId:{} getEncryptKey failed", dcId, ex);
                    // Removing through the iterator keeps the loop over the same map valid.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 获取加密方案
     */
    private void getEncryptionSchemes(Map<Long, KmsInfo> kmsInfoMap, Map<Long, StringBuilder> errorMessages) {
        for (Iterator<Entry<Long, KmsInfo>> iterator = kmsInfoMap.entrySet().iterator(); iterator.hasNext(); ) {
            Entry<Long, KmsInfo> entry = iterator.next();
            Long dcId = entry.getKey();
            KmsInfo kmsInfo = entry.getValue();
            try {
                // The scheme query runs in the data center's own system database, not the base
                // route.
                List<Map<String, Object>> data = query(kmsInfo, SCHEME_SQL);
                getEncryptionSchemes(data, kmsInfo, dcId);
            } catch (Exception ex) {
                // A data center is dropped without error if it is disabled ("0"), has no scheme
                // table, or reports a version below 5.0.010. Any other query failure is recorded,
                // and the data center then stays in the map with no scheme keys.
                boolean dcNotEnable = StringUtils.equals(kmsInfo.getEnable(), "0");
                boolean tableNotExit = isTbNotExits(ex.getMessage(), "t_perm_encryptionscheme");
                // The version lookup runs before the conditions are tested, so it is called for
                // every failing data center, including disabled ones.
                String cosmicVersion = getCosmicVersion(dcId);
                // 版本低于5.0.010的数据中心不需要验证加密方案
                boolean isNotMatchVersion = CommonUtils.compareVersion(cosmicVersion, "5.0.010") < 0;
                if (dcNotEnable || isNotMatchVersion || tableNotExit) {
                    LOG.info("Datacenter:{},dcNotEnable:{},tableNotExit:{}, isNotMatchVersion:{}", dcId, dcNotEnable, tableNotExit, cosmicVersion);
                    iterator.remove();
                    continue;
                }
                LOG.error("dcId:{} sqlQuery error", dcId, ex);
                StringBuilder errorMessage = errorMessages.computeIfAbsent(dcId, k -> new StringBuilder());
                errorMessage.append(String.format(ResManager.loadKDString("查询系统库加密方案数据异常：%s", "KmsDataKeyReplenishPlugin_3", "bos-mc-core"), ex.getMessage())).append("\r\n");
            }
        }
    }

    /**
     * Fills kmsInfo's scheme-to-data-key-id map. Column values are read in lower case with an
     * upper-case fallback, because the key case of the returned row maps depends on the database.
     */
    private void getEncryptionSchemes(List<Map<String, Object>> data, KmsInfo kmsInfo, Long dcId) {
        // key - schemeId，value - 解密后的工作密钥Id
        Map<String, String> dataKeyIds = kmsInfo.getDataKeyIds();
        for (Map<String, Object> datum : data) {
            String schemeId = String.valueOf(Optional.ofNullable(datum.get("fid")).orElseGet(() -> datum.get("FID")));
            String schemeKey = String.valueOf(Optional.ofNullable(datum.get("fschemekey")).orElseGet(() -> datum.get("FSCHEMEKEY")));
            String decrypt = getDecryptSchemeKey(kmsInfo, schemeKey, dcId, schemeId);
            // Schemes with a blank id, or whose key is empty or fails to decrypt, are left out, so
            // they get no replenished key.
            if (StringUtils.isBlank(schemeId) || StringUtils.isBlank(decrypt)) {
                continue;
            }
            // A repeated scheme id overwrites the earlier entry.
            dataKeyIds.put(schemeId, decrypt);
        }
    }

    /**
     * 获取多数据中心-数据密钥
     */
    private void getDataKeys(Map<Long, KmsInfo> kmsInfoMap, Map<Long, StringBuilder> errorMessages) {
        for (Iterator<Entry<Long, KmsInfo>> iterator = kmsInfoMap.entrySet().iterator(); iterator.hasNext(); ) {
            Entry<Long, KmsInfo> entry = iterator.next();
            Long dcId = entry.getKey();
            KmsInfo kmsInfo = entry.getValue();
            Map<String, String> dataKeyIds = kmsInfo.getDataKeyIds();
            // A data center with no decrypted scheme keys is removed here, including one whose
            // scheme query failed. Its error entry stays, so complete() still throws.
            if (dataKeyIds.isEmpty()) {
                LOG.info("Datacenter:{}, dataKeys isNull", dcId);
                iterator.remove();
                continue;
            }
            try {
                // Needs the whole map only so that getRecords can find this data center's private
                // key.
                List<KmsRecord> records = getRecords(kmsInfoMap, dataKeyIds, dcId);
                kmsInfo.setRecords(records);
            } catch (Exception ex) {
                // Records stays unset on failure, so getSqlParams drops this data center, while
                // the error still blocks replenishment.
                StringBuilder errorMessage = errorMessages.computeIfAbsent(dcId, k -> new StringBuilder());
                errorMessage.append(String.format(ResManager.loadKDString("工作密钥加密失败：%s", "KmsDataKeyReplenishPlugin_4", "bos-mc-core"), ex.getMessage())).append("\r\n");
            }
        }
    }

    /**
     * 对工作密钥的Id进行加密，生成数据密钥表的参数
     */
    private void getSqlParams(Map<Long, KmsInfo> kmsInfoMap, Map<Long, StringBuilder> errorMessages) {
        for (Iterator<Entry<Long, KmsInfo>> iterator = kmsInfoMap.entrySet().iterator(); iterator.hasNext(); ) {
            Entry<Long, KmsInfo> entry = iterator.next();
            KmsInfo kmsInfo = entry.getValue();
            List<KmsRecord> records = kmsInfo.getRecords();
            // Data centers with nothing to copy are removed, so replenish() touches only data
            // centers that have records.
            if (records == null || records.isEmpty()) {
                iterator.remove();
                continue;
            }

            PrivateKey privateKey = kmsInfo.getPrivateKey();
            Long dcId = entry.getKey();
            List<Object[]> dataKeyParams = kmsInfo.getDataKeyParams();
            List<Object[]> recordParams = kmsInfo.getRecordParams();
            List<String> schemeSql = kmsInfo.getSchemeSql();
            int size = records.size();
            // Ids are generated in blocks equal to the record count, and index i walks all three
            // lists together. Record k therefore uses dataKeyIds[k] for its key row, its record
            // row and its scheme update; with two records, ids[0] and ids[1] go to the first and
            // second.
            long[] dataKeyIds = DB.genLongIds("t_mc_kms_data_key", size);
            long[] recordIds = DB.genLongIds("t_mc_kms_record", size);
            int i = 0;
            try {
                for (KmsRecord kmsRecord : records) {
                    Long cmkId = kmsRecord.getCmkId();
                    Long schemeId = kmsRecord.getSchemeId();
                    Long srcDcId = kmsRecord.getSrcDcId();
                    Long srcDataKeyId = kmsRecord.getSrcDataKeyId();
                    String dataKey = kmsRecord.getDataKey();
                    dataKeyParams.add(createDataKeyParams(dataKeyIds[i], cmkId, dcId, schemeId, dataKey));
                    recordParams.add(createRecordParams(recordIds[i], dcId, dataKeyIds[i], srcDcId, srcDataKeyId, schemeId));
                    // The scheme key is rewritten to the newly generated data-key id, encrypted
                    // with this data center's private key, so the scheme points at this data
                    // center's own copy.
                    schemeSql.add(createUpdateSchemeSql(dataKeyIds[i], schemeId, privateKey));
                    i++;
                }
            } catch (Exception ex) {
                StringBuilder errorMessage = errorMessages.computeIfAbsent(dcId, k -> new StringBuilder());
                errorMessage.append(String.format(ResManager.loadKDString("工作密钥Id加密失败：%s", "KmsDataKeyReplenishPlugin_5", "bos-mc-core"), ex.getMessage())).append("\r\n");
            }
        }
    }

    /**
     * 补增多数据中心数据密钥数据，包括更新加密方案表
     */
    private void replenish(Map<Long, KmsInfo> kmsInfoMap) {
        // Each data center gets its own new transaction. A failure throws at once, so data centers
        // handled earlier in the loop keep their committed changes.
        for (Entry<Long, KmsInfo> entry : kmsInfoMap.entrySet()) {
            Long dcId = entry.getKey();
            KmsInfo kmsInfo = entry.getValue();
            try (TXHandle handle = TX.requiresNew()) {
                // The scheme updates run in the system database on a connection that is returned
                // uncommitted. It is committed only after both base-database batch inserts
                // succeed, so the scheme keys never point at ids that were not inserted.
                Connection connection = exeSqlBatchTransaction(kmsInfo, kmsInfo.getSchemeSql());
                try {
                    replenishDataKey(kmsInfo.getDataKeyParams());
                    replenishRecord(kmsInfo.getRecordParams());
                    connection.commit();
                    connection.close();
                } catch (SQLException | RuntimeException ex) {
                    // On failure the base transaction is marked for rollback and the
                    // system-database connection is rolled back, so neither side keeps partial
                    // work.
                    handle.markRollback();
                    connection.rollback();
                    connection.close();
                    throw error(dcId, ex);
                }
            } catch (Exception ex) {
                // Also catches the exception thrown in the inner block, which is therefore wrapped
                // a second time with the data center id.
                throw error(dcId, ex);
            }
        }
    }

    /**
     * 批量插入多数据中心数据密钥
     */
    private void replenishDataKey(List<Object[]> dataKeyParams) {
        // A null or empty list skips the batch call entirely.
        if (dataKeyParams == null || dataKeyParams.isEmpty()) {
            return;
        }
        DB.executeBatch(DBRoute.base, INSERT_DK_SQL, dataKeyParams);
    }

    /**
     * 批量插入数据密钥来源记录
     */
    private void replenishRecord(List<Object[]> recordParams) {
        if (recordParams == null || recordParams.isEmpty()) {
            return;
        }
        DB.executeBatch(DBRoute.base, RECORD_SQL, recordParams);
    }

    /**
     * 生成数据密钥表的行参数【补增】
     */
    private Object[] createDataKeyParams(long dataKeyId, Long cmkId, Long dcId, Long schemeId, String dataKey) {
        // The array order matches INSERT_DK_SQL: new id, a random UUID as the number, the creation
        // time, cmk, the re-encrypted key, the scheme id as text, and the target data center.
        Object[] params = new Object[7];
        params[0] = dataKeyId;
        params[1] = UUID.randomUUID().toString();
        params[2] = new Date();
        params[3] = cmkId;
        params[4] = dataKey;
        params[5] = String.valueOf(schemeId);
        params[6] = dcId;
        return params;
    }

    /**
     * 生成更新加密方案表数据sql【与加密方案相关的租户密钥】
     */
    private String createUpdateSchemeSql(long dataKeyId, Long schemeId, PrivateKey privateKey) throws Exception {
        // Encrypting with the private key means getDecryptSchemeKey can later recover the id with
        // the matching public key.
        String schemeKey = encrypt(String.valueOf(dataKeyId), privateKey);
        return String.format(UPDATE_SCHEME_SQL, schemeKey, schemeId);
    }

    /**
     * The array order matches RECORD_SQL: new record id, target data center, new data key, source
     * data center, source data-key id, and scheme.
     */
    private Object[] createRecordParams(long recordId, Long dcId, long dataKeyId, Long srcDcId, Long srcDataKeyId, Long schemeId) {
        Object[] params = new Object[6];
        params[0] = recordId;
        params[1] = dcId;
        params[2] = dataKeyId;
        params[3] = srcDcId;
        params[4] = srcDataKeyId;
        params[5] = schemeId;
        return params;
    }

    /**
     * 新建Kms记录对象
     */
    private KmsRecord getRecord(String dataKey, Long dcId, Long datacenterId, Long dataKeyId, Long schemeId, Long cmkId) {
        // The source data-key id and source data center are the foreign row being copied, while
        // dcId is the data center that will receive the copy.
        KmsRecord kmsRecord = new KmsRecord();
        kmsRecord.setDataKey(dataKey);
        kmsRecord.setDcId(dcId);
        kmsRecord.setSrcDataKeyId(dataKeyId);
        kmsRecord.setSrcDcId(datacenterId);
        kmsRecord.setSchemeId(schemeId);
        kmsRecord.setCmkId(cmkId);
        return kmsRecord;
    }

    /**
     * 查询其他数据中心的数据密钥，生成当前数据中心需补增的记录
     *
     * @param dataKeyIds  包含多数据中心的工作密钥Id，key - schemeId，value - dataKeyId
     * @param dcId        当前数据中心Id，跳过已属于当前数据中心的数据密钥
     */
    private List<KmsRecord> getRecords(Map<Long, KmsInfo> kmsInfoMap, Map<String, String> dataKeyIds, Long dcId) throws Exception {
        List<KmsRecord> records = new ArrayList<>();
        for (Entry<String, String> dkEntry : dataKeyIds.entrySet()) {
            // A non-numeric id or scheme id throws here, and getDataKeys records it as an error
            // for the current data center.
            long dataKeyId = Long.parseLong(dkEntry.getValue());
            long schemeId = Long.parseLong(dkEntry.getKey());
            // Every row for this key id that belongs to another data center becomes one record. If
            // key 100 exists in data centers 2 and 3 and the current one is 1, two records are
            // produced.
            try (DataSet data = DB.queryDataSet("queryDataKeys", DBRoute.base, DK_SQL, new Object[]{dataKeyId})) {
                if (data == null || data.isEmpty()) {
                    continue;
                }
                for (Row datum : data) {
                    Long datacenterId = datum.getLong("fdcid");
                    if (dcId.equals(datacenterId)) {
                        continue;
                    }
                    String dataKey = datum.getString("fdatakey");
                    if (!StringUtils.isBlank(dataKey)) {
                        // The stored key string from the source row is encrypted as it is, with
                        // the current data center's private key.
                        dataKey = encryptDataKey(kmsInfoMap, dcId, dataKey);
                    }
                    // Rows whose key is blank or encrypts to blank are skipped.
                    if (StringUtils.isNotBlank(dataKey)) {
                        Long cmkId = datum.getLong("fcmk");
                        KmsRecord kmsRecord = getRecord(dataKey, dcId, datacenterId, dataKeyId, schemeId, cmkId);
                        records.add(kmsRecord);
                    }
                }
            }
        }
        return records;
    }

    /**
     * 租户数据密钥用当前数据中心的私钥加密
     */
    private String encryptDataKey(Map<Long, KmsInfo> kmsInfoMap, Long dcId, String dataKey) throws Exception {
        // The current data center is always present here, because getRecords is only called while
        // iterating that same map entry.
        KmsInfo kmsInfo = kmsInfoMap.get(dcId);
        PrivateKey privateKey = kmsInfo.getPrivateKey();
        return encrypt(dataKey, privateKey);
    }

    /**
     * 用数据中心公钥解密加密方案存储的密钥
     */
    private String getDecryptSchemeKey(KmsInfo kmsInfo, String schemeKey, Long dcId, String schemeId) {
        // Returning "" signals to the caller that the scheme should be skipped; decryption
        // failures are logged and handled the same way.
        if (StringUtils.isBlank(schemeKey)) {
            return "";
        }
        try {
            return decrypt(schemeKey, kmsInfo.getPublicKey());
        } catch (Exception ex) {
            LOG.error("dcId:{}, schemeId:{}, decryptSchemeKey failed", dcId, schemeId, ex);
        }
        return "";
    }

    /**
     * Builds a KDException under ERROR_KMS whose message names the data center and carries the
     * cause's message.
     */
    private KDException error(Long dcId, Exception ex) {
        String message = String.format(ResManager.loadKDString("数据中心“%1$s”：%2$s", "KmsDataKeyReplenishPlugin_6", "bos-mc-core"), dcId, ex.getMessage());
        ErrorCode errorCode = new ErrorCode(String.valueOf(ERROR_KMS), message);
        return new KDException(errorCode);
    }

    private static boolean isTbNotExits(String msg, String tableName) {
        // Treated as a missing table when the message has that error code or the localized
        // missing-table text. Otherwise the message must name the table and also contain one of
        // the not-exist phrases.
        if (msg.contains("ORA-00942") || msg.contains(ResManager.loadKDString("表或视图不存在", "SqlHelper_2", "bos-mc-core"))) {
            return true;
        } else {
            return msg.contains(tableName) && (msg.contains("does not exist") || msg.contains("doesn't exist") || msg.contains(ResManager.loadKDString("不存在", "SqlHelper_3", "bos-mc-core")) || msg.contains("Invalid table or view name"));
        }
    }

    /**
     * 通过反射调用CosmicInformationServiceHelper的getCosmicVersion方法
     *
     * @param datacenter 数据中心id
     * @return 数据中心版本号
     */
    private static String getCosmicVersion(Long datacenter) {
        // Calls the helper's version lookup by reflection; the result is turned into a string and
        // compared against 5.0.010 by the caller.
        Class<?> helperClass = ReflectHelper.loadClass("kd.bos.mc.core.service.CosmicInformationServiceHelper");
        Method method = ReflectHelper.getMethod(helperClass, "getCosmicVersion", Long.class);
        return String.valueOf(ReflectHelper.invokeStatic(method, datacenter));
    }

    /**
     * Runs the query on the data center's system database identified by db id and instance,
     * passing "" as the third argument.
     */
    private static List<Map<String, Object>> query(KmsInfo kmsInfo, String sql) {
        Class<?> helperClass = ReflectHelper.loadClass("kd.bos.mc.utils.SqlHelper");
        Method queryMethod = ReflectHelper.getMethod(
                helperClass, "query", long.class, String.class, String.class, String.class);
        return (List<Map<String, Object>>) ReflectHelper.invokeStatic(
                queryMethod, kmsInfo.getDbId(), kmsInfo.getDbInstance(), "", sql);
    }

    /**
     * Returns an open connection with the batch executed but not committed; the caller is
     * responsible for committing or rolling back and then closing it.
     */
    private static Connection exeSqlBatchTransaction(KmsInfo kmsInfo, List<String> sqlList) {
        Class<?> helperClass = ReflectHelper.loadClass("kd.bos.mc.utils.SqlHelper");
        Method exeMethod = ReflectHelper.getMethod(
                helperClass, "exeSqlBatchTransaction", long.class, String.class, String.class, List.class);
        return (Connection) ReflectHelper.invokeStatic(
                exeMethod, kmsInfo.getDbId(), kmsInfo.getDbInstance(), "", sqlList);
    }

    /**
     * This and the next three helpers load the RSA utility by reflection on each call. Keys are
     * built from their stored strings; encryption uses the private key and decryption the public
     * key.
     */
    private static PublicKey getPublicKey(String publicKey) {
        Class<?> rsaClass = ReflectHelper.loadClass("kd.bos.encrypt.impl.RSAEncrypterUtil");
        Method method = ReflectHelper.getMethod(rsaClass, "getPublicKey", String.class);
        return (PublicKey) ReflectHelper.invokeStatic(method, publicKey);
    }

    private static PrivateKey getPrivateKey(String privateKey) {
        Class<?> rsaClass = ReflectHelper.loadClass("kd.bos.encrypt.impl.RSAEncrypterUtil");
        Method method = ReflectHelper.getMethod(rsaClass, "getPrivateKey", String.class);
        return (PrivateKey) ReflectHelper.invokeStatic(method, privateKey);
    }

    private static String encrypt(String dataKey, PrivateKey privateKey) {
        Class<?> rsaClass = ReflectHelper.loadClass("kd.bos.encrypt.impl.RSAEncrypterUtil");
        Method method = ReflectHelper.getMethod(rsaClass, "encrypt", String.class, PrivateKey.class);
        return (String) ReflectHelper.invokeStatic(method, dataKey, privateKey);
    }

    private static String decrypt(String schemeKey, PublicKey publicKey) {
        Class<?> rsaClass = ReflectHelper.loadClass("kd.bos.encrypt.impl.RSAEncrypterUtil");
        Method method = ReflectHelper.getMethod(rsaClass, "decrypt", String.class, PublicKey.class);
        return (String) ReflectHelper.invokeStatic(method, schemeKey, publicKey);
    }
}
