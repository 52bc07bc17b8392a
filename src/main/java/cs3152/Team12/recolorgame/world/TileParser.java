package cs3152.Team12.recolorgame.world;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.utils.Array;

import edu.cornell.gdiac.physics2.BoxObstacle;

import java.util.Iterator;
import java.util.Map;

/**
 * Helper class for converting a single Tiled tile ID into a gameplay Tile entity.
 */
public class TileParser {

    // Tiled orientation flags
    private static final long FLAG_HORIZONTAL = 0x80000000L;
    private static final long FLAG_VERTICAL   = 0x40000000L;
    private static final long FLAG_DIAGONAL   = 0x20000000L;
    private static final long FLAG_HEX120     = 0x10000000L; // ignored
    /**
     * Clears the top four flag bits and keeps only the tile id. For example, 0x80000005
     * (horizontally flipped) gives 5.
     */
    private static final long GID_MASK        = ~(FLAG_HORIZONTAL | FLAG_VERTICAL | FLAG_DIAGONAL | FLAG_HEX120);

    private final Map<Integer, Array<String>> tileEdgeMap;
    private final Map<Integer, TextureRegion> tileTextureMap;
    private final float units;
    private final float tileSizeW;
    private final float tileSizeH;
    private final int mapHeight;

    /**
     * Creates a tile parser bound to level map and tile configuration data.
     *
     * @param tileEdgeMap map from tile id to its paintable edges
     * @param tileTextureMap map from tile id to source texture region
     * @param units physics units used by the world renderer
     * @param tileSizeW width of one tile in render units
     * @param tileSizeH height of one tile in render units
     * @param mapHeight map height in tiles for Y-axis conversion
     */
    public TileParser(Map<Integer, Array<String>> tileEdgeMap,
                      Map<Integer, TextureRegion> tileTextureMap,
                      float units,
                      float tileSizeW,
                      float tileSizeH,
                      int mapHeight) {
        this.tileEdgeMap = tileEdgeMap;
        this.tileTextureMap = tileTextureMap;
        this.units = units;
        this.tileSizeW = tileSizeW;
        this.tileSizeH = tileSizeH;
        this.mapHeight = mapHeight;
    }

    /**
     * Instantiate a Tile from a Tiled cell.
     *
     * @param globalId  raw gid+flags from Tiled.
     * @param tx        column in the tile layer.
     * @param ty        row in the tile layer (top-down).
     */
    public Tile createTile(long globalId, int tx, int ty) {
        // A raw value of 0 is an empty cell, so callers must handle a null Tile.
        if (globalId == 0) return null; // empty cell

        final boolean flipH = hasFlag(globalId, FLAG_HORIZONTAL);
        final boolean flipV = hasFlag(globalId, FLAG_VERTICAL);
        final boolean flipD = hasFlag(globalId, FLAG_DIAGONAL);
        final int gid = extractGid(globalId);
        final RenderTransform transform = resolveRenderTransform(flipH, flipV, flipD);

        // Tiled: y=0 is top. LibGDX: y=0 is bottom
        final int gridY = mapHeight - 1 - ty;

        final Tile tile = new Tile();
        tile.setCoords(tx, gridY);
        tile.setRenderSize(tileSizeW, tileSizeH);

        // Edges, which edges are colorable or not
        if (tileEdgeMap.containsKey(gid)) {
            // Tiles whose gid has no entry keep an empty edge list, so none of their edges can be
            // painted.
            Array<String> originalEdges = tileEdgeMap.get(gid);
            Array<String> rotatedEdges = transformEdges(originalEdges, flipH, flipV, flipD);
            tile.setColorableEdges(rotatedEdges);
        }

        // Initializing Box2D Obstacle
        final float xPos = tx * tileSizeW + tileSizeW / 2f;
        final float yPos = gridY * tileSizeH + tileSizeH / 2f;

        final BoxObstacle tileObstacle = new BoxObstacle(xPos, yPos, tileSizeW, tileSizeH);
        tileObstacle.setBodyType(BodyDef.BodyType.StaticBody);
        // Degrees to radians. For example, 270 degrees becomes about 4.712.
        tileObstacle.setAngle(transform.rotationDeg * (float)(Math.PI / 180.0));
        tileObstacle.setSensor(false); // collide
        tileObstacle.setPhysicsUnits(units);
        // Links the physics body back to its Tile.
        tileObstacle.setUserData(tile);
        // WorldRenderer matches this exact name to treat the sprite as a Tile and collect its
        // paint.
        tileObstacle.setName("tile");

        // Configure Texture
        if (tileTextureMap.containsKey(gid)) {
            TextureRegion region = tileTextureMap.get(gid);
            // The region is copied before flipping, so flips on one tile do not change the shared
            // region that other tiles with the same gid also use.
            TextureRegion newRegion = new TextureRegion(region);
            if (transform.flipX) newRegion.flip(true, false);
            if (transform.flipY) newRegion.flip(false, true);
            tile.setTextureRegion(newRegion);
        }
        tile.setObstacle(tileObstacle);

        return tile;
    }

