/*
 * JAXB binding for one package entry in the patch profile, with each field bound through its
 * setter to an attribute of the same name. The class keeps Object's equals and hashCode, so sets
 * of Kdpkg, as in LocalPatchParser, compare by identity.
 */
package kd.bos.mc.selfupgrade.xml.pkg;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 压缩包
 */
public class Kdpkg {
    /**
     * 压缩包id
     */
    private String id;
    /**
     * 类型，如 dm
     */
    private String type;
    /**
     * 文件名称
     */
    private String name;
    /**
     * 相对补丁目录的路径
     */
    private String sourcePath;
    /**
     * 相对补丁目录的路径（旧格式）
     */
    private String sourcepath;
    /**
     * 文件密钥
     */
    private String secret;
    /**
     * 文件MD5
     */
    private String md5;

    public String getId() {
        return id;
    }

    @XmlAttribute(name = "id")
    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    @XmlAttribute(name = "type")
    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    @XmlAttribute(name = "name")
    public void setName(String name) {
        this.name = name;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    /**
     * XML attribute names are case-sensitive, so sourcePath and sourcepath bind to separate
     * fields, and either may be null.
     */
    @XmlAttribute(name = "sourcePath")
    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getSourcepath() {
        return sourcepath;
    }

    @XmlAttribute(name = "sourcepath")
    public void setSourcepath(String sourcepath) {
        this.sourcepath = sourcepath;
    }

    public String getSecret() {
        return secret;
    }

    /**
     * Kept as read from the profile; nothing in this class checks it.
     */
    @XmlAttribute(name = "secret")
    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getMd5() {
        return md5;
    }

    /**
     * Stored as text only; this class computes no checksum.
     */
    @XmlAttribute(name = "md5")
    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
