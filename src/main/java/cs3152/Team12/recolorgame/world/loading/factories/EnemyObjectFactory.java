/*
 * Converts a Tiled enemy object into an Enemy sprite. Each setting is read through
 * context.readSetting, which takes the object, its layer and gid. The settings are packed into a
 * JSON description that the Enemy constructor consumes. After construction, visuals come from one
 * shared EnemyAppearanceFactory, the obstacle is named "enemy_" plus the index, and the enemy is
 * added to the level. Patrol paths are looked up by path_id in the context's enemy path table and
 * are written into the data only when they have at least two points.
 */
package cs3152.Team12.recolorgame.world.loading.factories;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.actors.characters.Enemy;
import cs3152.Team12.recolorgame.base.PaintColor;
import cs3152.Team12.recolorgame.world.loading.TiledJsonUtils;
import cs3152.Team12.recolorgame.world.loading.TiledLoadContext;
import cs3152.Team12.recolorgame.world.loading.TiledObjectFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Factory for enemy objects.
 */
public class EnemyObjectFactory implements TiledObjectFactory {

    /**
     * Created when this factory is constructed, so it reads the root asset directory at that
     * moment.
     */
    private final EnemyAppearanceFactory appearanceFactory = new EnemyAppearanceFactory();

    @Override public String key() { return "enemy"; }

    @Override
    public void create(TiledLoadContext context, JsonValue layer, JsonValue object, int gid, int index) {
        Vector2 enemyPos = context.objectToWorldCenter(object);

        // A blank or missing enemy_type defaults to "mob", and size resolution compares it
        // case-insensitively.
        String enemyType = TiledJsonUtils.firstNonBlank(context.readSetting(object, layer, gid, "enemy_type"), "mob");
        float enemyVisualW = resolveEnemyWidth(context, object, enemyType);
        float enemyVisualH = resolveEnemyHeight(context, object, enemyType);

        // Defaults when a setting is absent: speed 2, direction 1, path_mode "loop",
        // shoot_interval 2.5, shoot_launch_speed 6.5.
        float speed = TiledJsonUtils.parseFloatOrDefault(context.readSetting(object, layer, gid, "speed"), 2f);
        float direction = TiledJsonUtils.parseFloatOrDefault(context.readSetting(object, layer, gid, "direction"), 1f);
        String pathId = context.readSetting(object, layer, gid, "path_id");
        String pathMode = TiledJsonUtils.firstNonBlank(context.readSetting(object, layer, gid, "path_mode"), "loop");
        PaintColor parsedColor = TiledJsonUtils.parsePaintColor(context.readSetting(object, layer, gid, "color"));
        // An unset or unparsed color becomes "RED", except for spikes, which get null, so no color
        // entry is written for them at 379.
        String enemyColor = parsedColor == null
                ? ("spike".equalsIgnoreCase(enemyType) ? null : "RED")
                : parsedColor.name();
        // A null path_id skips the table lookup and leaves the enemy without a patrol path.
        Array<Vector2> patrolPath = pathId == null ? null : context.enemyPaths().get(pathId);
        // Boolean.parseBoolean is true only for "true" in any letter case; a null or any other
        // text gives false.
        boolean canShoot = Boolean.parseBoolean(context.readSetting(object, layer, gid, "can_shoot"));
        float shootInterval = TiledJsonUtils.parseFloatOrDefault(context.readSetting(object, layer, gid, "shoot_interval"), 2.5f);
        float shootLaunchSpeed = TiledJsonUtils.parseFloatOrDefault(context.readSetting(object, layer, gid, "shoot_launch_speed"), 6.5f);
        // A null result leaves shoot_direction out of the data entirely.
        String shootDirection = TiledJsonUtils.firstNonBlank(context.readSetting(object, layer, gid, "shoot_direction"));
        JsonValue enemyData = buildEnemyData(enemyPos, enemyColor, enemyType, speed, direction,
                enemyVisualW, enemyVisualH, pathMode, patrolPath,
                canShoot, shootInterval, shootLaunchSpeed, shootDirection);
        Enemy enemy = new Enemy(context.units(), enemyData);
        enemy.applyVisuals(appearanceFactory.create(enemy));
        enemy.getObstacle().setName("enemy_" + index);
        context.level().addSprite(enemy);
    }

