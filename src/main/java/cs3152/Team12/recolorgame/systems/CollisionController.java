package cs3152.Team12.recolorgame.systems;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Manifold;

import cs3152.Team12.recolorgame.actors.characters.Enemy;
import cs3152.Team12.recolorgame.actors.characters.Player;
import cs3152.Team12.recolorgame.actors.projectiles.Bullet;
import cs3152.Team12.recolorgame.actors.projectiles.BulletController;
import cs3152.Team12.recolorgame.actors.projectiles.SplatterAnimation;
import cs3152.Team12.recolorgame.actors.props.Checkpoint;
import cs3152.Team12.recolorgame.actors.props.Door;
import cs3152.Team12.recolorgame.actors.props.Portal;
import cs3152.Team12.recolorgame.audio.AudioController;
import cs3152.Team12.recolorgame.audio.SFXType;
import cs3152.Team12.recolorgame.base.Entity;
import cs3152.Team12.recolorgame.base.PaintColor;
import cs3152.Team12.recolorgame.world.Level;
import cs3152.Team12.recolorgame.world.PaintHelper;
import cs3152.Team12.recolorgame.world.Tile;

import edu.cornell.gdiac.physics2.BoxObstacle;
import edu.cornell.gdiac.physics2.CapsuleObstacle;
import edu.cornell.gdiac.physics2.ObstacleSprite;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns world collision routing, gameplay response, and pre-solve filtering.
 * <p>
 * The controller parses each {@link Contact}, dispatches to a pipeline (a list of functional rules) for that stage, and delegates
 * to domain-specific systems such as {@link BulletController} and {@link PortalController} when needed.
 */
public class CollisionController implements ContactListener {
    /**
     * A single rule stage in the begin/end contact dispatch pipeline.
     * The {@code CollisionContext} is immutable and contains the parsed contact view (fixtures, data, normal, ordering).
     */
    @FunctionalInterface
    private interface CollisionRule {
        void apply(CollisionContext context);
    }

    /**
     * A single rule stage in the pre-solve filter pipeline.
     * Return {@code true} when the rule fully handles/filters the contact and pipeline should stop.
     * Return {@code false} to allow later rules to inspect the same contact.
     */
    @FunctionalInterface
    private interface PreSolveRule {
        boolean apply(CollisionContext context);
    }

    /**
     * Immutable parsed view of a single Box2D {@link Contact}.
     *
     * @param fixtureA first fixture as reported by Box2D
     * @param fixtureB second fixture as reported by Box2D
     * @param dataA    user data of the body owning {@code fixtureA}
     * @param dataB    user data of the body owning {@code fixtureB}
     * @param contact  original Box2D contact
     * @param normal   cached world-manifold normal (pointing from A to B)
     * @param firstIsA {@code true} when context was built in original fixture order (not flipped)
     */
    private record CollisionContext(
            Fixture fixtureA,
            Fixture fixtureB,
            Object dataA,
            Object dataB,
            Contact contact,
            Vector2 normal,
            boolean firstIsA) {

        /**
         * Materializes a context view from a Box2D contact.
         */
        static CollisionContext fromContact(Contact contact) {
            Fixture fixtureA = contact.getFixtureA();
            Fixture fixtureB = contact.getFixtureB();
            // The normal is read once here and shared by every rule in this dispatch.
            return new CollisionContext(
                    fixtureA,
                    fixtureB,
                    fixtureA.getBody().getUserData(),
                    fixtureB.getBody().getUserData(),
                    contact,
                    contact.getWorldManifold().getNormal(),
                    true
            );
        }

        /**
         * Returns the first contact member matching {@code type}, or {@code null} if none match.
         */
        <T> T find(Class<T> type) {
            // Side A is checked first. When both sides match, as in a bullet/bullet contact, side
            // A's object is returned.
            if (type.isInstance(dataA)) {
                return type.cast(dataA);
            }
            if (type.isInstance(dataB)) {
                return type.cast(dataB);
            }
            return null;
        }

        /**
         * Returns the fixture corresponding to the entity represented by {@code target}
         * within this contact context, or {@code null} when unavailable.
         */
        <T> Fixture findFixture(T target) {
            if (target == null) {
                return null;
            }
            if (dataA == target) {
                return fixtureA;
            }
            if (dataB == target) {
                return fixtureB;
            }
            return null;
        }

        /**
         * Returns {@code true} when this contact is an unordered match for
         * ({@code firstType}, {@code secondType}).
         */
        boolean hasPair(Class<?> firstType, Class<?> secondType) {
            return (firstType.isInstance(dataA) && secondType.isInstance(dataB))
                    || (firstType.isInstance(dataB) && secondType.isInstance(dataA));
        }

        /**
         * Returns the opposite side from {@code either} in this contact.
         */
        Object getOther(Object either) {
            if (either == null) {
                return null;
            }
            // Any argument that is not side A returns side A, even one that is not part of the
            // contact.
            return dataA == either ? dataB : dataA;
        }

        /**
         * Returns {@code true} when {@code candidate} is on the original first side of the contact.
         */
        boolean isFirstPairMember(Object candidate) {
            // fromContact always sets firstIsA to true, so this is the same as asking whether
            // candidate is on side A. For an object on neither side it returns false.
            return firstIsA == (dataA == candidate);
        }
    }

    private final Level level;
    private final BulletController bulletController;
    private final PortalController portalController;
    private final PlayerContactSensorHandler sensorHandler;
    private final List<CollisionRule> beginRules;
    private final List<CollisionRule> endRules;
    private final List<PreSolveRule> preSolveRules;

    /**
     * Spike state spans contact callbacks and update(). The counter tracks solid overlaps, and the
     * pending fields hold at most one queued top bounce.
     */
    private int activeSpikeContacts;
    private Enemy activeSpikeHazard;
    private final Vector2 pendingSpikeNormal = new Vector2();
    private Enemy pendingSpikeBounce;
    private boolean pendingSpikePlayerIsA = true;
    private boolean hasPendingSpikeNormal;

