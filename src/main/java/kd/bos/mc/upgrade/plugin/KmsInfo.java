/*
 * Per-data-center holder for key-replenishing work. It keeps identifiers and database details, a
 * key pair, a map from scheme id to data key id, the records to add, and three lists that collect
 * statement parameters and scheme SQL. The map and the three lists are created empty and final and
 * are returned live, so callers fill them through the getters. records stays null until setRecords
 * is called.
 */
package kd.bos.mc.upgrade.plugin;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据中心的密钥信息与补增数据
 */
public class KmsInfo {

    private Long dcId;
    private Long tenantId;
    private String enable;
    /**
     * 系统库数据源
     */
    private Long dbId;
    private String dbInstance;
    /**
     * Typed JDK key objects rather than encoded strings; both are null until set.
     */
    private PublicKey publicKey;
    private PrivateKey privateKey;
    /**
     * key - schemeId，value - 解密后的工作密钥Id
     */
    private final Map<String, String> dataKeyIds = new HashMap<>();
    private List<KmsRecord> records;
    /**
     * Each Object[] is one row of parameters; the element order is fixed by whoever fills and
     * reads the list, not by this class.
     */
    private final List<Object[]> dataKeyParams = new ArrayList<>();
    private final List<Object[]> recordParams = new ArrayList<>();
    /**
     * Plain SQL strings, kept in the order callers append them.
     */
    private final List<String> schemeSql = new ArrayList<>();

    public KmsInfo(Long dcId) {
        this.dcId = dcId;
    }

    public void setDcId(Long dcId) {
        this.dcId = dcId;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public Long getDbId() {
        return dbId;
    }

    public void setDbId(Long dbId) {
        this.dbId = dbId;
    }

    public String getDbInstance() {
        return dbInstance;
    }

    public void setDbInstance(String dbInstance) {
        this.dbInstance = dbInstance;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public Map<String, String> getDataKeyIds() {
        return dataKeyIds;
    }

    public List<KmsRecord> getRecords() {
        return records;
    }

    public void setRecords(List<KmsRecord> records) {
        this.records = records;
    }

    public List<Object[]> getDataKeyParams() {
        return dataKeyParams;
    }

    public List<Object[]> getRecordParams() {
        return recordParams;
    }

    public List<String> getSchemeSql() {
        return schemeSql;
    }
}
