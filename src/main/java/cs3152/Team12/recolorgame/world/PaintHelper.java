/*
 * Collects, for a tile, the world-space rectangle of every tile in its 3 by 3 grid neighbourhood,
 * itself included, and passes each one to the tile as a flat x,y polygon.
 */
package cs3152.Team12.recolorgame.world;

import edu.cornell.gdiac.physics2.BoxObstacle;

public class PaintHelper {
    public static void setIntersectingTiles(Level level, Tile tile){
        int range = 1;
        for (Tile otherTile : level.getTiles()){
            int otherTileX = otherTile.gridX;
            int otherTileY = otherTile.gridY;
            
            // Chebyshev distance, so diagonal neighbours count too.
            if (Math.max(Math.abs(otherTileX - tile.gridX), 
                Math.abs(otherTileY - tile.gridY)) > range) continue;
            
            BoxObstacle otherTileObs = (BoxObstacle) otherTile.getObstacle();
            // Corners are grid index times the neighbour's obstacle size, listed counterclockwise
            // from bottom-left.
            float tileSizeX = otherTileObs.getWidth();
            float tileSizeY = otherTileObs.getHeight();
            
            // intersecting corners with x, y pairs
            float[] tileVertices = {otherTileX * tileSizeX, otherTileY * tileSizeY, 
                (otherTileX + 1) * tileSizeX, otherTileY * tileSizeY,
                (otherTileX + 1) * tileSizeX, (otherTileY + 1) * tileSizeY, 
                otherTileX * tileSizeX, (otherTileY + 1) * tileSizeY};
            
            tile.addIntersectingVertices(tileVertices);
        }
    }
}
