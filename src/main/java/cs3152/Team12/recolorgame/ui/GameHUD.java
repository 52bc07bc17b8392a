/*
 * Draws the in-game HUD each frame: the threshold bar, the health bar, a pulsing red full-screen
 * wash and edge vignette at low health, and the pause button, or, while paused, a pause menu made
 * of a background image with four overlays drawn on top of it. The constructor reads layout, pulse
 * and shadow settings from the constants JSON, loads the HUD UI elements, and copies each
 * overlay's pixels into a CPU-side mask so hover can be tested per pixel. Call resize before
 * relying on getPauseButtonBounds. updatePauseMenuState sets the hovered button that the paused
 * draw reads to add a drop shadow. draw also keeps the threshold and door state from the previous
 * frame, so each sound plays once per transition.
 */
package cs3152.Team12.recolorgame.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.audio.AudioController;
import cs3152.Team12.recolorgame.audio.SFXType;
import cs3152.Team12.recolorgame.base.PaintColor;
import cs3152.Team12.recolorgame.core.GameMode;
import cs3152.Team12.recolorgame.systems.InputController;
import cs3152.Team12.recolorgame.ui.loading.UIButton;
import cs3152.Team12.recolorgame.ui.loading.UIElement;
import cs3152.Team12.recolorgame.ui.loading.UIImage;
import cs3152.Team12.recolorgame.ui.loading.UILoader;
import cs3152.Team12.recolorgame.world.Level;

import edu.cornell.gdiac.assets.AssetDirectory;
import edu.cornell.gdiac.graphics.SpriteBatch;

import java.util.List;

/*
*
    - Displays combined HP
    - Displays HP for the current paint color
    - Displays the threshold meter
    - Displays pause UI when paused
    - Plays threshold SFX when the threshold is met or the player reaches the door without it
     */
public class GameHUD {
    private final Texture pauseButton;
    private final Texture uiBlank;
    private final List<UIElement> hudElements;
    private HealthBarRenderer healthBarRenderer;
    private ThresholdBarRenderer thresholdBarRenderer;

    //UI layout inputs
    private final float pauseButtonWidthRatio;
    private final float pauseButtonMinWidth;
    private final float pauseButtonHeightRatio;
    private final float pauseButtonMinHeight;
    private final float pauseButtonCenterYRatio;
    private final float pauseButtonGapRatio;
    private final float pauseButtonMinGap;
    private final float pauseButtonTopOffsetMultiplier;
    private final float lowHealthScreenFlashAlphaScale;
    private final float lowHealthEdgeGradientAlphaScale;
    private final HealthPulse lowHealthScreenPulse;
    private final HealthPulse.Style lowHealthScreenStyle = new HealthPulse.Style();
    private final Texture lowHealthEdgeGradient;
    private final Texture pauseMenuBackground;
    private final Texture pauseMenuMainMenuOverlay;
    private final Texture pauseMenuLevelSelectOverlay;
    private final Texture pauseMenuSettingsOverlay;
    private final Texture pauseMenuCheckpointOverlay;
    private final Pixmap pauseMenuMainMenuMask;
    private final Pixmap pauseMenuLevelSelectMask;
    private final Pixmap pauseMenuSettingsMask;
    private final Pixmap pauseMenuCheckpointMask;
    private final Rectangle pauseMenuMainMenuBounds;
    private final Rectangle pauseMenuLevelSelectBounds;
    private final Rectangle pauseMenuSettingsBounds;
    private final Rectangle pauseMenuCheckpointBounds;
    private final Rectangle pauseMenuScreenBounds = new Rectangle();
    private final float pauseMenuShadowOffsetXRatio;
    private final float pauseMenuShadowOffsetYRatio;
    private final float pauseMenuShadowAlpha;
    private final Color pauseMenuShadowColor;
    /**
     * Written by updatePauseMenuState and read by drawPauseMenu and drawPauseMenuShadow, so the
     * highlight shown comes from the most recent hit test.
     */
    private PauseMenuButton hoveredPauseButton = PauseMenuButton.NONE;
    /**
     * Stays null until resize finds a UIButton among the HUD elements.
     */
    private Rectangle pauseButtonBounds;
    /**
     * Threshold state from the previous unpaused draw, so the threshold-met sound plays only when
     * the state goes from false to true.
     */
    private boolean prevComplete;
    /**
     * Latch for the threshold-not-met sound: set on reaching the door with the threshold unmet,
     * and cleared only once the player leaves the door.
     */
    private boolean atDoor;

