/*
 * Stand-in for the edu.cornell.gdiac course library, which no registry serves,
 * written from this project's calls alone. It plays through libGDX's Music.
 */
package edu.cornell.gdiac.audio;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.audio.Music;

import java.util.ArrayList;
import java.util.List;

/** Plays its sources in order, from the first again when looping, at one volume. */
public class MusicQueue {
    private final Audio audio;
    private final List<AudioSource> sources = new ArrayList<>();
    private int index;
    private Music current;
    private boolean looping;
    private float volume = 1f;

    MusicQueue(Audio audio) {
        this.audio = audio;
    }

    /** Told to play and not reset or run out of sources since, with or without a sound device. */
    public boolean isPlaying() {
        return current != null;
    }

    /** Stops the music and goes back to the first source. */
    public void reset() {
        stopCurrent();
        index = 0;
    }

    public void clearSources() {
        reset();
        sources.clear();
    }

    public void addSource(AudioSource source) {
        sources.add(source);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (current != null) {
            current.setVolume(volume);
        }
    }

    public void play() {
        if (current == null) {
            if (index >= sources.size()) {
                return;
            }
            current = audio.newMusic(sources.get(index).file);
            current.setOnCompletionListener(finished -> advance());
        }
        current.setVolume(volume);
        current.play();
    }

    /** Goes on to the next source, or back to the first when looping. */
    private void advance() {
        stopCurrent();
        index++;
        if (index >= sources.size() && looping) {
            index = 0;
        }
        play();
    }

    private void stopCurrent() {
        if (current != null) {
            current.stop();
            current.dispose();
            current = null;
        }
    }
}
