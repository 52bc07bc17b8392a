package cs3152.Team12.recolorgame.actors.characters;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;

import cs3152.Team12.recolorgame.audio.AudioController;
import cs3152.Team12.recolorgame.audio.SFXType;

/**
 * Determines player behavior
 *
 * This class contains player state inits and state transition logic.
 */
public class PlayerBehaviorModel {

    // Player whose state this model drives
    Player player;

    /**
     * The model keeps no state of its own. Every method reads and writes the given player's fields
     * directly.
     */
    public PlayerBehaviorModel(Player player) {
        this.player = player;
    }

    /**
     * Handles player landing
     */
    public void initGround() {
        // Reset jump apex if landing
        if (player.previousState != Player.PlayerState.GROUNDED) {
            // Landing resets the jump apex to 0.56. Wall grabbing raises it to 0.7.
            player.t_apex = 0.56f;
        }

        //Reset hitbox if needed
        if (player.capObstacle.getHeight() != player.height * player.HITBOX_SCALE_Y) {
            player.capObstacle.setHeight(player.height * player.HITBOX_SCALE_Y);
            player.hitbox_offset_y = player.HITBOX_OFFSET_Y;
        }
        player.currentState = Player.PlayerState.GROUNDED;
    }

    /**
     * Handles player dashing
     */
    public void initDash() {
        Vector2 pos = player.capObstacle.getPosition();
        // Cost, cooldown and hitbox shrink are applied once on entering the dash, not on every
        // dash frame.
        if (player.previousState != Player.PlayerState.DASHING) {
            player.takeDamage(player.DASH_COST);
            player.dashCooldown = player.DASH_COOLDOWN;
            player.prevDashPaintTime = player.dashCooldown;

            player.capObstacle.setHeight((player.height * player.DASH_HITBOX_SCALE));
            player.hitbox_offset_y = player.DASH_HITBOX_OFFSET_Y;

            if (player.isGrounded) {
                float half_new_height = player.height * player.DASH_HITBOX_SCALE / 2;
                // Grounded: the shorter box keeps the old bottom edge, so the new center is old
                // bottom plus new half-height.
                player.dashY = pos.y - player.height * player.HITBOX_SCALE_Y / 2 + half_new_height;
            } else {
                // Airborne: the center drops by 90% of half the height difference, so the short
                // box sits slightly above the old bottom.
                player.dashY = pos.y - (player.height * (player.HITBOX_SCALE_Y - player.DASH_HITBOX_SCALE) / 2) * 0.9f;
            }
            Vector2 velocity = player.getObstacle().getBody().getLinearVelocity();
            player.getObstacle().getBody().setLinearVelocity(velocity.x, 0);
        }

        // The player may not rise above the dash line during the dash; falling below it is not
        // corrected.
        if (pos.y > player.dashY) player.capObstacle.getBody().setTransform(pos.x, player.dashY, 0);
        if (player.currentState != Player.PlayerState.DASHING) AudioController.getInstance().playSFX(SFXType.PLAYER_DASH);
        player.currentState = Player.PlayerState.DASHING;
    }

