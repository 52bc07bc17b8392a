package cs3152.Team12.recolorgame.ui.loading;

import cs3152.Team12.recolorgame.audio.AudioController;
import cs3152.Team12.recolorgame.audio.SFXType;

import java.util.Random;

/**
 * Fields are written by the loader's factories and read by outside controllers. The hover flag
 * also controls the hover sound in contains().
 */
public class UIButton extends UIElement {
    private static final float HOVER_SCALE = 1.1f;
    private static final float MAX_TILT_DEGREES = 5.0f;
    private static final Random RNG = new Random();

    // Needed to communicate with outside controllers
    public int exitCode;
    public String actionId;

    // Because of the way collision boxes/UIElement is created, the hovered variable is used to prevent already hovered elements
    // from triggering playSFX several times while the mouse is still hovering over the same button
    private boolean hovered = false;
    private float visualScale = 1.0f;
    private float tiltDegrees = 0.0f;

    public void onHoverEnter() {
        // The guard keeps the random tilt from being re-rolled on every frame the pointer stays
        // over the button.
        if (hovered) {
            return;
        }
        hovered = true;
        visualScale = HOVER_SCALE;
        // nextFloat() is in [0, 1), so the tilt falls in [-5, 5) degrees.
        tiltDegrees = (RNG.nextFloat() * 2f - 1f) * MAX_TILT_DEGREES;
    }

    public void onHoverExit() {
        if (!hovered) {
            return;
        }
        hovered = false;
        visualScale = 1.0f;
        tiltDegrees = 0.0f;
    }

    public boolean isHovered() {
        return hovered;
    }

    public float getVisualScale() {
        return visualScale;
    }

    public float getTiltDegrees() {
        return tiltDegrees;
    }

    public boolean contains(float x, float y) {
        if (super.contains(x, y)) {
            // The sound plays on every hit until onHoverEnter sets hovered, so it is silent only
            // after that call.
            if (!hovered) { AudioController.getInstance().playSFX(SFXType.BUTTON_CLICK2); }
            return true;
        }
        return false;
    }
}
