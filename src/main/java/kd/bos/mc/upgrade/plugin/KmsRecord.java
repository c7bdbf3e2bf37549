/*
 * Mutable record of one data key to add to a data center. It holds the encrypted key text and the
 * ids the key came from: source data center, source data key, scheme and cmk.
 */
package kd.bos.mc.upgrade.plugin;

/**
 * 数据中心需补增的数据密钥记录
 */
public class KmsRecord {

    /**
     * 用当前数据中心私钥加密后的数据密钥
     */
    private String dataKey;
    /**
     * All ids are boxed Longs, so an unset id reads as null rather than zero.
     */
    private Long dcId;
    private Long srcDcId;
    private Long srcDataKeyId;
    private Long schemeId;
    private Long cmkId;

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public Long getDcId() {
        return dcId;
    }

    public void setDcId(Long dcId) {
        this.dcId = dcId;
    }

    public Long getSrcDcId() {
        return srcDcId;
    }

    public void setSrcDcId(Long srcDcId) {
        this.srcDcId = srcDcId;
    }

    public Long getSrcDataKeyId() {
        return srcDataKeyId;
    }

    public void setSrcDataKeyId(Long srcDataKeyId) {
        this.srcDataKeyId = srcDataKeyId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getCmkId() {
        return cmkId;
    }

    public void setCmkId(Long cmkId) {
        this.cmkId = cmkId;
    }
}
