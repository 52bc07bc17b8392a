package cs3152.Team12.recolorgame.systems;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.actors.characters.Player;
import cs3152.Team12.recolorgame.base.PaintColor;
import cs3152.Team12.recolorgame.graphics.ColorblindDaltonizer;
import cs3152.Team12.recolorgame.graphics.ColorblindSettings;
import cs3152.Team12.recolorgame.graphics.GrayscaleTint;
import cs3152.Team12.recolorgame.ui.BarFrameLoader;
import cs3152.Team12.recolorgame.world.Level;

import edu.cornell.gdiac.assets.AssetDirectory;

/**
 * Controller for in-game cursor state and paint bar animation.
 *
 * <p>Input custom cursor layer composition.
 * <ul>
 *   <li>Composes transparent "top-only" feedback states over an animated color
 *       bar layer.</li>
 *   <li>Maps player health to a 100-frame bar index and tints grayscale bars
 *       at runtime.</li>
 *   <li>Caches composed cursors by state/color/frame.</li>
 *   <li>Rebuilds cached cursors when colorblind assist mode changes.</li>
 * </ul>
 */
public class CursorController {
    /** Fallback hotspot used when `/constants` cursor settings are missing. */
    private static final int DEFAULT_BASE_HOTSPOT = 4;
    /** Number of bar frames in the `cursor-bars-sheet` animation. */
    private static final int BAR_FRAME_COUNT = 100;
    /** Column count of the bar spritesheet. */
    private static final int BAR_SHEET_COLUMNS = 10;
    /** Flattened cache axis for default cursor state. */
    private static final int STATE_DEFAULT = 0;
    /** Flattened cache axis for absorbable state. */
    private static final int STATE_ABSORBABLE = 1;
    /** Flattened cache axis for unabsorbable state. */
    private static final int STATE_UNABSORBABLE = 2;
    /** Flattened cache axis for absorbable-but-out-of-range state. */
    private static final int STATE_ABSORBABLE_OOR = 3;
    /** Cached UI cursors by assist mode (0..3). */
    private static final Cursor[] uiCursors = new Cursor[4];

    /** Hotspot offset used when producing custom cursors from composed bitmaps. */
    private final int baseHotspot;
    /** Square size used for composed cursor bitmaps. */
    private final int targetCursorSize;
    /** Source of cursor state transitions and range checks. */
    private final AbsorbController absorbController;
    /** Grayscale bar animation frames. */
    private final Pixmap[] barFrames;

    /** Current logical cursor mode. */
    private AbsorbController.CursorState cursorState = AbsorbController.CursorState.DEFAULT;
    /** Cache key index for currently active cursor state. */
    private int lastStateIndex = -1;
    /** Cache key index for currently active paint color. */
    private int lastColorIndex = -1;
    /** Cache key index for currently active bar frame. */
    private int lastFrameIndex = -1;
    /** Cache key for currently applied assist mode. */
    private int lastAssistMode = -1;

    public CursorController(AssetDirectory assetDirectory, AbsorbController absorbController) {
        this.absorbController = absorbController;
        JsonValue constants = assetDirectory.getEntry("constants", JsonValue.class);
        JsonValue cursorSettings = constants == null ? null : constants.get("cursor");
        int configuredHotspot = cursorSettings == null ? DEFAULT_BASE_HOTSPOT
                : cursorSettings.getInt("base_hotspot", DEFAULT_BASE_HOTSPOT);
        this.topLayers = new Pixmap[4];
        topLayers[STATE_DEFAULT] = createPixmap(assetDirectory, "cursor-top-default");
        topLayers[STATE_ABSORBABLE] = createPixmap(assetDirectory, "cursor-top-absorbable");
        topLayers[STATE_UNABSORBABLE] = createPixmap(assetDirectory, "cursor-top-unabsorbable");
        topLayers[STATE_ABSORBABLE_OOR] = createPixmap(assetDirectory, "cursor-top-absorbable-oor");
        // The default top layer's width sets the square size for every composed cursor. Bar frames
        // and the other top layers are drawn at 0,0 and clipped to it.
        this.targetCursorSize = topLayers[STATE_DEFAULT].getWidth();
        // Clamps the hotspot into 0..size-1 so it always lies inside the cursor bitmap, e.g. a
        // configured 40 on a 32-pixel cursor becomes 31.
        this.baseHotspot = Math.max(0, Math.min(configuredHotspot, targetCursorSize - 1));
        this.barFrames = loadBarFrames(assetDirectory);
        // Entries are built lazily on first use. There are at most 4 states times the tint count
        // times 100 frames.
        this.composedCursors = new Cursor[4][GrayscaleTint.getTintCount()][BAR_FRAME_COUNT];
    }