    /**
     * Handles player wall grabbing
     */
    public void initWallGrab() {
        // determine whether player is facing right or left based on user input and wall
        boolean pressingIntoLeftWall = player.canWallGrabLeft && player.movement < -0.1f;
        boolean pressingIntoRightWall = player.canWallGrabRight && player.movement > 0.1f;

        if (pressingIntoLeftWall) {
            // Pressing into the LEFT wall = player faces RIGHT (still not touching ground)
            player.wallGrabFacingRight = true;
        } else if (pressingIntoRightWall) {
            // Pressing into the RIGHT wall = player faces LEFT
            player.wallGrabFacingRight = false;
        } else if (player.canWallGrabLeft && !player.canWallGrabRight) {
            //If only to the left of the wall then the player is facing right
            player.wallGrabFacingRight = true;
        } else if (player.canWallGrabRight && !player.canWallGrabLeft) {
            //If only to the right of the wall then the player is facing left
            player.wallGrabFacingRight = false;
        }
        // Otherwise keep the current side

        player.isFacingRight = player.wallGrabFacingRight;

        if (player.previousState != Player.PlayerState.WALL_GRABBING) {
            player.hitbox_offset_y = player.WALL_HITBOX_OFFSET_Y;
            player.wallStateTime = 0.0f;

            // Frames are flipped in place on the shared animation. The isFlipX checks keep a
            // repeated grab from toggling them back.
            for (TextureRegion frame : player.onWallAnimation.getKeyFrames()) {
                if (player.wallGrabFacingRight && frame.isFlipX()) {
                    //only flip if we need to
                    frame.flip(true, false);
                } else if (!player.wallGrabFacingRight && !frame.isFlipX()) {
                    frame.flip(true, false);
                }
            }
            player.stateTime = 0.0f; // restart wall climb animation

            player.dashCooldown = 0;
            player.t_apex = 0.7f; // adjust max jump tick for max jump boost
            if (player.isTouchingLeftWall()) {
                player.tileX = (float) Math.floor(player.capObstacle.getX());
            } else {
                player.tileX = (float) Math.ceil(player.capObstacle.getX());
            }
            player.getObstacle().getBody().setLinearVelocity(0, 0);
            player.getObstacle().getBody().setGravityScale(0.0f);

            player.prevWallGrabbing = true;
        }

        // Not pressing into the wall slides the player at 0.6 gravity. Pressing holds the player
        // still and refreshes the wall cooldown.
        if (!pressingIntoLeftWall && !pressingIntoRightWall) {
            player.getObstacle().getBody().setGravityScale(0.6f);
        } else {
            player.wallCooldown = player.WALL_COOLDOWN;
            if (player.getObstacle().getBody().getGravityScale() == 0.6f) {
                player.getObstacle().getBody().setGravityScale(0);
            }
        }

        // animation offset for while attempting to stick to a wall while dash on cooldown
        if (player.unDashCooldown > 0.0f) {
            // A negative wall time delays the wall animation by the remaining undash cooldown. It
            // also delays wall jumps, which need at least 0.1.
            player.wallStateTime = -player.unDashCooldown;
        }
        // set the current state to wall grabbing
        if (player.currentState != Player.PlayerState.WALL_GRABBING) AudioController.getInstance().playSFX(SFXType.PLAYER_WALLCLIMB);
        player.currentState = Player.PlayerState.WALL_GRABBING;
    }

    /**
     * Handles player wall jumping
     */
    public void initWallJump() {
        float newVx;
        if (player.previousState != Player.PlayerState.WALL_JUMPING) {
            // determine the direction of the wall jump
            player.wallJumpBoostDirection = player.canWallGrabLeft ? 1.0f : -1.0f;
            // assign wall jump boost direction and timer
            player.wallJumpBoostCooldown = player.WALL_JUMP_COOLDOWN;
            // horizontal boost off wall
            newVx = player.getWallMagnitude(1.0f) * player.wallJumpBoostDirection;

            if (player.wallCooldown != player.WALL_COOLDOWN) player.wallCooldown = 0;

            player.jumpCooldown = player.jumpLimit;
            player.jumpStateTime = 0.0f;

            //set current state to jumping
            player.currentState = Player.PlayerState.WALL_JUMPING;

            // set velocity and prepare for wall jump (deactivate movement)
            player.getObstacle().getBody().setLinearVelocity(newVx, player.applyJump(0));
        }
        if (player.previousState != Player.PlayerState.WALL_JUMPING) AudioController.getInstance().playSFX(SFXType.PLAYER_JUMP);
        player.currentState = Player.PlayerState.WALL_JUMPING;
    }

    /**
     * Handles player getting stuck
     */
    public void initStuck() {
        // Set velocity to boost direction where facing
        float dashSpeed = player.getDashMagnitude(1.0f - player.dashCooldown / player.DASH_COOLDOWN);

        //Call before applying force to preserve current velocity
        Vector2 velocity = player.getObstacle().getBody().getLinearVelocity();
        if (player.previousState != Player.PlayerState.STUCK) {
            if (player.capObstacle.getHeight() != player.height * player.DASH_HITBOX_SCALE) {
                player.capObstacle.setHeight(player.height * player.DASH_HITBOX_SCALE);
                player.hitbox_offset_y = player.DASH_HITBOX_OFFSET_Y;
            }
            float newVx = (player.isFacingRight) ? dashSpeed : -dashSpeed;

            player.getObstacle().getBody().setLinearVelocity(newVx, velocity.y);
        }
        player.currentState = Player.PlayerState.STUCK;
    }

