package cs3152.Team12.recolorgame.actors.projectiles;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.actors.characters.Animations;
import cs3152.Team12.recolorgame.actors.characters.Enemy;
import cs3152.Team12.recolorgame.actors.characters.Player;
import cs3152.Team12.recolorgame.base.PaintColor;
import cs3152.Team12.recolorgame.core.RecolorRoot;
import cs3152.Team12.recolorgame.world.Level;

import edu.cornell.gdiac.assets.AssetDirectory;
import edu.cornell.gdiac.physics2.Obstacle;
import edu.cornell.gdiac.physics2.ObstacleSprite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Manages bullet lifecycle, spawning, and coordinates logic for all bullets. */
public class BulletController {

	/** Default pool sizes per bullet type. */
	public static final int DEFAULT_PLAYER_CAPACITY = 50;
	public static final int DEFAULT_SPRINKLER_CAPACITY = 100;
	public static final int DEFAULT_ENEMY_CAPACITY = 100;
	private static final float ENEMY_SHOOT_ANGLE_DEG = 25f;
    private static final float BULLET_SPRITE_ANGLE_OFFSET_RAD = -1.2217306f;
	private static final float DEFAULT_BULLET_SPEED = 10f;

	/** All bullet slots (active + pooled inactive). */
	private final List<Bullet> bullets;
	private final BulletAppearanceFactory appearanceFactory;
	/** Units to screen conversion. */
	private final float units;
	/** Bullet settings. */
    private final JsonValue bulletSettings;
	private World bullet_world; // For raycasting / querying bullets in the world.

	public HashMap<PaintColor, Animation<TextureRegion>> stainAnimations = new HashMap<>();
	public Animation<TextureRegion> trajectoryTextures;

	/** Returns a read-only view of bullets. */
	public List<Bullet> getBullets() { return Collections.unmodifiableList(bullets); }
	
	/**
	 * Creates a new BulletController with default pool sizes.
	 *
	 * @param units Units to screen conversion.
	 * @param bulletSettings JSON resource for bullet asset/config data.
	 */
	public BulletController(float units, JsonValue bulletSettings) {
		this(units, bulletSettings, DEFAULT_PLAYER_CAPACITY, DEFAULT_SPRINKLER_CAPACITY, DEFAULT_ENEMY_CAPACITY);
	}

	/**
	 * Creates a new BulletController with the given pool sizes.
	 *
	 * @param units Units to screen conversion.
	 * @param bulletSettings JSON resource for bullet asset/config data.
	 */
	public BulletController(float units, JsonValue bulletSettings, int playerCapacity, int sprinklerCapacity, int enemyCapacity) {
		if (playerCapacity < 0 || sprinklerCapacity < 0 || enemyCapacity < 0) {
			throw new IllegalArgumentException("Bullet pool sizes must be non-negative");
		}
		if (bulletSettings == null) {
			throw new IllegalArgumentException("bulletSettings cannot be null");
		}
		this.units = units;
		this.bulletSettings = bulletSettings;
		this.bullets = new ArrayList<>(playerCapacity + sprinklerCapacity + enemyCapacity);
		playerBulletTrajectory = new ArrayList<>();
		playerBulletPositions = new ArrayList<>();

		AssetDirectory directory = RecolorRoot.Directory.getDirectory();
		this.appearanceFactory = new BulletAppearanceFactory(directory);
		trajectoryTextures = Animations.initAnimations(directory,"bullet-line",3,1,1f);
		Animations.initColorAnimations(directory,"bullet-stain",20,0.1f, stainAnimations);
		
		Vector2 zero = new Vector2(0f, 0f);
		// Slots are laid out player, then sprinkler, then enemy. Each type's capacity is fixed
		// here and never grows.
		for (int i = 0; i < playerCapacity; i++) {
			bullets.add(new Bullet(units, bulletSettings, zero, true, Bullet.BulletType.PLAYER));
		}
		for (int i = 0; i < sprinklerCapacity; i++) {
			bullets.add(new Bullet(units, bulletSettings, zero, true, Bullet.BulletType.SPRINKLER));
		}
		for (int i = 0; i < enemyCapacity; i++) {
			bullets.add(new Bullet(units, bulletSettings, zero, true, Bullet.BulletType.ENEMY));
		}
	}

