/*
 * Stand-in for the edu.cornell.gdiac course library, which no registry serves,
 * written from this project's calls alone. It plays through libGDX's Sound.
 */
package edu.cornell.gdiac.audio;

import com.badlogic.gdx.audio.Sound;

/** A short sound, each play of it an instance with its own id. */
public class SoundEffect {
    private final Sound sound;

    public SoundEffect(Sound sound) {
        this.sound = sound;
    }

    /** Plays the sound; returns the id of this instance. */
    public long play() {
        return sound.play();
    }

    public void setVolume(long instance, float volume) {
        sound.setVolume(instance, volume);
    }

    void stop(long instance) {
        sound.stop(instance);
    }
}
