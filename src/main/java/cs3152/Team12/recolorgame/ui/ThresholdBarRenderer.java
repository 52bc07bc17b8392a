package cs3152.Team12.recolorgame.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.graphics.FontLayoutHelper;
import cs3152.Team12.recolorgame.graphics.GrayscaleTint;
import cs3152.Team12.recolorgame.systems.InputController;
import cs3152.Team12.recolorgame.ui.loading.UIImage;
import cs3152.Team12.recolorgame.world.Level;

import edu.cornell.gdiac.assets.AssetDirectory;
import edu.cornell.gdiac.graphics.SpriteBatch;

/**
 * Draws the three threshold progress bars and their optional glow, markers, and threshold text.
 */
final class ThresholdBarRenderer {
    /** Number of HP/threshold color channels */
    private final int hpColorCount;
    /** Number of indicator types */
    private final int indicatorCount;

    // Threshold bar config
    /** Number of frames in the threshold bar sprite sheet (0-100%) */
    private final int thresholdBarFrameCount;
    /** Number of columns in the threshold bar sprite sheet */
    private final int thresholdBarSheetColumns;
    /** Threshold bar scale */
    private final float thresholdBarScale;
    /** Multiplier for threshold bar scale */
    private final float thresholdBarScaleMultiplier;
    /** Right margin for threshold bar */
    private final float thresholdBarRightMargin;
    /** Top margin for threshold bar */
    private final float thresholdBarTopMargin;
    /** Reference width for scaling */
    private final float referenceWidth;
    /** Reference height for scaling */
    private final float referenceHeight;
    /** Spacing between the stacked threshold HUD rows. */
    private final float thresholdBarSpacing;
    /** Horizontal offset for 0% position in threshold bar */
    private final float thresholdBarZeroOffset;
    /** Horizontal offset for 100% position in threshold bar */
    private final float thresholdBarMaxOffset;

    // Threshold markers
    /** Vertical offset for left threshold marker */
    private final float thresholdLeftMarkerYOffset;
    /** Vertical offset for right threshold marker */
    private final float thresholdRightMarkerYOffset;

    // Threshold glow
    /** Size of threshold glow texture */
    private final int thresholdGlowSize;
    /** Width scale for threshold glow */
    private final float thresholdGlowWidthScale;
    /** Height scale for threshold glow */
    private final float thresholdGlowHeightScale;
    /** Alpha value for threshold glow */
    private final float thresholdGlowAlpha;
    /** Vertical offset for threshold glow */
    private final float thresholdGlowYOffset;
    /** Color for threshold glow effect */
    private final Color thresholdGlowColor;

    // Threshold text
    /** Whether threshold text is enabled */
    private final boolean thresholdTextEnabled;
    /** X center position for threshold text */
    private final float thresholdTextCenterX;
    /** Y center position from top for threshold text */
    private final float thresholdTextCenterYFromTop;
    /** Font scale for threshold text */
    private final float thresholdTextFontScale;
    /** Color for threshold text */
    private final Color thresholdTextColor;

    // Threshold text probe
    /** Whether the debug probe for threshold text is enabled. */
    private final boolean thresholdTextProbeEnabled;
    /** X position for probe overlay text */
    private final float thresholdTextProbeOverlayX;
    /** Y position for probe overlay text */
    private final float thresholdTextProbeOverlayY;
    /** Size of probe marker */
    private final float thresholdTextProbeMarkerSize;
    /** Font used for threshold text and debug overlay text. */
    private final BitmapFont thresholdTextFont;

    // Textures
    /** Top layer overlays for each color channel */
    private final Texture[] thresholdTopLayers;
    /** Frame textures for each color channel, indexed by frame number */
    private final Texture[][] thresholdBarFrames;
    /** Left marker textures for each color channel */
    private final Texture[] thresholdLeftMarkers;
    /** Right marker textures for each color channel */
    private final Texture[] thresholdRightMarkers;
    /** Indicator textures for each color channel and indicator type */
    private final Texture[][] thresholdIndicators;
    /** Single-pixel debug texture for probe markers */
    private final Texture debugPixel;
    /** Soft glow texture drawn behind a bar whose value is inside its threshold. */
    private Texture thresholdGlow;

    // Probe state
    /** Text for the debug probe overlay */
    private String probeOverlayText = "";
    /** X position of the probe marker */
    private float probeMarkerX = -1f;
    /** Y position of the probe marker */
    private float probeMarkerY = -1f;
    /** UI image reference */
    private final UIImage uiImage;

