package cs3152.Team12.recolorgame.systems;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;

import cs3152.Team12.recolorgame.actors.characters.Player;
import cs3152.Team12.recolorgame.actors.projectiles.Bullet;
import cs3152.Team12.recolorgame.actors.props.Portal;
import cs3152.Team12.recolorgame.world.Level;

import java.util.HashSet;
import java.util.Set;

/**
 * General portal manager for handling bullet recoloring, teleportation intent, and active portal contacts.
 */
public class PortalController {
    /**
     * Only one level is bound per controller, and syncDestinations re-reads its portal list on
     * every call.
     */
    private final Level level;
    private final CameraController cameraController;

    /**
     * Filled by addActivePortalContact and emptied per portal in handleEndContact. Removing an
     * entry while updateActiveContacts is looping over this set would fail the iteration.
     */
    private final Set<Portal> activePortalContacts = new HashSet<>();

    private final Vector2 requestedTeleportPosition = new Vector2();
    private boolean teleportRequested;
    /**
     * Set to the destination of the last requested teleport, and cleared once the player's contact
     * with that portal ends.
     */
    private Portal teleportLockPortal;

    /** Cooldown (in updates) that gives a grace period after a portal teleport request. */
    private int teleportCooldown = 0;

    /**
     * Creates a portal controller for one level.
     *
     * @param level active level whose portals are controlled
     * @param cameraController shared camera controller used for teleporting
     */
    public PortalController(Level level,
                            CameraController cameraController) {
        this.level = level;
        this.cameraController = cameraController;
    }

    /**
     * Rebinds the destination portals for the current level.
     */
    public void syncDestinations() {
        for (Portal portal : level.getPortals()) {
            if (portal == null) {
                continue;
            }
            Portal pairedPortal = findPairedPortal(portal);
            portal.setDestinationPortal(pairedPortal);
            if (pairedPortal == null) {
                // Clearing also zeroes the requested position and cancels any pending teleport,
                // not just this portal's state.
                clearTeleportState(portal);
            }
        }
    }

    /**
     * Colors dynamic portals when matching bullet strikes them
     * @param bullet the bullet that hit the portal
     * @param portal the portal that was hit
     */
    public void handleBulletPortalCollision(Bullet bullet, Portal portal) {
        if (bullet == null || portal == null) {
            return;
        }
        if (bullet.getBulletType() != Bullet.BulletType.PLAYER) {
            return;
        }
        //Can only recolor dynamic portals
        if (portal.isDynamicPortal() && bullet.getPaintColor() != null) {
            portal.recolor(bullet.getPaintColor());
            // Recolor first so pairing sees the new color, then refresh the teleport position so
            // it follows the new pair.
            syncDestinations();
            updateTeleportPosition(portal);
        }
    }

    /**
     * Sets the requested teleport position to the position of the portal's paired destination.
     * @param portal portal whose destination is used
     */
    public void updateTeleportPosition(Portal portal) {
        Portal destination = portal.getDestinationPortal();
        // With no destination, the previous requested position is kept unchanged.
        if (destination != null && destination.getObstacle() != null) {
            Vector2 destinationPos = destination.getObstacle().getPosition();
            requestedTeleportPosition.set(destinationPos.x, destinationPos.y);
        }
    }

    /**
     * Handles direct player collisions with portals.
     *
     * A dash paints a dynamic portal; otherwise touching a colored portal
     * requests a teleport unless the cooldown is still running.
     *
     * @param player player involved in the collision
     * @param portal portal involved in the collision
     */
    public void handlePlayerPortalCollision(Player player, Portal portal) {

        if (player == null || portal == null) {
            return;
        }
        // The dash check comes before the color and cooldown checks, so a dash paints a dynamic
        // portal and never teleports or starts the cooldown.
        if (player.isDashing() && portal.isDynamicPortal()) {
            portal.recolor(player.getColor());
            syncDestinations();
            return;
        }

        // Uncolored portals neither request a teleport nor start the cooldown.
        if (portal.getColor() == null) {
            return;
        }

        if (teleportCooldown > 0){
            return;
        }

        updateTeleportPosition(portal);
        teleportRequested = true;
        teleportLockPortal = portal.getDestinationPortal();
        // Counts down once per update() call, so no new request is accepted for 60 updates.
        teleportCooldown = 60;
    }

    /**
     * Tracks an active player contact with a portal until contact ends.
     *
     * @param portal touched portal
     */
    public void addActivePortalContact(Portal portal) {
        if (portal != null) {
            activePortalContacts.add(portal);
        }
    }

    /**
     * Updates all currently active portal contacts for the player.
     *
     * @param player player being processed
     * @param dt simulation timestep in seconds
     */
    public void updateActiveContacts(Player player, float dt) {
        if (player == null) {
            return;
        }
        for (Portal portal : activePortalContacts) {
            handlePlayerPortalStay(player, portal, dt);
        }
    }