    /**
     * Creates a controller for one active level and its dependent systems.
     */
    public CollisionController(Level level, BulletController bulletController, PortalController portalController) {
        this.level = level;
        this.bulletController = bulletController;
        this.portalController = portalController;
        this.sensorHandler = new PlayerContactSensorHandler(level);

        this.beginRules = new ArrayList<>();
        this.endRules = new ArrayList<>();
        this.preSolveRules = new ArrayList<>();
        this.activeSpikeContacts = 0;
        this.activeSpikeHazard = null;
        this.pendingSpikeBounce = null;
        this.pendingSpikePlayerIsA = true;
        this.hasPendingSpikeNormal = false;

        registerBeginRules();
        registerEndRules();
        registerPreSolveRules();
    }

    /**
     * Registers handlers for {@link #beginContact(Contact)} stage.
     */
    private void registerBeginRules() {
        // Begin rules run in this order and never stop early. handleBulletCollision must come
        // before handleBulletObstaclePair. Once it marks a bullet removed, the obstacle rule sees
        // an inactive bullet and does nothing.
        beginRules.add(this::handleBulletCollision);
        beginRules.add(this::handlePlayerTilePair);
        beginRules.add(this::handlePlayerPortalPair);
        beginRules.add(this::handleCheckpointPair);
        beginRules.add(this::handleBulletObstaclePair);
        beginRules.add(this::handlePlayerEnemyPair);
        beginRules.add(this::handlePlayerDoorBeginPair);
    }

    /**
     * Registers handlers for {@link #endContact(Contact)} stage.
     */
    private void registerEndRules() {
        endRules.add(this::handlePlayerEnemyEndPair);
        endRules.add(this::handlePlayerDoorEndPair);
        endRules.add(this::handlePortalEndPair);
    }

    /**
     * Registers handlers for {@link #preSolve(Contact, Manifold)} stage.
     */
    private void registerPreSolveRules() {
        preSolveRules.add(this::disableBulletBulletContact);
        preSolveRules.add(this::disablePlayerEnemyBulletContact);
        preSolveRules.add(this::disablePlayerSelfBulletContact);
        preSolveRules.add(this::disableSprinklerSelfBulletContact);
        preSolveRules.add(this::disablePlayerSprinklerContact);
        preSolveRules.add(this::disableEnemyBulletContact);
        preSolveRules.add(this::disableDashEnemyContact);
        preSolveRules.add(this::disableEnemyBulletSourceContact);
    }

    /**
     * Runs all begin/end rules in order without short-circuiting.
     */
    private void dispatch(List<CollisionRule> rules, CollisionContext context) {
        for (CollisionRule rule : rules) {
            rule.apply(context);
        }
    }

    /**
     * Runs pre-solve filters until one signals terminal handling.
     */
    private void dispatchPreSolve(CollisionContext context) {
        // The first filter that returns true ends the pass, so later filters see only contacts
        // that no earlier filter claimed.
        for (PreSolveRule rule : preSolveRules) {
            if (rule.apply(context)) {
                return;
            }
        }
    }

    /**
     * Handles bullet contacts that involve a bullet and tile/entity targets.
     * <p>
     * This method ignores pairs already handled by the specialized player-vs-enemy-bullet filter.
     */
    private void handleBulletCollision(CollisionContext context) {
        Bullet bullet = context.find(Bullet.class);
        if (bullet == null) {
            return;
        }
        Object other = context.getOther(bullet);

        // beginContact fires even for contacts that preSolve later disables.
        // Player-bullet/enemy-bullet pairs must therefore be skipped here as well as in the
        // pre-solve filters.
        if (isPlayerEnemyBulletPair(bullet, other)) {
            return;
        }

        if (other instanceof Tile otherTile) {
            handleBulletTileCollision(bullet, otherTile, context.normal, context.isFirstPairMember(bullet));
        } else if (other instanceof Entity target) {
            handleBulletEntityCollision(bullet, target);
        }
    }

    /**
     * Handles normal player/tile occupancy and edge-contact setup.
     */
    private void handlePlayerTilePair(CollisionContext context) {
        Player currPlayer = context.find(Player.class);
        Tile tile = context.find(Tile.class);
        if (currPlayer != null && tile != null) {
            handlePlayerTileCollision(currPlayer, tile, context.contact);
        }
    }

    /**
     * Handles player portal entry and active-portal contact tracking.
     */
    private void handlePlayerPortalPair(CollisionContext context) {
        Player player = context.find(Player.class);
        Portal portal = context.find(Portal.class);
        if (player != null && portal != null) {
            portalController.handlePlayerPortalCollision(player, portal);
            portalController.addActivePortalContact(portal);
        }
    }

    /**
     * Handles player/checkpoint activation requests.
     */
    private void handleCheckpointPair(CollisionContext context) {
        Player player = context.find(Player.class);
        Checkpoint checkpoint = context.find(Checkpoint.class);
        if (player != null && checkpoint != null) {
            level.activateCheckpoint(checkpoint);
        }
    }

    /**
     * Despawns bullets that hit obstacles (excluding type-specific exceptions and other bullets).
     */
    private void handleBulletObstaclePair(CollisionContext context) {
        Bullet bullet = context.find(Bullet.class);
        Object other = context.getOther(bullet);

        // The bullet may be null here. getOther(null) is null, so the pair check is false and the
        // null test below ends the rule.
        if (isPlayerEnemyBulletPair(bullet, other)) {
            return;
        }

        if (bullet != null && other instanceof ObstacleSprite obstacle && !(other instanceof Bullet)) {
            consumeBulletOnObstacle(obstacle, bullet);
        }
    }