    /** Top-only feedback layer per cursor state. */
    private final Pixmap[] topLayers;
    /** Cursor cache indexed by [state][color][barFrame]. */
    private final Cursor[][][] composedCursors;

    /**
     * Copies a managed texture into an owned RGBA8888 pixmap safe for caching.
     *
     * @param assetDirectory asset source.
     * @param name texture asset key.
     * @return copied pixmap.
     */
    private Pixmap createPixmap(AssetDirectory assetDirectory, String name) {
        Texture tex = assetDirectory.getEntry(name, Texture.class);
        return createPixmapFromTexture(tex);
    }

    /**
     * Converts a texture to a standalone {@link Pixmap}.
     *
     * @param tex texture to read.
     * @return independent pixmap copy (caller owns and must dispose).
     */
    private static Pixmap createPixmapFromTexture(Texture tex) {
        TextureData data = tex.getTextureData();
        // consumePixmap needs prepared data, so unprepared texture data is prepared first.
        if (!data.isPrepared()) {
            data.prepare();
        }
        Pixmap sourcePixmap = data.consumePixmap();
        // The copy is always RGBA8888, whatever the source format. The alpha read in
        // applyColorAssistToPixmap and libGDX's newCursor both depend on that format.
        Pixmap copy = new Pixmap(sourcePixmap.getWidth(), sourcePixmap.getHeight(), Pixmap.Format.RGBA8888);
        copy.drawPixmap(sourcePixmap, 0, 0);
        // disposePixmap reports whether the consumer owns the returned pixmap. Only then is the
        // source disposed; otherwise the texture data still owns it.
        if (data.disposePixmap()) {
            sourcePixmap.dispose();
        }
        return copy;
    }

    /**
     * Loads and slices the bar spritesheet into individual pixmaps.
     *
     * @param assetDirectory asset source.
     * @return individual bar-frame pixmaps.
     */
    private Pixmap[] loadBarFrames(AssetDirectory assetDirectory) {
        // The 100 frames are laid out in 10 columns, so 10 rows.
        return BarFrameLoader.loadPixmapFrames(assetDirectory, "cursor-bars-sheet",
                BAR_FRAME_COUNT, BAR_SHEET_COLUMNS);
    }

    /**
     * Maps logical cursor state to composed-state cache index.
     *
     * @param state current cursor state.
     * @return state cache index.
     */
    private int mapStateIndex(AbsorbController.CursorState state) {
        switch (state) {
            case ABSORBABLE:
                return STATE_ABSORBABLE;
            case UNABSORBABLE:
                return STATE_UNABSORBABLE;
            case ABSORBABLE_OUT_OF_RANGE:
                return STATE_ABSORBABLE_OOR;
            case DEFAULT:
            default:
                return STATE_DEFAULT;
        }
    }

    /**
     * Maps player color to tint cache index.
     *
     * @param color player color (nullable).
     * @return tint cache index.
     */
    private int mapColorIndex(PaintColor color) {
        return GrayscaleTint.indexForPaintColor(color);
    }

    /**
     * Converts player health to bar frame index (0..99).
     *
     * <p>One third of max health makes up a full bar.
     *
     * @param player player reference.
     * @return bar frame index.
     */
    private int resolveBarFrame(Player player) {
        if (player == null) {
            // With no player the bar is drawn full.
            return BAR_FRAME_COUNT - 1;
        }
        // A third of max health fills the bar, e.g. max 90 gives 30 per color, and 15 health gives
        // ratio 0.5, so frame round(49.5) = 50. The floor of 1 avoids dividing by zero when max
        // health is under 3.
        float maxPerColor = Math.max(1f, player.getMaxHealth() / 3f);
        float ratio = player.getCurrentHealth() / maxPerColor;
        // Health above a third of max clamps to the full frame 99, and negative health clamps to
        // frame 0.
        ratio = Math.max(0f, Math.min(1f, ratio));
        return Math.round(ratio * (BAR_FRAME_COUNT - 1));
    }

    /**
     * Tints a grayscale bar frame.
     *
     * @param grayFrame source grayscale frame.
     * @param tintColor target tint color.
     * @return new tinted pixmap.
     */
    private Pixmap tintBarFrame(Pixmap grayFrame, Color tintColor) {
        return GrayscaleTint.tintPixmapPreserveLuminance(grayFrame, tintColor);
    }

