package cs3152.Team12.recolorgame.lwjgl3;

import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import cs3152.Team12.recolorgame.core.RecolorRoot;

import edu.cornell.gdiac.backend.GDXApp;
import edu.cornell.gdiac.backend.GDXAppSettings;

/**
 * Desktop launcher for the Lwjgl3 backend.
 */
public class DesktopLauncher {
    /**
     * Entry point for the desktop application.
     * 
     * <p>
     * If StartupHelper starts a new JVM, this one returns immediately;
     * otherwise, it creates the application normally.
     * 
     * @param args Command-line arguments
     */
    public static void main(String[] args) {
        // Re-run in a new JVM if needed
        if (StartupHelper.startNewJvmIfRequired()) {
            // The new JVM runs the game, so this one must return without creating an application.
            return;
        }
        // Create the libGDX application normally
        new GDXApp(new RecolorRoot(), configureApplication());
    }

    /**
     * Configures the GDXApp with the specified settings.
     * 
     * @return GDX App configuration with fixed 16:9 resolution (scaled to display)
     */
    private static GDXAppSettings configureApplication() {
        GDXAppSettings config = new GDXAppSettings();
        config.title = "Re:Color";

        // Get the physical resolution of the primary monitor
        Graphics.DisplayMode displayMode = Lwjgl3ApplicationConfiguration.getDisplayMode();

        // Calculate 16:9 aspect ratio (width/height = 16/9)
        float targetAspectRatio = 16f / 9f;
        float screenAspectRatio = (float) displayMode.width / (float) displayMode.height;

        // Calculate dimensions that fit the screen while maintaining 16:9
        int windowWidth, windowHeight;
        // Worked example for a 3440×1440 display: the aspect ratio is 2.39, above 1.78. Height is
        // 1440 and width 2560 rounds down to 2400, so the height becomes 1350.
        if (screenAspectRatio > targetAspectRatio) {
            // Screen is wider than 16:9, so fit to height
            windowHeight = displayMode.height;
            windowWidth = (int) (windowHeight * targetAspectRatio);

            // Round down to the nearest multiple of 480
            windowWidth = (windowWidth / 480) * 480;
            windowHeight = (int) (windowWidth / targetAspectRatio);

        } else {
            // Screen is taller than 16:9, so fit to width
            windowWidth = displayMode.width;
            // Worked example for a 2560×1440 display, exactly 16:9: width rounds down to 2400 and
            // height becomes 1350. A display under 480 pixels wide gives width 0.
            windowWidth = (windowWidth / 480) * 480;

            windowHeight = (int)(windowWidth / targetAspectRatio);
        }
        
        
        config.width = windowWidth;
        config.height = windowHeight;
        config.fullscreen = false;

        // Fixed window - no resizing
        config.resizable = false;

        config.rawHDPI = false;

        // GL3: If true, uses OpenGL 3+.
        config.useGL30 = false;

        // Window icons (relative to assets folder)
        config.iconList = "icons.txt";

        // Enable vsync
        config.vSyncEnabled = true;

        // Cap the foreground frame rate at 60 FPS
        config.foregroundFPS = 60;

        return config;
    }
}
