package com.ixbevo.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers that read and write nested Map and List trees by key paths such as "a/b/topic[0][1]".
 */
public class MapUtil {


    private static final String TAG = "HKEJ";


    /**
     * Gets a boolean with a key path, where keys are separated by a string separator
     *
     * @param root The root map
     * @param keyPath The key path
     * @param defaultValue The default return value if not found, or if value is invalid
     * @param separator The separator for splitting the key path
     * @return The boolean object
     */
    public static boolean getBoolean(Map<String, Object> root, String keyPath, boolean defaultValue, String separator) {
        Object value = getObject(root, keyPath, separator);
        return TypeUtil.toBoolean(value, defaultValue);
    }


    /**
     * Gets a Date with a key path, where keys are separated by a string separator
     *
     * @param root The root map
     * @param keyPath The key path
     * @param format The date format
     * @param separator The separator for splitting the key path
     * @return The Date object
     */
    public static Date getDate(Map<String, Object> root, SimpleDateFormat format, String keyPath, String separator) {
        String value = getString(root, keyPath, separator);
        return TypeUtil.toDate(value, format);
    }


    /**
     * Gets a Date with a key path, where keys are separated by a string separator
     *
     * @param root The root map
     * @param keyPath The key path
     * @param timeZone The expected time zone
     * @param separator The separator for splitting the key path
     * @return The Date object
     */
    public static Date getDate(Map<String, Object> root, TimeZone timeZone, String keyPath, String separator) {
        String value = getString(root, keyPath, separator);
        return DateUtil.parseIso8601(value, timeZone);
    }


    /**
     * Gets a double with a key path, where keys are separated by a string separator
     *
     * @param root The root map
     * @param keyPath The key path
     * @param defaultValue The default return value if not found, or if value is invalid
     * @param separator The separator for splitting the key path
     * @return The double object
     */
    public static double getDouble(Map<String, Object> root, String keyPath, double defaultValue, String separator) {
        Object value = getObject(root, keyPath, separator);
        return TypeUtil.toDouble(value, defaultValue);
    }


    /**
     * Gets an integer for a key
     *
     * @param map The map
     * @param key The key
     * @param defaultValue The default return value if not found, or if value is invalid
     * @return The integer
     */
    public static <Key> int getInt(Map<Key, ? extends Object> map, Key key, int defaultValue) {
        if (map == null) return defaultValue;

        Object value = map.get(key);
        if (value == null) return defaultValue;

        if (value instanceof Number) return ((Number) value).intValue();

        return TypeUtil.toInt(value.toString(), defaultValue);
    }


    /**
     * Gets an integer with a key path, where keys are separated by a string separator
     *
     * @param root The root map
     * @param keyPath The key path
     * @param defaultValue The default return value if not found, or if value is invalid
     * @param separator The separator for splitting the key path
     * @return The integer
     */
    public static int getInt(Map<String, Object> root, String keyPath, int defaultValue, String separator) {
        Object value = getObject(root, keyPath, separator);
        return TypeUtil.toInt(value, defaultValue);
    }


    /**
     * Gets a list with a key path, where keys are separated by a string separator
     *
     * @param root The root map
     * @param keyPath The key path
     * @param separator The separator for splitting the key path
     * @return The list
     */
    public static List<Object> getList(Map<String, Object> root, String keyPath, String separator) {
        Object value = getObject(root, keyPath, separator);
        if (!(value instanceof List)) return null;

        return (List<Object>) value;
    }