    /**
     * Applies player/enemy response logic on begin contact.
     */
    private void handlePlayerEnemyPair(CollisionContext context) {
        Player player = context.find(Player.class);
        Enemy enemy = context.find(Enemy.class);
        if (player != null && enemy != null) {
            Fixture playerFixture = context.findFixture(player);
            // Spike overlap is counted only for the player's solid fixture and only when the
            // player is not dashing. Sensor fixtures never count.
            if (enemy.isStaticHazard() && playerFixture != null && !playerFixture.isSensor() && !player.isDashing()) {
                activeSpikeContacts++;
                // The count covers every overlapping hazard, but only the most recently touched
                // one is kept for per-frame damage.
                activeSpikeHazard = enemy;
                if (!isPlayerImmuneToEnemyHazard(player, enemy)
                        && isTopSpikeContact(player, context.normal, context.isFirstPairMember(player))) {
                    // A landing on top of a hazard is queued for update() instead of being
                    // resolved here. The return skips the immediate damage path, so this contact
                    // is damaged only once, through the queue.
                    queueSpikeBounce(enemy, context.normal, context.isFirstPairMember(player));
                    return;
                }
            }

            // Side contacts and immune hazards fall through to here. Immunity is checked again
            // inside.
            handlePlayerEnemyCollision(
                    player,
                    enemy,
                    playerFixture,
                    context.normal,
                    context.isFirstPairMember(player)
            );
        }
    }

    /**
     * Clears static spike overlap tracking when leaving a player/enemy non-sensor contact.
     */
    private void handlePlayerEnemyEndPair(CollisionContext context) {
        Player player = context.find(Player.class);
        Enemy enemy = context.find(Enemy.class);
        if (player != null && enemy != null && enemy.isStaticHazard()) {
            Fixture playerFixture = context.findFixture(player);
            if (playerFixture != null && !playerFixture.isSensor()) {
                // Dashing contacts are never counted on begin, but they are decremented here, and
                // update() zeroes the count while dashing. The clamp keeps the count from going
                // negative.
                activeSpikeContacts = Math.max(0, activeSpikeContacts - 1);
                if (activeSpikeContacts == 0) {
                    activeSpikeHazard = null;
                }
            }
        }
    }

    /**
     * Starts a player/door overlap.
     */
    private void handlePlayerDoorBeginPair(CollisionContext context) {
        if (context.hasPair(Player.class, Door.class)) {
            level.beginPlayerDoorContact();
        }
    }

    /**
     * Ends a player/door overlap.
     */
    private void handlePlayerDoorEndPair(CollisionContext context) {
        if (context.hasPair(Player.class, Door.class)) {
            level.endPlayerDoorContact();
        }
    }

    /**
     * Delegates portal end-contact cleanup lookup to {@link PortalController}.
     */
    private void handlePortalEndPair(CollisionContext context) {
        // This is called for every end contact. PortalController decides whether the pair is
        // relevant.
        portalController.handleEndContact(context.dataA, context.dataB);
    }

    /**
     * Marks a bullet for removal unless bullet-specific obstacle rules say to ignore the hit.
     */
    private void consumeBulletOnObstacle(ObstacleSprite obstacle, Bullet bullet) {
        if (isBulletInactive(bullet)) {
            return;
        }

        if (shouldIgnoreBulletHit(bullet, obstacle)) {
            return;
        }

        if (obstacle instanceof Checkpoint) {
            return;
        }
        // Checkpoints and ignored bullet types keep the bullet alive. Every other obstacle hit
        // consumes it.
        bullet.getObstacle().markRemoved(true);
    }

    /**
     * Applies bullet collision response for a non-tile entity.
     */
    public void handleBulletEntityCollision(Bullet bullet, Entity entity) {
        // canBeHitBy gates every effect below, including removal of the bullet.
        if (isBulletInactive(bullet) || entity == null || !entity.canBeHitBy(bullet)) {
            return;
        }

        if (shouldIgnoreBulletHit(bullet, entity)) {
            return;
        }

        // PLAYER bullets never get here, because shouldIgnoreBulletHit already returned. A
        // non-PLAYER bullet of the player's own color does no damage and falls through to
        // onBulletCollision and removal.
        if (entity instanceof Player player && canBulletHurtPlayer(bullet, player)) {
            bullet.getObstacle().markRemoved(true);
            applyEnemyDamageToPlayer(player);
            return;
        }

        if (entity instanceof Enemy enemy) {
            // Only a PLAYER bullet whose color matches the enemy neutralizes it.
            if (bullet.getBulletType() == Bullet.BulletType.PLAYER
                    && bullet.getPaintColor() == enemy.getColor()) {
                enemy.neutralize();
            }
        }
        if (entity instanceof Portal portal && bullet.getBulletType() == Bullet.BulletType.PLAYER) {
            portalController.handleBulletPortalCollision(bullet, portal);
        }

        if (entity instanceof Enemy sprinklerEnemy) {
            if (bullet.getBulletType() == Bullet.BulletType.PLAYER
                    && sprinklerEnemy.isSprinkler()
                    && bullet.getPaintColor() == sprinklerEnemy.getColor()) {
                sprinklerEnemy.setSprinklerActive(false);
            }
        }
        // Every bullet that reaches this point is consumed after the entity reacts, whether or not
        // a color rule applied.
        entity.onBulletCollision(bullet, level);
        bullet.getObstacle().markRemoved(true);
    }

