/*
 * Static helpers for reading Tiled JSON during level loading. They look up custom properties on
 * objects, layers and the map, and parse colours and numbers leniently with fallbacks. They also
 * convert object pixel coordinates into world units with y flipped, and turn plain Java maps,
 * collections, arrays and scalars into libGDX JsonValue trees. The class holds no state, and each
 * method works only on its arguments.
 */
package cs3152.Team12.recolorgame.world.loading;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.base.PaintColor;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * JSON/TMJ parsing helpers used by level loading.
 */
public final class TiledJsonUtils {

    private TiledJsonUtils() {
    }

    /**
     * Treats null and whitespace-only strings alike and returns the first remaining value, or null
     * if none remains. This lets callers list candidate sources in priority order.
     */
    public static String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return null;
    }

    public static String readObjectProperty(JsonValue object, String key) {
        return readContainerProperty(object, key);
    }

    /**
     * A top-level field on the object, such as "name" or "type", wins over a custom property of
     * the same name. A blank field falls through to the properties array.
     */
    public static String readObjectFieldOrProperty(JsonValue object, String key) {
        if (object == null || key == null || key.isBlank()) {
            return null;
        }
        String direct = readStringField(object, key);
        if (direct != null && !direct.isBlank()) {
            return direct;
        }
        return readObjectProperty(object, key);
    }

    public static String readLayerProperty(JsonValue layer, String key) {
        return readContainerProperty(layer, key);
    }

    public static String readMapProperty(JsonValue levelFormat, String key) {
        return readContainerProperty(levelFormat, key);
    }

    /**
     * Tiled keeps custom properties as an array under "properties" on each object, layer and map,
     * so one lookup serves all three containers.
     */
    private static String readContainerProperty(JsonValue container, String key) {
        if (container == null || key == null || key.isBlank()) {
            return null;
        }
        return readProperty(container.get("properties"), key);
    }

    /**
     * Scans the array of {name, value} entries and returns the first whose name equals key exactly
     * (case matters). A matching entry without "value" gives null. The value is turned into a
     * string, so a numeric or boolean property comes back as its text form.
     */
    public static String readProperty(JsonValue properties, String key) {
        if (properties == null) {
            return null;
        }
        Iterator<JsonValue> iterator = properties.iterator();
        while (iterator.hasNext()) {
            JsonValue property = iterator.next();
            if (key.equals(property.getString("name", ""))) {
                JsonValue value = property.get("value");
                return value == null ? null : value.asString();
            }
        }
        return null;
    }

    /**
     * An explicit JSON null counts as absent, so it never yields a string for
     * readObjectFieldOrProperty to test.
     */
    private static String readStringField(JsonValue container, String key) {
        JsonValue field = container.get(key);
        if (field == null || field.isNull()) {
            return null;
        }
        return field.asString();
    }

    /**
     * Trims the input and ignores case, so " red " gives RED. Any other name, including an empty
     * string, gives null rather than a default colour.
     */
    public static PaintColor parsePaintColor(String value) {
        if (value == null) {
            return null;
        }
        return switch (value.trim().toUpperCase(Locale.ROOT)) {
            case "RED" -> PaintColor.RED;
            case "BLUE" -> PaintColor.BLUE;
            case "GREEN" -> PaintColor.GREEN;
            default -> null;
        };
    }

    /**
     * Integer.parseInt does not trim, so " 4" and "3.5" both return the fallback.
     */
    public static int parseIntOrDefault(String value, int fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Float.parseFloat accepts surrounding whitespace, so " 2.5" gives 2.5; anything unparseable
     * returns the fallback.
     */
    public static float parseFloatOrDefault(String value, float fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Takes y as the bottom edge of a tile object (gid != 0) and the top edge of a shape object,
     * as objectToWorldBounds does, and flips it, because Tiled pixel y grows downward and world y
     * grows upward. Example with 32-pixel map tiles, tileSize 1 and mapHeight 10: a tile object
     * at x=32, y=64, w=h=32 gives centre (1.5, 8.5), and a shape object there (1.5, 7.5).
     */
    public static Vector2 objectToWorldCenter(
            JsonValue objectNode,
            int mapHeight,
            float mapTileW,
            float mapTileH,
            float tileSizeW,
            float tileSizeH
    ) {
        float objectX = objectNode.getFloat("x", 0);
        float objectY = objectNode.getFloat("y", 0);
        // A missing width or height defaults to one map tile, so the centre still moves half a
        // tile in from x and y.
        float objectW = objectNode.getFloat("width", mapTileW);
        float objectH = objectNode.getFloat("height", mapTileH);

        boolean isTileObject = objectNode.getLong("gid", 0L) != 0L;
        float centerTopX = objectX + objectW / 2f;
        // A tile object's y is its bottom edge, so the centre is half a height above it (smaller
        // pixel y). A shape object's y is its top edge, so the centre is half a height below it.
        float centerTopY = isTileObject ? objectY - objectH / 2f : objectY + objectH / 2f;

        float worldX = (centerTopX / mapTileW) * tileSizeW;
        float worldY = (mapHeight - (centerTopY / mapTileH)) * tileSizeH;
        return new Vector2(worldX, worldY);
    }

    /**
     * Returns the world rectangle with its origin at the bottom-left corner. Example with 32-pixel
     * map tiles, tileSize 1 and mapHeight 10: a shape object at x=32, y=64, w=h=32 has bottom
     * pixel 96 and gives (1, 7, 1, 1). A tile object there gives (1, 8, 1, 1).
     */
    public static Rectangle objectToWorldBounds(
            JsonValue objectNode,
            int mapHeight,
            float mapTileW,
            float mapTileH,
            float tileSizeW,
            float tileSizeH
    ) {
        float objectX = objectNode.getFloat("x", 0);
        float objectY = objectNode.getFloat("y", 0);
        float objectW = objectNode.getFloat("width", mapTileW);
        float objectH = objectNode.getFloat("height", mapTileH);

        // Tile objects (gid != 0) are anchored at their bottom edge, shape objects at their top edge.
        boolean isTileObject = objectNode.getLong("gid", 0L) != 0L;
        float bottomPixelY = isTileObject ? objectY : (objectY + objectH);

        float worldX = (objectX / mapTileW) * tileSizeW;
        float worldY = (mapHeight - (bottomPixelY / mapTileH)) * tileSizeH;
        float worldW = (objectW / mapTileW) * tileSizeW;
        float worldH = (objectH / mapTileH) * tileSizeH;

        return new Rectangle(worldX, worldY, worldW, worldH);
    }

    public static JsonValue toJsonValue(Object data) {
        return toJsonNode(data);
    }

    /**
     * A JsonValue argument is returned as is, without being copied. Maps become JSON objects, and
     * Iterables and Java arrays, including primitive arrays read through reflection, become JSON
     * arrays, converted element by element through recursion.
     */
    private static JsonValue toJsonNode(Object data) {
        if (data == null) {
            return new JsonValue(JsonValue.ValueType.nullValue);
        }
        if (data instanceof JsonValue jsonValue) {
            return jsonValue;
        }
        if (data instanceof String text) {
            return new JsonValue(text);
        }
        if (data instanceof Boolean bool) {
            return new JsonValue(bool.booleanValue());
        }
        // Float and Double are stored as double values. Every other Number goes through longValue,
        // so an Integer 7 becomes the long 7.
        if (data instanceof Number number) {
            if (number instanceof Float || number instanceof Double) {
                return new JsonValue(number.doubleValue());
            }
            return new JsonValue(number.longValue());
        }
        if (data instanceof Map<?, ?> map) {
            JsonValue object = new JsonValue(JsonValue.ValueType.object);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // JSON object keys must be strings, so a null key is skipped and any other key is
                // written through String.valueOf.
                if (entry.getKey() == null) {
                    continue;
                }
                object.addChild(String.valueOf(entry.getKey()), toJsonNode(entry.getValue()));
            }
            return object;
        }
        if (data instanceof Iterable<?> iterable) {
            JsonValue array = new JsonValue(JsonValue.ValueType.array);
            for (Object item : iterable) {
                array.addChild(toJsonNode(item));
            }
            return array;
        }
        if (data.getClass().isArray()) {
            JsonValue array = new JsonValue(JsonValue.ValueType.array);
            int length = Array.getLength(data);
            for (int index = 0; index < length; index++) {
                array.addChild(toJsonNode(Array.get(data, index)));
            }
            return array;
        }
        // Types not handled above are stored as their toString text.
        return new JsonValue(String.valueOf(data));
    }
}
