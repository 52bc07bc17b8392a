package cs3152.Team12.recolorgame.actors;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.utils.Array;

import cs3152.Team12.recolorgame.actors.characters.Enemy;
import cs3152.Team12.recolorgame.world.Level;

import edu.cornell.gdiac.physics2.ObstacleSprite;

/**
 * AIController for enemy patrol and pathfinding
 *
 * The controller handles:
 * - Patrol enemies: Moving back and forth on platforms
 * - Path enemies: Following predefined waypoint paths
 */
public class AIController {

    /** Vertical velocity threshold for detecting landing after falling */
    private static final float LAND_VY_THRESHOLD = 0.5f;

    /** Vertical velocity threshold for detecting falling state */
    private static final float FALL_VY_THRESHOLD = -1f;

    /** Maximum frames to wait for landing if game started while enemy was in air */
    private static final int MAX_WAIT_FRAMES = 60;

    /** Grace period frames after turning to prevent immediate re-triggers */
    private static final int GRACE_FRAMES = 8;

    /** Wall detection threshold (0.3 = 30% of patrol speed distance) */
    private static final float WALL_DETECT_RATIO = 0.3f;

    /** Minimum waypoint reach threshold */
    private static final float WAYPOINT_EPSILON = 0.1f;
    /** If no meaningful progress toward target for this many frames, force waypoint advance */
    private static final int PATH_STALL_FRAMES = 10;
    /** Minimum squared distance improvement to count as path progress */
    private static final float PATH_PROGRESS_EPS2 = 0.0005f;

    /**
     * Update AI behavior for all enemies in the level
     * 
     * Handles patrol behavior for enemies using the Enemy class with various movement patterns:
     * - Patrol: Moving back and forth on platforms
     * - Path: Following predefined waypoint paths
     * - Static: Fixed position hazards
     * 
     * @param dt Delta time
     * @param level Current level containing all entities
     */
    public void updateAI(float dt, Level level) {
        if (level == null || level.getSprites() == null) {
            return;
        }
        
        // Process all enemies in the level
        for (ObstacleSprite sprite : level.getSprites()) {
            if (sprite instanceof Enemy enemy) {
                updateEnemyPatrol(enemy, dt);
            }
        }
    }

    /**
     * Initialize enemy at spawn position
     *
     * Called after enemy is spawned in level.
     * 
     * @param enemy The enemy to initialize
     */
    public void initializeEnemyPosition(Enemy enemy) {
        if (enemy == null || enemy.getObstacle() == null || enemy.getObstacle().getBody() == null) {
            return;
        }

        Body body = enemy.getObstacle().getBody();
        // Initialize prevPhysicsX to prevent false positives on first patrol frame
        // Gravity falling will be recorded by updateEnemyPatrol's landing detection logic
        enemy.setPrevPhysicsX(body.getPosition().x);
    }

