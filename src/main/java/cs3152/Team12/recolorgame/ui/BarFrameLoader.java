package cs3152.Team12.recolorgame.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;

import cs3152.Team12.recolorgame.graphics.GrayscaleTint;

import edu.cornell.gdiac.assets.AssetDirectory;

/**
 * Utility for slicing a gray sprite-sheet into individual frames and tinting them.
 *
 * <p>The sprite-sheet is treated as a uniform grid of frames read in row-major order.</p>
 */
public final class BarFrameLoader {

    private BarFrameLoader() {
        // Utility class — no instantiation.
    }

    /**
     * Slices a sprite-sheet into a 1D array of {@link Texture} frames.
     *
     * <p>The sheet is split into a uniform grid using the layout arguments to
     * compute each frame's pixel dimensions; frame {@code i} is read from grid
     * cell {@code (column = i % frameCols, row = i / frameCols)} so the layout
     * is row-major across the 1D array.</p>
     *
     * @param assets     the loaded asset directory holding the sprite-sheet
     * @param sheetKey   the asset key of the sheet texture
     * @param totalFrames the number of frames to extract
     * @param frameCols  number of columns in the sheet grid
     * @return the frames as a 1D array in row-major order; each frame must be disposed
     *     by the caller
     */
    public static Texture[] loadTextureFrames(AssetDirectory assets, String sheetKey,
                                              int totalFrames, int frameCols) {
        Pixmap[] pixmaps = loadPixmapFrames(assets, sheetKey, totalFrames, frameCols);
        Texture[] textures = new Texture[pixmaps.length];
        for (int i = 0; i < pixmaps.length; i++) {
            textures[i] = new Texture(pixmaps[i]);
            // The texture already holds the uploaded pixels, so the intermediate pixmap is
            // released at once.
            pixmaps[i].dispose();
        }
        return textures;
    }

    /**
     * Slices the sprite-sheet and returns the raw {@link Pixmap} frames so callers
     * can recolour them before converting to {@link Texture} objects.
     *
     * <p>Uses {@code frameRows = ceil(totalFrames / frameCols)} to determine the
     * number of rows. For a tightly packed sheet (e.g., 2x4 grid with no padding),
     * each frame occupies exactly {@code sheetWidth/frameCols x sheetHeight/frameRows}.</p>
     *
     * @param assets     the loaded asset directory holding the sprite-sheet
     * @param sheetKey   the asset key of the sheet texture
     * @param totalFrames the number of frames to extract
     * @param frameCols  number of columns in the sheet grid
     * @return the frame pixmaps in row-major order; each must be disposed by the caller
     */
    public static Pixmap[] loadPixmapFrames(AssetDirectory assets, String sheetKey,
                                             int totalFrames, int frameCols) {
        // Compute number of rows from frame count
        int frameRows = (totalFrames + frameCols - 1) / frameCols;
        // Ceiling division counts a partly filled last row. For example, 7 frames in 4 columns
        // gives (7+3)/4 = 2 rows, so each frame is half the sheet's height.
        return loadPixmapFrames(assets, sheetKey, totalFrames, frameCols, 0, frameRows);
    }

