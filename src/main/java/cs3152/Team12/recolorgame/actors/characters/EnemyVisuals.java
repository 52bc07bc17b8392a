package cs3152.Team12.recolorgame.actors.characters;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import cs3152.Team12.recolorgame.base.PaintColor;

import java.util.Map;

/**
 * Prepared animation bundles for enemy rendering.
 */
public record EnemyVisuals(
    TextureRegion[] frames,
    Animation<TextureRegion> baseAnimation,
    Map<PaintColor, Animation<TextureRegion>> activeColorAnimations,
    Map<PaintColor, Animation<TextureRegion>> neutralizedColorAnimations,
    Animation<TextureRegion> readyToBoomAnimation
) {
}
