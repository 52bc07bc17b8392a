/*
 * Stand-in for the edu.cornell.gdiac course library, which no registry serves,
 * written from this project's calls alone. It is libGDX's SpriteBatch with a few additions.
 */
package edu.cornell.gdiac.graphics;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/** libGDX's sprite batch, drawing text layouts and turning about a pivot given in drawing coordinates. */
public class SpriteBatch extends com.badlogic.gdx.graphics.g2d.SpriteBatch {

    /** Begins drawing with the camera's projection. */
    public void begin(Camera camera) {
        setProjectionMatrix(camera.combined);
        begin();
    }

    /** Draws the text so that its alignment point is at (x, y). */
    public void drawText(TextLayout layout, float x, float y) {
        layout.font.draw(this, layout.glyphs, x + layout.offsetX(), y + layout.offsetY());
    }

    /** The origin (originX, originY) is the pivot in the same coordinates as x and y. */
    @Override
    public void draw(TextureRegion region, float x, float y, float originX, float originY,
                     float width, float height, float scaleX, float scaleY, float rotation) {
        super.draw(region, x, y, originX - x, originY - y, width, height, scaleX, scaleY, rotation);
    }
}
