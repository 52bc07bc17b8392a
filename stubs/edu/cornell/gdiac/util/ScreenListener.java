/*
 * Stand-in for the edu.cornell.gdiac course library, which no registry serves,
 * written from this project's calls alone.
 */
package edu.cornell.gdiac.util;

import com.badlogic.gdx.Screen;

/** Receives the exit of a screen, with the screen's own exit code. */
public interface ScreenListener {
    void exitScreen(Screen screen, int exitCode);
}
