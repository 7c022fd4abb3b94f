// Stand-in for the host's string helpers.
package com.e1c.g5rt.utils.common;

public final class G5Strings {
    private G5Strings() {
    }

    /** The string with its first character in lower case. */
    public static String uncapitalize(String s) {
        return s == null || s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }
}
