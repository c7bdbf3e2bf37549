package kd.bos.mservice.monitor;

/**
 * Stand-in for the kd.bos platform's description of a running service instance.
 */
public class ServiceInfo {

    private final String instanceId;

    public ServiceInfo(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }
}
