/*
 * Checks game rules directly against the shared GameHarness, fetched once per test instance. Work
 * that touches game objects goes through the harness's run, or through call when a value must come
 * back. Several tests first start level 1 through Menus so that a player and level sprites exist.
 * The settings test removes what it subscribes, because the settings manager is static and
 * outlasts each test.
 */
package cs3152.Team12.recolorgame;

import cs3152.Team12.recolorgame.actors.characters.Enemy;
import cs3152.Team12.recolorgame.actors.characters.Player;
import cs3152.Team12.recolorgame.base.PaintColor;
import cs3152.Team12.recolorgame.core.RecolorRoot;
import cs3152.Team12.recolorgame.systems.LevelSelectController;
import cs3152.Team12.recolorgame.systems.SettingsEventManager;
import cs3152.Team12.recolorgame.world.loading.TiledJsonUtils;

import edu.cornell.gdiac.physics2.ObstacleSprite;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules under the jobs: level progress, paint health, absorbing and the level data's fallbacks. */
@Order(4)
class RulesTest {
    private final GameHarness game = GameHarness.get();

    @Test
    void levelProgressRecordsCompletionAndStopsAtBothEnds() {
        LevelSelectController levels = game.call(() ->
                new LevelSelectController(RecolorRoot.Directory.getDirectory(), "level-", "number-of-levels"));
        levels.setCurrentLevelNumber(1);
        // A level number that is not the current one moves nothing.
        assertTrue(levels.goToNextLevel(5));
        assertEquals(1, levels.getCurrentLevelNumber());
        assertTrue(levels.getCompletedLevels().isEmpty());
        // Completing the current level returns true, records it, and moves the current level from
        // 1 to 2.
        assertTrue(levels.goToNextLevel(1));
        assertEquals(List.of(1), levels.getCompletedLevels());
        assertEquals(2, levels.getCurrentLevelNumber());
        // Level 2 is the last: there is no next, and it is not recorded here.
        assertFalse(levels.goToNextLevel(2));
        assertEquals(List.of(1), levels.getCompletedLevels());
        // Going back from 2 succeeds, and going back from 1 returns false because nothing lies
        // before the first level.
        assertTrue(levels.goToPrevLevel(2));
        assertFalse(levels.goToPrevLevel(1));
    }

    @Test
    void damageSpillsIntoTheOtherColoursAndHealingStopsAtAThirdOfTheMaximum() {
        Menus.startLevel(game, 1);
        Player player = game.player();
        game.run(() -> {
            player.setColor(PaintColor.RED);
            player.setRedHealth(3);
            // Red holds only 3, so those 3 of the 5 points empty red and the other 2 fall on the
            // other colours, leaving red at 0 and the total at 38.
            player.takeDamage(5);
        });
        assertEquals(0, (int) game.call(player::getRedHealth));
        assertEquals(38, (int) game.call(player::getTotalHealth));

        game.run(() -> {
            player.setColor(PaintColor.GREEN);
            // Healing 30 into green leaves it at 20, the cap of a third of the maximum, so the
            // maximum here is 60.
            player.heal(30);
        });
        assertEquals(20, (int) game.call(player::getGreenHealth));

        // 100 is more than the 38 left plus at most 20 healed, so no paint remains and the player
        // counts as dead.
        game.run(() -> player.takeDamage(100));
        assertTrue(game.call(player::isDead));
    }

    @Test
    void anEnemyGivesNoMorePaintThanItHolds() {
        Menus.startLevel(game, 1);
        // Takes the first Enemy among the level's sprites; if there is none, mob is null and the
        // calls below fail.
        Enemy mob = game.call(() -> {
            for (ObstacleSprite sprite : game.level().getSprites()) {
                if (sprite instanceof Enemy enemy) {
                    return enemy;
                }
            }
            return null;
        });
        // Asking for 9 gets all 9, and asking again for 3 gets 0, so this enemy held exactly 9 and
        // is then drained.
        assertEquals(9, (int) game.call(() -> mob.absorbPaint(9)));
        assertEquals(0, (int) game.call(() -> mob.absorbPaint(3)));
        assertFalse(game.call(mob::canAbsorbPaint));
    }

    @Test
    void levelValuesFallBackWhenMissingOrMalformed() {
        // Both a word and a blank string fail to parse, so the default 7 comes back.
        assertEquals(7, TiledJsonUtils.parseIntOrDefault("seven", 7));
        assertEquals(7, TiledJsonUtils.parseIntOrDefault(" ", 7));
        assertEquals(PaintColor.GREEN, TiledJsonUtils.parsePaintColor("green"));
        // A name with no matching PaintColor gives null rather than a default colour.
        assertNull(TiledJsonUtils.parsePaintColor("purple"));
    }

    @Test
    void anObjectsCentreIsTheCentreOfItsBoundsForShapeAndTileObjects() {
        // Tiled gives a shape object's top edge as y, and a tile object's bottom edge.
        for (String object : List.of("{\"x\": 32, \"y\": 64, \"width\": 32, \"height\": 64}",
                "{\"gid\": 1, \"x\": 32, \"y\": 64, \"width\": 32, \"height\": 64}")) {
            JsonValue node = new JsonReader().parse(object);
            // Both calls get the same map arguments, so centre and bounds can differ only in how
            // each reads the node.
            Vector2 centre = TiledJsonUtils.objectToWorldCenter(node, 10, 32, 32, 1, 1);
            Vector2 boundsCentre = TiledJsonUtils.objectToWorldBounds(node, 10, 32, 32, 1, 1).getCenter(new Vector2());
            // The object's JSON is the failure message, which shows which of the two kinds
            // disagreed.
            assertEquals(boundsCentre, centre, object);
        }
    }

    @Test
    void aSettingsListenerMaySubscribeAnotherWhileItIsNotified() {
        List<SettingsEventManager.Subscription> subscriptions = new ArrayList<>();
        Consumer<JsonValue> late = section -> { };
        // This listener subscribes another while it is being notified, so the list reaches 2 only
        // if that notification ran and the nested subscribe succeeded.
        Consumer<JsonValue> subscribing = section ->
                subscriptions.add(SettingsEventManager.subscribeToSection("camera", late, false));
        game.run(() -> subscriptions.add(SettingsEventManager.subscribeToSection("camera", subscribing, false)));
        try {
            float zoom = game.call(() -> SettingsEventManager.getConstants().get("camera").getFloat("zoom"));
            // Writing back the current zoom changes no value but still notifies listeners, as the
            // count of 2 shows.
            assertTrue(game.call(() -> SettingsEventManager.setFloat("camera.zoom", zoom)));
            assertEquals(2, subscriptions.size());
        } finally {
            // Both subscriptions are removed even when an assertion fails, so later tests see no
            // leftover listeners.
            game.run(() -> subscriptions.forEach(SettingsEventManager.Subscription::unsubscribe));
        }
    }
}
