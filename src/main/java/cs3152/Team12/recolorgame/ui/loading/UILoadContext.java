package cs3152.Team12.recolorgame.ui.loading;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.JsonValue;

import edu.cornell.gdiac.assets.AssetDirectory;

import java.util.List;
import java.util.Map;

/**
 * Shared state handed to every factory. The map's pixel size is the divisor for all normalized
 * bounds.
 */
public record UILoadContext(
        AssetDirectory directory,
        float mapWidthPixels,
        float mapHeightPixels,
        List<UIElement> elements,
        Map<Integer, TextureRegion> tileTextureMap) {

    public void normalizeBounds(JsonValue object, UIElement element) {
        float objX = object.getFloat("x", 0f);
        float objY = object.getFloat("y", 0f);
        float objW = object.getFloat("width", 0f);
        float objH = object.getFloat("height", 0f);
        // In the JSON, tile bounds are taken from the top left

        element.normWidth = objW / mapWidthPixels;
        element.normHeight = objH / mapHeightPixels;
        element.normX = objX / mapWidthPixels;

        // Example: map height 720, y 100, height 50 gives bottomUpY 570 and normY ≈ 0.79.
        float bottomUpY = mapHeightPixels - objY - objH;
        element.normY = bottomUpY / mapHeightPixels;
        // This is to convert from Tiled's top-left y=0 to bottom-left y=0

    }
}
