package com.solralor.dailyfeed.api.common;

import android.text.TextUtils;

import java.util.List;

/**
 * Helper class to handle {@link String Strings}.<br>
 */
public class StringHelper {
    /**
     * @param value string value to be checked.
     * @return true if string is empty or null
     */
    public static boolean isEmpty(String value) {
        // Whitespace-only counts as empty, so "  " gives true.
        boolean returned = (value == null);
        if (!returned) {
            returned = TextUtils.isEmpty(value.trim());
        }
        return returned;
    }

    /**
     * Every item is followed by a newline, including the last: ["a","b"] gives "a\nb\n". A null
     * list gives "".
     */
    public static String toString(List<String> lines) {
        StringBuilder returned = new StringBuilder();
        if (lines != null) {
            for (String item : lines) {
                returned.append(item);
                returned.append("\n");
            }
        }
        return returned.toString();
    }
}
