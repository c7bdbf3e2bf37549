package kd.bos.mc.selfupgrade.xml.pkg;

/**
 * 静态资源
 */
public class StaticResource {
}
