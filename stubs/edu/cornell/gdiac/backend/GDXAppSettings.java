/*
 * Stand-in for the edu.cornell.gdiac course library, which no registry serves,
 * written from this project's calls alone.
 */
package edu.cornell.gdiac.backend;

/** The window and frame settings of a {@link GDXApp}. */
public class GDXAppSettings {
    public String title = "";
    public int width = 800;
    public int height = 600;
    public boolean fullscreen;
    public boolean resizable = true;
    public boolean rawHDPI;
    public boolean useGL30;
    /** A text file (an internal path) that lists the window icon images, one path a line. */
    public String iconList;
    public boolean vSyncEnabled = true;
    public int foregroundFPS;
}