    /**
     * NONE is the result of a hit test that lands on no opaque pixel of any overlay mask.
     */
    private enum PauseMenuButton {
        NONE,
        MAIN_MENU,
        LEVEL_SELECT,
        SETTINGS,
        LOAD_CHECKPOINT
    }

    public GameHUD(AssetDirectory directory) {
        directory.getEntry("shared-retro", BitmapFont.class);
        prevComplete = false;

        pauseButton = directory.getEntry("pause-button", Texture.class);
        hudElements = UILoader.loadUI(directory, "game_hud_ui");

        // 1x1 white texture used for tinted full-screen fills
        Pixmap blankPixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        blankPixmap.setColor(Color.WHITE);
        blankPixmap.fill();
        uiBlank = new Texture(blankPixmap);
        blankPixmap.dispose();


        JsonValue constants = directory.getEntry("constants", JsonValue.class);

        // Both the ui and hud objects must exist in constants. Each setting below falls back to
        // the default shown when its key is missing.
        JsonValue hudConfig = constants.get("ui").get("hud");

        pauseButtonWidthRatio = hudConfig.getFloat("pause_button_width_ratio", 0.28f);
        pauseButtonMinWidth = hudConfig.getFloat("pause_button_min_width", 240f);
        pauseButtonHeightRatio = hudConfig.getFloat("pause_button_height_ratio", 0.08f);
        pauseButtonMinHeight = hudConfig.getFloat("pause_button_min_height", 56f);
        pauseButtonCenterYRatio = hudConfig.getFloat("pause_button_center_y_ratio", 0.50f);
        pauseButtonGapRatio = hudConfig.getFloat("pause_button_gap_ratio", 0.02f);
        pauseButtonMinGap = hudConfig.getFloat("pause_button_min_gap", 12f);
        pauseButtonTopOffsetMultiplier = hudConfig.getFloat("pause_button_top_offset_multiplier", 1.5f);
        lowHealthScreenFlashAlphaScale = hudConfig.getFloat("hp_critical_screen_flash_alpha_scale", 0.40f);
        lowHealthEdgeGradientAlphaScale = hudConfig.getFloat("hp_critical_screen_edge_gradient_alpha_scale", 1.10f);
        // createLowHealthEdgeGradient clamps the size and width ratio, so out-of-range config
        // values still produce a usable texture.
        lowHealthEdgeGradient = createLowHealthEdgeGradient(
                hudConfig.getInt("hp_critical_screen_edge_gradient_size", 256),
                hudConfig.getFloat("hp_critical_screen_edge_gradient_width_ratio", 0.32f));
        lowHealthScreenPulse = new HealthPulse(
                hudConfig.getFloat("hp_critical_total_ratio", 0.25f),
                hudConfig.getFloat("hp_pulse_speed", 6.0f),
                hudConfig.getFloat("hp_critical_pulse_alpha_min", 0.0f),
                hudConfig.getFloat("hp_critical_pulse_alpha_max", 0.55f)
        );
        pauseMenuShadowOffsetXRatio = hudConfig.getFloat("pause_shadow_offset_x_ratio", 0.02f);
        pauseMenuShadowOffsetYRatio = hudConfig.getFloat("pause_shadow_offset_y_ratio", -0.02f);
        pauseMenuShadowAlpha = hudConfig.getFloat("pause_shadow_alpha", 0.50f);
        // Missing channels fall back to opaque black. The shadow's alpha comes from
        // pauseMenuShadowAlpha, not from this color.
        pauseMenuShadowColor = readColor(hudConfig.get("pause_shadow_color"), new Color(0f, 0f, 0f, 1f));

        pauseMenuBackground = directory.getEntry("pause-menu-background", Texture.class);
        pauseMenuMainMenuOverlay = directory.getEntry("pause-menu-main-menu-glow", Texture.class);
        pauseMenuLevelSelectOverlay = directory.getEntry("pause-menu-level-select-glow", Texture.class);
        pauseMenuSettingsOverlay = directory.getEntry("pause-menu-settings-glow", Texture.class);
        pauseMenuCheckpointOverlay = directory.getEntry("pause-menu-checkpoint-glow", Texture.class);
        // A null overlay gives a null mask. computeAlphaBounds then returns a zero-size rectangle
        // and hasOpaquePixel reports no hit.
        pauseMenuMainMenuMask = createHitMask(pauseMenuMainMenuOverlay);
        pauseMenuLevelSelectMask = createHitMask(pauseMenuLevelSelectOverlay);
        pauseMenuSettingsMask = createHitMask(pauseMenuSettingsOverlay);
        pauseMenuCheckpointMask = createHitMask(pauseMenuCheckpointOverlay);
        pauseMenuMainMenuBounds = computeAlphaBounds(pauseMenuMainMenuMask);
        pauseMenuLevelSelectBounds = computeAlphaBounds(pauseMenuLevelSelectMask);
        pauseMenuSettingsBounds = computeAlphaBounds(pauseMenuSettingsMask);
        pauseMenuCheckpointBounds = computeAlphaBounds(pauseMenuCheckpointMask);

        // The UIImage with id "hp" drives the health bar, and every other UIImage becomes the
        // threshold bar, so when there are several, the last non-hp image wins.
        for (UIElement uiElement : hudElements) {
            if (uiElement instanceof UIImage hudImage) {
                if (hudImage.id.equals("hp")) {
                    healthBarRenderer = new HealthBarRenderer(directory, hudConfig, hudImage);
                }
                else {
                    thresholdBarRenderer = new ThresholdBarRenderer(directory, hudConfig, hudImage);
                }
            }
        }
    }

