/*
 * Converts between JSON text and plain Java values through one shared Gson instance. Its Object
 * deserializer produces HashMap for objects, Object[] for arrays, and Integer, Long, Double,
 * Boolean or String for scalars. The toMap and toObject overloads accept bytes, strings, files,
 * streams or readers and all go through getGson. The toMap overloads return null when the input is
 * missing or the top level is not a JSON object. Other helpers read one scalar from a JsonElement
 * with a fallback, and a pair of JsonReader helpers lets a caller stream to one key of an object
 * and then close that object.
 */
package com.ixbevo.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class GsonUtil {

    /**
     * Enters the object at the reader's current position and skips name/value pairs until a name
     * equals key. On true, the reader sits just before that key's value, so the caller reads the
     * value next and then calls skipRestOfObjectAndEndObject. On a miss, every name has been
     * consumed but the object is left open. Only IOException is turned into false.
     */
    public static boolean beginObjectAndSkipTo(JsonReader jsonReader, String key) {
        if (jsonReader == null)
            return false;

        try {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if (name.equals(key)) {
                    return true;
                }
                else {
                    jsonReader.skipValue();
                }
            }
        }
        catch (IOException e) {
            return false;
        }

        return false;   // key not found
    }

    /**
     * Reads the element as text through getString, so an object, array or JSON null reaches
     * DateUtil.parseIso8601 as null.
     */
    public static Date getDate(JsonElement jsonElement, TimeZone tz) {
        String value = getString(jsonElement);
        return DateUtil.parseIso8601(value, tz);
    }

    /**
     * A missing, non-primitive or unconvertible element gives defaultValue. A numeric string such
     * as "2.5" converts to 2.5, while "abc" throws inside getAsDouble and falls back.
     */
    public static double getDouble(JsonElement jsonElement, double defaultValue) {
        if (jsonElement == null)
            return defaultValue;

        if (jsonElement.isJsonPrimitive() == false)
            return defaultValue;

        try {
            return jsonElement.getAsDouble();
        }
        catch (Exception e) {
            return defaultValue;
        }
    }

    private static Gson gson;

    public static Gson getGson() {
        // Checks once without the lock and again inside it, so only the first caller builds the
        // instance and later calls skip synchronization.
        if (gson == null) {
            synchronized (GsonUtil.class) {
                if (gson == null) {
                    GsonBuilder builder = new GsonBuilder();

                    // Registering for Object.class sends every fromJson(…, Object.class) call in
                    // this class through NaturalDeserializer.
                    builder.registerTypeAdapter(Object.class, new NaturalDeserializer());

                    gson = builder.create();
                }
            }
        }

        return gson;
    }

    /**
     * Uses the same fallbacks as getDouble; a string primitive such as "abc" cannot be read as an
     * int and yields defaultValue.
     */
    public static int getInt(JsonElement jsonElement, int defaultValue) {
        if (jsonElement == null)
            return defaultValue;

        if (jsonElement.isJsonPrimitive() == false)
            return defaultValue;

        try {
            return jsonElement.getAsInt();
        }
        catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Numbers and booleans come back as their text, so 5 gives "5" and true gives "true". Objects,
     * arrays, JSON null and a null reference give null.
     */
    public static String getString(JsonElement jsonElement) {
        if (jsonElement == null)
            return null;

        if (jsonElement.isJsonPrimitive() == false)
            return null;

        return jsonElement.getAsString();
    }

    /**
     * Consumes each remaining name and value of the current object, then its closing brace. Meant
     * to follow beginObjectAndSkipTo once the caller has read the wanted value.
     */
    public static boolean skipRestOfObjectAndEndObject(JsonReader jsonReader) {
        if (jsonReader == null)
            return false;

        try {
            while (jsonReader.hasNext()) {
                jsonReader.nextName();
                jsonReader.skipValue();
            }

            jsonReader.endObject();

            return true;
        }
        catch (IOException e) {
            return false;
        }

    }

    /**
     * Decodes the bytes as UTF-8 and parses them through toMap(String); an encoding error goes to
     * Log.e and yields null.
     */
    public static Map<String, Object> toMap(byte[] bytes) {
        try {
            String json = new String(bytes, "UTF-8");
            return toMap(json);
        } catch (UnsupportedEncodingException e) {
            Log.e("DSCC", "Error decoding string", e);
            return null;
        }
    }

    // return value is null means there is an error
    @SuppressWarnings({"unchecked"})
    public static Map<String, Object> toMap(File file) throws IOException {
        if (file == null)
            return null;

        if (file.isFile() == false)
            return null;

        Reader reader = null;

        try {
            // FileReader uses the platform default charset. IOException and Gson parse errors
            // propagate to the caller; toMapOrNull catches them.
            reader = new FileReader(file);

            Object obj = toObject(reader);

            // A top-level array deserializes to Object[] and a scalar to its boxed value, so both
            // fall through to null.
            if (obj instanceof Map) {
                return (Map<String, Object>)obj;
            }
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                }
            }
        }

        return null;
    }

    /**
     * Unlike the File overload, every exception here is printed and turned into null. Closing the
     * reader also closes the given stream.
     */
    public static Map<String, Object> toMap(final InputStream inputStream) {
        if (inputStream == null)
            return null;

        Reader reader = null;

        try {
            reader = new InputStreamReader(inputStream);

            Object obj = toObject(reader);

            if (obj instanceof Map) {
                return (Map<String, Object>)obj;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                }
            }
        }

        return null;
    }

    @SuppressWarnings({"unchecked"})
    public static Map<String, Object> toMap(String json) {
        // An empty string makes toObject return null, which fails the instanceof check.
        Object obj = toObject(json);
        if (obj instanceof Map) {
            return (Map<String, Object>)obj;
        }

        return null;
    }

    /**
     * Wraps toMap(File) so that I/O and parse failures print a stack trace and return null instead
     * of throwing.
     */
    public static Map<String, Object> toMapOrNull(File file) {
        try {
            return toMap(file);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Object toObject(final Reader reader) {
        if (reader == null)
            return null;

        Gson gson = getGson();

        return gson.fromJson(reader, Object.class);
    }

    public static Object toObject(String json) {
        if (json == null)
            return null;

        if (json.length() == 0)
            return null;

        Gson gson = getGson();

        return gson.fromJson(json, Object.class);
    }

    public static String toString(final List<?> list) {
        if (list == null)
            return null;

        Gson gson = getGson();

        return gson.toJson(list);
    }

    public static String toString(final Map<?, ?> map) {
        if (map == null)
            return null;

        Gson gson = getGson();

        return gson.toJson(map);
    }

    /**
     * Deserializes numbers into a BigDecimal and then coerces
     * them into their natural type, be it Double, Integer, Long, etc.
     */
    private static class NaturalDeserializer implements JsonDeserializer<Object> {

        /**
         * Dispatches on the element kind. Nested values go through context with Object.class,
         * which calls back into this class, so deep JSON becomes nested maps and arrays.
         */
        public Object deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
            if (element.isJsonNull())
                return null;
            else if (element.isJsonPrimitive())
                return handlePrimitive(element.getAsJsonPrimitive());
            else if (element.isJsonArray())
                return handleArray(element.getAsJsonArray(), context);
            else
                return handleObject(element.getAsJsonObject(), context);
        }

        /**
         * Returns a fixed-size Object[] in element order, not a List, so callers must cast to
         * Object[].
         */
        private Object handleArray(JsonArray array, JsonDeserializationContext context) {
            Object[] arrayContent = new Object[array.size()];

            for (int i = 0; i < arrayContent.length; ++i)
                arrayContent[i] = context.deserialize(array.get(i), Object.class);

            return arrayContent;
        }

        private Object handleObject(JsonObject object, JsonDeserializationContext context) {
            // HashMap keeps no key order, so iteration order can differ from the JSON text.
            Map<String, Object> map = new HashMap<String, Object>();

            for (Map.Entry<String, JsonElement> entry : object.entrySet())
                map.put(entry.getKey(), context.deserialize(entry.getValue(), Object.class));

            return map;
        }

        private Object handlePrimitive(JsonPrimitive primitive) {
            if (primitive.isBoolean())
                return primitive.getAsBoolean();
            else if (primitive.isString())
                return primitive.getAsString();
            else {
                // Have to parse as a BigDecimal, since Gson, before deserialization,
                // doesn't know whether the number is a double, long, etc.
                BigDecimal bigDec = primitive.getAsBigDecimal();

                // Find out if it is an int type
                try {
                    // Throws for any fractional part, so 2.5 becomes a Double, while 1.0 continues
                    // on as an integer. 42 becomes Integer 42. 3000000000 fails intValueExact and
                    // becomes a Long. 1e30 fails both and becomes Double 1.0E30.
                    bigDec.toBigIntegerExact();
                    try { return bigDec.intValueExact(); } catch (ArithmeticException ignored) {}
                    // Integers beyond the long range throw here and fall through to double.
                    return bigDec.longValueExact();
                } catch (ArithmeticException ignored) {}

                // Just return it as a double
                return bigDec.doubleValue();
            }
        }
    }
}
