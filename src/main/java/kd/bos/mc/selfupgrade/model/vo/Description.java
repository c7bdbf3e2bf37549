/*
 * Immutable pair of a patch description's time text and content, both fixed at construction and
 * passed through unchanged.
 */
package kd.bos.mc.selfupgrade.model.vo;

/**
 * 补丁描述
 */
public class Description {

    private final String timeInfo;
    private final String content;

    public Description(String timeInfo, String content) {
        this.timeInfo = timeInfo;
        this.content = content;
    }

    public String getTimeInfo() {
        return timeInfo;
    }

    public String getContent() {
        return content;
    }
}
