/*
 * Creates slf4j loggers by calling getLogger(Class) on kd.bos.mc.common.log.LoggerBuilder through
 * reflection, so that class is only looked up at runtime. The class and method are resolved once
 * in the static initializer. A failure there is only logged to log4j, and from then on each
 * getLogger call fails with a KDException.
 */
package kd.bos.mc.selfupgrade;

import java.lang.reflect.Method;

import kd.bos.exception.KDException;

import org.apache.log4j.Logger;

/*
 * 通过反射使用 kd.bos.mc.common.log.LoggerBuilder 创建日志对象。
 */
@SuppressWarnings("rawtypes")
public class LoggerFactory {
    /**
     * 初始化自身日志对象
     */
    private static final Logger innerLog = Logger.getLogger(LoggerFactory.class);
    private static Class<?> logger;
    private static Method getLogger;

    static {
        try {
            logger = Class.forName("kd.bos.mc.common.log.LoggerBuilder");
            getLogger = logger.getDeclaredMethod("getLogger", Class.class);
        } catch (Exception e) {
            innerLog.error("init logger error.", e);
        }
    }

    public static org.slf4j.Logger getLogger(Class clazz) {
        try {
            return (org.slf4j.Logger) getLogger.invoke(logger, clazz);
        } catch (Exception e) {
            innerLog.error("getLogger error. class: " + clazz, e);
            throw new KDException("initialize logger error. class:" + clazz);
        }
    }
}
