package kd.bos.dataentity.resource.promptenum;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * Stand-in for the kd.bos platform's multi-language text of an enum constant.
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String text;
    private final String resourceId;
    private final String project;

    public MultiLangEnumBridge(String text, String resourceId, String project) {
        this.text = text;
        this.resourceId = resourceId;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, project);
    }
}
