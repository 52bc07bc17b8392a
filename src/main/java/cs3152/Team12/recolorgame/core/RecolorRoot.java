package cs3152.Team12.recolorgame.core;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.audio.AudioController;
import cs3152.Team12.recolorgame.audio.AudioSettings;
import cs3152.Team12.recolorgame.audio.SFXType;
import cs3152.Team12.recolorgame.graphics.ColorblindCompositor;
import cs3152.Team12.recolorgame.graphics.ColorblindSettings;
import cs3152.Team12.recolorgame.navigation.AbstractMode;
import cs3152.Team12.recolorgame.navigation.ControlsBindingMode;
import cs3152.Team12.recolorgame.navigation.LevelSelectMode;
import cs3152.Team12.recolorgame.navigation.LoadCheckpointMode;
import cs3152.Team12.recolorgame.navigation.LoadingMode;
import cs3152.Team12.recolorgame.navigation.MainMenuMode;
import cs3152.Team12.recolorgame.navigation.SettingsMode;
import cs3152.Team12.recolorgame.systems.CursorController;
import cs3152.Team12.recolorgame.systems.InputController;
import cs3152.Team12.recolorgame.systems.LevelSelectController;
import cs3152.Team12.recolorgame.systems.SettingsEventManager;

import edu.cornell.gdiac.assets.AssetDirectory;
import edu.cornell.gdiac.graphics.SpriteBatch;
import edu.cornell.gdiac.util.ScreenListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Root class for our game application.
 *
 * This class instantiates all the sub-classes for the individual components (modes) of the
 * applications. It then initializes them and manages what mode is active at any point
 * in time.
 */
public class RecolorRoot extends Game implements ScreenListener{
    /** Fade-in duration for the loading screen, in seconds */
    private static final float LOADING_FADE_DURATION = 0.35f;
    /** Internal LibGDX batch for drawing */
    private SpriteBatch batch;
    /** Global asset manager for textures, audio, and fonts */
    AssetDirectory directory;
    /** Loading screen shown while core assets are loading */
    private LoadingMode loading;
    /** Level select mode */
    private LevelSelectMode levelSelect;
    /** Main menu mode */
    private MainMenuMode mainMenu;
    /** Settings mode */
    private SettingsMode settings;
    /** Controls binding mode */
    private ControlsBindingMode controlsBinding;
    /** Main game mode */
    private GameMode game;

    /** Modal screen for loading checkpoints */
    private LoadCheckpointMode loadCheckpoint;
    /** Global input controller shared by modes */
    private InputController inputController;

    /** Array of all top-level screens managed by this root */
    private AbstractMode[] screens = new AbstractMode[0];
    /** Optional color-blindness compositor for non-settings screens */
    private ColorblindCompositor colorBlindCompositor;
    private Texture fadeOverlay;
    private float fadeOverlayAlpha;

    private Texture transitionTexture;
    private Animation<TextureRegion> transitionAnimation;
    private float transitionStateTime;
    private boolean transitionActive;
    private Runnable transitionCallback;

    /**
     * 17 frames at 0.05 s each give a transition of about 0.85 s.
     */
    private static final int TRANSITION_FRAME_COUNT = 17;
    private static final float TRANSITION_FRAME_DURATION = 0.05f;

    /** Level controller used for the tutorial run started from the main menu */
    private LevelSelectController tutorialLevelController;

    /**
     * Creates the sprite batch, the fade overlay texture and the asset directory.
     *
     * The {@link LoadingMode} is installed as the initial screen and configured
     * with a startup sequence that builds the remaining modes and then
     * transitions to the main menu.
     */
    @Override
    public void create() {
        batch = new SpriteBatch();
        fadeOverlay = createFadeOverlayTexture();

        // CREATE ASSETS
        directory = Directory.getDirectory();

        // CREATE THE LOADING MODE
        loading = new LoadingMode();
        loading.setScreenListener(this);
        loading.setSpriteBatch(batch);
        // Until initializeGameScreens replaces this array, resize and dispose reach only the
        // loading screen.
        screens = new AbstractMode[] { loading };

        // The startup sequence runs initializeGameScreens before the completion callback. By the
        // time the callback switches to mainMenu, that field has been assigned.
        loading.beginStartupSequence(
            directory,
            this::initializeGameScreens,
            () -> {
                changeScreen(mainMenu);
                beginLoadingFade();
            }
        );
        changeScreen(loading);
    }