    // Indicator indices
    public static final int BELOW_INDEX = 0;
    public static final int PERFECT_INDEX = 1;
    public static final int ABOVE_INDEX = 2;

    /**
     * Loads threshold assets and configuration.
     *
     * @param directory loaded asset directory
     * @param hudConfig HUD configuration JSON value
     * @param uiImage UI image reference
     */
    ThresholdBarRenderer(AssetDirectory directory, JsonValue hudConfig, UIImage uiImage) {
        // Must be at least 3, because the loaders write slots 0 to 2 directly.
        this.hpColorCount = hudConfig.getInt("hp_color_count", 3);
        this.indicatorCount = hudConfig.getInt("indicator_count", 3);

        // Initialize threshold bar config
        this.thresholdBarFrameCount = hudConfig.getInt("threshold_bar_frame_count", 100);
        this.thresholdBarSheetColumns = hudConfig.getInt("threshold_bar_sheet_columns", 10);
        this.thresholdBarScale = hudConfig.getFloat("threshold_bar_scale", 0.35f);
        this.thresholdBarScaleMultiplier = hudConfig.getFloat("threshold_bar_scale_multiplier", 1.75f);
        this.thresholdBarRightMargin = hudConfig.getFloat("threshold_bar_right_margin", 20f);
        this.thresholdBarTopMargin = hudConfig.getFloat("threshold_bar_top_margin", 20f);
        this.thresholdBarSpacing = hudConfig.getFloat("threshold_bar_spacing", 12f);
        this.thresholdBarZeroOffset = hudConfig.getFloat("threshold_bar_zero_offset", 68f);
        this.thresholdBarMaxOffset = hudConfig.getFloat("threshold_bar_max_offset", 17f);

        // Initialize threshold markers
        this.thresholdLeftMarkerYOffset = hudConfig.getFloat("threshold_left_marker_y_offset", 30.0f);
        this.thresholdRightMarkerYOffset = hudConfig.getFloat("threshold_right_marker_y_offset", 0f);

        // Initialize threshold glow
        this.thresholdGlowSize = hudConfig.getInt("threshold_glow_size", 256);
        this.thresholdGlowWidthScale = hudConfig.getFloat("threshold_glow_width_scale", 2.0f);
        this.thresholdGlowHeightScale = hudConfig.getFloat("threshold_glow_height_scale", 1.75f);
        this.thresholdGlowAlpha = hudConfig.getFloat("threshold_glow_alpha", 0.42f);
        this.thresholdGlowYOffset = hudConfig.getFloat("threshold_glow_y_offset", 0f);
        this.thresholdGlowColor = readColor(hudConfig.get("threshold_glow_color"), new Color(1f, 0.84f, 0.2f, 1f));

        // Initialize threshold text
        this.thresholdTextEnabled = hudConfig.getBoolean("threshold_text_enabled", false);
        this.thresholdTextCenterX = hudConfig.getFloat("threshold_text_center_x", 0f);
        this.thresholdTextCenterYFromTop = hudConfig.getFloat("threshold_text_center_y_from_top", 0f);
        this.thresholdTextFontScale = hudConfig.getFloat("threshold_text_font_scale", 1f);
        // A copy, so the shared BLACK constant is never changed through this field.
        this.thresholdTextColor = Color.BLACK.cpy();

        // Initialize threshold text probe
        this.thresholdTextProbeEnabled = hudConfig.getBoolean("threshold_text_probe_enabled", false);
        this.thresholdTextProbeOverlayX = hudConfig.getFloat("threshold_text_probe_overlay_x", 20f);
        this.thresholdTextProbeOverlayY = hudConfig.getFloat("threshold_text_probe_overlay_y", 120f);
        this.thresholdTextProbeMarkerSize = hudConfig.getFloat("threshold_text_probe_marker_size", 8f);
        // Looked up by asset name; the percentage text and the probe overlay skip drawing when it
        // is null.
        this.thresholdTextFont = directory.getEntry(hudConfig.getString("threshold_text_font_asset", "shared-retro"), BitmapFont.class);

        // Reference dimensions
        this.referenceWidth = hudConfig.getFloat("hp_bar_reference_width", 1920f);
        this.referenceHeight = hudConfig.getFloat("hp_bar_reference_height", 1080f);

        this.uiImage = uiImage;

        // Create debug pixel
        this.debugPixel = createDebugPixel();

        // Create threshold glow texture
        this.thresholdGlow = createThresholdGlowTexture();

        // Load textures
        this.thresholdTopLayers = loadThresholdTopLayers(directory);
        this.thresholdBarFrames = loadThresholdBarFrames(directory);
        this.thresholdLeftMarkers = loadThresholdLeftMarkers(directory);
        this.thresholdRightMarkers = loadThresholdRightMarkers(directory);
        this.thresholdIndicators = loadThresholdIndicators(directory);
    }