    /**
     * Every element recomputes its layout for the new size. The screen bounds of the last UIButton
     * in the list become the pause button bounds.
     */
    public void resize(int width, int height) {
        for (UIElement element : hudElements) {
            element.resize(width, height);
            if (element instanceof UIButton button) {
                pauseButtonBounds = button.screenBounds;
            }
        }
    }

    public Rectangle getPauseButtonBounds(){
        return pauseButtonBounds;
    }

    /**
     * The pauseButtonBounds parameter hides the field of the same name, and only the parameter is
     * drawn. A paused frame returns early, so no bars are drawn, no sounds play, and prevComplete
     * and atDoor keep their values until play resumes.
     */
    public void draw(SpriteBatch batch,
                     Level currentLevel,
                     PaintColor currentPaintColor, float width,
                     float height, float uiTimeSeconds,
                     boolean failed, boolean paused,
                     Rectangle pauseButtonBounds,
                     InputController inputController) {
        if (paused) {
            drawPauseMenu(batch, width, height);
            batch.setColor(Color.WHITE);
            return;
        }

        thresholdBarRenderer.draw(batch, currentLevel, width, height, inputController);
        healthBarRenderer.draw(batch, currentLevel, currentPaintColor, width, height, uiTimeSeconds);
        // The flash is drawn before the pause button and the edge gradient after it, so the button
        // sits above the wash but below the vignette.
        drawLowHealthScreenFlash(batch, currentLevel, width, height, uiTimeSeconds);
        
        // Play threshold SFX
        boolean complete = currentLevel.checkThreshold();
        // prevComplete is updated even when the sound is suppressed. If the threshold is met
        // during a failure, the sound will not play later. Example: complete over three frames as
        // false, true, true plays the sound once, on the second frame.
        if (complete && !failed && !prevComplete) {
            AudioController.getInstance().playSFX(SFXType.GAME_THRESHOLD_MET);
        }
        prevComplete = complete;

        // If the threshold becomes complete while the player stands at the door, atDoor stays true
        // until the player leaves the door.
        if (!complete && currentLevel.isPlayerAtDoor){
            if (!atDoor) AudioController.getInstance().playSFX(SFXType.GAME_THRESHOLD_NOT_MET);
            atDoor = true;
        }

        if (!currentLevel.isPlayerAtDoor) {
            atDoor = false;
        }

        // Pause Button
        if (pauseButtonBounds != null) {
            batch.setColor(Color.WHITE);
            batch.draw(pauseButton, pauseButtonBounds.x, pauseButtonBounds.y,
                    pauseButtonBounds.width, pauseButtonBounds.height);
        }

        drawLowHealthEdgeGradient(batch, currentLevel, width, height, uiTimeSeconds);
        batch.setColor(Color.WHITE);
    }

