package cs3152.Team12.recolorgame.world;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import edu.cornell.gdiac.graphics.SpriteBatch;

/**
 * A decorative image layer of a Tiled level, placed by its bottom-left corner and size in world
 * units.
 */
public class LevelImage {
    private final TextureRegion region;
    private final float x;
    private final float y;
    private final float width;
    private final float height;

    public LevelImage(TextureRegion region, float x, float y, float width, float height) {
        this.region = region;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Draws the image in world units; the batch's transform scales it to the screen. */
    public void draw(SpriteBatch batch) {
        batch.draw(region, x, y, width, height);
    }
}
