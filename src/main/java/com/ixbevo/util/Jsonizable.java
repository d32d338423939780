package com.ixbevo.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model that writes itself to and reads itself from a JSONObject. Implementations need an
 * accessible no-argument constructor, since JSONUtil creates them by reflection.
 */
public interface Jsonizable {

    JSONObject toJson() throws JSONException;

    /**
     * Fills an instance that reflection has just created empty.
     */
    void fromJson(JSONObject json) throws JSONException;
}
