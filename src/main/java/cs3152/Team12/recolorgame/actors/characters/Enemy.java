package cs3152.Team12.recolorgame.actors.characters;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.actors.projectiles.Bullet;
import cs3152.Team12.recolorgame.actors.projectiles.BulletController;
import cs3152.Team12.recolorgame.base.Entity;
import cs3152.Team12.recolorgame.base.PaintColor;

import edu.cornell.gdiac.graphics.SpriteBatch;
import edu.cornell.gdiac.physics2.BoxObstacle;

import java.util.ArrayList;
import java.util.List;

/**
 * An enemy of the level: a mob that patrols or follows a path and may shoot, a spike that hurts
 * on contact, or a sprinkler that sprays paint.
 * <p>
 * A mob is neutralised by paint of its colour or by a dash, winds up and bursts; a sprinkler is
 * stopped by paint of its colour. The AI, bullet and collision controllers drive the enemy
 * through the bookkeeping kept here.
 */
public class Enemy extends Entity {

    /** The kinds of enemy. */
    public enum EnemyType {
        MOB,
        SPIKE,
        SPRINKLER
    }

    /** The stages of a neutralised mob's burst. */
    public enum EnemyExplodePhase {
        NONE,
        READY_TO_BOOM,
        BOOM
    }

    /** Wind-up before a neutralised mob bursts, when it has no wind-up animation */
    private static final float DEFAULT_WINDUP_SECONDS = 0.8f;
    /** Speed of the bullets of a mob's burst */
    private static final float BOOM_BURST_SPEED = 8.0f;
    /** Paint a mob gives up to absorbing in all */
    private static final int ABSORBABLE_PAINT = 9;
    /** Share of the picture that a mob's body fills */
    private static final float MOB_HITBOX_SCALE = 0.8f;
    /** Speeds of the drops that a sprinkler sprays to either side */
    private static final float SPRINKLER_DROP_VX = 2.5f;
    private static final float SPRINKLER_DROP_VY = 7.0f;
    private static final float FRAME_DURATION = 0.1f;

    private final EnemyType enemyType;
    private final float units;
    private final float visualWidth;
    private final float visualHeight;
    private final BoxObstacle box;

    // Patrol
    private final float patrolSpeed;
    private float patrolDirX;
    private float rangeMinX = Float.NaN;
    private float rangeMaxX = Float.NaN;
    private float prevPhysicsX = Float.NaN;
    private boolean landed;
    private boolean wasEverFalling;
    private int frameCount;
    private int gracePeriod;

    // Path
    private final Array<Vector2> patrolPath;
    private final boolean bidirectionalPath;
    private int pathIndex;
    private int pathDirection = 1;
    private float lastPathDistanceSq = Float.NaN;
    private int pathStallFrames;

    // Status
    private boolean disabled;
    private EnemyExplodePhase explodePhase = EnemyExplodePhase.NONE;
    private float windupTime;
    private int absorbablePaintRemaining = ABSORBABLE_PAINT;
    private boolean sprinklerActive = true;

    // Shooting and spraying
    private final boolean canShoot;
    private final float shootInterval;
    private final float shootLaunchSpeed;
    private final String shootDirection;
    private float shootTimer;

    // Drawing
    private EnemyVisuals visuals;
    private float animationTime;

    /**
     * Creates the enemy from its level data: position, color (absent for a colourless spike),
     * enemy_type, speed, direction, size and visual_height (world units), the shooting settings,
     * and path_mode and path for a mob on a path.
     */
    public Enemy(float units, JsonValue data) {
        this.units = units;
        String type = data.getString("enemy_type", "mob");
        enemyType = "spike".equalsIgnoreCase(type) ? EnemyType.SPIKE
                : "sprinkler".equalsIgnoreCase(type) ? EnemyType.SPRINKLER : EnemyType.MOB;
        String color = data.getString("color", null);
        setColor(color == null ? null : PaintColor.valueOf(color));
        disabled = !"active".equalsIgnoreCase(data.getString("status", "active"));

        visualWidth = data.getFloat("size", 1f);
        visualHeight = data.getFloat("visual_height", visualWidth);
        float scale = enemyType == EnemyType.MOB ? MOB_HITBOX_SCALE : 1f;
        float x = data.get("position").getFloat(0);
        float y = data.get("position").getFloat(1);
        box = new BoxObstacle(x, y, visualWidth * scale, visualHeight * scale) {
            {
                bodyDef.fixedRotation = true;
            }

            @Override
            public void update(float dt) {
                super.update(dt);
                Enemy.this.update(dt);
            }
        };
        box.setBodyType(enemyType == EnemyType.MOB ? BodyDef.BodyType.DynamicBody : BodyDef.BodyType.StaticBody);
        box.setFriction(0f);
        box.setPhysicsUnits(units);
        box.setUserData(this);
        obstacle = box;

        patrolSpeed = data.getFloat("speed", 2f);
        patrolDirX = data.getFloat("direction", 1f) < 0 ? -1f : 1f;
        patrolPath = new Array<>();
        JsonValue path = data.get("path");
        for (JsonValue point = path == null ? null : path.child; point != null; point = point.next) {
            patrolPath.add(new Vector2(point.getFloat(0), point.getFloat(1)));
        }
        bidirectionalPath = !"loop".equalsIgnoreCase(data.getString("path_mode", "loop"));

        canShoot = data.getBoolean("can_shoot", false);
        shootInterval = data.getFloat("shoot_interval", 2.5f);
        shootLaunchSpeed = data.getFloat("shoot_launch_speed", 6.5f);
        shootDirection = data.getString("shoot_direction", null);
    }

