/*
 * In end, without checking success, reflectively builds a config updater from the MC self
 * environment id, the update id and the MC version, and calls its run method.
 */
package kd.bos.mc.selfupgrade.listener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.constant.Constants;

import org.slf4j.Logger;

public class ConfigUpdaterListener implements UpgradeLifeCycleListener {

    private static final Logger logger = LoggerFactory.getLogger(ConfigUpdaterListener.class);

    @Override
    public void end(ResultData resultData) {
        try {
            Class<?> clazz = Class.forName("kd.bos.mc.utils.ConfigUpdater");
            Constructor<?> constructor = clazz.getConstructor(long.class, long.class, String.class);
            Object target = constructor.newInstance(Constants.MC_SELF_ENV_ID, resultData.getUpdateId(),
                    resultData.getMcVer());
            // getDeclaredMethod finds run only if that class declares it itself, not if it is
            // inherited.
            Method run = clazz.getDeclaredMethod("run");
            run.invoke(target);
        } catch (Throwable throwable) {
            // When run throws, its cause is logged first, then the wrapping exception is logged as
            // well.
            if (throwable instanceof InvocationTargetException) {
                logger.error("call ConfigUpdaterListener failure. InvocationTargetException",
                        ((InvocationTargetException) throwable).getTargetException());
            }
            logger.error("call ConfigUpdaterListener failure.", throwable);
        }
    }
}
