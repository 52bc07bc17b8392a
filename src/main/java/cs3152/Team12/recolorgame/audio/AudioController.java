/*
 * Plays background music and sound effects through a single lazily created instance. gatherAssets
 * fills two enum-keyed maps from the asset directory, and the play methods look sources up in
 * those maps. A type that was never gathered, or whose lookup returned null, plays nothing and
 * raises no error. Music goes through one MusicQueue that holds a single source at a time. Music
 * and effect volumes are kept as clamped global values, each applied in its own way.
 */
package cs3152.Team12.recolorgame.audio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;

import edu.cornell.gdiac.assets.AssetDirectory;
import edu.cornell.gdiac.audio.AudioEngine;
import edu.cornell.gdiac.audio.AudioSource;
import edu.cornell.gdiac.audio.MusicQueue;
import edu.cornell.gdiac.audio.SoundEffect;

import java.util.HashMap;

public class AudioController {

    /**
     * Created on the first getInstance call and then reused, so every caller shares the same maps,
     * queue and volumes.
     */
    private static AudioController instance;

    private final HashMap<BGMType, AudioSource> musicMap;
    private final HashMap<SFXType, SoundEffect> sfxMap;
    private final AudioEngine engine;
    private final MusicQueue music;
    private BGMType currentTrack;
    private boolean loopCurrentMusic = false;
    private float globalMusicVolume = 1.0f;
    private float globalSFXVolume   = 1.0f;

    private AudioController() {
        musicMap = new HashMap<>();
        sfxMap = new HashMap<>();
        // This cast requires the running backend's Gdx.audio to be an AudioEngine, and it fails
        // during construction if it is not.
        engine = (AudioEngine) Gdx.audio;
        music = engine.newMusicQueue(false, 44100);
    }

    public static AudioController getInstance(){
        if(instance== null){
            instance = new AudioController();
        }
        return instance;
    }
    /**
     * Needs to run before any playback, otherwise both maps are empty and every play call returns
     * silently. Calling it again replaces the entries for the same keys.
     */
    public void gatherAssets(AssetDirectory directory){
        // Music
        musicMap.put(BGMType.MAIN_MENU, directory.getEntry("main_menu_music", AudioSource.class));
        musicMap.put(BGMType.IN_GAME, directory.getEntry("music_ingame", AudioSource.class));

        // SFX
        sfxMap.put(SFXType.PLAYER_JUMP,directory.getEntry("sfx_jump",SoundEffect.class));
        sfxMap.put(SFXType.BUTTON_CLICK1,directory.getEntry("sfx_click1",SoundEffect.class));
        sfxMap.put(SFXType.BUTTON_CLICK2,directory.getEntry("sfx_click2",SoundEffect.class));
        sfxMap.put(SFXType.PLAYER_STEP_1,directory.getEntry("sfx_step1",SoundEffect.class));
        sfxMap.put(SFXType.PLAYER_STEP_2,directory.getEntry("sfx_step2",SoundEffect.class));
        sfxMap.put(SFXType.PLAYER_DASH,directory.getEntry("sfx_dash",SoundEffect.class));
        sfxMap.put(SFXType.PLAYER_ABSORB, directory.getEntry("sfx_absorb", SoundEffect.class));
        sfxMap.put(SFXType.GAME_RESTART, directory.getEntry("sfx_restart", SoundEffect.class));
        sfxMap.put(SFXType.GAME_NEXT,directory.getEntry("sfx_next", SoundEffect.class));
        sfxMap.put(SFXType.PLAYER_SHOOT,directory.getEntry("sfx_shoot", SoundEffect.class));

        sfxMap.put(SFXType.GAME_THRESHOLD_MET,directory.getEntry("sfx_thresholdMet", SoundEffect.class));
        sfxMap.put(SFXType.GAME_THRESHOLD_NOT_MET,directory.getEntry("sfx_thresholdNotMet", SoundEffect.class));
        sfxMap.put(SFXType.PLAYER_WALLCLIMB,directory.getEntry("sfx_wallClimb", SoundEffect.class));
        sfxMap.put(SFXType.PLAYER_HIT,directory.getEntry("sfx_hit", SoundEffect.class));
    }

    public void playSFX(SFXType type) {
        SoundEffect sfx = sfxMap.get(type);
        if (sfx == null) return;

        // Volume is applied to the returned instance right after play starts, so a new SFX volume
        // affects only sounds played afterwards.
        long inst = sfx.play();
        sfx.setVolume(inst, globalSFXVolume);
    }
    public void playMusic(BGMType type, boolean loop) {
        // Asking for the track that is already playing does nothing, so its position is not reset
        // and the loop flag passed now is ignored.
        if (currentTrack == type && music.isPlaying()) return; // already playing this

        AudioSource source = musicMap.get(type);
        if (source == null) return;


        loopCurrentMusic = loop;
        currentTrack       = type;

        // Resetting and clearing first makes sure the queue holds only the new track before it
        // starts.
        music.reset();
        music.clearSources();
        music.addSource(source);
        music.setLooping(loop);

        // sync global volume
        music.setVolume(globalMusicVolume);
        music.play();
    }
    public void update(float dt) {
    }

    public void setMusicVolume(float volume) {
        // The value is clamped to the range 0 to 1, so 1.5 becomes 1 and -0.2 becomes 0. It is
        // then pushed to the queue straight away, so music already playing changes volume.
        this.globalMusicVolume = MathUtils.clamp(volume, 0f, 1f);
        if (music != null) {
            music.setVolume(globalMusicVolume);
        }
    }

    public void setSFXVolume(float volume) {
        this.globalSFXVolume = MathUtils.clamp(volume, 0f, 1f);
        // (SFX volumes are applied per‐instance in playSFX)
    }

}