    /**
     * Checks whether one Tiled orientation flag is set on the raw tile value.
     *
     * @param globalId raw tile id + flags
     * @param flag bitmask for one flag
     * @return true if the flag bit is set
     */
    private static boolean hasFlag(long globalId, long flag) {
        return (globalId & flag) != 0;
    }

    /**
     * Extracts the map tile id without Tiled flip/rotation bits.
     *
     * @param globalId raw tile id + flags
     * @return clean global ID used by tileEdgeMap and tileTextureMap
     */
    private static int extractGid(long globalId) {
        return (int)(globalId & GID_MASK);
    }

    /**
     * Converts Tiled orientation bits into:
     * 1) The rotation + texture flips needed for rendering.
     * 2) The same semantic transform used to rotate colorable-edge metadata.
     *
     * @param flipH whether Tiled horizontal flip flag is set
     * @param flipV whether Tiled vertical flip flag is set
     * @param flipD whether Tiled diagonal/anti-diagonal flag is set
     * @return transform data used by both visuals and edge logic
     */
    private RenderTransform resolveRenderTransform(boolean flipH, boolean flipV, boolean flipD) {
        // Without the diagonal bit there is no rotation, and the H and V bits map straight to
        // texture flips. With it, each H/V combination becomes a 90 or 270 degree body rotation
        // plus at most one texture flip.
        if (!flipD) {
            return new RenderTransform(0f, flipH, flipV);
        }

        if (flipH && flipV) {
            return new RenderTransform(270f, true, false);
        }
        if (flipH) {
            return new RenderTransform(270f, false, false);
        }
        if (flipV) {
            return new RenderTransform(90f, false, false);
        }
        return new RenderTransform(270f, false, true);
    }

    /**
     * rotationDeg is applied to the obstacle; flipX and flipY apply only to the copied texture
     * region.
     */
    private record RenderTransform(float rotationDeg, boolean flipX, boolean flipY) {
    }

    /**
     * Order matters: the diagonal swap runs before the horizontal and vertical swaps. For example,
     * "U" with d and h set goes U to L to R. Unrecognised names pass through unchanged, and an
     * empty input gives an empty result. A new array is always returned, so the shared tileEdgeMap
     * entry is never altered.
     */
    private Array<String> transformEdges(Array<String> edges, boolean h, boolean v, boolean d) {
    	Array<String> result = new Array<>();
    	for (String s : edges) {
    		String newEdge = s;
            if (d) { 
            	// U->L, R->D, D->R, L->U
                if (newEdge.equals("U")) newEdge = "L";
            	else if (newEdge.equals("R")) newEdge = "D";
            	else if (newEdge.equals("D")) newEdge = "R";
            	else if (newEdge.equals("L")) newEdge = "U";
            }
            if (h) { // swap L and R
            	if (newEdge.equals("L")) newEdge = "R";
            	else if (newEdge.equals("R")) newEdge = "L";
            }
            if (v) { // swap U and D
            	if (newEdge.equals("U")) newEdge = "D";
            	else if (newEdge.equals("D")) newEdge = "U";
            }
            result.add(newEdge);
        }
        
        return result;
    }
}
