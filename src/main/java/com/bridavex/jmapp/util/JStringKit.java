package com.bridavex.jmapp.util;

import java.util.regex.Pattern;

/**
 * String checks; every method accepts null.
 */
public class JStringKit {

    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    private static final Pattern ID_CARD = Pattern.compile("^(\\d{15}|\\d{17}[\\dXx])$");

    /** null, empty or only whitespace */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean notBlank(String str) {
        return !isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /** null or zero length */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** a mainland mobile number: 11 digits starting with 1 */
    public static boolean isPhone(String str) {
        return str != null && PHONE.matcher(str).matches();
    }

    public static boolean notPhone(String str) {
        return !isPhone(str);
    }

    /** a 15-digit or 18-character resident id number */
    public static boolean isIdCard(String str) {
        return str != null && ID_CARD.matcher(str).matches();
    }
}
