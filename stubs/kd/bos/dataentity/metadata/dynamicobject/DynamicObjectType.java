package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the kd.bos platform's entity type: creates empty {@link DynamicObject}s.
 */
public class DynamicObjectType {

    public Object createInstance() {
        return new DynamicObject();
    }
}