    /**
     * Gets an element from a list in a map
     *
     * @param root The root map
     * @param keyPath The key of the list, plus array element indexes.  e.g. 'topic[0][1]'
     * @return The list element
     */
    public static Object getListElement(Map<String, Object> root, String keyPath) {
        // Resolves 'topic[0][1]' by looking up "topic" and then indexing nested lists in order; a
        // key without '[' is a plain lookup.
        if (root == null || TextUtils.isEmpty(keyPath)) return null;

        int sqb = keyPath.indexOf("[");
        if (sqb < 0) return root.get(keyPath);

        String listKey = keyPath.substring(0, sqb);
        List<Object> list = getList(root, listKey, null);
        if (list == null) return null;

        Object value = list;
        // Only bracket pairs with digits match, so '[x]' or '[-1]' is ignored rather than failing
        // the lookup.
        Pattern pattern = Pattern.compile("\\[(\\d+)\\]");
        Matcher matcher = pattern.matcher(keyPath);
        while (matcher.find()) {
            String indexString = keyPath.substring(matcher.start() + 1, matcher.end() - 1);
            int index = TypeUtil.toInt(indexString, -1);
            if (!(value instanceof List)) {
                return null;
            }

            list = (List<Object>) value;
            // An out-of-range index or a null element ends the walk with null.
            if (index < 0 || index >= list.size()) value = null;
            else value = list.get(index);
            if (value == null) return null;
        }

        return value;
    }


    /**
     * Gets a long with a key path, where keys are separated by a string separator
     *
     * @param root The root map
     * @param keyPath The key path
     * @param defaultValue The default return value if not found, or if value is invalid
     * @param separator The separator for splitting the key path
     * @return The long object
     */
    public static long getLong(Map<String, Object> root, String keyPath, long defaultValue, String separator) {
        Object value = getObject(root, keyPath, separator);
        return TypeUtil.toLong(value, defaultValue);
    }


    /**
     * Gets a map with a key path, where keys are separated by a string separator
     *
     * @param root The root map
     * @param keyPath The key path
     * @param separator The separator for splitting the key path
     * @return The map
     */
    public static Map<String, Object> getMap(Map<String, Object> root, String keyPath, String separator) {
        Object value = getObject(root, keyPath, separator);
        if (!(value instanceof Map)) return null;

        return (Map<String, Object>) value;
    }


    /**
     * Gets the object at a key path in a map, where keys are separated by a string separator
     *
     * @param root The root map
     * @param keyPath The key path
     * @param separator The separator for splitting the key path
     * @return The object at the key path, or null if not found
     */
    public static Object getObject(Map<String, Object> root, String keyPath, String separator) {
        if (root == null || TextUtils.isEmpty(keyPath)) return null;

        // Null or empty separator means the whole keyPath is one literal key, with no list
        // indexing.
        if (TextUtils.isEmpty(separator)) return root.get(keyPath);

        // A path equal to the separator, for example "/", returns the root itself.
        if (TextUtils.equals(keyPath, separator)) return root;

        // A single segment still goes through list indexing, so "items[2]" works without a
        // separator.
        if (keyPath.indexOf(separator) < 0) return getListElement(root, keyPath);

        String[] keys = StringUtil.splitBySeparator(keyPath, separator);

        return getObject(root, keys);
    }


    /**
     * Gets a value from a map with a key path
     *
     * @param root The root map
     * @param key The key path array
     * @return The object at the key path, or null if not found
     */
    public static Object getObject(Map<String, Object> root, String[] key) {
        // Each segment may carry list indexes; every segment but the last must resolve to a map.
        if (root == null || key == null) return null;

        Object value = root;
        for (int i = 0; i < key.length; i++) {
            String k = key[i];

            //-- every segment except for the last needs to be a map
            if (!(value instanceof Map)) {
                if (value != null) {
                    Class c = value.getClass();
                    Log.w(TAG, "Error accessing " + k + ": expecting a map, encountered a " + c + ": " + value);
                }
                return null;
            }

            Map<String, Object> parent = (Map<String, Object>) value;
            value = getListElement(parent, k);
        }
        return value;
    }


    /**
     * Gets a string with a key path, where keys are separated by a string separator
     *
     * @param root The root map
     * @param keyPath The key path
     * @param separator The separator for splitting the key path
     * @return The string
     */
    public static String getString(Map<String, Object> root, String keyPath, String separator) {
        return getString(root, keyPath, null, separator);
    }


    /**
     * Gets a string with a key path, where keys are separated by a string separator
     *
     * @param root The root map
     * @param keyPath The key path
     * @param defaultValue The default return value
     * @param separator The separator for splitting the key path
     * @return The string
     */
    public static String getString(Map<String, Object> root, String keyPath, String defaultValue, String separator) {
        Object value = getObject(root, keyPath, separator);

        //-- if the value is not found, return the default value
        if (value == null) return defaultValue;

        //-- if the value is a string object, simply return it
        if (value instanceof String) return (String) value;

        //-- otherwise, return the string representation of this object
        return value.toString();
    }