    /**
     * Applies bullet-tile impact, splatter visuals, and tile paint update.
     *
     * @param normal  contact normal provided relative to the current pair ordering
     * @param bulletIsA whether {@code bullet} is the first side in ({@code bullet}, {@code tile}) ordering of the original contact;
     *                  used for normal flipping
     */
    public void handleBulletTileCollision(
            Bullet bullet,
            Tile tile,
            Vector2 normal,
            boolean bulletIsA
    ) {
        if (isBulletInactive(bullet) || tile == null) {
            return;
        }

        // Box2D's manifold normal points from fixture A to fixture B. When the bullet is A it
        // points into the tile, so it is negated to give the outward normal of the face that was
        // hit. Example: bullet A, normal (0, -1) gives effective (0, 1), so the top edge was hit.
        float effectiveNx = bulletIsA ? -normal.x : normal.x;
        float effectiveNy = bulletIsA ? -normal.y : normal.y;

        TileEdge edgeHit = edgeFromNormal(effectiveNx, effectiveNy);

        BoxObstacle boxObstacle = (BoxObstacle) tile.getObstacle();
        float bulletX = bullet.getObstacle().getPosition().x;
        float bulletY = bullet.getObstacle().getPosition().y;
        Animation<TextureRegion> anim = bullet.splatAnimation;

        float deviationDegrees;
        // This repeats the edgeFromNormal choice so it can also set deviationDegrees: 270 for a
        // right-edge hit, 90 for left, 0 for top and 180 for bottom. A tie between |x| and |y|
        // counts as vertical.
        if (Math.abs(effectiveNx) > Math.abs(effectiveNy)) {
            edgeHit = effectiveNx > 0 ? TileEdge.RIGHT : TileEdge.LEFT;
            deviationDegrees = effectiveNx > 0 ? 270 : 90;
        } else {
            edgeHit = effectiveNy > 0 ? TileEdge.UP : TileEdge.DOWN;
            deviationDegrees = effectiveNy > 0 ? 0 : 180;
        }

        float cornerX = boxObstacle.getX() - boxObstacle.getWidth() / 2;
        float cornerY = boxObstacle.getY() - boxObstacle.getHeight() / 2;

        // The impact point is held within 0.25 of the tile centre on each axis. Example: tile
        // centre x 3.0 and bullet x 3.6 give 3.25.
        if (Math.abs(bulletX - boxObstacle.getX()) > 0.25f) {
            bulletX = boxObstacle.getX() + Math.signum(bulletX - boxObstacle.getX()) * 0.25f;
        }
        if (Math.abs(bulletY - boxObstacle.getY()) > 0.25f) {
            bulletY = boxObstacle.getY() + Math.signum(bulletY - boxObstacle.getY()) * 0.25f;
        }

        if (anim != null) {
            switch (edgeHit) {
                case LEFT -> level.addSplatters(new SplatterAnimation(cornerX, bulletY - boxObstacle.getHeight()/2, deviationDegrees, anim));
                case RIGHT -> level.addSplatters(new SplatterAnimation(cornerX + boxObstacle.getWidth(), bulletY + boxObstacle.getHeight()/2, deviationDegrees, anim));
                case UP -> level.addSplatters(new SplatterAnimation(bulletX - boxObstacle.getWidth()/2, cornerY + boxObstacle.getHeight(), deviationDegrees, anim));
                case DOWN -> level.addSplatters(new SplatterAnimation(bulletX + boxObstacle.getWidth()/2, cornerY, deviationDegrees, anim));
            }
        }
        // The bullet is removed whether or not a splatter animation exists. The edge is still
        // painted below.
        bullet.getObstacle().markRemoved(true);

        // Intersecting tiles are computed only the first time this tile is painted, while its
        // vertex list is empty.
        if (tile.getIntersectingVertices().isEmpty()) {
            PaintHelper.setIntersectingTiles(level, tile);
        }

        tile.paintEdge(new Vector2(bulletX, bulletY), edgeHit.tag, bullet.getPaintColor());
    }

    /**
     * Returns true when a bullet is null or no longer present in the simulation.
     */
    private boolean isBulletInactive(Bullet bullet) {
        return bullet == null || bullet.getObstacle() == null || bullet.getObstacle().isRemoved();
    }

    /**
     * Applies player/enemy contact outcome based on dash state, sensing, and color logic.
     */
    public void handlePlayerEnemyCollision(
            Player player,
            Enemy enemy,
            Fixture playerFixture,
            Vector2 normal,
            boolean playerIsA
    ) {
        if (player == null || enemy == null || playerFixture == null) {
            return;
        }

        if (isPlayerImmuneToEnemyHazard(player, enemy)) {
            return;
        }

        if (player.isDashing()) {
            if (player.getColor() == enemy.getColor()) {
                enemy.neutralize();
            }
            return;
        }

        // Reached only when not dashing, so sensor fixtures and invulnerable players take no
        // contact damage.
        if (playerFixture.isSensor() || player.isInvulnerable()) {
            return;
        }

        applyEnemyDamageToPlayer(player, enemy, normal, playerIsA);
    }

    /**
     * Applies standard enemy-contact damage and invulnerability.
     */
    private void applyEnemyDamageToPlayer(Player player) {
        applyEnemyDamageToPlayer(player, null, null, true);
    }

    /**
     * Applies player hit handling from an enemy contact.
     */
    private void applyEnemyDamageToPlayer(Player player, Enemy enemy, Vector2 normal, boolean playerIsA) {
        if (player == null || player.isInvulnerable()) {
            return;
        }
        // Static hazards never damage a dashing player, even on the no-enemy overload path.
        if (enemy != null && enemy.isStaticHazard() && player.isDashing()) {
            return;
        }

        // Each hit deals a flat 5 damage. Invulnerability is granted right after, which limits
        // repeated hits, such as the per-frame spike damage in update(), to one per
        // invulnerability window.
        player.takeDamage(5);
        AudioController.getInstance().playSFX(SFXType.PLAYER_HIT);
        player.grantInvulnerability(player.getHitInvulnerabilitySeconds());

        if (!player.isDead() && enemy != null) {
            applyEnemyContactKnockback(player, enemy, normal, playerIsA);
        }

        // On death all spike tracking is dropped so update() stops re-applying hazard damage
        // before defeat is handled.
        if (player.isDead()) {
            activeSpikeContacts = 0;
            activeSpikeHazard = null;
            clearPendingSpikeBounce();
            level.requestPlayerDefeat();
        }
    }

