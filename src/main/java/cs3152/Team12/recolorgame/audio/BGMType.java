/*
 * Identifies which background track AudioController plays; each value is one key in its music map.
 */
package cs3152.Team12.recolorgame.audio;

public enum BGMType {
 MAIN_MENU,
 IN_GAME;
}
