package cs3152.Team12.recolorgame.ui.loading.factories;

import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.ui.loading.UILoadContext;

/**
 * Factory interface for UI object loading.
 * Each factory creates a specific type of UIElement from a Tiled JSON object.
 */
public interface UIObjectFactory {
    /**
     * Object type key for lookup.
     * @return Unique string identifier for this object type (e.g., "label", "image", "button")
     */
    String key();

    /**
     * Creates a UIElement from a Tiled JSON object and adds it to the elements list.
     * Unnormalized values are provided in the JSON object, but normalization must be performed using the context object.
     *
     * @param context Load context for normalization, asset access, and element storage
     * @param object JSON object representation from Tiled map
     * @param index Used to build a fallback id if name is missing
     */
    void create(UILoadContext context, JsonValue object, int index);
}