    /** Takes the frames and animations that the appearance factory made for this enemy. */
    public void applyVisuals(EnemyVisuals visuals) {
        this.visuals = visuals;
    }

    // ---- Kind ----

    public EnemyType getEnemyType() { return enemyType; }
    public boolean isStaticHazard() { return enemyType == EnemyType.SPIKE; }
    public boolean isSprinkler() { return enemyType == EnemyType.SPRINKLER; }

    /** The top of a spike, where a player bouncing off it is put; null for other enemies. */
    public Float getHazardTopY() {
        return isStaticHazard() ? box.getY() + box.getHeight() / 2f : null;
    }

    // ---- Patrol ----

    public float getPatrolSpeed() { return patrolSpeed; }
    public float getPatrolDirX() { return patrolDirX; }
    public void setPatrolDirX(float dirX) { patrolDirX = dirX; }
    public boolean hasMovingRange() { return !Float.isNaN(rangeMinX) && !Float.isNaN(rangeMaxX); }
    public float getRangeMinX() { return rangeMinX; }
    public float getRangeMaxX() { return rangeMaxX; }
    public float getPrevPhysicsX() { return prevPhysicsX; }
    public void setPrevPhysicsX(float x) { prevPhysicsX = x; }
    public boolean isLanded() { return landed; }
    public void setLanded(boolean landed) { this.landed = landed; }
    public boolean wasEverFalling() { return wasEverFalling; }
    public void setWasEverFalling(boolean falling) { wasEverFalling = falling; }
    public int getFrameCount() { return frameCount; }
    public void incrementFrameCount() { frameCount++; }
    public int getGracePeriod() { return gracePeriod; }
    public void setGracePeriod(int frames) { gracePeriod = frames; }
    public void decrementGracePeriod() { gracePeriod = Math.max(0, gracePeriod - 1); }

    // ---- Path ----

    public boolean hasPath() { return patrolPath.size >= 2; }
    public Array<Vector2> getPatrolPath() { return patrolPath; }
    public boolean usesBidirectionalPathing() { return bidirectionalPath; }
    public int getPathIndex() { return pathIndex; }
    public void setPathIndex(int index) { pathIndex = index; }
    public int getPathDirection() { return pathDirection; }
    public void setPathDirection(int direction) { pathDirection = direction; }
    public float getLastPathDistanceSq() { return lastPathDistanceSq; }
    public void setLastPathDistanceSq(float distanceSq) { lastPathDistanceSq = distanceSq; }
    public int getPathStallFrames() { return pathStallFrames; }
    public void incrementPathStallFrames() { pathStallFrames++; }
    public void resetPathStallFrames() { pathStallFrames = 0; }

    // ---- Neutralising ----

    /**
     * Paint of the enemy's colour, or a dash, hit it: a mob stops and winds up to burst, a
     * sprinkler stops spraying. Spikes are not affected.
     */
    public void neutralize() {
        if (enemyType == EnemyType.SPRINKLER) {
            sprinklerActive = false;
        } else if (enemyType == EnemyType.MOB && !disabled) {
            disabled = true;
            explodePhase = EnemyExplodePhase.READY_TO_BOOM;
            windupTime = 0;
        }
    }

    public boolean isDisabled() { return disabled; }

    /** A disabled enemy is frozen and lets everything through; an active one is solid. */
    public void syncDisabledPhysicsState() {
        Body body = box.getBody();
        if (body == null) {
            return;
        }
        box.setSensor(disabled);
        if (disabled) {
            body.setLinearVelocity(0, 0);
            body.setGravityScale(0);
        } else if (!hasPath()) {
            body.setGravityScale(1);
        }
    }

    public EnemyExplodePhase getEnemyExplodePhase() { return explodePhase; }

    /** Runs the wind-up of a neutralised mob; it bursts once the wind-up animation has played. */
    public void advanceEnemyExplosionWindup(float dt) {
        windupTime += dt;
        Animation<TextureRegion> windup = visuals == null ? null : visuals.readyToBoomAnimation();
        float length = windup == null ? DEFAULT_WINDUP_SECONDS : windup.getAnimationDuration();
        if (windupTime >= length) {
            explodePhase = EnemyExplodePhase.BOOM;
        }
    }

