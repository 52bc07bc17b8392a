/*
 * Turns Box2D contact begin and end events into per-side contact counts on the current player, for
 * the player's named sensor fixtures. Both begin and end test each fixture against the other
 * fixture's owner. A contact counts only when the fixture is a sensor on the player's body, its
 * user data names one of the four sensors, and the other owner is a Tile or an Enemy whose
 * isStaticHazard is true.
 */
package cs3152.Team12.recolorgame.systems;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Fixture;

import cs3152.Team12.recolorgame.actors.characters.Enemy;
import cs3152.Team12.recolorgame.actors.characters.Player;
import cs3152.Team12.recolorgame.world.Level;
import cs3152.Team12.recolorgame.world.Tile;

final class PlayerContactSensorHandler {
    private final Level level;

    PlayerContactSensorHandler(Level level) {
        this.level = level;
    }

    void begin(Fixture fixtureA, Object dataA, Fixture fixtureB, Object dataB) {
        // Box2D gives no fixed order for A and B, so both pairings are tried; at most the player's
        // own fixture passes the body check.
        handleSensorContact(fixtureA, dataB, true);
        handleSensorContact(fixtureB, dataA, true);
    }

    void end(Fixture fixtureA, Object dataA, Fixture fixtureB, Object dataB) {
        handleSensorContact(fixtureA, dataB, false);
        handleSensorContact(fixtureB, dataA, false);
    }

    private void handleSensorContact(Fixture sensorFixture, Object otherOwner, boolean begin) {
        // The player is read from the level on each call rather than stored, and a null player or
        // obstacle ends the call.
        Player player = level.getPlayer();

        if (player == null || player.getObstacle() == null || !sensorFixture.isSensor()) {
            return;
        }

        Body playerBody = player.getObstacle().getBody();
        if (playerBody == null || sensorFixture.getBody() != playerBody) {
            return;
        }

        Object sensorData = sensorFixture.getUserData();

        // Fixtures whose user data is not a String are ignored.
        if (!(sensorData instanceof String sensorName)) {
            return;
        }

        if (!countsAsLevelSupport(sensorName, otherOwner)) {
            return;
        }

        // Begin and end use the same filter, so each counted begin is undone by one end, provided
        // the other owner's support status is unchanged between them.
        if (begin) {
            applySensorBegin(player, sensorName);
        } else {
            applySensorEnd(player, sensorName);
        }
    }

    private boolean countsAsLevelSupport(String sensorName, Object otherOwner) {
        if (!isSupportedSurface(otherOwner)) {
            return false;
        }

        switch (sensorName) {
            case "GroundSensor":
            case "LeftWallSensor":
            case "RightWallSensor":
            case "HeadSensor":
                return true;
            default:
                return false;
        }
    }

    private boolean isSupportedSurface(Object otherOwner) {
        if (otherOwner instanceof Tile) {
            return true;
        }

        if (otherOwner instanceof Enemy enemy) {
            return enemy.isStaticHazard();
        }

        return false;
    }

    private void applySensorBegin(Player player, String sensorName) {
        switch (sensorName) {
            case "LeftWallSensor":
                player.addLeftWallContact();
                break;
            case "RightWallSensor":
                player.addRightWallContact();
                break;
            case "GroundSensor":
                // didHitTile is set here but never cleared on end.
                player.didHitTile = true;
                player.addGroundContact();
                break;
            case "HeadSensor":
                player.didHitTile = true;
                player.addHeadContact();
                break;
        }
    }

    private void applySensorEnd(Player player, String sensorName) {
        switch (sensorName) {
            case "LeftWallSensor":
                player.removeLeftWallContact();
                break;
            case "RightWallSensor":
                player.removeRightWallContact();
                break;
            case "GroundSensor":
                player.removeGroundContact();
                break;
            case "HeadSensor":
                player.removeHeadContact();
                break;
        }
    }
}
