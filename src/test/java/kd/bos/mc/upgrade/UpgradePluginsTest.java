/*
 * Each test starts from emptied MC tables, inserts its rows through the base route, runs one
 * plugin with run() and reads the outcome back with row(). The KMS tests build data centres with
 * dataCentre(), each with its own RSA key pair and a system database named kms_sys_<id> that the
 * test reaches through SqlHelper. Scheme keys are encrypted with a centre's private key, and the
 * test decrypts what the plugin wrote with the matching public key.
 */
package kd.bos.mc.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.mc.upgrade.plugin.KmsDataKeyReplenishPlugin;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.junit.Before;
import org.junit.Test;

/**
 * Each upgrade plugin as the upgrade framework calls it, on MC data that the test inserts.
 */
public class UpgradePluginsTest {

    /**
     * Only these tables are emptied before each test; T_MC_DATACENTERVERSIONS and the system
     * databases keep their rows between tests.
     */
    private static final String[] TABLES = {"T_MC_COMMONCONF", "T_MC_TENANTS", "T_MC_TENANTS_C", "T_MC_DATACENTER",
            "T_MC_ENVIRONMENT", "T_MC_ENVIRONMENT_L", "T_MC_ZOOKEEPER", "T_MC_ZOOKEEPER_L", "T_MC_USER", "T_SEC_USER",
            "T_SEC_USER_L", "T_SEC_USER_U", "T_MC_DBSOURCE", "T_MC_KMS_ENCRYPT_KEY", "T_MC_KMS_DATA_KEY", "T_MC_KMS_RECORD"};

