package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the kd.bos platform's exception helpers.
 */
public class ExceptionUtils {

    public static String getExceptionStackTraceMessage(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
