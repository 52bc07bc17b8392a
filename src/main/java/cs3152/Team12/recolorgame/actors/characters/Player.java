package cs3152.Team12.recolorgame.actors.characters;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.audio.AudioController;
import cs3152.Team12.recolorgame.audio.SFXType;
import cs3152.Team12.recolorgame.base.Entity;
import cs3152.Team12.recolorgame.base.PaintColor;

import edu.cornell.gdiac.graphics.SpriteBatch;
import edu.cornell.gdiac.physics2.CapsuleObstacle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The painter that the player controls.
 * <p>
 * The player carries three pools of paint, one a colour, which are also its health. Its
 * movement is a state machine whose transitions live in {@link PlayerBehaviorModel}; this class
 * holds the state, moves the body by the rules of the current state and draws it.
 */
public class Player extends Entity {

    /** The movement states of the player. */
    public enum PlayerState {
        GROUNDED,
        JUMPING,
        DASHING,
        WALL_GRABBING,
        WALL_JUMPING,
        STUCK,
        CLIMBING
    }

    // Hitbox proportions
    /** Standing hitbox height as a fraction of the sprite height */
    final float HITBOX_SCALE_Y = 1.0f;
    /** Hitbox width as a fraction of the sprite width */
    private static final float HITBOX_SCALE_X = 0.6f;
    /** Dash hitbox height as a fraction of the sprite height */
    final float DASH_HITBOX_SCALE = 0.5f;
    /** Drop of the sprite below the hitbox while standing */
    final float HITBOX_OFFSET_Y = 0.0f;
    /** Drop of the sprite below the hitbox while dashing, so that the feet stay at the bottom */
    final float DASH_HITBOX_OFFSET_Y;
    /** Drop of the sprite below the hitbox while on a wall */
    final float WALL_HITBOX_OFFSET_Y = 0.0f;

    // Timings, in seconds
    /** Length of a dash */
    final float DASH_COOLDOWN = 0.25f;
    /** Time a wall grab is held after the player stops pressing into the wall */
    final float WALL_COOLDOWN = 0.2f;
    /** Length of the horizontal boost of a wall jump */
    final float WALL_JUMP_COOLDOWN = 0.3f;
    /** Time before another dash may start after one ends */
    static final float UNDASH_COOLDOWN = 0.35f;
    /** Length of the death animation */
    private static final float DEATH_DURATION = 0.8f;
    /** Length of the loss of control after a knockback */
    private static final float KNOCKBACK_DURATION = 0.3f;
    /** Length of one frame of the animations */
    private static final float FRAME_DURATION = 0.1f;
    /** Smallest rise that counts as a step to climb */
    private static final float MIN_STEP_HEIGHT = 0.1f;
    /** Time between footsteps while walking */
    private static final float STEP_INTERVAL = 0.3f;

    // Tuning, replaced by the "player" section of the constants
    /** Paint that one dash costs */
    int DASH_COST = 2;
    private float walkSpeed = 6.0f;
    private float jumpSpeed = 12.0f;
    private float dashSpeed = 16.0f;
    private float wallJumpSpeed = 8.0f;
    private float wallSlideSpeed = 3.0f;
    private float hitInvulnerabilitySeconds = 1.0f;
    private float spikeBounceSpeedX = 6.0f;
    private float spikeBounceSpeedY = 10.0f;
    private float knockbackSpeed = 7.0f;
    private int maxDashPaint = 3;

    // Body and size
    /** The player's body, a capsule */
    CapsuleObstacle capObstacle;
    /** Sprite size in world units */
    float width;
    float height;
    /** Drawing units per world unit */
    private final float units;

