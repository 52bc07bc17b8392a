package cs3152.Team12.recolorgame.base;

import cs3152.Team12.recolorgame.actors.projectiles.Bullet;
import cs3152.Team12.recolorgame.core.RecolorRoot;
import cs3152.Team12.recolorgame.world.Level;

import edu.cornell.gdiac.assets.AssetDirectory;
import edu.cornell.gdiac.physics2.ObstacleSprite;

/**
 * Base of the coloured world objects that bullets react to: tiles, portals, the player and
 * enemies.
 */
public class Entity extends ObstacleSprite {
    /** The game's asset directory, for the textures of subclasses. */
    protected AssetDirectory directory = RecolorRoot.Directory.getDirectory();
    /** The paint colour of this entity, or null where it has none. */
    private PaintColor color;

    public PaintColor getColor() {
        return color;
    }

    public void setColor(PaintColor color) {
        this.color = color;
    }

    /** Whether the bullet affects this entity at all; every bullet does unless a subclass says otherwise. */
    public boolean canBeHitBy(Bullet bullet) {
        return true;
    }

    /** The entity's own reaction to a bullet that hit it, before the bullet is removed. */
    public void onBulletCollision(Bullet bullet, Level level) {
    }

    /** Refreshes the entity's look; subclasses that keep a look of their own override it. */
    public void draw() {
    }
}
