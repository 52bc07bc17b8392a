/*
 * Turns a Tiled checkpoint object into a Checkpoint prop backed by a static sensor box, then adds
 * it to the level both as a sprite and as a registered checkpoint. create checks the object,
 * converts its pixel size into world units through the ratio of map tile size to world tile size,
 * and reads the optional checkpoint_id, priority and respawn offsets. It then links the Checkpoint
 * and its BoxObstacle to each other and loads the "checkpoint" texture. If that texture lookup
 * throws, nothing is added to the level.
 */
package cs3152.Team12.recolorgame.world.loading.factories;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.actors.props.Checkpoint;
import cs3152.Team12.recolorgame.world.loading.TiledJsonUtils;
import cs3152.Team12.recolorgame.world.loading.TiledLoadContext;
import cs3152.Team12.recolorgame.world.loading.TiledObjectFactory;

import edu.cornell.gdiac.physics2.BoxObstacle;

/**
 * Factory for checkpoint objects.
 */
public class CheckpointObjectFactory implements TiledObjectFactory {

    @Override public String key() { return "checkpoint"; }

    @Override
    public void create(TiledLoadContext context, JsonValue layer, JsonValue object, int gid, int index) {
        if (object == null) {
            context.report().warn("Checkpoint factory received a null object and skipped it.");
            return;
        }

        float objectW = object.getFloat("width", 0.0f);
        float objectH = object.getFloat("height", 0.0f);
        // A missing width or height reads as 0, so objects without a size are skipped here too
        // rather than producing an empty sensor.
        if (objectW <= 0.0f || objectH <= 0.0f) {
            context.report().warn("Checkpoint object id=" + object.getInt("id", -1)
                    + " has non-positive size and was skipped.");
            return;
        }

        Vector2 checkpointPos = context.objectToWorldCenter(object);
        // Pixel size is scaled per tile, e.g. a 64-pixel-wide object on a map with 32-pixel tiles
        // and a tile width of 0.5 gives a sensor 1.0 wide.
        float checkpointSizeX = (objectW / context.mapTileW()) * context.tileSizeW();
        float checkpointSizeY = (objectH / context.mapTileH()) * context.tileSizeH();
        // The center is lowered by one full sensor height, and both the body at 52 and the respawn
        // point use this shifted y.
        checkpointPos.y = checkpointPos.y - checkpointSizeY;

        // A blank or missing checkpoint_id becomes "checkpoint_" plus the object index, e.g.
        // "checkpoint_3"; priority likewise falls back to the index.
        String checkpointId = TiledJsonUtils.firstNonBlank(TiledJsonUtils.readObjectProperty(object, "checkpoint_id"),
                "checkpoint_" + index);
        int priority = TiledJsonUtils.parseIntOrDefault(TiledJsonUtils.readObjectProperty(object, "priority"), index);
        float respawnOffsetX = TiledJsonUtils.parseFloatOrDefault(TiledJsonUtils.readObjectProperty(object, "respawn_offset_x"), 0.0f);
        float respawnOffsetY = TiledJsonUtils.parseFloatOrDefault(TiledJsonUtils.readObjectProperty(object, "respawn_offset_y"), 0.0f);
        // The offsets are added directly in world units to the shifted body position, so with no
        // offsets the respawn point is the sensor position.
        Vector2 respawnPosition = new Vector2(checkpointPos.x + respawnOffsetX,
                checkpointPos.y + respawnOffsetY);

        Checkpoint checkpoint = new Checkpoint(checkpointId, priority, respawnPosition);
        // As a static sensor the box reports overlaps without blocking movement, and its user data
        // points back at the Checkpoint.
        BoxObstacle obstacle = new BoxObstacle(checkpointPos.x, checkpointPos.y, checkpointSizeX, checkpointSizeY);
        obstacle.setBodyType(BodyDef.BodyType.StaticBody);
        obstacle.setSensor(true);
        obstacle.setPhysicsUnits(context.units());
        obstacle.setUserData(checkpoint);
        obstacle.setName("checkpoint_" + index);
        checkpoint.setObstacle(obstacle);

        // Render mesh is a square 1.2x the sensor width.
        checkpoint.getMesh().set(-checkpointSizeX / 2f, -checkpointSizeY / 2f - 0.1f, checkpointSizeX * 1.2f, checkpointSizeX * 1.2f);

        Texture texture;
        try {
            // The checkpoint and obstacle are already built here, but on a lookup failure the
            // method returns before they are added as a sprite or registered.
            texture = context.level().getDirectory().getEntry("checkpoint", Texture.class);
        } catch (Exception e) {
            context.report().error("Missing 'checkpoint' texture asset required for checkpoint door.");
            return;
        }
        checkpoint.setTexture(texture);
        context.level().addSprite(checkpoint);
        context.level().registerCheckpoint(checkpoint);
    }
}
