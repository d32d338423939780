/*
 * Resolves strings from a nested map by key path and expands each ${key} placeholder with the
 * resolved value of that key, recursively. The public getString starts the private recursive
 * getString with an empty set of keys under expansion and an Error holder; when a key reappears,
 * the recursion fills the holder's keyStack and the caller reverses and logs it. Results computed
 * without override values are stored in cachedValues and reused. getBaseObject, getList and getMap
 * read baseValues directly, with no substitution or cache.
 */
package com.ixbevo.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubstitutionMap {

    Map<String, Object> baseValues;
    String separator = "/";
    /**
     * Filled only by lookups made without override values, and nothing in this class removes
     * entries, so later changes to baseValues are not seen for keys already resolved.
     */
    Map<String, String> cachedValues;

    private SubstitutionMap() {
    }

    public Object getBaseObject(String keyPath) {
        return MapUtil.getObject(baseValues, keyPath, separator);
    }

    public List<Object> getList(String keyPath) {
        Object obj = MapUtil.getObject(baseValues, keyPath, separator);
        if (obj instanceof List<?>) {
            return (List<Object>) obj;
        }
        return null;
    }

    public Map<String, Object> getMap(String keyPath) {
        Object obj = MapUtil.getObject(baseValues, keyPath, separator);
        if (obj instanceof Map<?, ?>) {
            return (Map<String, Object>) obj;
        }
        return null;
    }

    public String getString(String keyPath) {
        return getString(keyPath, null);
    }

    public String getString(String keyPath, Map<String, Object> overrideValues) {
        HashSet<String> occurredKeys = new HashSet<String>();
        Error error = new Error();
        String str = this.getString(keyPath, overrideValues, occurredKeys, error);
        // A non-null keyStack means a cycle was hit and null is returned. With x = "${a}", a =
        // "${b}" and b = "${a}", the stack is built as a, b, a, x and is logged reversed as
        // x/a/b/a.
        if (error.keyStack != null) {
            Collections.reverse(error.keyStack);
            Log.i("UTIL", "!!! Substitution failed: recursive definition detected while evaluating " + TextUtils.join(separator, error.keyStack));
        }
        return str;
    }

    private String getString(String keyPath, Map<String, Object> overrideValues, Set<String> occurredKeys, Error error) {
        if (TextUtils.isEmpty(keyPath)) {
            return null;
        }

        // check the cache first to avoid recalculations
        // but if additional values are provided, no cache is checked
        if (overrideValues == null && cachedValues != null) {
            String str = this.cachedValues.get(keyPath);
            if (str != null) {
                return str;
            }
        }

        // Overrides win key by key, nested placeholders included, because the same overrideValues
        // is passed down each recursion.
        String format = MapUtil.getString(overrideValues, keyPath, separator);
        if (format == null) {
            format = MapUtil.getString(baseValues, keyPath, separator);
        }

        if (format == null) {
            return format;
        }

        // A value with no placeholder returns before the cycle check and is never cached.
        if (format.indexOf("${") < 0) {
            return format;
        }

        // Only keys whose values hold placeholders enter occurredKeys, so a repeat here means the
        // expansion loops back on itself.
        if (occurredKeys.contains(keyPath)) {
            // recursive definition detected
            if (error != null) {
                error.keyStack = new ArrayList<String>();
                error.keyStack.add(keyPath);
            }
            return null;
        }

        occurredKeys.add(keyPath);

        boolean succeed = true;

        StringBuilder result = new StringBuilder();
        Pattern p = Pattern.compile("\\$\\{([^\\}]+)\\}");
        Matcher m = p.matcher(format);

        int lastEnd = 0;
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            String prevString = format.substring(lastEnd, start);
            result.append(prevString);
            String key = m.group(1);

            // A fresh holder per placeholder separates a cycle from a key that has no value; the
            // latter returns null with keyStack unset, and the placeholder is simply dropped from
            // the output.
            Error nestedError = new Error();

            String value = this.getString(key, overrideValues, occurredKeys, nestedError);
            if (nestedError.keyStack != null) {
                // there's problem getting the substring
                // terminate the whole thing
                nestedError.keyStack.add(keyPath);
                // Each level appends its own key after the inner ones, so the stack runs innermost
                // first until the public getString reverses it.
                if (error != null) {
                    error.keyStack = nestedError.keyStack;
                }
                succeed = false;
                break;
            }
            if (value != null) {
                result.append(value);
            }
            lastEnd = end;
        }

        if (!succeed) {
            return null;
        }

        // Removing the key once its placeholders are done lets the same key appear twice side by
        // side, as in "${b}-${b}", without counting as a cycle.
        occurredKeys.remove(keyPath);

        if (lastEnd < format.length()) {
            String lastString = format.substring(lastEnd);
            result.append(lastString);
        }

        String str = result.toString();

        // no overrides => in no custom context => cache the result
        if (overrideValues == null) {
            if (this.cachedValues == null) {
                this.cachedValues = new HashMap<String, String>();
            }
            this.cachedValues.put(keyPath, str);
        }

        return str;
    }

    public static SubstitutionMap substitutionMapWithBaseValues(Map<String, Object> baseValues) {
        return substitutionMapWithBaseValues(baseValues, "/");
    }

    public static SubstitutionMap substitutionMapWithBaseValues(Map<String, Object> baseValues, String separator) {
        // The separator is used in every MapUtil lookup and also joins keys in the cycle log.
        if (baseValues == null) {
            return null;
        }
        SubstitutionMap map = new SubstitutionMap();
        map.baseValues = baseValues;
        map.separator = separator;
        return map;
    }

    private static class Error {
        ArrayList<String> keyStack;
    }

}
