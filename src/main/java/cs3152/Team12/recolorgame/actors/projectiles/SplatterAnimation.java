/*
 * Plays a one-shot animation at a fixed position and angle, advancing its own clock by 0.1 per
 * draw call rather than by real time, so playback speed follows how often draw is called.
 */
package cs3152.Team12.recolorgame.actors.projectiles;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import edu.cornell.gdiac.graphics.SpriteBatch;

/**
 * Stores the logic to process & display multi-sprite splatter animations
 */
public class SplatterAnimation {
    public float x;
    public float y;
    public float angle;
    public Animation<TextureRegion> animation;
    public float stateTime = 0f;
    
    public SplatterAnimation(float x, float y, float angle, Animation<TextureRegion> animation) {
        this.x = x;
        this.y = y;
        this.angle = angle;
        this.animation = animation;
    }

    public boolean isFinished() {
        if(animation == null) return true;
        return animation.isAnimationFinished(stateTime);
    }

    public void draw(SpriteBatch spriteBatch) {
        if(animation == null) return;

        // The finished check runs before each step, so once the clock passes the end, later calls
        // draw nothing; a null animation counts as finished.
        if(!isFinished()) {
            TextureRegion frame = animation.getKeyFrame(stateTime);

            final float updateTimePerFrame = 0.1f;
            stateTime += updateTimePerFrame;

            spriteBatch.draw(frame, x, y, x, y, 1f, 1f, 1f, 1f, angle);
        }      
    }
}