	/**
	 * Updates bullet positions and releases off-screen/invalid bullets.
	 *
	 * @param world physics world containing bullet bodies
	 * @param dt delta time in seconds
	 * @param viewport world-space viewport rectangle used to cull offscreen bullets
	 */
	public void update(World world, float dt, Rectangle viewport) {
		if (world == null || viewport == null) {
			return;
		}

		// The trajectory preview uses this world for wall checks. Until the first update with a
		// world, no preview dot is ever blocked.
		this.bullet_world = world;
		
		// Off-screen padding so bullets visually exit camera before unload.
		final float offscreenPadding = 2.0f;
		float minX = viewport.x - offscreenPadding;
		float maxX = viewport.x + viewport.width + offscreenPadding;
		float minY = viewport.y - offscreenPadding;
		float maxY = viewport.y + viewport.height + offscreenPadding;

        // Stains age here before bullets are processed, so stains expire even on frames with no
        // live bullets.
        updatePlayerBulletPositions(dt);

		for (Bullet bullet : bullets) {
			if (!bullet.isInUse()) {
				continue;
			}

			Obstacle obs = bullet.getObstacle();
			if (obs == null) {
				// Defensive: should not happen for a claimed bullet, but don't leak slots.
				bullet.release();
				continue;
			}

			// A claimed bullet with no body is neither culled nor released and keeps its slot.
			if (obs.getBody() == null) {
				continue;
			}

			// Keep sprite orientation aligned to current velocity each frame.
			Vector2 velocity = obs.getBody().getLinearVelocity();
			alignBulletRotationToVelocity(bullet, velocity.x, velocity.y);

			// Bound off-screen bullets so they can despawn predictably.
			if (!obs.isRemoved()) {
				float x = obs.getX();
				float y = obs.getY();
				// Example: viewport x = 10, width = 20 keeps bullets with x in [8, 32].
				if (x < minX || x > maxX || y < minY || y > maxY) {
					obs.markRemoved(true);
				}
			}

			// Removal is finished in this same pass, so a bullet culled or removed by anything
			// else frees its pool slot this frame.
			if (obs.isRemoved()) {
				obs.deactivatePhysics(world);
				bullet.release();
			}
		}
	}

	/**
	 * Rotates bullet sprites to match their current velocity direction.
	 * Uses a constant offset adjustment to account for default texture pointing direction.
	 *
	 * @param bullet bullet whose obstacle should be rotated
	 * @param vx x component of world-space linear velocity
	 * @param vy y component of world-space linear velocity
	 */
	private void alignBulletRotationToVelocity(Bullet bullet, float vx, float vy) {
		if (bullet == null || bullet.getObstacle() == null) return;

		float speedSq = vx * vx + vy * vy;
		// Below this speed the previous angle is kept, because atan2(0, 0) returns 0 and would
		// snap the sprite.
		if (speedSq < 1.0e-6f) return;

		// The fixed offset is added after atan2, so the texture's own pointing direction is
		// corrected on every frame.
		float angle = (float)Math.atan2(vy, vx) + BULLET_SPRITE_ANGLE_OFFSET_RAD;
		bullet.getObstacle().setAngle(angle);
	}

	/**
	 * Returns null when every slot of this type is in use. Reset runs before claim so the claimed
	 * bullet never keeps stale state.
	 */
	public Bullet prepareBullet(Bullet.BulletType type, Vector2 pos, boolean facingRight) {
		Bullet bullet = getNextAvailable(type);
		if (bullet == null) {
			return null;
		}

		bullet.reset(units, bulletSettings, pos, facingRight, type);
		bullet.claim();
		return bullet;
	}

	/**
	 * First-fit linear scan over all slots. The match is not claimed here, so a caller using this
	 * directly must claim it or it can be handed out again.
	 */
	public Bullet getNextAvailable(Bullet.BulletType type) {
		for (Bullet b : bullets) {
			if (b.getBulletType() == type && !b.isInUse()) {
				return b;
			}
		}
		return null; // no available bullets
	}
    public void processSprinklers(Level level, float dt, World world) {
        if (level == null) {
            return;
        }

        for (ObstacleSprite sprite : level.getSprites()) {
            if (sprite instanceof Enemy enemy && enemy.isSprinkler()) {
                // ask sprinkler logic if it fires this frame
                List<Bullet> spawned = enemy.updateSprinkler(dt, this);

                // customize each spawned bullet
                for (Bullet b : spawned) {
                    // The bullet's own color wins, and the enemy's color is used only when the
                    // bullet has none.
                    PaintColor c = resolvePaintColor(b.getPaintColor(), enemy.getColor());
                    appearanceFactory.apply(b, c);
                    b.getObstacle().activatePhysics(world);
                }
            }
        }
    }