    // State machine
    private final PlayerBehaviorModel behavior;
    PlayerState currentState = PlayerState.GROUNDED;
    PlayerState previousState = PlayerState.GROUNDED;
    /** Horizontal input of this frame, in [-1, 1] */
    float movement;
    boolean canWallGrabLeft;
    boolean canWallGrabRight;
    boolean wallGrabFacingRight;
    boolean isFacingRight = true;
    boolean isGrounded;
    boolean isWallGrabbing;
    /** Whether jump was pressed this frame */
    boolean isJumping;
    private boolean dashRequested;
    boolean isClimbing;
    boolean isDamped;
    boolean prevDamping;
    boolean prevWallGrabbing;
    boolean prevDashing;
    boolean didWallJump;
    /** Set when the ground or head sensor begins a contact; cleared once a frame has used it */
    public boolean didHitTile;
    /** May paint the tiles below while dashing in the air */
    public boolean canDashPaint = true;
    /** Tiles painted by the current dash */
    public Set<Integer> dashedTiles = new HashSet<>();

    // Timers
    float stateTime;
    float wallStateTime;
    float jumpStateTime;
    float jumpCooldown;
    /** Longest rise of a jump */
    float jumpLimit = 0.7f;
    /** Time of a jump's apex; a wall grab raises it */
    float t_apex = 0.56f;
    float dashCooldown;
    float unDashCooldown;
    float prevDashPaintTime;
    float wallCooldown;
    float wallJumpBoostCooldown;
    float wallJumpBoostDirection;
    float residualWallVx;
    private float invulnerableTime;
    private float knockbackTime;
    /** Time the player has stood in a portal */
    public float portalContactTime;

    // Dash, wall and climb geometry
    float dashY;
    float tileX;
    float hitbox_offset_y;
    float stepHeight;
    float stepWidth;
    float climbFrameDuration = 0.05f;
    float maxClimbStateTime = climbFrameDuration * 9.0f;
    float climbOffsetY;
    private final Vector2 climbStart = new Vector2();
    private final Vector2 climbTarget = new Vector2();
    /** Where the sprite's feet are drawn */
    public float drawX;
    public float drawY;

    // Contacts
    private int groundContacts;
    private int headContacts;
    private int leftWallContacts;
    private int rightWallContacts;

    // Paint health
    private int redHealth;
    private int greenHealth;
    private int blueHealth;
    private final int maxHealth;

    // Actions
    private boolean shooting;
    private boolean absorbing;
    private float absorbTime;
    private boolean enterPortal;
    private boolean playingDeath;
    private float deathTime;
    private float stepTime;
    private boolean leftFoot;

    // Animations, one a state, each in the three colours
    private final HashMap<PaintColor, Animation<TextureRegion>> idleAnimations = new HashMap<>();
    private final HashMap<PaintColor, Animation<TextureRegion>> walkAnimations = new HashMap<>();
    private final HashMap<PaintColor, Animation<TextureRegion>> jumpAnimations = new HashMap<>();
    private final HashMap<PaintColor, Animation<TextureRegion>> dashAnimations = new HashMap<>();
    private final HashMap<PaintColor, Animation<TextureRegion>> wallAnimations = new HashMap<>();
    private final HashMap<PaintColor, Animation<TextureRegion>> climbAnimations = new HashMap<>();
    private final HashMap<PaintColor, Animation<TextureRegion>> absorbAnimations = new HashMap<>();
    private final HashMap<PaintColor, Animation<TextureRegion>> deathAnimations = new HashMap<>();
    /** The wall animation of the current colour; the behaviour model flips its frames */
    Animation<TextureRegion> onWallAnimation;

