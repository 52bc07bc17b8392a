package cs3152.Team12.recolorgame.actors.projectiles;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.base.PaintColor;

import edu.cornell.gdiac.assets.ParserUtils;
import edu.cornell.gdiac.graphics.SpriteBatch;
import edu.cornell.gdiac.physics2.ObstacleSprite;
import edu.cornell.gdiac.physics2.WheelObstacle;

/**
 * World-space bullet projectile.
 */
public class Bullet extends ObstacleSprite {
    /**
     * Paint color of this bullet
     */
    private PaintColor paintColor;
    /**
     * Type of bullet (player, sprinkler or enemy)
     */
    private BulletType bulletType;
    /**
     * Splatter animation to play on impact.
     */
    public Animation<TextureRegion> splatAnimation;
    /**
     * Optional source reference for enemy-style bullets.
     */
    private Object source;

    public PaintColor getPaintColor() {
        return paintColor;
    }

    public void setPaintColor(PaintColor color) {
        this.paintColor = color;
    }

    public BulletType getBulletType() {
        return bulletType;
    }

    public void setBulletType(BulletType bulletType) {
        this.bulletType = bulletType;
    }

    public Object getSource() {
        return source;
    }

    public void setSource(Object source) {
        this.source = source;
    }

    /**
     * Pool flag: isActive and draw require the bullet to be claimed.
     */
    private boolean inUse = false;

    /**
     * Hitbox radius
     */
    public float radius;

    /**
     * Types of bullets
     */
    public enum BulletType {
        PLAYER,
        SPRINKLER,
        ENEMY
    }

    public boolean isInUse() {
        return inUse;
    }

    public void claim() {
        inUse = true;
    }

    public void release() {
        inUse = false;
    }

    /**
     * Creates a player-fired bullet with default parameters.
     *
     * @param units: physics units
     * @param json: {@link JsonValue} containing config
     * @param pos: {@link Vector2} initial position
     * @param facingRight: Boolean which is true when shooting right
     */
    public Bullet(float units, JsonValue json, Vector2 pos, boolean facingRight) {
        this(units, json, pos, facingRight, BulletType.PLAYER);
    }

    /**
     * Creates a typed bullet using per-bullet settings.
     * Settings read from json: {@code offset}, {@code size}, {@code density}, {@code debug}.
     */
    public Bullet(float units, JsonValue json, Vector2 pos, boolean facingRight, BulletType bulletType) {
        this.bulletType = bulletType;
        initPhysics(units, json, pos, facingRight);
    }

    /**
     * Reinitializes a pooled bullet for a new shot.
     */
    public void reset(float units,
                      JsonValue json,
                      Vector2 pos,
                      boolean facingRight,
                      BulletType bulletType) {
        this.bulletType = bulletType;
        initPhysics(units, json, pos, facingRight);
    }

    private void initPhysics(float units,
                             JsonValue json,
                             Vector2 pos,
                             boolean facingRight) {
        float bulletOffset = json.getFloat("offset", 0.0f);
        // The offset is mirrored for left shots. For example, an offset of 0.5 facing left puts
        // the center 0.5 physics units left of pos.
        bulletOffset *= facingRight ? 1 : -1;
        float size = json.getFloat("size", 0.4f);
        // radius is in screen units, while the obstacle uses size / 2 in physics units. For
        // example, size 0.4 with 64 units gives radius 12.8 and an obstacle radius of 0.2.
        radius = size * units / 2.0f;

        obstacle = new WheelObstacle(pos.x + bulletOffset, pos.y, size / 2.0f);

        obstacle.setDensity(json.getFloat("density", 0));
        obstacle.setPhysicsUnits(units);
        obstacle.setBullet(true); // continuous collision detection
        obstacle.setGravityScale(3f); // accelerates the bullet naturally
        obstacle.setLinearDamping(1f);
        obstacle.setUserData(this); // allow us to tie obstacles & sprites
        obstacle.setName("bullet");

        if (json.has("debug")) {
            this.debug = ParserUtils.parseColor(json.get("debug"), Color.WHITE);
        } else {
            this.debug = Color.WHITE;
        }

        // The mesh is centered on the body, with width and height equal to the diameter.
        this.mesh.set(-radius, -radius, 2 * radius, 2 * radius);
    }

    public boolean isActive() {
        // All four must hold: claimed, an obstacle exists, its body exists, and it has not been
        // marked removed.
        return inUse && obstacle != null && obstacle.getBody() != null && !obstacle.isRemoved();
    }

    @Override
    public void draw(SpriteBatch batch) {
        if (!isActive()) {
            return;
        }

        Color tint;
        if (paintColor == null) {
            tint = Color.WHITE;
        } else {
            tint = switch (paintColor) {
                case RED -> Color.RED;
                case BLUE -> Color.BLUE;
                case GREEN -> Color.GREEN;
                default -> Color.WHITE;
            };
        }

        // The batch color's components are saved so the batch can be restored after the tinted
        // draw and later draws are not tinted.
        Color old = batch.getColor();
        float or = old.r;
        float og = old.g;
        float ob = old.b;
        float oa = old.a;

        batch.setColor(tint);
        super.draw(batch);
        batch.setColor(or, og, ob, oa);
    }
}