    /**
     * Taking the smaller ratio keeps the bar inside both screen dimensions; at 1280x720 against
     * 1920x1080 both ratios are 0.667, giving 0.667 * 0.35 = 0.233.
     */
    private float computeThresholdBarScale(float screenWidth, float screenHeight) {
        float widthScale = screenWidth / referenceWidth;
        float heightScale = screenHeight / referenceHeight;
        return Math.min(widthScale, heightScale) * thresholdBarScale;
    }

    /**
     * Draws all threshold progress bars.
     */
    void draw(SpriteBatch batch, Level currentLevel, float width, float height, InputController inputController) {
        // 20% smaller threshold bars
        float thresholdScale = 0.8f * computeThresholdBarScale(width, height) * thresholdBarScaleMultiplier;

        // Every row uses the first frame's height, so all frames in the sheet are taken to be the
        // same size.
        float barHeight = thresholdBarFrames[0][0].getHeight() * thresholdScale;
        float spacing = barHeight + thresholdBarSpacing * 0.8f;

        // Align with the UI image bounds
        float startX = uiImage.screenBounds.x;
        // Rows stack downward from startY, so red sits 1.5 spacings above the image's y and blue
        // half a spacing below it.
        float startY = uiImage.screenBounds.y + spacing * 1.5f;

        // Reset probe overlay text each frame.
        probeOverlayText = thresholdTextProbeEnabled
            ? "Threshold text probe: hover a bar and left-click to log asset coords"
            : "";

        // Draw red threshold (top)
        drawThresholdBar(batch, currentLevel.getCurrentRedPct(), currentLevel.getRedThresholdDisplay(),
            GrayscaleTint.RED_INDEX, "RED", startX, startY, thresholdScale, inputController);

        // Draw green threshold (second row)
        drawThresholdBar(batch, currentLevel.getCurrentGreenPct(), currentLevel.getGreenThresholdDisplay(),
            GrayscaleTint.GREEN_INDEX, "GREEN", startX, startY - spacing, thresholdScale,
            inputController);

        // Draw blue threshold (third row)
        drawThresholdBar(batch, currentLevel.getCurrentBluePct(), currentLevel.getBlueThresholdDisplay(),
            GrayscaleTint.BLUE_INDEX, "BLUE", startX, startY - spacing * 2, thresholdScale,
            inputController);

        if (thresholdTextProbeEnabled) {
            drawProbeMarker(batch);
            drawProbeOverlay(batch, height);
        }
    }

    /**
     * Only textures built here are disposed. Top layers, edge markers and the font come from the
     * asset directory.
     */
    void dispose() {
        debugPixel.dispose();
        if (thresholdGlow != null) {
            thresholdGlow.dispose();
            thresholdGlow = null;
        }
        // Dispose the tinted bar frames created from the sprite sheet pixmaps
        for (Texture[] frameRow : thresholdBarFrames) {
            if (frameRow != null) {
                for (Texture frame : frameRow) {
                    if (frame != null) {
                        frame.dispose();
                    }
                }
            }
        }
        // The tinted indicators of the three rows; the line layer in column LINE_INDEX is the
        // directory's.
        for (int row = 0; row < 3; row++) {
            for (int i = 0; i < 3; i++) {
                thresholdIndicators[row][i].dispose();
            }
        }
    }

    private Texture[] loadThresholdTopLayers(AssetDirectory directory) {
        Texture[] layers = new Texture[hpColorCount];
        layers[GrayscaleTint.RED_INDEX] = directory.getEntry("threshold-red-bar", Texture.class);
        layers[GrayscaleTint.GREEN_INDEX] = directory.getEntry("threshold-green-bar", Texture.class);
        // Color slots are red 0, blue 1, green 2, not RGB order; draw passes the same indices, and
        // every per-color array here must follow this order.
        layers[GrayscaleTint.BLUE_INDEX] = directory.getEntry("threshold-blue-bar", Texture.class);
        return layers;
    }