    /**
     * Creates the player from its level data: position, color, maxHealth, the starting health of
     * each colour, width, height (world units) and density.
     */
    public Player(float units, JsonValue data) {
        this.units = units;
        width = data.getFloat("width");
        height = data.getFloat("height");
        DASH_HITBOX_OFFSET_Y = -height * (HITBOX_SCALE_Y - DASH_HITBOX_SCALE) / 2f;
        hitbox_offset_y = HITBOX_OFFSET_Y;

        float x = data.get("position").getFloat(0);
        float y = data.get("position").getFloat(1);
        capObstacle = new CapsuleObstacle(x, y, width * HITBOX_SCALE_X, height * HITBOX_SCALE_Y) {
            {
                bodyDef.fixedRotation = true;
            }

            @Override
            public void update(float dt) {
                super.update(dt);
                Player.this.update(dt);
            }
        };
        capObstacle.setDensity(data.getFloat("density", 1.0f));
        capObstacle.setFriction(0.0f);
        capObstacle.setPhysicsUnits(units);
        capObstacle.setUserData(this);
        capObstacle.setName("player");
        obstacle = capObstacle;
        drawX = x;
        drawY = y - height / 2f;

        setColor(PaintColor.valueOf(data.getString("color", "RED")));
        maxHealth = data.getInt("maxHealth");
        redHealth = data.getInt("red_startingHealth");
        greenHealth = data.getInt("green_startingHealth");
        blueHealth = data.getInt("blue_startingHealth");

        Animations.initColorAnimations(directory, "player-idle", 4, FRAME_DURATION, idleAnimations);
        Animations.initColorAnimations(directory, "player-walk", 8, FRAME_DURATION, walkAnimations);
        Animations.initColorAnimations(directory, "player-jump", 4, FRAME_DURATION, jumpAnimations);
        Animations.initColorAnimations(directory, "player-dash", 4, DASH_COOLDOWN / 4, dashAnimations);
        Animations.initColorAnimations(directory, "player-wall", 4, FRAME_DURATION, wallAnimations);
        Animations.initColorAnimations(directory, "player-climb", 9, climbFrameDuration, climbAnimations);
        Animations.initColorAnimations(directory, "player-absorb", 4, FRAME_DURATION, absorbAnimations);
        Animations.initColorAnimations(directory, "player-death", 8, DEATH_DURATION / 8, deathAnimations);
        onWallAnimation = wallAnimations.get(getColor());

        behavior = new PlayerBehaviorModel(this);
    }

    /**
     * Adds the sensors that find the ground, the ceiling and the walls. They keep the standing
     * size while the capsule shrinks for a dash, so a dash under a low ceiling ends stuck.
     */
    public void createSensor() {
        Body body = capObstacle.getBody();
        float halfW = capObstacle.getWidth() / 2f;
        float halfH = capObstacle.getHeight() / 2f;
        addSensor(body, "GroundSensor", halfW * 0.8f, 0.05f, new Vector2(0, -halfH));
        addSensor(body, "HeadSensor", halfW * 0.8f, 0.04f, new Vector2(0, halfH - 0.06f));
        addSensor(body, "LeftWallSensor", 0.05f, halfH * 0.6f, new Vector2(-halfW, 0));
        addSensor(body, "RightWallSensor", 0.05f, halfH * 0.6f, new Vector2(halfW, 0));
    }

    private static void addSensor(Body body, String name, float halfWidth, float halfHeight, Vector2 center) {
        PolygonShape shape = new PolygonShape();
        shape.setAsBox(halfWidth, halfHeight, center, 0f);
        FixtureDef def = new FixtureDef();
        def.shape = shape;
        def.isSensor = true;
        def.density = 0f;
        body.createFixture(def).setUserData(name);
        shape.dispose();
    }

    /** Takes the "player" section of the constants; absent values keep their defaults. */
    public void applyPlayerSettings(JsonValue settings) {
        if (settings == null) {
            return;
        }
        walkSpeed = settings.getFloat("walk_speed", walkSpeed);
        jumpSpeed = settings.getFloat("jump_speed", jumpSpeed);
        dashSpeed = settings.getFloat("dash_speed", dashSpeed);
        wallJumpSpeed = settings.getFloat("wall_jump_speed", wallJumpSpeed);
        wallSlideSpeed = settings.getFloat("wall_slide_speed", wallSlideSpeed);
        hitInvulnerabilitySeconds = settings.getFloat("hit_invulnerability_seconds", hitInvulnerabilitySeconds);
        spikeBounceSpeedX = settings.getFloat("spike_bounce_speed_x", spikeBounceSpeedX);
        spikeBounceSpeedY = settings.getFloat("spike_bounce_speed_y", spikeBounceSpeedY);
        knockbackSpeed = settings.getFloat("knockback_speed", knockbackSpeed);
        DASH_COST = settings.getInt("dash_cost", DASH_COST);
        maxDashPaint = settings.getInt("max_dash_paint", maxDashPaint);
    }

