package kd.bos.mc.selfupgrade.parser;

/**
 * @Description: 补丁描述的包装输出
 */
public interface DescriptionWrapper<T> {

    /**
     * 获取包装后的补丁描述
     */
    T getWrappedDescription();
}
