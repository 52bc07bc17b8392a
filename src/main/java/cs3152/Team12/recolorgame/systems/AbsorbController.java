/*
 * Decides what the cursor is pointing at for paint absorption, and performs the absorb. Both
 * public entry points go through findCandidate. It first asks the registered per-type sprite
 * resolvers (enemies by default) for the nearest hit, and scans tiles only when no sprite is hit.
 * evaluateCursorState runs this search without side effects to classify the hover. tryAbsorb
 * checks the player's range first, then runs the search with consume set, which drains paint from
 * the chosen enemy or clears a tile edge. Tuning comes from the "cursor" and "player" JSON groups,
 * and built-in defaults cover missing groups or keys.
 */
package cs3152.Team12.recolorgame.systems;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.actors.characters.Enemy;
import cs3152.Team12.recolorgame.base.PaintColor;
import cs3152.Team12.recolorgame.world.Level;
import cs3152.Team12.recolorgame.world.Tile;

import edu.cornell.gdiac.physics2.BoxObstacle;
import edu.cornell.gdiac.physics2.ObstacleSprite;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resolves absorb hover state and absorb attempts for tiles and sprites.
 */
public class AbsorbController {
    /**
     * Fallback values, in world units and paint points, used when the constants JSON, its group,
     * or a single key is absent.
     */
    private static final float DEFAULT_HIT_MARGIN = 0.3f;
    private static final float DEFAULT_MAX_ABSORB_DISTANCE = 3f;
    private static final int DEFAULT_ABSORB_PAINT_GAIN = 1;
    private static final int DEFAULT_ENEMY_ABSORB_PAINT_GAIN = 3;

    /**
     * Cursor/hover state for presentation layers.
     */
    public enum CursorState {
        DEFAULT,
        ABSORBABLE,
        ABSORBABLE_OUT_OF_RANGE,
        UNABSORBABLE
    }

    /**
     * Successful absorb result.
     */
    public record AbsorbResult(PaintColor color, int healAmount) {
    }

    /**
     * Resolves the best candidate for one absorbable sprite subtype.
     */
    @FunctionalInterface
    public interface SpriteResolver {
        /**
         * Returns null when the sprite is not under the target. With consume false it only
         * reports; with consume true it may remove paint from the sprite and report the amount it
         * actually took.
         */
        Candidate evaluate(ObstacleSprite sprite, Vector2 target, boolean consume);
    }

    /**
     * An absorb candidate in world space, which may or may not be absorbable.
     */
    public record Candidate(boolean absorbable, PaintColor color, int healAmount, float distanceSq) {
    }

    private final float hitMargin;
    private final float maxAbsorbDistance;
    private final int absorbPaintGain;
    private final int enemyAbsorbPaintGain;

    /**
     * A LinkedHashMap keeps registration order, so findResolver returns the first registered type
     * that matches. Registering a class a second time replaces its resolver but keeps its original
     * position.
     */
    private final Map<Class<?>, SpriteResolver> spriteResolvers = new LinkedHashMap<>();

    /**
     * A null constants object or a missing group falls back to the defaults. The enemy resolver is
     * registered here, so enemies work without any extra setup.
     */
    public AbsorbController(JsonValue constants) {
        JsonValue cursorSettings = constants == null ? null : constants.get("cursor");
        JsonValue playerSettings = constants == null ? null : constants.get("player");
        hitMargin = cursorSettings == null ? DEFAULT_HIT_MARGIN : cursorSettings.getFloat("hit_margin", DEFAULT_HIT_MARGIN);
        maxAbsorbDistance = cursorSettings == null ? DEFAULT_MAX_ABSORB_DISTANCE : cursorSettings.getFloat("max_absorb_distance", DEFAULT_MAX_ABSORB_DISTANCE);
        absorbPaintGain = playerSettings == null ? DEFAULT_ABSORB_PAINT_GAIN : playerSettings.getInt("absorb_paint_gain", DEFAULT_ABSORB_PAINT_GAIN);
        enemyAbsorbPaintGain = playerSettings == null ? DEFAULT_ENEMY_ABSORB_PAINT_GAIN : playerSettings.getInt("enemy_absorb_paint_gain", DEFAULT_ENEMY_ABSORB_PAINT_GAIN);
        registerSpriteResolver(Enemy.class, this::evaluateEnemyCandidate);
    }

    /**
     * Registers a resolver for a specific absorbable sprite type.
     */
    public void registerSpriteResolver(Class<?> type, SpriteResolver resolver) {
        // Null arguments are ignored silently rather than stored.
        if (type == null || resolver == null) {
            return;
        }
        spriteResolvers.put(type, resolver);
    }

