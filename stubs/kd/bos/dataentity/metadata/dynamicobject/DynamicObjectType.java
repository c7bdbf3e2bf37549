package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the kd.bos platform's entity type: creates empty {@link DynamicObject}s.
 */
public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object createInstance() {
        return new DynamicObject();
    }
}