    public float getEnemyBoomBurstSpeed() { return BOOM_BURST_SPEED; }

    public void resetEnemyExplodePhaseAfterBurst() {
        explodePhase = EnemyExplodePhase.NONE;
    }

    // ---- Absorbing ----

    public boolean canAbsorbPaint() { return !disabled && absorbablePaintRemaining > 0; }
    public int getAbsorbablePaintRemaining() { return absorbablePaintRemaining; }

    /** Gives up to the amount of paint; returns what it gave. */
    public int absorbPaint(int amount) {
        int given = Math.max(0, Math.min(amount, absorbablePaintRemaining));
        absorbablePaintRemaining -= given;
        return given;
    }

    // ---- Checkpoint restore ----

    public void restoreDisabledState(boolean disabled) {
        this.disabled = disabled;
        if (!disabled) {
            explodePhase = EnemyExplodePhase.NONE;
            windupTime = 0;
        }
        syncDisabledPhysicsState();
    }

    public void restoreAbsorbablePaintRemaining(int remaining) { absorbablePaintRemaining = remaining; }
    public void restoreSprinklerState(boolean active) { sprinklerActive = active; }

    // ---- Shooting ----

    public boolean canShoot() { return canShoot && !disabled && enemyType == EnemyType.MOB; }
    public void advanceShootTimer(float dt) { shootTimer += dt; }
    public boolean isShootReady() { return shootTimer >= shootInterval; }
    public void resetShootTimer() { shootTimer = 0; }
    public float getShootLaunchSpeed() { return shootLaunchSpeed; }

    /** Shoots to the side its data names, else the way it patrols. */
    public boolean resolveShootToRight() {
        if ("left".equalsIgnoreCase(shootDirection)) {
            return false;
        }
        if ("right".equalsIgnoreCase(shootDirection)) {
            return true;
        }
        return patrolDirX >= 0;
    }

    // ---- Sprinkler ----

    public boolean isSprinklerActive() { return sprinklerActive; }
    public void setSprinklerActive(boolean active) { sprinklerActive = active; }

    /**
     * Runs the sprinkler's timer; once each shoot interval an active sprinkler sprays a drop to
     * either side. Returns the drops sprayed this frame, ready to be activated.
     */
    public List<Bullet> updateSprinkler(float dt, BulletController bulletController) {
        List<Bullet> spawned = new ArrayList<>();
        if (!sprinklerActive || disabled || box.getBody() == null) {
            return spawned;
        }
        shootTimer += dt;
        if (shootTimer < shootInterval) {
            return spawned;
        }
        shootTimer = 0;
        Vector2 nozzle = new Vector2(box.getX(), box.getY() + box.getHeight() / 2f);
        for (int side = -1; side <= 1; side += 2) {
            Bullet drop = bulletController.prepareBullet(Bullet.BulletType.SPRINKLER, nozzle, side > 0);
            if (drop == null) {
                continue;
            }
            drop.getObstacle().setVX(side * SPRINKLER_DROP_VX);
            drop.getObstacle().setVY(SPRINKLER_DROP_VY);
            spawned.add(drop);
        }
        return spawned;
    }

    // ---- Drawing ----

    @Override
    public void update(float dt) {
        animationTime += dt;
    }

    @Override
    public void draw(SpriteBatch batch) {
        TextureRegion frame = currentFrame();
        if (frame == null) {
            return;
        }
        float x = box.getX() * units;
        float y = box.getY() * units;
        float w = visualWidth * units;
        float h = visualHeight * units;
        if (enemyType == EnemyType.MOB && patrolDirX < 0) {
            batch.draw(frame, x + w / 2f, y - h / 2f, -w, h);
        } else {
            batch.draw(frame, x - w / 2f, y - h / 2f, w, h);
        }
    }

    private TextureRegion currentFrame() {
        if (visuals == null) {
            return null;
        }
        PaintColor color = getColor();
        if (enemyType == EnemyType.SPRINKLER) {
            Animation<TextureRegion> animation = sprinklerActive
                    ? visuals.activeColorAnimations().get(color)
                    : visuals.neutralizedColorAnimations().get(color);
            if (animation != null) {
                return animation.getKeyFrame(animationTime, sprinklerActive);
            }
        }
        if (explodePhase == EnemyExplodePhase.READY_TO_BOOM && visuals.readyToBoomAnimation() != null) {
            return visuals.readyToBoomAnimation().getKeyFrame(windupTime, false);
        }
        TextureRegion[] frames = visuals.frames();
        if (frames.length == 0) {
            return null;
        }
        return frames[(int) (animationTime / FRAME_DURATION) % frames.length];
    }
}
