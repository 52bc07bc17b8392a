/*
 * Places the single goal Door of a level from a Tiled goal object. create rejects a null object
 * and any goal object after the first. It sizes the door from the size settings, builds a JSON
 * description for Door, and attaches the "goal" texture and an optional "openDoor" win animation.
 * Finally it hands the door to the level as goal door and sprite. A missing texture aborts
 * placement, while a missing animation only logs a warning.
 */
package cs3152.Team12.recolorgame.world.loading.factories;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.actors.characters.Animations;
import cs3152.Team12.recolorgame.actors.props.Door;
import cs3152.Team12.recolorgame.world.loading.TiledJsonUtils;
import cs3152.Team12.recolorgame.world.loading.TiledLoadContext;
import cs3152.Team12.recolorgame.world.loading.TiledObjectFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Factory for goal objects.
 */
public class GoalObjectFactory implements TiledObjectFactory {

    @Override public String key() { return "goal"; }

    @Override
    public void create(TiledLoadContext context, JsonValue layer, JsonValue object, int gid, int index) {
        if (object == null) {
            context.report().error("Goal factory called with null object.");
            return;
        }
        // Only the first goal object is used; later ones are skipped with a warning.
        if (context.level().getGoalDoor() != null) {
            context.report().warn("Multiple Goal objects found; ignoring duplicate.");
            return;
        }

        Vector2 goalPos = context.objectToWorldCenter(object);
        JsonValue sizeSettings = context.objectSizeSettings();
        JsonValue goalSizeSettings = sizeSettings == null ? null : sizeSettings.get("goal");
        // The door is square, with its side taken as the larger of the converted width and height
        // (760 pixels each by default). For example, if they convert to 3.8 and 4.0, the side is
        // 4.0, and at 451 a side below 1 is raised to 1.
        float size = Math.max(
                context.pixelsToWorldWidth(goalSizeSettings == null ? 760f : goalSizeSettings.getFloat("width_pixels", 760f)),
                context.pixelsToWorldHeight(goalSizeSettings == null ? 760f : goalSizeSettings.getFloat("height_pixels", 760f))
        );
        JsonValue goalData = buildGoalData(goalPos, Math.max(1f, size));

        Texture goalTexture;
        try {
            // The texture is fetched before the Door is built, so a failed lookup leaves nothing
            // created or registered.
            goalTexture = context.level().getDirectory().getEntry("goal", Texture.class);
        } catch (Exception e) {
            context.report().error("Missing 'goal' texture asset required for goal door.");
            return;
        }

        Door goalDoor = new Door(context.units(), goalData);
        goalDoor.setTexture(goalTexture);
        goalDoor.getObstacle().setName("goal");

        //Setup Win Animation
        try {
            // A 7-by-1 sheet at 0.1 seconds per frame plays for 0.7 seconds per pass.
            int cols = 7;
            int rows = 1;
            float frameDuration = 0.1f;

            String animAssetKey = "openDoor";

            Animation<TextureRegion> winAnim = Animations.initAnimations(
                    context.level().getDirectory(),
                    animAssetKey,
                    cols, rows, frameDuration
            );
            goalDoor.setWinAnimation(winAnim);

        } catch (Exception e) {
            // A missing animation only logs a warning; the goal door is still placed
            context.report().warn("Could not load goal animation: " + e.getMessage());
        }

        // The door is stored as the goal before being added as a sprite, and the duplicate check
        // at 439 reads this stored door.
        context.level().setGoalDoor(goalDoor);
        context.level().addSprite(goalDoor);
    }

    /**
     * Only position and size go into the goal description.
     */
    private JsonValue buildGoalData(Vector2 goalPos, float size) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("position", List.of(goalPos.x, goalPos.y));
        data.put("size", size);
        return TiledJsonUtils.toJsonValue(data);
    }
}
