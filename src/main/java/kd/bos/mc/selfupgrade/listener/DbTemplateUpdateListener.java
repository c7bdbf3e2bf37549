/*
 * After a successful upgrade only, reflectively creates the template list plugin with its
 * no-argument constructor and invokes updateStandardTemplates on it; any failure, from class
 * lookup to the call itself, is caught and logged.
 */
package kd.bos.mc.selfupgrade.listener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.mc.selfupgrade.LoggerFactory;

import org.slf4j.Logger;

/**
 * 更新DB标准模板
 *
 */
public class DbTemplateUpdateListener implements UpgradeLifeCycleListener {

    private static final Logger logger = LoggerFactory.getLogger(DbTemplateUpdateListener.class);

    @Override
    public void end(ResultData result) {
        if (result.isSuccess()) {
            try {
                Class<?> clazz = Class.forName("kd.bos.mc.datacenter.DbCenterTemplateListPlugin");
                Constructor<?> constructor = clazz.getConstructor();
                Object instance = constructor.newInstance();
                // Because getDeclaredMethod is used, the method must be declared on that class
                // itself.
                Method updateStandardTemplates = clazz.getDeclaredMethod("updateStandardTemplates");
                updateStandardTemplates.invoke(instance);
            } catch (Throwable throwable) {
                // When the call itself throws, the real cause is logged first, then the wrapper.
                if (throwable instanceof InvocationTargetException) {
                    logger.error("call DbTemplateUpdateListener failure. InvocationTargetException",
                            ((InvocationTargetException) throwable).getTargetException());
                }
                logger.error("call DbTemplateUpdateListener failure.", throwable);
            }
        }
    }
}
