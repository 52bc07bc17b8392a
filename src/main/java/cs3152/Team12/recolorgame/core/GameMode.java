package cs3152.Team12.recolorgame.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Box2D;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ScreenUtils;

import cs3152.Team12.recolorgame.actors.AIController;
import cs3152.Team12.recolorgame.actors.characters.Player;
import cs3152.Team12.recolorgame.actors.characters.PlayerController;
import cs3152.Team12.recolorgame.actors.projectiles.BulletController;
import cs3152.Team12.recolorgame.audio.AudioController;
import cs3152.Team12.recolorgame.audio.BGMType;
import cs3152.Team12.recolorgame.audio.SFXType;
import cs3152.Team12.recolorgame.base.Entity;
import cs3152.Team12.recolorgame.base.PaintColor;
import cs3152.Team12.recolorgame.graphics.ColorblindSettings;
import cs3152.Team12.recolorgame.graphics.PauseCompositor;
import cs3152.Team12.recolorgame.navigation.AbstractMode;
import cs3152.Team12.recolorgame.systems.AbsorbController;
import cs3152.Team12.recolorgame.systems.CameraController;
import cs3152.Team12.recolorgame.systems.CollisionController;
import cs3152.Team12.recolorgame.systems.CursorController;
import cs3152.Team12.recolorgame.systems.InputController;
import cs3152.Team12.recolorgame.systems.LevelSelectController;
import cs3152.Team12.recolorgame.systems.PhysicsController;
import cs3152.Team12.recolorgame.systems.PortalController;
import cs3152.Team12.recolorgame.systems.SettingsEventManager;
import cs3152.Team12.recolorgame.systems.tutorial.TutorialController;
import cs3152.Team12.recolorgame.ui.GameHUD;
import cs3152.Team12.recolorgame.world.Level;
import cs3152.Team12.recolorgame.world.LevelLoader;
import cs3152.Team12.recolorgame.world.WorldRenderer;

import edu.cornell.gdiac.audio.SoundEffectManager;
import edu.cornell.gdiac.physics2.ObstacleSprite;
import edu.cornell.gdiac.util.PooledList;

import java.util.Iterator;

/**
 * Represents the active gameplay loop of the ReColor experience.
 * Coordinates level loading, player control, AI updates, projectile updates,
 * and rendering.
 * Owns runtime gameplay state for queued entities, the active level, and
 * completion or failure flags.
 */
public class GameMode extends AbstractMode {
    /** Exit code for when we quit the game */
    public static final int EXIT_QUIT = 0;
    /** Exit code for advancing to next level */
    public static final int EXIT_NEXT = 1;
    /** Exit code for jumping back to previous level */
    public static final int EXIT_PREV = 2;
    /** Exit code when reloading from an in-level checkpoint. */
    public static final int EXIT_LOAD_CHECKPOINT = 3;
    /** Exit code when opening settings from pause. */
    public static final int EXIT_SETTINGS = 4;
    /** Exit code when returning to level select from pause. */
    public static final int EXIT_LEVEL_SELECT = 5;
    /** Exit code when returning to the main menu from pause. */
    public static final int EXIT_MAIN_MENU = 6;
    /** Exit code when restarting gameplay. */
    public static final int EXIT_RESET = 7;
    /** Exit code count marker. */
    public static final int EXIT_COUNT = 10;

    /** JSON constants for all variables */
    protected JsonValue constants;

    /**
     * Held so each can be unsubscribed. The player one is replaced on every reset, and both are
     * dropped in dispose.
     */
    private SettingsEventManager.Subscription cameraSettingsSubscription, playerSettingsSubscription;

    // ===== Gameplay Flow & Meta =====
    /** HUD renderer and state holder. */
    private final GameHUD gameHUD;

    // ===== Entities =====
    /** Entities to add to level */
    protected PooledList<Entity> addQueue = new PooledList<Entity>();

    // ===== Game Data (Level + Session State) =====
    /** Model data for the currently active level. */
    private Level currentLevel;
    /**
     * Level number selected from the level-select screen.
     */
    private int currentLevelNumber;

    // ===== Controllers & Systems =====
    /** Controller that runs simple enemy AI timing and state sync. */
    private final AIController aiController;
    /**
     * Rebuilt on every reset with the shared input, camera and absorb controllers.
     */
    private PlayerController playerController;
    /** Controller that makes the bullets fly. */
    private BulletController bulletController;
    /** Controller that checks for collisions. */
    private CollisionController collisionController;
    /** Controller that allows for portals to function. */
    private PortalController portalController;
    /**
     * Reference to the game input.
     */
    private final InputController inputController;
    /** Controller that runs Box2D physics integration. */
    private final PhysicsController physicsController;
    /** Controller that tracks the player with the camera. */
    private final CameraController cameraController;