    // ---- Input of this frame ----

    /**
     * Takes this frame's movement input and whether a paint-matching wall is at either side. No
     * wall is grabbed while the push of a wall jump lasts, so the jump leaves the wall.
     */
    public void updateMovementState(float horizontal, float vertical, boolean validLeftWall, boolean validRightWall) {
        movement = horizontal;
        canWallGrabLeft = validLeftWall && wallJumpBoostCooldown <= 0;
        canWallGrabRight = validRightWall && wallJumpBoostCooldown <= 0;
        if (currentState != PlayerState.WALL_GRABBING && currentState != PlayerState.DASHING
                && currentState != PlayerState.STUCK && currentState != PlayerState.CLIMBING) {
            if (horizontal > 0.1f) {
                isFacingRight = true;
            } else if (horizontal < -0.1f) {
                isFacingRight = false;
            }
        }
    }

    public void setJumping(boolean jumping) { isJumping = jumping; }
    public boolean isJumping() { return isJumping; }
    public void setDashing(boolean dashing) { dashRequested = dashing; }

    /** Whether a dash is under way, or asked for this frame and possible. */
    public boolean isDashing() {
        if (currentState == PlayerState.DASHING) {
            return dashCooldown > 0;
        }
        return dashRequested && unDashCooldown <= 0 && getTotalHealth() > DASH_COST
                && currentState != PlayerState.STUCK && currentState != PlayerState.CLIMBING;
    }

    public void setEnterPortal(boolean enter) { enterPortal = enter; }
    public boolean isEnterPortal() { return enterPortal; }
    public void setShooting(boolean shooting) { this.shooting = shooting; }
    public boolean isShooting() { return shooting; }

    public void setAbsorbing(boolean absorbing) {
        this.absorbing = absorbing;
        absorbTime = 0;
    }

    /**
     * Runs the state machine and moves the body by the rules of the new state. Called once a
     * frame after the input of the frame is set.
     */
    public void applyMovement() {
        Body body = capObstacle.getBody();
        if (body == null || playingDeath) {
            return;
        }
        onWallAnimation = wallAnimations.get(getColor());
        prevDamping = isDamped;
        behavior.transitionState();
        if (previousState != currentState) {
            behavior.refreshStates();
            stateTime = 0;
        }

        Vector2 velocity = body.getLinearVelocity();
        float vx = velocity.x;
        float vy = velocity.y;
        switch (currentState) {
            case GROUNDED -> vx = movement * walkSpeed;
            case JUMPING -> {
                vx = didWallJump && Math.abs(movement) < 0.1f ? residualWallVx : movement * walkSpeed;
                vy = rise(vy);
            }
            case WALL_JUMPING -> {
                vx = getWallMagnitude(wallJumpBoostCooldown / WALL_JUMP_COOLDOWN) * wallJumpBoostDirection;
                vy = rise(vy);
            }
            case DASHING -> vx = (isFacingRight ? 1 : -1) * getDashMagnitude(1.0f - dashCooldown / DASH_COOLDOWN);
            case WALL_GRABBING -> {
                vx = 0;
                vy = Math.max(vy, -wallSlideSpeed);
            }
            case CLIMBING -> {
                vx = 0;
                vy = 0;
            }
            case STUCK -> { }
        }
        if (knockbackTime <= 0) {
            body.setLinearVelocity(vx, vy);
        }
        if (currentState != PlayerState.CLIMBING) {
            drawX = capObstacle.getX();
            drawY = capObstacle.getY() - height / 2f - hitbox_offset_y;
        }
        didHitTile = false;
        isJumping = false;
        dashRequested = false;
    }

    /** The vertical speed of a jump that is still rising; a bump of the head ends the rise. */
    private float rise(float vy) {
        if (headContacts > 0 && jumpStateTime > 0) {
            jumpCooldown = 0;
        }
        if (jumpCooldown > 0 && jumpStateTime < t_apex) {
            return applyJump(jumpStateTime);
        }
        return vy;
    }