    /**
     * Applies a spike bounce response, upward for top contacts and side-specific otherwise.
     */
    private void applySpikeKnockback(Player player, Enemy spike, Vector2 normal, boolean playerIsA) {
        if (player == null || spike == null) {
            return;
        }

        float bounceX = computeSpikeBounceX(player, spike);
        // With a null normal this is never a top contact, so per-frame spike damage from update()
        // always uses the side bounce.
        if (isTopSpikeContact(player, normal, playerIsA) && !player.isDashing()) {
            player.applySpikeBounce(spike.getHazardTopY(), bounceX, 1f);
            return;
        }

        player.applySpikeBounce(null, bounceX, 1f);
    }

    /**
     * Applies knockback from an enemy contact.
     * <p>
     * Static hazards use the spike bounce path; other enemies push the player
     * away with an upward floor on the vertical component.
     * </p>
     */
    private void applyEnemyContactKnockback(Player player, Enemy enemy, Vector2 normal, boolean playerIsA) {
        if (enemy.isStaticHazard()) {
            applySpikeKnockback(player, enemy, normal, playerIsA);
            return;
        }

        float dirX;
        float dirY;
        if (normal != null) {
            // If the player is A the normal points toward the enemy and is negated to push away
            // from it. With no normal, the direction from the enemy's centre to the player's
            // centre is used.
            dirX = playerIsA ? -normal.x : normal.x;
            dirY = playerIsA ? -normal.y : normal.y;
        } else {
            dirX = player.getObstacle().getX() - enemy.getObstacle().getX();
            dirY = player.getObstacle().getY() - enemy.getObstacle().getY();
        }

        // The vertical push is floored at 1, so knockback always lifts. Example: direction (0.8,
        // -0.6) becomes (0.8, 1).
        if (Math.abs(dirX) < 0.1f && Math.abs(dirY) < 0.1f) {
            dirY = 1f;
        }
        player.applyHazardKnockback(dirX, Math.max(dirY, 1f));
    }

    // Determines whether the player is contacting hazard from above.
    private boolean isTopSpikeContact(Player player, Vector2 normal, boolean playerIsA) {
        if (player == null
                || player.getObstacle() == null
                || player.getObstacle().getBody() == null
                || normal == null) {
            return false;
        }

        // The normal is turned to point from the hazard toward the player. Above 0.5 means mostly
        // from above, and a vertical speed of at most 0.1 rules out rising through the hazard.
        // Example: player A, normal (0, -1) gives 1, which counts as a top hit.
        float playerNormalY = playerIsA ? -normal.y : normal.y;
        float playerVy = player.getObstacle().getBody().getLinearVelocity().y;
        return playerNormalY > 0.5f && playerVy <= 0.1f;
    }

    /**
     * Queues a one-shot bounce for the next update and keeps contact context.
     */
    private void queueSpikeBounce(Enemy spike, Vector2 normal, boolean playerIsA) {
        pendingSpikeBounce = spike;
        pendingSpikePlayerIsA = playerIsA;
        // A missing or near-zero normal is stored as absent, so the later knockback takes the
        // side-bounce path.
        if (normal == null || normal.isZero(0.001f)) {
            hasPendingSpikeNormal = false;
            pendingSpikeNormal.setZero();
        } else {
            hasPendingSpikeNormal = true;
            // The normal is copied by value so the queued bounce does not depend on the context's
            // vector after this callback.
            pendingSpikeNormal.set(normal);
        }
    }

    /**
     * Applies queued spike bounce/damage once the player is eligible.
     */
    private void applyPendingSpikeBounce(Player player) {
        if (player == null || pendingSpikeBounce == null || player.getObstacle() == null
                || player.getObstacle().getBody() == null) {
            clearPendingSpikeBounce();
            return;
        }

        Enemy spike = pendingSpikeBounce;
        // If the player is invulnerable when the bounce is due, it is dropped, not deferred. The
        // queue is cleared either way.
        if (!player.isInvulnerable()) {
            Vector2 normal = hasPendingSpikeNormal ? pendingSpikeNormal : null;
            applyEnemyDamageToPlayer(player, spike, normal, pendingSpikePlayerIsA);
        }
        clearPendingSpikeBounce();
    }

    /**
     * Resolves spike bounce direction contextually from motion.
     */
    private float computeSpikeBounceX(Player player, Enemy spike) {
        float bounceSpeedX = player.getSpikeBounceSpeedX();
        float incomingVx = player.getObstacle().getBody().getLinearVelocity().x;
        // The bounce first reverses horizontal motion. If the player is nearly still, it pushes
        // away from the hazard's centre. If the player is centred on it, it pushes opposite the
        // facing direction. Example: vx 3 gives -bounceSpeedX.
        if (Math.abs(incomingVx) > 0.1f) {
            return -Math.signum(incomingVx) * bounceSpeedX;
        }

        float awayFromSpike = player.getObstacle().getX() - spike.getObstacle().getX();
        if (Math.abs(awayFromSpike) > 0.05f) {
            return Math.signum(awayFromSpike) * bounceSpeedX;
        }

        return (player.isFacingRight() ? -1f : 1f) * bounceSpeedX;
    }

    /**
     * Runs per-frame maintenance for contact-heavy systems.
     *
     * @param dt frame delta seconds
     */
    public void update(float dt) {
        updateNeutralizedMobExplosions(dt);
        // Portal contacts are updated even when there is no player or the player is dead.
        portalController.updateActiveContacts(level.getPlayer(), dt);

        Player player = level.getPlayer();
        if (player == null || player.isDead()) {
            activeSpikeContacts = 0;
            activeSpikeHazard = null;
            clearPendingSpikeBounce();
            return;
        }

        // Dashing discards all spike state. Later end contacts are clamped at zero, so a hazard is
        // only counted again after a fresh non-dash contact.
        if (player.isDashing()) {
            clearPendingSpikeBounce();
            activeSpikeContacts = 0;
            activeSpikeHazard = null;
            return;
        }

        if (pendingSpikeBounce != null) {
            applyPendingSpikeBounce(player);
        }

        // Standing on or against a hazard deals damage every frame it stays overlapped, limited
        // only by invulnerability.
        if (activeSpikeContacts > 0 && activeSpikeHazard != null) {
            if (!isPlayerImmuneToEnemyHazard(player, activeSpikeHazard)) {
                applyEnemyDamageToPlayer(player, activeSpikeHazard, null, true);
            }
        }
    }

