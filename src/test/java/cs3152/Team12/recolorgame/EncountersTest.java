/*
 * Drives one shared running game through a harness, checking enemies, hazards, portals,
 * checkpoints, the pause and checkpoint menus, the tutorial run and the audio state. Each test
 * first starts a level or goes to the main menu, because the harness instance and its game carry
 * over from test to test. Inputs go through harness taps, presses, mouse moves and UI clicks.
 * Results are read back with game.call, game.field reflection or timed waitUntil polls. The
 * enemies and bullets helpers gather live game objects for those checks.
 */
package cs3152.Team12.recolorgame;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;

import cs3152.Team12.recolorgame.actors.characters.Enemy;
import cs3152.Team12.recolorgame.actors.projectiles.Bullet;
import cs3152.Team12.recolorgame.actors.projectiles.BulletController;
import cs3152.Team12.recolorgame.actors.props.Portal;
import cs3152.Team12.recolorgame.audio.AudioController;
import cs3152.Team12.recolorgame.base.PaintColor;
import cs3152.Team12.recolorgame.core.GameMode;
import cs3152.Team12.recolorgame.navigation.LoadCheckpointMode;
import cs3152.Team12.recolorgame.navigation.MainMenuMode;
import cs3152.Team12.recolorgame.navigation.SettingsMode;
import cs3152.Team12.recolorgame.systems.AbsorbController;
import cs3152.Team12.recolorgame.world.Level;

import edu.cornell.gdiac.physics2.ObstacleSprite;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Enemies, hazards, portals, checkpoints, the pause menu, the tutorial run and the sound. */
@Order(3)
class EncountersTest {
    /** Centres of the pause menu's regions in a 1920 x 1080 layout: main menu, level select, settings, checkpoint */
    static final int[][] PAUSE_REGION = {{960, 230}, {960, 440}, {960, 650}, {960, 860}};
    /**
     * Centres of the first and second rows of the load-checkpoint list, in the same layout as
     * PAUSE_REGION.
     */
    static final int[][] CHECKPOINT_ROW = {{880, 320}, {880, 490}};
    /**
     * Centre of the load-checkpoint screen's load button.
     */
    static final int[] CHECKPOINT_LOAD = {1712, 948};
    /**
     * Centre of the settings screen's back button.
     */
    static final int[] SETTINGS_BACK = {355, 930};

    /**
     * The harness from GameHarness.get(); its game and screens persist between tests, so no test
     * may assume a fresh start.
     */
    private final GameHarness game = GameHarness.get();

    /**
     * Snapshot, in sprite order, of the level's enemies that pass the predicate; built inside
     * game.call, and later tests index it with get(0), so the level must hold at least one match.
     */
    private List<Enemy> enemies(Predicate<Enemy> which) {
        return game.call(() -> {
            List<Enemy> found = new ArrayList<>();
            for (ObstacleSprite sprite : game.level().getSprites()) {
                if (sprite instanceof Enemy enemy && which.test(enemy)) {
                    found.add(enemy);
                }
            }
            return found;
        });
    }

    /**
     * Counts only active bullets of the type, so bullets still listed in the controller but no
     * longer active are ignored.
     */
    private long bullets(Bullet.BulletType type) {
        BulletController bullets = game.gameField("bulletController");
        return game.call(() -> bullets.getBullets().stream()
                .filter(b -> b.isActive() && b.getBulletType() == type).count());
    }

    @Test
    void mobsPatrolAndTurnShootersAndSprinklersFireAndContactHurts() {
        Menus.startLevel(game, 2);
        // The shooter and the path-following mob are taken before waiting, so the same objects are
        // followed throughout.
        Enemy shooter = enemies(e -> e.canShoot()).get(0);
        Enemy onPath = enemies(Enemy::hasPath).get(0);
        Vector2 pathStart = game.call(() -> new Vector2(onPath.getObstacle().getPosition()));
        // Each wait has a limit of 6; the last one passes once the path mob is more than 1 unit
        // from where it started.
        game.waitUntil(() -> bullets(Bullet.BulletType.ENEMY) > 0, 6);
        game.waitUntil(() -> bullets(Bullet.BulletType.SPRINKLER) > 0, 6);
        game.waitUntil(() -> onPath.getObstacle().getPosition().dst(pathStart) > 1f, 6);

        // Tracks the lowest and highest x seen; the wait passes once the shooter has gone over 0.5
        // right of its start and then come back over 0.5 below that peak. For example, start 10,
        // peak 10.8 and now 10.2 gives 10.8 > 10.5, 10 < 10.3 and 10.2 < 10.3.
        float[] seen = {Float.MAX_VALUE, -Float.MAX_VALUE};
        float start = game.call(() -> shooter.getObstacle().getX());
        game.waitUntil(() -> {
            float x = shooter.getObstacle().getX();
            seen[0] = Math.min(seen[0], x);
            seen[1] = Math.max(seen[1], x);
            return seen[1] > start + 0.5f && seen[0] < seen[1] - 0.5f && x < seen[1] - 0.5f;
        }, 20);

        // The red spike hurts the green player, with invulnerability after the hit.
        int before = game.totalPaint();
        game.placePlayer(7.5f, 2.6f);
        game.waitUntil(() -> game.player().isInvulnerable(), 3);
        // The spike costs exactly 5 paint in total, and invulnerability stops further loss before
        // this check.
        assertEquals(before - 5, game.totalPaint());
    }

