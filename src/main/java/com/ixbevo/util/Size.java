/*
 * Holds a mutable width and height pair as floats. A Size can be parsed from text such as
 * "320x480", scaled by a factor, or converted from density-independent units with a Context's
 * display density.
 */
package com.ixbevo.util;

import android.content.Context;

// ====================================================================================================
public class Size {
    // ----------------------------------------
    // static methods

    // --------------------------------------------------------------------------------------------
    public static Size createFromString(final String str) {
        // Splits at the first 'x', for example "320x480" gives width 320 and height 480. Text
        // without an 'x' returns null, and a part that does not parse falls back to 0.
        final int separatorIndex = str.indexOf('x');
        if (separatorIndex < 0) {
            return null;
        }
        String w = str.substring(0, separatorIndex);
        String h = str.substring(separatorIndex + 1);
        float width = TypeUtil.toFloat(w, 0);
        float height = TypeUtil.toFloat(h, 0);
        return new Size(width, height);
    }

    // ----------------------------------------
    // member variables
    public float width;
    public float height;

    // ----------------------------------------
    // member methods
    public Size(float w, float h) {
        this.width = w;
        this.height = h;
    }

    // --------------------------------------------------------------------------------------------
    /** make a scaled version */
    public Size(float ofWidth, float ofHeight, float scale) {
        this.width = ofWidth * scale;
        this.height = ofHeight * scale;
    }

    // --------------------------------------------------------------------------------------------
    public Size(float w, float h, Context context) {
        // A null context leaves the values unscaled. Otherwise, for example, 100x50 at density 2.0
        // becomes 200x100.
        float scale;
        if (context == null) {
            scale = 1;
        } else {
            scale = context.getResources().getDisplayMetrics().density;
        }

        this.width = w * scale;
        this.height = h * scale;
    }

    // --------------------------------------------------------------------------------------------
    public void scale(float ratio) {
        // Changes this instance in place rather than returning a new Size.
        width *= ratio;
        height *= ratio;
    }

    // --------------------------------------------------------------------------------------------

}