    /**
     * Main render loop invoked by libGDX.
     *
     * Computes delta time, delegates rendering to the current {@link Screen},
     * optionally routes through the color-blindness compositor, and overlays
     * any active transition animation. At the end of each frame, forwards
     * elapsed time to {@link AudioController} so fades and streams can update.
     */
    @Override
    public void render() {
        float delta = Gdx.graphics.getDeltaTime();
        Screen screen = getScreen();

        if (screen == null) {
            return;
        }

        // While a transition plays, the current screen is neither rendered nor advanced. Only the
        // animation frame is drawn, and any loading fade stays paused until the transition
        // finishes.
        if (!transitionActive) {
            if (shouldUseColorBlindCompositor(screen)) {
                colorBlindCompositor.pollDevBypassInput();
                colorBlindCompositor.renderScreen(screen, delta);
            } else {
                screen.render(delta);
            }
            renderFadeOverlay(delta);
        }

        renderTransition(delta);

        // Audio is updated every frame, including during transitions, so fades keep progressing.
        AudioController.getInstance().update(delta);
    }


    private void renderTransition(float delta) {
        if (!transitionActive || transitionAnimation == null) return;

        transitionStateTime += delta;

        // Looping is off, so once the animation's duration has passed the last frame is returned
        // and held rather than wrapping back to the first.
        TextureRegion frame = transitionAnimation.getKeyFrame(transitionStateTime, false);
        if (frame == null) {
            Gdx.app.log("RecolorRoot", "frame is null at time " + transitionStateTime);
            return;
        }

        Gdx.app.log("RecolorRoot", "drawing frame " + frame.getRegionWidth() + "x" + frame.getRegionHeight());

        Matrix4 projection = new Matrix4()
            .setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

        // A screen may leave the shared batch open, and begin() on an open batch is not allowed.
        // It is closed first and reset to a window-pixel projection so the frame covers the whole
        // window.
        if (batch.isDrawing()) batch.end();
        batch.setProjectionMatrix(projection);
        batch.begin();
        batch.setColor(Color.WHITE);
        batch.draw(frame,
            0, 0,
            Gdx.graphics.getWidth(),
            Gdx.graphics.getHeight());
        batch.end();

        // The active flag is cleared before the callback runs. A screen change made by the
        // callback is therefore rendered normally from the next frame.
        if (transitionAnimation.isAnimationFinished(transitionStateTime)) {
            transitionActive = false;
            transitionStateTime = 0;
            if (transitionCallback != null) {
                transitionCallback.run();
                transitionCallback = null;
            }
        }
    }


    /**
     * Disposes all screens and the shared resources owned by this root,
     * then delegates to the base class' implementation.
     */
    @Override
    public void dispose() {
        // hide the current screen
        changeScreen(null);

        for (Screen screen : screens) {
            if (screen != null) {
                screen.dispose();
            }
        }
        screens = null;

        if (colorBlindCompositor != null) {
            colorBlindCompositor.dispose();
            colorBlindCompositor = null;
        }

        CursorController.disposeUiCursors();

        if (fadeOverlay != null) {
            fadeOverlay.dispose();
            fadeOverlay = null;
        }

        // The batch is disposed only after the screens that share it.
        batch.dispose();
        batch = null;

        if (transitionTexture != null) {
            transitionTexture.dispose();
            transitionTexture = null;
        }

        if (directory != null) {
            directory.unloadAssets();
            directory.dispose();
            directory = null;
        }

        super.dispose();
    }

    /**
     * Called when the game root is resized.
     *
     * Passes resize event to all initialized screens and updates any screen-specific
     * buffers that depend on the viewport size, such as the color-blindness compositor.
     *
     * @param width  new viewport width in pixels
     * @param height new viewport height in pixels
     */
    @Override
    public void resize(int width, int height) {
        for (Screen screen : screens) {
            if (screen != null) {
                screen.resize(width, height);
            }
        }
        if (colorBlindCompositor != null) {
            colorBlindCompositor.resize(width, height);
        }
    }

