/*
 * Draws the player's health HUD: one fill bar for each of red, green and blue, a top overlay
 * picked by the active paint color, and a pulsing red glow when total health is low. The
 * constructor reads sizes, sheet layout and pulse settings from the HUD config, falling back to
 * defaults. It also slices the sprite sheets into textures and builds the glow texture once. Each
 * draw picks a screen-dependent scale and anchors everything at the UI image's screen position. It
 * then paints back to front: the pulse, the three fill frames, then the overlay. dispose frees
 * every texture the constructor made.
 */
package cs3152.Team12.recolorgame.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.actors.characters.Player;
import cs3152.Team12.recolorgame.base.PaintColor;
import cs3152.Team12.recolorgame.graphics.GrayscaleTint;
import cs3152.Team12.recolorgame.ui.loading.UIImage;
import cs3152.Team12.recolorgame.world.Level;

import edu.cornell.gdiac.assets.AssetDirectory;
import edu.cornell.gdiac.graphics.SpriteBatch;

final class HealthBarRenderer {
    /**
     * Number of fill frames per color; frame 0 is drawn at zero fill and the last frame at full
     * fill.
     */
    private final int hpFrameCount;
    /**
     * Passed to the loader as both the frame count and the column count of the top-layer sheet.
     */
    private final int hpTopColumns;
    private final int hpBarSheetColumns;
    private final int hpColorCount;
    /**
     * Row-group indexes into the bar sheet, one group of rowsPerColor rows per color.
     */
    private final int hpBarRowRed;
    private final int hpBarRowGreen;
    private final int hpBarRowBlue;
    /**
     * Indexes into hpTopLayers for the overlay shown under each active color.
     */
    private final int hpTopRed;
    private final int hpTopGreen;
    private final int hpTopBlue;
    /**
     * Scale applied at the reference resolution, before clamping to the min and max scales.
     */
    private final float hpBarBaseScale;
    private final float hpBarMinScale;
    private final float hpBarMaxScale;
    private final float hpBarReferenceWidth;
    private final float hpBarReferenceHeight;
    private final float hpBarMarginLeft;
    private final float hpBarMarginBottom;
    private final UIImage uiImage;
    private final Texture[] hpTopLayers;
    private final Texture[][] hpBarFrames;
    /**
     * Padding in source pixels around the overlay silhouette where the glow fades out; it is also
     * the falloff radius.
     */
    private final int criticalPulseRadiusPixels;
    private final Texture criticalPulseTexture;
    private final HealthPulse healthPulse;
    /**
     * Reused on every draw; applyStyle overwrites all of its fields each call.
     */
    private final HealthPulse.Style pulseStyle = new HealthPulse.Style();

