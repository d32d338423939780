package com.ixbevo.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers that accept null arguments and mostly return null, false or an empty string
 * instead of throwing.
 */
public class StringUtil {

    /**
     * Both parts are trimmed, and a part that is empty after trimming counts as absent, so the
     * separator only appears between two non-blank parts: (" a ", "  ", "-") gives "a" and (" a",
     * "b ", "-") gives "a-b".
     */
    public static String concat(String prefix, String suffix, String separator) {
        // Null only when both parts are null; two blank strings fall through and come back as null
        // from the later checks as well.
        if (prefix == null && suffix == null) {
            return null;
        }
        if (prefix != null) {
            prefix = prefix.trim();
        }
        if (suffix != null) {
            suffix = suffix.trim();
        }
        if (prefix != null && prefix.length() == 0) {
            prefix = null;
        }
        if (suffix != null && suffix.length() == 0) {
            suffix = null;
        }
        if (prefix == null) {
            return suffix;
        }
        if (suffix == null) {
            return prefix;
        }
        return prefix + separator + suffix;
    }

    /**
     * Check whether the {@code needle} is in the array {@code haystack}.
     *
     * @param haystack Array to search for the needle in.
     * @param needle What to search for in the array
     * @param ignoreCase Whether to do case-insensitive comparison
     * @return Result from the search
     */
    public static boolean contains(String[] haystack, String needle, boolean ignoreCase) {
        if (haystack == null || haystack.length == 0) {
            return false;
        }

        // An empty needle never matches, even if the array holds an empty string.
        if (needle == null || needle.length() == 0) {
            return false;
        }

        for (String item : haystack) {
            if (equals(item, needle, ignoreCase)) {
                return true;
            }
        }

        return false;
    }

    public static String encodeURIComponent(String value) {
        try {
            // URLEncoder does form encoding, so a space comes out as "+"; turning it into %20 and
            // restoring the five characters lets the result match percent-encoded URI components,
            // e.g. "a b(1)" gives "a%20b(1)".
            value = URLEncoder.encode(value, "UTF-8")
                    // Spaces become %20; !, ', (, ) and ~ are left unencoded
                    .replaceAll("\\+", "%20")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
        }
        return value;
    }

    public static boolean equals(String s1, String s2, boolean ignoreCase) {
        // Covers two nulls and the same instance, so a pair of nulls counts as equal.
        if (s1 == s2) {
            return true;
        }

        if (s1 == null || s2 == null) {
            return false;
        }

        if (ignoreCase) {
            return s1.equalsIgnoreCase(s2);
        } else {
            return s1.equals(s2);
        }
    }

