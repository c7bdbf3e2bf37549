/*
 * JAXB binding for the patch description, read from time and content child elements rather than
 * from attributes; both values stay raw strings, and the time text is not parsed as a date.
 */
package kd.bos.mc.selfupgrade.xml.pkg;

import javax.xml.bind.annotation.XmlElement;

/**
 * 补丁描述
 */
public class Description {
    /**
     * 发布时间
     */
    private String time;
    /**
     * 描述内容
     */
    private String content;

    public String getTime() {
        return time;
    }

    @XmlElement(name = "time")
    public void setTime(String time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    @XmlElement(name = "content")
    public void setContent(String content) {
        this.content = content;
    }
}
