/*
 * Running mode for an upgrade, parsed from a loosely typed argument value.
 */
package kd.bos.mc.selfupgrade;

import java.util.Objects;

public enum RunningMode {
    /*
     * Local mode
     */
    LOCAL,
    /*
     * Compatible mode
     */
    COMPATIBLE;

    /**
     * Only a String equal to "COMPATIBLE", ignoring case, gives COMPATIBLE. Null, other types and
     * any other text, such as "compat" or 1, fall back to LOCAL.
     */
    public static RunningMode parse(Object runningMode) {
        RunningMode result = LOCAL;
        if (Objects.nonNull(runningMode) && runningMode instanceof String) {
            result = COMPATIBLE.toString().equalsIgnoreCase((String) runningMode) ? COMPATIBLE : LOCAL;
        }
        return result;
    }
}
