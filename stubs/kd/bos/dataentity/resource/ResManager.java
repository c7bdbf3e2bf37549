package kd.bos.dataentity.resource;

/**
 * Stand-in for the kd.bos platform's multi-language resource manager: gives the default (Chinese)
 * text, formatted with the arguments when there are any.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
