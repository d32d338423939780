/*
 * Keeps a map of values in memory and persists it as JSON in a file. Getters and put delegate to
 * MapUtil, passing keyPathSeparator ("/" by default) with each key. load replaces the map from the
 * file, save writes the whole map, and save(delay) or saveLater schedule that save on a background
 * task. load, save, put and the value accessors are synchronized on the store. Failures go into
 * lastError instead of being thrown.
 */
package com.ixbevo.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersistentKeyValueStore {

    protected File file;
    protected String keyPathSeparator = "/";
    /**
     * Reset at the start of each load and save, so it only reflects the latest call.
     */
    protected Exception lastError;
    protected int saveNumber;
    protected Map<String, Object> values;
    /**
     * Runs the synchronized save() when posted in the background by save(delay).
     */
    final DelayedRunnable saveTask = new DelayedRunnable() {
        @Override
        public void main() {
            PersistentKeyValueStore.this.save();
        }
    };

    public PersistentKeyValueStore() {
    }

    public PersistentKeyValueStore(File file, Map<String, Object> values) {
        this.file = file;
        this.values = values;
    }

    public boolean getBoolean(String key, boolean valueIfKeyNotFound) {
        return MapUtil.getBoolean(values, key, valueIfKeyNotFound, keyPathSeparator);
    }

    public int getInt(String key, int valueIfKeyNotFound) {
        return MapUtil.getInt(values, key, valueIfKeyNotFound, keyPathSeparator);
    }

    public List<Object> getList(String key) {
        return MapUtil.getList(values, key, keyPathSeparator);
    }

    public long getLong(String key, long valueIfKeyNotFound) {
        return MapUtil.getLong(values, key, valueIfKeyNotFound, keyPathSeparator);
    }

    public Map<String, Object> getMap(String key) {
        return MapUtil.getMap(values, key, keyPathSeparator);
    }

    public Object getObject(String key) {
        return MapUtil.getObject(values, key, keyPathSeparator);
    }

    public String getSerializedJson() {
        return GsonUtil.toString(values);
    }

    public String getString(String key, String valueIfKeyNotFound) {
        return MapUtil.getString(values, key, valueIfKeyNotFound, keyPathSeparator);
    }

    public synchronized Map<String, Object> getValues() {
        // Creates an empty map on demand so put always has a target; the plain getters read values
        // directly and may see null before any put or load.
        if (values == null) values = new HashMap<>();
        return values;
    }

    public synchronized boolean load() {
        lastError = null;

        // A missing file returns false with lastError left null, which tells it apart from a read
        // failure.
        if (file == null || !file.isFile()) {
            return false;
        } else {
            try {
                // Replaces the whole map, discarding anything put before loading.
                values = GsonUtil.toMap(file);
                return true;
            } catch (IOException e) {
                lastError = e;
                return false;
            }
        }

    }

    /**
     * Synchronized with save, so a delayed save running in the background never serializes the
     * map while it is being changed.
     */
    public synchronized void put(String key, Object value) {
        MapUtil.putObject(getValues(), key, value, true, keyPathSeparator);
    }

    public synchronized boolean save() {

        lastError = null;
        // Without a file nothing is written and false is returned.
        if (file == null) return false;

        try {
            // Serialization happens inside the lock, so a concurrent put waits until the JSON
            // string is complete.
            String serializedJson = getSerializedJson();
            IoUtil.write(file, serializedJson, true);
            return true;
        } catch (Exception e) {
            lastError = e;
            return false;
        }
    }

    public void save(long delay) {
        saveTask.postInBackgroundDelayed(delay);
    }

    public void saveLater() {
        // A 1 ms delay runs the save almost at once, but on the background task rather than the
        // caller's thread.
        save(1);
    }

    public synchronized void setValues(Map<String, Object> values) {
        // Stores the given map itself; later changes through either reference affect the store.
        this.values = values;
    }

}
