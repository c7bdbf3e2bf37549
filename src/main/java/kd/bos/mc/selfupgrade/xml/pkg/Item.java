package kd.bos.mc.selfupgrade.xml.pkg;

/**
 * 依赖项目
 */
public class Item {
}