    /**
     * The bounds are recomputed on every draw so a window resize takes effect at once. The shadow
     * is drawn before the overlays so it lands under them, and all four overlays are always drawn
     * at full opacity.
     */
    private void drawPauseMenu(SpriteBatch batch, float width, float height) {
        updatePauseMenuBounds(width, height);
        batch.setColor(Color.WHITE);
        batch.draw(pauseMenuBackground,
                pauseMenuScreenBounds.x,
                pauseMenuScreenBounds.y,
                pauseMenuScreenBounds.width,
                pauseMenuScreenBounds.height);

        Texture hoveredOverlay = switch (hoveredPauseButton) {
            case MAIN_MENU -> pauseMenuMainMenuOverlay;
            case LEVEL_SELECT -> pauseMenuLevelSelectOverlay;
            case SETTINGS -> pauseMenuSettingsOverlay;
            case LOAD_CHECKPOINT -> pauseMenuCheckpointOverlay;
            case NONE -> null;
        };
        if (hoveredOverlay != null) {
            drawPauseMenuShadow(batch, hoveredOverlay);
        }

        drawPauseMenuOverlay(batch, pauseMenuMainMenuOverlay);
        drawPauseMenuOverlay(batch, pauseMenuLevelSelectOverlay);
        drawPauseMenuOverlay(batch, pauseMenuCheckpointOverlay);
        drawPauseMenuOverlay(batch, pauseMenuSettingsOverlay);
    }

    /**
     * The shadow offset scales with the hovered button's opaque region on screen. Example: a
     * 1920x1080 overlay drawn at 1280x720 gives scale 2/3. A source width of 600 gives buttonW 400
     * and, at ratio 0.02, an offset of 8 px right. A source height of 150 gives 100 and, at ratio
     * -0.02, an offset of -2 px, which is downward in this y-up space.
     */
    private void drawPauseMenuShadow(SpriteBatch batch, Texture overlay) {
        Rectangle sourceBounds = switch (hoveredPauseButton) {
            case MAIN_MENU -> pauseMenuMainMenuBounds;
            case LEVEL_SELECT -> pauseMenuLevelSelectBounds;
            case SETTINGS -> pauseMenuSettingsBounds;
            case LOAD_CHECKPOINT -> pauseMenuCheckpointBounds;
            case NONE -> null;
        };
        if (sourceBounds == null) {
            return;
        }

        //scale computed from the overlay image size
        float scaleX = pauseMenuScreenBounds.width / overlay.getWidth();
        float scaleY = pauseMenuScreenBounds.height / overlay.getHeight();
        float buttonW = sourceBounds.width * scaleX;
        float buttonH = sourceBounds.height * scaleY;
        float shadowOffsetX = buttonW * pauseMenuShadowOffsetXRatio;
        float shadowOffsetY = buttonH * pauseMenuShadowOffsetYRatio;

        // The whole overlay is redrawn as a tinted copy, shifted by the offset, which forms the
        // silhouette used as the shadow.
        batch.setColor(pauseMenuShadowColor.r, pauseMenuShadowColor.g, pauseMenuShadowColor.b, pauseMenuShadowAlpha);
        batch.draw(overlay,
                pauseMenuScreenBounds.x + shadowOffsetX,
                pauseMenuScreenBounds.y + shadowOffsetY,
                pauseMenuScreenBounds.width,
                pauseMenuScreenBounds.height);
        batch.setColor(Color.WHITE);
    }

