/*
 * JAXB binding for an app element of the patch profile; each field maps to an XML attribute
 * through its setter.
 */
package kd.bos.mc.selfupgrade.xml.pkg;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 应用信息
 */
public class App {
    /**
     * 应用名称
     */
    private String name;
    /**
     * 版本号
     */
    private String version;
    /**
     * 应用包含的压缩包id，逗号分割
     */
    private String appIds;
    /**
     * 静态资源压缩包id
     */
    private String resource;

    public String getName() {
        return name;
    }

    @XmlAttribute(name = "name")
    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The XML attribute is named ver, not version.
     */
    @XmlAttribute(name = "ver")
    public void setVersion(String version) {
        this.version = version;
    }

    public String getAppIds() {
        return appIds;
    }

    /**
     * Comma-separated with no spaces expected, since LocalPatchParser splits it without trimming.
     */
    @XmlAttribute(name = "appIds")
    public void setAppIds(String appIds) {
        this.appIds = appIds;
    }

    public String getResource() {
        return resource;
    }

    /**
     * A single package id, unlike appIds; LocalPatchParser looks it up as the app's
     * static-resource archive.
     */
    @XmlAttribute(name = "resource")
    public void setResource(String resource) {
        this.resource = resource;
    }
}
