/*
 * After a successful upgrade, submits a task named MCProfile through ThreadPools.executeOnce that
 * reflectively creates the MC profile service and calls its doDeploy method. Errors inside the
 * task are caught and logged there, so they are not rethrown from the task.
 */
package kd.bos.mc.selfupgrade.listener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.threads.ThreadPools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 注册MC服益标识，使之可以从部署管控界面来部署
 * 应该注册为异步
 * <p>
 * 注册为单线程任务
 */
public class MCProfileListener implements UpgradeLifeCycleListener {

    private static final Logger logger = LoggerFactory.getLogger(MCProfileListener.class);

    @Override
    public void end(ResultData resultData) {
        if (!resultData.isSuccess()) {
            return;
        }
        ThreadPools.executeOnce("MCProfile", () -> {
            try {
                Class<?> clazz = Class.forName("kd.bos.mc.service.MCProfileService");
                Constructor<?> constructor = clazz.getConstructor();
                Object instance = constructor.newInstance();
                // getDeclaredMethod needs doDeploy to be declared on that class itself.
                Method method = clazz.getDeclaredMethod("doDeploy");
                method.invoke(instance);
            } catch (Throwable throwable) {
                // An exception thrown by doDeploy arrives wrapped; its cause is logged first, then
                // the wrapper is logged too.
                if (throwable instanceof InvocationTargetException) {
                    logger.error("call MCProfileDeployer failure. InvocationTargetException",
                            ((InvocationTargetException) throwable).getTargetException());
                }
                logger.error("call MCProfileDeployer failure.", throwable);
            }
        });
    }
}
