package kd.bos.mc.common.utils;

/**
 * Stand-in for the MC server's system parameters, loaded by reflection: read from system properties.
 */
public class SystemParam {

    public static String getMcNginxServer() {
        return System.getProperty("mc.nginx.server");
    }

    public static String getMcNginxRootPath(String def) {
        return System.getProperty("mc.nginx.rootpath", def);
    }

    public static String getLineSeparator() {
        return System.lineSeparator();
    }

    public static String getConfigUrlType() {
        String configUrl = System.getProperty("configUrl", "");
        int index = configUrl.indexOf("://");
        return index < 0 ? "" : configUrl.substring(0, index);
    }

    public static String getJavaIoTmpDir() {
        return System.getProperty("java.io.tmpdir");
    }

    public static String getClusterName() {
        return System.getProperty("clusterName", "mc");
    }
}
