/*
 * Stand-in for the edu.cornell.gdiac course library, which no registry serves,
 * written from this project's calls alone. It runs the game in libGDX's LWJGL3 backend.
 */
package edu.cornell.gdiac.backend;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Files;
import com.badlogic.gdx.backends.lwjgl3.audio.Lwjgl3Audio;

import edu.cornell.gdiac.audio.AudioEngine;

import java.util.ArrayList;
import java.util.List;

/** A desktop application whose audio is an {@link AudioEngine}. */
public class GDXApp extends Lwjgl3Application {

    public GDXApp(ApplicationListener listener, GDXAppSettings settings) {
        super(listener, toConfiguration(settings));
    }

    /** Makes the engine the backend's audio, so that Gdx.audio is an AudioEngine. */
    @Override
    public Lwjgl3Audio createAudio(Lwjgl3ApplicationConfiguration config) {
        return new AudioEngine();
    }

    private static Lwjgl3ApplicationConfiguration toConfiguration(GDXAppSettings settings) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle(settings.title);
        if (settings.fullscreen) {
            config.setFullscreenMode(Lwjgl3ApplicationConfiguration.getDisplayMode());
        } else {
            config.setWindowedMode(settings.width, settings.height);
        }
        config.setResizable(settings.resizable);
        config.setHdpiMode(settings.rawHDPI ? com.badlogic.gdx.graphics.glutils.HdpiMode.Pixels
                                            : com.badlogic.gdx.graphics.glutils.HdpiMode.Logical);
        if (settings.useGL30) {
            config.setOpenGLEmulation(Lwjgl3ApplicationConfiguration.GLEmulation.GL30, 3, 2);
        }
        config.useVsync(settings.vSyncEnabled);
        config.setForegroundFPS(settings.foregroundFPS);
        if (settings.iconList != null) {
            List<String> icons = new ArrayList<>();
            for (String line : new Lwjgl3Files().internal(settings.iconList).readString().split("\\R")) {
                if (!line.isBlank()) {
                    icons.add(line.trim());
                }
            }
            config.setWindowIcon(Files.FileType.Internal, icons.toArray(new String[0]));
        }
        return config;
    }
}