    /** Gameplay-level controller for paint absorption and conversion state. */
    private final AbsorbController absorbController;

    // ===== Rendering & UI =====
    /** Renderer for game sprites, tiles, and paint state. */
    private WorldRenderer worldRenderer;

    /**
     * Level-select controller used to retrieve level data.
     */
    private LevelSelectController levelSelectController;

    /** Cursor state tracker for gameplay cursor rendering. */
    private final CursorController cursorController;

    /** Cached pause button rectangle in screen space. */
    private Rectangle pauseButtonBounds;

    /** Full-screen pause pass applied over the live gameplay frame. */
    private final PauseCompositor pauseCompositor;

    // ===== Session State =====
    /** Whether or not this is an active controller */
    protected boolean active;
    /** Whether we have completed this level */
    protected boolean complete;
    /** Whether we have failed at this world (and need a reset) */
    protected boolean failed;
    /** Whether or not debug mode is active */
    protected boolean debug;
    /** Whether or not trajectory mode is active */
    protected boolean trajectory;
    /** Whether the gameplay loop is currently paused by the pause menu. */
    protected boolean paused;
    /** Countdown active for winning or losing */
    protected int countdown;

    // ===== Constants =====
    /** World-units-per-tile conversion factor (derived from level bounds and board size). */
    public static float TILE_SIZE = 1.0f;
    /**
     * Fallback reference world height.
     */
    private static final float DEFAULT_REFERENCE_WORLD_HEIGHT = 18.0f;

    /** Default visible world width before responsive scaling. */
    private static final float DEFAULT_VIEW_BOUNDS_WIDTH = 40.0f;
    /** Default visible world height before responsive scaling. */
    private static final float DEFAULT_VIEW_BOUNDS_HEIGHT = 27.0f;

    // ===== Derived dimensional state =====
    /** Grid board width (tile count). */
    int boardWidth ;
    /** Grid board height (tile count). */
    int boardHeight;
    /** Current viewport width reference used for scaling. */
    protected float width;
    /** Current viewport height reference used for scaling. */
    protected float height;
    /** World bounds loaded from level data. */
    protected Rectangle bounds;
    /** Reusable input bounds rectangle synchronized with visible world bounds. */
    private final Rectangle inputBounds;
    /** Scale factors from world units to rendered pixels. */
    protected Vector2 scale;
    /** Nominal visible world width used to calculate viewport scale. */
    private float viewBoundsWidth = DEFAULT_VIEW_BOUNDS_WIDTH;
    /** Nominal visible world height used to calculate viewport scale. */
    private float viewBoundsHeight = DEFAULT_VIEW_BOUNDS_HEIGHT;
    /** Currently displayed world width after viewport uniform scaling. */
    private float effectiveViewBoundsWidth = DEFAULT_VIEW_BOUNDS_WIDTH;
    /** Currently displayed world height after viewport uniform scaling. */
    private float effectiveViewBoundsHeight = DEFAULT_VIEW_BOUNDS_HEIGHT;
    /** Prevents polling gameplay input in the same frame the pause menu opens or resumes. */
    private boolean pauseStateChangedThisFrame;
    /** Suppresses gameplay after resuming until the mouse button is released. */
    private boolean suppressGameplayUntilMouseRelease;
    /** Stores whether the player selected a temporary zoomed-out camera overview. */
    private boolean zoomedOutView;

    /** Current player-selected paint color for HUD and contextual color logic. */
    private PaintColor currentPaintColor;

    /** Tutorial state controller owned per gameplay screen session. */
    private TutorialController tutorialController;

    /** Monotonic UI timer for hover animations and item effects. */
    private float uiTimeSeconds;

    /**
     * Adds entities queued during this frame to the level, then steps physics. Runs after update
     * so new entities join the same physics step.
     */
    public void postUpdate(float dt) {
        // Add any objects created by actions
        Iterator<PooledList<Entity>.Entry> iterator = addQueue.entryIterator();
        while (iterator.hasNext()) {
            PooledList<Entity>.Entry entry = iterator.next();
            currentLevel.addSprite(entry.getValue());
            // Each entry is removed as it is added, so an entity is added once and the queue is
            // empty afterwards.
            entry.remove();
        }

        // Step physics at the end of the frame.
        physicsController.updatePhysics(dt, currentLevel);
    }

