// Stand-in for the platform class kd.bos.util.StringUtils.
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNumericString(String s) {
        return isNotEmpty(s) && s.chars().allMatch(Character::isDigit);
    }
}
