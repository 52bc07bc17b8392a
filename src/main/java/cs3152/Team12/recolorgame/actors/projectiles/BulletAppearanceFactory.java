/*
 * Looks up bullet and splatter textures in the asset directory by paint color and applies them to
 * a bullet, building a fresh splatter animation on each call. A null color selects the uncolored
 * textures. Enemy bullets get the same appearance plus a reference to the enemy that fired them.
 */
package cs3152.Team12.recolorgame.actors.projectiles;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import cs3152.Team12.recolorgame.actors.characters.Enemy;
import cs3152.Team12.recolorgame.base.PaintColor;

import edu.cornell.gdiac.assets.AssetDirectory;

/** Resolves bullet textures/animations by paint color. */
final class BulletAppearanceFactory {
    /**
     * Each splatter sheet is expected to be a single row of this many equal-width frames.
     */
    private static final int SPLAT_FRAME_COUNT = 10;
    private static final float SPLAT_FRAME_DURATION = 0.1f;

    private final AssetDirectory directory;

    BulletAppearanceFactory(AssetDirectory directory) {
        this.directory = directory;
    }

    void apply(Bullet bullet, PaintColor paintColor) {
        bullet.setPaintColor(paintColor);
        bullet.setTexture(getBulletTexture(paintColor));
        bullet.splatAnimation = createSplatAnimation(paintColor);
    }

    void applyEnemy(Bullet bullet, PaintColor paintColor, Enemy source) {
        apply(bullet, paintColor);
        bullet.setSource(source);
    }

    private Animation<TextureRegion> createSplatAnimation(PaintColor color) {
        Texture splatSheet = getSplatTexture(color);
        // Integer division sets the frame width. For example, a 640 by 64 sheet splits into 64 by
        // 64 regions, and frames[0] is its only row.
        TextureRegion[][] frames = TextureRegion.split(
            splatSheet,
            splatSheet.getWidth() / SPLAT_FRAME_COUNT,
            splatSheet.getHeight());
        TextureRegion[] ordered = new TextureRegion[SPLAT_FRAME_COUNT];
        // Only the first ten regions of that row are copied, so any extra columns left by the
        // division are ignored.
        System.arraycopy(frames[0], 0, ordered, 0, SPLAT_FRAME_COUNT);
        // At 0.1 seconds per frame, the ten frames span one second. No play mode is set here.
        return new Animation<>(SPLAT_FRAME_DURATION, ordered);
    }

    private Texture getSplatTexture(PaintColor color) {
        if (color == null) {
            return directory.getEntry("splatter", Texture.class);
        }
        return switch (color) {
            case RED -> directory.getEntry("red_splatter", Texture.class);
            case BLUE -> directory.getEntry("blue_splatter", Texture.class);
            case GREEN -> directory.getEntry("green_splatter", Texture.class);
        };
    }

    private Texture getBulletTexture(PaintColor color) {
        if (color == null) {
            return directory.getEntry("bullet", Texture.class);
        }
        return switch (color) {
            case RED -> directory.getEntry("red-bullet", Texture.class);
            case BLUE -> directory.getEntry("blue-bullet", Texture.class);
            case GREEN -> directory.getEntry("green-bullet", Texture.class);
        };
    }
}
