package kd.bos.mservice;

import java.util.Collections;
import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.ServiceInfo;

/**
 * Stand-in for the kd.bos platform's service registry: the cluster is this one instance.
 */
public class ServiceInfoFactory {

    private static final ServiceInfoFactory INSTANCE = new ServiceInfoFactory();

    public static ServiceInfoFactory get() {
        return INSTANCE;
    }

    public List<ServiceInfo> getServiceList() {
        return Collections.singletonList(new ServiceInfo(Instance.getInstanceId()));
    }
}