    private float resolveEnemyWidth(TiledLoadContext context, JsonValue object, String enemyType) {
        // Mob size ignores the Tiled object and uses enemy.bat width_pixels from the size settings
        // (default 400) converted to world units. Other types scale the object width by the tile
        // ratio, and both paths are raised to at least 0.8.
        if ("mob".equalsIgnoreCase(enemyType)) {
            JsonValue sizeSettings = context.objectSizeSettings();
            JsonValue enemySettings = sizeSettings == null ? null : sizeSettings.get("enemy");
            JsonValue batSettings = enemySettings == null ? null : enemySettings.get("bat");
            return Math.max(0.8f, context.pixelsToWorldWidth(batSettings == null ? 400f : batSettings.getFloat("width_pixels", 400f)));
        }
        // A missing width counts as one tile, e.g. a 32-pixel spike on 32-pixel tiles with tile
        // width 0.5 gives 0.5, which is raised to 0.8.
        return Math.max(0.8f, (object.getFloat("width", context.mapTileW()) / context.mapTileW()) * context.tileSizeW());
    }

    private float resolveEnemyHeight(TiledLoadContext context, JsonValue object, String enemyType) {
        // Height follows the same rules as width, using height_pixels and the tile heights.
        if ("mob".equalsIgnoreCase(enemyType)) {
            JsonValue sizeSettings = context.objectSizeSettings();
            JsonValue enemySettings = sizeSettings == null ? null : sizeSettings.get("enemy");
            JsonValue batSettings = enemySettings == null ? null : enemySettings.get("bat");
            return Math.max(0.8f, context.pixelsToWorldHeight(batSettings == null ? 400f : batSettings.getFloat("height_pixels", 400f)));
        }
        return Math.max(0.8f, (object.getFloat("height", context.mapTileH()) / context.mapTileH()) * context.tileSizeH());
    }

    private JsonValue buildEnemyData(Vector2 enemyPos,
                                     String enemyColor,
                                     String enemyType,
                                     float speed,
                                     float direction,
                                     float enemyVisualW,
                                     float enemyVisualH,
                                     String pathMode,
                                     Array<Vector2> patrolPath,
                                     boolean canShoot,
                                     float shootInterval,
                                     float shootLaunchSpeed,
                                     String shootDirection) {
        // LinkedHashMap keeps the keys in insertion order in the generated JSON.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("position", List.of(enemyPos.x, enemyPos.y));
        if (enemyColor != null) {
            data.put("color", enemyColor);
        }
        data.put("entity_type", "enemy");
        data.put("enemy_type", enemyType);
        data.put("status", "active");
        data.put("speed", speed);
        data.put("direction", direction);
        // The width is stored under "size" and the height under "visual_height".
        data.put("size", enemyVisualW);
        data.put("visual_height", enemyVisualH);
        data.put("can_shoot", canShoot);
        data.put("shoot_interval", shootInterval);
        data.put("shoot_launch_speed", shootLaunchSpeed);
        if (shootDirection != null) {
            data.put("shoot_direction", shootDirection);
        }

        // Paths with fewer than two points are dropped, and path_mode is then omitted as well.
        if (patrolPath != null && patrolPath.size >= 2) {
            data.put("path_mode", pathMode);
            List<List<Float>> path = new ArrayList<>(patrolPath.size);
            for (Vector2 point : patrolPath) {
                path.add(List.of(point.x, point.y));
            }
            data.put("path", path);
        }
        return TiledJsonUtils.toJsonValue(data);
    }
}
