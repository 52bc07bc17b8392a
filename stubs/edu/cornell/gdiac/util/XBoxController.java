/*
 * Stand-in for the edu.cornell.gdiac course library, which no registry serves,
 * written from this project's calls alone. It reads a gdx-controllers pad by its mapping.
 */
package edu.cornell.gdiac.util;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerMapping;

/** A game pad read through the buttons and sticks of the XBox layout. */
public class XBoxController {
    private static final int RIGHT_TRIGGER_AXIS = 5;
    private final Controller controller;

    public XBoxController(Controller controller) {
        this.controller = controller;
    }

    private ControllerMapping mapping() {
        return controller.getMapping();
    }

    private boolean button(int index) {
        return index != ControllerMapping.UNDEFINED && controller.getButton(index);
    }

    private float axis(int index) {
        return index == ControllerMapping.UNDEFINED ? 0f : controller.getAxis(index);
    }

    public boolean isConnected() { return controller.isConnected(); }
    public boolean getStart() { return button(mapping().buttonStart); }
    public boolean getBack() { return button(mapping().buttonBack); }
    public boolean getRBumper() { return button(mapping().buttonR1); }
    public boolean getLBumper() { return button(mapping().buttonL1); }
    public boolean getA() { return button(mapping().buttonA); }
    public boolean getB() { return button(mapping().buttonB); }
    public boolean getY() { return button(mapping().buttonY); }
    public boolean getDPadDown() { return button(mapping().buttonDpadDown); }
    public float getLeftX() { return axis(mapping().axisLeftX); }
    public float getLeftY() { return axis(mapping().axisLeftY); }

    /**
     * The right trigger's travel in [0, 1]: 1 or 0 where the mapping has it as a button, else its
     * axis, which is the sixth on the desktop backend (Jamepad's TRIGGERRIGHT).
     */
    public float getRightTrigger() {
        int r2 = mapping().buttonR2;
        return r2 != ControllerMapping.UNDEFINED ? (button(r2) ? 1f : 0f) : axis(RIGHT_TRIGGER_AXIS);
    }
}