    /**
     * Handles navigation between different modes based on relative exit codes.
     *
     * This method listens for {@code ScreenListener} callbacks, identifies the
     * source screen and determines the next destination. Unhandled requests
     * are logged as errors.
     *
     * @param screen   the screen that called exit (may be null for unknown sources)
     * @param exitCode the exit code describing which transition to perform
     */
    @Override
    public void exitScreen(Screen screen, int exitCode) {
        // Main menu: start opens level select, continue starts the tutorial and app quits.
        if (screen == mainMenu && exitCode == MainMenuMode.EXIT_START) {
            changeScreen(levelSelect);
        } else if (screen == mainMenu && exitCode == MainMenuMode.EXIT_CONTINUE) {
            // Each tutorial run gets a fresh controller starting at level 1.
            tutorialLevelController = new LevelSelectController(
                    directory, "tutorial-", "number-of-tutorials");
            tutorialLevelController.setCurrentLevelNumber(1);
            game.setLevelSelectController(tutorialLevelController);
            game.reset();
            changeScreen(game);
        } else if (screen == mainMenu && exitCode == MainMenuMode.EXIT_APP) {
            Gdx.app.exit();
        } else if (screen == game) {
            if (exitCode == GameMode.EXIT_NEXT) {
                LevelSelectController runController = game.getLevelSelectController();
                if (runController != null && runController.goToNextLevel(game.getCurrentLevelNumber())) {
                    AudioController.getInstance().playSFX(SFXType.GAME_NEXT);
                    startGameLoading();
                } else {
                    // When there is no next level, the level select's controller is restored so
                    // the finished run does not persist.
                    game.setLevelSelectController(levelSelect.getLevelSelectController());
                    changeScreen(mainMenu);
                }
            } else if (exitCode == GameMode.EXIT_PREV) {
                LevelSelectController runController = game.getLevelSelectController();
                // With no previous level, the request is ignored and the game stays on screen.
                if (runController != null && runController.goToPrevLevel(game.getCurrentLevelNumber())) {
                    startGameLoading();
                }
            } else if (exitCode == GameMode.EXIT_LOAD_CHECKPOINT) {
                changeScreen(loadCheckpoint);
            } else if (exitCode == GameMode.EXIT_SETTINGS) {
                // Settings exits with EXIT_TO_GAME to return here.
                settings.setReturnTarget(SettingsMode.ReturnTarget.GAME);
                changeScreen(settings);
            } else if (exitCode == GameMode.EXIT_LEVEL_SELECT) {
                changeScreen(levelSelect);
            } else if (exitCode == GameMode.EXIT_MAIN_MENU) {
                changeScreen(mainMenu);
            } else if (exitCode == GameMode.EXIT_QUIT) {
                Gdx.app.exit();
            } else if (exitCode == GameMode.EXIT_RESET) {
                // Reloads the current level without moving to another one.
                startGameLoading();
            }
        } else if (screen == loadCheckpoint
                && (exitCode == LoadCheckpointMode.EXIT_BACK || exitCode == LoadCheckpointMode.EXIT_LOADED)) {
            changeScreen(game);
        } else if (screen == levelSelect) {
            if (exitCode == LevelSelectMode.EXIT_PLAY) {
                game.setLevelSelectController(levelSelect.getLevelSelectController());
                startGameLoading();
            } else if (exitCode == LevelSelectMode.EXIT_SETTINGS) {
                settings.setReturnTarget(SettingsMode.ReturnTarget.LEVEL_SELECT);
                changeScreen(settings);
            } else if (exitCode == LevelSelectMode.EXIT_MENU) {
                changeScreen(mainMenu);
            }
        } else if (screen == settings) {
            if (exitCode == SettingsMode.EXIT_TO_MAIN_MENU) {
                changeScreen(mainMenu);
            } else if (exitCode == SettingsMode.EXIT_TO_LEVEL_SELECT) {
                changeScreen(levelSelect);
            } else if (exitCode == SettingsMode.EXIT_TO_GAME) {
                changeScreen(game);
            } else if (exitCode == SettingsMode.EXIT_TO_CONTROLS_BINDINGS) {
                changeScreen(controlsBinding);
            }
        } else if (screen == controlsBinding && exitCode == ControlsBindingMode.EXIT_BACK) {
            changeScreen(settings);
        } else {
            Gdx.app.error("RecolorRoot",
                    "Unhandled exitScreen request from "
                            + (screen == null ? "null" : screen.getClass().getSimpleName())
                            + " with exitCode=" + exitCode);
        }
    }

    /**
     * The settings screen is always drawn directly, without the compositor.
     */
    private boolean shouldUseColorBlindCompositor(Screen screen) {
        return colorBlindCompositor != null && !(screen instanceof SettingsMode);
    }


    /**
     * Singleton directory of assets loaded from the default JSON.
     *
     * The directory is created when this class is initialized and
     * shared thereafter.
     */
    public static class Directory {
        /**
         * Created once, when the Directory class is first initialized, and shared by every caller
         * afterwards.
         */
        private static final AssetDirectory directory;
        static {
            directory = new AssetDirectory("assets.json");
        }

        public static AssetDirectory getDirectory() {
            return directory;
        }
    }

    /**
     * Runs the transition animation to completion, then invokes the callback.
     * If no transition animation is available, the callback runs immediately.
     */
    private void startTransitionThen(Runnable callback) {
        if (transitionAnimation == null) {
            Gdx.app.log("RecolorRoot", "transitionAnimation is null, skipping");
            callback.run();
            return;
        }

        Gdx.app.log("RecolorRoot", "starting transition");

        // Restarts from the first frame even if a transition was already running, replacing its
        // callback.
        transitionStateTime = 0;
        transitionActive = true;
        transitionCallback = callback;
    }