    /**
     * Returns/creates a composed cursor for a given state/color/frame tuple.
     *
     * @param stateIndex cursor state cache axis.
     * @param colorIndex color cache axis.
     * @param frameIndex bar-frame cache axis.
     * @return cached composed cursor.
     */
    private Cursor getComposedCursor(int stateIndex, int colorIndex, int frameIndex) {
        Cursor cached = composedCursors[stateIndex][colorIndex][frameIndex];
        if (cached != null) {
            return cached;
        }
        Pixmap tintedBar = tintBarFrame(barFrames[frameIndex], GrayscaleTint.tintForIndex(colorIndex));
        Pixmap composed = new Pixmap(targetCursorSize, targetCursorSize, Pixmap.Format.RGBA8888);
        // The bar is drawn first so the state's top layer sits over it.
        composed.drawPixmap(tintedBar, 0, 0);
        composed.drawPixmap(topLayers[stateIndex], 0, 0);
        // The tint call returns a new pixmap, which is released here once it is drawn.
        tintedBar.dispose();

        // Assist is applied after composing so both layers are daltonized. The mode is baked into
        // the cached cursor, which is why a mode change clears the cache.
        applyColorAssistToPixmap(composed, ColorblindSettings.getMode());

        Cursor cursor;
        // The finally disposes the bitmap even if cursor creation throws.
        try {
            cursor = Gdx.graphics.newCursor(composed, baseHotspot, baseHotspot);
        } finally {
            // The composed bitmap is no longer needed once the cursor is created.
            composed.dispose();
        }
        composedCursors[stateIndex][colorIndex][frameIndex] = cursor;
        return cursor;
    }

    /**
     * Invalidates cursor cache when assist mode changes at runtime.
     */
    private void ensureAssistModeCurrent() {
        int mode = ColorblindSettings.getMode();
        if (mode != lastAssistMode) {
            clearCursorCache();
            lastAssistMode = mode;
            // The currently set cursor was just disposed. Resetting the keys to -1 makes the next
            // update treat the state as changed and set a rebuilt cursor.
            lastStateIndex = -1;
            lastColorIndex = -1;
            lastFrameIndex = -1;
        }
    }

    /**
     * Disposes and clears all cached composed cursors.
     */
    private void clearCursorCache() {
        for (Cursor[][] composedCursor : composedCursors) {
            for (Cursor[] colorSet : composedCursor) {
                for (int frame = 0; frame < colorSet.length; frame++) {
                    if (colorSet[frame] != null) {
                        colorSet[frame].dispose();
                        colorSet[frame] = null;
                    }
                }
            }
        }
    }

    /**
     * Daltonizes visible pixels of a cursor bitmap in place.
     *
     * @param pixmap target RGBA8888 pixmap.
     * @param mode assist mode identifier.
     */
    private static void applyColorAssistToPixmap(Pixmap pixmap, int mode) {
        // MODE_OFF leaves the pixmap unchanged.
        if (mode == ColorblindSettings.MODE_OFF) {
            return;
        }
        for (int yy = 0; yy < pixmap.getHeight(); yy++) {
            for (int xx = 0; xx < pixmap.getWidth(); xx++) {
                int pixel = pixmap.getPixel(xx, yy);
                // getPixel returns RGBA8888, so the low byte is alpha. Fully transparent pixels
                // are skipped so the cursor's see-through area stays transparent after
                // daltonizing.
                int a = pixel & 0xff;
                if (a == 0) {
                    continue;
                }
                pixmap.drawPixel(xx, yy, ColorblindDaltonizer.daltonizePixelSrgb(pixel, mode));
            }
        }
    }

    /**
     * Sets the static UI/menu cursor (`cursor-top-default`) and applies assist mode.
     *
     * @param assetDirectory assets containing cursor texture.
     */
    public static void setUiCursor(AssetDirectory assetDirectory) {
        int mode = ColorblindSettings.getMode();
        // Unknown modes fall back to MODE_OFF so the index stays within uiCursors.
        if (mode < ColorblindSettings.MODE_OFF || mode > ColorblindSettings.MODE_MAX) {
            mode = ColorblindSettings.MODE_OFF;
        }
        // The UI cursor cache is static and shared by all instances. Each mode's cursor is built
        // once and kept until disposeUiCursors runs.
        Cursor cursor = uiCursors[mode];
        if (cursor == null) {
            cursor = buildUiCursor(assetDirectory, mode);
            uiCursors[mode] = cursor;
        }
        Gdx.graphics.setCursor(cursor);
    }