    /** The upward speed of a jump at the given time since it began, falling to 0 at the apex. */
    public float applyJump(float time) {
        return jumpSpeed * Math.max(0f, 1f - time / t_apex);
    }

    /** The dash speed at the given progress of the dash, from 0 to 1. */
    public float getDashMagnitude(float progress) {
        return dashSpeed * (1f - 0.5f * MathUtils.clamp(progress, 0f, 1f));
    }

    /** The horizontal speed of a wall jump at the given share of its boost left, from 1 to 0. */
    public float getWallMagnitude(float remaining) {
        return wallJumpSpeed * MathUtils.clamp(remaining, 0f, 1f);
    }

    /** Moves the body step by step onto a ledge at (x, y). */
    public void startClimb(float x, float y) {
        climbStart.set(capObstacle.getPosition());
        climbTarget.set(x, y);
        isClimbing = true;
        stateTime = 0;
    }

    /** Advances the timers and a climb; runs once a physics step. */
    @Override
    public void update(float dt) {
        stateTime += dt;
        absorbTime += dt;
        if (absorbing && absorbTime > FRAME_DURATION * 4) {
            absorbing = false;
        }
        if (playingDeath) {
            deathTime += dt;
        }
        invulnerableTime = Math.max(0, invulnerableTime - dt);
        knockbackTime = Math.max(0, knockbackTime - dt);
        jumpCooldown = Math.max(0, jumpCooldown - dt);
        dashCooldown = Math.max(0, dashCooldown - dt);
        unDashCooldown = Math.max(0, unDashCooldown - dt);
        wallCooldown = Math.max(0, wallCooldown - dt);
        wallJumpBoostCooldown = Math.max(0, wallJumpBoostCooldown - dt);
        if (currentState == PlayerState.JUMPING || currentState == PlayerState.WALL_JUMPING) {
            jumpStateTime += dt;
        }
        if (currentState == PlayerState.WALL_GRABBING) {
            wallStateTime += dt;
        }
        // Footsteps alternate between the two step sounds while walking on the ground.
        stepTime = currentState == PlayerState.GROUNDED && Math.abs(movement) > 0.1f ? stepTime + dt : 0;
        if (stepTime >= STEP_INTERVAL) {
            stepTime = 0;
            leftFoot = !leftFoot;
            AudioController.getInstance().playSFX(leftFoot ? SFXType.PLAYER_STEP_1 : SFXType.PLAYER_STEP_2);
        }
        Body body = capObstacle.getBody();
        if (isClimbing && body != null) {
            float progress = Math.min(1f, stateTime / maxClimbStateTime);
            Vector2 position = new Vector2(climbStart).lerp(climbTarget, progress);
            body.setTransform(position, 0f);
            body.setLinearVelocity(0, 0);
        }
    }

    // ---- Contacts ----

    public void addGroundContact() {
        groundContacts++;
        isGrounded = true;
    }

    public void removeGroundContact() {
        groundContacts = Math.max(0, groundContacts - 1);
        if (groundContacts == 0) {
            isGrounded = false;
        }
    }

    public void addHeadContact() { headContacts++; }
    public void removeHeadContact() { headContacts = Math.max(0, headContacts - 1); }
    public void addLeftWallContact() { leftWallContacts++; }
    public void removeLeftWallContact() { leftWallContacts = Math.max(0, leftWallContacts - 1); }
    public void addRightWallContact() { rightWallContacts++; }
    public void removeRightWallContact() { rightWallContacts = Math.max(0, rightWallContacts - 1); }

    public boolean isTouchingLeftWall() { return leftWallContacts > 0; }
    public boolean isTouchingRightWall() { return rightWallContacts > 0; }

    /** Forgets every contact, for a teleport that ends no contact by itself. */
    public void clearContactState() {
        groundContacts = 0;
        headContacts = 0;
        leftWallContacts = 0;
        rightWallContacts = 0;
        isGrounded = false;
        canWallGrabLeft = false;
        canWallGrabRight = false;
        isDamped = false;
        prevDamping = false;
        isClimbing = false;
    }