    private void updateNeutralizedMobExplosions(float dt) {
        if (bulletController == null || level == null || level.getWorld() == null) {
            return;
        }

        for (ObstacleSprite sprite : level.getSprites()) {
            if (!(sprite instanceof Enemy enemy)) {
                continue;
            }
            // The windup is advanced only for positive dt. It can reach BOOM and burst in the same
            // frame.
            if (enemy.getEnemyExplodePhase() == Enemy.EnemyExplodePhase.READY_TO_BOOM && dt > 0f) {
                enemy.advanceEnemyExplosionWindup(dt);
            }
            if (enemy.getEnemyExplodePhase() != Enemy.EnemyExplodePhase.BOOM) {
                continue;
            }
            spawnEnemyRadialBurst(enemy);
            if (enemy.getObstacle() != null) {
                enemy.getObstacle().markRemoved(true);
            }
            // The phase is reset after the burst, so a removed enemy does not burst again on a
            // later frame.
            enemy.resetEnemyExplodePhaseAfterBurst();
        }
    }

    private void spawnEnemyRadialBurst(Enemy mob) {
        if (mob == null || mob.getObstacle() == null) {
            return;
        }

        Vector2 origin = mob.getObstacle().getPosition();
        PaintColor color = mob.getColor();
        float speed = mob.getEnemyBoomBurstSpeed();

        // There are eight directions in 45-degree steps from 0. k=2 is straight up and k=6
        // straight down. A direction is skipped when prepareBullet returns null, so a burst can
        // have fewer than eight bullets.
        for (int k = 0; k < 8; k++) {
            float angle = k * (float) Math.PI / 4f;
            boolean toRight = Math.cos(angle) >= 0f;

            Bullet bullet = bulletController.prepareBullet(
                    Bullet.BulletType.ENEMY,
                    origin,
                    toRight
            );
            if (bullet == null) {
                continue;
            }

            // Example: speed 10 at k=1 gives about (7.07, 7.07).
            float vx = speed * (float) Math.cos(angle);
            float vy = speed * (float) Math.sin(angle);
            bulletController.launchEnemyBullet(bullet, color, mob, vx, vy, level.getWorld());
        }
    }

    /**
     * Returns true when enemy contact should be ignored for the current player state.
     */
    private boolean isPlayerImmuneToEnemyHazard(Player player, Enemy enemy) {
        // Sprinklers and disabled enemies never hurt the player. A static hazard is harmless only
        // when its non-null color equals the player's color.
        return player != null
                && enemy != null
                && (
                enemy.isSprinkler()
                        || enemy.isDisabled()
                        || (enemy.isStaticHazard()
                        && enemy.getColor() != null
                        && enemy.getColor() == player.getColor())
        );
    }

    // --- COLLISION HANDLERS ---

