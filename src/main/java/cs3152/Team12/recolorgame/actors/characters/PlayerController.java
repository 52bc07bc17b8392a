/*
 * Turns one frame of input into player actions. It reads movement, jump, dash and portal input,
 * checks wall contact against matching paint, handles paint absorption and color switching, fires
 * on a fresh press of the secondary input, and applies movement last. The only state kept between
 * calls is whether shoot was held, so update is meant to run once per frame for that press
 * detection to work. Mouse positions become world points through the camera, using the caller's
 * scale.
 */
package cs3152.Team12.recolorgame.actors.characters;

import com.badlogic.gdx.math.Vector2;

import cs3152.Team12.recolorgame.audio.AudioController;
import cs3152.Team12.recolorgame.audio.SFXType;
import cs3152.Team12.recolorgame.base.PaintColor;
import cs3152.Team12.recolorgame.systems.AbsorbController;
import cs3152.Team12.recolorgame.systems.CameraController;
import cs3152.Team12.recolorgame.systems.InputController;
import cs3152.Team12.recolorgame.world.Level;
import cs3152.Team12.recolorgame.world.Paint;

/**
 * Controls player input and actions.
 */
public class PlayerController {

    private final InputController inputController;
    private final CameraController cameraController;
    private final AbsorbController absorbController;

    /**
     * Shoot input from the previous update. Comparing against it turns a held button into a single
     * shot on the frame it is first pressed.
     */
    private boolean shootHeldLastFrame = false;

    public PlayerController(InputController inputController,
                            CameraController cameraController,
                            AbsorbController absorbController) {
        this.inputController = inputController;
        this.cameraController = cameraController;
        this.absorbController = absorbController;
    }

    public void update(Level currentLevel, Vector2 scale) {
        Player player = currentLevel.getPlayer();

        // player physics must exist
        if (player == null || player.getObstacle() == null) {
            return;
        }

        PaintColor currentPaintColor = player.getColor();
        // A wall counts for wall movement only when the player touches it and the level reports
        // paint on that side matching the player's current color. True asks about the left wall,
        // false about the right.
        boolean validLeftWall = player.isTouchingLeftWall() && currentLevel.hasMatchingPaintOnWall(true, currentPaintColor);
        boolean validRightWall = player.isTouchingRightWall() && currentLevel.hasMatchingPaintOnWall(false, currentPaintColor);

        // update movement
        player.updateMovementState(inputController.getHorizontal(), inputController.getVertical(), validLeftWall, validRightWall);
        player.setJumping(inputController.didPrimary());
        player.setDashing(inputController.didDash());
        player.setEnterPortal(inputController.didInteract());

        // absorb paint
        if (inputController.didAbsorbPaint()) {
            Vector2 target = cameraController.unproject(inputController.getMouseX(), inputController.getMouseYTop(), scale);
            Vector2 playerPos = player.getObstacle().getPosition();

            AbsorbController.AbsorbResult result = absorbController.tryAbsorb(currentLevel, target, playerPos);
            if (result != null) {
                PaintColor previousColor = player.getColor();
                player.setColor(result.color());
                // Paint is notified only when absorbing actually changed the color. Sound, healing
                // and the absorbing flag apply on every non-null result, even when the color stays
                // the same.
                if (previousColor != result.color()) {
                    Paint.onPlayerColorChanged();
                }
                AudioController.getInstance().playSFX(SFXType.PLAYER_ABSORB);
                player.heal(result.healAmount());
                player.setAbsorbing(true);
            }
        }

        // select current paint color
        if (inputController.didSelectRedPaintColor()) {
            trySelectPaintColor(player, PaintColor.RED);
        }
        if (inputController.didSelectBluePaintColor()) {
            trySelectPaintColor(player, PaintColor.BLUE);
        }
        if (inputController.didSelectGreenPaintColor()) {
            trySelectPaintColor(player, PaintColor.GREEN);
        }

        // shoot
        boolean shootHeld = inputController.didSecondary();
        // Example: holding the button over updates 1 to 3 gives true only on update 1. Releasing
        // and pressing again gives one more true.
        boolean justShot = shootHeld && !shootHeldLastFrame;

        player.setShooting(justShot);
        shootHeldLastFrame = shootHeld;

        // A shot also needs total health above zero before facing is turned toward the mouse and
        // the shoot sound plays.
        if (player.isShooting() && player.getTotalHealth() > 0) {
            Vector2 target = cameraController.unproject(inputController.getMouseX(), inputController.getMouseYTop(), scale);
            updateFacingForShoot(player, target);
            AudioController.getInstance().playSFX(SFXType.PLAYER_SHOOT);
        }

        // Movement is applied after all flags and facing are set, so it sees this frame's jump,
        // dash, wall and shooting state.
        player.applyMovement();
    }

    private void updateFacingForShoot(Player player, Vector2 target) {
        Vector2 avatarPos = player.getObstacle().getPosition();
        float dx = target.x - avatarPos.x;
        boolean isFacingRight = player.isFacingRight();
        // Facing changes only when the target is strictly on the other side. A target with dx of
        // 0, straight above or below, keeps the current facing.
        if (dx > 0 && !isFacingRight) {
            player.setFacingRight(true);
        } else if (dx < 0 && isFacingRight) {
            player.setFacingRight(false);
        }
    }

    private void trySelectPaintColor(Player player, PaintColor targetColor) {
        PaintColor previousColor = player.getColor();
        // Switching stops without any effect if the color is already current or its health is zero
        // or less. Paint is therefore notified only on a real change.
        if (previousColor == targetColor) return;

        int targetHealth = switch (targetColor) {
            case RED -> player.getRedHealth();
            case BLUE -> player.getBlueHealth();
            case GREEN -> player.getGreenHealth();
        };

        if (targetHealth <= 0) {
            return;
        }

        player.setColor(targetColor);
        Paint.onPlayerColorChanged();
    }
}