    public boolean isGrounded() { return isGrounded; }
    public boolean isNotGrounded() { return !isGrounded; }
    public void setGrounded(boolean grounded) { isGrounded = grounded; }
    public boolean isWallGrabbing() { return isWallGrabbing; }

    /** Stuck: a dash ended, or a stuck slide goes on, under a ceiling too low to stand. */
    public boolean isStuck() {
        return (currentState == PlayerState.DASHING || currentState == PlayerState.STUCK) && headContacts > 0;
    }

    public void setIsDamped(boolean damped) { isDamped = damped; }
    /** The rise of the step in reach; one too small to be a step, as when landing, is not climbed. */
    public void setStepHeight(float stepHeight) {
        this.stepHeight = stepHeight;
        if (stepHeight < MIN_STEP_HEIGHT) {
            isDamped = false;
        }
    }

    public void setStepWidth(float stepWidth) { this.stepWidth = stepWidth; }

    public boolean isFacingRight() { return isFacingRight; }
    public void setFacingRight(boolean facingRight) { isFacingRight = facingRight; }

    public void setPosition(Vector2 position) {
        capObstacle.setPosition(position.x, position.y);
        drawX = position.x;
        drawY = position.y - height / 2f - hitbox_offset_y;
    }

    public float getWidth() { return width; }
    public float getHitboxWidth() { return capObstacle.getWidth(); }
    public float getHitboxHeight() { return capObstacle.getHeight(); }

    // ---- Paint health ----

    public int getRedHealth() { return redHealth; }
    public int getGreenHealth() { return greenHealth; }
    public int getBlueHealth() { return blueHealth; }
    public void setRedHealth(int health) { redHealth = health; }
    public void setGreenHealth(int health) { greenHealth = health; }
    public void setBlueHealth(int health) { blueHealth = health; }

    /** The paint of the current colour. */
    public int getCurrentHealth() {
        return healthOf(getColor());
    }

    private int healthOf(PaintColor color) {
        return switch (color) {
            case RED -> redHealth;
            case GREEN -> greenHealth;
            case BLUE -> blueHealth;
        };
    }

    private void setHealthOf(PaintColor color, int health) {
        switch (color) {
            case RED -> redHealth = health;
            case GREEN -> greenHealth = health;
            case BLUE -> blueHealth = health;
        }
    }

    public int getTotalHealth() { return redHealth + greenHealth + blueHealth; }

    /** The most paint of all three colours together; each colour holds a third of it. */
    public int getMaxHealth() { return maxHealth; }

    /** Adds paint of the current colour, up to a third of the maximum. */
    public void heal(int amount) {
        setHealthOf(getColor(), Math.min(Math.max(1, maxHealth / 3), getCurrentHealth() + amount));
    }

    /**
     * Takes paint, first of the current colour and then of the others in order, so that the
     * player dies once all three are empty.
     */
    public void takeDamage(int amount) {
        int left = amount;
        PaintColor current = getColor();
        left = drain(current, left);
        for (PaintColor color : PaintColor.values()) {
            if (color != current) {
                left = drain(color, left);
            }
        }
    }

    private int drain(PaintColor color, int amount) {
        int taken = Math.min(healthOf(color), amount);
        setHealthOf(color, healthOf(color) - taken);
        return amount - taken;
    }

    public boolean isDead() { return getTotalHealth() <= 0; }

    public int getMaxDashPaint() { return maxDashPaint; }

    /** The aim preview may be drawn while the player lives and has paint. */
    public boolean canDrawTrajectory() {
        return !playingDeath && getTotalHealth() > 0;
    }

    // ---- Hits ----

    public boolean isInvulnerable() { return invulnerableTime > 0; }
    public float getHitInvulnerabilitySeconds() { return hitInvulnerabilitySeconds; }

    public void grantInvulnerability(float seconds) {
        invulnerableTime = Math.max(invulnerableTime, seconds);
    }