    @Test
    void spikeOfThePlayersColourDoesNotHurt() {
        Menus.startLevel(game, 2);
        // NUM_2 makes the player red, which the next line checks, so the spike at the same spot
        // must do nothing over 30 frames.
        game.tap(Input.Keys.NUM_2);
        assertEquals(PaintColor.RED, game.call(() -> game.player().getColor()));
        int before = game.totalPaint();
        game.placePlayer(7.5f, 2.6f);
        game.frames(30);
        assertEquals(before, game.totalPaint());
    }

    @Test
    void dashIntoAMobOfThePlayersColourNeutralisesItAndItBursts() {
        Menus.startLevel(game, 1);
        Enemy mob = enemies(e -> true).get(0);
        game.tap(Input.Keys.NUM_3);
        // Waits until the mob is moving sideways, so the x read next is its patrol position.
        game.waitUntil(() -> mob.getObstacle().getBody().getLinearVelocity().x != 0, 5);
        float mobX = game.call(() -> mob.getObstacle().getX());
        // The player is set 1.2 left of the mob and faces right; D held across the SHIFT tap
        // dashes right into it.
        game.placePlayer(mobX - 1.2f, 1.95f);
        game.run(() -> game.player().setFacingRight(true));
        game.press(Input.Keys.D);
        game.tap(Input.Keys.SHIFT_LEFT);
        game.release(Input.Keys.D);
        game.waitUntil(mob::isDisabled, 2);
        // Moving the player away leaves the disabled mob to burst; its enemy bullets are the sign
        // of the burst, after which the mob is gone from the sprites.
        game.placePlayer(4f, 1.95f);
        game.waitUntil(() -> bullets(Bullet.BulletType.ENEMY) > 0, 5);
        assertTrue(enemies(e -> e == mob).isEmpty(), "the mob is gone after its burst");
    }

    @Test
    void paintOfTheSprinklersColourStopsItAndAbsorbingDrainsAMob() {
        Menus.startLevel(game, 2);
        Enemy sprinkler = enemies(Enemy::isSprinkler).get(0);
        game.placePlayer(15.5f, 1.95f);
        Menus.awaitPlayerStanding(game);
        // The player stands before being placed for the shot, and the shot targets a point near
        // the sprinkler.
        game.shootAt(17.5f, 2.2f);
        game.waitUntil(() -> !sprinkler.isSprinklerActive(), 3);

        Menus.startLevel(game, 1);
        Enemy mob = enemies(e -> true).get(0);
        // Green health starts at a known 10, so a 3-frame right-button absorb on the mob ends at
        // 13 while the mob drops to 6 remaining.
        game.run(() -> game.player().setGreenHealth(10));
        game.placePlayer(13.5f, 1.95f);
        game.waitUntil(() -> Math.abs(mob.getObstacle().getX() - 13.5f) < 2f, 10);
        Vector2 at = game.call(() -> new Vector2(mob.getObstacle().getPosition()));
        int[] target = game.screenOf(at.x, at.y);
        game.mouse(target[0], target[1]);
        game.pressButton(Input.Buttons.RIGHT);
        game.frames(3);
        game.releaseButton(Input.Buttons.RIGHT);
        game.frames(2);
        assertEquals(6, (int) game.call(mob::getAbsorbablePaintRemaining));
        assertEquals(13, (int) game.call(() -> game.player().getGreenHealth()));
        assertEquals(PaintColor.GREEN, game.call(() -> game.player().getColor()));
    }

