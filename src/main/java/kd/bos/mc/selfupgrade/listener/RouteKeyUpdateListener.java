/*
 * After a successful upgrade only, reflectively instantiates the route-key list plugin and invokes
 * its updateRouteKeys method; lookup, construction and call failures are all caught and logged.
 */
package kd.bos.mc.selfupgrade.listener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.mc.selfupgrade.LoggerFactory;

import org.slf4j.Logger;

/**
 * 将RouteKey(路由键)刷到 T_MC_DBKEY 中
 *
 */
public class RouteKeyUpdateListener implements UpgradeLifeCycleListener {

    private static final Logger logger = LoggerFactory.getLogger(RouteKeyUpdateListener.class);

    @Override
    public void end(ResultData result) {
        if (result.isSuccess()) {
            try {
                Class<?> clazz = Class.forName("kd.bos.mc.resource.RouteKeyListPlugin");
                Constructor<?> constructor = clazz.getConstructor();
                Object instance = constructor.newInstance();
                // getDeclaredMethod requires updateRouteKeys to be declared on that class, not
                // inherited.
                Method updateRouteKeys = clazz.getDeclaredMethod("updateRouteKeys");
                updateRouteKeys.invoke(instance);
            } catch (Throwable throwable) {
                // For an exception thrown by updateRouteKeys, the cause is logged before the
                // wrapper, so it appears twice in the log.
                if (throwable instanceof InvocationTargetException) {
                    logger.error("call RouteKeyUpdateListener failure. InvocationTargetException",
                            ((InvocationTargetException) throwable).getTargetException());
                }
                logger.error("call RouteKeyUpdateListener failure.", throwable);
            }
        }
    }
}
