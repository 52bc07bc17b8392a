/*
 * Stand-in for the edu.cornell.gdiac course library, which no registry serves,
 * written from this project's calls alone.
 */
package edu.cornell.gdiac.audio;

import java.util.HashMap;
import java.util.Map;

/** The sound instances playing under a key. This project plays none under a key, so stop finds none. */
public class SoundEffectManager {
    private static SoundEffectManager instance;
    private final Map<String, SoundEffect> effects = new HashMap<>();
    private final Map<String, Long> instances = new HashMap<>();

    public static SoundEffectManager getInstance() {
        if (instance == null) {
            instance = new SoundEffectManager();
        }
        return instance;
    }

    /** Stops the sound playing under that key, if any. */
    public void stop(String key) {
        SoundEffect effect = effects.remove(key);
        Long id = instances.remove(key);
        if (effect != null && id != null) {
            effect.stop(id);
        }
    }
}