    /** Pushes the player along (dirX, dirY), taking control away for a moment. */
    public void applyHazardKnockback(float dirX, float dirY) {
        Body body = capObstacle.getBody();
        if (body == null) {
            return;
        }
        Vector2 push = new Vector2(dirX, dirY).nor().scl(knockbackSpeed);
        body.setLinearVelocity(push);
        knockbackTime = KNOCKBACK_DURATION;
    }

    /**
     * Bounces the player off a spike: from the top of it (topY given) straight up, else off its
     * side, with the given horizontal speed and a share of the bounce height.
     */
    public void applySpikeBounce(Float topY, float bounceX, float heightScale) {
        Body body = capObstacle.getBody();
        if (body == null) {
            return;
        }
        if (topY != null) {
            body.setTransform(body.getPosition().x, topY + capObstacle.getHeight() / 2f, 0f);
            body.setLinearVelocity(bounceX, spikeBounceSpeedY * heightScale);
        } else {
            body.setLinearVelocity(bounceX, spikeBounceSpeedY * 0.5f * heightScale);
        }
        knockbackTime = KNOCKBACK_DURATION;
    }

    public float getSpikeBounceSpeedX() { return spikeBounceSpeedX; }

    // ---- Death ----

    public void startDeathAnimation() {
        playingDeath = true;
        deathTime = 0;
        Body body = capObstacle.getBody();
        if (body != null) {
            body.setLinearVelocity(0, body.getLinearVelocity().y);
        }
    }

    public boolean isPlayingDeathAnimation() { return playingDeath; }
    public boolean isDeathAnimationFinished() { return playingDeath && deathTime >= DEATH_DURATION; }

    /** Brings the player back standing after a respawn. */
    public void restoreFromDeathAnimation() {
        playingDeath = false;
        deathTime = 0;
        knockbackTime = 0;
        dashCooldown = 0;
        wallJumpBoostCooldown = 0;
        jumpCooldown = 0;
        if (capObstacle.getHeight() != height * HITBOX_SCALE_Y) {
            capObstacle.setHeight(height * HITBOX_SCALE_Y);
        }
        hitbox_offset_y = HITBOX_OFFSET_Y;
        if (capObstacle.getBody() != null) {
            capObstacle.getBody().setGravityScale(1);
        }
        currentState = PlayerState.GROUNDED;
        previousState = PlayerState.GROUNDED;
    }

    // ---- Drawing ----

    @Override
    public void draw(SpriteBatch batch) {
        // Blinks while invulnerable after a hit.
        if (invulnerableTime > 0 && !playingDeath && (int) (invulnerableTime * 10) % 2 == 1) {
            return;
        }
        PaintColor color = getColor();
        Animation<TextureRegion> animation;
        boolean looping = true;
        float time = stateTime;
        boolean flip = !isFacingRight;
        if (playingDeath) {
            animation = deathAnimations.get(color);
            looping = false;
            time = deathTime;
        } else if (absorbing) {
            animation = absorbAnimations.get(color);
            time = absorbTime;
        } else {
            switch (currentState) {
                case DASHING, STUCK -> animation = dashAnimations.get(color);
                case WALL_GRABBING -> {
                    animation = onWallAnimation;
                    time = Math.max(0, wallStateTime);
                    // Its frames are already flipped to the wall's side.
                    flip = false;
                }
                case CLIMBING -> {
                    animation = climbAnimations.get(color);
                    looping = false;
                }
                case JUMPING, WALL_JUMPING -> animation = jumpAnimations.get(color);
                default -> animation = Math.abs(movement) > 0.1f ? walkAnimations.get(color) : idleAnimations.get(color);
            }
        }
        TextureRegion frame = animation.getKeyFrame(time, looping);
        float x = drawX * units;
        float y = (drawY + (currentState == PlayerState.CLIMBING ? climbOffsetY : 0)) * units;
        float w = width * units;
        float h = height * units;
        if (flip) {
            batch.draw(frame, x + w / 2f, y, -w, h);
        } else {
            batch.draw(frame, x - w / 2f, y, w, h);
        }
    }
}
