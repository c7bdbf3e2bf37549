/*
 * Forwards each static getter by reflection to the static method of the same name on a class
 * loaded by name at each call, then casts the result to String. As a result, this class compiles
 * without a compile-time dependency on that class.
 */
package kd.bos.mc.selfupgrade.util;

import java.lang.reflect.Method;

public class SystemParam {

    private static final String SYSTEM_PARAM_CLASS_NAME = "kd.bos.mc.common.utils.SystemParam";

    public static String getMcNginxServer() {
        return (String) invoke("getMcNginxServer");
    }

    public static String getMcNginxRootPath(String def) {
        return (String) invoke("getMcNginxRootPath", def);
    }

    public static String getLineSeparator() {
        return (String) invoke("getLineSeparator");
    }

    public static String getConfigUrlType() {
        return (String) invoke("getConfigUrlType");
    }

    public static String getJavaIoTmpDir() {
        return (String) invoke("getJavaIoTmpDir");
    }

    public static String getClusterName() {
        return (String) invoke("getClusterName");
    }

    private static Object invoke(String methodName, Object... args)  {
        try {
            Class<?> clazz = Class.forName(SYSTEM_PARAM_CLASS_NAME);
            Class<?>[] paramTypes = new Class[args.length];
            for (int i = 0; i< args.length;i++){
                // Parameter types come from the runtime classes of the arguments, so the target
                // must declare exactly those types. getMcNginxRootPath("x") looks up a (String)
                // method, and a null argument fails here with a NullPointerException.
                paramTypes[i] = args[i].getClass();
            }
            Method method =  clazz.getDeclaredMethod(methodName, paramTypes);
            // The target is static, so the first argument to invoke is ignored. Any failure,
            // including a missing class or method, is rethrown as a RuntimeException.
            return method.invoke(clazz,args);
        } catch (Exception e) {
            throw new RuntimeException("SystemParam invoke error.",e);
        }
    }

}
