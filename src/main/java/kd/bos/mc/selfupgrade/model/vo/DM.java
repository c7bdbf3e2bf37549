/*
 * Mutable description of one package to install, filled from the patch profile: where the file is,
 * which product and version it belongs to, its isv and its secret.
 */
package kd.bos.mc.selfupgrade.model.vo;

/**
 * 待安装的.dm
 */
public class DM {

    private String name;
    private String dmUrl;
    /**
     * The three product fields describe the product the package was collected under, not the
     * package file itself.
     */
    private String productNumber;
    private String productName;
    private String productVersion;
    private String isv;
    /**
     * Carried as an opaque string; nothing in this class reads or checks it.
     */
    private String secret;
    /**
     * dm日志id
     */
    private String logId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDmUrl() {
        return dmUrl;
    }

    public void setDmUrl(String dmUrl) {
        this.dmUrl = dmUrl;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }
}
