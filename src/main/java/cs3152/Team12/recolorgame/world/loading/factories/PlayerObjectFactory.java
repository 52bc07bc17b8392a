/*
 * Builds the level's single player actor from a Tiled object, or at a fallback spot when no object
 * is given. Each setting is taken from the object's own field or property first, then the layer
 * property, then a hard default. Size comes from the object-size settings and an aspect ratio
 * chosen by resolvePlayerAspectRatio. Per-color health is read through readColorStartingHealth.
 * buildPlayerData packs the values into the JSON that the Player constructor consumes. The
 * finished player is stored on the level, so any later call to create for a second player
 * definition only warns.
 */
package cs3152.Team12.recolorgame.world.loading.factories;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.actors.characters.Player;
import cs3152.Team12.recolorgame.base.PaintColor;
import cs3152.Team12.recolorgame.world.loading.TiledJsonUtils;
import cs3152.Team12.recolorgame.world.loading.TiledLoadContext;
import cs3152.Team12.recolorgame.world.loading.TiledObjectFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayerObjectFactory implements TiledObjectFactory {

    @Override
    public String key() {
        return "player";
    }

    @Override
    public void create(TiledLoadContext ctx, JsonValue layer, JsonValue object, int gid, int index) {
        // Only the first player definition is used; the level's player is set near the end of this
        // method, so each later call finds it non-null and returns after warning.
        if (ctx.level().getPlayer() != null) {
            ctx.report().warn("Multiple player definitions found; ignoring duplicate on layer '" +
                (layer == null ? "<default>" : layer.getString("name", "")) + "'.");
            return;
        }

        // Height is derived from the pixel width times the aspect ratio, so the player keeps its
        // image proportions; e.g. 475 px wide with ratio 1.8 gives 855 px tall before conversion
        // to world units.
        float normalizedPlayerWidthPixels = resolvePlayerWidthPixels(ctx);

        float playerWidth = ctx.pixelsToWorldWidth(normalizedPlayerWidthPixels);
        float aspectRatio = resolvePlayerAspectRatio(ctx, object);
        float playerHeight = ctx.pixelsToWorldHeight(normalizedPlayerWidthPixels * aspectRatio);

        //process object data
        Vector2 playerPos;
        if (object != null) {
            playerPos = ctx.objectToWorldCenter(object);
        } else {
            // The fallback spawn is x = 1.5 and y = 2, with y capped at one unit below the board
            // top; a board 2.5 units high gives y = 1.5.
            playerPos = new Vector2(1.5f, Math.min(ctx.level().getBoardHeight() - 1f, 2f));
            ctx.report().warn("No Player object found; spawning default player at fallback position.");
        }

        //resolve values to defaults where not provided from input json
        if (playerWidth <= 0f) playerWidth = 1f;
        if (playerHeight <= 0f) playerHeight = 1.8f;

        // A missing or unparseable color parses to null, which becomes "RED" below.
        PaintColor parsedPlayerColor = TiledJsonUtils.parsePaintColor(
                TiledJsonUtils.firstNonBlank(
                        TiledJsonUtils.readObjectFieldOrProperty(object, "color"),
                        TiledJsonUtils.readLayerProperty(layer, "color")));

        String playerColor = parsedPlayerColor == null ? "RED" : parsedPlayerColor.name();

        // Starting health defaults to 50 and is the fallback for each color that has no value of
        // its own.
        int startingHealth = TiledJsonUtils.parseIntOrDefault(
                TiledJsonUtils.firstNonBlank(
                        TiledJsonUtils.readObjectFieldOrProperty(object, "startingHealth"),
                        TiledJsonUtils.readLayerProperty(layer, "startingHealth")),
                50);

        int redStartingHealth = readColorStartingHealth(object, layer, "redStartingHealth", startingHealth);
        int greenStartingHealth = readColorStartingHealth(object, layer, "greenStartingHealth", startingHealth);
        int blueStartingHealth = readColorStartingHealth(object, layer, "blueStartingHealth", startingHealth);

        int maxHealth = TiledJsonUtils.parseIntOrDefault(
                TiledJsonUtils.firstNonBlank(
                        TiledJsonUtils.readObjectFieldOrProperty(object, "maxHealth"),
                        TiledJsonUtils.readLayerProperty(layer, "maxHealth")),
                60);
        // Max health is raised to at least the largest per-color starting health and to at least
        // 1; e.g. maxHealth 40 with blue starting at 70 becomes 70.
        maxHealth = Math.max(1, Math.max(maxHealth, Math.max(redStartingHealth, Math.max(greenStartingHealth, blueStartingHealth))));

        JsonValue playerData = buildPlayerData(
            playerPos,
            playerColor,
            maxHealth,
            redStartingHealth,
            greenStartingHealth,
            blueStartingHealth,
            playerWidth,
            playerHeight);

        //injection to player actor
        Player player = new Player(ctx.units(), playerData);
        player.getObstacle().setName("player");
        // Registering the player here is what makes later calls to create treat themselves as
        // duplicates; the sensor is created only after the player is on the level.
        ctx.level().setPlayer(player);
        ctx.level().addSprite(player);
        player.createSensor();
    }

    /**
     * Reads "width_pixels" from the "player" entry of the object-size settings, using 475 when the
     * settings, the entry or the key is absent.
     */
    private float resolvePlayerWidthPixels(TiledLoadContext ctx) {
        JsonValue sizeSettings = ctx.objectSizeSettings();
        JsonValue playerSizeSettings = sizeSettings == null ? null : sizeSettings.get("player");
        return playerSizeSettings == null ? 475f : playerSizeSettings.getFloat("width_pixels", 475f);
    }

    /**
     * The ratio is height over width, tried in order: the loaded "player" texture, then the Tiled
     * object's box, then 1.8. Any exception from the asset lookup is swallowed so the next source
     * is tried. Object sizes missing from the JSON default to the map tile size.
     */
    private float resolvePlayerAspectRatio(TiledLoadContext ctx, JsonValue object) {
        try {
            Texture playerTexture = ctx.level().getDirectory().getEntry("player", Texture.class);
            if (playerTexture != null && playerTexture.getWidth() > 0) {
                return (float) playerTexture.getHeight() / playerTexture.getWidth();
            }
        } catch (Exception ignored) {
        }

        if (object != null) {
            float objectWidth = object.getFloat("width", ctx.mapTileW());
            float objectHeight = object.getFloat("height", ctx.mapTileH());
            if (objectWidth > 0f) {
                return objectHeight / objectWidth;
            }
        }

        return 1.8f;
    }

    /**
     * Uses the same object-then-layer precedence as the other settings, falling back to the shared
     * starting health.
     */
    private int readColorStartingHealth(JsonValue object, JsonValue layer, String propertyName, int fallback) {
        return TiledJsonUtils.parseIntOrDefault(
                TiledJsonUtils.firstNonBlank(
                        TiledJsonUtils.readObjectFieldOrProperty(object, propertyName),
                        TiledJsonUtils.readLayerProperty(layer, propertyName)),
                fallback);
    }

    private JsonValue buildPlayerData(Vector2 playerPos, String playerColor,
                                   int maxHealth, int redStartingHealth, int greenStartingHealth, int blueStartingHealth,
                                   float playerWidth, float playerHeight) {
        // LinkedHashMap keeps the keys in insertion order for the JSON conversion; position is a
        // two-element list [x, y] and density is fixed at 0.6.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("position", List.of(playerPos.x, playerPos.y));
        data.put("color", playerColor);
        data.put("entity_type", "player");
        data.put("maxHealth", maxHealth);
        data.put("red_startingHealth", redStartingHealth);
        data.put("green_startingHealth", greenStartingHealth);
        data.put("blue_startingHealth", blueStartingHealth);
        data.put("width", playerWidth);
        data.put("height", playerHeight);
        data.put("density", 0.6f);

        return TiledJsonUtils.toJsonValue(data);
    }
}
