/*
 * Builds UI elements from a Tiled-style JSON map asset. loadUI works out the map's pixel size and
 * builds a table from global tile ids to texture regions for every tileset it can resolve. It then
 * passes both in a UILoadContext to a factory chosen for each object by its ui_type property.
 * Tilesets are either embedded in the JSON or read from external TSX XML files, found by trying
 * several internal paths, and their image is looked up in the asset directory under several keys.
 * A tileset that cannot be resolved is reported and skipped rather than stopping the load.
 */
package cs3152.Team12.recolorgame.ui.loading;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.XmlReader;

import cs3152.Team12.recolorgame.ui.loading.factories.UIButtonFactory;
import cs3152.Team12.recolorgame.ui.loading.factories.UIImageFactory;
import cs3152.Team12.recolorgame.ui.loading.factories.UILabelFactory;
import cs3152.Team12.recolorgame.ui.loading.factories.UIObjectFactory;
import cs3152.Team12.recolorgame.world.loading.TiledJsonUtils;

import edu.cornell.gdiac.assets.AssetDirectory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UILoader {
    /**
     * Factories keyed by lowercase ui_type, filled once by the static block and afterwards only
     * read.
     */
    private static final Map<String, UIObjectFactory> factories = new HashMap<>();

    static {
        factories.put("button", new UIButtonFactory());
        factories.put("image", new UIImageFactory());
        factories.put("label", new UILabelFactory());
    }

    /**
     * The returned list is the one placed in the context and loadUI never adds to it, so it holds
     * only what the factories put there; a missing asset or one without layers gives an empty
     * list.
     */
    public static List<UIElement> loadUI(AssetDirectory directory, String uiJsonAssetKey) {
        List<UIElement> elements = new ArrayList<>();
        JsonValue uiFormat = directory.getEntry(uiJsonAssetKey, JsonValue.class);

        if (uiFormat == null || !uiFormat.has("layers")) return elements;

        // Pixel size is tile count times tile size, e.g. 20 tiles of 32 px gives 640; missing keys
        // default to 1.
        float mapTileW = uiFormat.getFloat("tilewidth", 1.0f);
        float mapTileH = uiFormat.getFloat("tileheight", 1.0f);
        float mapWidthPixels = uiFormat.getInt("width", 1) * mapTileW;
        float mapHeightPixels = uiFormat.getInt("height", 1) * mapTileH;

        Map<Integer, TextureRegion> tileTextureMap = buildTileTextureMap(directory, uiFormat.get("tilesets"));

        UILoadContext context = new UILoadContext(directory, mapWidthPixels, mapHeightPixels, elements, tileTextureMap);

        JsonValue layers = uiFormat.get("layers");
        // Advances only when a factory runs, so skipped objects leave no gaps in the indices.
        int elementIndex = 0;

        for (JsonValue layer : layers) {
            // Only object layers hold UI elements; tile and other layers are skipped.
            if (!"objectgroup".equals(layer.getString("type", ""))) continue;
            JsonValue objects = layer.get("objects");
            if (objects == null) continue;

            for (JsonValue object : objects) {
                String uiType = TiledJsonUtils.readObjectProperty(object, "ui_type");
                // Objects without a ui_type become images, and the lookup is lowercased so
                // "Button" matches; types with no factory are dropped silently.
                if (uiType == null) uiType = "image";

                UIObjectFactory factory = factories.get(uiType.toLowerCase());
                if (factory != null) {
                    factory.create(context, object, elementIndex++);
                }
            }
        }

        return elements;
    }

    /**
     * Tiles are cut row by row from the full backing texture and stored under firstgid plus local
     * id; a later tileset with overlapping ids overwrites earlier entries.
     */
    private static Map<Integer, TextureRegion> buildTileTextureMap(AssetDirectory directory, JsonValue tilesets) {
        Map<Integer, TextureRegion> tileTextureMap = new HashMap<>();
        if (tilesets == null) return tileTextureMap;

        for (JsonValue tilesetRef : tilesets) {
            TilesetDef tileset = resolveTileset(tilesetRef);
            if (tileset == null) continue;

            TextureRegion baseRegion = resolveTilesetTexture(directory, tileset);
            if (baseRegion == null) {
                System.err.println("UILoader WARNING: Could not find texture for tileset: " + tileset.name);
                continue;
            }

            Texture texture = baseRegion.getTexture();
            int firstGid = tileset.firstGid;
            int columns = Math.max(1, tileset.columns);
            int tileWidth = Math.max(1, tileset.tileWidth);
            int tileHeight = Math.max(1, tileset.tileHeight);
            int tileCount = Math.max(0, tileset.tileCount);
            int margin = Math.max(0, tileset.margin);
            int spacing = Math.max(0, tileset.spacing);

            for (int localId = 0; localId < tileCount; localId++) {
                // Example: 4 columns, 16 px tiles, margin 1, spacing 2, firstgid 1; local id 5 is
                // row 1, column 1, so x = y = 1 + 18 = 19, stored as gid 6.
                int row = localId / columns;
                int col = localId % columns;

                int x = margin + col * (tileWidth + spacing);
                int y = margin + row * (tileHeight + spacing);

                // A tile running past the texture edge gets no entry, so its gid is absent from
                // the map.
                if (x < 0 || y < 0 || x + tileWidth > texture.getWidth() || y + tileHeight > texture.getHeight()) {
                    continue;
                }

                TextureRegion region = new TextureRegion(texture, x, y, tileWidth, tileHeight);
                tileTextureMap.put(firstGid + localId, region);
            }

            System.out.println("UILoader: Loaded " + tileCount + " tiles for tileset '" + tileset.name + "'");
        }

        return tileTextureMap;
    }

    /**
     * A non-blank source means an external TSX file, and if that fails the tileset is dropped
     * without falling back to fields in the reference. Otherwise the fields are read from the
     * reference, with sizes clamped to at least 1 and counts and offsets to at least 0.
     */
    private static TilesetDef resolveTileset(JsonValue tilesetRef) {
        int firstGid = tilesetRef.getInt("firstgid", 1);
        String source = tilesetRef.getString("source", null);

        if (source != null && !source.isBlank()) {
            TilesetDef external = parseExternalTileset(firstGid, source);
            if (external != null) return external;
            System.err.println("UILoader WARNING: Failed to parse external tileset: " + source);
            return null;
        }

        TilesetDef embedded = new TilesetDef();
        embedded.firstGid = firstGid;
        embedded.name = tilesetRef.getString("name", "");
        embedded.image = normalizePath(tilesetRef.getString("image", null));
        embedded.columns = Math.max(1, tilesetRef.getInt("columns", 1));
        embedded.tileWidth = Math.max(1, tilesetRef.getInt("tilewidth", 1));
        embedded.tileHeight = Math.max(1, tilesetRef.getInt("tileheight", 1));
        embedded.tileCount = Math.max(0, tilesetRef.getInt("tilecount", 0));
        embedded.margin = Math.max(0, tilesetRef.getInt("margin", 0));
        embedded.spacing = Math.max(0, tilesetRef.getInt("spacing", 0));
        return embedded;
    }

    /**
     * Returns null when no candidate file exists or when parsing throws anything; the image path
     * is resolved against the TSX file's location.
     */
    private static TilesetDef parseExternalTileset(int firstGid, String source) {
        String tsxPath = resolveTilesetSourcePath(source);
        if (tsxPath == null) return null;

        try {
            XmlReader xml = new XmlReader();
            XmlReader.Element root = xml.parse(Gdx.files.internal(tsxPath));

            TilesetDef def = new TilesetDef();
            def.firstGid = firstGid;
            def.name = root.getAttribute("name", "");
            def.columns = Math.max(1, root.getIntAttribute("columns", 1));
            def.tileWidth = Math.max(1, root.getIntAttribute("tilewidth", 1));
            def.tileHeight = Math.max(1, root.getIntAttribute("tileheight", 1));
            def.tileCount = Math.max(0, root.getIntAttribute("tilecount", 0));
            def.margin = Math.max(0, root.getIntAttribute("margin", 0));
            def.spacing = Math.max(0, root.getIntAttribute("spacing", 0));

            XmlReader.Element image = root.getChildByName("image");
            if (image != null) {
                String imageSource = image.getAttribute("source", null);
                def.image = resolveRelativePath(tsxPath, imageSource);
            }

            return def;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String resolveTilesetSourcePath(String source) {
        String normalized = normalizePath(source);
        if (normalized == null || normalized.isBlank()) return null;

        List<String> candidates = new ArrayList<>();
        candidates.add(normalized);

        String noParentPrefix = normalized;
        while (noParentPrefix.startsWith("../")) {
            noParentPrefix = noParentPrefix.substring(3);
        }
        if (!noParentPrefix.equals(normalized) && !noParentPrefix.isBlank()) {
            candidates.add(noParentPrefix);
        }

        // The file name is also tried under three fixed folders, and the first path that exists as
        // an internal file wins. For example, ../tilesets/menu.tsx normalizes to
        // tilesets/menu.tsx, so the tries are that, then ui-tilesets/menu.tsx,
        // level-editor/menu.tsx and levels/tilesets/menu.tsx.
        String baseName = basename(noParentPrefix);
        if (!baseName.isBlank()) {
            candidates.add("ui-tilesets/" + baseName);
            candidates.add("level-editor/" + baseName);
            candidates.add("levels/tilesets/" + baseName);
        }

        for (String candidate : candidates) {
            FileHandle file = Gdx.files.internal(candidate);
            if (file.exists()) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Uses the image path as given if it already exists internally; otherwise it joins the path to
     * the TSX file's folder, e.g. ui-tilesets/menu.tsx with menu.png gives ui-tilesets/menu.png,
     * even if that file is absent.
     */
    private static String resolveRelativePath(String basePath, String relativePath) {
        if (relativePath == null || relativePath.isBlank()) return null;

        String normalizedRelative = normalizePath(relativePath);
        if (normalizedRelative != null && !normalizedRelative.isBlank() && Gdx.files.internal(normalizedRelative).exists()) {
            return normalizedRelative;
        }

        int slash = basePath.lastIndexOf('/');
        String parent = (slash >= 0) ? basePath.substring(0, slash + 1) : "";

        String combined = normalizePath(parent + relativePath);
        return (combined == null || combined.isBlank()) ? normalizedRelative : combined;
    }

    /**
     * Keys are tried in order (raw path, lowercased path, bare file name, tileset name), each
     * first as a Texture and then as a TextureRegion, and an exception just moves on. Example:
     * images/Menu.png also tries images/menu.png and Menu.
     */
    private static TextureRegion resolveTilesetTexture(AssetDirectory directory, TilesetDef tileset) {
        String rawImage = tileset.image;
        String[] possibleKeys = {
                rawImage,
                (rawImage != null) ? rawImage.toLowerCase(Locale.ROOT) : null,
                basenameWithoutExtension(rawImage),
                tileset.name
        };

        for (String key : possibleKeys) {
            if (key == null || key.isBlank()) continue;
            try {
                Texture tex = directory.getEntry(key, Texture.class);
                if (tex != null) return new TextureRegion(tex);
            } catch (Exception ignored) {}
            try {
                TextureRegion reg = directory.getEntry(key, TextureRegion.class);
                if (reg != null) return reg;
            } catch (Exception ignored) {}
        }

        System.err.println("UILoader FAILED: Directory does not contain an asset matching any of these keys: " + Arrays.toString(possibleKeys));
        return null;
    }

    /**
     * Turns backslashes into slashes, drops empty and . segments, and lets .. remove the previous
     * segment, e.g. a\b/../c/./d.png becomes a/c/d.png. A .. with nothing before it is discarded,
     * and no leading slash is kept.
     */
    private static String normalizePath(String path) {
        if (path == null) return null;
        String cleaned = path.replace('\\', '/').trim();
        // A blank path gives an empty string rather than null, and callers treat both as unusable.
        if (cleaned.isEmpty()) return "";

        String[] parts = cleaned.split("/");
        ArrayDeque<String> stack = new ArrayDeque<>();
        for (String part : parts) {
            if (part.isEmpty() || ".".equals(part)) continue;
            if ("..".equals(part)) {
                if (!stack.isEmpty()) stack.removeLast();
                continue;
            }
            stack.addLast(part);
        }
        return String.join("/", stack);
    }

    private static String basename(String path) {
        if (path == null || path.isBlank()) return "";
        int slash = path.lastIndexOf('/');
        return (slash >= 0) ? path.substring(slash + 1) : path;
    }

    private static String basenameWithoutExtension(String path) {
        if (path == null || path.isBlank()) return "";
        int slash = path.lastIndexOf('/');
        String base = (slash >= 0) ? path.substring(slash + 1) : path;
        int dot = base.lastIndexOf('.');
        // Requiring dot > 0 keeps a name that starts with a dot whole.
        return (dot > 0) ? base.substring(0, dot) : base;
    }

    /**
     * Tileset fields from either source; image stays null when none is given, leaving only the
     * name as a usable texture key.
     */
    private static final class TilesetDef {
        int firstGid;
        String name = "";
        String image;
        int columns = 1;
        int tileWidth = 1;
        int tileHeight = 1;
        int tileCount = 0;
        int margin = 0;
        int spacing = 0;
    }
}
