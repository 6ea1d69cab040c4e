/*
 * Reads typed values out of a JSONObject without letting JSONException escape, and turns values
 * back into strings for writing. Each parse method first checks that the key exists and is not
 * JSON null. It returns a default (0, false or null) when the key is absent, null or can't be
 * converted. Dates use one fixed pattern for both parsing and formatting.
 */
package com.solralor.dailyfeed.api.common;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for converting between {@link JSONObject} and class members.<br>
 */
public class JsonHelper {
    /**
     * Shared by parseDate and formatDate, so changing it changes both the input expected and the
     * output written.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static boolean hasKey(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key);
    }

    public static String parseString(JSONObject json, String key) {
        String val = null;
        try {
            if (json.has(key) && !json.isNull(key)) {
                val = json.getString(key);
            }
        } catch (JSONException e) {
            // Do nothing here
        }
        return val;
    }

    /**
     * Missing, null and unconvertible values all give 0 here, so a stored 0 can't be told apart
     * from an absent key. Use the nullable variants when that difference matters; the same holds
     * for parseInt and parseLong.
     */
    public static double parseDouble(JSONObject json, String key) {
        double val = 0;
        try {
            if (json.has(key) && !json.isNull(key)) {
                val = json.getDouble(key);
            }
        } catch (JSONException e) {
            // Do nothing here
        }
        return val;
    }

    /**
     * Falls back to false, the primitive default, for absent, null or unconvertible values.
     */
    public static boolean parseBoolean(JSONObject json, String key) {
        boolean val = false;
        try {
            if (json.has(key) && !json.isNull(key)) {
                val = json.getBoolean(key);
            }
        } catch (JSONException e) {
            // Do nothing here
        }
        return val;
    }

    public static int parseInt(JSONObject json, String key) {
        int val = 0;
        try {
            if (json.has(key) && !json.isNull(key)) {
                val = json.getInt(key);
            }
        } catch (JSONException e) {
            // Do nothing here
        }
        return val;
    }

    public static long parseLong(JSONObject json, String key) {
        long val = 0;
        try {
            if (json.has(key) && !json.isNull(key)) {
                val = json.getLong(key);
            }
        } catch (JSONException e) {
            // Do nothing here
        }
        return val;
    }

    /**
     * Returns null rather than 0 when the key is missing, JSON null or not convertible, so callers
     * can tell absence from a real 0.
     */
    public static Integer parseNullableInt(JSONObject json, String key) {
        Integer val = null;
        try {
            if (json.has(key) && !json.isNull(key)) {
                val = json.getInt(key);
            }
        } catch (JSONException e) {
            // Do nothing here
        }
        return val;
    }

    public static Double parseNullableDouble(JSONObject json, String key) {
        Double val = null;
        try {
            if (json.has(key) && !json.isNull(key)) {
                val = json.getDouble(key);
            }
        } catch (JSONException e) {
            // Do nothing here
        }
        return val;
    }

    public static Long parseNullableLong(JSONObject json, String key) {
        Long val = null;
        try {
            if (json.has(key) && !json.isNull(key)) {
                val = json.getLong(key);
            }
        } catch (JSONException e) {
            // Do nothing here
        }
        return val;
    }

    /**
     * An absent, null, empty or whitespace-only string gives null without calling DateHelper. A
     * string that doesn't match the pattern raises ParseException, which is swallowed, so the
     * result stays null.
     */
    public static Date parseDate(JSONObject json, String key) {
        Date returned = null;
        try {
            String date = parseString(json, key);
            if (!StringHelper.isEmpty(date)) {
                returned = DateHelper.parseDate(date, DATE_FORMAT);
            }
        } catch (ParseException e) {
            // Do nothing here
        }
        return returned;
    }

    /**
     * A null date gives null rather than text.
     */
    public static String formatDate(Date date) {
        if (date != null) {
            return DateHelper.formatDate(date, DATE_FORMAT);
        }
        return null;
    }

    /**
     * These overloads let callers write any field type through one name. format(Double) maps null
     * to null, while the primitive overloads always produce text such as "true" or "42".
     */
    public static String format(String string) {
        return string;
    }

    public static String format(long val) {
        return String.valueOf(val);
    }

    public static String format(char val) {
        return Character.toString(val);
    }

    public static String format(boolean val) {
        return String.valueOf(val);
    }

    public static String format(Date date) {
        return formatDate(date);
    }

    public static String format(Double val) {
        if (val == null) {
            return null;
        }
        return String.valueOf(val);
    }

}
