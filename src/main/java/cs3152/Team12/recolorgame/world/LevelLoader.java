/*
 * Turns a Tiled JSON map into a populated Level. It sizes the board, creates or reuses the Box2D
 * world, then builds tiles, prepainted edges, colour thresholds, image layers, factory-made
 * objects and optional side walls, in that order, all into the Level passed in. Tilesets, whether
 * inline or external .tsx files, are first read into TilesetDef records, and from those the loader
 * derives per-global-id maps of tile edges, texture regions and properties. Object layers are
 * matched to factories in a shared static registry by a resolved key, and smokeValidateLevel runs
 * the same key resolution without creating anything. Only top-level layers are read.
 */
package cs3152.Team12.recolorgame.world;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.XmlReader;

import cs3152.Team12.recolorgame.base.PaintColor;
import cs3152.Team12.recolorgame.systems.CollisionController;
import cs3152.Team12.recolorgame.world.loading.LoadReport;
import cs3152.Team12.recolorgame.world.loading.ObjectFactoryRegistry;
import cs3152.Team12.recolorgame.world.loading.TiledJsonUtils;
import cs3152.Team12.recolorgame.world.loading.TiledLoadContext;
import cs3152.Team12.recolorgame.world.loading.TiledObjectFactory;

import edu.cornell.gdiac.physics2.BoxObstacle;
import edu.cornell.gdiac.physics2.ObstacleSprite;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A class representing a loader to instantiate all level assets from Tiled into
 * the world.
 */
public class LevelLoader {

    /**
     * Tiled keeps flip and rotation flags in the high bits of a global tile id; masking with this
     * keeps the low 28 bits, the id proper, so a flipped tile still finds its tileset entry.
     */
    private static final long TILED_GID_MASK = 0x0FFFFFFFL;
    /**
     * One registry shared by every call, used both to build objects during loading and to check
     * keys during validation.
     */
    private static final ObjectFactoryRegistry OBJECT_FACTORY_REGISTRY = new ObjectFactoryRegistry();

    /**
     * Prefixes tried in order when an external tileset path does not exist as given; the empty
     * prefix retries the normalized path itself.
     */
    private static final String[] MAP_SOURCE_ROOTS = {
        "",
        "levels/maps/",
        "levels/"
    };
    
    /** Thickness of left/right invisible boundary walls (physics units). */
    private static final float SIDE_BOUNDARY_THICKNESS = 1.0f;

    /**
     * Loads only high-level metadata (board size and bounds).
     */
    public static void loadLevelMetadata(Level level, JsonValue levelFormat) {
        // Throws IllegalArgumentException before touching the level if any of layers, tilesets,
        // width or height is missing. Bounds start at the origin in tile units, so a 32 by 18 map
        // gives a 32 by 18 rectangle.
        requireTiledLevel(levelFormat);
        level.boardWidth = levelFormat.getInt("width", 32);
        level.boardHeight = levelFormat.getInt("height", 18);
        level.bounds = new Rectangle(0, 0, level.boardWidth, level.boardHeight);
    }

    /**
     * Loads level and instantiates all entities.
     */
    public static void populateLevel(Level level, JsonValue levelFormat,
            CollisionController collisionController, float units) {
        // Reserves Paint template batches before any tiles exist. This wrapper discards the
        // LoadReport, so callers that need the warnings use populateLevelWithReport directly.
        Paint.prewarmTemplateBatches(200, 200);
        populateLevelWithReport(level, levelFormat, collisionController, units);
    }

    /**
     * Loads level and instantiates all entities.
     *
     * @param level parent data structure for holding classes
     * @param levelFormat the JSON level file object
     * @param collisionController controller to handle collisions
     * @param units number of pixels a game metre represents
     * @return report of errors or warnings encountered if any
     */
    public static LoadReport populateLevelWithReport(Level level, JsonValue levelFormat,
                                                    CollisionController collisionController, float units) {
        // Content problems in the prepaint and object layers are recorded here rather than thrown;
        // a map missing the required top-level keys still throws from loadLevelMetadata.
        LoadReport report = new LoadReport();
        loadLevelMetadata(level, levelFormat);

        Vector2 gravity = new Vector2(0, -9.8f);
        // The y component comes from a top-level gravity field of the map JSON, not from its
        // custom properties array; without that field the world keeps -9.8 downward.
        gravity.y = levelFormat.getFloat("gravity", -9.8f);

        // The level is reset before repopulation, and an existing world is kept and reconfigured
        // rather than replaced, so a reload reuses the same Box2D World with its gravity and
        // contact listener reapplied. A newly made world has body sleeping turned off.
        level.resetForReload();
        if (level.world == null) {
            level.world = new World(gravity, false);
        }
        level.world.setGravity(gravity);
        level.world.setContactListener(collisionController);

        // Tile size in world units is the bounds size over the tile count; with bounds of 32 by 18
        // on a 32 by 18 board, each tile is 1 by 1.
        float tileSizeW = level.bounds.width / level.boardWidth;
        float tileSizeH = level.bounds.height / level.boardHeight;
        
        // Order matters: tiles must exist before prepaint can find its targets and before
        // thresholds, which divide by the totalColorable count the tile pass accumulates; objects
        // come after, so the fallback player check sees whatever the factories created.
        populateTiledTiles(level, levelFormat, units, tileSizeW, tileSizeH);
        populateTiledPrepaint(level, levelFormat, tileSizeW, tileSizeH, report);
        populateTiledThresholds(level, levelFormat);
        populateTiledImageLayers(level, levelFormat, units, tileSizeW, tileSizeH);
        populateTiledObjects(level, levelFormat, units, tileSizeW, tileSizeH, report);
        // Side walls are on unless the map's custom property side_boundaries is set to false.
        if (readMapBoolProperty(levelFormat, "side_boundaries", true)) {
            populateSideBoundaryWalls(level, units, tileSizeW, tileSizeH);
        }

        Paint.prepareNextTemplateBatch();
        return report;
    }

    /**
     * Adds invisible solid walls just outside the left and right edges of the board.
     */
    private static void populateSideBoundaryWalls(Level level, float units,
            float tileSizeW, float tileSizeH) {
        // Walls span the full board height and sit just outside it. With thickness 1 on a 32 by 18
        // board of unit tiles, the left wall is centred at (-0.5, 9), covering x from -1 to 0, and
        // the right at (32.5, 9), covering 32 to 33, so their inner faces lie on the board edges.
        float worldWidth = level.boardWidth * tileSizeW;
        float worldHeight = level.boardHeight * tileSizeH;
        float t = SIDE_BOUNDARY_THICKNESS;
        float cy = worldHeight / 2.0f;
        addSideBoundaryWall(level, units, -t / 2.0f, cy, t, worldHeight, "boundary_left");
        addSideBoundaryWall(level, units, worldWidth + t / 2.0f, cy, t, worldHeight, "boundary_right");
    }

