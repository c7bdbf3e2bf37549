/*
 * Just before JAXB writes each object, any String field still null is replaced by an empty string
 * through its setter. beforeMarshal first maps lower-cased field names to getter and setter method
 * names. It then walks the declared fields, calls each field's getter, and passes an empty string
 * to the matching setter when the getter yields null. Only members declared on the object's own
 * class are looked at, not inherited ones.
 */
package kd.bos.mc.selfupgrade.xml;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.Marshaller;

import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * XML序列化监听器，序列化前将值为{@code null}的字段置为空字符串
 */
public class MarshallerListener extends Marshaller.Listener {

    /**
     * slf4j 日志实例
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MarshallerListener.class);

    /**
     * 在序列化之前通过setter将取值为{@code null}的字段设置为空字符串
     *
     * @param source 操作的对象
     */
    @Override
    public void beforeMarshal(Object source) {
        super.beforeMarshal(source);
        Class<?> clazz = source.getClass();
        Map<String, String> getters = new HashMap<>();
        Map<String, String> setters = new HashMap<>();
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            String methodName = method.getName();
            // The first get, set or is is stripped from the lower-cased name to form the field
            // key, e.g. getAppGroup gives appgroup; deleting that key from the lower-cased name
            // then leaves the prefix, here get.
            String fieldFromMethod = methodName.toLowerCase().replaceFirst("get|set|is", StringUtils.getEmpty());
            String methodPrefix = methodName.toLowerCase().replace(fieldFromMethod, StringUtils.getEmpty());
            if (methodPrefix.contains("set")) {
                setters.put(fieldFromMethod, methodName);
            } else if (methodPrefix.contains("get") || methodPrefix.contains("is")) {
                getters.put(fieldFromMethod, methodName);
            }
        }
        Field[] fields = clazz.getDeclaredFields();
        for (Field f : fields) {
            String fieldName = f.getName().toLowerCase();
            String getter = getters.get(fieldName);
            // Fields without a getter are skipped; both sides are lower-cased, so a field matches
            // its accessors regardless of case.
            if (StringUtils.isEmpty(getter)) {
                continue;
            }
            try {
                Object val = clazz.getDeclaredMethod(getter).invoke(source);
                if (null == val) {
                    String setter = setters.get(fieldName);
                    // Only String fields are filled, since an empty string fits no other type;
                    // null fields of other types, and fields without a setter, stay null.
                    if (StringUtils.isEmpty(setter) || f.getType() != String.class) {
                        continue;
                    }
                    clazz.getDeclaredMethod(setter, f.getType()).invoke(source, StringUtils.getEmpty());
                }
            } catch (Exception e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
    }
}
