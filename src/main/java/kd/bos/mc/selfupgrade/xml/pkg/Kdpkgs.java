/*
 * JAXB binding for the kdpkgs root element of an upgrade package configuration. Provider, version
 * and application group are mapped to XML attributes. Description, format, static resource and the
 * product and kdpkg sets become child elements. The mapping annotations sit on the setters, so
 * each getter/setter pair forms one bound property.
 */
package kd.bos.mc.selfupgrade.xml.pkg;

import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 升级包配置
 */
@XmlRootElement(name = "kdpkgs")
public class Kdpkgs {
    /**
     * 提供商
     */
    private String isv;
    /**
     * 版本号
     */
    private String ver;
    /**
     * 应用分组
     */
    private String appGroup;
    /**
     * 描述
     */
    private Description description;
    /**
     * 产品组件
     */
    private Set<Product> products;
    /**
     * 压缩包列表
     */
    private Set<Kdpkg> kdpkg;
    /**
     * 资源
     */
    private StaticResource staticResource;
    /**
     * 格式
     */
    private Format format;

    public String getIsv() {
        return isv;
    }

    @XmlAttribute(name = "isv")
    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getAppGroup() {
        return appGroup;
    }

    @XmlAttribute(name = "appGroup")
    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public Format getFormat() {
        return format;
    }

    @XmlElement(name = "format")
    public void setFormat(Format format) {
        this.format = format;
    }

    public String getVer() {
        return ver;
    }

    @XmlAttribute(name = "ver")
    public void setVer(String ver) {
        this.ver = ver;
    }

    public Set<Product> getProducts() {
        return products;
    }

    /**
     * Each Product in the set becomes its own repeated product element directly under kdpkgs, with
     * no wrapping list element.
     */
    @XmlElement(name = "product")
    public void setProducts(Set<Product> products) {
        this.products = products;
    }

    public StaticResource getStaticResource() {
        return staticResource;
    }

    @XmlElement(name = "staticResource")
    public void setStaticResource(StaticResource staticResource) {
        this.staticResource = staticResource;
    }

    public Set<Kdpkg> getKdpkg() {
        return kdpkg;
    }

    @XmlElement(name = "kdpkg")
    public void setKdpkg(Set<Kdpkg> kdpkg) {
        // A null argument is ignored, so a set assigned earlier is kept rather than cleared; a new
        // object keeps null until a non-null set arrives.
        if (Objects.nonNull(kdpkg)) {
            this.kdpkg = kdpkg;
        }
    }

    public Description getDescription() {
        return description;
    }

    @XmlElement(name = "description")
    public void setDescription(Description description) {
        this.description = description;
    }
}
