package kd.bos.web;

import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the kd.bos platform's remote service dispatch. The only service the module calls is
 * the deploy service's {@code MQDeployService.deployMC}, answered by {@link MQDeployService}.
 */
public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static Object invokeBOSService(String serviceName, String methodName, Object... params) {
        if ("MQDeployService".equals(serviceName) && "deployMC".equals(methodName)) {
            return MQDeployService.deployMC((Map<String, Object>) params[0]);
        }
        throw new KDException(new ErrorCode("service.notfound", serviceName + "." + methodName));
    }
}