    /**
     * Performs pre-update checks for debug toggles, screen exits, and countdowns.
     * <p>
     * Returns true to continue the game flow, and false when exiting the screen.
     *
     * @return True if we continue past this method, and false if we exit.
     */
    public boolean preUpdate() {
        // Without a listener, no keys, countdown or fall check are processed, and gameplay simply
        // continues.
        if (listener == null) {
            return true;
        }

        // Toggle debug
        if (inputController.didDebug()) {
            debug = !debug;
        }

        // Toggle trajectory
        if (inputController.didTrajectory()) {
            trajectory = !trajectory;
        }

        if (inputController.didToggleZoomOut()) {
            zoomedOutView = !zoomedOutView;
        }

        // Handle resets
        if (inputController.didReset()) {
            listener.exitScreen(this, EXIT_RESET);
            return false;
        }
        // Now it is time to maybe switch screens.
        if (inputController.didExit()) {
            pause();
            listener.exitScreen(this, EXIT_QUIT);
            return false;
        } else if (inputController.didAdvance()) {
            pause();
            listener.exitScreen(this, EXIT_NEXT);
            return false;
        } else if (inputController.didRetreat()) {
            pause();
            listener.exitScreen(this, EXIT_PREV);
            return false;
        } else if (countdown > 0) {
            countdown--;
        } else if (countdown == 0) {
            // A failed run reloads the level in place through reset(), while a completed one
            // leaves the screen with EXIT_NEXT. Failure is tested first, so if both flags are set
            // the level resets.
            if (failed) {
                reset();
            } else if (complete) {
                pause();
                listener.exitScreen(this, EXIT_NEXT);
                return false;
            }
        }

        // Drain the player's health if they fall below the world.
        if (!isFailure() && currentLevel.getPlayer().getObstacle().getY() < -1) {
            Player player = currentLevel.getPlayer();
            if (!player.isDead()) {
                player.setRedHealth(0);
                player.setGreenHealth(0);
                player.setBlueHealth(0);
            }
        }

        return true;
    }

