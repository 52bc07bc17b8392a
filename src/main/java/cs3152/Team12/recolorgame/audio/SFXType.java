/*
 * Identifies each sound effect that AudioController can play; each value is one key in its effects
 * map.
 */
package cs3152.Team12.recolorgame.audio;

public enum SFXType {
 PLAYER_JUMP,
 BUTTON_CLICK1,
 BUTTON_CLICK2,
 PLAYER_STEP_1,
 PLAYER_STEP_2,
 PLAYER_DASH,
 PLAYER_ABSORB,
 GAME_RESTART,
 GAME_NEXT,
 PLAYER_SHOOT,
 GAME_THRESHOLD_NOT_MET,
 GAME_THRESHOLD_MET,
 PLAYER_WALLCLIMB,
 PLAYER_HIT

}