    /**
     * Handles player climbing
     */
    public void initClimb() {
        if (player.previousState != Player.PlayerState.CLIMBING) {
            Vector2 pos = player.getObstacle().getBody().getPosition();

            player.dashCooldown = 0;
            if (player.capObstacle.getHeight() != player.height * player.HITBOX_SCALE_Y) {
                player.capObstacle.setHeight(player.height * player.HITBOX_SCALE_Y);
                player.hitbox_offset_y = player.HITBOX_OFFSET_Y;
            }
            player.getObstacle().setFriction(20.0f);
            // Climb target y is one step above the current position plus the standing hitbox
            // offset.
            player.startClimb(player.stepWidth, pos.y + player.stepHeight + player.HITBOX_OFFSET_Y);
            player.prevDamping = true;
        }

        // offset climbing animation
        if (player.stateTime >= player.climbFrameDuration * 6.0f) {
            player.climbOffsetY = -player.height * 0.15f;
        } else if (player.stateTime >= player.climbFrameDuration * 3.0f) {
            player.climbOffsetY = -player.height * 0.3f;
        } else {
            player.climbOffsetY = -player.height * 0.43f;
        }
        player.currentState = Player.PlayerState.CLIMBING;
    }

    /**
     * Handles player procuring a jump
     */
    public void initJump(boolean isInit) {
        Vector2 velocity = player.getObstacle().getBody().getLinearVelocity();
        //Set jump if first jump
        if (player.previousState != Player.PlayerState.JUMPING && isInit) {
            if (player.capObstacle.getHeight() != player.height * player.HITBOX_SCALE_Y) {
                player.capObstacle.setHeight(player.height * player.HITBOX_SCALE_Y);
                player.hitbox_offset_y = player.HITBOX_OFFSET_Y;
            }

            //Set jump params
            player.jumpCooldown = player.jumpLimit;
            player.jumpStateTime = 0.0f;
            player.isGrounded = false;

            //Apply jump impulse
            player.getObstacle().getBody().setLinearVelocity(velocity.x, player.applyJump(0));
        }
        //Set state to jumping
        player.currentState = Player.PlayerState.JUMPING;
    }

    /**
     * Undoes the effects of the previous state. Arrow cases do not fall through, and the break in
     * JUMPING skips the gravity reset so a wall grab keeps gravity 0.
     */
    void refreshStates() {
        switch (player.previousState) {
            case CLIMBING -> {
                player.isClimbing = false;
                player.isDamped = false;
                player.stateTime = 0.0f;
                player.getObstacle().setFriction(0);
                player.drawX = player.getObstacle().getX();
                player.drawY = player.getObstacle().getY() - player.height / 2f - player.hitbox_offset_y;
                player.climbOffsetY = 0.0f;
            }
            case STUCK -> {
                Vector2 pos = player.getObstacle().getBody().getPosition();
                // Restoring the standing height raises the center by half the height difference,
                // the reverse of the dash shrink, so the feet stay put.
                float y_offset = (player.height * (player.HITBOX_SCALE_Y - player.DASH_HITBOX_SCALE) / 2);
                player.capObstacle.setHeight((player.height * player.HITBOX_SCALE_Y));
                player.hitbox_offset_y = player.HITBOX_OFFSET_Y;

                player.getObstacle().setPosition(pos.x, pos.y + y_offset);
                player.unDashCooldown = Player.UNDASH_COOLDOWN;
            }

            case DASHING -> {
                // Going from a dash to stuck keeps the short hitbox, since stuck uses the same
                // height.
                if (player.currentState != Player.PlayerState.STUCK) {
                    Vector2 pos = player.getObstacle().getBody().getPosition();
                    float y_offset = (player.height * (player.HITBOX_SCALE_Y - player.DASH_HITBOX_SCALE) / 2);
                    player.capObstacle.setHeight((player.height * player.HITBOX_SCALE_Y));
                    player.hitbox_offset_y = player.HITBOX_OFFSET_Y;

                    player.getObstacle().setPosition(pos.x, pos.y + y_offset);
                    player.unDashCooldown = Player.UNDASH_COOLDOWN;
                }
                player.dashCooldown = 0;

                player.dashedTiles.clear();
                player.prevDashing = false;
            }
            case JUMPING -> {
                player.jumpCooldown = 0;
                // After hitting a tile the jump timer restarts and the apex is kept. Otherwise the
                // apex returns to 0.56.
                player.jumpStateTime = player.didHitTile ? 0 : player.jumpStateTime;
                if (!player.didHitTile) player.t_apex = 0.56f;
                player.residualWallVx = 0;
                player.didWallJump = false;
                if (player.currentState == Player.PlayerState.WALL_GRABBING) {
                    player.getObstacle().getBody().setGravityScale(0);
                    break;
                }
                player.getObstacle().getBody().setGravityScale(1);
            }
            case WALL_JUMPING -> {
                player.wallJumpBoostCooldown = 0;
                player.wallJumpBoostDirection = 0;
                //if we interrupt the jump inbetween
                if (player.currentState == Player.PlayerState.JUMPING) {
                    // A wall jump cut into a normal jump keeps its horizontal speed and starts the
                    // jump timer at the wall-jump cooldown.
                    player.jumpStateTime = player.WALL_JUMP_COOLDOWN; //then add falling tween
                    player.residualWallVx = player.getObstacle().getBody().getLinearVelocity().x; //remember past velocity
                    player.didWallJump = true;
                }
            }
            case WALL_GRABBING -> {
                player.wallCooldown = 0;
                // Leaving the wall starts the jump timer at the apex, so the player begins falling
                // instead of rising.
                player.jumpStateTime = player.t_apex; //then add falling tween
                player.hitbox_offset_y = player.HITBOX_OFFSET_Y;

                player.getObstacle().getBody().setGravityScale(1);
            }
        }
    }

