package cs3152.Team12.recolorgame.actors.characters;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import cs3152.Team12.recolorgame.base.PaintColor;

import edu.cornell.gdiac.assets.AssetDirectory;

import java.util.HashMap;

public class Animations {
    /**
     * Initializes animations for red, green, and blue color variations.
     *
     * @param frames Number of animation frames per color row
     * @param framerate Duration of each animation frame
     */
    public static void initColorAnimations(AssetDirectory directory, String assetKey, int frames, float framerate, HashMap<PaintColor, Animation<TextureRegion>> animations) {
        // Functionality:
        // - Splits source texture into horizontal sections for each color
        // - Creates an Animation instance for each color
        // - Stores each color's animation in the color-keyed HashMap
        //
        // Extension:
        // - To support additional colors, would need to add more entries
        // - Would also need to modify texture splitting logic to handle more rows
        Texture tex = directory.getEntry(assetKey, Texture.class);
        // The sheet must hold three equal rows, which map to red, green and blue in that order.
        // Integer division drops leftover pixels: a 600x300 sheet with 6 frames gives 100x100
        // frames.
        TextureRegion[][] tmp = TextureRegion.split(tex,
                tex.getWidth() / frames,
                tex.getHeight() / 3);

        // Note: Currently only handles red, green, and blue animations
        // This approach would need modification to support new colors
        animations.put(PaintColor.RED, new Animation<>(framerate, tmp[0]));
        animations.put(PaintColor.GREEN, new Animation<>(framerate, tmp[1]));
        animations.put(PaintColor.BLUE, new Animation<>(framerate, tmp[2]));
    }

    public static Animation<TextureRegion> initAnimations(AssetDirectory directory, String assetKey, int frameCol, int frameRow, float framerate) {
        // Frames are read row by row, left to right. A 4x2 sheet gives 8 frames, with row 0 first.
        TextureRegion[] textures = new TextureRegion[frameCol * frameRow];
        Texture tex = directory.getEntry(assetKey, Texture.class);
        TextureRegion[][] tmp = TextureRegion.split(tex,
                tex.getWidth() / frameCol,
                tex.getHeight() / frameRow);
        int index = 0;
        for (int i = 0; i < frameRow; i++) {
            for (int j = 0; j < frameCol; j++) {
                textures[index++] = tmp[i][j];
            }
        }
        return new Animation<>(framerate, textures);
    }
}
