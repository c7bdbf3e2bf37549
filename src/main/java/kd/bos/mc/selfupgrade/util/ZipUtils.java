/*
 * Unzips by calling the unzip method of kd.bos.mc.utils.ZipUtils through reflection, passing the
 * file, target path and includeZipFileName flag unchanged.
 */
package kd.bos.mc.selfupgrade.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class ZipUtils {
    public static void unzip(File file, String unzipFilePath, boolean includeZipFileName) throws IOException {
        Class<?> clazz = ReflectHelper.loadClass("kd.bos.mc.utils.ZipUtils");
        Method method = ReflectHelper.getMethod(clazz, "unzip", File.class, String.class, boolean.class);
        ReflectHelper.invoke(clazz, method, file, unzipFilePath, includeZipFileName);
    }
}