    /**
     * Update enemy patrol logic using Enemy class
     *
     * Uses velocity and box2d physics for movement. Detects turn conditions:
     * - Exceeded movement range limits (rangeMinX/rangeMaxX)
     * - Wall collision (stuck against walls)
     * All movement is handled through velocity.
     * 
     * @param enemy The enemy to update
     * @param dt Delta time
     */
    private void updateEnemyPatrol(Enemy enemy, float dt) {
        if (enemy.getObstacle() == null || enemy.getObstacle().getBody() == null) {
            return;
        }

        // Keep runtime fields consistent (disabled = frozen + no collision)
        enemy.syncDisabledPhysicsState();

        // Runs after the sync, so a disabled enemy still has its physics state brought up to date
        // before it is skipped.
        if (enemy.isDisabled()) {
            // Disabled enemies receive no AI movement
            return;
        }
        
        // Static hazards never accept AI movement (prevents accidental velocity sources)
        if (enemy.isStaticHazard()) {
            return;
        }
        
        // Check for path mode first (highest priority)
        if (enemy.hasPath()) {
            // Path enemies skip the landing, grace and turn logic entirely.
            updateEnemyPath(enemy, dt);
            return;
        }

        Body body = enemy.getObstacle().getBody();
        float currentVY = body.getLinearVelocity().y;
        float currentX = body.getPosition().x;

        // Initial landing detection - before anything else
        if (!enemy.isLanded()) {
            // Wait for enemy to land
            enemy.incrementFrameCount();
            
            // Record if ever fell
            if (currentVY < FALL_VY_THRESHOLD) {
                enemy.setWasEverFalling(true);
            }
            
            // Detect landing: after falling and VY approaches zero, or timeout without ever falling
            boolean landedAfterFall = enemy.wasEverFalling() && Math.abs(currentVY) < LAND_VY_THRESHOLD;
            // An enemy that never fell faster than -1 is treated as landed once its frame count
            // passes 60. One that did fall stays unlanded until |vy| drops below 0.5, however long
            // that takes.
            boolean landedByTimeout = !enemy.wasEverFalling() && enemy.getFrameCount() > MAX_WAIT_FRAMES;
            
            if (landedAfterFall || landedByTimeout) {
                enemy.setLanded(true);
                enemy.setGracePeriod(GRACE_FRAMES);
                // Record landing position as baseline for wall detection
                enemy.setPrevPhysicsX(currentX);
            }
            // Returns every frame until landed, so no patrol velocity is set while the body
            // settles under gravity.
            return;
        }

        // Landed state: only patrol right/left logic after grace period ends
        
        // Grace period: decrement and record position each frame
        if (enemy.getGracePeriod() > 0) {
            // The position is refreshed every grace frame. The first wall check after a turn or
            // landing then compares two consecutive frames, not a stale position from before the
            // turn.
            enemy.decrementGracePeriod();
            enemy.setPrevPhysicsX(currentX);
            // Ensure velocity is set during grace period
            enemy.getObstacle().setVX(enemy.getPatrolSpeed() * enemy.getPatrolDirX());
            return;
        }

        // Determine if enemy should turn direction
        boolean shouldTurn = false;

        // Method 1: MovementConstraint range check
        if (enemy.hasMovingRange()) {
            if (enemy.getPatrolDirX() > 0 && currentX >= enemy.getRangeMaxX()) {
                shouldTurn = true;
            } else if (enemy.getPatrolDirX() < 0 && currentX <= enemy.getRangeMinX()) {
                shouldTurn = true;
            }
        }

        // Method 2: Movement detection (supplementary check)
        float prevX = enemy.getPrevPhysicsX();
        // A NaN baseline skips the movement check, so only the range check can cause a turn on
        // that frame.
        if (!Float.isNaN(prevX)) {
            float expectedMove = enemy.getPatrolSpeed() * dt;
            float actualMove = Math.abs(currentX - prevX);

            // Turns when the body covered under 30% of the distance its patrol speed should give.
            // With speed 2 and dt 1/60 the expected move is about 0.033, so less than about 0.01
            // counts as blocked. The 0.01 floor means a zero speed or zero dt never causes a turn.
            if (expectedMove > 0.01f && actualMove < expectedMove * WALL_DETECT_RATIO) {
                shouldTurn = true;
            }
        }

        // Execute turn and set velocity
        if (shouldTurn) {
            // Both checks feed one flag, so the enemy flips at most once per frame. The new grace
            // period holds off another flip for 8 frames.
            enemy.setPatrolDirX(-enemy.getPatrolDirX());
            enemy.setGracePeriod(GRACE_FRAMES);
        }

        // Record current position and set velocity to maintain patrol
        enemy.setPrevPhysicsX(currentX);
        enemy.getObstacle().setVX(enemy.getPatrolSpeed() * enemy.getPatrolDirX());
    }
    
