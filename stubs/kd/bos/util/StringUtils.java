package kd.bos.util;

/**
 * Stand-in for the kd.bos platform's string helpers.
 */
public class StringUtils {

    public static String getEmpty() {
        return "";
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isNumeric(String value) {
        return !isEmpty(value) && value.chars().allMatch(Character::isDigit);
    }
}
