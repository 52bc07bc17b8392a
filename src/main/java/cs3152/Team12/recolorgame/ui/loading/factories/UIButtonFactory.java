package cs3152.Team12.recolorgame.ui.loading.factories;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.ui.loading.UIButton;
import cs3152.Team12.recolorgame.ui.loading.UILoadContext;
import cs3152.Team12.recolorgame.world.loading.TiledJsonUtils;

/**
 * Factory for creating UIButton instances.
 * Loads button tile from tileset via GID.
 *
 * The object's name is used as the button id; if missing, "button_<index>" is used.
 *
 * <p> Custom properties read from Tiled. May be a subset of the following:
 *     "action_id" : identifier of the action the button triggers.
 *     "exit_code" : integer exit code to send (defaults to -1).
 */
public class UIButtonFactory implements UIObjectFactory {
    /** Mask for clearing Tiled GID flip flags. */
    private static final long TILED_GID_MASK = 0x0FFFFFFFL;

    @Override
    public String key() {
        return "button";
    }

    @Override
    public void create(UILoadContext context, JsonValue object, int index) {
        UIButton button = new UIButton();
        button.id = object.getString("name", "button_" + index);
        context.normalizeBounds(object, button);

        // Load tile texture
        int gid = (int)(object.getInt("gid", 0) & TILED_GID_MASK);

        // The top four bits of a Tiled GID hold flip flags and are cleared first, so a flipped
        // tile stored as 0x80000005 looks up tile 5.
        TextureRegion region = context.tileTextureMap().get(gid);
        // Without a region the button keeps no texture, no normY and no hit mask, but its action
        // and exit code are still read and it is still added.
        if (region != null) {
            button.texture = region;

            // Set normY for Y-down layers
            float objY = object.getFloat("y", 0f);
            // Flips Tiled's Y-down object y into a 0..1 fraction from the bottom; with a 720-pixel
            // map and y = 600 this gives 0.1667.
            button.normY = (context.mapHeightPixels() - objY) / context.mapHeightPixels();

            // Generate pixel-perfect hit mask if possible
            generateHitMask(button, region);
        } else {
            System.err.println("WARNING: No TextureRegion found in tileset for GID " + gid +
                             " on button '" + button.id + "'");
        }

        // Load action_id and exit_code
        button.actionId = TiledJsonUtils.readObjectProperty(object, "action_id");
        button.exitCode = TiledJsonUtils.parseIntOrDefault(
            TiledJsonUtils.readObjectProperty(object, "exit_code"), -1);

        context.elements().add(button);
    }

    /**
     * Generate boolean hit mask from texture alpha.
     *
     * @param button The button to create mask for
     * @param region The texture region containing the button graphic
     */
    private void generateHitMask(UIButton button, TextureRegion region) {
        Texture rawTexture = region.getTexture();
        Pixmap pixmap = null;

        try {
            // Ensure TextureData is prepared for CPU access
            if (!rawTexture.getTextureData().isPrepared()) {
                // consumePixmap requires prepared texture data.
                rawTexture.getTextureData().prepare();
            }

            // Get pixmap from texture data
            pixmap = rawTexture.getTextureData().consumePixmap();

            int w = region.getRegionWidth();
            int h = region.getRegionHeight();
            int startX = region.getRegionX();
            int startY = region.getRegionY();

            // Initialize hit mask
            button.hitMask = new boolean[w][h];

            // Scan pixels and mark opaque regions as clickable
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    // getPixel returns RGBA8888, so the low byte is alpha.
                    int pixel = pixmap.getPixel(startX + x, startY + y);
                    int alpha = pixel & 0xFF;
                    // Alpha 128 and up counts as clickable, so half-transparent edge pixels are
                    // excluded.
                    button.hitMask[x][y] = (alpha > 127);
                }
            }

        } catch (Exception e) {
            System.err.println("WARNING: Failed to generate hit mask for button '" + button.id +
                             "'. Falling back to AABB.");
        } finally {
            // disposePixmap() is true only when the caller owns the pixmap; otherwise it belongs
            // to the texture data and must not be disposed here.
            if (pixmap != null && rawTexture.getTextureData().disposePixmap()) {
                pixmap.dispose();
            }
        }
    }
}
