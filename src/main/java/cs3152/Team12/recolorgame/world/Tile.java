package cs3152.Team12.recolorgame.world;

import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import cs3152.Team12.recolorgame.base.Entity;
import cs3152.Team12.recolorgame.base.PaintColor;

import edu.cornell.gdiac.graphics.SpriteBatch;
import edu.cornell.gdiac.physics2.BoxObstacle;

import java.util.ArrayList;

/**
 * Represents an individual tile in a level.
 * <p>
 * Each tile is a static Box2D obstacle, typically rendered as a rectangle in the game world.
 * It may be colorable on one or more of its side-edges ("L", "R", "U", "D"), and maintains
 * its own rendering and color data.
 */
public class Tile extends Entity {

    /** Grid coordinates of the tile. */
    public int gridX, gridY;

    /** define valid colorable edges */
    private Array<String> colorableEdges = new Array<>();

    private final Paint visualPaint;

    /** Colors for each edge */
    private PaintColor edgeL, edgeR, edgeU, edgeD;

    private final ArrayList<float[]> intersectingVertices;

    /**
     * Tolerance in world units, applied separately to x and y, for treating two splatter positions
     * as the same.
     */
    private static final float SPLATTER_POS_EPSILON = 0.001f;

    /**
     * Constructs a new Tile instance.
     * Obstacles are initialized via {@link #setObstacle(Obstacle)} during tile parsing.
     */
    public Tile() {
        visualPaint = new Paint();
        intersectingVertices = new ArrayList<>();
    }

    /**
     * Sets the coordinate of the tile.
     */
    public void setCoords(int x, int y) {
        this.gridX = x;
        this.gridY = y;
    }

    /** Get visual paint object for external rendering */
    public Paint getVisualPaint() {
        return visualPaint;
    }

    public boolean checkSideColorable(String side) {
        return colorableEdges.contains(side, false);
    }

    /**
     * Returns the live list that drawEdge receives, so additions through either path affect later
     * paint drawing.
     */
    public ArrayList<float[]> getIntersectingVertices() {
        return intersectingVertices;
    }

    public void addIntersectingVertices(float[] vertices) {
        intersectingVertices.add(vertices);
    }

    /**
     * Defines which edges can be recolored.
     */
    public void setColorableEdges(Array<String> edges) {
        // Keeps the passed array itself, so later changes to it change which edges are colorable.
        // It may be null; isColorable handles that.
        this.colorableEdges = edges;
    }

    /**
     * Sets the rendered size of the Mesh (in world units).
     * This is used to scale the Mesh to the correct tile size.
     * e.g. : A Tile could either have a size of (1 x 1) or (0.5 x 0.5).
     */
    public void setRenderSize(float width, float height) {
        // Offsets by half the size so the rectangle is centred on the body. For example, a 0.5 x
        // 0.5 tile starts at (-0.25, -0.25).
        this.mesh.set(-width/2, -height/2, width, height);
    }

    /**
     * Checks if the specified edge is paintable.
     */
    public boolean isColorable(String edge) {
        // contains(edge, false) compares with equals, so any string equal to "L", "R", "U" or "D"
        // matches, not only the same instance.
        return colorableEdges != null && colorableEdges.contains(edge, false);
    }