    /**
     * Find the string in the array {@code haystack} with the string {@code prefix} as the prefix
     * and return the found string. Return {@code null} if nothing was found.
     *
     * @param haystack Array of strings to search for in the array
     * @param prefix Prefix to search for in the array
     * @param ignoreCase Whether to do case-insensitive comparison
     * @return String from the search, {@code null} if not found
     */
    public static String findByPrefix(String[] haystack, String prefix, boolean ignoreCase) {
        if (haystack == null || haystack.length == 0) {
            return null;
        }

        if (prefix == null || prefix.length() == 0) {
            return null;
        }

        for (String item : haystack) {
            if (isPrefix(item, prefix, ignoreCase)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Returns whether the string <code>prefix</code> is a prefix of the string <code>str</code>.
     * The comparison is case-insensitive when <code>ignoreCase</code> is set.
     * @param str The string to check the start of.
     * @param prefix The prefix to look for.
     * @return <code>false</code> if either string is <code>null</code>, otherwise the result of the check.
     */
    public static boolean isPrefix(String str, String prefix, boolean ignoreCase) {
        if (str == null || prefix == null) {
            return false;
        }

        if (ignoreCase) {
            str = str.toLowerCase(Locale.US);
            prefix = prefix.toLowerCase(Locale.US);
        }

        return str.startsWith(prefix);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEqual(String str1, String str2) {
        if (str1 == str2) {
            return true;
        }

        if (str1 == null || str2 == null) {
            return false;
        }

        return str1.equals(str2);
    }

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    /**
     * @return
     *         the empty string {@code ""} if {@code items} is {@code null},
     *         otherwise the items converted using {@code String.valueOf} and joined with {@code separator}
     */
    public static String join(Collection<?> items, String separator) {
        if (items == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Tracks whether an item has been appended, so the separator goes only between items and
        // an empty collection gives "".
        boolean written = false;
        for (Object item : items) {
            if (written) {
                sb.append(separator);
            }
            written = true;
            // A null item is appended as the text "null".
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * @return
     *         the empty string {@code ""} if {@code items} is {@code null},
     *         otherwise the items converted using {@code String.valueOf} and joined with {@code separator}
     */
    public static String join(Object[] items, String separator) {
        if (items == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean written = false;
        for (Object item : items) {
            if (written) {
                sb.append(separator);
            }
            sb.append(item);
            written = true;
        }
        return sb.toString();
    }

    /**
     * Join the strings in <code>substrings</code> with the <code>separator</code> in between.
     * <code>null</code> entries are left out, and a <code>null</code> separator counts as empty.
     * @param separator The separator to join the strings in <code>substrings</code> with.
     * @param substrings The substrings to join together.
     * @return The string joined together from <code>substrings</code>, <code>null</code> if
     *         <code>substrings</code> is <code>null</code>.
     */
    public static String join(String separator, Collection<String> substrings) {
        if (substrings == null) {
            return null;
        }

        if (separator == null) {
            separator = "";
        }

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String substring : substrings) {
            if (first) {
                first = false;
            } else {
                // The separator is still written around a null entry, so ("," , [a, null, b])
                // gives "a,,b".
                sb.append(separator);
            }

            if (substring != null) {
                sb.append(substring);
            }
        }

        return sb.toString();
    }

    /**
     * Join the items in <code>substrings</code> with the <code>separator</code> in between.
     * @param separator The separator to join the strings in <code>substrings</code> with.
     * @param substrings The substrings to join together.
     * @return The string joined together from <code>substrings</code>, the empty string if
     *         <code>substrings</code> is <code>null</code>.
     */
    public static String join(String separator, Object... substrings) {
        if (substrings == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean written = false;
        for (Object item : substrings) {
            if (written) {
                sb.append(separator);
            }
            sb.append(item);
            written = true;
        }
        return sb.toString();
    }

    /**
     * Null and empty items are skipped along with their separators, so (",", "a", "", null, "b")
     * gives "a,b"; an all-empty input gives "".
     */
    public static String joinIfNotEmpty(String separator, String... substrings) {
        if (substrings == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean written = false;
        for (String item : substrings) {
            if (isEmpty(item)) {
                continue;
            }
            if (written) {
                sb.append(separator);
            }
            sb.append(item);
            written = true;
        }
        return sb.toString();
    }

    /**
     * A count of zero or less gives the empty string.
     */
    public static String repeat(String s, int count) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Cut the string up into substrings and return them.
     * @param str The string to cut up.
     * @param regex The regular expression to separate the parts with.
     * @return The parts of the string after cutting it up.
     */
    public static String[] split(String str, String regex) {
        if (str == null || regex == null) {
            return null;
        }
        // String.split drops trailing empty strings, so "a,b,," split on "," gives two parts.
        return str.split(regex);
    }

    /**
     * @param str The string to split.
     * @param separator The separator to separate the parts with.
     * @return The parts of the string after splitting it up.
     */
    public static String[] splitBySeparator(String str, String separator) {
        if (str == null) {
            return null;
        }
        // An empty input gives one empty part instead of no parts.
        if (str.length() == 0) {
            return new String[] { "" };
        }
        // The separator must be non-null and non-empty; an empty separator matches at the same
        // index every time, so start never advances and the loop never ends.
        int seplen = separator.length();
        int len = str.length();
        ArrayList<String> list = new ArrayList<String>();
        int i = 0;
        int start = 0;
        // The loop stops either when no further separator is found, after the tail has been added,
        // or when start passes the end of the string.
        while (i >= 0 && start < len) {
            i = str.indexOf(separator, start);
            if (i < 0) {
                list.add(str.substring(start));
            } else {
                list.add(str.substring(start, i));
                start = i + seplen;
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Replaces each "${key}" with the value found under that key path in properties, using "/" as
     * the path separator; a key with no value is replaced by nothing. There is no recursion, so
     * placeholders inside values stay as they are.
     */
    public static String substitute(String format, Map<String, Object> properties) {
        if (TextUtils.isEmpty(format)) {
            return format;
        }
        // Quick exit that skips compiling the pattern when there is no placeholder.
        if (format.indexOf("${") < 0) {
            return format;
        }
        StringBuilder result = new StringBuilder();
        // The key may not contain "}" and must be at least one character, so "${}" is left in the
        // output as literal text.
        Pattern p = Pattern.compile("\\$\\{([^\\}]+)\\}");
        Matcher m = p.matcher(format);

        int lastEnd = 0;
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            String prevString = format.substring(lastEnd, start);
            result.append(prevString);
            String key = m.group(1);
            String value = MapUtil.getString(properties, key, "/");
            if (value != null) {
                result.append(value);
            }
            lastEnd = end;
        }

        // Copies the text after the last placeholder; with no match lastEnd is still 0 and the
        // whole format is copied.
        if (lastEnd < format.length()) {
            String lastString = format.substring(lastEnd);
            result.append(lastString);
        }

        return result.toString();
    }

    // Example:
    //	html/x/y/something
    // substringAfterLastOccurrenceOf(str, "/") will give "something".
    public static String substringAfterLastOccurrenceOf(String str, String occurrence) {
        // Empty input or delimiter gives null, and so does a string without the delimiter, so
        // callers cannot tell a missing delimiter from a delimiter at the end ("a/" gives "").
        if (occurrence == null
                || str == null
                || occurrence.length() == 0
                || str.length() == 0) {
            return null;
        }

        int index = str.lastIndexOf(occurrence);
        if (index < 0) {
            return null;
        }
        return str.substring(index + occurrence.length());
    }

    // Example:
    //	html/x/y/something
    // substringBeforeLastOccurrenceOf(str, "/") will give "html/x/y".
    public static String substringBeforeLastOccurrenceOf(String str, String occurrence) {
        if (occurrence == null || str == null || occurrence.length() == 0 || str.length() == 0) {
            return null;
        }

        int index = str.lastIndexOf(occurrence);
        if (index < 0) {
            return null;
        }
        return str.substring(0, index);
    }

    public static String trim(String str) {
        if (str == null) {
            return null;
        }
        return str.trim();
    }
}
