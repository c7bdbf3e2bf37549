/*
 * Fixes process code STATIC_RESOURCE and sort order 1 for every static resource update variant.
 */
package kd.bos.mc.selfupgrade.segment;

import kd.bos.mc.selfupgrade.ProcessCode;

/**
 * 静态资源更新
 *
 */
public abstract class StaticResourceUpdate extends SelfSegment {

    public StaticResourceUpdate() {
        super(ProcessCode.STATIC_RESOURCE);
    }

    @Override
    public int getOrder() {
        return 1;
    }
}