    /**
     * Updates gameplay systems for one frame.
     *
     * @param dt Frame delta time in seconds.
     */
    public void update(float dt) {
        Player player = currentLevel.getPlayer();
        // Death spans several frames. The animation starts first, update returns early every frame
        // until it finishes, and only then is the defeat raised. AI, bullets and camera are not
        // updated while it plays, but postUpdate still steps physics.
        if (player != null && player.isDead() && !player.isPlayingDeathAnimation()) {
            player.startDeathAnimation();
        }
        if (player != null && player.isPlayingDeathAnimation() && !player.isDeathAnimationFinished()) {
            return;
        }

        if (player != null && player.isDead()) {
            currentLevel.requestPlayerDefeat();
        }

        // The defeat request is consumed once. A checkpoint respawn clears both run flags and sets
        // countdown to -1 so no pending outcome fires. Without a checkpoint the run fails and the
        // 10-frame reset countdown starts.
        if (currentLevel.consumePlayerDefeatRequest()) {
            boolean restored = currentLevel.respawnFromActiveCheckpoint();
            if (!restored && !isFailure()) {
                setFailure(true);
                return;
            }
            if (restored) {
                setFailure(false);
                setComplete(false);
                countdown = -1;
                Player restoredPlayer = currentLevel.getPlayer();
                if (restoredPlayer != null && restoredPlayer.getObstacle() != null) {
                    cameraController.setPosition(restoredPlayer.getObstacle().getPosition());
                }
            }
        }

        // Update AI
        aiController.updateAI(dt, currentLevel);
        // Check Portal status
        portalController.update();
        // Process player movement (absorb, swap, jump, walk)
        playerController.update(currentLevel, scale);
        // Runs after AI, portals and player movement, before any bullets are fired this frame.
        collisionController.update(dt);

        // Update bullet trajectory every frame for preview (shooting state controlled
        // by playerController)

        if (player != null) {
            //Update bullet trajectory 
            Vector2 target = cameraController.unproject(inputController.getX(), inputController.getY(), scale);

            // Preview is allowed while total health is above 0, but a bullet fires only above 1,
            // since each shot costs one health. With 2 total health one shot fires and leaves 1.
            // At 1 the trajectory still shows but nothing fires, so shooting alone never empties
            // the player.
            boolean hasShot = player.isShooting() && player.getTotalHealth() > 0;
            bulletController.setPlayerBulletTrajectory(
                    player.getObstacle().getPosition(),
                    target,
                    player.isFacingRight(),
                    player.getColor(),
                    cameraController.getCamera().position,
                    trajectory,
                    hasShot);

            // Fire bullet if shooting and player has more than 1
            // total health
            if (hasShot && player.getTotalHealth() > 1) {
                bulletController.firePlayerBullet(
                        player.getObstacle().getPosition(),
                        target,
                        player.isFacingRight(),
                        player.getColor(),
                        currentLevel.getWorld());
                player.takeDamage(1);
            }
        }
        
        // If player is dashing in midair and can dash paint,
        // it fires paint straight down once per tile
        if (player != null && player.isDashing() && !player.isGrounded() && player.canDashPaint) {
            // Grid cells come from scaling world position by tiles per world unit, truncated by
            // the cast. With bounds 40 wide and boardWidth 20, x = 13.5 lands in column 6.
            int gridX = (int) (player.getObstacle().getX() * boardWidth / bounds.width);
            int gridY = (int) (player.getObstacle().getY() * boardHeight / bounds.height);
            // Column-major index, unique per tile while 0 <= gridY < boardHeight. With boardHeight
            // 10, column 6 row 3 gives 63. A tile already in dashedTiles gets no second drop, and
            // the set's size is capped by getMaxDashPaint().
            int tileIdx = gridX * boardHeight + gridY;
            
            // Aim point ten units straight below the player, so the drop travels downward
            // regardless of the mouse.
            Vector2 target = new Vector2(player.getObstacle().getX(), player.getObstacle().getY() - 10f); // just a dummy to aim down
            
            if (!player.dashedTiles.contains(tileIdx) && player.dashedTiles.size() < player.getMaxDashPaint()) {
                // Preview off and shooting on, replacing the mouse-aimed values passed earlier in
                // this frame before the drop is fired.
                bulletController.setPlayerBulletTrajectory(
                        player.getObstacle().getPosition(),
                        target,
                        player.isFacingRight(),
                        player.getColor(),
                        cameraController.getCamera().position,
                        false,
                        true);
                // Dash paint costs no health, unlike the aimed shot above.
                bulletController.firePlayerBullet(
                        player.getObstacle().getPosition(),
                        target,
                        player.isFacingRight(),
                        player.getColor(),
                        currentLevel.getWorld());
                player.dashedTiles.add(tileIdx);
            }
        }
        
        // Update player's color
        currentPaintColor = currentLevel.getPlayer().getColor();

        // Process sprinklers and enemy shooters before updating bullets
        bulletController.processSprinklers(currentLevel, dt, currentLevel.getWorld());
        bulletController.processEnemyShooters(currentLevel, dt, currentLevel.getWorld());

        // Update bullets
        bulletController.update(currentLevel.getWorld(), dt, bounds);

        if (!currentLevel.checkThreshold()) {
            currentLevel.timeAtDoor = Math.max(0, currentLevel.timeAtDoor - dt);
        }
        // timeAtDoor holds the seconds spent at the door and is zeroed whenever the player is away
        // from it.
        if (currentLevel.isPlayerAtDoor) {
            currentLevel.timeAtDoor += dt;
        } else {
            currentLevel.timeAtDoor = 0;
        }
        // setComplete arms the countdown only on the first true, so calling it every frame at the
        // door does not keep delaying the exit.
        if (currentLevel.isLevelComplete()) {
            setComplete(true);
        }

        // Keep camera anchored to the player or requested pan focus.
        Vector2 playerPos = currentLevel.getPlayer().getObstacle().getPosition();
        // The camera uses the player position after this frame's input, before postUpdate steps
        // physics.
        cameraController.update(
                playerPos,
                boardWidth,
                boardHeight,
                getViewportWorldWidth(),
                getViewportWorldHeight(),
                dt,
                zoomedOutView,
                inputController.getCameraPanHorizontal(),
                inputController.getCameraPanVertical());
    }

    public void draw() {
        // Clear the screen

        ScreenUtils.clear(Color.WHITE);

        // The pause pass composites the live frame only when colorblind mode is off. If isReady()
        // is false, the world is drawn without the pause pass.
        if (paused && !ColorblindSettings.isEnabled()) {
            pauseCompositor.beginCapture();
            if (pauseCompositor.isReady()) {
                worldRenderer.render(currentLevel, bulletController, scale, debug);
                pauseCompositor.endCaptureAndRender();
            } else {
                worldRenderer.render(currentLevel, bulletController, scale, debug);
            }
        } else {
            worldRenderer.render(currentLevel, bulletController, scale, debug);
        }

        // Update the gameplay cursor for the current pause state.
        updateGameplayCursorState();

        // HUD rendering is owned by GameHUD.
        batch.begin();
        // The HUD uses a pixel-space projection with its origin at the bottom left, independent of
        // the camera. pauseButtonBounds is in these coordinates.
        Matrix4 uiProjection = new Matrix4();
        uiProjection.setToOrtho2D(0, 0, width, height);
        batch.setProjectionMatrix(uiProjection);
        gameHUD.draw(batch, currentLevel, currentPaintColor, width, height, uiTimeSeconds, failed, paused,
                pauseButtonBounds, inputController);
        batch.end();
    }