	/**
	 * Spawns enemy bullets for eligible enemies using each enemy's configured cadence/behavior.
	 *
	 * @param level active level
	 * @param dt delta time in seconds
	 * @param world physics world
	 */
	public void processEnemyShooters(Level level, float dt, World world) {
		if (level == null) {
			return;
		}

		for (ObstacleSprite sprite : level.getSprites()) {
			if (sprite instanceof Enemy enemy && enemy.canShoot()) {
				enemy.advanceShootTimer(dt);
				// The timer is reset only once a shot is due.
				if (!enemy.isShootReady()) {
					continue;
				}

				enemy.resetShootTimer();
				Vector2 origin = enemy.getObstacle().getPosition();
				boolean toRight = enemy.resolveShootToRight();

				// Inherit the enemy's current velocity so the bullet
				// doesn't appear abruptly static when fired mid-movement.
				float enemyVx = 0f;
				float enemyVy = 0f;
				if (enemy.getObstacle().getBody() != null) {
					Vector2 v = enemy.getObstacle().getBody().getLinearVelocity();
					enemyVx = v.x;
					enemyVy = v.y;
				}
				spawnParabolicEnemyBullet(origin, toRight, enemy.getShootLaunchSpeed(), enemyVx, enemyVy, enemy.getColor(), enemy, world);
			}
		}	
    }


    private PaintColor resolvePaintColor(PaintColor bulletColor, PaintColor enemyColor) {
        return bulletColor != null ? bulletColor : enemyColor;
    }

    public void launchEnemyBullet(Bullet bullet, PaintColor color, Enemy source, float vx, float vy, World world) {
        if (bullet == null || bullet.getObstacle() == null || world == null) {
            return;
        }

        appearanceFactory.applyEnemy(bullet, color, source);

        // Gravity scale, damping and velocity are all set before physics is activated.
        bullet.getObstacle().setGravityScale(1.5f);
        bullet.getObstacle().setLinearDamping(0.2f);
        bullet.getObstacle().setVX(vx);
        bullet.getObstacle().setVY(vy);
        alignBulletRotationToVelocity(bullet, vx, vy);
        bullet.getObstacle().activatePhysics(world);
    }

	private void spawnParabolicEnemyBullet(Vector2 origin, boolean toRight,
										   float launchSpeed, float enemyVx, float enemyVy,
										   PaintColor color, Enemy source, World world) {
		Bullet bullet = prepareBullet(Bullet.BulletType.ENEMY, origin, toRight);
		if (bullet == null) {
			return;
		}

		// Launch direction is a fixed angle above horizontal.
		final float radians = (float) Math.toRadians(ENEMY_SHOOT_ANGLE_DEG);
		// Example: at 25°, launchSpeed 10 to the right from a still enemy gives (9.06, 4.23).
		float dirX = (float) Math.cos(radians) * (toRight ? 1f : -1f);
		float dirY = (float) Math.sin(radians);

		// Bullet velocity = inherited enemy velocity + launch impulse along arc direction.
		float vx = launchSpeed * dirX + enemyVx;
        float vy = launchSpeed * dirY + enemyVy;

		launchEnemyBullet(bullet, color, source, vx, vy, world);
	}
    
    // ==================== PLAYER BULLET RENDERING ====================

	/** Stains left along the projected player shot path. */
	private final List<BulletStain> playerBulletPositions;

	/** Current projected trajectory points for the aiming line. */
	private final List<Vector3> playerBulletTrajectory;

	/** Age after which a bullet stain is removed. **/
	public static final float maxStainAge = 2.0f; 

