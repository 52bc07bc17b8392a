/*
 * Builds the EnemyVisuals for an Enemy from the shared AssetDirectory, taking a path chosen by
 * enemy type. Spikes get one frame cut from a three-column sheet. Sprinklers get per-color active
 * and neutralized animations plus a static texture. Mobs get tinted frames from a grayscale sheet
 * plus an optional ready-to-boom animation. Optional textures go through tryLoadTexture, which
 * turns a failed lookup into null, and tuning numbers come from the "enemy" block of the
 * "constants" JSON, with built-in fallbacks when a block or key is absent. The last-resort lookups
 * call directory.getEntry directly and are not guarded.
 */
package cs3152.Team12.recolorgame.world.loading.factories;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.actors.characters.Animations;
import cs3152.Team12.recolorgame.actors.characters.Enemy;
import cs3152.Team12.recolorgame.actors.characters.EnemyVisuals;
import cs3152.Team12.recolorgame.base.PaintColor;
import cs3152.Team12.recolorgame.core.RecolorRoot;
import cs3152.Team12.recolorgame.graphics.GrayscaleTint;

import edu.cornell.gdiac.assets.AssetDirectory;

import java.util.HashMap;
import java.util.Map;

final class EnemyAppearanceFactory {
    private static final int ENEMY_FRAME_COUNT = 4;
    private static final int SPIKE_FRAME_COUNT = 3;

    /**
     * Taken once in the constructor and used for every lookup this factory makes.
     */
    private final AssetDirectory directory;

    EnemyAppearanceFactory() {
        this.directory = RecolorRoot.Directory.getDirectory();
    }

    /**
     * The switch expression has no default, so each enemy type constant needs its own case here; a
     * null type throws.
     */
    EnemyVisuals create(Enemy enemy) {
        return switch (enemy.getEnemyType()) {
            case SPIKE -> createSpikeVisuals(enemy.getColor());
            case SPRINKLER -> createSprinklerVisuals(enemy.getColor());
            case MOB -> createMobVisuals(enemy.getColor());
        };
    }

    private EnemyVisuals createSpikeVisuals(PaintColor color) {
        Texture spikeTexture = resolveSpikeTextureSheet();
        TextureRegion frame = resolveSpikeFrame(spikeTexture, color);
        // A missing sheet gives an empty frame array, and spikes never carry animations or a boom
        // animation.
        return new EnemyVisuals(
                frame == null ? new TextureRegion[0] : new TextureRegion[]{frame},
                null,
                Map.of(),
                Map.of(),
                null
        );
    }

    private EnemyVisuals createSprinklerVisuals(PaintColor color) {
        JsonValue sprinklerSettings = getObject(resolveEnemySettings(), "sprinkler");
        // Settings are clamped, e.g. animation_frames 0 becomes 1 and frame_duration -0.2 becomes
        // 0.
        int animationFrames = readPositiveInt(sprinklerSettings, "animation_frames", 24);
        int neutralizedAnimationFrames = readPositiveInt(sprinklerSettings, "neutralized_animation_frames", 16);
        float frameDuration = readNonNegativeFloat(sprinklerSettings, "frame_duration", 0.075f);

        HashMap<PaintColor, Animation<TextureRegion>> activeAnimations = new HashMap<>();
        HashMap<PaintColor, Animation<TextureRegion>> neutralizedAnimations = new HashMap<>();
        // Both maps are filled per PaintColor from the asset prefix, and the active animation for
        // the enemy's own color is picked at 140, which gives null when that color has no entry.
        Animations.initColorAnimations(directory, "sprinkler", animationFrames, frameDuration, activeAnimations);
        Animations.initColorAnimations(directory, "neutralized-sprinkler", neutralizedAnimationFrames, frameDuration, neutralizedAnimations);

        Texture sprinklerTexture = resolveSprinklerTexture(color);
        TextureRegion[] frames = sprinklerTexture == null
                ? new TextureRegion[0]
                : new TextureRegion[]{new TextureRegion(sprinklerTexture)};
        return new EnemyVisuals(
                frames,
                activeAnimations.get(color),
                activeAnimations,
                neutralizedAnimations,
                null
        );
    }

    private EnemyVisuals createMobVisuals(PaintColor color) {
        Texture enemyTexture = resolveEnemyTexture(color);
        TextureRegion[] frames = resolveEnemyFrames(enemyTexture, color);
        return new EnemyVisuals(
                frames,
                null,
                Map.of(),
                Map.of(),
                resolveEnemyReadyToBoomAnimation(color)
        );
    }

    private TextureRegion[] resolveEnemyFrames(Texture enemyTexture, PaintColor color) {
        if (enemyTexture == null) return new TextureRegion[0];

        // The grayscale sheet is tinted into one animation per color with ENEMY_FRAME_COUNT
        // frames; only the key frames are kept, so the 5f duration has no effect here.
        HashMap<PaintColor, Animation<TextureRegion>> tinted =
                GrayscaleTint.tintAnimationSheet(enemyTexture, ENEMY_FRAME_COUNT, 5f, 1, 1);
        Animation<TextureRegion> anim = tinted.get(color);
        // If no tinted animation exists for the color, including a null color, the whole texture
        // becomes one frame.
        if (anim == null) return new TextureRegion[]{ new TextureRegion(enemyTexture) };
        return anim.getKeyFrames();
    }