    /**
     * Updates cursor state based on gameplay context.
     */
    private void updateGameplayCursorState() {
        if (currentLevel == null || currentLevel.getPlayer() == null) {
        return;
    }

        Vector2 mouseWorld = cameraController.unproject(
            inputController.getMouseX(),
            inputController.getMouseYTop(),
            scale);
        Vector2 playerPos = currentLevel.getPlayer().getObstacle().getPosition();

        cursorController.update(currentLevel, mouseWorld, playerPos, paused);
    }

    /**
     * Creates a new game world with the default values.
     * Shared services from AbstractMode are initialized in the base class.
     * Level and input dependencies are initialized here via reset flow.
     * The level data is loaded from the LevelSelectController.
     * The level-select controller must be supplied before reset() is called.
     */
    public GameMode(
            LevelSelectController levelSelectController,
            InputController inputController) {
        constants = directory.getEntry("constants", JsonValue.class);
        // constants is reassigned to what SettingsEventManager.initialize returns, and the
        // controllers below read that value.
        constants = SettingsEventManager.initialize(constants);

        scale = new Vector2();
        inputBounds = new Rectangle(0f, 0f, DEFAULT_VIEW_BOUNDS_WIDTH, DEFAULT_VIEW_BOUNDS_HEIGHT);
        aiController = new AIController();
        this.inputController = inputController;
        physicsController = new PhysicsController();
        cameraController = new CameraController();
        absorbController = new AbsorbController(constants);
        this.levelSelectController = levelSelectController;
        cursorController = new CursorController(directory, absorbController);
        gameHUD = new GameHUD(directory);
        pauseCompositor = new PauseCompositor();
        // The HUD must exist before its pause bounds can be cached.
        pauseButtonBounds = gameHUD.getPauseButtonBounds();
        // The camera subscription lasts for the screen's lifetime and is removed in dispose.
        cameraSettingsSubscription = SettingsEventManager.subscribeToSection(
            "camera",
            cameraController::applyCameraSettings,
            true);
    }

    /**
     * Sets whether the level is completed.
     *
     * If true, the level will advance after a countdown
     *
     * @param value Whether the level is completed.
     */
    public void setComplete(boolean value) {
        if (value && !complete) {
            countdown = 10;
        }
        complete = value;
    }

    /**
     * Returns true if the level is failed.
     *
     * If true, the level will reset after a countdown
     *
     * @return true if the level is failed.
     */
    public boolean isFailure() {
        return failed;
    }

    /**
     * Sets whether the level is failed.
     *
     * If true, the level will reset after a countdown
     *
     * @param value Whether the level is failed.
     */
    public void setFailure(boolean value) {
        if (value && !failed) {
            countdown = 10;
        }
        failed = value;
    }

    @Override
    public void dispose() {
        // With no level loaded, only screen-level resources exist, so only those are released.
        if (currentLevel == null) {
            if (gameHUD != null) {
                gameHUD.dispose();
            }
            if (tutorialController != null) {
                tutorialController.dispose();
                tutorialController = null;
            }
            if (cameraSettingsSubscription != null) {
                cameraSettingsSubscription.unsubscribe();
                cameraSettingsSubscription = null;
            }
            if (playerSettingsSubscription != null) {
                playerSettingsSubscription.unsubscribe();
                playerSettingsSubscription = null;
            }
            pauseCompositor.dispose();
            if (worldRenderer != null) {
                worldRenderer.dispose();
                worldRenderer = null;
            }
            cursorController.dispose();
            return;
        }

        // Bodies are deactivated before their world is disposed. Sprites and queued entities are
        // then cleared so nothing still refers to the freed world.
        if (currentLevel.getWorld() != null) {
            for (ObstacleSprite sprite : currentLevel.getSprites()) {
                sprite.getObstacle().deactivatePhysics(currentLevel.getWorld());
            }
        }
        currentLevel.getSprites().clear();

        addQueue.clear();
        currentLevel.getWorld().dispose();
        if (gameHUD != null) {
            gameHUD.dispose();
        }
        if (tutorialController != null) {
            tutorialController.dispose();
            tutorialController = null;
        }
        if (cameraSettingsSubscription != null) {
            cameraSettingsSubscription.unsubscribe();
            cameraSettingsSubscription = null;
        }
        if (playerSettingsSubscription != null) {
            playerSettingsSubscription.unsubscribe();
            playerSettingsSubscription = null;
        }
        pauseCompositor.dispose();
        if (worldRenderer != null) {
            worldRenderer.dispose();
            worldRenderer = null;
        }
        cursorController.dispose();
    }