    /**
     * Builds a UI cursor for a given assist mode.
     *
     * @param assetDirectory assets containing static cursor texture.
     * @param mode assist mode identifier.
     * @return custom cursor.
     */
    private static Cursor buildUiCursor(AssetDirectory assetDirectory, int mode) {
        JsonValue constants = assetDirectory.getEntry("constants", JsonValue.class);
        JsonValue cursorSettings = constants == null ? null : constants.get("cursor");
        int configuredHotspot = cursorSettings == null ? DEFAULT_BASE_HOTSPOT
                : cursorSettings.getInt("base_hotspot", DEFAULT_BASE_HOTSPOT);
        Texture topTexture = assetDirectory.getEntry("cursor-top-default", Texture.class);
        Pixmap cursorPixmap = createPixmapFromTexture(topTexture);
        applyColorAssistToPixmap(cursorPixmap, mode);
        // This uses the same clamping as the constructor, applied to the static texture's width.
        int hotspot = Math.max(0, Math.min(configuredHotspot, cursorPixmap.getWidth() - 1));
        Cursor cursor;
        try {
            cursor = Gdx.graphics.newCursor(cursorPixmap, hotspot, hotspot);
        } finally {
            cursorPixmap.dispose();
        }
        return cursor;
    }

    /**
     * Disposes menu cursor cache entries for all assist modes.
     */
    public static void disposeUiCursors() {
        // The entries are nulled after disposal, so a later setUiCursor rebuilds instead of
        // reusing a disposed cursor.
        for (int ii = 0; ii < uiCursors.length; ii++) {
            if (uiCursors[ii] != null) {
                uiCursors[ii].dispose();
                uiCursors[ii] = null;
            }
        }
    }

    /**
     * Evaluates logical cursor state and applies a composed cursor when inputs change.
     *
     * @param level current level context.
     * @param mouseWorld world-space mouse position.
     * @param playerPos player world-space position.
     * @param paused pause flag.
     */
    public void update(Level level,
                Vector2 mouseWorld,
                Vector2 playerPos,
                boolean paused) {
        // This must run before a cursor is fetched, so a cached cursor from an old assist mode is
        // never applied.
        ensureAssistModeCurrent();
        AbsorbController.CursorState newState = absorbController.evaluateCursorState(level, mouseWorld, playerPos, paused);
        Player player = level == null ? null : level.getPlayer();
        int stateIndex = mapStateIndex(newState);
        int colorIndex = mapColorIndex(player == null ? null : player.getColor());
        int frameIndex = resolveBarFrame(player);
        // setCursor runs only when the state, color or frame differs from the last applied one.
        // This avoids re-setting the same cursor every frame.
        boolean changed = newState != cursorState
                || stateIndex != lastStateIndex
                || colorIndex != lastColorIndex
                || frameIndex != lastFrameIndex;

        if (changed) {
            cursorState = newState;
            lastStateIndex = stateIndex;
            lastColorIndex = colorIndex;
            lastFrameIndex = frameIndex;
            Gdx.graphics.setCursor(getComposedCursor(stateIndex, colorIndex, frameIndex));
        }
    }

    /**
     * Forces cursor to default gameplay mode (bars + default top).
     */
    public void setGameplayCursor() {
        ensureAssistModeCurrent();
        cursorState = AbsorbController.CursorState.DEFAULT;
        lastStateIndex = STATE_DEFAULT;
        // No player context here, so use a fixed tint index.
        lastColorIndex = GrayscaleTint.GREEN_INDEX;
        // The gameplay default shows a full bar.
        lastFrameIndex = BAR_FRAME_COUNT - 1;
        Gdx.graphics.setCursor(getComposedCursor(lastStateIndex, lastColorIndex, lastFrameIndex));
    }

    /**
     * Releases cursor cache and owned source pixmaps.
     */
    public void dispose() {
        // The system arrow is restored first, because the active cursor is one of the cached
        // cursors about to be disposed.
        Gdx.graphics.setSystemCursor(Cursor.SystemCursor.Arrow);
        clearCursorCache();
        // The top layers and bar frames are copies owned by this controller, so they are released
        // here.
        for (Pixmap topLayer : topLayers) {
            if (topLayer != null) {
                topLayer.dispose();
            }
        }
        for (Pixmap barFrame : barFrames) {
            if (barFrame != null) {
                barFrame.dispose();
            }
        }
    }
}
