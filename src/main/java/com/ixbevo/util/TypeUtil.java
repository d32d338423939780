/*
 * Converts loosely typed values, such as objects read from parsed data, into booleans, numbers,
 * dates, files, URIs and hex digests. The number converters that take an Object use a Number
 * directly and otherwise parse its toString after cleanNumber strips spaces and commas, while the
 * String-taking ones parse the text unchanged. The number, boolean and URI converters return the
 * caller's default or null on null or unparsable input rather than throwing; the MD5 helpers
 * instead wrap a missing algorithm in a RuntimeException.
 */
package com.ixbevo.util;

import android.net.Uri;

import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TypeUtil {

    /**
     * Character.isDigit accepts any Unicode decimal digit, not only 0 to 9, and an empty string
     * has no non-digit, so it returns true.
     */
    public static boolean areDigits(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object o, Class<T> cls) {
        if (o == null) {
            return null;
        }

        // isAssignableFrom admits subclasses and implementations, so cast(1, Number.class) returns
        // the Integer while cast("1", Integer.class) returns null.
        if (!cls.isAssignableFrom(o.getClass())) {
            return null;
        }

        return (T) o;
    }

    static String cleanNumber(String str) {
        // Every run of whitespace and commas is removed: "1,234 567" becomes "1234567".
        return str.replaceAll("[\\s,]+", "");
    }

    // this equals method treats null and null as being equal
    public static boolean equals(Object obj1, Object obj2) {
        // null and null == equals
        if (obj1 == obj2) {
            return true;
        }

        // either one is null => not equal
        if (obj1 == null || obj2 == null) {
            return false;
        }

        // different classes? immediately not equal
        if (!obj1.getClass().equals(obj2.getClass())) {
            // Reached for Integer 1 against Long 1, or for two lists of different implementation
            // classes even when their elements match.
            return false;
        }

        // if the classes are the same => use Java default behavior of equals
        return obj1.equals(obj2);
    }

    public static boolean toBoolean(Object obj, boolean defaultValue) {
        if (obj == null) {
            return defaultValue;
        }

        // A numeric wrapper is true when nonzero, so 0.5f and -1 both give true.
        if (obj instanceof Integer) {
            int i = (Integer) obj;
            return i == 0 ? false : true;
        } else if (obj instanceof Long) {
            long l = (Long) obj;
            return l == 0L ? false : true;
        } else if (obj instanceof Float) {
            float f = (Float) obj;
            return f == 0f ? false : true;
        } else if (obj instanceof Double) {
            double d = (Double) obj;
            return d == 0.0 ? false : true;
        } else if (obj instanceof Boolean) {
            return (Boolean) obj;
        }

        // Any other object is judged by the first character of its trimmed text: "yes", "True" and
        // "10" give true, while "no", "false" and "" give false; defaultValue applies only to
        // null.
        String str = obj.toString();
        str = str.trim();
        boolean trueValue = str.startsWith("T")
                || str.startsWith("t")
                || str.startsWith("Y")
                || str.startsWith("y")
                || str.startsWith("1");
        return trueValue;
    }

    public static boolean toBoolean(String str) {
        if (str == null) {
            return false;
        }

        str = str.trim();

        // Same first-character rule as toBoolean(Object, boolean), with null giving false.
        boolean trueValue = str.startsWith("Y")
                || str.startsWith("y")
                || str.startsWith("T")
                || str.startsWith("t")
                || str.startsWith("1");

        return trueValue;
    }

    public static Date toDate(String text, SimpleDateFormat df) {
        if (df == null) {
            return null;
        }

        // Unmatched text gives null after the stack trace is printed; characters after a
        // successful match are ignored by parse.
        try {
            return df.parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static double toDouble(Object obj, double defaultValue) {
        if (obj == null) {
            return defaultValue;
        }

        if (obj instanceof Integer) {
            return (Integer) obj;
        } else if (obj instanceof Long) {
            return (Long) obj;
        } else if (obj instanceof Double) {
            return (Double) obj;
        } else if (obj instanceof Float) {
            return (Float) obj;
        } else if (obj instanceof BigDecimal) {
            BigDecimal bd = (BigDecimal) obj;
            return bd.doubleValue();
        }

        // Number types not listed above, such as Short, also reach this text path. "1,234.5" is
        // cleaned to "1234.5" and gives 1234.5, while "abc" falls back to defaultValue.
        String str = obj.toString();
        if (str.length() == 0) {
            return defaultValue;
        }
        try {
            str = cleanNumber(str);
            return Double.parseDouble(str);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The text is not cleaned here, so "1,234" returns defaultValue.
     */
    public static double toDouble(String str, double defaultValue) {
        try {
            if (str == null || str.length() == 0) {
                return defaultValue;
            }

            return Double.parseDouble(str);
        } catch (Exception e) {
        }

        return defaultValue;
    }

    public static File toFile(String filepath) {
        if (filepath == null) {
            return null;
        }

        return new File(filepath);
    }

    public static float toFloat(String str, float defaultValue) {
        if (str == null) {
            return defaultValue;
        }

        try {
            // " 2.5 " parses to 2.5, since surrounding whitespace is allowed, but "1,5" gives
            // defaultValue.
            return Float.parseFloat(str);
        } catch (Exception e) {
        }

        return defaultValue;
    }

    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xff stops a negative byte from sign-extending, so -1 gives "ff" rather
            // than "ffffffff"; one-digit values get a leading zero, so 10 becomes "0a", and the
            // result is then uppercased to "0A".
            String s = Integer.toHexString(b & 0xff);
            if (s.length() == 1) {
                sb.append("0");
            }
            sb.append(s);
        }

        String result = sb.toString();
        result = result.toUpperCase(Locale.US);

        return result;
    }

    public static int toInt(Object obj, int defaultValue) {
        if (obj == null) {
            return defaultValue;
        }

        if (obj instanceof Number) {
            Number n = (Number) obj;
            // intValue narrows any Number, so 3.9 gives 3.
            return n.intValue();
        }

        String str = obj.toString();
        if (str.length() == 0) {
            return defaultValue;
        }
        try {
            str = cleanNumber(str);
            // Decimal text fails parseInt, so "12.5" gives defaultValue while "1,200" gives 1200.
            return Integer.parseInt(str);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int[] toInt(String[] array, int defaultValue) {
        if (array == null) {
            return null;
        }

        int[] intArray = new int[array.length];

        for (int i = 0; i < array.length; i++) {
            String str = array[i];
            // Each entry goes through toInt(Object, int), so null or unparsable entries become
            // defaultValue and the result matches the input's length.
            int intValue = TypeUtil.toInt(str, defaultValue);
            intArray[i] = intValue;
        }

        return intArray;
    }

    public static long toLong(Object obj, long defaultValue) {
        if (obj == null) {
            return defaultValue;
        }

        if (obj instanceof Number) {
            Number n = (Number) obj;
            // longValue narrows as in toInt, so a Double 3.9 gives 3.
            return n.longValue();
        }

        String str = obj.toString();
        if (str.length() == 0) {
            return defaultValue;
        }

        try {
            str = cleanNumber(str);
            return Long.parseLong(str);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String toMd5HexString(byte[] data) {
        MessageDigest digest;
        try {
            digest = java.security.MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(data);
            // MD5 yields 16 bytes, so the result is 32 uppercase hex characters.
            return toHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // It should be impossible to fail here...
            throw new RuntimeException(e);
        }
    }

    public static String toMd5HexString(String str) {
        // getBytes uses the platform default charset, so for non-ASCII text the digest depends on
        // that charset.
        return toMd5HexString(str.getBytes());
    }

    /**
     * @return {@code null} if {@code file} is {@code null}
     *          : {@code Uri.parse(file.toURI().toString())} otherwise
     */
    public static Uri toUri(File file) {
        if (file == null) {
            return null;
        }

        // toURI makes a relative File absolute against the working directory, giving a file: URI.
        URI uri = file.toURI();
        if (uri == null) {
            return null;
        }

        return toUri(uri.toString());
    }

    public static Uri toUri(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        try {
            return Uri.parse(url);
        } catch (Exception e) {
            return null;
        }
    }

    public static URI toURI(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        try {
            // URI.create throws on a syntax error, such as text containing a space, and that
            // becomes null here.
            return URI.create(url);
        } catch (Exception e) {
            return null;
        }
    }

    public static URL toURL(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        try {
            // new URL needs a known protocol, so a host and path with no scheme gives null.
            return new URL(url);
        } catch (Exception e) {
            return null;
        }
    }
}
