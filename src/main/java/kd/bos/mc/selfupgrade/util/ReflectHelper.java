/*
 * Wraps JDK reflection so that lookups and calls into host classes throw only unchecked
 * exceptions. Lookup failures become SelfUpgradeException, while exceptions raised by the invoked
 * method are unwrapped from InvocationTargetException.
 */
package kd.bos.mc.selfupgrade.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.mc.selfupgrade.SelfUpgradeException;

/**
 * 反射调用宿主（MC服务）中的类，异常转为非受检异常，调用目标抛出的异常原样抛出
 */
public class ReflectHelper {

    public static Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new SelfUpgradeException("class not found: " + className, e);
        }
    }

    /**
     * 获取公共方法
     *
     * @param target 类，或其实例
     */
    public static Method getMethod(Object target, String name, Class<?>... parameterTypes) {
        // Accepts either a Class or an instance; Class.getMethod finds public methods only,
        // inherited ones included.
        Class<?> clazz = target instanceof Class ? (Class<?>) target : target.getClass();
        try {
            return clazz.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new SelfUpgradeException("method not found: " + clazz.getName() + "." + name, e);
        }
    }

    public static Method getDeclaredMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            // Unlike getMethod, this finds members of any visibility, but only those declared on
            // clazz itself, and opens access before returning.
            Method method = clazz.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new SelfUpgradeException("method not found: " + clazz.getName() + "." + name, e);
        }
    }

    public static Object invokeStatic(Method method, Object... args) {
        // A null target is what makes Method.invoke treat the call as static.
        return invoke(null, method, args);
    }

    public static Object invoke(Object target, Method method, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            // Runtime exceptions from the target are rethrown as they are, so callers can catch
            // the host's own types; checked exceptions and errors are wrapped with the cause's
            // message.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new SelfUpgradeException(cause.getMessage(), cause);
        } catch (IllegalAccessException e) {
            throw new SelfUpgradeException(e.getMessage(), e);
        }
    }
}
