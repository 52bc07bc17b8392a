/*
 * Plays levels 1 and 2 through the harness's fake keyboard and mouse and through a proxied game
 * pad, then checks the player, the level, the camera and the drawn pixels on the render thread.
 * Each test starts its level from the main menu with Menus.startLevel, which waits for the player
 * to stand. Tests therefore do not depend on one another's positions. Changes made outside the
 * level, such as the pad, the window size, the zoom or the debug outlines, are set back before the
 * test ends.
 */
package cs3152.Team12.recolorgame;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.desktop.support.JamepadMapping;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;

import cs3152.Team12.recolorgame.actors.projectiles.BulletController;
import cs3152.Team12.recolorgame.base.PaintColor;
import cs3152.Team12.recolorgame.core.GameMode;
import cs3152.Team12.recolorgame.navigation.LevelSelectMode;
import cs3152.Team12.recolorgame.navigation.MainMenuMode;
import cs3152.Team12.recolorgame.systems.CameraController;
import cs3152.Team12.recolorgame.systems.InputController;
import cs3152.Team12.recolorgame.systems.LevelSelectController;
import cs3152.Team12.recolorgame.world.camera.PaperSceneRenderer;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.studiohartman.jamepad.ControllerAxis;
import edu.cornell.gdiac.util.XBoxController;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Playing a level: moving, painting, absorbing, the goal, restarts, the camera and the developer keys. */
@Order(2)
class PlayTest {
    private final GameHarness game = GameHarness.get();

    /** Holds the key for the given number of frames. */
    private void hold(int key, int frames) {
        game.press(key);
        game.frames(frames);
        game.release(key);
    }

    @Test
    void walkingAndJumpingMoveThePlayer() {
        Menus.startLevel(game, 1);
        Vector2 start = game.playerPosition();
        // Fifteen frames of D, a quarter second of game time, must carry the player more than one
        // unit right.
        hold(Input.Keys.D, 15);
        assertTrue(game.playerPosition().x > start.x + 1f, "D walks right");
        Menus.awaitPlayerStanding(game);
        float y = game.playerPosition().y;
        // tap itself runs five frames, so the rise of over half a unit is measured about ten
        // frames after the press.
        game.tap(Input.Keys.W);
        game.frames(5);
        assertTrue(game.playerPosition().y > y + 0.5f, "W jumps");
    }

    @Test
    void fallingShortOfAStepTopClimbsOntoIt() {
        Menus.startLevel(game, 1);
        // In the air beside the one-tile step at x = 7, feet below its top at y = 2.
        game.placePlayer(6.5f, 2.4f);
        game.press(Input.Keys.D);
        game.waitUntil(() -> game.player().getObstacle().getY() > 2.8f, 3);
        game.release(Input.Keys.D);
        Menus.awaitPlayerStanding(game);
        assertTrue(game.playerPosition().x > 7f, "stands on the step");
    }

    @Test
    void dashIsFasterThanWalkingAndCostsPaint() {
        Menus.startLevel(game, 1);
        game.placePlayer(23.6f, 1.95f);
        Menus.awaitPlayerStanding(game);
        int before = game.totalPaint();
        game.press(Input.Keys.D);
        // Three frames of walking come first, so the dash starts from a walk.
        game.frames(3);
        game.press(Input.Keys.SHIFT_LEFT);
        float fastest = 0;
        // Each call waits for a frame, so these ten samples cover ten frames of the dash and keep
        // its top speed.
        for (int i = 0; i < 10; i++) {
            fastest = Math.max(fastest, game.call(() -> game.player().getObstacle().getLinearVelocity().x));
        }
        game.release(Input.Keys.SHIFT_LEFT);
        game.release(Input.Keys.D);
        assertTrue(fastest > 8f, "dash speed " + fastest);
        // Shift is held for about ten frames, yet the total cost must be exactly two paint.
        assertEquals(before - 2, game.totalPaint());
    }

