package cs3152.Team12.recolorgame;

import com.badlogic.gdx.graphics.Texture;

import cs3152.Team12.recolorgame.core.RecolorRoot;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;

/** Quitting from the main menu closes the game and releases what it loaded; it runs last. */
@Order(Integer.MAX_VALUE)
class QuitTest {

    @Test
    void quitButtonClosesTheGameAndDisposesIt() throws InterruptedException {
        GameHarness game = GameHarness.get();
        Menus.toMainMenu(game);
        game.mouseUi(Menus.MENU_QUIT[0], Menus.MENU_QUIT[1]);
        game.frames(3);
        // The game ends on this click, so no frame is waited for after it.
        game.pressButton(com.badlogic.gdx.Input.Buttons.LEFT);
        Thread.sleep(300);
        game.releaseButton(com.badlogic.gdx.Input.Buttons.LEFT);
        game.awaitExit(10);
        assertNull(RecolorRoot.Directory.getDirectory().getEntry("title-Screen", Texture.class));
    }
}
