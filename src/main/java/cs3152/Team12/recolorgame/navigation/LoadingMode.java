package cs3152.Team12.recolorgame.navigation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ScreenUtils;

import edu.cornell.gdiac.assets.AssetDirectory;
import edu.cornell.gdiac.graphics.SpriteBatch;

/**
 * Shows a progress bar while a LoadOperation runs, then fades to black before calling the finish
 * callback.
 */
public class LoadingMode extends AbstractMode {
    /** Asset file containing only the assets required for this mode. */
    private static final String BOOT_ASSET_FILE = "screens/loading/boot.json";
    /** Default time budget in milliseconds for each asset loading step. */
    private static final int DEFAULT_BUDGET = 15;
    /** Minimum time in seconds the loading screen stays up before fading out. */
    private static final float MIN_ACTIVE_DURATION = 0.35F;
    /** Duration in seconds of the fade-out to black. */
    private static final float TRANSITION_FADE_DURATION = 0.35F;

    /** Asset directory containing only the assets required by the loading screen. */
    private final AssetDirectory internal;
    /** Camera for the mode. */
    private final OrthographicCamera camera;
    /** Layout constants for the loading screen. */
    private final JsonValue constants;

    /**
     * update() is called once per rendered frame after the first paint and returns true when done.
     * getProgress() is clamped to 0..1 by the caller.
     */
    public interface LoadOperation {
        boolean update(float delta);
        float getProgress();
    }

    private LoadOperation operation;
    private Runnable onFinished;
    private boolean operationComplete;
    private boolean awaitingFirstPaint;
    /** Whether the screen is fading out after the operation finished. */
    private boolean fadingOut;

    private float activeTime;
    /** Alpha of the black overlay drawn during the fade-out. */
    private float fadeOverlayAlpha;
    private float progress;

    /** Scaling factor for when the player changes the resolution. */
    private float scale;
    /** Width of the screen in pixels. */
    private int width;
    /** Height of the screen in pixels. */
    private int height;
    /** Time budget in milliseconds for each asset loading step. */
    private int budget = DEFAULT_BUDGET;

    /** Background fill color used before textures are ready. */
    private static final float[] BACKGROUND_COLOR = { 0.702f, 0.1255f, 0.145f, 1 };