    /**
     * Finalizes construction of all gameplay screens and shared controllers.
     *
     * Run as part of the startup sequence of the initial {@link LoadingMode}.
     * Loads the transition animation frames, registers all modes, wires them
     * to a shared {@link SpriteBatch}, initializes audio and color-blindness
     * systems, and sets up {@link SettingsEventManager}.
     */
    private void initializeGameScreens() {
        // A missing entry that returns null is skipped, but the first exception stops the scan.
        // Frames after a failing index are never loaded, and a partial sequence still animates.
        List<TextureRegion> frameList = new ArrayList<>();
        for (int i = 0; i < TRANSITION_FRAME_COUNT; i++) {
            try {
                Texture frameTex = directory.getEntry("screen-transition-" + i, Texture.class);
                if (frameTex != null) {
                    frameList.add(new TextureRegion(frameTex));
                }
            } catch (Exception e) {
                break;
            }
        }
        // With no frames, transitionAnimation stays null, so startTransitionThen runs its callback
        // at once and no animation is shown.
        if (!frameList.isEmpty()) {
            TextureRegion[] frames = frameList.toArray(new TextureRegion[0]);
            transitionAnimation = new Animation<>(TRANSITION_FRAME_DURATION, frames);
            transitionAnimation.setPlayMode(Animation.PlayMode.NORMAL);
        }
        JsonValue constantsRoot = directory.getEntry("constants", JsonValue.class);
        SettingsEventManager.initialize(constantsRoot);
        ColorblindSettings.init();
        colorBlindCompositor = new ColorblindCompositor();

        inputController = new InputController();

        mainMenu = new MainMenuMode(inputController);
        levelSelect = new LevelSelectMode(inputController);
        settings = new SettingsMode(inputController);
        controlsBinding = new ControlsBindingMode(inputController);
        // By default the game shares the level select's controller. Tutorial runs swap in their
        // own controller.
        game = new GameMode(levelSelect.getLevelSelectController(), inputController);
        // Takes the game instance, so it must be constructed after game.
        loadCheckpoint = new LoadCheckpointMode(game, inputController);

        AudioController.getInstance().gatherAssets(directory);
        AudioSettings.init();
        // Replaces the startup array and keeps loading in it, so resize and dispose still reach
        // the loading screen.
        screens = new AbstractMode[] {
                loading,
                mainMenu,
                levelSelect,
                settings,
                controlsBinding,
                game,
                loadCheckpoint
        };

        // Loading is wired again here. Every mode reports exits to this root and draws with the
        // one shared batch.
        for (AbstractMode screen : screens) {
            screen.setScreenListener(this);
            screen.setSpriteBatch(batch);
        }
    }

    /**
     * Starts loading the selected level and transitions to {@link GameMode}.
     *
     * Plays the transition animation, then switches to {@link LoadingMode},
     * which resets the game via {@code beginTaskLoading} before switching
     * to the game screen.
     */
    private void startGameLoading() {
        // game.reset runs as the loading task, so the level is rebuilt only after the transition
        // has finished.
        startTransitionThen(() -> {
            loading.beginTaskLoading(
                    game::reset,
                    () -> {
                        changeScreen(game);
                        beginLoadingFade();
                    }
            );
            changeScreen(loading);
        });
    }

    /**
     * Writes Game's screen field directly. Asking for the current screen again returns with no
     * hide or show call. The new screen is resized to the window right after show.
     */
    private void changeScreen(Screen next) {
        Screen current = getScreen();
        if (current == next) {
            return;
        }
        if (current != null) {
            current.hide();
        }
        screen = next;
        if (next != null) {
            next.show();
            next.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }
    }

    private void beginLoadingFade() {
        // Alpha 1 starts fully black, hiding the first frames of the screen just switched to.
        fadeOverlayAlpha = 1f;
    }

    private void renderFadeOverlay(float delta) {
        if (fadeOverlay == null || fadeOverlayAlpha <= 0f) {
            return;
        }
        if (batch.isDrawing()) {
            batch.end();
        }
        Matrix4 overlayProjection = new Matrix4()
                .setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        batch.setProjectionMatrix(overlayProjection);
        batch.begin();
        // The 1x1 texture is black, and only the tint's alpha sets how dark the overlay is.
        batch.setColor(0f, 0f, 0f, fadeOverlayAlpha);
        batch.draw(fadeOverlay, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // The tint is restored so later draws with the shared batch are not dimmed.
        batch.setColor(Color.WHITE);
        batch.end();

        // The alpha drops by delta / 0.35 each frame and is clamped at 0. At 60 fps, each step is
        // about 0.048, so the overlay clears in about 21 frames.
        fadeOverlayAlpha = Math.max(0f, fadeOverlayAlpha - (delta / LOADING_FADE_DURATION));
    }

    private Texture createFadeOverlayTexture() {
        // A single black pixel is stretched over the window when drawn. The pixmap can be disposed
        // once the texture has been created from it.
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.BLACK);
        pixmap.fill();
        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        return texture;
    }

}