    /**
     * Moves an enemy along its waypoint path, advancing to the next waypoint
     * when it is reached or when progress stalls.
     *
     * @param enemy Enemy with path
     * @param dt Delta time
     */
    private void updateEnemyPath(Enemy enemy, float dt) {
        Body body = enemy.getObstacle().getBody();
        Array<Vector2> path = enemy.getPatrolPath();
        
        // With fewer than two waypoints the body is stopped and its gravity scale is left
        // unchanged.
        if (path == null || path.size < 2) {
            body.setLinearVelocity(0, 0);
            return;
        }
        
        // Path movement bypasses normal gravity
        body.setGravityScale(0f);

        int waypointCount = path.size;
        // Clamps a stored index that may be out of range for this path into 0..size-1 before it is
        // used in get().
        int clampedIndex = Math.max(0, Math.min(enemy.getPathIndex(), waypointCount - 1));
        enemy.setPathIndex(clampedIndex);

        float speed = Math.max(0f, enemy.getPatrolSpeed());
        // Arrival radius is at least 0.1. At speed 4 and dt 1/60 the step term is about 0.083, so
        // 0.1 applies; at speed 12 it is 0.25. The radius grows with the step so one step cannot
        // jump past the waypoint.
        float fixedStepArrivalRadius = Math.max(WAYPOINT_EPSILON, speed * Math.max(dt, 0f) * 1.25f);

        Vector2 target = path.get(clampedIndex);
        Vector2 pos = body.getPosition();
        float dx = target.x - pos.x;
        float dy = target.y - pos.y;
        float distSq = dx * dx + dy * dy;
        
        // Avoid getting stuck when the waypoint is nearly on top of enemy.
        if (distSq <= fixedStepArrivalRadius * fixedStepArrivalRadius) {
            advancePathTarget(enemy, waypointCount);
            target = path.get(enemy.getPathIndex());
            dx = target.x - pos.x;
            dy = target.y - pos.y;
            distSq = dx * dx + dy * dy;
            // NaN makes the next frame a fresh baseline, so moving toward the new target is not
            // counted as a stall.
            enemy.setLastPathDistanceSq(Float.NaN);
            enemy.resetPathStallFrames();
        } else {
            float lastDistSq = enemy.getLastPathDistanceSq();
            // The squared distance must shrink by at least 0.0005 per frame to count as progress.
            // After 10 frames without that, the target is skipped.
            if (!Float.isNaN(lastDistSq) && distSq > lastDistSq - PATH_PROGRESS_EPS2) {
                enemy.incrementPathStallFrames();
            } else {
                enemy.resetPathStallFrames();
            }
            enemy.setLastPathDistanceSq(distSq);

            // Target cannot be approached measurably; advance waypoint once
            // to avoid indefinite pause/vibration around one point.
            if (enemy.getPathStallFrames() >= PATH_STALL_FRAMES) {
                advancePathTarget(enemy, waypointCount);
                target = path.get(enemy.getPathIndex());
                dx = target.x - pos.x;
                dy = target.y - pos.y;
                distSq = dx * dx + dy * dy;
                enemy.setLastPathDistanceSq(Float.NaN);
                enemy.resetPathStallFrames();
            }
        }

        float dist = (float) Math.sqrt(distSq);
        // Stops the body to avoid dividing by a near-zero distance.
        if (dist < 0.0001f) {
            body.setLinearVelocity(0f, 0f);
            return;
        }

        // Normalized so the velocity's magnitude equals speed at any distance from the target.
        float vx = speed * dx / dist;
        float vy = speed * dy / dist;
        body.setLinearVelocity(vx, vy);

        // Facing changes only on a real horizontal component, so vertical segments keep the last
        // facing.
        if (Math.abs(vx) > 0.001f) {
            enemy.setPatrolDirX(vx > 0 ? 1f : -1f);
        }
    }

    private void advancePathTarget(Enemy enemy, int waypointCount) {
        if (waypointCount < 2) {
            enemy.setPathIndex(0);
            return;
        }

        if (!enemy.usesBidirectionalPathing()) {
            // One-way paths wrap: with 3 waypoints the order is 0, 1, 2, 0.
            enemy.setPathIndex((enemy.getPathIndex() + 1) % waypointCount);
            return;
        }

        int dir = enemy.getPathDirection();
        int next = enemy.getPathIndex() + dir;
        // Bidirectional paths bounce at the ends: 0, 1, 2, 1, 0. The clamp below keeps the index
        // in range whatever the direction value.
        if (next >= waypointCount || next < 0) {
            dir = -dir;
            enemy.setPathDirection(dir);
            next = enemy.getPathIndex() + dir;
        }
        enemy.setPathIndex(Math.max(0, Math.min(next, waypointCount - 1)));
    }
}
