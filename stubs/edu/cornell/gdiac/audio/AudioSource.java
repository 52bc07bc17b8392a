/*
 * Stand-in for the edu.cornell.gdiac course library, which no registry serves,
 * written from this project's calls alone.
 */
package edu.cornell.gdiac.audio;

import com.badlogic.gdx.files.FileHandle;

/** A piece of music on file (wav, ogg or mp3), played through a {@link MusicQueue}. */
public class AudioSource {
    final FileHandle file;

    public AudioSource(FileHandle file) {
        this.file = file;
    }
}
