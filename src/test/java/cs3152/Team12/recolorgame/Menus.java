package cs3152.Team12.recolorgame;

import com.badlogic.gdx.Screen;

import cs3152.Team12.recolorgame.core.GameMode;
import cs3152.Team12.recolorgame.navigation.ControlsBindingMode;
import cs3152.Team12.recolorgame.navigation.LevelSelectMode;
import cs3152.Team12.recolorgame.navigation.LoadCheckpointMode;
import cs3152.Team12.recolorgame.navigation.MainMenuMode;
import cs3152.Team12.recolorgame.navigation.SettingsMode;

/** Brings the game back to a known screen between tests, through the screens' own exits. */
final class Menus {
    private Menus() {
    }

    static final int[] MENU_LEVEL_SELECT = {960, 492};
    static final int[] MENU_TUTORIAL = {960, 672};
    static final int[] MENU_QUIT = {960, 852};
    static final int[][] SELECT_LEVEL = {{672, 472}, {1248, 472}};
    static final int[] SELECT_BACK = {208, 908};
    static final int[] SELECT_SETTINGS = {1712, 908};

    /** Starts level n from the main menu through level select, and lets the player land. */
    static void startLevel(GameHarness game, int n) {
        toMainMenu(game);
        game.clickUi(MENU_LEVEL_SELECT[0], MENU_LEVEL_SELECT[1]);
        enterLevel(game, n);
    }

    /** From level select, starts level n and waits for the player to stand. */
    static void enterLevel(GameHarness game, int n) {
        game.clickUi(SELECT_LEVEL[n - 1][0], SELECT_LEVEL[n - 1][1]);
        awaitPlayerStanding(game);
    }

    /** Waits for the level on screen to be rebuilt, with a new player standing. */
    static void awaitNewPlayer(GameHarness game, Object oldPlayer) {
        game.waitUntil(() -> game.root.getScreen() instanceof GameMode screen && screen.getCurrentLevel() != null
                && screen.getCurrentLevel().getPlayer() != oldPlayer, 10);
        awaitPlayerStanding(game);
    }

    /** Waits for a level on screen whose player stands on the ground. */
    static void awaitPlayerStanding(GameHarness game) {
        game.waitUntil(() -> game.root.getScreen() instanceof GameMode screen
                && screen.getCurrentLevel() != null && screen.getCurrentLevel().getPlayer() != null
                && screen.getCurrentLevel().getPlayer().isGrounded(), 10);
        game.frames(10);
    }

    static void toMainMenu(GameHarness game) {
        for (int step = 0; step < 5; step++) {
            Screen screen = game.screen();
            if (screen instanceof MainMenuMode) {
                game.frames(2);
                return;
            }
            int exit = screen instanceof GameMode ? GameMode.EXIT_MAIN_MENU
                    : screen instanceof SettingsMode ? 2
                    : screen instanceof LevelSelectMode ? 0
                    : screen instanceof ControlsBindingMode ? 0
                    : screen instanceof LoadCheckpointMode ? 0 : -1;
            game.run(() -> game.root.exitScreen(screen, exit));
            game.frames(2);
        }
        throw new AssertionError("could not return to the main menu from " + game.screen());
    }
}