    private Texture[][] loadThresholdBarFrames(AssetDirectory directory) {
        Pixmap[] grayFrames = BarFrameLoader.loadPixmapFrames(directory, "threshold-bars-sheet",
            thresholdBarFrameCount, thresholdBarSheetColumns);
        Texture[][] frames = BarFrameLoader.createTintedTextureFrames(grayFrames, hpColorCount);
        // The gray pixmaps are needed only to build the tinted textures and are released right
        // after.
        BarFrameLoader.disposePixmaps(grayFrames);
        return frames;
    }

    private Texture[] loadThresholdLeftMarkers(AssetDirectory directory) {
        Texture[] markers = new Texture[hpColorCount];
        markers[GrayscaleTint.RED_INDEX] = directory.getEntry("threshold-red-left", Texture.class);
        markers[GrayscaleTint.GREEN_INDEX] = directory.getEntry("threshold-green-left", Texture.class);
        markers[GrayscaleTint.BLUE_INDEX] = directory.getEntry("threshold-blue-left", Texture.class);
        return markers;
    }

    private Texture[] loadThresholdRightMarkers(AssetDirectory directory) {
        Texture[] markers = new Texture[hpColorCount];
        markers[GrayscaleTint.RED_INDEX] = directory.getEntry("threshold-red-right", Texture.class);
        markers[GrayscaleTint.GREEN_INDEX] = directory.getEntry("threshold-green-right", Texture.class);
        markers[GrayscaleTint.BLUE_INDEX] = directory.getEntry("threshold-blue-right", Texture.class);
        return markers;
    }

    private Texture[][] loadThresholdIndicators(AssetDirectory directory) {
        // Rows are BELOW_INDEX, PERFECT_INDEX and ABOVE_INDEX, so indicatorCount must be at least
        // 3. Columns 0 to 2 are the per-color tints and column LINE_INDEX is the untinted line
        // layer drawn over them.
        Texture[][] markers = new Texture[indicatorCount][4];
        for (int i = 0; i < 3; i++) {
            markers[BELOW_INDEX][i] = GrayscaleTint.tintTexture(directory.getEntry("below_thresh_tint", Texture.class), i);
            markers[PERFECT_INDEX][i] = GrayscaleTint.tintTexture(directory.getEntry("in_thresh_tint", Texture.class), i);
            markers[ABOVE_INDEX][i] = GrayscaleTint.tintTexture(directory.getEntry("above_thresh_tint", Texture.class), i);
        }
        markers[BELOW_INDEX][GrayscaleTint.LINE_INDEX] = directory.getEntry("below_thresh_line", Texture.class);
        markers[PERFECT_INDEX][GrayscaleTint.LINE_INDEX] = directory.getEntry("in_thresh_line", Texture.class);
        markers[ABOVE_INDEX][GrayscaleTint.LINE_INDEX] = directory.getEntry("above_thresh_line", Texture.class);
        return markers;
    }

    private void drawThresholdBar(SpriteBatch batch, float currentPct, float[] threshold,
                                  int colorIndex, String colorName, float x, float y, float scale,
                                  InputController inputController) {
        // The clamped fraction picks one of the sheet frames, so frame 0 is 0% and the last frame
        // is 100%; with 100 frames, 0.5 gives round(0.5 * 99) = 50.
        int frameIndex = Math.round(Math.max(0f, Math.min(1f, currentPct)) * (thresholdBarFrameCount - 1));
        Texture barTexture = thresholdBarFrames[colorIndex][frameIndex];
        Texture topLayer = thresholdTopLayers[colorIndex];
        float barWidth = barTexture.getWidth() * scale;
        float barHeight = barTexture.getHeight() * scale;

        // Glow behind the bar when in range, and the status indicator to its left
		if (threshold != null && threshold.length == 2) {
			float tMin = Math.max(0f, Math.min(1f, threshold[0]));
			float tMax = Math.max(0f, Math.min(1f, threshold[1]));
			float clampedPct = Math.max(0f, Math.min(1f, currentPct));
			if (clampedPct >= tMin && clampedPct <= tMax) {
				drawThresholdGlow(batch, x, y, barWidth, barHeight);
			}
			// The indicator is a square 1.5 bar-heights wide, drawn flush against the bar's left
			// edge.
			drawThresholdIndicator(batch, thresholdIndicators[indicatorIndex(currentPct, tMin, tMax)],
				x - 1.5f * barHeight, y, 1.5f * barHeight, 1.5f * barHeight, colorIndex);
		}

        // Resets the tint left by the glow so the bar draws in its own colors.
        batch.setColor(Color.WHITE);
        batch.draw(barTexture, x, y, barWidth, barHeight);

        // The zero and max offsets are in sheet pixels and are scaled with the bar; the fill range
        // lies between them.
        float rangeStart = x + thresholdBarZeroOffset * scale;
        float rangeEnd = x + barWidth - thresholdBarMaxOffset * scale;
        // Kept at least 1 pixel so marker positions stay ordered even when the offsets exceed the
        // bar width.
        float rangeWidth = Math.max(1f, rangeEnd - rangeStart);

        // Draw the top layer
        batch.draw(topLayer, x, y, barWidth, barHeight);

        if (threshold != null && threshold.length == 2) {
            // For example, a 0.25 minimum lands a quarter of the way from rangeStart to rangeEnd.
            float minX = rangeStart + Math.max(0f, Math.min(1f, threshold[0])) * rangeWidth;
            float maxX = rangeStart + Math.max(0f, Math.min(1f, threshold[1])) * rangeWidth;
            drawThresholdMarker(batch, thresholdLeftMarkers[colorIndex], minX, y, barHeight, scale, thresholdLeftMarkerYOffset);
            drawThresholdMarker(batch, thresholdRightMarkers[colorIndex], maxX, y, barHeight, scale, thresholdRightMarkerYOffset);
        }

		drawThresholdPercentage(batch, currentPct, x, y, barHeight, scale);

        if (thresholdTextProbeEnabled) {
            updateThresholdTextProbe(inputController, colorName, x, y, barWidth, barHeight, scale);
        }
    }

