package kd.bos.instance;

import java.util.UUID;

/**
 * Stand-in for the kd.bos platform's instance identity: one id for this process.
 */
public class Instance {

    private static final String INSTANCE_ID = System.getProperty("mc.instance.id", UUID.randomUUID().toString());

    public static String getInstanceId() {
        return INSTANCE_ID;
    }
}
