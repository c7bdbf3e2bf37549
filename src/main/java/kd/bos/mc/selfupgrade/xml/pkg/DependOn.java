/*
 * JAXB binding for a set of dependency items, each written as a repeated item element.
 */
package kd.bos.mc.selfupgrade.xml.pkg;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;

/* 依赖项 */
public class DependOn {
    /**
     * 依赖项目
     */
    private Set<Item> items;

    public Set<Item> getItems() {
        return items;
    }

    @XmlElement(name = "item")
    public void setItems(Set<Item> items) {
        this.items = items;
    }
}
