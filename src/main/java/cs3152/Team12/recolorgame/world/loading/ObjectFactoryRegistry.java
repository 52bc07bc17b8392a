/*
 * Maps object-group keys to TiledObjectFactory instances. The constructor registers six built-in
 * factories. resolve normalizes the requested key and checks the map; if nothing is there, it
 * tries to load a factory class by naming convention and caches it when that works. Keys are
 * normalized on both register and resolve, so variants in case, separators and simple plurals land
 * on the same entry.
 */
package cs3152.Team12.recolorgame.world.loading;

import cs3152.Team12.recolorgame.world.loading.factories.CheckpointObjectFactory;
import cs3152.Team12.recolorgame.world.loading.factories.EnemyObjectFactory;
import cs3152.Team12.recolorgame.world.loading.factories.GoalObjectFactory;
import cs3152.Team12.recolorgame.world.loading.factories.PlayerObjectFactory;
import cs3152.Team12.recolorgame.world.loading.factories.PortalObjectFactory;
import cs3152.Team12.recolorgame.world.loading.factories.TutorialSignObjectFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Resolves object factories for Tiled object groups.
 */
public final class ObjectFactoryRegistry {

    private final Map<String, TiledObjectFactory> factories = new HashMap<>();

    public ObjectFactoryRegistry() {
        register(new EnemyObjectFactory());
        register(new PortalObjectFactory());
        register(new GoalObjectFactory());
        register(new PlayerObjectFactory());
        register(new CheckpointObjectFactory());
        register(new TutorialSignObjectFactory());
    }

    /**
     * A factory with a null or blank key is ignored. A later factory whose key normalizes to the
     * same string replaces the earlier one.
     */
    public void register(TiledObjectFactory factory) {
        if (factory == null || factory.key() == null || factory.key().isBlank()) {
            return;
        }
        factories.put(normalizeKey(factory.key()), factory);
    }

    /**
     * Returns null for a null or blank key, and also when no registered or conventional factory
     * exists. A failed lookup is not cached, so a later call with the same key tries reflection
     * again.
     */
    public TiledObjectFactory resolve(String key) {
        String normalized = normalizeKey(key);
        if (normalized == null) {
            return null;
        }
        TiledObjectFactory factory = factories.get(normalized);
        if (factory != null) {
            return factory;
        }
        // Convention-based fallback, e.g. hud -> HudObjectFactory.
        TiledObjectFactory reflected = tryCreateFactoryByConvention(normalized);
        // Caching the created instance means each later resolve of this key returns the same
        // factory object.
        if (reflected != null) {
            factories.put(normalized, reflected);
        }
        return reflected;
    }

    /**
     * Lower-cases the key, strips underscores, hyphens and spaces, then singularizes it. Example:
     * "Enemies" becomes "enemies", then "enemy", and "Player_Spawns" becomes "playerspawns", then
     * "playerspawn". The length checks stop "ies" and "s" from being reduced to an empty string.
     */
    public static String normalizeKey(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String key = value.trim().toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
        if (key.endsWith("ies") && key.length() > 3) {
            return key.substring(0, key.length() - 3) + "y";
        }
        if (key.endsWith("s") && key.length() > 1) {
            return key.substring(0, key.length() - 1);
        }
        return key;
    }

    /**
     * Builds the class name from the normalized key, so "enemy" looks for EnemyObjectFactory in
     * the factories package. A missing class, a class of the wrong type, or a failure in the
     * no-arg constructor all give null.
     */
    private TiledObjectFactory tryCreateFactoryByConvention(String normalizedKey) {
        String className = "cs3152.Team12.recolorgame.world.loading.factories."
                + toFactoryClassStem(normalizedKey) + "ObjectFactory";
        try {
            Class<?> clazz = Class.forName(className);
            if (!TiledObjectFactory.class.isAssignableFrom(clazz)) {
                return null;
            }
            Object instance = clazz.getDeclaredConstructor().newInstance();
            return (TiledObjectFactory) instance;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Only the first character is upper-cased, so "playerspawn" yields "Playerspawn", not
     * "PlayerSpawn".
     */
    private String toFactoryClassStem(String key) {
        if (key == null || key.isBlank()) {
            return "";
        }
        return Character.toUpperCase(key.charAt(0)) + key.substring(1);
    }
}