    /**
     * Sets the paint on the specified edge.
     * @param pos      position of the intersection
     * @param edge     "L","R","U","D"
     * @param newColor PaintColor to assign
     */
    public void paintEdge(Vector2 pos, String edge, PaintColor newColor) {
        // Uncolorable edges keep no color and draw nothing. Unknown edge names also fail here
        // unless they were listed as colorable.
        if (!isColorable(edge)) return;
        final BoxObstacle obs = (BoxObstacle) getObstacle();
        final float tileWidth = obs.getWidth();
        final float tileHeight = obs.getHeight();
        // The obstacle position is the tile centre, so the bottom-left corner is half a size back.
        // For example, centre (3.5, 2.5) with a 1 x 1 size gives (3, 2).
        final float blx = obs.getX() - tileWidth / 2f;
        final float bly = obs.getY() - tileHeight / 2f;

        if (shouldSkipRedraw(edge, newColor, pos, blx, bly, tileWidth, tileHeight)) {
            return;
        }

        final ArrayList<float[]> intersecting = getIntersectingVertices();
        switch (edge) {
            case "L":
                edgeL = newColor;
                // The splatter is pinned onto the edge line. Only the coordinate along the edge
                // comes from the hit position, so a hit slightly inside or outside the tile still
                // lands exactly on the left side.
                visualPaint.drawEdge("L", edgeL, blx, pos.y, intersecting);
                break;
            case "R":
                edgeR = newColor;
                visualPaint.drawEdge("R", edgeR, blx + tileWidth, pos.y, intersecting);
                break;
            case "U":
                edgeU = newColor;
                visualPaint.drawEdge("U", edgeU, pos.x, bly + tileHeight, intersecting);
                break;
            case "D":
                edgeD = newColor;
                visualPaint.drawEdge("D", edgeD, pos.x, bly, intersecting);
                break;
        }
    }

    /**
     * Skips the redraw only when the edge already has this exact PaintColor (reference comparison)
     * and the stored splatter position matches the new entry point within SPLATTER_POS_EPSILON on
     * both axes. A repeat hit at the same spot then does not restamp the paint. A different color,
     * no stored position, or an unknown edge name always redraws.
     */
    private boolean shouldSkipRedraw(String edge, PaintColor newColor, Vector2 pos,
                                     float blx, float bly, float tileWidth, float tileHeight) {
        PaintColor currentColor = getEdgeColor(edge);
        if (currentColor != newColor) {
            return false;
        }

        Vector2 existingTexPos = visualPaint.getTexturePos(edge);
        if (existingTexPos == null) {
            return false;
        }

        float entryX;
        float entryY;
        switch (edge) {
            case "L":
                entryX = blx;
                entryY = pos.y;
                break;
            case "R":
                entryX = blx + tileWidth;
                entryY = pos.y;
                break;
            case "U":
                entryX = pos.x;
                entryY = bly + tileHeight;
                break;
            case "D":
                entryX = pos.x;
                entryY = bly;
                break;
            default:
                return false;
        }

        return Math.abs(existingTexPos.x - entryX) <= SPLATTER_POS_EPSILON
                && Math.abs(existingTexPos.y - entryY) <= SPLATTER_POS_EPSILON;
    }

    /**
     * Returns null both for an unpainted edge and for a name other than "L", "R", "U" or "D".
     */
    private PaintColor getEdgeColor(String edge) {
        switch (edge) {
            case "L": return edgeL;
            case "R": return edgeR;
            case "U": return edgeU;
            case "D": return edgeD;
        }
        return null;
    }

    /**
     * Clears the paint on the specified edge.
     * @param edge "L" or "R" or "U" or "D"
     */
    public void clearPaintEdge(String edge) {
        if (!isColorable(edge)) return;
        switch (edge) {
            case "L":
                edgeL = null;
                break;
            case "R":
                edgeR = null;
                break;
            case "U":
                edgeU = null;
                break;
            case "D":
                edgeD = null;
                break;
            default: return;
        }
        // Update the visual
        visualPaint.clearEdge(edge);
    }

    /**
     * Get the color on the left edge
     * @return Returns color on the left edge or null if no color
     */
    public PaintColor getEdgeL() { return edgeL;}

    public PaintColor getEdgeR() { return edgeR; }

    public PaintColor getEdgeU() { return edgeU; }

    public PaintColor getEdgeD() { return edgeD; }

    @Override
    public void draw(SpriteBatch batch) {
        super.draw(batch);
        if (getObstacle() == null) return;
    }

    /**
     * Draws the tile.
     */
    @Override
    public void draw(SpriteBatch batch, Affine2 trans) {
        // Tiles without a sprite sheet draw nothing here. Their paint is drawn separately through
        // getVisualPaint.
        if (getObstacle() == null) return;
        if (getSpriteSheet() != null){
            super.draw(batch, trans);
        }
    }
}