    @Override
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        cameraController.resize(width, height);
        updateScaleFromViewBounds(width, height);
        inputBounds.set(0f, 0f, effectiveViewBoundsWidth, effectiveViewBoundsHeight);
        gameHUD.resize(width, height);
        pauseCompositor.resize(Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
        updatePauseUiBounds();
    }

    /**
     * Renders one frame of gameplay, pause-menu UI, and transition handling.
     *
     * @param delta Time elapsed since the last frame in seconds.
     */
    @Override
    public void render(float delta) {
        if (active) {
            uiTimeSeconds += delta;
            // Input is synced first so pause, tutorial and gameplay all read this frame's state.
            inputController.sync(inputBounds, scale);
            // Cleared every frame. togglePaused sets it so gameplay does not act on the same click
            // or key that opened or closed the menu.
            pauseStateChangedThisFrame = false;
            handlePauseKeyInput();
            handleTutorialInput();
            handlePauseInput();
            // Runs after the pause handlers so a click-resume sets the flag first. It then clears
            // only once the button is released.
            updateResumeClickSuppression();

            if (paused) {
                // The pause menu may request an exit. Returning skips preUpdate and draw for this
                // frame because the screen is leaving.
                Integer pauseExitCode = gameHUD.updatePauseMenuState(inputController);
                if (pauseExitCode != null && listener != null) {
                    listener.exitScreen(this, pauseExitCode);
                    return;
                }
            }

            // preUpdate runs even while paused or after the run has ended. The reset and exit keys
            // stay live and the win/fail countdown keeps ticking; only update and postUpdate are
            // gated below.
            boolean continueGameFlow = preUpdate();
            // Gameplay is skipped while paused, on the frame pause toggles, while a resume click
            // is still held, when preUpdate left the screen, and once the run is over.
            if (!paused && !pauseStateChangedThisFrame && !suppressGameplayUntilMouseRelease && continueGameFlow
                    && !isRunOver()) {
                update(delta);
                // If update has just completed or failed the run, queued entities are not added
                // and physics is not stepped this frame.
                if (!isRunOver()) {
                    postUpdate(delta);
                }
            }

            if (tutorialController != null) {
                tutorialController.update(currentLevel);
            }

            // Advance the goal door's open/close animation only when not paused.
            if (!paused && currentLevel != null && currentLevel.getGoalDoor() != null) {
                currentLevel.getGoalDoor().update(delta);
            }

            draw();
        }
    }

    /**
     * Returns whether the current run has already ended and gameplay simulation must stop.
     *
     * @return True if the level is complete or failed.
     */
    private boolean isRunOver() {
        return complete || failed;
    }

    private void handleTutorialInput() {
        if (tutorialController == null) {
            return;
        }

        if (inputController.didInteract()) {
            tutorialController.handleInteract(currentLevel);
        }
    }

    @Override
    public void resume() {
        // Nothing to do
    }

    @Override
    public void show() {
        active = true;
        cursorController.setGameplayCursor();
        // If the mouse is already down when the screen appears, gameplay waits for release so that
        // press does not fire.
        if (inputController.isLeftClickHeld()) {
            suppressGameplayUntilMouseRelease = true;
        }
    }

    @Override
    public void hide() {
        active = false;
    }