    @Test
    void absorbingWhereTwoMobsOverlapDrainsOnlyTheNearest() {
        Menus.startLevel(game, 2);
        List<Enemy> mobs = enemies(e -> !e.isStaticHazard() && !e.isSprinkler());
        AbsorbController absorb = game.gameField("absorbController");
        int gained = game.call(() -> {
            // The second mob sits exactly at the absorb point and the first 0.2 away, so only the
            // second is drained: a heal of 3 leaves it at 6 while the first keeps 9.
            Vector2 at = new Vector2(20f, 8f);
            mobs.get(0).getObstacle().getBody().setTransform(at.x + 0.2f, at.y, 0);
            mobs.get(1).getObstacle().getBody().setTransform(at.x, at.y, 0);
            return absorb.tryAbsorb(game.level(), at, at).healAmount();
        });
        assertEquals(3, gained);
        assertEquals(9, (int) game.call(mobs.get(0)::getAbsorbablePaintRemaining));
        assertEquals(6, (int) game.call(mobs.get(1)::getAbsorbablePaintRemaining));
    }

    @Test
    void portalsTeleportOnInteractAndADynamicPortalTakesTheShotsColour() {
        Menus.startLevel(game, 2);
        game.placePlayer(4.5f, 1.95f);
        Menus.awaitPlayerStanding(game);
        // Ten idle frames on the ground before E; the wait then treats a height over 5 as the
        // teleport.
        game.frames(10);
        game.tap(Input.Keys.E);
        game.waitUntil(() -> game.player().getObstacle().getY() > 5f, 3);

        Portal dynamic = game.call(() -> game.level().getPortals().stream().filter(Portal::isDynamicPortal).findFirst().get());
        // The dynamic portal must not already be green, or turning green after the shot would
        // prove nothing.
        assertNotEquals(PaintColor.GREEN, game.call(dynamic::getColor));
        game.placePlayer(18.5f, 1.95f);
        Menus.awaitPlayerStanding(game);
        game.shootAt(20.5f, 2.2f);
        game.waitUntil(() -> dynamic.getColor() == PaintColor.GREEN, 3);
    }

    @Test
    void touchedCheckpointIsWhereThePlayerComesBackAfterDying() {
        Menus.startLevel(game, 1);
        // Kept to show, after death, that the same player object respawned instead of a rebuilt
        // level.
        Object player = game.player();
        game.placePlayer(13.5f, 1.95f);
        game.waitUntil(() -> game.level().getCheckpointMenuEntries().get(0).activated(), 3);
        game.placePlayer(20f, 1.95f);
        Menus.awaitPlayerStanding(game);
        // All three health pools at zero kill the player; the wait covers the death animation
        // before the position check near 13.5.
        game.run(() -> {
            game.player().setRedHealth(0);
            game.player().setGreenHealth(0);
            game.player().setBlueHealth(0);
        });
        game.waitUntil(() -> !game.player().isDead() && !game.player().isPlayingDeathAnimation(), 10);
        assertEquals(player, game.player(), "the level was not rebuilt");
        assertEquals(13.5f, game.playerPosition().x, 0.6f);
    }

    @Test
    void pauseMenuFreezesPlayAndLeadsToSettingsAndTheMainMenu() {
        Menus.startLevel(game, 1);
        // ESC pauses play, so holding D for 10 frames must leave x within 0.01.
        game.tap(Input.Keys.ESCAPE);
        assertTrue((boolean) game.gameField("paused"));
        Vector2 at = game.playerPosition();
        game.press(Input.Keys.D);
        game.frames(10);
        game.release(Input.Keys.D);
        assertEquals(at.x, game.playerPosition().x, 0.01f);

        game.clickUi(PAUSE_REGION[2][0], PAUSE_REGION[2][1]);
        assertInstanceOf(SettingsMode.class, game.screen());
        // Back from settings returns to the same GameMode, still paused, before the main-menu
        // region is clicked.
        game.clickUi(SETTINGS_BACK[0], SETTINGS_BACK[1]);
        assertInstanceOf(GameMode.class, game.screen());
        assertTrue((boolean) game.gameField("paused"));
        game.clickUi(PAUSE_REGION[0][0], PAUSE_REGION[0][1]);
        assertInstanceOf(MainMenuMode.class, game.screen());
    }