    /**
     * Classifies the cursor target state for crosshair/preview feedback.
     */
    public CursorState evaluateCursorState(Level level, Vector2 target, Vector2 playerPos, boolean paused) {
        // While paused, or with any missing input, the cursor shows no absorb feedback.
        if (paused || level == null || target == null || playerPos == null) {
            return CursorState.DEFAULT;
        }
        Candidate candidate = findCandidate(level, target, false);
        if (candidate == null) {
            return CursorState.DEFAULT;
        }
        if (!candidate.absorbable()) {
            return CursorState.UNABSORBABLE;
        }
        // Range is measured from the player to the cursor target, not to the candidate. With a max
        // of 3 and the player at (0,0), a target at (2,2) is about 2.83 away and counts as
        // ABSORBABLE; a target at (3,1) is about 3.16 away and counts as ABSORBABLE_OUT_OF_RANGE.
        return playerPos.dst(target) <= maxAbsorbDistance ? CursorState.ABSORBABLE : CursorState.ABSORBABLE_OUT_OF_RANGE;
    }

    /**
     * Attempts to absorb paint or color from the nearest valid target.
     */
    public AbsorbResult tryAbsorb(Level level, Vector2 target, Vector2 playerPos) {
        if (level == null || target == null || playerPos == null) {
            return null;
        }
        // The range check happens before the consuming search, so an out-of-range click changes
        // nothing in the level.
        if (playerPos.dst(target) > maxAbsorbDistance) {
            return null;
        }
        Candidate candidate = findCandidate(level, target, true);
        // A candidate is rejected if it has no color or a non-positive heal amount, even when it
        // is marked absorbable.
        if (candidate == null || !candidate.absorbable() || candidate.color() == null || candidate.healAmount() <= 0) {
            return null;
        }
        return new AbsorbResult(candidate.color(), candidate.healAmount());
    }

    /**
     * A sprite hit always takes priority over tiles, even when a tile's center is closer to the
     * target.
     */
    private Candidate findCandidate(Level level, Vector2 target, boolean consume) {
        Candidate spriteCandidate = findSpriteCandidate(level, target, consume);
        if (spriteCandidate != null) {
            return spriteCandidate;
        }
        return findTileCandidate(level, target, consume);
    }

    private Candidate findSpriteCandidate(Level level, Vector2 target, boolean consume) {
        Candidate best = null;
        ObstacleSprite bestSprite = null;
        for (ObstacleSprite sprite : level.getSprites()) {
            SpriteResolver resolver = findResolver(sprite);
            if (resolver == null) {
                continue;
            }
            // The first pass never consumes, so the sprites that lose the comparison keep their
            // paint. The strict < keeps the earlier sprite when two are tied.
            Candidate candidate = resolver.evaluate(sprite, target, false);
            if (candidate == null) {
                continue;
            }
            if (best == null || candidate.distanceSq() < best.distanceSq()) {
                best = candidate;
                bestSprite = sprite;
            }
        }
        // Only the chosen sprite gives up its paint.
        return consume && best != null ? findResolver(bestSprite).evaluate(bestSprite, target, true) : best;
    }

