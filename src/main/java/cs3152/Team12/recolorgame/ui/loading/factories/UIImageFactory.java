package cs3152.Team12.recolorgame.ui.loading.factories;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.ui.loading.UIImage;
import cs3152.Team12.recolorgame.ui.loading.UILoadContext;
import cs3152.Team12.recolorgame.world.loading.TiledJsonUtils;

/**
 * Factory for creating UIImage instances.
 * Supports both tileset-based textures (via GID) and standalone textures (via asset key).
 *
 * The object's name is used as the image id; if missing, "image_<index>" is used.
 *
 * <p> Custom properties read from the Tiled object:
 *     "texture_asset" : asset key of a standalone texture
 *     "image_id"      : integer image_id for identification (defaults to -1)
 */
public class UIImageFactory implements UIObjectFactory {
    /** Mask for clearing Tiled GID flip flags. */
    private static final long TILED_GID_MASK = 0x0FFFFFFFL;

    @Override
    public String key() {
        return "image";
    }

    @Override
    public void create(UILoadContext context, JsonValue object, int index) {
        UIImage image = new UIImage();
        image.id = object.getString("name", "image_" + index);
        context.normalizeBounds(object, image);

        // Priority 1: Standalone texture asset (texture_asset property)
        String textureAsset = TiledJsonUtils.readObjectProperty(object, "texture_asset");
        // texture_asset takes priority over the GID; an empty value counts as absent.
        if (textureAsset != null && !textureAsset.isEmpty()) {
            // A TextureRegion entry is tried first, then a plain Texture wrapped as a full-size
            // region.
            TextureRegion region = context.directory().getEntry(textureAsset, TextureRegion.class);
            if (region == null) {
                Texture tex = context.directory().getEntry(textureAsset, Texture.class);
                if (tex != null) {
                    region = new TextureRegion(tex);
                }
            }
            // If neither lookup succeeds the texture stays null with no warning, and the GID is
            // never consulted.
            image.texture = region;
        }
        // Priority 2: Tileset-based texture (GID)
        else {
            int gid = (int)(object.getInt("gid", 0) & TILED_GID_MASK);
            // GID 0 means no tile, so the image gets no texture and no warning.
            if (gid > 0) {
                TextureRegion region = context.tileTextureMap().get(gid);
                if (region != null) {
                    image.texture = region;

                    // Set normY for Y-down layers
                    float objY = object.getFloat("y", 0f);
                    // normY is set only on the tileset path; asset-based images keep the default.
                    image.normY = (context.mapHeightPixels() - objY) / context.mapHeightPixels();
                } else {
                    System.err.println("WARNING: No TextureRegion found for image '" + image.id +
                             "' (GID: " + gid + ")");
                }
            }
        }

        image.imageID = TiledJsonUtils.parseIntOrDefault(
            TiledJsonUtils.readObjectProperty(object, "image_id"), -1);

        context.elements().add(image);
    }
}
