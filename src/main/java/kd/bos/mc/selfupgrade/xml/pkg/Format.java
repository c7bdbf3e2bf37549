package kd.bos.mc.selfupgrade.xml.pkg;

/**
 * 升级包格式
 */
public class Format {
}