    /**
     * Builds one static, solid box wall and adds it to the level. The obstacle holds its sprite as
     * user data and the sprite holds the obstacle, so each can be reached from the other.
     */
    private static void addSideBoundaryWall(Level level, float units,
            float cx, float cy, float width, float height, String name) {
        ObstacleSprite wall = new ObstacleSprite();
        BoxObstacle wallObstacle = new BoxObstacle(cx, cy, width, height);
        wallObstacle.setBodyType(BodyDef.BodyType.StaticBody);
        wallObstacle.setSensor(false);
        wallObstacle.setPhysicsUnits(units);
        wallObstacle.setName(name);
        wallObstacle.setUserData(wall);
        wall.setObstacle(wallObstacle);
        level.addSprite(wall);
    }

    /** Reads a boolean custom property from the Tiled map. */
    private static boolean readMapBoolProperty(JsonValue levelFormat, String name, boolean defaultValue) {
        // Scans Tiled's custom properties array for the first entry whose name matches exactly. A
        // missing array, no match, or a match without a value all return the default, so for
        // side_boundaries only an explicit false turns the walls off.
        JsonValue props = levelFormat.get("properties");
        if (props == null) {
            return defaultValue;
        }
        for (JsonValue p : props) {
            if (name.equals(p.getString("name", ""))) {
                return p.getBoolean("value", defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * Smoke-validates a Tiled map without constructing game entities.
     */
    public static LoadReport smokeValidateLevel(JsonValue levelFormat) {
        // Validation never throws on a bad map: a null map or a missing top-level key becomes an
        // error in the returned report.
        LoadReport report = new LoadReport();
        if (isNotValidTiledLevel(levelFormat)) {
            report.error("Invalid Tiled map: required top-level keys are missing.");
            return report;
        }
        JsonValue layers = levelFormat.get("layers");
        List<TilesetDef> tilesets = resolveTilesets(levelFormat);
        Map<Integer, Map<String, String>> tilePropsByGid = buildTilePropertiesByGid(tilesets);
        Map<Integer, Map<String, String>> tilesetPropsByGid = buildTilesetPropertiesByGid(tilesets);
        boolean hasGoal = false;
        boolean hasPlayer = false;
        if (layers == null) {
            report.error("Map has no layers array.");
            return report;
        }

        // Keys are resolved layer by layer exactly as populateTiledObjects does, so a warning here
        // predicts one at load time. Each layer-and-key pair is reported once however many objects
        // share it.
        Set<String> warnedMissingFactories = new HashSet<>();
        for (JsonValue layer : layers) {
            if (!"objectgroup".equals(layer.getString("type", ""))) {
                continue;
            }
            String layerName = layer.getString("name", "");
            // Enemy path and prepaint layers hold data read elsewhere, not entities, so they are
            // skipped here just as in loading.
            if (isEnemyPathLayer(layerName) || isPrepaintLayer(layerName)) {
                continue;
            }
            JsonValue objects = layer.get("objects");
            if (objects == null || objects.size == 0) {
                continue;
            }
            String layerKey = ObjectFactoryRegistry.normalizeKey(layerName);
            for (JsonValue object : objects) {
                // Objects without a gid get 0, which matches no tile or tileset properties;
                // property lookups use the masked id, so flipped objects resolve like unflipped
                // ones.
                int gid = object.getInt("gid", 0) & (int) TILED_GID_MASK;
                Map<String, String> tileProps = tilePropsByGid.getOrDefault(gid, Collections.emptyMap());
                Map<String, String> tilesetProps = tilesetPropsByGid.getOrDefault(gid, Collections.emptyMap());
                // Key priority, first non-blank wins: the object's own entity_type field or
                // property, the layer name, the layer's entity_type property, the tile's then the
                // tileset's entity_type, then the object's type and class fields. Because the
                // layer name comes second, a layer whose normalized name is non-blank decides the
                // key for every object that does not set entity_type itself.
                String key = ObjectFactoryRegistry.normalizeKey(TiledJsonUtils.firstNonBlank(
                    TiledJsonUtils.readObjectFieldOrProperty(object, "entity_type"),
                    layerKey,
                    TiledJsonUtils.readLayerProperty(layer, "entity_type"),
                    tileProps.get("entity_type"),
                    tilesetProps.get("entity_type"),
                    object.getString("type", null),
                    object.getString("class", null)
                ));
                TiledObjectFactory factory = OBJECT_FACTORY_REGISTRY.resolve(key);
                if (factory == null) {
                    if (warnedMissingFactories.add(layerName + ":" + key)) {
                        report.warn("No factory resolved for layer '" + layerName + "' (key='" + key + "').");
                    }
                    continue;
                }
                // Only objects whose key has a factory reach here, and only the normalized keys
                // goal and player are counted.
                hasGoal |= "goal".equals(key);
                hasPlayer |= "player".equals(key);
            }
        }
        // A missing goal or player is a warning, not an error, in line with the loader, which
        // spawns a fallback player and only warns about a goal.
        if (!hasGoal) {
            report.warn("No Goal object found. Level completion may be unreachable.");
        }
        if (!hasPlayer) {
            report.warn("No Player object found. Loader will spawn a default player.");
        }
        return report;
    }

    /**
     * Turns the shared validity test into an exception for the loading path; smokeValidateLevel
     * uses the same test but reports instead of throwing.
     */
    private static void requireTiledLevel(JsonValue levelFormat) {
        if (isNotValidTiledLevel(levelFormat)) {
            throw new IllegalArgumentException("LevelLoader now supports Tiled JSON only");
        }
    }

    /**
     * A null map counts as invalid, so callers need no separate null check. Only the presence of
     * the keys is tested, not the types of their values.
     */
    private static boolean isNotValidTiledLevel(JsonValue levelFormat) {
        return levelFormat == null
            || !levelFormat.has("layers")
            || !levelFormat.has("tilesets")
            || !levelFormat.has("width")
            || !levelFormat.has("height");
    }
    
    /**
     * Image layers become LevelImage entries in level.getImageLayers() with no physics body.
     * Layers without an image, or whose texture is not in the asset directory, are skipped without
     * a warning.
     */
    private static void populateTiledImageLayers(Level level, JsonValue levelFormat,
                                                 float units, float tileSizeW, float tileSizeH) {
        JsonValue layers = levelFormat.get("layers");
        if (layers == null) {
            return;
        }
        
        // Map tile size in pixels, floored at 1 so a missing or zero tilewidth or tileheight
        // cannot divide by zero below.
        float mapTileW = Math.max(1f, levelFormat.getFloat("tilewidth", 1f));
        float mapTileH = Math.max(1f, levelFormat.getFloat("tileheight", 1f));
        
        for (JsonValue layer : layers) {
            if (!"imagelayer".equals(layer.getString("type", ""))) {
                continue;
            }
            
            String imageProp = layer.getString("image", null);
            if (imageProp == null) {
                continue;
            }
            
            Texture texture = resolveImageLayerTexture(level, imageProp);
            if (texture == null) {
                continue;
            }
            
            float offsetX = layer.getFloat("offsetx", 0f);
            float offsetY = layer.getFloat("offsety", 0f);
            
            // Calculate size in tile units (same scale as tiles)
            float texWidth = texture.getWidth();
            float texHeight = texture.getHeight();
            // Example: with 32-pixel map tiles, a 640 by 320 texture spans 20 by 10 tiles, which
            // is 20 by 10 world units when each tile is 1 unit.
            float sizeInTilesX = texWidth / mapTileW;
            float sizeInTilesY = texHeight / mapTileH;
            
            // Scale to world units
            float worldWidth = sizeInTilesX * tileSizeW;
            float worldHeight = sizeInTilesY * tileSizeH;
            
            // Convert Tiled offset (top-left origin) to world position (bottom-left origin)
            float worldX = (offsetX / mapTileW) * tileSizeW;
            // Tiled measures offsets from the top-left, y down. With 32-pixel tiles and unit world
            // tiles, offsety 64 puts the image top 2 tiles down and its bottom 12 down, so on an
            // 18-high board worldY is 18 - 12 = 6 and it covers y 6 to 16; offsetx 96 gives worldX
            // 3.
            float topYInTiles = offsetY / mapTileH;
            float bottomYInTiles = topYInTiles + sizeInTilesY;
            float worldY = (level.boardHeight - bottomYInTiles) * tileSizeH;
            
            TextureRegion region = new TextureRegion(texture);
            LevelImage levelImage = new LevelImage(region, worldX, worldY, worldWidth, worldHeight);
            level.getImageLayers().add(levelImage);
        }
    }
    
    /**
     * Tries up to three asset keys in turn: for "../art/Sky.png" that is the string itself,
     * "../art/sky.png", then "Sky". The first hit wins, and a blank variant is skipped rather than
     * looked up.
     */
    private static Texture resolveImageLayerTexture(Level level, String imageRef) {
        // Try the path as given, then lowercased, then its basename without extension
        String[] keyVariants = {
            imageRef,
            imageRef.toLowerCase(Locale.ROOT),
            basenameWithoutExtension(imageRef)
        };
        
        for (String key : keyVariants) {
            if (key == null || key.isBlank()) {
                continue;
            }
            Texture texture = tryGetTexture(level, key);
            if (texture != null) {
                return texture;
            }
        }
        
        return null;
    }

    /**
     * Builds one Tile per non-empty cell of every tile layer. The edge and texture maps are built
     * once per call and the single TileParser is shared by all layers.
     */
    private static void populateTiledTiles(Level level, JsonValue levelFormat, float units, float tileSizeW, float tileSizeH) {
        JsonValue layers = levelFormat.get("layers");
        if (layers == null) {
            return;
        }
        List<TilesetDef> tilesets = resolveTilesets(levelFormat);
        Map<Integer, Array<String>> tileEdgeMap = buildTileEdgeMap(tilesets);
        Map<Integer, TextureRegion> tileTextureMap = buildTileTextureMap(level, tilesets);
        TileParser parser = new TileParser(tileEdgeMap, tileTextureMap, units, tileSizeW, tileSizeH, level.boardHeight);

        for (JsonValue layer : layers) {
            if (!"tilelayer".equals(layer.getString("type", ""))) {
                continue;
            }
            JsonValue data = layer.get("data");
            if (data == null) {
                continue;
            }
            // Layer width defaults to the board width. Cells are stored row by row from the
            // top-left, so with width 32 index 70 is column 6, row 2.
            int layerWidth = layer.getInt("width", level.boardWidth);
            for (int i = 0; i < data.size; i++) {
                long gidRaw = data.get(i).asLong();
                // Zero marks an empty cell in Tiled. The unmasked value goes to createTile,
                // keeping any flip flags, while the masked id is used for the edge lookup.
                if (gidRaw == 0) {
                    continue;
                }
                int gid = (int) (gidRaw & TILED_GID_MASK);
                int x = i % layerWidth;
                int y = i / layerWidth;
                Tile tile = parser.createTile(gidRaw, x, y);
                // A null tile from the parser adds nothing, not even to the colourable count.
                if (tile == null) {
                    continue;
                }
                // Each listed edge of a placed tile adds one to totalColorable, the denominator
                // later used for thresholds; a tile whose edges are "L,U" adds 2.
                Array<String> localEdges = tileEdgeMap.get(gid);
                if (localEdges != null) {
                    level.totalColorable += localEdges.size;
                }
                level.addSprite(tile);
                level.tiles.add(tile);
            }
        }
    }

    /**
     * A global id is the tileset's firstGid plus the tile's local id: in a tileset with firstgid
     * 33, local tile 4 becomes id 37. Only tiles with a non-blank edges property get an entry.
     */
    private static Map<Integer, Array<String>> buildTileEdgeMap(List<TilesetDef> tilesets) {
        Map<Integer, Array<String>> tileEdgeMap = new HashMap<>();
        for (TilesetDef tileset : tilesets) {
            for (Map.Entry<Integer, Map<String, String>> e : tileset.tilePropertiesByLocalId.entrySet()) {
                String edgesRaw = e.getValue().get("edges");
                if (edgesRaw == null || edgesRaw.isBlank()) {
                    continue;
                }
                tileEdgeMap.put(tileset.firstGid + e.getKey(), parseEdges(edgesRaw));
            }
        }
        return tileEdgeMap;
    }

    /**
     * Cuts each tileset image into regions by grid arithmetic. A tileset whose texture is not
     * loaded gets no regions, so its ids have no entry in the map.
     */
    private static Map<Integer, TextureRegion> buildTileTextureMap(Level level, List<TilesetDef> tilesets) {
        Map<Integer, TextureRegion> tileTextureMap = new HashMap<>();
        for (TilesetDef tileset : tilesets) {
            Texture texture = resolveTilesetTexture(level, tileset);
            if (texture == null) {
                continue;
            }
            int firstGid = tileset.firstGid;
            int columns = Math.max(1, tileset.columns);
            int tileW = Math.max(1, tileset.tileWidth);
            int tileH = Math.max(1, tileset.tileHeight);
            int tileCount = Math.max(0, tileset.tileCount);
            int margin = Math.max(0, tileset.margin);
            int spacing = Math.max(0, tileset.spacing);
            for (int localId = 0; localId < tileCount; localId++) {
                // Example: margin 1, spacing 2, 16-pixel tiles and 8 columns; local id 10 is
                // column 2, row 1, so srcX = 1 + 2*18 = 37 and srcY = 1 + 1*18 = 19. Cells that
                // would reach past the texture edge are left out rather than clamped.
                int srcX = margin + (localId % columns) * (tileW + spacing);
                int srcY = margin + (localId / columns) * (tileH + spacing);
                if (srcX < 0 || srcY < 0 || srcX + tileW > texture.getWidth() || srcY + tileH > texture.getHeight()) {
                    continue;
                }
                tileTextureMap.put(firstGid + localId, new TextureRegion(texture, srcX, srcY, tileW, tileH));
            }
        }
        return tileTextureMap;
    }

    /**
     * Tries the image path as given, lowercased, then its basename, then the tileset name; the
     * first texture found in the level's asset directory wins. A tileset with no image goes
     * straight to its name.
     */
    private static Texture resolveTilesetTexture(Level level, TilesetDef tileset) {
        String imagePath = tileset.image;
        if (imagePath != null) {
            Texture direct = tryGetTexture(level, imagePath);
            if (direct != null) {
                return direct;
            }
            Texture lower = tryGetTexture(level, imagePath.toLowerCase(Locale.ROOT));
            if (lower != null) {
                return lower;
            }
            Texture base = tryGetTexture(level, basenameWithoutExtension(imagePath));
            if (base != null) {
                return base;
            }
        }
        return tryGetTexture(level, tileset.name);
    }

    /**
     * A null or blank key returns null without a lookup, and any exception from the directory,
     * such as an unknown key or a different asset type, also becomes null so callers can try their
     * next key.
     */
    private static Texture tryGetTexture(Level level, String key) {
        if (key == null || key.isBlank()) {
            return null;
        }
        try {
            return level.directory.getEntry(key, Texture.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Strips directories and the last extension: "levels/art/Sky.tiles.png" gives "Sky.tiles". A
     * dot in first position is not treated as an extension, so ".png" stays ".png". Null or blank
     * gives an empty string.
     */
    private static String basenameWithoutExtension(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        int slash = value.lastIndexOf('/');
        String file = slash >= 0 ? value.substring(slash + 1) : value;
        int dot = file.lastIndexOf('.');
        return dot > 0 ? file.substring(0, dot) : file;
    }

    /**
     * Accepts only the single letters L, R, U and D, in any case and with spaces trimmed; other
     * tokens are dropped and repeats kept, so " l ,x,U" gives [L, U]. Unlike normalizeEdgeToken,
     * words such as LEFT are not accepted here.
     */
    private static Array<String> parseEdges(String edgesRaw) {
        Array<String> edges = new Array<>();
        for (String token : edgesRaw.split(",")) {
            String edge = token.trim().toUpperCase(Locale.ROOT);
            if ("L".equals(edge) || "R".equals(edge) || "U".equals(edge) || "D".equals(edge)) {
                edges.add(edge);
            }
        }
        return edges;
    }

    /**
     * Maps an edge name to one letter, accepting letters and words in any case: "Top" and "up"
     * both give U. Null and unknown text give null, which the prepaint pass reports as a missing
     * edge.
     */
    private static String normalizeEdgeToken(String token) {
        if (token == null) {
            return null;
        }
        switch (token.trim().toUpperCase(Locale.ROOT)) {
            case "L":
            case "LEFT":
                return "L";
            case "R":
            case "RIGHT":
                return "R";
            case "U":
            case "UP":
            case "TOP":
                return "U";
            case "D":
            case "DOWN":
            case "BOTTOM":
                return "D";
            default:
                return null;
        }
    }

    /**
     * Applies edge paint authored in a top-level object layer named Prepaint, in any case. An
     * object without a valid edge or colour, or whose point does not land on a placed tile with
     * that edge colourable, is skipped with a warning naming its id.
     */
    private static void populateTiledPrepaint(Level level, JsonValue levelFormat,
                                              float tileSizeW, float tileSizeH, LoadReport report) {
        // Distance an edge point is moved into its tile before looking the tile up.
        float prepaintTilePlaneInset = 0.05f;

        JsonValue prepaintLayer = findLayer(levelFormat, "Prepaint");
        if (prepaintLayer == null || !"objectgroup".equals(prepaintLayer.getString("type", ""))) {
            return;
        }
        JsonValue objects = prepaintLayer.get("objects");
        if (objects == null) {
            return;
        }
        float mapTileWidth = Math.max(1f, levelFormat.getFloat("tilewidth", 1f));
        float mapTileHeight = Math.max(1f, levelFormat.getFloat("tileheight", 1f));
        // Prepares intersecting-vertex data for tiles that lack it, once, after every tile has
        // been placed and before any edge is painted.
        ensurePrepaintGeometry(level);

        for (JsonValue object : objects) {
            String edge = normalizeEdgeToken(
                TiledJsonUtils.readObjectFieldOrProperty(object, "edge")
            );
            PaintColor color = TiledJsonUtils.parsePaintColor(
                TiledJsonUtils.readObjectFieldOrProperty(object, "color")
            );
            int objId = object.getInt("id", -1);

            if (edge == null) {
                report.warn("Prepaint object id=" + objId + " is missing a valid 'edge' property.");
                continue;
            }
            if (color == null) {
                report.warn("Prepaint object id=" + objId + " is missing a valid 'color' property.");
                continue;
            }

            // The paint point is the object's centre converted to world units; it goes to
            // paintEdge unchanged, and only the tile lookup uses the inset copy.
            Vector2 paintPointWorld = TiledJsonUtils.objectToWorldCenter(
                    object, level.getBoardHeight(), mapTileWidth, mapTileHeight, tileSizeW, tileSizeH);
            // A point on an edge lies on the boundary between two cells; moving it 0.05 inward
            // picks the tile that owns that edge. A right edge at x = 6.0 becomes 5.95, cell 5,
            // whereas truncating 6.0 would give the neighbour in cell 6.
            Vector2 lookupWorld = insetTowardTileInterior(
                    paintPointWorld, edge, prepaintTilePlaneInset);
            Tile target = findTileAtWorldPosition(level, lookupWorld, tileSizeW, tileSizeH);
            if (target == null) {
                report.warn("Prepaint object id=" + objId + " does not map to a placed tile.");
                continue;
            }
            if (!target.isColorable(edge)) {
                report.warn("Prepaint object id=" + objId + " targets non-colorable edge '" + edge + "'.");
                continue;
            }

            target.paintEdge(paintPointWorld, edge, color);
        }
    }

    /**
     * Copies the tiles into a separate list first, so the loop does not walk the level's own
     * collection while PaintHelper, which receives the whole level, runs. Tiles that already have
     * intersecting vertices are left as they are.
     */
    private static void ensurePrepaintGeometry(Level level) {
        ArrayList<Tile> snapshot = new ArrayList<>();
        for (Tile tile : level.getTiles()) {
            snapshot.add(tile);
        }
        for (Tile tile : snapshot) {
            if (tile.getIntersectingVertices().isEmpty()) {
                PaintHelper.setIntersectingTiles(level, tile);
            }
        }
    }

    private static Tile findTileAtWorldPosition(Level level, Vector2 worldPos,
                                                float tileSizeW, float tileSizeH) {
        // Truncation turns a world position into a grid cell, then the cell is clamped into the
        // board, so points just outside still map to an edge cell; (5.95, 2.5) with unit tiles is
        // cell (5, 2). The scan is linear and returns the first tile on that cell in getTiles()
        // order, or null when none is there.
        int tx = (int) (worldPos.x / tileSizeW);
        int ty = (int) (worldPos.y / tileSizeH);
        if (tx < 0) {
            tx = 0;
        } else if (tx >= level.getBoardWidth()) {
            tx = level.getBoardWidth() - 1;
        }
        if (ty < 0) {
            ty = 0;
        } else if (ty >= level.getBoardHeight()) {
            ty = level.getBoardHeight() - 1;
        }
        for (Tile tile : level.getTiles()) {
            if (tile.gridX == tx && tile.gridY == ty) {
                return tile;
            }
        }
        return null;
    }

    /**
     * Returns a new vector and leaves the input unchanged. L moves right, R left, U down and D up,
     * each toward the tile's interior; an unknown edge returns an unmoved copy.
     */
    private static Vector2 insetTowardTileInterior(Vector2 edgeWorld, String edge, float distance) {
        switch (edge) {
            case "L":
                return new Vector2(edgeWorld.x + distance, edgeWorld.y);
            case "R":
                return new Vector2(edgeWorld.x - distance, edgeWorld.y);
            case "U":
                return new Vector2(edgeWorld.x, edgeWorld.y - distance);
            case "D":
                return new Vector2(edgeWorld.x, edgeWorld.y + distance);
            default:
                return new Vector2(edgeWorld);
        }
    }

    /**
     * Reads a minimum and a maximum required count for each colour. Each bound is looked up as a
     * threshold_ then a required_ property on the top-level Tiles layer, then under the same two
     * names in the map's properties; the first non-blank value wins, and no value gives 0. This
     * runs after the tile pass because the counts become fractions of totalColorable.
     */
    private static void populateTiledThresholds(Level level, JsonValue levelFormat) {
        JsonValue tilesLayer = findLayer(levelFormat, "Tiles");
        int requiredRed_min = TiledJsonUtils.parseIntOrDefault(
                TiledJsonUtils.firstNonBlank(
                        TiledJsonUtils.readLayerProperty(tilesLayer, "threshold_red_min"),
                        TiledJsonUtils.readLayerProperty(tilesLayer, "required_red_min"),
                        TiledJsonUtils.readMapProperty(levelFormat, "threshold_red_min"),
                        TiledJsonUtils.readMapProperty(levelFormat, "required_red_min")
                ),
                0
        );
        int requiredGreen_min = TiledJsonUtils.parseIntOrDefault(
                TiledJsonUtils.firstNonBlank(
                        TiledJsonUtils.readLayerProperty(tilesLayer, "threshold_green_min"),
                        TiledJsonUtils.readLayerProperty(tilesLayer, "required_green_min"),
                        TiledJsonUtils.readMapProperty(levelFormat, "threshold_green_min"),
                        TiledJsonUtils.readMapProperty(levelFormat, "required_green_min")
                ),
                0
        );
        int requiredBlue_min = TiledJsonUtils.parseIntOrDefault(
                TiledJsonUtils.firstNonBlank(
                        TiledJsonUtils.readLayerProperty(tilesLayer, "threshold_blue_min"),
                        TiledJsonUtils.readLayerProperty(tilesLayer, "required_blue_min"),
                        TiledJsonUtils.readMapProperty(levelFormat, "threshold_blue_min"),
                        TiledJsonUtils.readMapProperty(levelFormat, "required_blue_min")
                ),
                0
        );

        int requiredRed_max = TiledJsonUtils.parseIntOrDefault(
                TiledJsonUtils.firstNonBlank(
                        TiledJsonUtils.readLayerProperty(tilesLayer, "threshold_red_max"),
                        TiledJsonUtils.readLayerProperty(tilesLayer, "required_red_max"),
                        TiledJsonUtils.readMapProperty(levelFormat, "threshold_red_max"),
                        TiledJsonUtils.readMapProperty(levelFormat, "required_red_max")
                ),
                0
        );
        int requiredGreen_max = TiledJsonUtils.parseIntOrDefault(
                TiledJsonUtils.firstNonBlank(
                        TiledJsonUtils.readLayerProperty(tilesLayer, "threshold_green_max"),
                        TiledJsonUtils.readLayerProperty(tilesLayer, "required_green_max"),
                        TiledJsonUtils.readMapProperty(levelFormat, "threshold_green_max"),
                        TiledJsonUtils.readMapProperty(levelFormat, "required_green_max")
                ),
                0
        );
        int requiredBlue_max = TiledJsonUtils.parseIntOrDefault(
                TiledJsonUtils.firstNonBlank(
                        TiledJsonUtils.readLayerProperty(tilesLayer, "threshold_blue_max"),
                        TiledJsonUtils.readLayerProperty(tilesLayer, "required_blue_max"),
                        TiledJsonUtils.readMapProperty(levelFormat, "threshold_blue_max"),
                        TiledJsonUtils.readMapProperty(levelFormat, "required_blue_max")
                ),
                0
        );


        // The game thresholds and the display thresholds differ only for a colour with no maximum
        // set.
        level.redThreshold = thresholdFromRequiredCount(requiredRed_min, requiredRed_max, level.totalColorable);
        level.greenThreshold = thresholdFromRequiredCount(requiredGreen_min, requiredGreen_max, level.totalColorable);
        level.blueThreshold = thresholdFromRequiredCount(requiredBlue_min, requiredBlue_max, level.totalColorable);

        level.redThresholdDisplay = thresholdDisplayFromRequiredCount(requiredRed_min, requiredRed_max, level.totalColorable);
        level.greenThresholdDisplay = thresholdDisplayFromRequiredCount(requiredGreen_min, requiredGreen_max, level.totalColorable);
        level.blueThresholdDisplay = thresholdDisplayFromRequiredCount(requiredBlue_min, requiredBlue_max, level.totalColorable);
    }

    /**
     * Converts counts into fractions of totalColorable, clamped to 0..1. With 40 colourable edges,
     * min 10 and max 30 give [0.25, 0.75]; a max of 0 or less means no upper limit, so min 10
     * alone gives [0.25, 1]; a min of 50 clamps to 1. With no colourable edges the range is [0,
     * 1].
     */
    private static float[] thresholdFromRequiredCount(int requiredCount_min, int requiredCount_max, int totalColorable) {
        if (totalColorable <= 0) {
            return new float[]{0f, 1f};
        }
        float min_threshold = Math.max(0f, Math.min(1f, requiredCount_min / (float) totalColorable));
        if (requiredCount_max <= 0) {
            return new float[]{min_threshold, 1f};
        }
        else {
            float max_threshold = Math.max(0f, Math.min(1f, requiredCount_max / (float) totalColorable));
            return new float[]{min_threshold, max_threshold};
        }
    }

    /**
     * Same as thresholdFromRequiredCount except when no maximum is set, where the display range
     * collapses to the minimum: min 10 of 40 gives [0.25, 0.25] instead of [0.25, 1].
     */
    private static float[] thresholdDisplayFromRequiredCount(int requiredCount_min, int requiredCount_max, int totalColorable) {
        if (totalColorable <= 0) {
            return new float[]{0f, 1f};
        }
        float min_threshold = Math.max(0f, Math.min(1f, requiredCount_min / (float) totalColorable));
        if (requiredCount_max <= 0) {
            return new float[]{min_threshold, min_threshold};
        }
        else {
            float max_threshold = Math.max(0f, Math.min(1f, requiredCount_max / (float) totalColorable));
            return new float[]{min_threshold, max_threshold};
        }
    }

    /**
     * Creates game objects from every object layer through registry factories. The shared context
     * hands each factory the level, the scale values, the per-id property and texture maps and the
     * enemy paths, so all of these are built before the first factory runs.
     */
    private static void populateTiledObjects(Level level, JsonValue levelFormat, float units, float tileSizeW, float tileSizeH, LoadReport report) {
        JsonValue layers = levelFormat.get("layers");
        if (layers == null) {
            return;
        }
        List<TilesetDef> tilesets = resolveTilesets(levelFormat);
        float mapTileWidth = Math.max(1f, levelFormat.getFloat("tilewidth", 1f));
        float mapTileHeight = Math.max(1f, levelFormat.getFloat("tileheight", 1f));
        Map<Integer, Map<String, String>> tilePropsByGid = buildTilePropertiesByGid(tilesets);
        Map<Integer, Map<String, String>> tilesetPropsByGid = buildTilesetPropertiesByGid(tilesets);
        Map<Integer, TextureRegion> tileTextureMap = buildTileTextureMap(level, tilesets);

        TiledLoadContext ctx = new TiledLoadContext(level, levelFormat, units, tileSizeW, tileSizeH, mapTileWidth, mapTileHeight, tilePropsByGid, tilesetPropsByGid, tileTextureMap,
                buildEnemyPathMap(levelFormat, level.boardHeight, mapTileWidth, mapTileHeight, tileSizeW, tileSizeH), report);

        // Running index per resolved object key.
        Map<String, Integer> typeIndexCounter = new HashMap<>();
        // As in smokeValidateLevel, each unresolved layer-and-key pair is warned about once.
        Set<String> missingFactoryWarned = new HashSet<>();
        for (JsonValue layer : layers) {
            if (!"objectgroup".equals(layer.getString("type", ""))) {
                continue;
            }
            String layerName = layer.getString("name", "");
            // Enemy path layers have already been read into the context, and prepaint was applied
            // in an earlier pass.
            if (isEnemyPathLayer(layerName) || isPrepaintLayer(layerName)) {
                continue;
            }
            JsonValue objects = layer.get("objects");
            if (objects == null) {
                continue;
            }
            String layerKey = ObjectFactoryRegistry.normalizeKey(layerName);
            for (JsonValue object : objects) {
                int gid = object.getInt("gid", 0) & (int) TILED_GID_MASK;
                Map<String, String> tileProps = tilePropsByGid.getOrDefault(gid, Collections.emptyMap());
                Map<String, String> tilesetProps = tilesetPropsByGid.getOrDefault(gid, Collections.emptyMap());
                // Same priority as in smokeValidateLevel, so validation and loading agree on every
                // object's key.
                String resolvedKey = ObjectFactoryRegistry.normalizeKey(TiledJsonUtils.firstNonBlank(
                        TiledJsonUtils.readObjectFieldOrProperty(object, "entity_type"),
                        layerKey,
                        TiledJsonUtils.readLayerProperty(layer, "entity_type"),
                        tileProps.get("entity_type"),
                        tilesetProps.get("entity_type"),
                        object.getString("type", null),
                        object.getString("class", null)
                ));
                TiledObjectFactory factory = OBJECT_FACTORY_REGISTRY.resolve(resolvedKey);
                if (factory == null) {
                    if (missingFactoryWarned.add(layerName + ":" + resolvedKey)) {
                        report.warn("No factory resolved for layer '" + layerName + "' (key='" + resolvedKey + "').");
                    }
                    continue;
                }
                // The index counts only objects handed to a factory, per key, across all layers in
                // file order: three objects resolving to the same key on two layers get 0, 1 and
                // 2.
                int localIndex = typeIndexCounter.getOrDefault(resolvedKey, 0);
                typeIndexCounter.put(resolvedKey, localIndex + 1);
                factory.create(ctx, layer, object, gid, localIndex);
            }
        }

        // The fallback player is made only after all layers, so any placed player suppresses it;
        // its factory receives a null layer and object, gid 0 and index 0.
        if (level.getPlayer() == null) {
            TiledObjectFactory playerFactory = OBJECT_FACTORY_REGISTRY.resolve("player");
            if (playerFactory != null) {
                playerFactory.create(ctx, null, null, 0, 0);
            } else {
                report.error("Player factory is not registered; cannot spawn fallback player.");
            }
        }
        // Goal presence is checked on the built level rather than by key, so any factory that sets
        // the goal door satisfies it.
        if (level.getGoalDoor() == null) {
            report.warn("No Goal object found. Level completion may be unreachable.");
        }
    }

    /**
     * Prefix match ignoring case: "EnemyPath", "enemypath_2" and "ENEMYPATHS" all count; a null
     * name does not.
     */
    private static boolean isEnemyPathLayer(String layerName) {
        return layerName != null && layerName.toLowerCase(Locale.ROOT).startsWith("enemypath");
    }

    /**
     * Exact name match ignoring case, unlike the prefix rule for enemy path layers.
     */
    private static boolean isPrepaintLayer(String layerName) {
        return "prepaint".equalsIgnoreCase(layerName);
    }

    /**
     * Gives each global id its tile properties. Authored tile entries go in first; for spike
     * tilesets every local id up to tileCount, taken as at least 1, also gets an entry, and
     * putIfAbsent keeps an authored entry from being replaced.
     */
    private static Map<Integer, Map<String, String>> buildTilePropertiesByGid(List<TilesetDef> tilesets) {
        Map<Integer, Map<String, String>> out = new HashMap<>();
        for (TilesetDef tileset : tilesets) {
            for (Map.Entry<Integer, Map<String, String>> e : tileset.tilePropertiesByLocalId.entrySet()) {
                out.put(tileset.firstGid + e.getKey(), mergedTileProperties(tileset, e.getKey(), e.getValue()));
            }
            if (isSpikeTileset(tileset)) {
                int tileCount = Math.max(1, tileset.tileCount);
                for (int localId = 0; localId < tileCount; localId++) {
                    out.putIfAbsent(tileset.firstGid + localId, mergedTileProperties(tileset, localId, Collections.emptyMap()));
                }
            }
        }
        return out;
    }

    /**
     * Copies the authored map, so the TilesetDef data is not changed, then for spike tilesets adds
     * enemy_type spike and a colour from the tile's position only where none was authored: an
     * authored color on tile 0 beats the inferred RED.
     */
    private static Map<String, String> mergedTileProperties(TilesetDef tileset, int localId,
            Map<String, String> authoredTileProps) {
        Map<String, String> props = new HashMap<>(authoredTileProps);
        if (isSpikeTileset(tileset)) {
            props.putIfAbsent("enemy_type", "spike");
            String color = inferSpikeColor(localId);
            if (color != null) {
                props.putIfAbsent("color", color);
            }
        }
        return props;
    }

    /**
     * Reads Tiled JSON custom properties into name-to-string pairs. Non-string values are read as
     * their string form, entries with blank names are dropped, and a repeated name keeps its last
     * value; a missing array gives an empty map.
     */
    private static Map<String, String> getProperties(JsonValue tileProps) {
        Map<String, String> map = new HashMap<>();
        JsonValue properties = tileProps.get("properties");
        if (properties == null) {
            return map;
        }
        for (JsonValue property : properties) {
            String key = property.getString("name", "");
            String value = property.getString("value", "");
            if (!key.isBlank()) {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Spreads each tileset's properties over all its global ids, every id of one tileset sharing
     * the same map object. A tileset with no properties, counting the spike default, adds nothing;
     * tileCount is taken as at least 1, so a tileset with tilecount 0 still maps its firstGid.
     */
    private static Map<Integer, Map<String, String>> buildTilesetPropertiesByGid(List<TilesetDef> tilesets) {
        Map<Integer, Map<String, String>> out = new HashMap<>();
        for (TilesetDef tileset : tilesets) {
            int firstGid = tileset.firstGid;
            int tileCount = Math.max(1, tileset.tileCount);
            Map<String, String> props = mergedTilesetProperties(tileset);
            if (props.isEmpty()) {
                continue;
            }
            for (int localId = 0; localId < tileCount; localId++) {
                out.put(firstGid + localId, props);
            }
        }
        return out;
    }

    /**
     * Returns a copy of the authored tileset properties, plus enemy_type spike for spike tilesets
     * unless already set.
     */
    private static Map<String, String> mergedTilesetProperties(TilesetDef tileset) {
        Map<String, String> props = new HashMap<>(tileset.tilesetProperties);
        if (isSpikeTileset(tileset)) {
            props.putIfAbsent("enemy_type", "spike");
        }
        return props;
    }

    /**
     * A tileset counts as spikes by its name, ignoring case, or by an image path ending in
     * /spike_sheet.png, which is case-sensitive; a bare "spike_sheet.png" with no directory does
     * not match.
     */
    private static boolean isSpikeTileset(TilesetDef tileset) {
        if ("spikes".equalsIgnoreCase(tileset.name)) {
            return true;
        }
        return tileset.image != null && tileset.image.endsWith("/spike_sheet.png");
    }

    /**
     * Spike colour follows the first three local ids, 0 red, 1 green and 2 blue; later tiles get
     * no inferred colour.
     */
    private static String inferSpikeColor(int localId) {
        switch (localId) {
            case 0:
                return "RED";
            case 1:
                return "GREEN";
            case 2:
                return "BLUE";
            default:
                return null;
        }
    }

    /**
     * Each tileset entry yields exactly one TilesetDef, in the map's order. An external source is
     * tried first; when it cannot be found or read, the entry itself is parsed as inline, keeping
     * its firstgid, which defaults to 1, and whatever fields it holds.
     */
    private static List<TilesetDef> resolveTilesets(JsonValue levelFormat) {
        JsonValue tilesetsJson = levelFormat.get("tilesets");
        if (tilesetsJson == null) {
            return Collections.emptyList();
        }
        List<TilesetDef> out = new ArrayList<>();
        for (JsonValue ref : tilesetsJson) {
            int firstGid = ref.getInt("firstgid", 1);
            String source = ref.getString("source", null);
            if (source != null && !source.isBlank()) {
                TilesetDef external = parseExternalTileset(firstGid, source);
                if (external != null) {
                    out.add(external);
                    continue;
                }
            }
            TilesetDef embedded = parseInlineTileset(firstGid, ref);
            if (embedded != null) {
                out.add(embedded);
            }
        }
        return out;
    }

    /**
     * Reads an inline tileset from the map JSON. Tile size and columns are clamped to at least 1
     * and counts and gaps to at least 0, and the image path is normalized. Only tile entries with
     * an id of 0 or more keep their properties.
     */
    private static TilesetDef parseInlineTileset(int firstGid, JsonValue tilesetRef) {
        TilesetDef set = new TilesetDef();
        set.firstGid = firstGid;
        set.name = tilesetRef.getString("name", "");
        set.image = normalizePath(tilesetRef.getString("image", null));
        set.tileWidth = Math.max(1, tilesetRef.getInt("tilewidth", 1));
        set.tileHeight = Math.max(1, tilesetRef.getInt("tileheight", 1));
        set.tileCount = Math.max(0, tilesetRef.getInt("tilecount", 0));
        set.columns = Math.max(1, tilesetRef.getInt("columns", 1));
        set.margin = Math.max(0, tilesetRef.getInt("margin", 0));
        set.spacing = Math.max(0, tilesetRef.getInt("spacing", 0));

        set.tilesetProperties.putAll(getProperties(tilesetRef));

        JsonValue tiles = tilesetRef.get("tiles");
        if (tiles != null) {
            for (JsonValue tile : tiles) {
                int localId = tile.getInt("id", -1);
                if (localId >= 0) {
                    set.tilePropertiesByLocalId.put(localId, getProperties(tile));
                }
            }
        }
        return set;
    }

    /** Parses an external .tsx tileset; returns null if it cannot be found or read. */
    private static TilesetDef parseExternalTileset(int firstGid, String source) {
        // A source path not found under any root gives null, as does any failure while parsing,
        // and the caller then falls back to inline parsing.
        String sourcePath = resolveMapRelativePath(source);
        if (sourcePath == null) {
            return null;
        }
        try {
            XmlReader.Element root = new XmlReader().parse(Gdx.files.internal(sourcePath));
            TilesetDef set = new TilesetDef();
            set.firstGid = firstGid;
            set.name = root.getAttribute("name", "");
            set.tileWidth = Math.max(1, root.getIntAttribute("tilewidth", 1));
            set.tileHeight = Math.max(1, root.getIntAttribute("tileheight", 1));
            set.tileCount = Math.max(0, root.getIntAttribute("tilecount", 0));
            set.columns = Math.max(1, root.getIntAttribute("columns", 1));
            set.margin = Math.max(0, root.getIntAttribute("margin", 0));
            set.spacing = Math.max(0, root.getIntAttribute("spacing", 0));

            set.tilesetProperties.putAll(readXmlProperties(root.getChildByName("properties")));

            XmlReader.Element image = root.getChildByName("image");
            if (image != null) {
                String imageSource = image.getAttribute("source", null);
                // The image path in a .tsx file is relative to that file, so it is resolved
                // against the tileset's own path rather than the map's.
                set.image = resolveRelativePath(sourcePath, imageSource);
            }
            Array<XmlReader.Element> tiles = root.getChildrenByName("tile");
            for (XmlReader.Element tile : tiles) {
                int localId = tile.getIntAttribute("id", -1);
                if (localId < 0) {
                    continue;
                }
                set.tilePropertiesByLocalId.put(localId, readXmlProperties(tile.getChildByName("properties")));
            }
            return set;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Example: "..\tilesets\spikes.tsx" normalizes to "tilesets/spikes.tsx", since a leading ..
     * has nothing to remove; if that file does not exist, "levels/maps/tilesets/spikes.tsx" and
     * then "levels/tilesets/spikes.tsx" are checked. Returns null when none exists.
     */
    private static String resolveMapRelativePath(String source) {
        if (source == null || source.isBlank()) {
            return null;
        }
        String normalizedSource = normalizePath(source);
        FileHandle direct = Gdx.files.internal(normalizedSource);
        if (direct.exists()) {
            return normalizedSource;
        }
        for (String root : MAP_SOURCE_ROOTS) {
            String candidate = normalizePath(root + normalizedSource);
            if (candidate != null && !candidate.isBlank() && Gdx.files.internal(candidate).exists()) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Checks the normalized relative path alone, then joined to the base file's folder. If neither
     * exists it still returns a path, built from the raw relative text so any .. applies against
     * that folder, without checking it. Example: base "levels/tilesets/a.tsx" with "../art/s.png"
     * tries "art/s.png", then "levels/tilesets/art/s.png", and otherwise returns
     * "levels/art/s.png".
     */
    private static String resolveRelativePath(String basePath, String relative) {
        if (relative == null || relative.isBlank()) {
            return null;
        }
        String normalizedRelative = normalizePath(relative);
        FileHandle direct = Gdx.files.internal(normalizedRelative);
        if (direct.exists()) {
            return normalizedRelative;
        }
        int slash = basePath.lastIndexOf('/');
        String parent = slash < 0 ? "" : basePath.substring(0, slash + 1);
        String joined = normalizePath(parent + normalizedRelative);
        if (joined != null && Gdx.files.internal(joined).exists()) {
            return joined;
        }
        return normalizePath(parent + relative);
    }

    /**
     * The result uses forward slashes, has no empty or "." segments and no leading slash; ".."
     * removes the previous segment and is dropped at the start. "./a\b/../c.png" becomes "a/c.png"
     * and "/x//y" becomes "x/y". Null stays null and blank becomes "".
     */
    private static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        String clean = path.replace('\\', '/').trim();
        if (clean.isEmpty()) {
            return "";
        }
        String[] parts = clean.split("/");
        ArrayDeque<String> out = new ArrayDeque<>();
        for (String part : parts) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                if (!out.isEmpty()) {
                    out.removeLast();
                }
                continue;
            }
            out.addLast(part);
        }
        return String.join("/", out);
    }

    /**
     * Reads .tsx property elements: the value attribute when present, otherwise the element's
     * text, which Tiled uses for multi-line values, otherwise "". Elements without a name are
     * skipped, and a missing properties element gives an empty map.
     */
    private static Map<String, String> readXmlProperties(XmlReader.Element propertiesEl) {
        if (propertiesEl == null) {
            return Collections.emptyMap();
        }
        Map<String, String> out = new HashMap<>();
        Array<XmlReader.Element> children = propertiesEl.getChildrenByName("property");
        for (XmlReader.Element property : children) {
            String name = property.getAttribute("name", "");
            if (name.isBlank()) {
                continue;
            }
            String value = property.getAttribute("value", property.getText() == null ? "" : property.getText());
            out.put(name, value == null ? "" : value);
        }
        return out;
    }

    /**
     * Holds one tileset's grid layout and properties as read from either map JSON or a .tsx file;
     * both property maps are keyed by local data, and firstGid is added to a local id to get the
     * global id.
     */
    private static final class TilesetDef {
        int firstGid;
        String name;
        String image;
        int tileWidth;
        int tileHeight;
        int tileCount;
        int columns;
        int margin;
        int spacing;
        final Map<String, String> tilesetProperties = new HashMap<>();
        final Map<Integer, Map<String, String>> tilePropertiesByLocalId = new HashMap<>();
    }

    /**
     * Reads named polylines from enemy path layers into world-space point lists keyed by the
     * trimmed object name. Objects without a name or with fewer than two points are ignored, and a
     * later object with the same name replaces an earlier one.
     */
    private static Map<String, Array<Vector2>> buildEnemyPathMap(JsonValue levelFormat, int mapHeight,
                                                                 float mapTileWidth, float mapTileHeight,
                                                                 float tileSizeW, float tileSizeH) {
        Map<String, Array<Vector2>> pathMap = new HashMap<>();
        JsonValue layers = levelFormat.get("layers");
        if (layers == null) {
            return pathMap;
        }
        for (JsonValue layer : layers) {
            if (!"objectgroup".equals(layer.getString("type", ""))) {
                continue;
            }
            String layerName = layer.getString("name", "");
            if (!layerName.toLowerCase(Locale.ROOT).startsWith("enemypath")) {
                continue;
            }
            JsonValue objects = layer.get("objects");
            if (objects == null) {
                continue;
            }
            for (JsonValue object : objects) {
                String key = object.getString("name", "").trim();
                JsonValue polyline = object.get("polyline");
                if (key.isBlank() || polyline == null || polyline.size < 2) {
                    continue;
                }
                float originX = object.getFloat("x", 0f);
                float originY = object.getFloat("y", 0f);
                Array<Vector2> worldPoints = new Array<>();
                for (JsonValue p : polyline) {
                    // Polyline points are pixel offsets from the object's origin, y pointing down.
                    // With 32-pixel tiles, unit world tiles and an 18-tile map, origin (64, 96)
                    // and point (32, 0) give pixel (96, 96), tile (3, 3), and world (3, 15) after
                    // flipping y.
                    float tx = originX + p.getFloat("x", 0f);
                    float ty = originY + p.getFloat("y", 0f);
                    float wx = (tx / mapTileWidth) * tileSizeW;
                    float wy = (mapHeight - (ty / mapTileHeight)) * tileSizeH;
                    worldPoints.add(new Vector2(wx, wy));
                }
                if (worldPoints.size >= 2) {
                    pathMap.put(key, worldPoints);
                }
            }
        }
        return pathMap;
    }

    /**
     * Case-insensitive name match over top-level layers only; the first match wins, and a missing
     * layers array gives null.
     */
    private static JsonValue findLayer(JsonValue levelFormat, String name) {
        JsonValue layers = levelFormat.get("layers");
        if (layers == null) {
            return null;
        }
        for (JsonValue layer : layers) {
            if (name.equalsIgnoreCase(layer.getString("name", ""))) {
                return layer;
            }
        }
        return null;
    }

}
