/*
 * Builds the list of upgrade segments from optional step keys and the running mode, static
 * resource update before data center update. The static resource segment is left out whenever
 * skipWebapp was true at construction.
 */
package kd.bos.mc.selfupgrade.segment;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mc.selfupgrade.RunningMode;
import kd.bos.mc.selfupgrade.util.CommonUtils;

public class SegmentFactory {

    private final List<String> steps;
    private final RunningMode runningMode;
    private final boolean skipWebapp;

    public SegmentFactory(List<String> steps, RunningMode runningMode) {
        this.steps = steps;
        this.runningMode = runningMode;
        this.skipWebapp = CommonUtils.skipWebapp();
    }

    public List<SelfSegment> getDefaultSegments() {
        List<SelfSegment> segments = new ArrayList<>();
        if (!skipWebapp) {
            segments.add(staticResourceUpdate());
        }
        segments.add(dataCenterUpdate());
        return segments;
    }

    /**
     * Null or empty steps mean the default set; otherwise only the two known keys count, unknown
     * keys are ignored, repeated keys add a segment once, and the result may be empty.
     */
    public List<SelfSegment> getSegments() {
        if (steps == null || steps.isEmpty()) {
            return getDefaultSegments();
        }
        List<SelfSegment> res = new ArrayList<>();
        if (steps.contains("mc.upgrade.staticresource") && !skipWebapp) {
            res.add(staticResourceUpdate());
        }
        if (steps.contains("mc.upgrade.datacenter")) {
            res.add(dataCenterUpdate());
        }
        return res;
    }

    /**
     * LOCAL selects the local implementation; any other mode, including null, gets the compatible
     * one.
     */
    public SelfSegment staticResourceUpdate() {
        return runningMode == RunningMode.LOCAL ? new LocalStaticResourceUpdate() : new CompatibleStaticResourceUpdate();
    }

    public SelfSegment dataCenterUpdate() {
        return new DataCenterUpdate();
    }
}