    private void drawPauseMenuOverlay(SpriteBatch batch, Texture overlay) {
        batch.setColor(Color.WHITE);
        batch.draw(overlay,
                pauseMenuScreenBounds.x,
                pauseMenuScreenBounds.y,
                pauseMenuScreenBounds.width,
                pauseMenuScreenBounds.height);
    }

    /**
     * The background is fitted to the screen height, keeps its aspect ratio and is centered
     * horizontally, so on narrow screens it overflows both sides. Example: 1920x1080 on 1280x1024
     * gives scale 0.948, drawWidth 1820.4 and drawX -270.2. Non-positive sizes leave the previous
     * bounds unchanged. The initial bounds are an empty rectangle, which contains no point.
     */
    private void updatePauseMenuBounds(float screenWidth, float screenHeight) {
        if (screenWidth <= 0f || screenHeight <= 0f) {
            return;
        }

        float baseWidth = pauseMenuBackground.getWidth();
        float baseHeight = pauseMenuBackground.getHeight();
        float scale = screenHeight / baseHeight;
        float drawWidth = baseWidth * scale;
        float drawX = (screenWidth - drawWidth) * 0.5f;
        pauseMenuScreenBounds.set(drawX, 0f, drawWidth, screenHeight);
    }

    /**
     * Uploading a texture may release its pixel data, so the pixmap is re-prepared if needed and
     * then copied, which lets the mask outlive that data. The source is disposed only when
     * disposePixmap reports that the caller owns it.
     */
    private Pixmap createHitMask(Texture texture) {
        if (texture == null) {
            return null;
        }

        // Pixmaps are CPU-side pixel buffers. We keep one here so mouse hover can ask, "is this pixel opaque?"
        if (!texture.getTextureData().isPrepared()) {
            texture.getTextureData().prepare();
        }
        Pixmap source = texture.getTextureData().consumePixmap();
        Pixmap copy = new Pixmap(source.getWidth(), source.getHeight(), source.getFormat());
        copy.drawPixmap(source, 0, 0);
        if (texture.getTextureData().disposePixmap()) {
            source.dispose();
        }
        return copy;
    }

    /**
     * Maps a y-up screen point to background pixel coordinates, clamped to the image. Y is then
     * flipped because pixmap rows start at the top. The masks are indexed in background
     * coordinates, so each overlay must match the background's size. Example: with bounds
     * x=-270.2, w=1820.4, h=1024 and a 1920x1080 background, the point (640, 512) maps to pixelX
     * 960 and pixelFromTop 539.
     */
    private PauseMenuButton hitTestPauseMenuButton(float screenX, float screenY) {
        if (!pauseMenuScreenBounds.contains(screenX, screenY)) {
            return PauseMenuButton.NONE;
        }

        float localX = (screenX - pauseMenuScreenBounds.x) / pauseMenuScreenBounds.width;
        float localY = (screenY - pauseMenuScreenBounds.y) / pauseMenuScreenBounds.height;
        int pixelX = Math.max(0, Math.min(
                pauseMenuBackground.getWidth() - 1,
                Math.round(localX * (pauseMenuBackground.getWidth() - 1))));
        int pixelY = Math.max(0, Math.min(
                pauseMenuBackground.getHeight() - 1,
                Math.round(localY * (pauseMenuBackground.getHeight() - 1))));
        int pixelFromTop = pauseMenuBackground.getHeight() - 1 - pixelY;

        // When masks overlap, the first match in this order wins: main menu, level select,
        // settings, checkpoint.
        if (hasOpaquePixel(pauseMenuMainMenuMask, pixelX, pixelFromTop)) {
            return PauseMenuButton.MAIN_MENU;
        }
        if (hasOpaquePixel(pauseMenuLevelSelectMask, pixelX, pixelFromTop)) {
            return PauseMenuButton.LEVEL_SELECT;
        }
        if (hasOpaquePixel(pauseMenuSettingsMask, pixelX, pixelFromTop)) {
            return PauseMenuButton.SETTINGS;
        }
        if (hasOpaquePixel(pauseMenuCheckpointMask, pixelX, pixelFromTop)) {
            return PauseMenuButton.LOAD_CHECKPOINT;
        }
        return PauseMenuButton.NONE;
    }