    @Test
    void wallOfThePlayersPaintIsGrabbedAndJumpedFrom() {
        Menus.startLevel(game, 1);
        // The wall left of the start is painted red, the player's colour, up to y = 4.
        game.press(Input.Keys.A);
        game.tap(Input.Keys.W);
        // A gravity scale under 1 is taken as the sign that the player has grabbed the wall.
        game.waitUntil(() -> game.player().getObstacle().getBody().getGravityScale() < 1f, 3);
        game.frames(5);
        float y = game.playerPosition().y;
        game.frames(10);
        // Over the next ten frames the player may slide no more than 0.3 units.
        assertEquals(y, game.playerPosition().y, 0.3f, "holds on to the wall");

        // A jump with A still held, then letting go, must push the player right, away from the
        // left wall.
        game.tap(Input.Keys.W);
        game.release(Input.Keys.A);
        game.waitUntil(() -> game.player().getObstacle().getLinearVelocity().x > 1f, 2);
    }

    /** A pad through the desktop backend's mapping, with the axes and held buttons the test sets. */
    private Controller pad(Map<Integer, Float> axes, Set<Integer> buttons) throws Exception {
        // getInstance is not public, so it is made accessible and invoked as a static method.
        Method instance = JamepadMapping.class.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        Object mapping = instance.invoke(null);
        // getAxis and getButton read the given map and set on every call, so later changes by the
        // test reach the game; an unset axis reads 0, and every method other than getMapping and
        // isConnected answers false.
        return (Controller) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Controller.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getMapping" -> mapping;
                    case "isConnected" -> true;
                    case "getAxis" -> axes.getOrDefault((int) args[0], 0f);
                    case "getButton" -> buttons.contains((int) args[0]);
                    default -> false;
                });
    }

    @Test
    void aPadOnTheDesktopBackendShootsWithItsRightTrigger() throws Exception {
        Menus.startLevel(game, 1);
        // Every button up and the right trigger at 0.8.
        Controller pad = pad(Map.of(ControllerAxis.TRIGGERRIGHT.ordinal(), 0.8f), Set.of());
        InputController input = game.gameField("inputController");
        int before = game.totalPaint();
        // Set on the render thread; the finally puts null back so later tests see no pad.
        game.setField(input, "xbox", new XBoxController(pad));
        try {
            // Waits up to one second of game time, 60 frames, for the paint to drop by exactly
            // one.
            game.waitUntil(() -> game.totalPaint() == before - 1, 1);
        } finally {
            game.setField(input, "xbox", null);
        }
    }

    @Test
    void besideAPadTheStickMovesTheCrosshairAndNoKeyOrButtonStaysLatched() throws Exception {
        Menus.startLevel(game, 1);
        // Concurrent, because the render thread reads these while the test thread writes them.
        Map<Integer, Float> axes = new ConcurrentHashMap<>();
        Set<Integer> buttons = ConcurrentHashMap.newKeySet();
        Controller pad = pad(axes, buttons);
        InputController input = game.gameField("inputController");
        game.setField(input, "xbox", new XBoxController(pad));
        try {
            // The pad's A is the tertiary button, whatever the mouse does.
            buttons.add(pad.getMapping().buttonA);
            game.frames(3);
            assertTrue(game.call(input::didTertiary), "A is tertiary");
            buttons.clear();

            // The left stick moves the crosshair, and the mouse, left still, does not take it back.
            float x = game.call(input::getX);
            // Holding the left stick fully right for six frames must move the crosshair more than
            // 2 along x.
            axes.put(pad.getMapping().axisLeftX, 1f);
            game.frames(6);
            axes.clear();
            assertTrue(game.call(input::getX) > x + 2f, "the stick moves the crosshair");

            // Each press of a colour key or of absorb counts, not only the first.
            game.tap(Input.Keys.NUM_3);
            game.tap(Input.Keys.NUM_2);
            // This second NUM_3 comes after NUM_2; ending on green shows that a repeat press of
            // the same key still registers.
            game.tap(Input.Keys.NUM_3);
            assertEquals(PaintColor.GREEN, game.call(() -> game.player().getColor()));
            game.pressButton(Input.Buttons.RIGHT);
            game.frames(3);
            game.releaseButton(Input.Buttons.RIGHT);
            game.frames(2);
            // Two frames after the right button is released, the absorb flag must be clear again.
            assertFalse(game.<Boolean>field(input, "absorbPressed"), "absorb is let go");
        } finally {
            game.setField(input, "xbox", null);
        }
    }

    @Test
    void aimingReachesAcrossAWindowWidenedDuringPlay() {
        Menus.startLevel(game, 1);
        InputController input = game.gameField("inputController");
        try {
            // Tells the game screen the window is 1920 wide; the finally restores 960 x 540 so
            // later pixel and click positions still hold.
            game.run(() -> game.game().resize(1920, 540));
            game.mouse(1500, 270);
            game.frames(3);
            // x 1500 lies beyond the old width of 960, so reaching it, within one pixel, shows
            // that aiming uses the new width.
            assertEquals(1500f, game.call(input::getX), 1f);
        } finally {
            game.run(() -> game.game().resize(960, 540));
        }
    }

    @Test
    void colourKeysSwitchPaintAndAShotCostsOnePaintAndPaintsATile() {
        Menus.startLevel(game, 1);
        game.tap(Input.Keys.NUM_3);
        assertEquals(PaintColor.GREEN, game.call(() -> game.player().getColor()));
        int before = game.totalPaint();
        Vector2 at = game.playerPosition();
        // The shot, two units right and half a unit up, costs one paint at once; the green share
        // rises only when the bullet lands, so it is awaited.
        game.shootAt(at.x + 2f, at.y + 0.5f);
        assertEquals(before - 1, game.totalPaint());
        game.waitUntil(() -> game.level().getCurrentGreenPct() > 0, 5);

        // T shows the aim preview, and hides it again.
        BulletController bullets = game.gameField("bulletController");
        assertTrue(game.call(() -> bullets.getPlayerBulletTrajectory().isEmpty()));
        game.tap(Input.Keys.T);
        assertFalse(game.call(() -> bullets.getPlayerBulletTrajectory().isEmpty()));
        game.tap(Input.Keys.T);
        assertTrue(game.call(() -> bullets.getPlayerBulletTrajectory().isEmpty()));

        // A colour with no paint left cannot be chosen.
        game.run(() -> game.player().setBlueHealth(0));
        game.tap(Input.Keys.NUM_1);
        assertEquals(PaintColor.GREEN, game.call(() -> game.player().getColor()));
    }

    @Test
    void paintedEdgesMeetTheLevelThreshold() {
        Menus.startLevel(game, 1);
        // Level 1 starts short of its red threshold; the player starts red, so two shots thirty
        // frames apart must meet it within five seconds.
        assertFalse(game.call(() -> game.level().checkRedThreshold()));
        Vector2 at = game.playerPosition();
        game.shootAt(at.x + 2f, at.y + 0.5f);
        game.frames(30);
        game.shootAt(at.x + 4f, at.y + 1.5f);
        game.waitUntil(() -> game.level().checkRedThreshold(), 5);
    }

    /** The state the gameplay cursor shows. */
    private String cursorState() {
        // The cursor state is read by field name and turned into a string, so an enum value
        // compares by its name.
        return String.valueOf(game.<Object>field(game.gameField("cursorController"), "cursorState"));
    }

    @Test
    void absorbingAPaintedEdgeHealsAndSwitchesColour() {
        Menus.startLevel(game, 1);
        game.tap(Input.Keys.NUM_1);
        Vector2 at = game.playerPosition();
        game.shootAt(at.x - 2f, at.y + 0.5f);
        // NUM_1 makes blue the colour, and the one shot leaves blue paint at 20 - 1 = 19.
        assertEquals(19, (int) game.call(() -> game.player().getBlueHealth()));
        // After switching to NUM_2, absorbing the blue edge must turn the colour back to blue.
        game.tap(Input.Keys.NUM_2);

        // The top of the step at x = 7 is painted blue; the cursor tells whether it is in reach.
        int[] edge = game.screenOf(7.5f, 2.0f);
        game.mouse(edge[0], edge[1]);
        game.frames(3);
        assertEquals("ABSORBABLE_OUT_OF_RANGE", cursorState());
        int[] bare = game.screenOf(4.5f, 1.0f);
        game.mouse(bare[0], bare[1]);
        game.frames(3);
        assertEquals("UNABSORBABLE", cursorState());
        // Standing at x 5.5, two units from the edge's midpoint, brings it within reach.
        game.placePlayer(5.5f, 1.95f);
        Menus.awaitPlayerStanding(game);
        edge = game.screenOf(7.5f, 2.0f);
        game.mouse(edge[0], edge[1]);
        game.frames(3);
        assertEquals("ABSORBABLE", cursorState());
        game.pressButton(Input.Buttons.RIGHT);
        game.frames(3);
        game.releaseButton(Input.Buttons.RIGHT);
        game.frames(2);
        assertEquals(PaintColor.BLUE, game.call(() -> game.player().getColor()));
        // Absorbing returns the spent blue paint, from 19 back to 20.
        assertEquals(20, (int) game.call(() -> game.player().getBlueHealth()));
    }

    @Test
    void reachingTheOpenDoorLoadsTheNextLevelAndTheLastReturnsToTheMenu() {
        Menus.startLevel(game, 1);
        Vector2 at = game.playerPosition();
        // The same two shots as in the threshold test meet level 1's red threshold and open its
        // door.
        game.shootAt(at.x + 2f, at.y + 0.5f);
        game.frames(30);
        game.shootAt(at.x + 4f, at.y + 1.5f);
        game.waitUntil(() -> game.level().checkRedThreshold(), 5);
        // Placing the player at the door at x 26.5 loads level 2; the wait ends only once that
        // level's player exists.
        game.placePlayer(26.5f, 1.95f);
        game.waitUntil(() -> game.root.getScreen() instanceof GameMode mode && mode.getCurrentLevelNumber() == 2
                && mode.getCurrentLevel().getPlayer() != null, 20);

        Menus.awaitPlayerStanding(game);
        at = game.playerPosition();
        // In level 2, one shot without choosing a colour is enough for the green threshold.
        game.shootAt(at.x + 2f, at.y + 0.5f);
        game.waitUntil(() -> game.level().checkGreenThreshold(), 5);
        // The door of level 2, the last level, leads back to the main menu.
        game.placePlayer(52.5f, 1.95f);
        game.waitUntil(() -> game.root.getScreen() instanceof MainMenuMode, 20);

        game.clickUi(Menus.MENU_LEVEL_SELECT[0], Menus.MENU_LEVEL_SELECT[1]);
        assertInstanceOf(LevelSelectMode.class, game.screen());
        LevelSelectController levels = game.call(() -> ((LevelSelectMode) game.root.getScreen()).getLevelSelectController());
        assertTrue(game.call(() -> levels.getCompletedLevels().contains(1)));
    }

    @Test
    void restartAndFallingOutOfTheWorldResetTheLevel() {
        Menus.startLevel(game, 1);
        Vector2 start = game.playerPosition();
        // Walking right first makes a reset visible: the start x must come back within 0.1.
        hold(Input.Keys.D, 20);
        // The old Player object is kept so the wait can tell when a rebuilt level holds a new one.
        Object restarted = game.player();
        game.tap(Input.Keys.R);
        Menus.awaitNewPlayer(game, restarted);
        assertEquals(start.x, game.playerPosition().x, 0.1f);

        hold(Input.Keys.D, 20);
        Object player = game.player();
        // At y -3, below the world, the fall resets the level just as R does, and the paint is
        // full again at 60.
        game.placePlayer(5f, -3f);
        Menus.awaitNewPlayer(game, player);
        assertEquals(start.x, game.playerPosition().x, 0.1f);
        assertEquals(60, game.totalPaint());
    }

    @Test
    void cameraFollowsThePlayerAndZoomsOutWithPanning() {
        // Level 2 is wider than the view, zoomed in or out.
        Menus.startLevel(game, 2);
        CameraController camera = game.gameField("cameraController");
        float before = game.call(() -> camera.getCamera().position.x);
        // Ninety frames, a second and a half of game time, give the camera time to follow the
        // player to x 30.
        game.placePlayer(30f, 1.95f);
        game.frames(90);
        assertTrue(game.call(() -> camera.getCamera().position.x) > before, "follows the player");

        // The camera object is kept, so each later call reads its current zoom and position.
        OrthographicCamera view = game.call(camera::getCamera);
        float zoom = game.call(() -> view.zoom);
        game.tap(Input.Keys.Z);
        game.frames(60);
        assertTrue(game.call(() -> view.zoom) > zoom, "zooms out");
        float x = game.call(() -> view.position.x);
        hold(Input.Keys.LEFT, 30);
        assertTrue(game.call(() -> view.position.x) < x, "pans left");
        // A second Z undoes the zoom-out for later tests.
        game.tap(Input.Keys.Z);
    }

    /** The mean of one channel (24 red, 16 green, 8 blue) over the pixels. */
    private static float mean(int[] pixels, int shift) {
        float sum = 0;
        for (int pixel : pixels) {
            sum += (pixel >>> shift) & 0xFF;
        }
        return sum / pixels.length;
    }

    @Test
    void hudShowsTheActiveColourThresholdProgressAndALowPaintPulse() {
        Menus.startLevel(game, 1);
        int width = game.call(() -> com.badlogic.gdx.Gdx.graphics.getWidth());
        int height = game.call(() -> com.badlogic.gdx.Gdx.graphics.getHeight());
        // Regions are measured y down from the top. In a 960 x 540 window, the health bars are the
        // 192 x 54 strip at (0, 486), the threshold bars are the 240 x 135 corner at (720, 0), and
        // the edge sample is a 4 x 4 patch at (0, 270).
        int[] healthBars = game.pixels(0, height * 9 / 10, width / 5, height / 10);
        int[] thresholdBars = game.pixels(width * 3 / 4, 0, width / 4, height / 4);
        int[] edge = game.pixels(0, height / 2, 4, 4);

        game.tap(Input.Keys.NUM_3);
        game.frames(5);
        // Only a change from the first capture is checked, not any particular colour.
        assertFalse(java.util.Arrays.equals(healthBars, game.pixels(0, height * 9 / 10, width / 5, height / 10)),
                "the health bars show green on top");

        Vector2 at = game.playerPosition();
        game.shootAt(at.x + 2f, at.y + 0.5f);
        game.waitUntil(() -> game.level().getCurrentGreenPct() > 0, 5);
        game.frames(5);
        assertFalse(java.util.Arrays.equals(thresholdBars, game.pixels(width * 3 / 4, 0, width / 4, height / 4)),
                "the green threshold bar fills");

        game.run(() -> {
            // Two paint of each colour, 6 in total, for the low-paint glow checked below.
            game.player().setRedHealth(2);
            game.player().setGreenHealth(2);
            game.player().setBlueHealth(2);
        });
        // The glow pulses, so its strongest frame over a second is taken.
        float redness = 0;
        for (int i = 0; i < 30; i++) {
            game.frames(1);
            int[] now = game.pixels(0, height / 2, 4, 4);
            // Redness is the mean red minus the mean blue, so grey or white pixels score near 0;
            // the glow must beat the first capture's score by 20.
            redness = Math.max(redness, mean(now, 24) - mean(now, 8));
        }
        assertTrue(redness > mean(edge, 24) - mean(edge, 8) + 20, "the screen edge glows red");
    }

    @Test
    void thePaperUnderSheetsOutlinesAreTranslucent() {
        Menus.startLevel(game, 1);
        PaperSceneRenderer paper = game.field(game.gameField("worldRenderer"), "paperSceneRenderer");
        // The sheet's bounds are in world units, so screenOf turns their top centre into a window
        // pixel row.
        Rectangle top = game.call(() -> paper.getTopPaperBounds(game.level()));
        int[] topEdge = game.screenOf(top.x + top.width / 2f, top.y + top.height);
        int width = game.call(() -> com.badlogic.gdx.Gdx.graphics.getWidth());
        // Above the top sheet, where the turned under sheets stand out, only they, their shadows
        // and their outlines are drawn.
        int[] band = game.pixels(0, 0, width, topEdge[1] - 4);
        for (int pixel : band) {
            // The low byte is alpha and is ignored; a pixel passes if any of red, green or blue is
            // above 40.
            assertTrue(Math.max((pixel >>> 24) & 0xFF, Math.max((pixel >>> 16) & 0xFF, (pixel >>> 8) & 0xFF)) > 40,
                    "no opaque black above the top sheet");
        }
    }

    @Test
    void developerKeysChangeLevelAndToggleOutlines() {
        Menus.startLevel(game, 1);
        // N moves to the next level and P goes back; each wait ends only once the new level's
        // player exists.
        game.tap(Input.Keys.N);
        game.waitUntil(() -> game.root.getScreen() instanceof GameMode mode && mode.getCurrentLevelNumber() == 2
                && mode.getCurrentLevel().getPlayer() != null, 10);
        Menus.awaitPlayerStanding(game);
        game.tap(Input.Keys.P);
        game.waitUntil(() -> game.root.getScreen() instanceof GameMode mode && mode.getCurrentLevelNumber() == 1
                && mode.getCurrentLevel().getPlayer() != null, 10);
        Menus.awaitPlayerStanding(game);
        boolean debug = game.gameField("debug");
        // F flips the debug flag, and the second F puts it back for later tests.
        game.tap(Input.Keys.F);
        assertEquals(!debug, game.gameField("debug"));
        game.tap(Input.Keys.F);
    }
}
