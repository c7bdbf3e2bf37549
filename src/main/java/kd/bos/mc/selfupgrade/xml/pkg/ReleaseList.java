/*
 * JAXB binding for a releaselist root element whose repeated file elements are held in a TreeSet,
 * so they stay sorted and unique by RFile's ordering.
 */
package kd.bos.mc.selfupgrade.xml.pkg;

import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 文件发布列表
 */
@XmlRootElement(name = "releaselist")
public class ReleaseList {
    /**
     * 文件列表
     */
    private TreeSet<RFile> files;

    public TreeSet<RFile> getFiles() {
        return files;
    }

    @XmlElement(name = "file")
    public void setFiles(TreeSet<RFile> files) {
        this.files = files;
    }
}