    /**
     * Initializes all data needed to run the game.
     */
    public void reset() {
        // Box2D natives are initialized before this reset builds its level.
        Box2D.init();
        paused = false;
        pauseStateChangedThisFrame = false;
        suppressGameplayUntilMouseRelease = false;
        zoomedOutView = false;
        trajectory = false;
        uiTimeSeconds = 0f;
        
        JsonValue currentLevelData = levelSelectController.getCurrentLevelData();
        currentLevelNumber = levelSelectController.getCurrentLevelNumber();
        // The level being replaced releases its physics world first.
        if (currentLevel != null && currentLevel.getWorld() != null) {
            currentLevel.getWorld().dispose();
        }
        currentLevel = new Level(currentLevelData);

        // Fall back to the window size when no resize has happened yet.
        float screenW = width > 0f ? width : Gdx.graphics.getWidth();
        float screenH = height > 0f ? height : Gdx.graphics.getHeight();
        width = screenW;
        height = screenH;

        bounds = currentLevel.getBounds();

        configureViewBoundsFromConstants();
        updateScaleFromViewBounds(screenW, screenH);
        // Input bounds follow the effective visible area, not the nominal budget, so mouse mapping
        // spans the whole screen.
        inputBounds.set(0f, 0f, effectiveViewBoundsWidth, effectiveViewBoundsHeight);

        float units = 1f;

        // Initializing Controllers
        if (constants != null) {
            JsonValue bulletSettings = constants.get("bullet");
            // With null constants the bullet controller is not rebuilt and keeps its earlier
            // instance. A missing "bullet" section is replaced by an empty object.
            bulletController = new BulletController(units, bulletSettings != null ? bulletSettings : new JsonValue(JsonValue.ValueType.object));
        }

        // portal controller is linked to the level and the camera
        portalController = new PortalController(currentLevel, cameraController);
        // Needs the bullet and portal controllers, so it must follow them. populateLevel in turn
        // needs this collision controller.
        collisionController = new CollisionController(currentLevel, bulletController, portalController);
        playerController = new PlayerController(inputController, cameraController, absorbController);
        

        LevelLoader.populateLevel(currentLevel, currentLevelData, collisionController, units);

        // Wire up portals
        portalController.syncDestinations();
        // The renderer and tutorial controller persist across resets; only their per-level
        // settings are reapplied.
        if (worldRenderer == null) {
            worldRenderer = new WorldRenderer(batch, cameraController);
        }
        worldRenderer.setUnits(units);
        if (tutorialController == null) {
            tutorialController = new TutorialController(directory);
        }
        worldRenderer.setTutorialController(tutorialController);
        tutorialController.resetForLevel();
        
        boardHeight = currentLevel.getBoardHeight();
        boardWidth = currentLevel.getBoardWidth();

        // Calculate tile size from the level bounds and board dimensions
        float tileSizeX = bounds.width / boardWidth;
        float tileSizeY = bounds.height / boardHeight;
        // TILE_SIZE is static, so every reader sees the most recently loaded level's value. The
        // smaller axis wins: bounds 40x20 with a 20x10 board gives 2.
        TILE_SIZE = Math.min(tileSizeX, tileSizeY);
        worldRenderer.setTileSize(TILE_SIZE);
        worldRenderer.setBoardDimensions(boardWidth, boardHeight);

        // These arm the countdown only when changing to true, so countdown keeps its previous
        // value here.
        setComplete(false);
        setFailure(false);

        // Centering the camera on the player
        Vector2 startPos = currentLevel.getPlayer().getObstacle().getPosition();
        cameraController.setPosition(startPos);
        bindPlayerSettings(currentLevel.getPlayer());
        updatePauseUiBounds();

        // start audio
        AudioController.getInstance().playSFX(SFXType.GAME_RESTART);
        AudioController.getInstance().playMusic(BGMType.IN_GAME, true);
    }

    private void bindPlayerSettings(Player player) {
        // Unsubscribe first so a Player from a previous reset stops receiving "player" settings.
        if (playerSettingsSubscription != null) {
            playerSettingsSubscription.unsubscribe();
            playerSettingsSubscription = null;
        }
        if (player != null) {
            playerSettingsSubscription = SettingsEventManager.subscribeToSection(
                    "player",
                    player::applyPlayerSettings,
                    true);
        }
    }

    /**
     * Called when the Screen is paused.
     *
     * We need this method to stop all sounds when we pause.
     */
    @Override
    public void pause() {
        // Stop all possible loop or long sounds
        SoundEffectManager sounds = SoundEffectManager.getInstance();
        // Only these three named effects are stopped here; music keeps playing.
        sounds.stop("plop");
        sounds.stop("fire");
        sounds.stop("jump");
    }

    /**
     * Returns the currently loaded level model.
     *
     * @return The current level.
     */
    public Level getCurrentLevel() {
        return currentLevel;
    }

    /**
     * Loads a checkpoint by id from the currently loaded level.
     *
     * <p>Returns false before the controller owns an active level.
     *
     * @param checkpointId The checkpoint id authored in the level data.
     * @return True if the checkpoint was applied successfully.
     */
    public boolean loadCheckpointById(String checkpointId) {
        if (currentLevel == null) {
            return false;
        }

        boolean restored = currentLevel.loadCheckpointById(checkpointId);
        if (restored) {
            paused = false;
            // A held button is ignored until released, as after a click-resume. countdown -1
            // cancels any pending reset or advance.
            suppressGameplayUntilMouseRelease = true;
            setComplete(false);
            setFailure(false);
            countdown = -1;

            Player player = currentLevel.getPlayer();
            if (player != null && player.getObstacle() != null) {
                cameraController.setPosition(player.getObstacle().getPosition());
            }
        }
        return restored;
    }

    /**
     * Returns the level number currently loaded by the gameplay controller.
     *
     * @return The current level number.
     */
    public int getCurrentLevelNumber() {
        return currentLevelNumber;
    }