	/**
	 * Both ends are inclusive, so a value exactly on min or max counts as perfect.
	 */
	private int indicatorIndex(float pct, float min, float max) {
		if (pct < min) {
			return BELOW_INDEX;
		} else if(pct > max) {
			return ABOVE_INDEX;
		} else {
			return PERFECT_INDEX;
		}
	}

    private void drawThresholdMarker(SpriteBatch batch, Texture marker, float centerX, float barY,
                                     float barHeight, float scale, float yOffset) {
        float markerWidth = marker.getWidth() * scale;
        float markerHeight = marker.getHeight() * scale;
        float markerX = centerX - markerWidth * 0.5f;
        // The marker is centered vertically on the bar, then shifted by its offset, which is
        // scaled like the bar.
        float markerY = barY + (barHeight - markerHeight) * 0.5f + yOffset * scale;

        batch.setColor(Color.WHITE);
        batch.draw(marker, markerX, markerY, markerWidth, markerHeight);
    }

    private void drawThresholdIndicator(SpriteBatch batch, Texture[] markers, float x, float y, float w, float h, int colorIdx) {
        batch.setColor(Color.WHITE);
        // The color-tinted layer is drawn first, then the shared line layer on top.
        batch.draw(markers[colorIdx], x, y, w, h);
        batch.draw(markers[GrayscaleTint.LINE_INDEX], x, y, w, h);
    }

    private void drawThresholdGlow(SpriteBatch batch, float x, float y, float barWidth, float barHeight) {
        float glowWidth = barWidth * thresholdGlowWidthScale;
        float glowHeight = barHeight * thresholdGlowHeightScale;
        float glowX = x + (barWidth - glowWidth) * 0.5f;
        // The Y offset is a fraction of bar height; the second term centers a glow taller than the
        // bar on it vertically.
        float glowY = y + barHeight * thresholdGlowYOffset - (glowHeight - barHeight) * 0.5f;

        // Alpha comes from thresholdGlowAlpha, not from the configured color's alpha.
        batch.setColor(thresholdGlowColor.r, thresholdGlowColor.g, thresholdGlowColor.b, thresholdGlowAlpha);
        batch.draw(thresholdGlow, glowX, glowY, glowWidth, glowHeight);
    }

    private void drawThresholdPercentage(SpriteBatch batch, float currentPct, float x, float y,
                                         float barHeight, float scale) {
        if (!thresholdTextEnabled || thresholdTextFont == null) {
            return;
        }

        float centerX = x + thresholdTextCenterX * scale;
        // The text center is measured down from the bar's top edge, in scaled sheet pixels.
        float centerY = y + barHeight - thresholdTextCenterYFromTop * scale;
        // Shows a whole percent of the clamped value, for example 0.456 gives "46".
        String percentageText = String.valueOf(Math.round(Math.max(0f, Math.min(1f, currentPct)) * 100f));

        FontLayoutHelper.drawCenteredText(batch, thresholdTextFont, percentageText, centerX, centerY,
            thresholdTextColor, thresholdTextFontScale);
    }

