package cs3152.Team12.recolorgame.base;

/**
 * The three paint colours: the player's current colour and health pools, tile-edge paint,
 * and the colours of enemies, portals, bullets and level thresholds.
 */
public enum PaintColor {
    RED,
    GREEN,
    BLUE
}