    /**
     * Consumes left-click input for the pause button.
     */
    private void handlePauseInput() {
        if (!inputController.didLeftClick()) {
            return;
        }

        float clickX = inputController.getMouseX();
        // Bottom-origin Y matches the HUD projection that pauseButtonBounds is expressed in.
        float clickY = inputController.getMouseYBottom(height);

        // The pause button toggles the paused state.
        if (pauseButtonBounds != null && pauseButtonBounds.contains(clickX, clickY)) {
            togglePaused(true);
        }
    }

    private void handlePauseKeyInput() {
        if (inputController.didPause()) {
            togglePaused(false);
        }
    }

    /**
     * Only a click-resume arms suppression; resuming from the key leaves gameplay input usable at
     * once.
     */
    private void togglePaused(boolean triggeredByMouseClick) {
        paused = !paused;
        pauseStateChangedThisFrame = true;

        if (paused) {
            // Opening pause stops the listed sounds and drops any pending click suppression.
            pause();
            suppressGameplayUntilMouseRelease = false;
        } else if (triggeredByMouseClick) {
            // Only resuming via click should swallow the held click.
            // Key-based resume is instantly usable for shooting.
            suppressGameplayUntilMouseRelease = true;
        }
    }

    private void updateResumeClickSuppression() {
        if (suppressGameplayUntilMouseRelease && !inputController.isLeftClickHeld()) {
            suppressGameplayUntilMouseRelease = false;
        }
    }

    private void updatePauseUiBounds() {
        // Until a real size is known, the bounds cached at construction are kept.
        if (width <= 0f || height <= 0f) {
            return;
        }

        pauseButtonBounds = gameHUD.getPauseButtonBounds();
    }

    private float getViewportWorldWidth() {
        float currentScreenW = width > 0f ? width : Gdx.graphics.getWidth();
        // Before any scale is set, this returns the pixel size itself.
        return scale.x > 0f ? currentScreenW / scale.x : currentScreenW;
    }

    private float getViewportWorldHeight() {
        float currentScreenH = height > 0f ? height : Gdx.graphics.getHeight();
        return scale.y > 0f ? currentScreenH / scale.y : currentScreenH;
    }

    /**
     * Applies settings-defined visible world budgets for the game screen.
     */
    private void configureViewBoundsFromConstants() {
        if (constants != null && constants.has("camera")) {
            JsonValue camera = constants.get("camera");
            viewBoundsWidth = camera.getFloat("view_bounds_width", DEFAULT_VIEW_BOUNDS_WIDTH);
            viewBoundsHeight = camera.getFloat("view_bounds_height", DEFAULT_VIEW_BOUNDS_HEIGHT);
            // Non-positive budgets fall back to the defaults because they divide the screen size
            // in updateScaleFromViewBounds.
            if (viewBoundsWidth <= 0f) viewBoundsWidth = DEFAULT_VIEW_BOUNDS_WIDTH;
            if (viewBoundsHeight <= 0f) viewBoundsHeight = DEFAULT_VIEW_BOUNDS_HEIGHT;
        } else {
            viewBoundsWidth = DEFAULT_VIEW_BOUNDS_WIDTH;
            viewBoundsHeight = DEFAULT_VIEW_BOUNDS_HEIGHT;
        }
    }

    /**
     * Converts nominal view bounds in world units into uniform pixels for the live viewport.
     */
    private void updateScaleFromViewBounds(float screenW, float screenH) {
        // A zero-size window leaves the previous scale and effective bounds untouched instead of
        // producing a zero scale.
        if (screenW <= 0f || screenH <= 0f) {
            return;
        }

        // A uniform scale keeps tiles square, and the roomier axis shows extra world. For example,
        // 1920x1080 with a 40x27 budget gives scaleX 48 and scaleY 40, so the scale is 40 and 48 x
        // 27 world units are visible.
        float scaleX = screenW / viewBoundsWidth;
        float scaleY = screenH / viewBoundsHeight;
        float uniformScale = Math.min(scaleX, scaleY);

        scale.x = uniformScale;
        scale.y = uniformScale;
        effectiveViewBoundsWidth = screenW / uniformScale;
        effectiveViewBoundsHeight = screenH / uniformScale;
    }

    /**
     * Updates the controller reference used for level select integration.
     *
     * @param controller Level-select controller that supplies current level data.
     */
    public void setLevelSelectController(LevelSelectController controller) {
        this.levelSelectController = controller;
    }

    /**
     * Returns the linked level select controller.
     *
     * @return Current level-select controller instance.
     */
    public LevelSelectController getLevelSelectController() {
        return levelSelectController;
    }

}