    @Test
    void loadCheckpointResumesAtAnActivatedCheckpointOnly() {
        Menus.startLevel(game, 2);
        // Only the first checkpoint, at 10.5, is activated; the player then moves far away so that
        // a later load shows up in the position.
        game.placePlayer(10.5f, 1.95f);
        game.waitUntil(() -> game.level().getCheckpointMenuEntries().stream().anyMatch(Level.CheckpointMenuEntry::activated), 3);
        game.placePlayer(30f, 1.95f);
        Menus.awaitPlayerStanding(game);

        game.tap(Input.Keys.ESCAPE);
        game.clickUi(PAUSE_REGION[3][0], PAUSE_REGION[3][1]);
        assertInstanceOf(LoadCheckpointMode.class, game.screen());
        // Picking the second row and loading must keep the checkpoint screen, because that
        // checkpoint was never touched.
        game.clickUi(CHECKPOINT_ROW[1][0], CHECKPOINT_ROW[1][1]);
        game.clickUi(CHECKPOINT_LOAD[0], CHECKPOINT_LOAD[1]);
        assertInstanceOf(LoadCheckpointMode.class, game.screen(), "checkpoint 2 is not activated");

        game.clickUi(CHECKPOINT_ROW[0][0], CHECKPOINT_ROW[0][1]);
        game.clickUi(CHECKPOINT_LOAD[0], CHECKPOINT_LOAD[1]);
        assertInstanceOf(GameMode.class, game.screen());
        game.frames(10);
        assertEquals(10.5f, game.playerPosition().x, 0.6f);
    }

    @Test
    void tutorialRunShowsTheSignThePlayerStandsInAndEndsAtTheMainMenu() {
        Menus.toMainMenu(game);
        game.clickUi(Menus.MENU_TUTORIAL[0], Menus.MENU_TUTORIAL[1]);
        Menus.awaitPlayerStanding(game);
        // The controller's private activeSign and hiddenSigns are read by reflection. E reaches
        // handleInteract, which adds the sign to hiddenSigns because it was not hidden before.
        Object tutorial = game.gameField("tutorialController");
        Object sign = game.call(() -> game.level().getTutorialSigns().get(0));
        assertEquals(sign, game.field(tutorial, "activeSign"));
        game.tap(Input.Keys.E);
        assertTrue(game.call(() -> ((java.util.Set<?>) game.field(tutorial, "hiddenSigns")).contains(sign)));

        Vector2 at = game.playerPosition();
        // A shot 3 units ahead paints enough to meet the red threshold. Standing at 22.5 then
        // moves on to level 2, and doing it again there ends at the main menu.
        game.shootAt(at.x + 3f, at.y + 0.5f);
        game.waitUntil(() -> game.level().checkRedThreshold(), 5);
        Object first = game.player();
        game.placePlayer(22.5f, 1.95f);
        Menus.awaitNewPlayer(game, first);
        assertEquals(2, game.game().getCurrentLevelNumber());
        game.placePlayer(22.5f, 1.95f);
        game.waitUntil(() -> game.root.getScreen() instanceof MainMenuMode, 20);
    }

    @Test
    void musicFollowsTheScreenAndTheSettingsVolume() {
        Menus.toMainMenu(game);
        // currentTrack is compared through String.valueOf, so the test needs only its text.
        assertEquals("MAIN_MENU", String.valueOf(game.<Object>field(AudioController.getInstance(), "currentTrack")));
        // Asked again each frame, the playing track goes on, with or without a sound device.
        Object queue = game.field(AudioController.getInstance(), "music");
        Object track = game.field(queue, "current");
        game.frames(3);
        assertSame(track, game.field(queue, "current"));
        Menus.startLevel(game, 1);
        assertEquals("IN_GAME", String.valueOf(game.<Object>field(AudioController.getInstance(), "currentTrack")));

        game.tap(Input.Keys.ESCAPE);
        game.clickUi(PAUSE_REGION[2][0], PAUSE_REGION[2][1]);
        // The SFX volume is read before LEFT so the expected drop of 0.1, clamped at 0, can be
        // checked. The loop steps DOWN until the fourth row is selected, since the screen keeps
        // its last choice.
        float sfx = (float) game.field(AudioController.getInstance(), "globalSFXVolume");
        // Rows: colour assist, rebind controls, music, SFX; the screen keeps the row last chosen.
        while ((int) game.field(game.screen(), "selectedIndex") != 3) {
            game.tap(Input.Keys.DOWN);
        }
        game.tap(Input.Keys.LEFT);
        assertEquals(Math.max(0f, sfx - 0.1f), (float) game.field(AudioController.getInstance(), "globalSFXVolume"), 1e-4);
        // RIGHT restores the volume for later tests, and ESC must leave the settings screen.
        game.tap(Input.Keys.RIGHT);
        game.tap(Input.Keys.ESCAPE);
        assertFalse(game.screen() instanceof SettingsMode);
    }
}
