package cs3152.Team12.recolorgame.systems;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.World;

import cs3152.Team12.recolorgame.world.Level;

import edu.cornell.gdiac.physics2.Obstacle;
import edu.cornell.gdiac.physics2.ObstacleSprite;
import edu.cornell.gdiac.util.PooledList;

import java.util.Iterator;

/**
 * Thin wrapper around Box2D.
 *
 * It steps the world, deactivates removed obstacles, and updates each remaining obstacle.
 * Optional helpers apply linear velocity and impulses.
 *
 */
public class PhysicsController {
/** Physics iteration constants for the world step. */
    public static final int WORLD_VELOC = 6 ;
    /**
     * These are the velocity and position iteration counts passed to every world.step call.
     */
    public static final int WORLD_POSIT = 2 ;

    /**
     * Steps the physics world and updates all obstacles of the level.
     *
     * @param dt  the time since the last animation frame
     * @param currentLevel the active level
     */
    public void updatePhysics(float dt, Level currentLevel) {
        World world = currentLevel.getWorld();

        // Without a world, nothing runs, and that includes the removal sweep.
        if (world == null) {
            return;
        }
        // Step the game world
        world.step(dt, WORLD_VELOC, WORLD_POSIT);

        // Update object positions and remove obstacles marked as removed
        PooledList<ObstacleSprite> sprites = currentLevel.getSprites();
        if (sprites != null) {
            Iterator<PooledList<ObstacleSprite>.Entry> iterator = sprites.entryIterator();

            while (iterator.hasNext()) {
                PooledList<ObstacleSprite>.Entry entry = iterator.next();
                ObstacleSprite sprite = entry.getValue();
                Obstacle obj = sprite.getObstacle();

                if (obj.isRemoved()) {
                    // The body is deactivated while the entry still holds it. Removing through the
                    // entry keeps the iterator valid during the loop.
                    obj.deactivatePhysics(world);
                    entry.remove();
                } else {
                    // Update position and physics for living objects
                    obj.update(dt);
                }
            }
        }
    }

    /**
     * Applies a linear impulse to a rigid body
     *
     * @param body body to apply to
     * @param impulse impulse vector
     */
    public void applyLinearImpulse(Body body, Vector2 impulse) {
        if (body != null) {
            // Apply impulse to the body (center of mass)
            body.applyLinearImpulse(impulse, body.getWorldCenter(), true);
        }
    }

    /**
     * Sets linear velocity of a rigid body if needed
     *
     * @param body body to set velocity on
     * @param vx velocity x
     * @param vy velocity y
     */
    public void setLinearVelocity(Body body, float vx, float vy) {
        if (body != null) {
            body.setLinearVelocity(vx, vy);
        }
    }
}