    /**
     * Handles player landing/step-up assist and dash tile-edge paint logic.
     */
    public void handlePlayerTileCollision(Player player, Tile tile, Contact contact) {
        if (player == null || tile == null) {
            return;
        }

        BoxObstacle boxObstacle = (BoxObstacle) tile.getObstacle();
        CapsuleObstacle capsuleObstacle = (CapsuleObstacle) player.getObstacle();
        Vector2 normal = contact.getWorldManifold().getNormal();
        int contactPoints = contact.getWorldManifold().getNumberOfContactPoints();

        float toleranceF = 0.2f;
        // A corner is either a single contact point with a diagonal normal (both components above
        // 0.2) or the player's centre at or above the tile's top.
        boolean isCorner =
                (contactPoints == 1 && (Math.abs(normal.x) > toleranceF && Math.abs(normal.y) > toleranceF))
                        || (capsuleObstacle
                        .getY() >= boxObstacle.getY() + boxObstacle.getHeight() / 2);

        // The player is grounded only when centred over the tile's width, its bottom is at most
        // 0.05 above the tile top, it is not yet grounded, and its vertical velocity is exactly 0.
        if (capsuleObstacle.getX() >= boxObstacle.getX() - boxObstacle.getWidth() / 2
                && capsuleObstacle.getX() <= boxObstacle.getX() + boxObstacle.getWidth() / 2
                && ((capsuleObstacle.getY() - capsuleObstacle.getHeight() / 2) - (boxObstacle.getY()
                + boxObstacle.getHeight() / 2)) <= 0.05f
                && player.isNotGrounded()) {
            if (player.getObstacle().getLinearVelocity().y == 0) {
                player.setGrounded(true);
            }
        }

        // The step-up applies only when approaching from the side the player faces away from.
        // Facing right needs colorable left and top edges and the player's left side at or past
        // the tile's left edge.
        if (player.isFacingRight()) {
            isCorner = isCorner
                    && tile.checkSideColorable("L")
                    && tile.checkSideColorable("U")
                    && capsuleObstacle.getX() - capsuleObstacle.getWidth()
                    / 2 <= boxObstacle.getX() - boxObstacle.getWidth() / 2;
        } else {
            isCorner = isCorner
                    && tile.checkSideColorable("R")
                    && tile.checkSideColorable("U")
                    && capsuleObstacle.getX() + capsuleObstacle.getWidth()
                    / 2 >= boxObstacle.getX() + boxObstacle.getWidth() / 2;
        }

        // Probe the space above the tile for solid fixtures that would block a step-up.
        float aabbStartX = boxObstacle.getX() - boxObstacle.getWidth() / 2;
        // aabbStartY is the tile's bottom plus two heights, which is one height above its top. The
        // probe is a thin strip 0.05 to 0.1 above that line across the middle half of the tile.
        // Example: y 5 and height 1 give 6.55 to 6.6.
        float aabbStartY = boxObstacle.getY() - boxObstacle.getHeight() / 2 + 2 * boxObstacle.getHeight();
        boolean[] blockageDetected = {false};
        boxObstacle.getBody()
                .getWorld()
                .QueryAABB(
                        fixture -> {
                            // The player's own body and all sensors are ignored. Returning false
                            // stops the query at the first solid fixture found.
                            if (fixture.getBody() == capsuleObstacle.getBody()) {
                                return true;
                            }
                            if (!fixture.isSensor()) {
                                blockageDetected[0] = true;
                                return false;
                            }
                            return true;
                        },
                        aabbStartX + boxObstacle.getWidth() * 0.25f,
                        aabbStartY + 0.05f,
                        aabbStartX + boxObstacle.getWidth() * 0.75f,
                        aabbStartY + 0.1f
                );

        // This is the rise from the player's bottom to the tile top. Example: top 5.5 and bottom
        // 5.1 give 0.4. The step assist applies only up to half the player's capsule height.
        float stepHeightToMet =
                boxObstacle.getY()
                        + boxObstacle.getHeight() / 2
                        - (capsuleObstacle.getY() - capsuleObstacle.getHeight() / 2);
        isCorner = isCorner
                && player.isNotGrounded()
                && capsuleObstacle.getHeight() / 2 >= stepHeightToMet;

        // Damping is set on every player/tile begin contact, so a contact that fails these checks
        // clears it.
        player.setIsDamped(isCorner && !blockageDetected[0]);
        if (isCorner && !blockageDetected[0]) {
            player.setStepHeight(stepHeightToMet);

            if (player.isFacingRight()) {
                // The draw point sits 10% of the player's width outside the tile's near edge,
                // level with its top.
                player.drawX = boxObstacle.getX() - boxObstacle.getWidth() / 2 - player.getWidth()
                        * 0.1f;
                player.drawY = boxObstacle.getY() + boxObstacle.getHeight() / 2;
                player.setStepWidth(
                        boxObstacle.getX() - boxObstacle.getWidth() / 2 + capsuleObstacle.getWidth()
                                / 4
                );
            } else {
                player.drawX = boxObstacle.getX() + boxObstacle.getWidth() / 2 + player.getWidth()
                        * 0.1f;
                player.drawY = boxObstacle.getY() + boxObstacle.getHeight() / 2;
                player.setStepWidth(
                        boxObstacle.getX() + boxObstacle.getWidth() / 2 - capsuleObstacle.getWidth()
                                / 4
                );
            }
        }

        // Dash painting stops once dashedTiles reaches getMaxDashPaint.
        if (player.isDashing() && player.dashedTiles.size() < player.getMaxDashPaint()) {
            // Example: gridX 2, board width 10 and gridY 3 give 23.
            int tileIndex = tile.gridX * level.getBoardWidth() + tile.gridY;
            player.dashedTiles.add(tileIndex);

            float relX = player.getObstacle().getX() - tile.getObstacle().getX();
            float relY = player.getObstacle().getY() - tile.getObstacle().getY();
            // The dash edge comes from the player's offset from the tile centre, not from the
            // contact normal. The paint point is the tile centre.
            TileEdge edgeHit = edgeFromNormal(relX, relY);

            if (tile.getIntersectingVertices().isEmpty()) {
                PaintHelper.setIntersectingTiles(level, tile);
            }
            tile.paintEdge(
                    tile.getObstacle().getPosition(),
                    edgeHit.tag,
                    player.getColor()
            );
        }
    }

    @Override
    /** Routes begin-contact events through begin pipeline and sensor tracking. */
    public void beginContact(Contact contact) {
        CollisionContext context = CollisionContext.fromContact(contact);
        // Gameplay rules run before sensor tracking for the same contact.
        dispatch(beginRules, context);
        sensorHandler.begin(context.fixtureA, context.dataA, context.fixtureB, context.dataB);
    }

    @Override
    /** Routes end-contact events through end pipeline and sensor tracking. */
    public void endContact(Contact contact) {
        CollisionContext context = CollisionContext.fromContact(contact);
        dispatch(endRules, context);
        sensorHandler.end(context.fixtureA, context.dataA, context.fixtureB, context.dataB);
    }

    @Override
    /** Runs pre-solve filters before contact resolution. */
    public void preSolve(Contact contact, Manifold oldManifold) {
        // A disabled contact applies only to the current step. Box2D re-enables it before each
        // step, so these filters run again every step.
        dispatchPreSolve(CollisionContext.fromContact(contact));
    }

    @Override
    /** No-op for ongoing physics impulses. */
    public void postSolve(Contact contact, ContactImpulse impulse) {}

    /**
     * Returns true if a PLAYER bullet collides directly with the player.
     */
    private boolean disablePlayerSelfBulletContact(CollisionContext context) {
        if (isBulletPair(
                context.dataA,
                context.dataB,
                Bullet.BulletType.PLAYER,
                Player.class
        )) {
            context.contact.setEnabled(false);
            return true;
        }
        return false;
    }

    /**
     * Returns true for a bullet/bullet contact, which is ignored: bullets pass through each other.
     */
    private boolean disableBulletBulletContact(CollisionContext context) {
        if (context.dataA instanceof Bullet && context.dataB instanceof Bullet) {
            context.contact.setEnabled(false);
            return true;
        }
        return false;
    }

    /**
     * Disables contact when one side is a PLAYER bullet and the other side is a non-PLAYER bullet.
     */
    private boolean disablePlayerEnemyBulletContact(CollisionContext context) {
        if (isPlayerEnemyBulletPair(context.dataA, context.dataB)) {
            context.contact.setEnabled(false);
            return true;
        }
        return false;
    }

