/*
 * Maps a normalized rectangle, given as fractions of the screen, to pixel bounds on resize, then
 * hit-tests points against those bounds and an optional boolean grid stretched over them; resize
 * must run first, since screenBounds starts empty.
 */
package cs3152.Team12.recolorgame.ui.loading;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;

import cs3152.Team12.recolorgame.audio.AudioController;

public class UIElement {
    public String id;
    public TextureRegion texture;
    public boolean[][] hitMask;
    public float normX;
    public float normY;
    public float normWidth;
    public float normHeight;
    public Rectangle screenBounds = new Rectangle();
    AudioController audioController = AudioController.getInstance();

    public UIElement() {}

    public void resize(int screenWidth, int screenHeight) {
        screenBounds.set(normX * screenWidth, normY * screenHeight, normWidth * screenWidth, normHeight * screenHeight);
    }

    public boolean isWithinScreenBounds(float x, float y) {
        return screenBounds.contains(x, y);
    }

    public boolean contains(float x, float y) {
        if (!screenBounds.contains(x, y)) return false;
        if (hitMask == null) return true;

        float localX = x - screenBounds.x;
        float localY = y - screenBounds.y;
        // The point is scaled to mask cells with y flipped so index 0 is the top, e.g. 25% up a
        // 4-high mask gives index 3; the clamp below catches the bottom edge, which would give 4.
        int maskX = (int)((localX / screenBounds.width) * hitMask.length);
        int maskY = (int)((1f - (localY / screenBounds.height)) * hitMask[0].length);

        maskX = Math.max(0, Math.min(maskX, hitMask.length - 1));
        maskY = Math.max(0, Math.min(maskY, hitMask[0].length - 1));

        return hitMask[maskX][maskY];
    }
}
