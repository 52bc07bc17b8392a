/*
 * Stand-in for the edu.cornell.gdiac course library, which no registry serves,
 * written from this project's calls alone.
 */
package edu.cornell.gdiac.assets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.JsonValue;

/** Reads values of libGDX types from JSON. */
public class ParserUtils {

    /**
     * Reads a colour given as an array of 3 or 4 floats in [0, 1], or as a hex string such as
     * "ff0000" or "#ff0000ff"; the given colour where the value is absent.
     */
    public static Color parseColor(JsonValue json, Color defaultColor) {
        if (json == null) {
            return defaultColor;
        }
        if (json.isString()) {
            return Color.valueOf(json.asString());
        }
        float[] rgba = json.asFloatArray();
        return new Color(rgba[0], rgba[1], rgba[2], rgba.length > 3 ? rgba[3] : 1f);
    }
}