    /**
     * getPixel returns an RGBA8888 int, so alpha is the low byte. Any non-zero alpha counts as a
     * hit.
     */
    private boolean hasOpaquePixel(Pixmap pixmap, int x, int y) {
        if (pixmap == null) {
            return false;
        }

        int pixel = pixmap.getPixel(x, y);
        int alpha = pixel & 0xFF;
        return alpha > 0;
    }

    private void drawLowHealthScreenFlash(SpriteBatch batch, Level currentLevel, float width, float height, float uiTimeSeconds) {
        if (!updateLowHealthScreenStyle(currentLevel, uiTimeSeconds)) {
            return;
        }

        // Example: a pulse alpha of 0.55 scaled by 0.40 gives a wash at 0.22. The same pulse gives
        // 0.605 on the edge gradient at scale 1.10.
        float alpha = clamp01(lowHealthScreenStyle.color.a * lowHealthScreenFlashAlphaScale);
        if (alpha <= 0f) {
            return;
        }

        // The sprite is white, so setting batch color makes it tint red without needing extra red assets.
        batch.setColor(1f, 0f, 0.04f, alpha);
        batch.draw(uiBlank, 0f, 0f, width, height);
        batch.setColor(Color.WHITE);
    }

    private void drawLowHealthEdgeGradient(SpriteBatch batch, Level currentLevel, float width, float height, float uiTimeSeconds) {
        if (!updateLowHealthScreenStyle(currentLevel, uiTimeSeconds)) {
            return;
        }

        float alpha = clamp01(lowHealthScreenStyle.color.a * lowHealthEdgeGradientAlphaScale);
        if (alpha <= 0f) {
            return;
        }

        // The texture already contains the gradient shape; batch color controls its red screen intensity.
        batch.setColor(1f, 0f, 0.04f, alpha);
        batch.draw(lowHealthEdgeGradient, 0f, 0f, width, height);
        batch.setColor(Color.WHITE);
    }

