/*
 * Holds one paint stain's look for drawing: a jittered position, random rotation, start age,
 * scaled size and an RGB tint from its paint color. All randomness is applied once in the
 * constructor, so a stain keeps its look while outside code advances the public age field.
 */
package cs3152.Team12.recolorgame.actors.projectiles;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;

import cs3152.Team12.recolorgame.base.PaintColor;

import java.util.Random;

/**
 * Defines/Controls what a stain left by a projectile looks like -- 
 * i.e. its position, its lifetime, and sprite to use.
 */
public class BulletStain {
    public float x;
    public float y;
    public float camX;
    public float camY;
    public float angle;
    public float age;
    public float units;
    public float r,g,b;
    public Animation<TextureRegion> stainAnimation;

    public BulletStain(float x, float y, float age, float units, PaintColor color, Animation<TextureRegion> stainAnimation) {
        Random rand = new Random();
        // Each (0.5 - r)/2 term lies in (-0.25, 0.25], so position and age shift by at most a
        // quarter; the size scale falls in (1.083, 1.417].
        this.x = x + (0.5f - rand.nextFloat())/2;
        this.y = y + (0.5f - rand.nextFloat())/2;
        this.angle = rand.nextFloat()*360.0f;
        this.age = age + (0.5f - rand.nextFloat())/2;
        this.units = units * (1.15f + (0.8f - rand.nextFloat())/3);

        initColors(color);
        this.stainAnimation = stainAnimation;
    }

    public void initColors(PaintColor color) {
        // A null color throws here; any other constant leaves r, g and b at 0.
        switch(color) {
            case RED:
                r = 1.0f;
                g = MathUtils.random(0.9f, 1.0f);
                b = MathUtils.random(0.85f, 1.0f);
                break;
            case GREEN:
                r = MathUtils.random(0.75f, 1.0f);
                g = 1.0f;
                b = MathUtils.random(0.75f, 1.0f);
                break;
            case BLUE:
                r = MathUtils.random(0.75f, 1.0f);
                g = 1.0f;
                b = 1.0f;
                break;
        }
    }
}