    /**
     * Matching uses isInstance, so subclasses of a registered type also match. A null sprite or an
     * unmatched type returns null, and that sprite is skipped.
     */
    private SpriteResolver findResolver(ObstacleSprite sprite) {
        if (sprite == null) {
            return null;
        }
        for (Map.Entry<Class<?>, SpriteResolver> entry : spriteResolvers.entrySet()) {
            if (entry.getKey().isInstance(sprite)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * The hit test is a circle around the obstacle center. Its radius is half the larger box side
     * plus hitMargin, or 0.5 plus the margin for non-box obstacles. For a 1×2 box with a margin of
     * 0.3 the radius is 1.3, so a target offset by (1, 0.5) has distSq 1.25 ≤ 1.69 and counts as a
     * hit.
     */
    private Candidate evaluateEnemyCandidate(ObstacleSprite sprite, Vector2 target, boolean consume) {
        Enemy enemy = (Enemy) sprite;
        if (enemy.getObstacle() == null) {
            return null;
        }
        float ex = enemy.getObstacle().getX();
        float ey = enemy.getObstacle().getY();
        float halfSize = 0.5f;
        if (enemy.getObstacle() instanceof BoxObstacle box) {
            halfSize = Math.max(box.getWidth(), box.getHeight()) / 2f;
        }
        float pickRadius = halfSize + hitMargin;
        float dx = target.x - ex;
        float dy = target.y - ey;
        float distSq = dx * dx + dy * dy;
        if (distSq > pickRadius * pickRadius) {
            return null;
        }

        boolean absorbable = isEnemyAbsorbable(enemy);
        if (!absorbable) {
            // An unabsorbable enemy still returns a candidate with its distance. It can therefore
            // win the nearest-sprite comparison and show as UNABSORBABLE.
            return new Candidate(false, null, 0, distSq);
        }
        PaintColor color = enemy.getColor();
        // The preview amount is capped by the paint the enemy has left: a gain of 3 with 2
        // remaining previews 2. When consuming, the value returned by absorbPaint replaces the
        // preview.
        int healAmount = Math.min(enemyAbsorbPaintGain, enemy.getAbsorbablePaintRemaining());
        if (consume) {
            healAmount = enemy.absorbPaint(enemyAbsorbPaintGain);
        }
        return new Candidate(true, color, healAmount, distSq);
    }

    /**
     * Static hazards, sprinklers and colorless enemies are rejected before canAbsorbPaint is
     * consulted.
     */
    private boolean isEnemyAbsorbable(Enemy enemy) {
        if (enemy.isStaticHazard()) {
            return false;
        }
        if (enemy.isSprinkler()) {
            return false;
        }
        if (enemy.getColor() == null) {
            return false;
        }
        return enemy.canAbsorbPaint();
    }

    /**
     * Returns the first tile, in getTiles order, whose box expanded by hitMargin contains the
     * target; it does not pick the nearest tile. Only tiles with a BoxObstacle are considered. A
     * hit tile with no painted edge ends the scan with an unabsorbable candidate.
     */
    private Candidate findTileCandidate(Level level, Vector2 target, boolean consume) {
        for (Tile tile : level.getTiles()) {
            if (!(tile.getObstacle() instanceof BoxObstacle box)) {
                continue;
            }
            float halfW = box.getWidth() / 2f;
            float halfH = box.getHeight() / 2f;
            float tx = box.getX();
            float ty = box.getY();
            if (target.x < tx - halfW - hitMargin || target.x > tx + halfW + hitMargin
                    || target.y < ty - halfH - hitMargin || target.y > ty + halfH + hitMargin) {
                continue;
            }
            String edge = pickPaintedEdge(tile, target, tx, ty, halfW, halfH);
            float dx = target.x - tx;
            float dy = target.y - ty;
            float distSq = dx * dx + dy * dy;
            if (edge.isEmpty()) {
                return new Candidate(false, null, 0, distSq);
            }
            PaintColor color = getEdgePaint(tile, edge);
            if (consume) {
                // Consuming clears only the chosen edge, and the heal is always the flat
                // absorbPaintGain whichever edge it was.
                tile.clearPaintEdge(edge);
            }
            return new Candidate(true, color, absorbPaintGain, distSq);
        }
        return null;
    }

    /**
     * Prefers the side closest to the target if that side is painted, breaking ties in L, R, U, D
     * order. Otherwise it takes the first painted side in that order, and returns "" when no side
     * is painted. For a tile centered at (0,0) with half-size 0.5, a target at (0.45, 0.1) is 0.05
     * from the right side, so it gets "R" if that side is painted, else "L" if the left side is
     * painted.
     */
    private String pickPaintedEdge(Tile tile, Vector2 target, float tx, float ty, float halfW, float halfH) {
        float dLeft = Math.abs(target.x - (tx - halfW));
        float dRight = Math.abs(target.x - (tx + halfW));
        float dUp = Math.abs(target.y - (ty + halfH));
        float dDown = Math.abs(target.y - (ty - halfH));
        float minD = Math.min(Math.min(dLeft, dRight), Math.min(dUp, dDown));

        if (minD == dLeft && tile.getEdgeL() != null) return "L";
        if (minD == dRight && tile.getEdgeR() != null) return "R";
        if (minD == dUp && tile.getEdgeU() != null) return "U";
        if (minD == dDown && tile.getEdgeD() != null) return "D";

        if (tile.getEdgeL() != null) return "L";
        if (tile.getEdgeR() != null) return "R";
        if (tile.getEdgeU() != null) return "U";
        if (tile.getEdgeD() != null) return "D";
        return "";
    }

    /**
     * Unknown keys map to null; the callers only pass the four letters that pickPaintedEdge
     * produces.
     */
    private PaintColor getEdgePaint(Tile tile, String edge) {
        return switch (edge) {
            case "L" -> tile.getEdgeL();
            case "R" -> tile.getEdgeR();
            case "U" -> tile.getEdgeU();
            case "D" -> tile.getEdgeD();
            default -> null;
        };
    }
}