    void transitionState() {
        Body body = player.getObstacle().getBody();

        //set key movement flags
        boolean pressingIntoLeftWall = player.canWallGrabLeft && player.movement < -0.1f;
        boolean pressingIntoRightWall = player.canWallGrabRight && player.movement > 0.1f;

        // Set is wallGrabbing when not grounded and pressing into that wall (input-based takes precedence)
        // This prevents wall grabbing from triggering when physics detects a wall but player isn't pressing into it
        // (e.g., after a jump ends, even if canWallGrabLeft/Right is true)
        player.isWallGrabbing = !player.isGrounded && (pressingIntoLeftWall || pressingIntoRightWall);
        //set previous state to current state
        player.previousState = player.currentState;

        // Priority order: stuck, then climb, then grounded jump, dash or idle, then wall states,
        // then air dash, wall-jump continuation and airborne jump.
        if (player.isStuck() && player.dashCooldown == 0) {
            initStuck();
            //climb while damping or climbing is still active, otherwise continue
        } else if ((player.isDamped || player.prevDamping) && player.previousState != Player.PlayerState.CLIMBING) {
            initClimb();
        } else if (player.isClimbing && player.stateTime < player.maxClimbStateTime) {
            initClimb();
        } else {
            //if grounded
            if (player.isGrounded) {
                //handle jump if jumping
                if (player.isJumping()) {
                    initJump(true);
                } else if (player.isDashing()) {
                    initDash();
                } else { //else just set state to grounded
                    if (player.previousState != Player.PlayerState.GROUNDED) initGround();
                    player.currentState = Player.PlayerState.GROUNDED;
                }
            } else {
                if (player.isWallGrabbing()) {

                    // if the jump dropdown timer has elapsed and the player continues to hold up the jump input
                    // remove the gravity application and don't call init wall grab
                    if (player.wallStateTime >= 0.1f && player.isJumping && (player.jumpCooldown <= 0)) {
                        initWallJump();
                        //If we created the wall jump state.
                        if (player.wallJumpBoostCooldown == 0) {
                            body.setLinearVelocity(0, 0);
                            initJump(false);
                        }
                    } else {
                        initWallGrab();
                    }
                } else {
                    if (player.isDashing()) {
                        //Handle dashing in air
                        initDash();
                    } else if (player.wallJumpBoostCooldown != 0)
                        //Handle wallJumping in air
                        player.currentState = Player.PlayerState.WALL_JUMPING;
                    else {
                        // handle airborne jumping
                        initJump(false);
                    }
                }
            }
        }
    }
}
