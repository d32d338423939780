package com.ixbevo.ereader.util;

import com.google.gson.JsonObject;
import com.ixbevo.util.GsonUtil;

import java.util.Map;

/**
 * Builds the Gson request bodies that the book-list API is posted with.
 */
public class JsonUtils {

    /**
     * Each map entry becomes one member, e.g. {refdevice=android} gives {"refdevice":"android"}.
     */
    public static JsonObject mapToJson(Map<String, ?> map) {
        // A null map becomes JsonNull, and getAsJsonObject then throws IllegalStateException.
        return GsonUtil.getGson().toJsonTree(map).getAsJsonObject();
    }
}