    @Before
    public void emptyTables() {
        for (String table : TABLES) {
            sql("DELETE FROM " + table);
        }
    }

    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.base, sql, params);
    }

    /**
     * Returns the first row, or null when the query finds none; try-with-resources closes the
     * DataSet.
     */
    private static Row row(String sql, Object... params) {
        try (DataSet rows = DB.queryDataSet("test", DBRoute.base, sql, params)) {
            return rows.hasNext() ? rows.next() : null;
        }
    }

    /**
     * Every plugin gets the same four arguments, so each outcome depends only on the rows the test
     * inserts.
     */
    private static UpgradeResult run(IUpgradeService plugin) {
        return plugin.afterExecuteSqlWithResult("6.0.2", "1", "sys", "mc.sql");
    }

    @Test
    public void confParentFillsThePathOfNodesAndLeaves() {
        // Node 11 sits under root_id, 12 under 11, and leaf 13 under 12. The expected paths show
        // that a row's FPATH is its parent's path plus the parent's number: 12 gets /root +
        // /cloud, and 13 gets /root/cloud + /url.
        sql("INSERT INTO T_MC_COMMONCONF (FID, FNUMBER, FPARENT, FISLEAF) VALUES (11, 'cloud', 'root_id', '0'), "
                + "(12, 'url', '11', '0'), (13, 'cloud.url', '12', '1'), (14, 'name', 'root_id', '1')");
        UpgradeResult result = run(new UpdateConfParentPlugin());

        assertTrue(result.isSuccess());
        assertEquals("/root", row("SELECT FPATH FROM T_MC_COMMONCONF WHERE FID = 11").getString("FPATH"));
        assertEquals("/root/cloud", row("SELECT FPATH FROM T_MC_COMMONCONF WHERE FID = 12").getString("FPATH"));
        assertEquals("/root/cloud/url", row("SELECT FPATH FROM T_MC_COMMONCONF WHERE FID = 13").getString("FPATH"));
    }

    @Test
    public void dataCentresGetTheirTenant() {
        sql("INSERT INTO T_MC_TENANTS (FID, FTENANT) VALUES (1, 'tenant-a')");
        // FTENANTID 1 ties dc1 to tenant 1, whose FTENANT the plugin is expected to copy.
        sql("INSERT INTO T_MC_DATACENTER (FID, FNUMBER, FTENANTID) VALUES (101, 'dc1', 1)");
        UpgradeResult result = run(new UpdateDCPlugin());

        assertTrue(result.isSuccess());
        assertEquals("tenant-a", row("SELECT FTENANT FROM T_MC_DATACENTER WHERE FID = 101").getString("FTENANT"));
    }

    @Test
    public void licenseUrlOfEachTenantFromCloudUrlOrItsDefault() {
        sql("INSERT INTO T_MC_TENANTS (FID, FTENANT) VALUES (1, 'a'), (2, 'b')");
        // There is no cloud.url row yet, so tenant 2 gets the default URL.
        run(new UpdateLicenseUrlPlugin());
        assertEquals("http://api.vendor.example", row("SELECT FLICENSEURL FROM T_MC_TENANTS_C WHERE FID = 2").getString("FLICENSEURL"));

        sql("INSERT INTO T_MC_COMMONCONF (FID, FNUMBER, FVALUE) VALUES (21, 'cloud.url', 'http://license.local')");
        UpgradeResult result = run(new UpdateLicenseUrlPlugin());
        assertTrue(result.isSuccess());
        // The count stays 2 after the second run, which shows that a rerun replaces each tenant's
        // row instead of adding one.
        assertEquals(2, row("SELECT COUNT(*) AS N FROM T_MC_TENANTS_C").getInteger("N").intValue());
        assertEquals("http://license.local", row("SELECT FLICENSEURL FROM T_MC_TENANTS_C WHERE FID = 1").getString("FLICENSEURL"));
    }

    @Test
    public void openApiAuthorisesEnabledEnvironmentsAndWarnsOfFailures() {
        sql("INSERT INTO T_MC_ENVIRONMENT (FID, FNUMBER, FENABLE, FZKURL) VALUES (1, 'env1', '1', 'localhost:2181'), "
                + "(3, 'env3', '0', '')");
        // Only env1 is enabled, so the log counts one cluster and no warning level is set.
        UpgradeResult result = run(new UpdateOpenApiPlugin());
        assertNull(result.getEl());
        assertEquals("集群授信访问配置完成，更新集群数：1", result.getLog());

        sql("INSERT INTO T_MC_ENVIRONMENT (FID, FNUMBER, FENABLE, FZKURL) VALUES (2, 'env2', '1', '')");
        // env2 is enabled but has an empty ZooKeeper URL; the run still succeeds, but it gives the
        // warning level and an error that names env2.
        result = run(new UpdateOpenApiPlugin());
        assertTrue(result.isSuccess());
        assertEquals("warning", result.getEl());
        assertTrue(result.getErrorInfo(), result.getErrorInfo().startsWith("集群[env2]授信配置失败"));
    }

    @Test
    public void mcUsersBecomePlatformUsers() {
        sql("INSERT INTO T_SEC_USER (FID, FNUMBER) VALUES (203, 'old')");
        sql("INSERT INTO T_SEC_USER_U (FID, FUSERNAME, FPSWSTRATEGYID) VALUES (203, 'old', 88)");
        // Admin, guest and plain users are expected to get user types 7, 2 and 1. User 203 already
        // exists as 'old', so its row is updated to 'user' rather than duplicated.
        sql("INSERT INTO T_MC_USER (FID, FNUMBER, FPASSWORD, FTRUENAME, FISADMIN, FISGUEST) VALUES "
                + "(201, 'admin', 'p1', '管理员', '1', '0'), (202, 'guest', 'p2', '访客', '0', '1'), (203, 'user', 'p3', '用户', '0', '0')");
        UpgradeResult result = run(new UpdateUserPlugin());

        assertTrue(result.isSuccess());
        assertEquals("同步数据到苍穹用户表成功", result.getLog());
        assertEquals(7, row("SELECT FUSERTYPE FROM T_SEC_USER WHERE FID = 201").getInteger("FUSERTYPE").intValue());
        assertEquals(2, row("SELECT FUSERTYPE FROM T_SEC_USER WHERE FID = 202").getInteger("FUSERTYPE").intValue());
        Row updated = row("SELECT FNUMBER, FUSERTYPE FROM T_SEC_USER WHERE FID = 203");
        assertEquals("user", updated.getString("FNUMBER"));
        assertEquals(1, updated.getInteger("FUSERTYPE").intValue());
        assertEquals("访客", row("SELECT FTRUENAME FROM T_SEC_USER_L WHERE FID = 202").getString("FTRUENAME"));
        Row login = row("SELECT FUSERNAME, FPASSWORD, FPSWSTRATEGYID FROM T_SEC_USER_U WHERE FID = 201");
        assertEquals("admin", login.getString("FUSERNAME"));
        // 88 is inserted only for user 203, so the new login of user 201 is expected to take its
        // password strategy from that existing row.
        assertEquals(88L, login.getLong("FPSWSTRATEGYID").longValue());
    }

    @Test
    public void zookeepersRebuiltFromEnabledEnvironments() {
        // Row 9 matches no environment; the final count of 2 shows that it is dropped and one row
        // is built per enabled environment.
        sql("INSERT INTO T_MC_ZOOKEEPER (FID, FURL) VALUES (9, 'stale:2181')");
        sql("INSERT INTO T_MC_ENVIRONMENT (FID, FNUMBER, FENABLE, FZKURL, FZKROOTPATH) VALUES (1, 'env1', '1', 'zk1:2181', '/mc/')");
        sql("INSERT INTO T_MC_ENVIRONMENT (FID, FNUMBER, FENABLE, FZKURL) VALUES (2, 'env2', '1', 'zk2:2181')");
        sql("INSERT INTO T_MC_ENVIRONMENT_L (FPKID, FID, FLOCALEID, FNAME) VALUES ('L1', 1, 'zh_CN', '环境一'), ('L2', 1, 'zh_TW', '環境一'), "
                + "('L3', 2, 'zh_CN', '环境二'), ('L4', 2, 'zh_TW', '環境二')");
        UpgradeResult result = run(new UpdateZKPlugin());

        assertTrue(result.isSuccess());
        // Looked up by URL because the plugin generates the ZooKeeper ids; the expected /mc shows
        // that the trailing slash of /mc/ is removed.
        Row zk = row("SELECT FID, FURL, FROOTPATH FROM T_MC_ZOOKEEPER WHERE FURL = 'zk1:2181'");
        assertEquals("zk1:2181", zk.getString("FURL"));
        assertEquals("/mc", zk.getString("FROOTPATH"));
        assertEquals(zk.getLong("FID"), row("SELECT FZOOKEEPER FROM T_MC_ENVIRONMENT WHERE FID = 1").getLong("FZOOKEEPER"));
        // Each locale's name is the environment's name in that locale with 的ZK appended.
        assertEquals("環境一的ZK", row("SELECT FNAME FROM T_MC_ZOOKEEPER_L WHERE FLOCALEID = 'zh_TW' AND FID = ?", zk.getLong("FID")).getString("FNAME"));
        assertEquals(2, row("SELECT COUNT(*) AS N FROM T_MC_ZOOKEEPER").getInteger("N").intValue());
    }

    /**
     * IF NOT EXISTS lets this statement run on a system database that already has the table.
     */
    private static final String SCHEME_TABLE = "CREATE TABLE IF NOT EXISTS t_perm_encryptionscheme (fid BIGINT, "
            + "fnumber VARCHAR(50), fenable CHAR(1), fschemekey VARCHAR(4000))";

    /**
     * An enabled data centre of tenant 1 with its key pair and its system database kms_sys_ID.
     */
    private static KeyPair dataCentre(long dcId, String version) throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        sql("INSERT INTO T_MC_DATACENTER (FID, FNUMBER, FTENANTID, FENABLE) VALUES (?, ?, 1, '1')", dcId, "dc" + dcId);
        sql("INSERT INTO T_MC_DBSOURCE (FID, FDATACENTERID, FDBINSTANCE, FDBSOURCE, FDBID) VALUES (?, ?, ?, ?, 'sys,log')",
                dcId, dcId, "kms_sys_" + dcId, dcId);
        sql("INSERT INTO T_MC_KMS_ENCRYPT_KEY (FID, FDCID, FTENANTID, FPUBLICKEY, FPRIVATEKEY) VALUES (?, ?, 1, ?, ?)", dcId, dcId,
                Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()),
                Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));
        // MERGE keyed on FID replaces a version row left by an earlier test, because this table is
        // not emptied before each test.
        sql("MERGE INTO T_MC_DATACENTERVERSIONS (FID, FVERSION, FPRODUCTNUMBER, FDATACENTERID) KEY (FID) VALUES (?, ?, 'cosmic_bos', ?)",
                dcId, version, dcId);
        return keys;
    }

    private static void systemDatabase(long dcId, String... statements) throws Exception {
        // The batch runs in a transaction on the returned connection, which the test commits
        // before try-with-resources closes it.
        try (Connection connection = SqlHelper.exeSqlBatchTransaction(dcId, "kms_sys_" + dcId, "", Arrays.asList(statements))) {
            connection.commit();
        }
    }

    private static String scheme(long schemeId, String schemeKey) {
        // For example, scheme(9001, k) gives INSERT INTO t_perm_encryptionscheme VALUES (9001,
        // 'S9001', '1', 'k'); the key goes into the SQL text between single quotes.
        return "INSERT INTO t_perm_encryptionscheme VALUES (" + schemeId + ", 'S" + schemeId + "', '1', '" + schemeKey + "')";
    }

    /**
     * Data centre src with the data key dataKeyId, and data centre dst whose scheme key names that data key.
     */
    private static KeyPair schemeNamingADataKey(long src, long dataKeyId, long dst, long schemeId) throws Exception {
        dataCentre(src, "6.0.1");
        systemDatabase(src, SCHEME_TABLE);
        // The data key with CMK 7 belongs to src, whose own scheme table stays empty.
        sql("INSERT INTO T_MC_KMS_DATA_KEY (FID, FDATAKEY, FCMK, FDCID) VALUES (?, 'tenant-data-key', 7, ?)", dataKeyId, src);
        KeyPair keys = dataCentre(dst, "6.0.1");
        // dst's scheme key is the data key id encrypted with dst's private key, so decrypting it
        // leads to src's data key.
        systemDatabase(dst, SCHEME_TABLE, scheme(schemeId, RSAEncrypterUtil.encrypt(String.valueOf(dataKeyId), keys.getPrivate())));
        return keys;
    }

    @Test
    public void kmsCopiesAnotherDataCentresDataKeyForTheSchemeThatPointsAtIt() throws Exception {
        KeyPair b = schemeNamingADataKey(1001, 5001, 1002, 9001);
        dataCentre(1003, "6.0.1");
        systemDatabase(1003, SCHEME_TABLE, scheme(9002, "bm90IGEga2V5"));

        UpgradeResult result = run(new KmsDataKeyReplenishPlugin());

        assertTrue(result.getErrorInfo(), result.isSuccess());
        // The plugin is expected to store for 1002 a new data key that decrypts with 1002's public
        // key to src's key value, with CMK 7 kept.
        Row copy = row("SELECT FID, FDATAKEY, FCMK FROM T_MC_KMS_DATA_KEY WHERE FDCID = 1002");
        assertEquals("tenant-data-key", RSAEncrypterUtil.decrypt(copy.getString("FDATAKEY"), b.getPublic()));
        assertEquals(7L, copy.getLong("FCMK").longValue());
        // The record ties the new key to the source centre, source key and scheme, which are 1001,
        // 5001 and 9001.
        Row record = row("SELECT FDATAKEYID, FSRCDCID, FSRCDATAKEYID, FSCHEMEID FROM T_MC_KMS_RECORD WHERE FDCID = 1002");
        assertEquals(copy.getLong("FID"), record.getLong("FDATAKEYID"));
        assertEquals(Arrays.asList(1001L, 5001L, 9001L),
                Arrays.asList(record.getLong("FSRCDCID"), record.getLong("FSRCDATAKEYID"), record.getLong("FSCHEMEID")));
        List<Map<String, Object>> schemes = SqlHelper.query(1002, "kms_sys_1002", "", "SELECT FSCHEMEKEY FROM t_perm_encryptionscheme");
        // The scheme key of 1002 is expected to be rewritten so that it names the new key's id
        // instead of 5001.
        assertEquals(String.valueOf(copy.getLong("FID")), RSAEncrypterUtil.decrypt((String) schemes.get(0).get("FSCHEMEKEY"), b.getPublic()));
        // the scheme key of 1003 cannot be decrypted: skipped
        assertNull(row("SELECT FID FROM T_MC_KMS_DATA_KEY WHERE FDCID = 1003"));
    }

    @Test
    public void kmsKeepsNoDataKeyWhenItsRecordCannotBeWritten() throws Exception {
        schemeNamingADataKey(1005, 5005, 1006, 9006);
        // Renaming the record table makes the record write fail, and the test expects no data key
        // to remain for 1006. The finally block renames the table back even when the assertion
        // fails, so later tests still have it.
        sql("ALTER TABLE T_MC_KMS_RECORD RENAME TO T_MC_KMS_RECORD_GONE");
        try {
            assertFalse(run(new KmsDataKeyReplenishPlugin()).isSuccess());
        } finally {
            sql("ALTER TABLE T_MC_KMS_RECORD_GONE RENAME TO T_MC_KMS_RECORD");
        }
        assertNull(row("SELECT FID FROM T_MC_KMS_DATA_KEY WHERE FDCID = 1006"));
    }

    @Test
    public void kmsFailsNamingAnEnabledDataCentreWhoseSystemDatabaseCannotBeQueried() throws Exception {
        // systemDatabase is never called for centre 1004, so it has no scheme table and querying
        // its schemes fails; the error is expected to name centre 1004.
        dataCentre(1004, "5.0.010");
        UpgradeResult result = run(new KmsDataKeyReplenishPlugin());

        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo(), result.getErrorInfo().startsWith("数据中心“1004”：查询系统库加密方案数据异常"));
    }
}