    HealthBarRenderer(AssetDirectory directory, JsonValue hudConfig, UIImage uiImage) {
        hpFrameCount = hudConfig.getInt("hp_frame_count", 20);
        hpTopColumns = hudConfig.getInt("hp_top_columns", 4);
        hpBarSheetColumns = hudConfig.getInt("hp_bar_sheet_columns", 10);
        hpColorCount = hudConfig.getInt("hp_color_count", 3);
        hpBarRowRed = hudConfig.getInt("hp_bar_row_red", 0);
        hpBarRowGreen = hudConfig.getInt("hp_bar_row_green", 1);
        hpBarRowBlue = hudConfig.getInt("hp_bar_row_blue", 2);
        hpTopRed = hudConfig.getInt("hp_top_red", 1);
        hpTopGreen = hudConfig.getInt("hp_top_green", 2);
        hpTopBlue = hudConfig.getInt("hp_top_blue", 3);
        hpBarBaseScale = hudConfig.getFloat("hp_bar_base_scale", 0.45f);
        hpBarMinScale = hudConfig.getFloat("hp_bar_min_scale", 0.30f);
        hpBarMaxScale = hudConfig.getFloat("hp_bar_max_scale", 0.55f);
        hpBarReferenceWidth = hudConfig.getFloat("hp_bar_reference_width", 1920f);
        hpBarReferenceHeight = hudConfig.getFloat("hp_bar_reference_height", 1080f);
        hpBarMarginLeft = hudConfig.getFloat("hp_bar_margin_left", 24f);
        hpBarMarginBottom = hudConfig.getFloat("hp_bar_margin_bottom", 24f);
        // Rounded and kept at least 1 so the glow canvas always has padding.
        criticalPulseRadiusPixels = Math.max(1,
                Math.round(hudConfig.getFloat("hp_pulse_padding", 12f)));
        healthPulse = new HealthPulse(
                hudConfig.getFloat("hp_critical_total_ratio", 0.25f),
                hudConfig.getFloat("hp_pulse_speed", 6f),
                hudConfig.getFloat("hp_critical_pulse_alpha_min", 0f),
                hudConfig.getFloat("hp_critical_pulse_alpha_max", 0.55f));
        this.uiImage = uiImage;

        // The glow is built from frame 0 while its pixmap is still alive, because
        // createTexturesAndDispose frees every pixmap right after uploading it.
        Pixmap[] hpTopPixmaps = BarFrameLoader.loadPixmapFrames(directory, "hp-top-sheet",
                hpTopColumns, hpTopColumns);
        criticalPulseTexture = createOuterGlowTexture(hpTopPixmaps[0], criticalPulseRadiusPixels);

        hpTopLayers = createTexturesAndDispose(hpTopPixmaps);
        hpBarFrames = loadHpBarFrames(directory);
    }

    void draw(SpriteBatch batch, Level currentLevel, PaintColor currentPaintColor, float width,
            float height, float uiTimeSeconds) {
        // Nothing is drawn without a level and a player.
        if (currentLevel == null || currentLevel.getPlayer() == null) {
            return;
        }

        Player player = currentLevel.getPlayer();
        // An explicit paint color wins; otherwise the player's own color selects the overlay.
        PaintColor activeColor = currentPaintColor != null ? currentPaintColor : player.getColor();

        // Each color owns a third of max health, using integer division; Math.max keeps the
        // divisor in drawSingleColorHealthBar nonzero. For example, max 10 gives 3 per color, and
        // max 2 gives 0, which is raised to 1.
        int maxColorHealth = Math.max(1, player.getMaxHealth() / 3);
        int topLayerIndex = topLayerForColorIndex(colorIndexForPaint(activeColor));

        Texture top = hpTopLayers[topLayerIndex];
        // The bar size comes from the overlay texture times the scale; all layers are stretched to
        // this same rectangle.
        float hpScale = computeHpBarScale(width, height);
        float barWidth = top.getWidth() * hpScale;
        float barHeight = top.getHeight() * hpScale;
        float barX = uiImage.screenBounds.x;
        float barY = uiImage.screenBounds.y;

        // Drawn first so the fill bars and overlay cover the glow's inner part.
        drawLowHealthPulse(batch, player, barX, barY, barWidth, uiTimeSeconds);

        // Indices follow colorIndexForPaint, the GrayscaleTint indices.
        drawSingleColorHealthBar(batch, barX, barY, barWidth, barHeight,
                player.getRedHealth(), maxColorHealth, GrayscaleTint.RED_INDEX);
        drawSingleColorHealthBar(batch, barX, barY, barWidth, barHeight,
                player.getGreenHealth(), maxColorHealth, GrayscaleTint.GREEN_INDEX);
        drawSingleColorHealthBar(batch, barX, barY, barWidth, barHeight,
                player.getBlueHealth(), maxColorHealth, GrayscaleTint.BLUE_INDEX);

        // The overlay goes last, untinted, over the three fill frames.
        batch.setColor(Color.WHITE);
        batch.draw(top, barX, barY, barWidth, barHeight);
    }

