package cs3152.Team12.recolorgame.graphics;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.utils.Align;

import cs3152.Team12.recolorgame.ui.loading.UILabel;

import edu.cornell.gdiac.graphics.SpriteBatch;

/**
 * Shared font positioning helpers for HUD/UI labels.
 */
public final class FontLayoutHelper {
    /**
     * Every call overwrites this one shared layout, so calls must not run concurrently.
     */
    private static final GlyphLayout GLYPH_LAYOUT = new GlyphLayout();

    private FontLayoutHelper() {
    }

    /**
     * Draws a {@link UILabel} inside {@code label.screenBounds} with horizontal alignment from the label.
     */
    public static void drawAlignedLabel(SpriteBatch batch, UILabel label) {
        drawAlignedLabel(batch, label, 0.0f);
    }

    /**
     * Same as {@link #drawAlignedLabel(SpriteBatch, UILabel)} with a Y nudge (+ moves text up) while keeping alignment/wrapping.
     */
    public static void drawAlignedLabel(SpriteBatch batch, UILabel label, float yOffset) {
        if (batch == null || label == null || label.font == null) {
            return;
        }

        GLYPH_LAYOUT.setText(label.font, label.text);
        // BitmapFont draws with y at the top of the text. Example: bounds y=100, height=40, text
        // height 20 gives drawY=130, so the text spans 110..130, centred.
        float drawY = label.screenBounds.y + (label.screenBounds.height + GLYPH_LAYOUT.height) * 0.5f + yOffset;

        // Left alignment ignores the bounds width, so long text runs past the right edge. Neither
        // path wraps, which keeps the measured height valid.
        if (label.hAlign == Align.left) {
            label.font.draw(batch, label.text, label.screenBounds.x, drawY);
            return;
        }

        label.font.draw(
                batch,
                label.text,
                label.screenBounds.x,
                drawY,
                label.screenBounds.width,
                label.hAlign,
                false
        );
    }

    /**
     * Draws a {@link UILabel} centered both horizontally and vertically within {@code label.screenBounds}.
     */
    public static void drawCenteredLabel(SpriteBatch batch, UILabel label, float yOffset) {
        if (batch == null || label == null || label.font == null) {
            return;
        }

        GLYPH_LAYOUT.setText(label.font, label.text);
        // Uses the measured width, so alignment from hAlign is ignored here.
        float drawX = label.screenBounds.x + (label.screenBounds.width - GLYPH_LAYOUT.width) * 0.5f;
        float drawY = label.screenBounds.y + (label.screenBounds.height + GLYPH_LAYOUT.height) * 0.5f + yOffset;
        label.font.draw(batch, label.text, drawX, drawY);
    }

    /**
     * Draws text centered horizontally and vertically on the given point.
     */
    public static void drawCenteredText(SpriteBatch batch, BitmapFont font, String text, float centerX, float centerY, Color color) {
        drawCenteredText(batch, font, text, centerX, centerY, color, 1.0f);
    }

    /**
     * Draws text centered horizontally and vertically on the given point with temporary font scaling.
     */
    public static void drawCenteredText(SpriteBatch batch, BitmapFont font, String text, float centerX, float centerY, Color color, float fontScale) {
        if (batch == null || font == null || text == null) {
            return;
        }

        // A copy is kept because setColor below would change the font's colour in place.
        Color previousColor = font.getColor().cpy();
        float previousScaleX = font.getData().scaleX;
        float previousScaleY = font.getData().scaleY;

        if (color != null) {
            font.setColor(color);
        }
        // Scales relative to the current scale, so 1.0 leaves it unchanged. Measuring after
        // scaling makes the layout match the drawn size.
        font.getData().setScale(previousScaleX * fontScale, previousScaleY * fontScale);

        GLYPH_LAYOUT.setText(font, text);
        float drawX = centerX - (GLYPH_LAYOUT.width * 0.5f);
        // Adding half the height centres vertically because y is the top of the text.
        float drawY = centerY + (GLYPH_LAYOUT.height * 0.5f);
        font.draw(batch, text, drawX, drawY);

        // Restores the shared font so later users see its original scale and colour.
        font.getData().setScale(previousScaleX, previousScaleY);
        font.setColor(previousColor);
    }
}