    private Animation<TextureRegion> resolveEnemyReadyToBoomAnimation(PaintColor color) {
        // Ready-to-boom tuning sits under enemy.bat in the constants; with no such block the mob
        // gets no boom animation.
        JsonValue enemyBurstSettings = getObject(resolveEnemySettings(), "bat");
        if (enemyBurstSettings == null) return null;

        int frameCount = readPositiveInt(enemyBurstSettings, "ready_boom_frames", 8);
        if (frameCount <= 0) return null;

        // "bat-explode" is preferred, and "bat-ready-boom" is only tried when it is missing.
        Texture texture = tryLoadTexture("bat-explode");
        if (texture == null) {
            texture = tryLoadTexture("bat-ready-boom");
        }
        if (texture == null) return null;

        float frameDuration = readNonNegativeFloat(enemyBurstSettings, "ready_boom_frame_duration", 0.1f);
        HashMap<PaintColor, Animation<TextureRegion>> tinted =
                GrayscaleTint.tintAnimationSheet(texture, frameCount, frameDuration, 1, 1);
        return tinted.get(color);
    }

    private Texture resolveSpikeTextureSheet() {
        Texture spikeSheet = tryLoadTexture("spike-sheet");
        // The plain "spike" fallback is fetched without the try wrapper, so a missing entry here
        // can throw.
        return spikeSheet != null ? spikeSheet : directory.getEntry("spike", Texture.class);
    }

    private TextureRegion resolveSpikeFrame(Texture spikeTexture, PaintColor color) {
        if (spikeTexture == null) return null;
        int frameWidth = spikeTexture.getWidth() / SPIKE_FRAME_COUNT;
        // The sheet is split only when its width divides evenly into three columns, e.g. 300
        // pixels gives 100-pixel frames, while 301 pixels, or any width under 3, uses the whole
        // texture as the frame.
        if (frameWidth <= 0 || spikeTexture.getWidth() % SPIKE_FRAME_COUNT != 0) {
            return new TextureRegion(spikeTexture);
        }

        TextureRegion[][] split = TextureRegion.split(
                spikeTexture,
                frameWidth,
                spikeTexture.getHeight()
        );
        // Row 0 is used, and the column comes from the color: RED 0, GREEN 1, BLUE 2, and null 0.
        return split[0][getSpikeFrameIndex(color)];
    }

    private int getSpikeFrameIndex(PaintColor color) {
        if (color == null) return 0;
        return switch (color) {
            case RED -> 0;
            case GREEN -> 1;
            case BLUE -> 2;
        };
    }

    private Texture resolveEnemyTexture(PaintColor color) {
        // The generic "bat" texture wins; color-specific names such as "red_bat" are only tried
        // when it is missing.
        Texture enemyTexture = tryLoadTexture("bat");
        if (enemyTexture != null) return enemyTexture;

        String fallbackKey = "bat";
        if (color != null) {
            fallbackKey = switch (color) {
                case RED -> "red_bat";
                case GREEN -> "green_bat";
                case BLUE -> "blue_bat";
            };
        }
        Texture fallbackTexture = tryLoadTexture(fallbackKey);
        return fallbackTexture != null ? fallbackTexture : directory.getEntry("bat", Texture.class);
    }

    private Texture resolveSprinklerTexture(PaintColor color) {
        // BLUE and GREEN get their own key, and any other color, including null, uses the red one.
        // Lookups then try the underscore form, e.g. "blue_sprinkler", then "green-sprinkler", and
        // finally "bat".
        String key = "red-sprinkler";
        if (color == PaintColor.BLUE) {
            key = "blue-sprinkler";
        } else if (color == PaintColor.GREEN) {
            key = "green-sprinkler";
        }
        Texture texture = tryLoadTexture(key);
        if (texture == null) {
            texture = tryLoadTexture(key.replace("-", "_"));
        }
        if (texture == null) {
            texture = tryLoadTexture("green-sprinkler");
        }
        return texture != null ? texture : directory.getEntry("bat", Texture.class);
    }

    private Texture tryLoadTexture(String key) {
        // A null or blank key returns null without a lookup, and any exception from getEntry also
        // becomes null.
        if (key == null || key.isBlank()) return null;
        try {
            return directory.getEntry(key, Texture.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    private JsonValue resolveEnemySettings() {
        try {
            JsonValue constants = directory.getEntry("constants", JsonValue.class);
            // Any failure to read the constants gives null, which makes every settings reader fall
            // back to its default.
            return constants == null ? null : constants.get("enemy");
        } catch (Exception ignored) {
            return null;
        }
    }

    private JsonValue getObject(JsonValue parent, String key) {
        return parent == null ? null : parent.get(key);
    }

    private float readFloat(JsonValue settings, String key, float fallback) {
        return settings == null ? fallback : settings.getFloat(key, fallback);
    }

    private float readNonNegativeFloat(JsonValue settings, String key, float fallback) {
        return Math.max(0f, readFloat(settings, key, fallback));
    }

    /**
     * Null settings return the fallback unclamped; otherwise the value is raised to at least 1.
     */
    private int readPositiveInt(JsonValue settings, String key, int fallback) {
        if (settings == null) return fallback;
        return Math.max(1, settings.getInt(key, fallback));
    }
}