    void dispose() {
        // Null checks let dispose run over arrays with unfilled slots.
        for (Texture layer : hpTopLayers) {
            if (layer != null) {
                layer.dispose();
            }
        }
        criticalPulseTexture.dispose();
        for (Texture[] frameRow : hpBarFrames) {
            if (frameRow != null) {
                for (Texture frame : frameRow) {
                    if (frame != null) {
                        frame.dispose();
                    }
                }
            }
        }
    }

    private void drawLowHealthPulse(SpriteBatch batch, Player player, float barX, float barY,
            float barWidth, float uiTimeSeconds) {
        healthPulse.applyStyle(pulseStyle, player.getTotalHealth(), player.getMaxHealth(),
                uiTimeSeconds);

        if (!pulseStyle.active) {
            return;
        }

        // Recovers the scale from the drawn width; this assumes frame 0 has the same width as the
        // overlay drawn.
        float hpScale = barWidth / hpTopLayers[0].getWidth();
        // The glow canvas extends criticalPulseRadiusPixels past the overlay on each side, so it
        // is shifted by that padding times the scale. For example, padding 12 at scale 0.45 gives
        // an inset of 5.4.
        float pulseInset = criticalPulseRadiusPixels * hpScale;
        float pulseX = barX - pulseInset;
        float pulseY = barY - pulseInset;
        float pulseWidth = criticalPulseTexture.getWidth() * hpScale;
        float pulseHeight = criticalPulseTexture.getHeight() * hpScale;

        // A dark backing pass is drawn first and the bright red pass over it, using the same glow
        // shape.
        batch.setColor(pulseStyle.backingColor);
        batch.draw(criticalPulseTexture, pulseX, pulseY, pulseWidth, pulseHeight);
        batch.setColor(pulseStyle.color);
        batch.draw(criticalPulseTexture, pulseX, pulseY, pulseWidth, pulseHeight);
        // Resets the tint so later draws are not tinted red.
        batch.setColor(Color.WHITE);
    }

    private void drawSingleColorHealthBar(SpriteBatch batch, float x, float y, float barWidth,
            float barHeight, int currentHealth, int maxHealth, int colorIndex) {
        // Fill is clamped to 0..1, so health above the per-color share shows a full bar.
        float fill = Math.min(1f, Math.max(0f, currentHealth / (float) maxHealth));
        // For example, 2 of 3 health with 20 frames gives fill 0.667, and round(12.67) gives frame
        // 13.
        int frameIndex = Math.round(fill * (hpFrameCount - 1));
        batch.setColor(Color.WHITE);
        batch.draw(hpBarFrames[colorIndex][frameIndex], x, y, barWidth, barHeight);
    }

    private int colorIndexForPaint(PaintColor color) {
        // The switch expression has no default, so it must name each PaintColor constant.
        return switch (color) {
            case RED -> GrayscaleTint.RED_INDEX;
            case BLUE -> GrayscaleTint.BLUE_INDEX;
            case GREEN -> GrayscaleTint.GREEN_INDEX;
        };
    }

    private int topLayerForColorIndex(int colorIndex) {
        return switch (colorIndex) {
            case GrayscaleTint.RED_INDEX -> hpTopRed;
            case GrayscaleTint.BLUE_INDEX -> hpTopBlue;
            // Any index other than red or blue falls back to green.
            default -> hpTopGreen;
        };
    }

    private float computeHpBarScale(float screenWidth, float screenHeight) {
        float widthScale = screenWidth / hpBarReferenceWidth;
        float heightScale = screenHeight / hpBarReferenceHeight;
        // The tighter screen axis decides. At 1920x1080 the result is 0.45, and at 1280x720 it is
        // 0.30. At 3840x2160 it would be 0.9, which is then clamped to 0.55.
        float screenScale = Math.min(widthScale, heightScale) * hpBarBaseScale;
        return Math.max(hpBarMinScale, Math.min(hpBarMaxScale, screenScale));
    }

    private Texture[] createTexturesAndDispose(Pixmap[] pixmaps) {
        Texture[] textures = new Texture[pixmaps.length];
        for (int i = 0; i < pixmaps.length; i++) {
            // Each pixmap is freed right after upload, so the caller's array holds freed pixmaps
            // afterwards.
            textures[i] = new Texture(pixmaps[i]);
            pixmaps[i].dispose();
        }
        return textures;
    }

