/*
 * Stand-in for the edu.cornell.gdiac course library, which no registry serves,
 * written from this project's calls alone. It hands on to gdx-controllers.
 */
package edu.cornell.gdiac.util;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.utils.Array;

/** Access to the game pads attached to this machine. */
public class Controllers {
    private static Controllers instance;

    public static Controllers get() {
        if (instance == null) {
            instance = new Controllers();
        }
        return instance;
    }

    /** The attached pads, each seen through the XBox layout; empty with no pad. */
    public Array<XBoxController> getXBoxControllers() {
        Array<XBoxController> result = new Array<>();
        try {
            for (Controller controller : com.badlogic.gdx.controllers.Controllers.getControllers()) {
                result.add(new XBoxController(controller));
            }
        } catch (Throwable noControllerSupport) {
            // No controller backend here: the game uses the keyboard and mouse.
        }
        return result;
    }
}
