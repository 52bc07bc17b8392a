/*
 * Stand-in for the edu.cornell.gdiac course library, which no registry serves,
 * written from this project's calls alone. It is libGDX's OpenAL audio with music queues;
 * with no sound device it plays nothing, as OpenAL's own fallback does.
 */
package edu.cornell.gdiac.audio;

import com.badlogic.gdx.backends.lwjgl3.audio.OpenALLwjgl3Audio;

/** The application's audio: GDXApp makes it Gdx.audio. */
public class AudioEngine extends OpenALLwjgl3Audio {

    /** A new, empty queue of music; mono and sampleRate describe the sources it is meant for. */
    public MusicQueue newMusicQueue(boolean mono, int sampleRate) {
        return new MusicQueue(this);
    }
}