    /**
     * The size is at least 8 px, the ratio is clamped to 0.01 to 0.5, and the gradient width is at
     * least 1 px. Each pixel's alpha is (1 - d/width)^2, where d is its distance to the nearest
     * edge. Example: size 256 and ratio 0.32 give width 81.92. Edge pixels get alpha 1, d=41 gives
     * about 0.25, and d of 82 or more stays clear.
     */
    private Texture createLowHealthEdgeGradient(int textureSize, float gradientWidthRatio) {
        int size = Math.max(8, textureSize);
        float gradientWidth = Math.max(1f, size * Math.max(0.01f, Math.min(0.5f, gradientWidthRatio)));
        Pixmap pixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        // With blending off, drawPixel writes the alpha exactly instead of blending it over the
        // clear fill.
        pixmap.setBlending(Pixmap.Blending.None);
        pixmap.setColor(Color.CLEAR);
        pixmap.fill();

        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                int edgeDistance = Math.min(Math.min(x, y), Math.min(size - 1 - x, size - 1 - y));
                float t = clamp01(1f - (edgeDistance / gradientWidth));
                float alpha = t * t;

                if (alpha > 0f) {
                    pixmap.setColor(1f, 1f, 1f, alpha);
                    pixmap.drawPixel(x, y);
                }
            }
        }

        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        return texture;
    }

    /**
     * Runs for both the flash and the edge gradient in one draw. Without a level or player, it
     * clears the style and returns false, so neither effect is drawn.
     */
    private boolean updateLowHealthScreenStyle(Level currentLevel, float uiTimeSeconds) {
        if (currentLevel == null || currentLevel.getPlayer() == null) {
            lowHealthScreenStyle.clear();
            return false;
        }

        lowHealthScreenPulse.applyStyle(
                lowHealthScreenStyle,
                currentLevel.getPlayer().getTotalHealth(),
                currentLevel.getPlayer().getMaxHealth(),
                uiTimeSeconds);
        return lowHealthScreenStyle.active;
    }

    private float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * The bounds are recomputed from the current window before the hit test, so hover works even
     * before the first paused draw. Mouse Y is converted to bottom-up to match the bounds. The
     * click sound plays before the exit code is returned.
     */
    public Integer updatePauseMenuState(InputController inputController) {
        float x = inputController.getMouseX();
        float y = inputController.getMouseYBottom(Gdx.graphics.getHeight());
        updatePauseMenuBounds(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        hoveredPauseButton = hitTestPauseMenuButton(x, y);

        if (hoveredPauseButton != PauseMenuButton.NONE && inputController.didLeftClick()) {
            AudioController.getInstance().playSFX(SFXType.BUTTON_CLICK1);
            // Returns a GameMode exit code only for a click on a button. A hover without a click,
            // or no hover at all, gives null.
            return switch (hoveredPauseButton) {
                    case MAIN_MENU -> GameMode.EXIT_MAIN_MENU;
                    case LEVEL_SELECT -> GameMode.EXIT_LEVEL_SELECT;
                    case SETTINGS -> GameMode.EXIT_SETTINGS;
                    case LOAD_CHECKPOINT -> GameMode.EXIT_LOAD_CHECKPOINT;
                    case NONE -> null;
            };
        }
        return null;
    }

    /**
     * The pause menu textures from the directory are disposed here along with the ones this class
     * created. Masks are checked for null because createHitMask returns null for a null texture.
     */
    public void dispose() {
        uiBlank.dispose();
        lowHealthEdgeGradient.dispose();
        pauseMenuBackground.dispose();
        pauseMenuMainMenuOverlay.dispose();
        pauseMenuLevelSelectOverlay.dispose();
        pauseMenuSettingsOverlay.dispose();
        pauseMenuCheckpointOverlay.dispose();
        if (pauseMenuMainMenuMask != null) {
            pauseMenuMainMenuMask.dispose();
        }
        if (pauseMenuLevelSelectMask != null) {
            pauseMenuLevelSelectMask.dispose();
        }
        if (pauseMenuSettingsMask != null) {
            pauseMenuSettingsMask.dispose();
        }
        if (pauseMenuCheckpointMask != null) {
            pauseMenuCheckpointMask.dispose();
        }
        healthBarRenderer.dispose();
        thresholdBarRenderer.dispose();
        hudElements.clear();
    }

    /**
     * Each channel falls back on its own. With no JSON object, a new copy of the fallback is
     * returned so the caller never shares that instance.
     */
    private Color readColor(JsonValue colorValue, Color fallback) {
        if (colorValue == null) {
            return new Color(fallback);
        }

        return new Color(
                colorValue.getFloat("r", fallback.r),
                colorValue.getFloat("g", fallback.g),
                colorValue.getFloat("b", fallback.b),
                colorValue.getFloat("a", fallback.a)
        );
    }

    /**
     * Returns the bounding box of non-transparent pixels, with y measured from the top. Example:
     * opaque pixels spanning x 100 to 399 and y 50 to 149 give (100, 50, 300, 100). A fully
     * transparent image returns its full size. drawPauseMenuShadow reads only the width and
     * height.
     */
    private Rectangle computeAlphaBounds(Pixmap pixmap) {
        if (pixmap == null) {
            return new Rectangle(0f, 0f, 0f, 0f);
        }

        int minX = pixmap.getWidth();
        int minY = pixmap.getHeight();
        int maxX = -1;
        int maxY = -1;

        for (int y = 0; y < pixmap.getHeight(); y++) {
            for (int x = 0; x < pixmap.getWidth(); x++) {
                int alpha = pixmap.getPixel(x, y) & 0xFF;
                if (alpha > 0) {
                    if (x < minX) minX = x;
                    if (y < minY) minY = y;
                    if (x > maxX) maxX = x;
                    if (y > maxY) maxY = y;
                }
            }
        }

        if (maxX < minX || maxY < minY) {
            return new Rectangle(0f, 0f, pixmap.getWidth(), pixmap.getHeight());
        }
        return new Rectangle(minX, minY, (maxX - minX) + 1f, (maxY - minY) + 1f);
    }

}