    /**
     * Slices the sprite-sheet and returns the raw {@link Pixmap} frames,
     * starting from a given row.
     *
     * @param assets      the loaded asset directory holding the sprite-sheet
     * @param sheetKey    the asset key of the sheet texture
     * @param totalFrames the number of frames to extract
     * @param frameCols   number of columns in the sheet grid
     * @param startRow    the first row in the sheet to read frames from
     * @param frameRows   total number of rows in the sheet (for frame size computation)
     * @return the frame pixmaps in row-major order; each must be disposed by the caller
     */
    public static Pixmap[] loadPixmapFrames(AssetDirectory assets, String sheetKey,
                                             int totalFrames, int frameCols, int startRow, int frameRows) {
        Texture sheet = assets.getEntry(sheetKey, Texture.class);
        TextureData sheetData = sheet.getTextureData();
        // consumePixmap requires prepared data, so prepare it first if the asset loader has not
        // already done so.
        if (!sheetData.isPrepared()) {
            sheetData.prepare();
        }
        // The sheet's TextureData hands over its pixmap here. It is disposed below only when
        // disposePixmap() says this caller owns it; otherwise the data still holds it.
        Pixmap sheetPixmap = sheetData.consumePixmap();

        // Integer division drops leftover edge pixels. For example, a 250-pixel-wide sheet with 4
        // columns gives 62-pixel frames and ignores the last 2 columns of pixels.
        int frameWidth = sheetPixmap.getWidth() / frameCols;
        int frameHeight = sheetPixmap.getHeight() / frameRows;

        Pixmap[] pixmaps = new Pixmap[totalFrames];
        for (int i = 0; i < totalFrames; i++) {
            int col = i % frameCols;
            // startRow only shifts where reading begins. The frame height still comes from the
            // full frameRows count.
            int row = startRow + (i / frameCols);

            // Each frame is a separate RGBA8888 copy, so the frames stay valid after the sheet
            // pixmap is released below.
            Pixmap frame = new Pixmap(frameWidth, frameHeight, Pixmap.Format.RGBA8888);
            frame.drawPixmap(sheetPixmap,
                    0, 0,
                    col * frameWidth, row * frameHeight, frameWidth, frameHeight);
            pixmaps[i] = frame;
        }

        if (sheetData.disposePixmap()) {
            sheetPixmap.dispose();
        }

        return pixmaps;
    }

    /**
     * Tints every gray frame with every hue slot, producing {@code hueSlots} independent
     * {@link Texture}s per frame (one per hue slot).
     *
     * <p>The source frames are assumed to be grayscale; each is recoloured via
     * {@link GrayscaleTint#tintPixmapPreserveLuminance} so that dark areas in
     * the original stay dark in the tinted result, while the hue carries the
     * requested slot's colour.</p>
     *
     * @param grayFrames the unmodified gray-scale sprite-sheet frames
     * @param hueSlots   the number of hue slots to generate
     * @return a 2D array indexed as {@code [hueSlot][frameIndex]}
     */
    public static Texture[][] createTintedTextureFrames(Pixmap[] grayFrames, int hueSlots) {
        // This produces hueSlots × frames textures, each owned by the caller. For example, 6 hues
        // and 8 frames give 48 textures.
        Texture[][] textures = new Texture[hueSlots][grayFrames.length];
        for (int hue = 0; hue < hueSlots; hue++) {
            Color tintColor = GrayscaleTint.tintForIndex(hue);
            for (int i = 0; i < grayFrames.length; i++) {
                Pixmap tinted = GrayscaleTint.tintPixmapPreserveLuminance(grayFrames[i], tintColor);
                textures[hue][i] = new Texture(tinted);
                // Only the tinted copy is disposed. The gray source frames stay with the caller so
                // they can be tinted again.
                tinted.dispose();
            }
        }
        return textures;
    }

    /**
     * Tints every gray frame with a single hue slot, producing one {@link Texture}
     * per frame.
     *
     * <p>This is a more memory-efficient variant when only one hue is needed at a
     * time.</p>
     *
     * @param grayFrames the unmodified gray-scale sprite-sheet frames
     * @param hueSlot    zero-based hue index
     * @return one tinted texture per frame
     */
    public static Texture[] createTintedTextureFramesForColor(Pixmap[] grayFrames, int hueSlot) {
        Texture[] textures = new Texture[grayFrames.length];
        Color tintColor = GrayscaleTint.tintForIndex(hueSlot);
        for (int i = 0; i < grayFrames.length; i++) {
            Pixmap tinted = GrayscaleTint.tintPixmapPreserveLuminance(grayFrames[i], tintColor);
            textures[i] = new Texture(tinted);
            tinted.dispose();
        }
        return textures;
    }

    /**
     * Disposes an array of pixmap frames.
     *
     * @param pixmaps the pixmaps to dispose
     */
    public static void disposePixmaps(Pixmap[] pixmaps) {
        // A null array and null entries are skipped, so partly filled arrays can be passed.
        if (pixmaps == null) return;
        for (Pixmap p : pixmaps) {
            if (p != null) p.dispose();
        }
    }
}
