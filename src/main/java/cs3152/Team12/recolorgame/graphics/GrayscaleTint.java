/*
 * Builds colour-tinted copies of grayscale art: each pixel keeps its alpha and its Rec. 709
 * luminance but takes its hue from a Paint.PRIMARY_COLORS entry. indexForPaintColor and
 * tintForIndex map a PaintColor to an index and then to a tint colour. tintPixelPreserveLuminance
 * does the per-pixel work and tintPixmapPreserveLuminance applies it over a Pixmap. tintTexture
 * and tintAnimationSheet read a Texture's pixels back, tint them and upload new Textures that the
 * caller owns.
 */
package cs3152.Team12.recolorgame.graphics;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import cs3152.Team12.recolorgame.base.PaintColor;
import cs3152.Team12.recolorgame.world.Paint;

import java.util.HashMap;

/**
 * Shared grayscale-art tinting helpers.
 */
public final class GrayscaleTint {
    /**
     * Rec. 709 luminance weights; they sum to 1, so a gray pixel's luminance equals its channel
     * value.
     */
    private static final float WR = 0.2126F;
    private static final float WG = 0.7152F;
    private static final float WB = 0.0722F;
    /**
     * Guards the division by tint luminance and absorbs float error in the luminance comparison.
     */
    private static final float EPS = 0.000001F;

    /**
     * Indices into Paint.PRIMARY_COLORS.
     */
    public static final int RED_INDEX = 0;
    public static final int BLUE_INDEX = 1;
    public static final int GREEN_INDEX = 2;
    public static final int TINT_INDEX = RED_INDEX;
    /**
     * Evaluates to 0 + 2 + 1 = 3.
     */
    public static final int LINE_INDEX = RED_INDEX + GREEN_INDEX + BLUE_INDEX;

    private GrayscaleTint() {
    }

    public static int getTintCount() {
        return Paint.PRIMARY_COLORS.length;
    }

    public static Color tintForIndex(int colorIndex) {
        // Out-of-range indices such as -1 fall back to the entry at GREEN_INDEX, which needs the
        // array to hold at least three entries.
        if (colorIndex < 0 || colorIndex >= Paint.PRIMARY_COLORS.length) {
            return Paint.PRIMARY_COLORS[GREEN_INDEX];
        }
        return Paint.PRIMARY_COLORS[colorIndex];
    }

    /** Maps red and blue to their tint indices; anything else uses the green index. */
    public static int indexForPaintColor(PaintColor color) {
        // Null is treated like any non-red, non-blue colour.
        if (color == null) {
            return GREEN_INDEX;
        }
        switch (color) {
            case RED:
                return RED_INDEX;
            case BLUE:
                return BLUE_INDEX;
            default:
                return GREEN_INDEX;
        }
    }

    /**
     * Preserves source luminance and only takes saturation direction from the tint color.
     */
    public static Pixmap tintPixmapPreserveLuminance(Pixmap source, Color tintColor) {
        // The result is always RGBA8888 at the source size, and the caller must dispose it.
        Pixmap tinted = new Pixmap(source.getWidth(), source.getHeight(), Pixmap.Format.RGBA8888);
        for (int yy = 0; yy < source.getHeight(); yy++) {
            for (int xx = 0; xx < source.getWidth(); xx++) {
                tinted.drawPixel(xx, yy, tintPixelPreserveLuminance(source.getPixel(xx, yy), tintColor));
            }
        }
        return tinted;
    }