	/** Updates the projected shot trajectory shown during aiming. */
	public void setPlayerBulletTrajectory(Vector2 initialPos, Vector2 targetPos, boolean facingRight, PaintColor color, Vector3 camPos, boolean draw, boolean updateBulletPos) {
		playerBulletTrajectory.clear();
		Vector2 start = new Vector2(initialPos);
		// The preview starts half of units toward the facing side and 0.7 up from initialPos.
		start.x += facingRight ? (units / 2) : (-units / 2);
		start.y += 0.7f;
		Vector2 dir = getShotDirection(start, targetPos, facingRight);

		float speed = getBulletSpeed();
		float vx = speed * dir.x;
		float vy = speed * dir.y;
		
		// Simulate at fixed time steps for stable predictions.
		float timeStep = 1f / 30f;
		float x = start.x, y = start.y;
		
		// Place trajectory points at a fixed distance along the path.
		float drawInterval = 0.45f;
		float distanceSinceLastDraw = 0f;

		// Stop at a safe max cap to avoid runaway loops.
		int maxIterations = 300;

		for (int i = 0; i < maxIterations; i++) {
			float prevX = x, prevY = y;

			// Match the physics engine's sleep behavior (LinearDamping)
			vx *= (1f - timeStep);
			vy *= (1f - timeStep);

			// Match the physics engine's gravity scale
			vy += -30f * timeStep;

			// Move forward
			x += vx * timeStep;
			y += vy * timeStep;
			
			// Distance travelled in this segment
			float segmentDistance = Vector2.dst(prevX, prevY, x, y);
			distanceSinceLastDraw += segmentDistance;

			if (distanceSinceLastDraw >= drawInterval) {
				// Interpolate exact draw point within this segment so spacing stays uniform.
				float overshoot = distanceSinceLastDraw - drawInterval;
				float ratio = 1f - (overshoot / segmentDistance);
				float drawX = prevX + (x - prevX) * ratio;
				float drawY = prevY + (y - prevY) * ratio;


				boolean[] blocked = {false};
				// Each wall probe is a square 0.2 units wide centred on the draw point.
				final float probeHalfExtent = 0.1f;
				
				// Query a small square to check for walls.
				// We use Box2D's native QueryAABB to construct a bounding volume representing the dot
				if(bullet_world != null)
				bullet_world.QueryAABB(fixture -> {
					Object userData = fixture.getBody().getUserData();
					
					// If it's a solid object (not a sensor trigger) and specifically NOT the player or their sensor
					if (!fixture.isSensor() && !(userData instanceof Player)) {
						blocked[0] = true;
						// Return false to stop the query immediately once we find a wall
						return false; 
					}
					// Return true to keep looking if it's a sensor or the player
					return true; 
				}, drawX - probeHalfExtent, drawY - probeHalfExtent, 
				drawX + probeHalfExtent, drawY + probeHalfExtent);
				
				// If we hit world geometry, stop plotting
				if(blocked[0]) return;
				

				// Hard cap to keep UI/render work bounded.
				if(playerBulletTrajectory.size() < 8 && draw) {
					float rotation = (float) Math.toDegrees(Math.atan2(vy, vx));

					// Store visual trajectory point.
					playerBulletTrajectory.add(new Vector3(drawX, drawY, rotation));
				}
				
				// Stains come only from draw points at every fourth step. With i = 40, the stain
				// starts at age -1.33 s (plus jitter), so it appears later and lasts until its age
				// passes maxStainAge.
				if(updateBulletPos && i % 4 == 0) {
					addPlayerBulletPosition(drawX, drawY, timeStep*i, color, camPos);
				}

				// Carry over any extra distance gone past the interval.
				distanceSinceLastDraw = overshoot;
			}
		}
	}

	/**
	 * The live list is returned, and the next trajectory update clears and refills it.
	 */
	public List<Vector3> getPlayerBulletTrajectory() {
		return playerBulletTrajectory;
	}

	public List<BulletStain> getPlayerBulletPositions() {
		return playerBulletPositions;
	}

	public void addPlayerBulletPosition(float x, float y, float dt, PaintColor color, Vector3 camPos) {
		// A color missing from stainAnimations gives a null animation from the map. The age
		// starts negative, so the stain is delayed.
		BulletStain data = new BulletStain(x, y, -dt, units, color, stainAnimations.get(color));
		data.camX = camPos.x;
		data.camY = camPos.y;
		playerBulletPositions.add(data);
	}

	private void updatePlayerBulletPositions(float dt) {
		for(BulletStain data : playerBulletPositions) {
			data.age += dt;
		}

		playerBulletPositions.removeIf(data -> data.age > maxStainAge);
	}

	public void firePlayerBullet(Vector2 initialPos, Vector2 targetPos, boolean facingRight,  PaintColor paintColor, World world) {
		Vector2 origin = new Vector2(initialPos);
		// The same 0.7 lift is applied to the preview start.
		origin.y += 0.7f;
		Bullet bullet = prepareBullet(Bullet.BulletType.PLAYER, origin, facingRight);
		if (bullet != null) {

			appearanceFactory.apply(bullet, paintColor);
			Vector2 start = bullet.getObstacle().getPosition();
			// The aim is measured from the bullet's position after reset, not from initialPos.
			Vector2 dir = getShotDirection(start, targetPos, facingRight);
			float speed = getBulletSpeed();
			float vx = speed * dir.x;
			float vy = speed * dir.y;
			bullet.getObstacle().setVX(vx);
			bullet.getObstacle().setVY(vy);
			alignBulletRotationToVelocity(bullet, vx, vy);
			bullet.getObstacle().activatePhysics(world);
		}
	}

	/** Returns player bullet speed from JSON with a default fallback. */
	private float getBulletSpeed() {
		if (bulletSettings != null && bulletSettings.has("speed")) {
			return bulletSettings.getFloat("speed", DEFAULT_BULLET_SPEED);
		}
		return DEFAULT_BULLET_SPEED;
	}
	
	/** Returns a normalized aim direction with stable fallback when the target is at the start point. */
	private Vector2 getShotDirection(Vector2 start, Vector2 targetPos, boolean facingRight) {
		Vector2 dir = new Vector2(targetPos).sub(start);
		// A target closer than 0.01 units cannot be normalized reliably, so facing is used
		// instead.
		if (dir.len2() < 1e-4f) {
			// fallback to player facing direction
			dir.set(facingRight ? 1f : -1f, 0f);
		}
		else {
			dir.nor();
		}
		return dir;
	}
}
