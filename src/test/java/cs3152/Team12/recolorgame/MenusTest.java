/*
 * Drives the menus with clicks and key taps into the running game, then checks the resulting
 * screen, the loaded assets and the shared constants on the render thread. Each test begins at the
 * main menu. The two numbered tests run first and in order, because the second relies on the
 * settings row the first leaves selected. Both undo their changes so later tests see the default
 * colours and bindings.
 */
package cs3152.Team12.recolorgame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.core.GameMode;
import cs3152.Team12.recolorgame.core.RecolorRoot;
import cs3152.Team12.recolorgame.navigation.ControlsBindingMode;
import cs3152.Team12.recolorgame.navigation.LevelSelectMode;
import cs3152.Team12.recolorgame.navigation.MainMenuMode;
import cs3152.Team12.recolorgame.navigation.SettingsMode;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start and the menus: main menu, level select, settings and the controls screen. */
@Order(1)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenusTest {
    /**
     * Every test instance shares the one game the harness started, so whatever one test leaves
     * behind is seen by the next.
     */
    private final GameHarness game = GameHarness.get();

    /**
     * Walks back through each screen's own exit, since a test may end on any screen.
     */
    @BeforeEach
    void backToMainMenu() {
        Menus.toMainMenu(game);
    }

    @Test
    void startLoadsTheAssetsAndShowsTheMainMenu() {
        assertInstanceOf(MainMenuMode.class, game.screen());
        // Runs the lookup on the render thread; a non-null result shows the title texture is in
        // the asset directory.
        assertNotNull(game.call(() -> RecolorRoot.Directory.getDirectory().getEntry("title-Screen", Texture.class)));
    }

    @Test
    void mainMenuButtonsOpenLevelSelectAndTheTutorialRun() {
        game.clickUi(Menus.MENU_LEVEL_SELECT[0], Menus.MENU_LEVEL_SELECT[1]);
        assertInstanceOf(LevelSelectMode.class, game.screen());
        game.clickUi(Menus.SELECT_BACK[0], Menus.SELECT_BACK[1]);
        assertInstanceOf(MainMenuMode.class, game.screen());

        game.clickUi(Menus.MENU_TUTORIAL[0], Menus.MENU_TUTORIAL[1]);
        // Starting the tutorial loads a level, so the game screen is awaited for up to ten seconds
        // of game time (600 frames) beyond the click's own nine frames.
        game.waitUntil(() -> game.root.getScreen() instanceof GameMode, 10);
        assertEquals(1, game.game().getCurrentLevelNumber());
        assertEquals(2, game.call(() -> game.game().getLevelSelectController().getMaxLevel()));
    }

    @Test
    void levelSelectStartsTheChosenLevel() {
        game.clickUi(Menus.MENU_LEVEL_SELECT[0], Menus.MENU_LEVEL_SELECT[1]);
        game.clickUi(Menus.SELECT_LEVEL[0][0], Menus.SELECT_LEVEL[0][1]);
        game.waitUntil(() -> game.root.getScreen() instanceof GameMode, 10);
        assertEquals(1, game.game().getCurrentLevelNumber());
        assertNotNull(game.call(() -> game.game().getCurrentLevel().getPlayer()));
    }

    @Test
    @Order(1)
    void settingsChangeVolumeAndColourAssistAndReturn() {
        game.clickUi(Menus.MENU_LEVEL_SELECT[0], Menus.MENU_LEVEL_SELECT[1]);
        // A 20 x 20 patch near the top-left corner of level select, drawn with colour assist off,
        // kept for comparison once assist is on.
        int[] plainColours = game.pixels(10, 10, 20, 20);
        game.clickUi(Menus.SELECT_SETTINGS[0], Menus.SELECT_SETTINGS[1]);
        assertInstanceOf(SettingsMode.class, game.screen());
        JsonValue constants = game.call(() -> RecolorRoot.Directory.getDirectory().getEntry("constants", JsonValue.class));
        float music = game.call(() -> constants.get("audio").getFloat("musicVolume"));

        // Rows: colour assist, rebind controls, music, SFX.
        game.tap(Input.Keys.RIGHT);
        // One RIGHT on the first row moves colour assist from 0 to 1.
        assertEquals(1, (int) game.call(() -> constants.get("accessibility").getInt("colorBlindMode")));
        game.tap(Input.Keys.DOWN);
        game.tap(Input.Keys.DOWN);
        // Two DOWNs reach the music row, and RIGHT raises the volume one step, checked below as
        // 0.1 capped at 1, so 0.95 becomes 1.0, not 1.05.
        game.tap(Input.Keys.RIGHT);
        game.tap(Input.Keys.ESCAPE);

        assertInstanceOf(LevelSelectMode.class, game.screen());
        assertEquals(Math.min(1f, music + 0.1f), game.call(() -> constants.get("audio").getFloat("musicVolume")), 1e-4);
        // Lets frames with the new setting be drawn before the same patch is sampled again.
        game.frames(3);
        assertFalse(Arrays.equals(plainColours, game.pixels(10, 10, 20, 20)), "colour assist recolours the other screens");

        // Back to no colour assist, and the first row, for the other tests.
        game.clickUi(Menus.SELECT_SETTINGS[0], Menus.SELECT_SETTINGS[1]);
        game.tap(Input.Keys.UP);
        game.tap(Input.Keys.UP);
        // Two UPs return to the first row, and LEFT sets colour assist back to 0.
        game.tap(Input.Keys.LEFT);
        game.tap(Input.Keys.ESCAPE);
        assertEquals(0, (int) game.call(() -> constants.get("accessibility").getInt("colorBlindMode")));
    }

    @Test
    @Order(2)
    void rebindingJumpTakesAFreeKeyRefusesATakenOneAndReachesTheGame() {
        game.clickUi(Menus.MENU_LEVEL_SELECT[0], Menus.MENU_LEVEL_SELECT[1]);
        game.clickUi(Menus.SELECT_SETTINGS[0], Menus.SELECT_SETTINGS[1]);
        // From the first row, which the settings test leaves selected, one DOWN reaches the rebind
        // row.
        game.tap(Input.Keys.DOWN);
        game.tap(Input.Keys.ENTER);
        assertInstanceOf(ControlsBindingMode.class, game.screen());

        // A is already bound to walking left, so Jump is refused A; the game part below checks
        // that A still walks. SPACE is free, so the second try gives it to Jump.
        clickControl("rowBounds");
        game.tap(Input.Keys.A);
        clickControl("rowBounds");
        game.tap(Input.Keys.SPACE);
        clickControl("backBounds");
        assertInstanceOf(SettingsMode.class, game.screen());
        game.tap(Input.Keys.ESCAPE);

        // In the game, A still walks left and SPACE jumps.
        Menus.enterLevel(game, 1);
        float y = game.playerPosition().y;
        game.tap(Input.Keys.SPACE);
        game.frames(6);

        assertTrue(game.playerPosition().y > y + 0.3f, "SPACE jumps");
        // Sixty frames let the jump land before the walking checks.
        game.frames(60);
        game.press(Input.Keys.D);
        game.frames(15);
        game.release(Input.Keys.D);
        float x = game.playerPosition().x;
        game.press(Input.Keys.A);
        game.frames(15);
        game.release(Input.Keys.A);
        assertTrue(game.playerPosition().x < x - 0.5f, "A still walks left");

        // Reset all brings W back for the other tests.
        Menus.toMainMenu(game);
        game.clickUi(Menus.MENU_LEVEL_SELECT[0], Menus.MENU_LEVEL_SELECT[1]);
        game.clickUi(Menus.SELECT_SETTINGS[0], Menus.SELECT_SETTINGS[1]);
        game.tap(Input.Keys.ENTER);
        // Reset all restores the default bindings, so W jumps again, and later tests rely on that.
        clickControl("resetAllBounds");
        clickControl("backBounds");
        game.tap(Input.Keys.ESCAPE);
        Menus.enterLevel(game, 1);
        y = game.playerPosition().y;
        game.tap(Input.Keys.W);
        game.frames(6);
        assertTrue(game.playerPosition().y > y + 0.3f, "W jumps again");
    }

    /** Clicks the middle of a button of the controls screen, or of its first card (Jump). */
    private void clickControl(String bounds) {
        // Runs on the render thread; the nested game.field call sees it is already there and runs
        // inline instead of waiting on itself.
        Rectangle area = game.call(() -> {
            Object value = game.field(game.root.getScreen(), bounds);
            // rowBounds holds one rectangle per card, the first being Jump; the other bounds are
            // single rectangles.
            return new Rectangle(value instanceof Array<?> cards ? (Rectangle) cards.first() : (Rectangle) value);
        });
        int height = game.call(() -> Gdx.graphics.getHeight());
        // The bounds count y up from the bottom, while click counts down from the top, so the
        // centre's y is flipped: with height 540, y 100 and height 40, the click lands at 540 -
        // 100 - 20 = 420.
        game.click(Math.round(area.x + area.width / 2), Math.round(height - area.y - area.height / 2));
    }
}