    private void updateThresholdTextProbe(InputController inputController, String colorName,
                                          float x, float y, float barWidth, float barHeight, float scale) {
        if (inputController == null) {
            return;
        }

        float mouseX = inputController.getMouseX();
        // Converted to a bottom-left origin to match the batch coordinates used for the bar.
        float mouseY = inputController.getMouseYBottom(Gdx.graphics.getHeight());
        boolean insideBar = mouseX >= x && mouseX <= x + barWidth
            && mouseY >= y && mouseY <= y + barHeight;
        if (!insideBar) {
            return;
        }

        probeMarkerX = mouseX;
        probeMarkerY = mouseY;

        // Dividing by scale turns screen offsets back into sheet pixels, the units used by the
        // text center and bar offsets.
        float localX = (mouseX - x) / scale;
        float localYFromTop = (y + barHeight - mouseY) / scale;
        probeOverlayText = String.format(
            "Threshold probe [%s] screen=(%.1f, %.1f) asset=(x=%.1f, y_from_top=%.1f)",
            colorName,
            mouseX,
            mouseY,
            localX,
            localYFromTop
        );

        // Logs only on a click, so hovering alone does not flood the console.
        if (inputController.didLeftClick()) {
            System.out.printf(
                "Threshold text probe [%s]: screen=(%.1f, %.1f), asset=(x=%.1f, y_from_top=%.1f)%n",
                colorName,
                mouseX,
                mouseY,
                localX,
                localYFromTop
            );
        }
    }

    private void drawProbeMarker(SpriteBatch batch) {
        // Negative coordinates mean no bar has been hovered yet. After a hover, the marker stays
        // at the last hovered point.
        if (probeMarkerX < 0f || probeMarkerY < 0f) {
            return;
        }

        float markerHalf = thresholdTextProbeMarkerSize * 0.5f;
        batch.setColor(Color.WHITE);
        // Draws a crosshair: a horizontal line and a vertical line, each
        // thresholdTextProbeMarkerSize long, crossing at the probe point.
        batch.draw(debugPixel, probeMarkerX - markerHalf, probeMarkerY, thresholdTextProbeMarkerSize, 1f);
        batch.draw(debugPixel, probeMarkerX, probeMarkerY - markerHalf, 1f, thresholdTextProbeMarkerSize);
    }

    private void drawProbeOverlay(SpriteBatch batch, float screenHeight) {
        if (thresholdTextFont == null || probeOverlayText == null || probeOverlayText.isEmpty()) {
            return;
        }

        // This changes the color of the shared font, and the change persists for later draws with
        // it.
        thresholdTextFont.setColor(Color.BLACK);
        // The overlay Y is measured from the top of the screen.
        thresholdTextFont.draw(batch, probeOverlayText, thresholdTextProbeOverlayX,
            screenHeight - thresholdTextProbeOverlayY);
    }

    private Texture createThresholdGlowTexture() {
        Pixmap glowPixmap = new Pixmap(thresholdGlowSize, thresholdGlowSize, Pixmap.Format.RGBA8888);
        // The size must be at least 2, or center is 0 and the divisions below give NaN.
        float center = (thresholdGlowSize - 1) * 0.5f;

        for (int py = 0; py < thresholdGlowSize; py++) {
            for (int px = 0; px < thresholdGlowSize; px++) {
                float dx = (px - center) / center;
                float dy = (py - center) / center;
                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                // Alpha falls off as (1 - distance)^2: 1 at the center, 0.25 halfway to the edge,
                // and 0 at the edge and in the corners.
                float normalized = Math.max(0f, 1f - distance);
                float alpha = normalized * normalized;

                // The texture is white so the batch color supplies the glow's hue at draw time.
                glowPixmap.setColor(1f, 1f, 1f, alpha);
                glowPixmap.drawPixel(px, py);
            }
        }

        // The pixmap is copied into the texture, so it can be disposed right away.
        Texture glowTexture = new Texture(glowPixmap);
        glowPixmap.dispose();
        return glowTexture;
    }

    private Texture createDebugPixel() {
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        return texture;
    }

    private Color readColor(JsonValue colorValue, Color fallback) {
        if (colorValue == null) {
            // A new instance, so changes never reach the caller's fallback.
            return new Color(fallback);
        }

        // Each missing channel falls back on its own, so a partial color object still works.
        return new Color(
            colorValue.getFloat("r", fallback.r),
            colorValue.getFloat("g", fallback.g),
            colorValue.getFloat("b", fallback.b),
            colorValue.getFloat("a", fallback.a)
        );
    }
}
