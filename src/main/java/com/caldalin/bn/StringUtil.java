package com.caldalin.bn;

public class StringUtil {
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * True only for a non-empty string of the digits 0-9.
     */
    public static boolean isNumberString(String str) {
        return !isNullOrEmpty(str) && str.matches("[0-9]+");
    }
}
