/*
 * Builds the level's goal door as a static sensor box from JSON data and drives its win animation
 * frame by frame. A shared stateTime is both the animation clock and a measure of how far the door
 * is open. The threshold flag moves it between 0 and openStateTime, and the at-door flag lets it
 * run past that point. playWinAnimation starts a full run from the open pose. update picks the
 * frame for the current stateTime and latches animationFinished once the clip ends.
 * setWinAnimation has to be called before the first update.
 */
package cs3152.Team12.recolorgame.actors.props;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.utils.JsonValue;

import edu.cornell.gdiac.assets.ParserUtils;
import edu.cornell.gdiac.physics2.BoxObstacle;
import edu.cornell.gdiac.physics2.ObstacleSprite;

public class Door extends ObstacleSprite {
    private Animation<TextureRegion> winAnimation;
    /**
     * Animation time in seconds, used to pick the current key frame.
     */
    private float stateTime = 0;
    /**
     * Time that counts as "fully open", at 0.3 seconds into the animation.
     */
    private float openStateTime = 0.3f;
    private boolean isAnimating = false;
    private boolean isThresholdMet = false;
    private boolean isAtDoor = false;
    private boolean animationFinished = false;
    private Color color = Color.WHITE;

    public Door(float units, JsonValue doorData) {
        // Create door as a sensor obstacle
        float posX = doorData.get("position").getFloat(0);
        // The door's centre is placed 0.6 physics units below the y value given in the JSON.
        float posY = doorData.get("position").getFloat(1) - .6f;
        // Size is measured in tiles, with a default of 2. It becomes the physics box size
        // directly, and it is multiplied by units to give the rendered size.
        float sizeTiles = doorData.getFloat("size", 2.0f);
        float sizePixels = sizeTiles * units;
        
        obstacle = new BoxObstacle(
            posX, posY, sizeTiles, sizeTiles
        );
        
        obstacle.setDensity(0);
        obstacle.setFriction(0.0f);
        obstacle.setRestitution(0.0f);
        obstacle.setPhysicsUnits(units);
        obstacle.setBodyType(BodyDef.BodyType.StaticBody);
        // As a sensor, the door reports contacts but does not block the player.
        obstacle.setSensor(true); // Make it a sensor so collisions trigger detection
        // Storing the door as user data lets collision callbacks recover this object from the
        // body.
        obstacle.setUserData(this);
        obstacle.setName("Goal Door");
        
        // Set debug color
        if (doorData.has("debug")) {
            debug = ParserUtils.parseColor(doorData.get("debug"), Color.WHITE);
        } else {
            debug = Color.WHITE;
        }
        
        // Set mesh for rendering
        mesh.set(-sizePixels / 2.0f, -sizePixels / 2.0f, sizePixels, sizePixels);
    }

    public void setColor(Color color) { this.color = color; }

    public Color getColor() { return color; }

    public void setWinAnimation(Animation<TextureRegion> winAnimation) {
        this.winAnimation = winAnimation;
    }

    public void setThresholdMet(boolean isMet) {
        this.isThresholdMet = isMet;
    }

    public void setAtDoor(boolean atDoor) {
        this.isAtDoor = atDoor;
    }

    /**
     * This only starts if no run is in progress and none has finished, so repeated calls do
     * nothing. The clock jumps straight to the open pose.
     */
    public void playWinAnimation() {
        if (winAnimation != null && !isAnimating && !animationFinished) {
            isAnimating = true;
            stateTime = openStateTime;
        }
    }

    public boolean isAnimationFinished() {
        return animationFinished;
    }

    @Override
    public void update(float dt) {


        // With the threshold met and the player away, the door opens up to 0.3 seconds and holds
        // there. At 60 fps that takes about 19 frames. With the player at the door, the clock
        // keeps running toward the end of the clip.
        if (isThresholdMet) {
            if(!isAtDoor) { stateTime = Math.min(openStateTime, stateTime + dt);
            }else{
                stateTime += dt;
            }
        } else {
            // If the threshold is lost, the door rewinds toward frame 0 and stops at zero.
            stateTime = Math.max(0, stateTime - dt);
        }

        // Update animation if animating
        if (isAnimating) {
            // While the win run is active, this adds a second dt on top of the threshold step, so
            // the clip advances at double speed when the player is also at the door.
            stateTime += dt;
        }

        // Get current frame from animation
        TextureRegion currentFrame = winAnimation.getKeyFrame(stateTime, false);
        setTextureRegion(currentFrame);

        // Check if animation finished
        if (winAnimation.isAnimationFinished(stateTime)) {
            isAnimating = false;
            animationFinished = true;
        }
    }
}