    /**
     * Converts an alpha mask into a soft outer glow. Interior transparent pixels are treated
     * as part of the bar, so the pulse only appears around the visible outer silhouette.
     */
    private Texture createOuterGlowTexture(Pixmap source, int radiusPixels) {
        // The canvas grows by the radius on every side so the glow fits outside the silhouette.
        // For example, a 200x40 source with radius 12 gives a 224x64 canvas.
        int safeRadius = Math.max(1, radiusPixels);
        int width = source.getWidth() + safeRadius * 2;
        int height = source.getHeight() + safeRadius * 2;
        boolean[][] opaque = createAlphaMask(source, safeRadius, width, height);
        boolean[][] filledSilhouette = HealthPulseMask.fillInterior(opaque);
        float[][] outerFalloff = HealthPulseMask.createOuterFalloff(filledSilhouette, safeRadius);

        Pixmap glow = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        // With blending off, drawPixel writes the given alpha directly instead of blending over
        // the clear fill.
        glow.setBlending(Pixmap.Blending.None);
        glow.setColor(Color.CLEAR);
        glow.fill();

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Cells with zero falloff stay fully transparent from the clear fill.
                if (outerFalloff[x][y] <= 0f) {
                    continue;
                }
                // The glow is white with alpha only, so the batch tint in drawLowHealthPulse
                // supplies its color.
                glow.setColor(1f, 1f, 1f, outerFalloff[x][y]);
                glow.drawPixel(x, y);
            }
        }

        Texture texture = new Texture(glow);
        glow.dispose();
        return texture;
    }

    private boolean[][] createAlphaMask(Pixmap source, int offset, int width, int height) {
        boolean[][] mask = new boolean[width][height];
        for (int x = 0; x < source.getWidth(); x++) {
            for (int y = 0; y < source.getHeight(); y++) {
                // In libGDX's RGBA8888 pixel value the low byte is alpha. Pixels with alpha above
                // 16 count as opaque and are shifted into the padded canvas.
                mask[x + offset][y + offset] = (source.getPixel(x, y) & 0xff) > 16;
            }
        }
        return mask;
    }

    private Texture[][] loadHpBarFrames(AssetDirectory directory) {
        // Ceiling division gives the rows each color occupies. For example, 20 frames in 10
        // columns gives 2 rows per color, and 3 colors give 6 rows in total.
        int rowsPerColor = (hpFrameCount + hpBarSheetColumns - 1) / hpBarSheetColumns;
        int totalRows = rowsPerColor * hpColorCount;
        // The outer index is the same color index that draw passes to drawSingleColorHealthBar.
        Texture[][] frames = new Texture[hpColorCount][hpFrameCount];

        for (int colorIndex = 0; colorIndex < hpColorCount; colorIndex++) {
            int rowGroup = hpBarRowForColorIndex(colorIndex);
            // Reads this color's block of rows, starting at its row group times rowsPerColor.
            Pixmap[] grayFrames = BarFrameLoader.loadPixmapFrames(directory, "hp-bars-sheet",
                    hpFrameCount, hpBarSheetColumns, rowGroup * rowsPerColor, totalRows);
            frames[colorIndex] = BarFrameLoader.createTintedTextureFramesForColor(grayFrames,
                    colorIndex);
            // The gray pixmaps are only a source for the tinted textures and are freed once those
            // exist.
            BarFrameLoader.disposePixmaps(grayFrames);
        }
        return frames;
    }

    private int hpBarRowForColorIndex(int colorIndex) {
        return switch (colorIndex) {
            case GrayscaleTint.RED_INDEX -> hpBarRowRed;
            case GrayscaleTint.BLUE_INDEX -> hpBarRowBlue;
            // As with the overlay, indexes other than red and blue fall back to green.
            default -> hpBarRowGreen;
        };
    }
}