    private boolean isPlayerEnemyBulletPair(Object dataA, Object dataB) {
        return matchesPlayerEnemyBulletPair(dataA, dataB)
                || matchesPlayerEnemyBulletPair(dataB, dataA);
    }

    private boolean matchesPlayerEnemyBulletPair(Object bulletDataA, Object bulletDataB) {
        return bulletDataA instanceof Bullet playerBullet
                && bulletDataB instanceof Bullet enemyBullet
                && playerBullet.getBulletType() == Bullet.BulletType.PLAYER
                && enemyBullet.getBulletType() != Bullet.BulletType.PLAYER;
    }

    /**
     * Returns true if a SPRINKLER bullet runs into a sprinkler.
     */
    private boolean disableSprinklerSelfBulletContact(CollisionContext context) {
        if (isBulletPair(context.dataA, context.dataB, Bullet.BulletType.SPRINKLER, Enemy.class)) {
            Enemy sprinkler = context.find(Enemy.class);
            if (sprinkler != null && sprinkler.isSprinkler()) {
                context.contact.setEnabled(false);
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean disableEnemyBulletContact(CollisionContext context) {
        // Every bullet/enemy contact is disabled physically. The hit effects still come from
        // beginContact. Returning false lets the later filters run.
        if (isBulletPair(context.dataA, context.dataB, null, Enemy.class)) {
            context.contact.setEnabled(false);
        }
        return false;
    }

    /**
     * Physical contact between a dashing player and any enemy is disabled. Returning false lets
     * later filters still run.
     */
    private boolean disableDashEnemyContact(CollisionContext context) {
        Player player = context.find(Player.class);
        Enemy enemy = context.find(Enemy.class);
        if (player != null && enemy != null && player.isDashing()) {
            context.contact.setEnabled(false);
        }
        return false;
    }

    private boolean disablePlayerSprinklerContact(CollisionContext context) {
        Player player = context.find(Player.class);
        Enemy enemy = context.find(Enemy.class);
        if (player != null && enemy != null && enemy.isSprinkler()) {
            context.contact.setEnabled(false);
            return true;
        }
        return false;
    }

    /**
     * Clears any pending spike bounce state (contact queue and normal context).
     */
    private void clearPendingSpikeBounce() {
        pendingSpikeBounce = null;
        pendingSpikePlayerIsA = true;
        hasPendingSpikeNormal = false;
        pendingSpikeNormal.setZero();
    }

    private boolean disableEnemyBulletSourceContact(CollisionContext context) {
        if (isEnemyBulletSourcePair(context.dataA, context.dataB)) {
            context.contact.setEnabled(false);
        }
        return false;
    }

    /**
     * Returns true when a bullet should be ignored against a target entity.
     */
    private boolean shouldIgnoreBulletHit(Bullet bullet, Object target) {
        // Three hits are ignored: a PLAYER bullet on the player, a SPRINKLER bullet on a
        // sprinkler, and an ENEMY bullet on its own source.
        return (target instanceof Player
                && bullet.getBulletType() == Bullet.BulletType.PLAYER)
                || (target instanceof Enemy enemyTarget
                && ((enemyTarget.isSprinkler() && bullet.getBulletType()
                == Bullet.BulletType.SPRINKLER)))
                || (bullet.getBulletType() == Bullet.BulletType.ENEMY && target == bullet.getSource());
    }

    /**
     * A bullet whose color matches the player's color never hurts the player.
     */
    private boolean canBulletHurtPlayer(Bullet bullet, Player player) {
        return bullet != null
                && player != null
                && bullet.getBulletType() != Bullet.BulletType.PLAYER
                && bullet.getPaintColor() != player.getColor();
    }

    private enum TileEdge {
        LEFT("L"),
        RIGHT("R"),
        UP("U"),
        DOWN("D");

        private final String tag;

        TileEdge(String tag) {
            this.tag = tag;
        }
    }

    /**
     * Maps a normal vector to tile edge codes in the paint system.
     */
    private TileEdge edgeFromNormal(float nx, float ny) {
        if (Math.abs(nx) > Math.abs(ny)) {
            return nx > 0 ? TileEdge.RIGHT : TileEdge.LEFT;
        }
        return ny > 0 ? TileEdge.UP : TileEdge.DOWN;
    }

    /**
     * Returns true if either side is a bullet of the requested type (any type when {@code null})
     * and the other side matches the requested target class.
     */
    private boolean isBulletPair(
            Object dataA,
            Object dataB,
            Bullet.BulletType requiredType,
            Class<?> targetType
    ) {
        return matchesBulletPair(dataA, dataB, requiredType, targetType)
                || matchesBulletPair(dataB, dataA, requiredType, targetType);
    }

    private boolean matchesBulletPair(
            Object bulletCandidate,
            Object otherCandidate,
            Bullet.BulletType requiredType,
            Class<?> targetType
    ) {
        // A null requiredType matches any bullet type.
        if (bulletCandidate instanceof Bullet bullet && targetType.isInstance(otherCandidate)) {
            return requiredType == null || bullet.getBulletType() == requiredType;
        }
        return false;
    }

    /**
     * Returns true for a bullet/enemy pair where the bullet was fired by that enemy and should not re-hit it.
     */
    private boolean isEnemyBulletSourcePair(Object dataA, Object dataB) {
        return matchesEnemyBulletSourcePair(dataA, dataB) || matchesEnemyBulletSourcePair(dataB, dataA);
    }

    private boolean matchesEnemyBulletSourcePair(Object bulletCandidate, Object otherCandidate) {
        // The source test is by identity with the bullet's recorded source.
        return bulletCandidate instanceof Bullet bullet
                && otherCandidate instanceof Enemy
                && bullet.getBulletType() == Bullet.BulletType.ENEMY
                && otherCandidate == bullet.getSource();
    }
}
