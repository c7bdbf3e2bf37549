package kd.bos.mc.selfupgrade.util;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;

/**
 * XML与对象的转换
 */
public class JaxbUtils {

    /**
     * XML属性是否未取值
     *
     * @param value 属性值
     * @return 为空时返回true
     */
    public static boolean isNull(String value) {
        return StringUtils.isBlank(value);
    }

    /**
     * XML转为对象
     *
     * @param inputStream XML输入流
     * @param clazz       对象类型
     * @return 对象
     * @throws JAXBException 解析失败
     */
    public static <T> T xmlToBean(InputStream inputStream, Class<T> clazz) throws JAXBException {
        return clazz.cast(JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(inputStream));
    }
}
