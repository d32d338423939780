package com.ixbevo.ereader.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Builds the Gson request bodies that the book-list API is posted with.
 */
public class JsonUtils {

    /**
     * Each map entry becomes one member, e.g. {refdevice=android} gives {"refdevice":"android"}.
     */
    public static JsonObject mapToJson(Map<String, ?> map) {
        return new Gson().toJsonTree(map).getAsJsonObject();
    }
}
