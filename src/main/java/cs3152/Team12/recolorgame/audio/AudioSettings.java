/*
 * Connects settings changes to the audio volumes. init registers a single listener with
 * SettingsEventManager. For each settings JSON it reads music and SFX levels and passes them to
 * the AudioController singleton, which clamps them.
 */
package cs3152.Team12.recolorgame.audio;

import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.systems.SettingsEventManager;

/**
 * Keeps the {@link AudioController} in sync with the settings screen by
 * subscribing to {@link SettingsEventManager} updates.
 */
public final class AudioSettings {
    private static SettingsEventManager.Subscription subscription;

    private AudioSettings() {
        // Utility class
    }

    /**
     * Any earlier subscription is cancelled first, so calling init more than once never leaves two
     * listeners applying volumes.
     */
    public static void init() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        subscription = SettingsEventManager.subscribeToAll(AudioSettings::applyFrom, true);
    }

    /**
     * An "audio" object takes priority, and each of its keys that is missing stays at 1. Only when
     * that object is absent does a single "volume" set both levels. For example, {"volume":0.4}
     * gives 0.4 for both, {"audio":{"musicVolume":0.2}} gives music 0.2 and SFX 1, and null
     * settings give 1 for both.
     */
    private static void applyFrom(JsonValue settings) {
        float music = 1f;
        float sfx   = 1f;
        if (settings != null) {
            JsonValue audio = settings.get("audio");
            if (audio != null) {
                if (audio.has("musicVolume")) {
                    music = audio.getFloat("musicVolume");
                }
                if (audio.has("sfxVolume")) {
                    sfx = audio.getFloat("sfxVolume");
                }
            } else if (settings.has("volume")) {
                float legacy = settings.getFloat("volume");
                music = legacy;
                sfx = legacy;
            }
        }

        AudioController controller = AudioController.getInstance();
        controller.setMusicVolume(music);
        controller.setSFXVolume(sfx);
    }
}
