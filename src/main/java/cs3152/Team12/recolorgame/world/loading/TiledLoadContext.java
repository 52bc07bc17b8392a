/*
 * Bundles what a factory needs while one level is parsed: the target Level, the raw map JSON, tile
 * sizes, per-gid tile and tileset property maps, tile textures, enemy paths and the LoadReport.
 * Its methods wrap TiledJsonUtils with this level's board height and tile sizes. readSetting
 * resolves a key through object, tile, tileset and layer in that order. Record components hold the
 * references passed in, so the maps are shared with whoever built the context.
 */
package cs3152.Team12.recolorgame.world.loading;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.systems.SettingsEventManager;
import cs3152.Team12.recolorgame.world.Level;

import java.util.Collections;
import java.util.Map;

/**
 * Shared loading context for one parsing run.
 */
public record TiledLoadContext(
        Level level,
        JsonValue levelFormat,
        float units,
        float tileSizeW,
        float tileSizeH,
        float mapTileW,
        float mapTileH,
        Map<Integer, Map<String, String>> tilePropsByGid,
        Map<Integer, Map<String, String>> tilesetPropsByGid,
        Map<Integer, TextureRegion> tileTextureMap,
        Map<String, Array<Vector2>> enemyPaths,
        LoadReport report
) {

    /**
     * A gid with no entry, including 0 for shape objects, gets an empty map, so readSetting can
     * call get without a null check.
     */
    public Map<String, String> tilePropsFor(int gid) {
        return tilePropsByGid.getOrDefault(gid, Collections.emptyMap());
    }

    public Map<String, String> tilesetPropsFor(int gid) {
        return tilesetPropsByGid.getOrDefault(gid, Collections.emptyMap());
    }

    public Vector2 objectToWorldCenter(JsonValue objectNode) {
        return TiledJsonUtils.objectToWorldCenter(
                objectNode,
                level.getBoardHeight(),
                mapTileW,
                mapTileH,
                tileSizeW,
                tileSizeH
        );
    }

    public Rectangle objectToWorldBounds(JsonValue objectNode) {
        return TiledJsonUtils.objectToWorldBounds(
                objectNode,
                level.getBoardHeight(),
                mapTileW,
                mapTileH,
                tileSizeW,
                tileSizeH
        );
    }

    /**
     * Values on the object itself win, then the tile's properties, then the tileset's, then the
     * layer's. Blank values are skipped at each step. Example: if the object leaves "color" blank
     * and the layer sets it to "BLUE", the result is "BLUE".
     */
    public String readSetting(JsonValue object, JsonValue layer, int gid, String key) {
        Map<String, String> tileProps = tilePropsFor(gid);
        Map<String, String> tilesetProps = tilesetPropsFor(gid);
        return TiledJsonUtils.firstNonBlank(
                TiledJsonUtils.readObjectFieldOrProperty(object, key),
                tileProps.get(key),
                tilesetProps.get(key),
                TiledJsonUtils.readLayerProperty(layer, key)
        );
    }

    /**
     * Prefers the constants held by SettingsEventManager. If there are none, it reads the
     * "constants" entry from the level's asset directory, and any exception there yields null.
     */
    public JsonValue constants() {
        JsonValue constants = SettingsEventManager.getConstants();
        if (constants != null) {
            return constants;
        }
        try {
            return level.getDirectory().getEntry("constants", JsonValue.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    public JsonValue objectSizeSettings() {
        JsonValue constants = constants();
        return constants == null ? null : constants.get("level_object_sizes");
    }

    /**
     * Converts Tiled pixels to world units along one axis. Example: 48 pixels with 32-pixel map
     * tiles and tileSizeW 1 gives 1.5.
     */
    public float pixelsToWorldWidth(float pixels) {
        return (pixels / mapTileW) * tileSizeW;
    }

    public float pixelsToWorldHeight(float pixels) {
        return (pixels / mapTileH) * tileSizeH;
    }
}