    /**
     * Clears teleport state for a portal that has been unbound from its paired destination.
     *
     * @param portal portal to reset
     */
    private void clearTeleportState(Portal portal) {
        portal.setDestinationPortal(null);
        portal.destinationTrajectory.clear();
        requestedTeleportPosition.setZero();
        teleportRequested = false;
        teleportLockPortal = null;
    }

    /**
     * Eases the player's horizontal velocity toward the pull target while the player remains
     * on a colored portal, and teleports the player once they enter the portal.
     *
     * @param player player currently on the portal
     * @param portal active portal
     * @param dt simulation timestep in seconds
     */
    private void handlePlayerPortalStay(Player player, Portal portal, float dt) {
        if (portal.getColor() == null){
            return;
        }

        // Update teleport position for trajectory display
        updateTeleportPosition(portal);

        Vector2 playerPos = player.getObstacle().getPosition();
        Vector2 portalPos = portal.getObstacle().getPosition();
        float pullStrength = 0.0f;

        // This check comes after updateTeleportPosition, which does nothing when there is no
        // destination.
        if (portal.getDestinationPortal() == null) {
            clearTeleportState(portal);
            player.portalContactTime = 0;
            return;
        }

        // The third argument reduces to contact time divided by dt, the number of steps spent in
        // contact. For example, 0.25 s at dt = 1/60 gives 15.
        portal.setDestinationTrajectory(portalPos, requestedTeleportPosition, player.portalContactTime/0.5f * (0.5f/dt));

        // Contact time grows only while the player is within 0.25 units of the portal's centre
        // horizontally. Any step outside that range resets it.
        if (Math.abs(player.getObstacle().getPosition().x - portal.getObstacle().getPosition().x) < 0.25f){
            player.portalContactTime += dt;
        } else {
            player.portalContactTime = 0;
        }

        // With a pull strength of 0 the target is the zero vector, so each step keeps 90% of
        // horizontal velocity. For example, 5.0 becomes 4.5.
        Vector2 direction = portalPos.cpy().sub(playerPos).nor().scl(pullStrength);
        Body body = player.getObstacle().getBody();
        Vector2 current = body.getLinearVelocity();
        float lerpFactor = 0.1f;
        body.setLinearVelocity(current.lerp(direction, lerpFactor).x, body.getLinearVelocity().y);

        if (player.isEnterPortal()) {
            portal.destinationTrajectory.clear();
            // Both the player position and the body transform are moved, zeroing velocity drops
            // momentum, and the camera jumps to the same point.
            player.setPosition(requestedTeleportPosition);
            player.getObstacle().getBody().setTransform(requestedTeleportPosition, 0f);
            player.getObstacle().getBody().setLinearVelocity(0f, 0f);
            cameraController.setPosition(requestedTeleportPosition);
            teleportRequested = false;
        }
    }

    /**
     * Clears teleport and contact state when a portal contact ends.
     *
     * @param first first contact object
     * @param second second contact object
     */
    public void handleEndContact(Object first, Object second) {
        // The two contact objects may arrive in either order.
        Portal portal = first instanceof Portal ? (Portal) first : (second instanceof Portal ? (Portal) second : null);
        Player player = first instanceof Player ? (Player) first : (second instanceof Player ? (Player) second : null);
        if (portal != null && player != null) {
            player.portalContactTime = 0;
            activePortalContacts.remove(portal);
        }
        if (teleportLockPortal == null){
            return;
        }

        if ((first instanceof Player && second == teleportLockPortal)
            || (second instanceof Player && first == teleportLockPortal)) {
            teleportLockPortal = null;
        }
    }

    /**
     * Ticks the teleport cooldown and drops a requested teleport when the player has no physics body.
     */
    public void update() {
        // The cooldown ticks on every call, whether or not a teleport is pending.
        if (teleportCooldown>0){
            teleportCooldown--;
        }
        if (!teleportRequested) {
            return;
        }
        Player player = level.getPlayer();
        if (player == null || player.getObstacle() == null || player.getObstacle().getBody() == null) {
            teleportRequested = false;
        }
    }

    /**
     * Finds the currently valid paired portal for one endpoint.
     *
     * @param source portal requesting a pair
     * @return matching static destination when available, otherwise a matching dynamic portal
     */
    private Portal findPairedPortal(Portal source) {
        Portal dynamicFallback = null;
        for (Portal portal : level.getPortals()) {
            // Static portals of the same color win over dynamic ones. Among dynamic ones, the
            // first in level order is kept.
            if (portal == null || portal == source || portal.getColor() != source.getColor()) {
                continue;
            }
            if (portal.isStaticPortal()) {
                return portal;
            }
            if (dynamicFallback == null) {
                dynamicFallback = portal;
            }
        }
        return dynamicFallback;
    }
}
