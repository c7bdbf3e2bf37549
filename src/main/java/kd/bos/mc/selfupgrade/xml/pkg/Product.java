/*
 * JAXB binding for one product entry of a package, which can also stand as a product root element
 * on its own. Names, display names, release time and version are XML attributes. The force flag,
 * the language and the set of App entries are child elements. As in the other bindings, the
 * mapping annotations sit on the setters.
 */
package kd.bos.mc.selfupgrade.xml.pkg;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 产品
 */
@XmlRootElement(name = "product")
public class Product {
    /**
     * 英文名称
     */
    private String name;
    /**
     * 中文名称
     */
    private String nameCN;
    /**
     * 版本号
     */
    private String version;
    /**
     * 显示名称
     */
    private String displayName;
    /**
     * 标准显示名称
     */
    private String stdDisplayName;
    /**
     * 发行时间
     */
    private String releaseTime;
    /**
     * 应用信息
     */
    private Set<App> app;
    /**
     * 是否强制执行升级
     */
    private boolean force;
    /**
     * 语言
     */
    private String language;

    public String getStdDisplayName() {
        return stdDisplayName;
    }

    @XmlAttribute(name = "stdDisplayName")
    public void setStdDisplayName(String stdDisplayName) {
        this.stdDisplayName = stdDisplayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    @XmlAttribute(name = "displayName")
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    @XmlAttribute(name = "releaseTime")
    public void setReleaseTime(String releaseTime) {
        this.releaseTime = releaseTime;
    }

    /**
     * The boolean property is read through the is-prefix; when the force element is absent the
     * field keeps false, the default of a boolean.
     */
    public boolean isForce() {
        return force;
    }

    @XmlElement(name = "force")
    public void setForce(boolean force) {
        this.force = force;
    }

    public String getName() {
        return name;
    }

    @XmlAttribute(name = "name")
    public void setName(String name) {
        this.name = name;
    }

    public String getNameCN() {
        return nameCN;
    }

    @XmlAttribute(name = "nameCN")
    public void setNameCN(String nameCN) {
        this.nameCN = nameCN;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The version property is bound to the attribute ver, not version, so its Java name and XML
     * name differ.
     */
    @XmlAttribute(name = "ver")
    public void setVersion(String version) {
        this.version = version;
    }

    public Set<App> getApp() {
        return app;
    }

    /**
     * Each App becomes a repeated app element directly under product, without a wrapper element.
     */
    @XmlElement(name = "app")
    public void setApp(Set<App> app) {
        this.app = app;
    }

    public String getLanguage() {
        return language;
    }

    @XmlElement(name = "language")
    public void setLanguage(String language) {
        this.language = language;
    }
}