    public LoadingMode() {
        // Boot assets load synchronously so the loading screen can draw on its very first frame.
        internal = new AssetDirectory(BOOT_ASSET_FILE);
        internal.loadAssets();
        internal.finishLoading();

        // Load the JsonValue for constants.json (from internal boot assets)
        constants = internal.getEntry("constants", JsonValue.class);

        camera = new OrthographicCamera();

        // Compute the dimensions from the canvas
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    /**
     * Returns the time budget in milliseconds for each asset loading step.
     *
     * @return the loading budget
     */
    public int getBudget() {
        return budget;
    }

    /**
     * Sets the time budget in milliseconds for each asset loading step.
     *
     * @param millis the loading budget
     */
    public void setBudget(int millis) {
        budget = millis;
    }

    /**
     * Begins loading the given asset directory in stages.
     *
     * @param directory the directory to load
     * @param onFinished callback to run when loading completes
     */
    public void beginAssetLoading(AssetDirectory directory, Runnable onFinished) {
        // Only queues the assets; the operation below loads them in per-frame slices of at most
        // budget milliseconds.
        directory.loadAssets();
        begin(new LoadOperation() {
            @Override
            public boolean update(float delta) {
                // Reads budget each frame, so setBudget() takes effect mid-load.
                return directory.update(budget);
            }

            @Override
            public float getProgress() {
                return directory.getProgress();
            }
        }, onFinished);
    }

    /**
     * Loads assets for {@code directory}, then runs {@code initializeTask} once before loading finishes.
     *
     * @param directory the game assets to load
     * @param initializeTask setup work to run after assets are ready
     * @param onFinished callback to run when the full startup sequence completes
     */
    public void beginStartupSequence(AssetDirectory directory,
                                     Runnable initializeTask,
                                     Runnable onFinished) {
        directory.loadAssets();
        begin(new LoadOperation() {
            private boolean assetsLoaded;
            private boolean initComplete;

            @Override
            public boolean update(float delta) {
                if (!assetsLoaded) {
                    if (directory.update(budget)) {
                        assetsLoaded = true;
                    }
                    // Returns false even on the frame loading finishes, so initializeTask runs on
                    // a later frame after another paint.
                    return false;
                }

                if (!initComplete) {
                    // Runs exactly once; the flag keeps later frames from repeating it.
                    initializeTask.run();
                    initComplete = true;
                }
                return initComplete;
            }

            @Override
            public float getProgress() {
                if (!assetsLoaded) {
                    // Assets fill 0–85% of the bar, setup pending shows 95%, and done shows 100%.
                    // For example, directory progress 0.5 shows as 0.425.
                    return directory.getProgress() * 0.85f;
                }
                return initComplete ? 1f : 0.95f;
            }
        }, onFinished);
    }

    /**
     * Runs {@code task} once as a loading-screen operation before {@code onFinished}.
     *
     * @param task work to run
     * @param onFinished callback to run when the task completes
     */
    public void beginTaskLoading(Runnable task, Runnable onFinished) {
        begin(new LoadOperation() {
            private boolean executed;

            @Override
            public boolean update(float delta) {
                if (!executed) {
                    // Runs synchronously on the first update, so that frame lasts as long as the
                    // task.
                    task.run();
                    executed = true;
                }
                return executed;
            }

            @Override
            public float getProgress() {
                return executed ? 1f : 0f;
            }
        }, onFinished);
    }

    /** Starts a loading operation and activates the mode. */
    private void begin(LoadOperation operation, Runnable onFinished) {
        this.operation = operation;
        this.onFinished = onFinished;
        operationComplete = false;
        // Forces one frame to be drawn before any work runs, so the screen is visible during a
        // blocking first step.
        awaitingFirstPaint = true;
        fadingOut = false;
        activeTime = 0f;
        fadeOverlayAlpha = 0f;
        progress = 0f;
        active = true;
    }

    @Override
    /** Shows the loading screen if an operation has been started. */
    public void show() {
        // Without a pending operation, showing does not reactivate the screen.
        if (operation != null) {
            active = true;
        }
    }

    @Override
    /**
     * Paints the first loading frame, then advances the load operation and fades out once it is done.
     *
     * @param delta frame time since the last update
     */
    public void render(float delta) {
        if (!active) {
            return;
        }

        // The first frame only draws; no time is counted and no work is done.
        if (awaitingFirstPaint) {
            draw();
            awaitingFirstPaint = false;
            return;
        }

        update(delta);
        draw();

        // Keep the bar up for a minimum duration before starting the fade-out
        if (!fadingOut && operationComplete && progress >= 1f && activeTime >= MIN_ACTIVE_DURATION) {
            fadingOut = true;
        }

        // The fade takes TRANSITION_FADE_DURATION. At 60 fps each frame adds about 0.048 alpha, so
        // it lasts roughly 21 frames.
        if (fadingOut && fadeOverlayAlpha >= 0.999f) {
            active = false;
            // State is cleared before the callback runs, so the callback may call begin() for a
            // new operation without it being wiped.
            LoadOperation finishedOperation = operation;
            Runnable callback = onFinished;
            operation = null;
            onFinished = null;
            fadingOut = false;
            if (finishedOperation != null && callback != null) {
                callback.run();
            }
        }
    }

    /** Advances the current operation, or the fade-out overlay once the operation is complete. */
    private void update(float delta) {
        // Counts time during the fade as well.
        activeTime += delta;
        if (operation == null || operationComplete) {
            // After completion the bar is pinned full, and only the fade overlay advances.
            progress = operationComplete ? 1f : 0f;
            if (fadingOut) {
                fadeOverlayAlpha = Math.min(1f, fadeOverlayAlpha + delta / TRANSITION_FADE_DURATION);
            }
            return;
        }

        operationComplete = operation.update(delta);
        float targetProgress = operationComplete
                ? 1f
                : operation.getProgress();
        // Guards against operations reporting progress outside 0..1.
        progress = MathUtils.clamp(targetProgress, 0f, 1f);
    }

    /** Draws the loading screen. */
    private void draw() {
        ScreenUtils.clear(BACKGROUND_COLOR[0], BACKGROUND_COLOR[1],
                BACKGROUND_COLOR[2], BACKGROUND_COLOR[3]);
        Texture backgroundTexture = internal.getEntry("background", Texture.class);
        batch.begin(camera);
        batch.setColor(Color.WHITE);
        batch.draw(backgroundTexture, 0, 0, width, height);
        drawProgress(batch);
        // Black overlay for the fade-out, drawn with the background texture tinted black
        if (fadeOverlayAlpha > 0f) {
            // The black overlay is drawn over the progress bar too.
            batch.setColor(0f, 0f, 0f, fadeOverlayAlpha);
            batch.draw(backgroundTexture, 0, 0, width, height);
        }
        batch.setColor(Color.WHITE);
        batch.end();
    }

    /** Draws the progress bar by compositing the background and fill textures in pieces.
     * The bar caps are scaled to match the draw height,
     * while the background stretches to fill the width of the bar. */
    private void drawProgress(SpriteBatch batch) {
        // bar.width and bar.height are fractions of the screen. For example, width 1280 and
        // bar.width 0.5 give a 640 px bar spanning x = 320 to 960.
        float w = constants.getFloat("bar.width") * width;
        float cx = width * 0.5f;

        float y = constants.getFloat("bar.height") * height;

        TextureRegion backLeft = internal.getEntry("progress.backleft", TextureRegion.class);
        TextureRegion backRight = internal.getEntry("progress.backright", TextureRegion.class);
        TextureRegion background = internal.getEntry("progress.background", TextureRegion.class);

        TextureRegion foreLeft = internal.getEntry("progress.foreleft", TextureRegion.class);
        TextureRegion foreRight = internal.getEntry("progress.foreright", TextureRegion.class);
        TextureRegion foreground = internal.getEntry("progress.foreground", TextureRegion.class);

        // Draw the background and fill of the progress bar
        batch.setColor(Color.WHITE);
        batch.draw(backLeft, cx - w / 2, y, scale * backLeft.getRegionWidth(),
                scale * backLeft.getRegionHeight());
        batch.draw(backRight, cx + w / 2 - scale * backRight.getRegionWidth(), y, scale * backRight.getRegionWidth(),
                scale * backRight.getRegionHeight());
        // The middle stretches between the two caps, which keep their scaled widths.
        batch.draw(background, cx - w / 2 + scale * backLeft.getRegionWidth(), y,
                w - scale * (backLeft.getRegionWidth()
                        + backRight.getRegionWidth()),
                scale * background.getRegionHeight());

        batch.draw(foreLeft, cx - w / 2, y, scale * foreLeft.getRegionWidth(),
                scale * foreLeft.getRegionHeight());

        // Draw the progress bar fill
        if (progress > 0) {
            // span is the fraction of the space between the fill caps; the right cap rides at the
            // end of the fill.
            float span = progress * (w
                    - scale * (foreLeft.getRegionWidth() + foreRight.getRegionWidth()));
            batch.draw(foreRight, cx - w / 2 + scale * foreLeft.getRegionWidth() + span, y,
                    scale * foreRight.getRegionWidth(),
                    scale * foreRight.getRegionHeight());
            batch.draw(foreground, cx - w / 2 + scale * foreLeft.getRegionWidth(), y, span,
                    scale * foreground.getRegionHeight());
        } else {
            // At zero progress the right cap sits directly after the left cap.
            batch.draw(foreRight, cx - w / 2 + scale * foreLeft.getRegionWidth(), y,
                    scale * foreRight.getRegionWidth(),
                    scale * foreRight.getRegionHeight());
        }
    }

    @Override
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        // Cap sizes scale with window height relative to the design height. For example, a design
        // height of 720 in a 1080 px window gives a scale of 1.5.
        scale = height / constants.getFloat("height");
        camera.setToOrtho(false, width, height);
    }

    @Override
    public void pause() {

        // do nothing

    }

    @Override
    public void resume() {

        // do nothing

    }

    @Override
    public void hide() {
        // Stays active while an operation is pending, so a hide during loading does not stop it.
        if (operation == null) {
            active = false;
        }
    }

    @Override
    public void dispose() {
        // Unload assets
        internal.unloadAssets();
        internal.dispose();
    }
}
