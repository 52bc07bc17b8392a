/*
 * Stand-in for the edu.cornell.gdiac course library, which no registry serves,
 * written from this project's calls alone. It loads through libGDX's AssetManager.
 */
package edu.cornell.gdiac.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import edu.cornell.gdiac.audio.AudioSource;
import edu.cornell.gdiac.audio.SoundEffect;

import java.util.HashMap;
import java.util.Map;

/**
 * A directory of assets by key, read from a JSON file of this form (paths are internal paths):
 * <pre>
 * { "textures": { "key": "file.png", "sheet": { "file": "sheet.png", "regions": { "name": [x, y, w, h] } } },
 *   "jsons":    { "key": "file.json" },
 *   "fonts":    { "key": "file.fnt" },
 *   "sounds":   { "key": "file.wav" },
 *   "music":    { "key": "file.ogg" } }
 * </pre>
 * A region is asked for as "sheet.name"; a texture's own key also gives a region of the whole texture.
 */
public class AssetDirectory {
    private final AssetManager manager = new AssetManager();
    private final JsonValue index;
    private final Map<String, String> textureFiles = new HashMap<>();
    private final Map<String, int[]> regionBounds = new HashMap<>();
    private final Map<String, String> jsonFiles = new HashMap<>();
    private final Map<String, String> fontFiles = new HashMap<>();
    private final Map<String, String> soundFiles = new HashMap<>();
    private final Map<String, String> musicFiles = new HashMap<>();
    /** Each asset made from a loaded one, made once so that every caller gets the same object. */
    private final Map<String, Object> made = new HashMap<>();

    public AssetDirectory(String file) {
        index = new JsonReader().parse(Gdx.files.internal(file));
        for (JsonValue entry = child("textures"); entry != null; entry = entry.next) {
            if (entry.isString()) {
                textureFiles.put(entry.name, entry.asString());
                continue;
            }
            textureFiles.put(entry.name, entry.getString("file"));
            JsonValue regions = entry.get("regions");
            for (JsonValue region = regions == null ? null : regions.child; region != null; region = region.next) {
                regionBounds.put(entry.name + "." + region.name, region.asIntArray());
            }
        }
        readFiles("jsons", jsonFiles);
        readFiles("fonts", fontFiles);
        readFiles("sounds", soundFiles);
        readFiles("music", musicFiles);
    }

    private JsonValue child(String section) {
        JsonValue value = index.get(section);
        return value == null ? null : value.child;
    }

    private void readFiles(String section, Map<String, String> files) {
        for (JsonValue entry = child(section); entry != null; entry = entry.next) {
            files.put(entry.name, entry.asString());
        }
    }

    /** Queues every entry of the directory for loading. */
    public void loadAssets() {
        for (String path : textureFiles.values()) {
            manager.load(path, Texture.class);
        }
        for (String path : fontFiles.values()) {
            manager.load(path, BitmapFont.class);
        }
        for (String path : soundFiles.values()) {
            manager.load(path, Sound.class);
        }
    }

    /** Loads for at most the given time; true when everything is loaded. */
    public boolean update(int millis) {
        return manager.update(millis);
    }

    public float getProgress() {
        return manager.getProgress();
    }

    public void finishLoading() {
        manager.finishLoading();
    }

    /** The asset of that key and type, or null where there is none. */
    @SuppressWarnings("unchecked")
    public <T> T getEntry(String key, Class<T> type) {
        String madeKey = type.getName() + ":" + key;
        if (made.containsKey(madeKey)) {
            return (T) made.get(madeKey);
        }
        Object asset = null;
        if (type == Texture.class) {
            asset = loaded(textureFiles.get(key), Texture.class);
        } else if (type == TextureRegion.class) {
            asset = makeRegion(key);
        } else if (type == JsonValue.class && jsonFiles.containsKey(key)) {
            asset = new JsonReader().parse(Gdx.files.internal(jsonFiles.get(key)));
        } else if (type == BitmapFont.class) {
            asset = loaded(fontFiles.get(key), BitmapFont.class);
        } else if (type == SoundEffect.class) {
            Sound sound = loaded(soundFiles.get(key), Sound.class);
            asset = sound == null ? null : new SoundEffect(sound);
        } else if (type == AudioSource.class && musicFiles.containsKey(key)) {
            asset = new AudioSource(Gdx.files.internal(musicFiles.get(key)));
        }
        if (asset != null && type != Texture.class && type != BitmapFont.class) {
            made.put(madeKey, asset);
        }
        return (T) asset;
    }

    private <T> T loaded(String path, Class<T> type) {
        return path != null && manager.isLoaded(path, type) ? manager.get(path, type) : null;
    }

    private TextureRegion makeRegion(String key) {
        int[] bounds = regionBounds.get(key);
        if (bounds != null) {
            Texture texture = loaded(textureFiles.get(key.substring(0, key.lastIndexOf('.'))), Texture.class);
            return texture == null ? null : new TextureRegion(texture, bounds[0], bounds[1], bounds[2], bounds[3]);
        }
        Texture texture = loaded(textureFiles.get(key), Texture.class);
        return texture == null ? null : new TextureRegion(texture);
    }

    /** Unloads every loaded asset; the directory can be loaded again. */
    public void unloadAssets() {
        made.clear();
        manager.clear();
    }

    public void dispose() {
        made.clear();
        manager.dispose();
    }
}
