/*
 * Marks a respawn point in the level, pairing a string id with an integer priority and a respawn
 * position. The constructor takes its own copy of the given position. beActivated swaps the sprite
 * to a texture fetched from the shared asset directory.
 */
package cs3152.Team12.recolorgame.actors.props;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;

import cs3152.Team12.recolorgame.core.RecolorRoot;

import edu.cornell.gdiac.physics2.ObstacleSprite;

public class Checkpoint extends ObstacleSprite {
    private final String checkpointId;
    private final int priority;

    public String getCheckpointId() {
        return checkpointId;
    }

    private final Vector2 respawnPosition;

    /**
     * The respawn vector is copied, so later changes to the caller's vector do not move this
     * checkpoint.
     */
    public Checkpoint(String checkpointId, int priority, Vector2 respawnPosition) {
        this.checkpointId = checkpointId;
        this.priority = priority;
        this.respawnPosition = new Vector2(respawnPosition);
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Returns the stored vector itself, so a caller that mutates it changes this checkpoint's
     * respawn point.
     */
    public Vector2 getRespawnPosition() {
        return respawnPosition;
    }

    /**
     * Looks up the "activatedCheckpoint" texture in the global directory on every call.
     */
    public void beActivated() {
        // Swap texture to activated version
        setTexture(RecolorRoot.Directory.getDirectory().getEntry("activatedCheckpoint", Texture.class));
    }
}