    public static int tintPixelPreserveLuminance(int pixel, Color tintColor) {
        // Unpacks 0xRRGGBBAA; the unsigned shift keeps the red byte non-negative.
        int r = (pixel >>> 24) & 0xFF;
        int g = (pixel >>> 16) & 0xFF;
        int b = (pixel >>> 8) & 0xFF;
        int a = pixel & 0xFF;
        // Fully transparent pixels become 0 in every channel, not only alpha.
        if (a == 0) {
            return 0;
        }

        float rf = r / 255.0F;
        float gf = g / 255.0F;
        float bf = b / 255.0F;
        float sourceLum = WR * rf + WG * gf + WB * bf;

        float tintLum = WR * tintColor.r + WG * tintColor.g + WB * tintColor.b;

        float outR;
        float outG;
        float outB;
        // A black tint carries no hue, so the pixel becomes gray at the source luminance.
        if (tintLum <= EPS) {
            outR = sourceLum;
            outG = sourceLum;
            outB = sourceLum;
        } else {
            // Scaling the tint by sourceLum / tintLum gives it the source luminance. Example:
            // source gray 32 (0.1255) with tint (1,0,0) has tintLum 0.2126 and scale 0.590, giving
            // red 151 with green and blue 0. A brighter source pushes the channel past 1, and the
            // clamp limits it.
            float scale = sourceLum / tintLum;
            outR = Math.max(0.0F, Math.min(1.0F, tintColor.r * scale));
            outG = Math.max(0.0F, Math.min(1.0F, tintColor.g * scale));
            outB = Math.max(0.0F, Math.min(1.0F, tintColor.b * scale));
        }

        // Clipping into [0,1] can raise luminance; scale back toward source luminance to retain grayscale depth.
        float outLum = WR * outR + WG * outG + WB * outB;
        // Only an excess beyond EPS is corrected; multiplying by sourceLum / outLum brings the
        // output luminance back to the source value.
        if (outLum > sourceLum + EPS) {
            float cap = sourceLum / outLum;
            outR *= cap;
            outG *= cap;
            outB *= cap;
        }

        // Rounds each channel into 0..255 and repacks it with the original alpha byte.
        int tr = Math.max(0, Math.min(255, Math.round(outR * 255.0F)));
        int tg = Math.max(0, Math.min(255, Math.round(outG * 255.0F)));
        int tb = Math.max(0, Math.min(255, Math.round(outB * 255.0F)));
        return (tr << 24) | (tg << 16) | (tb << 8) | a;
    }

    /**
     * Tints a grayscale animation sheet into one {@link Animation} per {@link PaintColor}.
     * Caller must dispose returned textures and regions in the map.
     */
    public static HashMap<PaintColor, Animation<TextureRegion>> tintAnimationSheet(
            Texture sheet,
            int frameCount,
            float frameDuration,
            float strength,
            float contrast) {
        // A null sheet yields an empty map.
        HashMap<PaintColor, Animation<TextureRegion>> result = new HashMap<>();
        if (sheet == null) {
            return result;
        }

        // prepare must precede consumePixmap, which hands back the texture's pixel data as a
        // CPU-side Pixmap.
        sheet.getTextureData().prepare();
        Pixmap gpuPixmap = sheet.getTextureData().consumePixmap();
        // Integer division: a 400-pixel-wide sheet with 4 frames gives 100-pixel frames, and
        // frameCount must be positive.
        int frameWidth = sheet.getWidth() / frameCount;
        int frameHeight = sheet.getHeight();

        // One new Texture per PaintColor value, even when several values share a tint index.
        for (PaintColor paintColor : PaintColor.values()) {
            int index = indexForPaintColor(paintColor);
            Color tint = tintForIndex(index);
            Pixmap tinted = tintPixmapPreserveLuminance(gpuPixmap, tint);
            Texture tintedTex = new Texture(tinted);
            // split cuts the texture into a grid; only the first row is kept, so the sheet is read
            // as one horizontal strip of frames.
            TextureRegion[][] tmp = TextureRegion.split(tintedTex, frameWidth, frameHeight);
            TextureRegion[] frames = new TextureRegion[frameCount];
            System.arraycopy(tmp[0], 0, frames, 0, frameCount);
            result.put(paintColor, new Animation<>(frameDuration, frames));
            // The pixels were uploaded when the Texture was constructed, so the intermediate
            // Pixmap is freed right away.
            tinted.dispose();
        }
        gpuPixmap.dispose();
        return result;
    }

    /**
     * Tints a full texture into a new texture preserving source alpha/luminance.
     */
    public static Texture tintTexture(Texture source, int colorIndex) {
        Color tint = tintForIndex(colorIndex);
        source.getTextureData().prepare();
        Pixmap sourcePixmap = source.getTextureData().consumePixmap();

        // Redraws the source into a fresh RGBA8888 Pixmap so tinting reads a known format, then
        // frees the source Pixmap.
        Pixmap copy = new Pixmap(sourcePixmap.getWidth(), sourcePixmap.getHeight(), Pixmap.Format.RGBA8888);
        copy.drawPixmap(sourcePixmap, 0, 0);
        sourcePixmap.dispose();

        Pixmap tinted = tintPixmapPreserveLuminance(copy, tint);
        copy.dispose();

        // tinted is freed once uploaded, and the caller owns and must dispose the returned
        // Texture.
        Texture result = new Texture(tinted);
        tinted.dispose();
        return result;
    }
}
