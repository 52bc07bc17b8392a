/*
 * Grid helpers that turn an opaque mask into glow strengths. fillInterior flood-fills the
 * transparent cells reachable from the border to find the outside, then counts every other cell as
 * solid, so enclosed holes join the shape. createOuterFalloff gives each outside cell within the
 * radius of a solid cell a strength that drops linearly with distance. Arrays are indexed [x][y]
 * and assumed rectangular.
 */
package cs3152.Team12.recolorgame.ui;

import java.util.ArrayDeque;

final class HealthPulseMask {
    private HealthPulseMask() {
    }

    static boolean[][] fillInterior(boolean[][] opaque) {
        int width = opaque.length;
        int height = width == 0 ? 0 : opaque[0].length;
        boolean[][] exterior = new boolean[width][height];
        ArrayDeque<int[]> queue = new ArrayDeque<>();

        // Seeds the fill from every transparent cell on all four edges.
        for (int x = 0; x < width; x++) {
            enqueueTransparent(opaque, exterior, queue, x, 0);
            enqueueTransparent(opaque, exterior, queue, x, height - 1);
        }
        for (int y = 0; y < height; y++) {
            enqueueTransparent(opaque, exterior, queue, 0, y);
            enqueueTransparent(opaque, exterior, queue, width - 1, y);
        }

        // A breadth-first fill over four neighbors, so a diagonal-only gap does not connect a hole
        // to the outside.
        while (!queue.isEmpty()) {
            int[] point = queue.removeFirst();
            enqueueTransparent(opaque, exterior, queue, point[0] - 1, point[1]);
            enqueueTransparent(opaque, exterior, queue, point[0] + 1, point[1]);
            enqueueTransparent(opaque, exterior, queue, point[0], point[1] - 1);
            enqueueTransparent(opaque, exterior, queue, point[0], point[1] + 1);
        }

        boolean[][] filled = new boolean[width][height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Solid means opaque, or transparent but unreachable from the border.
                filled[x][y] = opaque[x][y] || !exterior[x][y];
            }
        }
        return filled;
    }

    static float[][] createOuterFalloff(boolean[][] solid, int radius) {
        int width = solid.length;
        int height = width == 0 ? 0 : solid[0].length;
        float[][] falloff = new float[width][height];
        int safeRadius = Math.max(1, radius);
        int radiusSquared = safeRadius * safeRadius;

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Solid cells get no glow, so the glow only shows outside the silhouette.
                if (solid[x][y]) {
                    continue;
                }

                int nearestDistanceSquared = nearestSolidDistanceSquared(solid, x, y,
                        safeRadius, radiusSquared);
                // Cells at or beyond the radius, or with no solid cell in range (the sentinel),
                // stay at 0.
                if (nearestDistanceSquared >= radiusSquared) {
                    continue;
                }

                float distance = (float) Math.sqrt(nearestDistanceSquared);
                // For example, with radius 12 a cell 3 away gets 0.75, and one next to the edge
                // gets about 0.92.
                falloff[x][y] = 1f - distance / safeRadius;
            }
        }
        return falloff;
    }

    private static int nearestSolidDistanceSquared(boolean[][] solid, int x, int y, int radius,
            int radiusSquared) {
        int width = solid.length;
        int height = width == 0 ? 0 : solid[0].length;
        // The sentinel is larger than any in-range distance, so the caller treats "none found" as
        // out of range.
        int nearestDistanceSquared = radiusSquared + 1;

        // Brute-force scan of the square around the cell, keeping only offsets inside the circle;
        // the cost per cell grows with the radius squared.
        for (int dx = -radius; dx <= radius; dx++) {
            int neighborX = x + dx;
            if (neighborX < 0 || neighborX >= width) {
                continue;
            }
            for (int dy = -radius; dy <= radius; dy++) {
                int neighborY = y + dy;
                if (neighborY < 0 || neighborY >= height) {
                    continue;
                }
                if (dx * dx + dy * dy <= radiusSquared && solid[neighborX][neighborY]) {
                    nearestDistanceSquared = Math.min(nearestDistanceSquared,
                            dx * dx + dy * dy);
                }
            }
        }
        return nearestDistanceSquared;
    }

    private static void enqueueTransparent(boolean[][] opaque, boolean[][] exterior,
            ArrayDeque<int[]> queue, int x, int y) {
        // The visited check keeps a cell from being queued twice.
        if (!isInBounds(opaque, x, y) || opaque[x][y] || exterior[x][y]) {
            return;
        }
        exterior[x][y] = true;
        queue.addLast(new int[] { x, y });
    }

    private static boolean isInBounds(boolean[][] mask, int x, int y) {
        return x >= 0 && x < mask.length && mask.length > 0 && y >= 0 && y < mask[0].length;
    }
}