    /**
     * Merges values from one map into another, optionally overriding existing values.  This is
     * not a deep merge - for multi-dimensional maps, the map object will be overwritten instead
     * of merged in further layers
     *
     * @param destMap The destination map to be merged into
     * @param sourceMap The source map to be merged from
     * @param overrideExistingValues If false, values only get merged in if they don't exist in
     *                               the destination
     */
    public static void mergeMaps(Map<String, Object> destMap, Map<String, Object> sourceMap, boolean overrideExistingValues) {
        if (destMap == null || sourceMap == null) return;

        Set<Map.Entry<String, Object>> entries = sourceMap.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (!overrideExistingValues && destMap.containsKey(key)) continue;

            destMap.put(key, value);
        }
    }


    /**
     * Puts an object in a map, or remove it from the map
     * This simple put operation can only put / remove objects based on a single key without path separation
     * For more complex put operations, or with path separation, please use the other putObject implementation
     *
     * @param root The root map
     * @param key The key to store the object
     * @param value The value object - pass in null and set removeIfNull to true to remove it from the map
     * @param removeIfNull Remove the key from the map if the value object is null
     */
    private static void putObject(Map<String, Object> root, String key, Object value, boolean removeIfNull) {
        if (root == null) return;

        if (TextUtils.isEmpty(key)) return;

        int sqb = key.indexOf("[");
        if (sqb < 0) {
            if (value == null && removeIfNull) root.remove(key);
            else root.put(key, value);
            return;
        }

        String listKey = key.substring(0, sqb);
        List<Object> list = getList(root, listKey, null);
        // Lists are never created here; if the named list is absent nothing is written.
        if (list == null) return;

        boolean success = false;
        Object o = list;
        int index = 0;
        List<Object> targetList = null;
        Pattern pattern = Pattern.compile("\\[(\\d+)\\]");
        Matcher matcher = pattern.matcher(key);
        while (true) {
            //-- the whole path was walked without error
            if (!matcher.find()) {
                success = true;
                break;
            }

            if (!(o instanceof List)) {
                Log.e(TAG, "!!! Failed to set object at path (object not a list): " + key);
                break;
            }

            String indexString = key.substring(matcher.start() + 1, matcher.end() - 1);
            index = TypeUtil.toInt(indexString, -1);
            targetList = (List<Object>) o;
            if (index < 0 || index >= targetList.size()) o = null;
            else o = targetList.get(index);
            // Only the last index may point at a missing element, e.g. one past the end to append
            // below; a missing element before it ends the walk.
            if (o == null) {
                success = !matcher.find();
                if (!success) Log.e(TAG, "!!! Failed to set object at path (index out of bounds): " + key);
                break;
            }
        }

        // After the walk, index and targetList refer to the last bracket pair.
        if (!success || targetList == null) return;

        if (index >= 0 && index < targetList.size()) {  //-- replace
            if (value == null && removeIfNull) targetList.remove(index);
            else targetList.set(index, value);

        } else if (index == targetList.size()) {  //-- append
            if (value == null && removeIfNull) {
                //-- skip this one
            } else {
                targetList.add(value);
            }

        } else {
            // Removing a non-existent element is silently ignored; only a failed set is logged.
            if (value != null || !removeIfNull) {
                Log.e(TAG, "!!! Failed to set object at path (index out of bounds): " + key);
            }
        }
    }


    /**
     * Sets an object in a map, optionally with path separation
     *
     * @param root The root map to put value into
     * @param keyPath The key to store the value, can be path separated by separator string
     * @param value The value object
     * @param createMaps Create parent map objects if any on the key path don't exist - only
     *                   effective when the key path is split by the separator
     * @param separator The separator for splitting the key path
     */
    public static void putObject(Map<String, Object> root, String keyPath, Object value, boolean createMaps, String separator) {
        // Here null values are stored, never removed; removeKeys is the path that removes.
        if (root == null || keyPath == null) return;

        if (separator == null) {
            putObject(root, keyPath, value, false);
            return;
        }

        if (keyPath.indexOf(separator) < 0) {
            putObject(root, keyPath, value, false);
            return;
        }

        String[] key = StringUtil.splitBySeparator(keyPath, separator);
        putObject(root, key, value, createMaps, false);
    }


    /**
     * Puts an object in a map.  This is a complex put operation.
     * This can create intermediate maps on the path
     *
     * @param root The root map
     * @param key The key to store the object
     * @param value The value object - pass in null and set removeIfNull to true to remove the
     *              object from the map
     * @param createMaps Enable to create parent map objects if any on the key path don't exist
     * @param removeIfNull Remove the terminal key from the map if value is null
     */
    private static void putObject(Map<String, Object> root, String[] key, Object value, boolean createMaps, boolean removeIfNull) {
        // Walks the path; createMaps adds HashMaps only where a segment is absent. An existing
        // non-map value aborts the whole put.
        if (root == null || key == null || key.length == 0) return;

        Map<String, Object> parent = root;
        for (int i = 0; i < key.length; i++) {
            String k = key[i];
            if (i == key.length - 1) {
                putObject(parent, k, value, removeIfNull);

            } else {
                //-- every segment except for the last needs to be a map to continue
                Object p = getListElement(parent, k);

                Map<String, Object> map = null;
                if (p instanceof Map) map = (Map<String, Object>) p;

                if (p == null) {
                    if (createMaps) {
                        map = new HashMap<>();
                        putObject(parent, k, map, false);

                    } else {
                        // Without createMaps a missing parent leaves the map unchanged.
                        return;
                    }

                } else {
                    if (map == null) {
                        Log.e(TAG, "!!! Failed to set object at path: " + TextUtils.join("/", key));
                        return;
                    }
                }
                parent = map;
            }
        }
    }


    /**
     * Removes keys specified by key paths from all maps given in the list
     *
     * @param maps The list of maps to remove keys from
     * @param separator The separator for splitting the key path
     * @param keyPaths The list of key paths to be removed
     */
    public static void removeKeys(List<?> maps, String separator, String... keyPaths) {
        if (maps == null || keyPaths == null) return;

        for (Object o : maps) {
            if (!(o instanceof Map)) continue;

            Map<String, Object> map = (Map<String, Object>) o;
            removeKeys(map, separator, keyPaths);
        }
    }


    /**
     * Removes keys specified by key paths from a map
     *
     * @param map The map to remove keys from
     * @param separator The separator for splitting the key path, can be null for no key path
     * @param keyPaths The list of key paths to be removed
     */
    public static void removeKeys(Map<String, Object> map, String separator, String... keyPaths) {
        // Null separator treats each entry as one key; list indexes in it still remove the list
        // element.
        if (map == null || keyPaths == null) return;

        if (separator == null) {
            for (String key : keyPaths) {
                putObject(map, key, null, true);
            }

        } else {
            for (String keyPath : keyPaths) {
                if (keyPath.indexOf(separator) < 0) {
                    putObject(map, keyPath, null, true);
                } else {
                    String[] key = StringUtil.splitBySeparator(keyPath, separator);
                    putObject(map, key, null, false, true);
                }
            }
        }
    }


    /**
     * Constructs a map from a list of key / value pairs
     *
     * @param keyAndValue The list of alternating keys and values to be put in the newly constructed map
     * @return The map
     */
    public static Map<String, Object> toMap(Object... keyAndValue) {
        // Pairs are taken in order; a trailing key without a value is dropped and keys are turned
        // into strings, so null becomes "null". A repeated key keeps the last value.
        Map<String, Object> map = new HashMap<>();

        if (keyAndValue == null) return map;

        String key = null;
        int index = 0;
        for (Object o : keyAndValue) {
            boolean keyField = (index % 2 == 0);
            if (keyField) {
                key = String.valueOf(o);
            } else {
                map.put(key, o);
            }
            index++;
        }

        return map;
    }

}
