/*
 * Paint splatters are built in two stages. Static batches of five random splatter templates are
 * generated for each canvas size; each template is an energy grid plus its convex hull in grid
 * pixels. drawEdge picks one template, masks it to the given world polygons and bakes a main
 * texture and a wet highlight texture, stored under the edge name. Template state is static and
 * guarded by TEMPLATE_LOCK, and a daemon thread prepares the next batch so onPlayerColorChanged
 * can swap it in without waiting. Repainting an edge moves the old splatter into fadedPaints,
 * where drawFadedPaint fades and disposes it, while drawPaint draws current splatters and dries
 * their wet layer.
 */
package cs3152.Team12.recolorgame.world;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.ConvexHull;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.FloatArray;

import cs3152.Team12.recolorgame.base.PaintColor;
import cs3152.Team12.recolorgame.graphics.GrayscaleTint;

import edu.cornell.gdiac.graphics.SpriteBatch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

/**
 * Per-edge splatter textures and their fading copies are instance state, while the template
 * batches are static and shared by every instance.
 */
public class Paint {

    // If the sprite needs to be scaled up/down to match the unit type, we should do that here.
    private static final float DRAW_SCALE_X = 2.65f;
    /**
     * Each splatter is drawn as a 2.65 by 2.65 world-unit square centered on its cx, cy;
     * gridToTextures and buildOutlineSegments scale grid pixels by the same factors, so textures
     * and outlines line up.
     */
    private static final float DRAW_SCALE_Y = 2.65f;

    /**
     * Extra factor on the inner outline only; at 1.0 the inner and outer outline lists come out
     * identical.
     */
    private static final float OUTLINE_THIN_SCALE = 1.0f;
    
    /**
     * Render colors, looked up by the GrayscaleTint index constants in colorToRenderColor.
     */
    public static final Color[] PRIMARY_COLORS = {
        new Color(0.96f, 0.48f, 0.48f, 1f),
        new Color(0.48f, 0.64f, 0.96f, 1f),
        new Color(0.56f, 0.91f, 0.72f, 1f)
    };
    /**
     * Number of templates per batch, so pickTemplate chooses among five shapes.
     */
    private static final int SPLATTER_TEMPLATE_COUNT = 5;
    /**
     * Shared across threads but only used inside TEMPLATE_LOCK, in pickTemplate.
     */
    private static final Random TEMPLATE_RANDOM = new Random();
    /**
     * Guards every static template field below; the slow generation runs outside it except for the
     * fallback in onPlayerColorChanged.
     */
    private static final Object TEMPLATE_LOCK = new Object();
    /**
     * The batch pickTemplate draws from; replaced by prewarmTemplateBatches on a size change and
     * by onPlayerColorChanged.
     */
    private static TemplateBatch activeTemplateBatch;
    /**
     * Batch finished by the worker thread and waiting to be swapped in; while it is non-null no
     * new worker is scheduled.
     */
    private static TemplateBatch nextTemplateBatch;
    /**
     * True while a worker is running, so scheduleNextBatchGeneration starts at most one at a time.
     */
    private static boolean nextBatchGenerating;
    /**
     * Canvas size of the current batches; -1 until prewarmTemplateBatches or the failsafe in
     * onPlayerColorChanged sets it, and scheduling refuses to run while it is not positive.
     */
    private static int templateWidth = -1;
    private static int templateHeight = -1;
    
    /**
     * World position of the splatter being built; drawEdge sets x, y and vertices before
     * gridToTextures reads them.
     */
    private float x;
    private float y;
    
    /**
     * Template canvas in pixels, fixed at 200 by drawEdge and used to map hull points into world
     * space.
     */
    private int width;
    private int height;

    /**
     * The grid is indexed [row][column]; the hull is a flat x,y list in the same pixel space. One
     * template can back many splatters, so drawEdge clones the hull instead of keeping the shared
     * array.
     */
    private record SplatterTemplate(float[][] grid, float[] hull) {}
    private record TemplateBatch(List<SplatterTemplate> templates) {}
    /**
     * Metaball source for generateSplatter: center and radius in grid pixels, with type either
     * "main" or "speckle".
     */
    public static class Droplet{
            public double x, y, radius;
            public String type;
            public Droplet(double x, double y, double r, String type){
                    this.x = x; this.y = y; this.radius = r; this.type = type;
            }
    }

    // images
    public static class Splatter {
        /**
         * texture and wetTexture belong to the splatter; code that removes it from textures or
         * fadedPaints disposes them.
         */
        public Texture texture;
        public Texture wetTexture;
        /**
         * cx, cy are the world center. age starts at 1 and is the wet layer's alpha in drawPaint
         * and both layers' alpha once faded.
         */
        public float cx, cy;
        public float age;
        /**
         * Hull in template pixel space; innerOutline and outerOutline are flat lists of clipped
         * world segments, four floats (x1, y1, x2, y2) per segment.
         */
        float[] hull;
        float[] innerOutline;
        float[] outerOutline;


        public Splatter(Texture texture, Texture wetTexture, float cx, float cy, float[] hull, float[] innerOutline, float[] outerOutline) {
            this.cx = cx;
            this.cy = cy;
            this.texture = texture;
            this.wetTexture = wetTexture;
            this.hull = hull;
            this.innerOutline = innerOutline;
            this.outerOutline = outerOutline;
            this.age = 1;
        }

        /**
         * Shallow copy: textures and arrays are shared with the source, which is how drawEdge
         * hands the replaced splatter's textures over to fadedPaints.
         */
        public Splatter(Splatter splatter){
            this.cx = splatter.cx;
            this.cy = splatter.cy;
            this.texture = splatter.texture;
            this.wetTexture = splatter.wetTexture;
            this.hull = splatter.hull;
            this.innerOutline = splatter.innerOutline;
            this.outerOutline = splatter.outerOutline;
            this.age = splatter.age;
        }
    }

    // Use LinkedHashMap with access order=true for LRU behavior
    private final LinkedHashMap<String, Splatter> textures = new LinkedHashMap<>(4, 0.75f, true);
    /**
     * Replaced splatters still fading out; updateFadedPaints disposes them once age reaches zero.
     */
    private List<Splatter> fadedPaints = new ArrayList<>();
    private final ShapeRenderer shapeRenderer = new ShapeRenderer();
    /**
     * Polygons (flat world x,y arrays) the current splatter is clipped to; set by drawEdge.
     */
    private ArrayList<float[]> vertices;

    /**
     * Removes an edge's splatter and frees both its textures; null, blank or unknown names do
     * nothing. Copies already in fadedPaints keep fading.
     */
    public void clearEdge(String edgeName) {
        if (edgeName == null || edgeName.isBlank()) return;
        Splatter removed = textures.remove(edgeName);
        if (removed != null && removed.texture != null) {
            removed.texture.dispose();
        }
        if (removed != null && removed.wetTexture != null) {
            removed.wetTexture.dispose();
        }
    }

    /**
     * Generates the active splatter template batch for the given canvas size
     * if none exists yet or the size has changed.
     */
    public static void prewarmTemplateBatches(int templateWidth, int templateHeight) {
        // Decide under the lock, then generate outside it so threads calling pickTemplate are not
        // blocked for the whole generation.
        boolean shouldGenerateActive = false;
        synchronized (TEMPLATE_LOCK) {
            if (activeTemplateBatch == null
                    || Paint.templateWidth != templateWidth
                    || Paint.templateHeight != templateHeight) {
                Paint.templateWidth = templateWidth;
                Paint.templateHeight = templateHeight;
                // Any pending next batch was built for the old size, so it is dropped and the flag
                // reset to let scheduling start again.
                nextTemplateBatch = null;
                nextBatchGenerating = false;
                shouldGenerateActive = true;
            }
        }
        if (shouldGenerateActive) {
            TemplateBatch activeBatch = generateTemplateBatch(templateWidth, templateHeight);
            synchronized (TEMPLATE_LOCK) {
                activeTemplateBatch = activeBatch;
            }
        }
    }

    /**
     * Schedules generation of the next template batch in a background thread.
     */
    public static void prepareNextTemplateBatch() {
        scheduleNextBatchGeneration();
    }

    /**
     * Swaps to the prepared next batch immediately when player color changes.
     * If it is not ready, falls back to on-demand generation (sync, once only).
     */
    public static void onPlayerColorChanged() {
        // Set only when no prepared batch exists and one must be generated on this thread.
        TemplateBatch fallbackBatch = null;
        synchronized (TEMPLATE_LOCK) {
            if (activeTemplateBatch == null || templateWidth <= 0 || templateHeight <= 0) {
                // Failsafe initialization if prewarm was somehow skipped.
                templateWidth = 200;
                templateHeight = 200;
                activeTemplateBatch = generateTemplateBatch(templateWidth, templateHeight);
            }

            int currentWidth = templateWidth;
            int currentHeight = templateHeight;
            // Swapping clears nextTemplateBatch, which is what lets scheduleNextBatchGeneration at
            // the end start a new worker.
            if (nextTemplateBatch != null) {
                activeTemplateBatch = nextTemplateBatch;
                nextTemplateBatch = null;
            } else {
                // Generated while holding the lock, so other template callers wait until it
                // finishes.
                fallbackBatch = generateTemplateBatch(currentWidth, currentHeight);
            }
        }
        if (fallbackBatch != null) {
            synchronized (TEMPLATE_LOCK) {
                activeTemplateBatch = fallbackBatch;
            }
        }
        // Runs after the swap; if a batch is still waiting or a worker is running it returns
        // without starting anything.
        scheduleNextBatchGeneration();
    }


    /**
     * Center of the edge's current splatter, or null if there is none. The get calls move the
     * entry to the end of the access-ordered map, so that splatter is drawn last in drawPaint.
     */
    public Vector2 getTexturePos(String edge) {
        if (textures.containsKey(edge)) {
            return new Vector2(textures.get(edge).cx, textures.get(edge).cy);
        }
        return null;
    }

    /**
     * Each call takes 0.03 off every faded splatter's age, so one starting at 1 lasts about 34
     * calls before its textures are disposed and it is removed.
     */
    public void updateFadedPaints() {
        fadedPaints.removeIf(spl -> {
            spl.age -= 0.03f;
            if (spl.age <= 0f) {
                if (spl.texture != null) spl.texture.dispose();
                if (spl.wetTexture != null) spl.wetTexture.dispose();
                return true;
            }
            return false;
        });
    }

    /**
     * Expects batch to be begun: it is ended here, each splatter is drawn in its own begin/end
     * pair, and the batch is begun again with white color before returning. Fading advances once
     * per call through updateFadedPaints.
     */
    public void drawFadedPaint(SpriteBatch batch){
        if (fadedPaints.isEmpty()) return;
        batch.end();

        for (Splatter spl : fadedPaints){
            batch.begin();
            // Both layers fade with age; the wet layer's alpha set below runs 0.03 ahead of it,
            // capped at 1, and is 0 once age is no longer positive.
            batch.setColor(1f, 1f, 1f, spl.age);
            batch.draw(spl.texture, spl.cx - DRAW_SCALE_X/2, spl.cy - DRAW_SCALE_Y/2, DRAW_SCALE_X, DRAW_SCALE_Y);
            // Draw wetTexture
            batch.setColor(1f, 1f, 1f, spl.age <= 0 ? 0f : Math.min(1f, spl.age + 0.03f));
            batch.draw(spl.wetTexture, spl.cx - DRAW_SCALE_X/2, spl.cy - DRAW_SCALE_Y/2, DRAW_SCALE_X, DRAW_SCALE_Y);
            // Reset color and end batch
            batch.setColor(Color.WHITE);
            batch.end();
        }
        updateFadedPaints();
        batch.begin();
        batch.setColor(Color.WHITE);
    }

    /**
     * Same begin/end contract as drawFadedPaint. Iteration follows the map's access order, so the
     * most recently put or looked-up edge is drawn on top. The main layer is drawn opaque, and the
     * wet layer uses age as its alpha.
     */
    public void drawPaint(SpriteBatch batch) {
        if (textures.isEmpty()) return;
        batch.end();
        
        for (Splatter spl : textures.values()) {
            batch.begin();
            // Draw paint texture
            batch.draw(spl.texture, spl.cx - DRAW_SCALE_X/2, spl.cy - DRAW_SCALE_Y/2, DRAW_SCALE_X, DRAW_SCALE_Y);
            // Draw wetTexture
            batch.setColor(1f, 1f, 1f, spl.age);
            batch.draw(spl.wetTexture, spl.cx - DRAW_SCALE_X/2, spl.cy - DRAW_SCALE_Y/2, DRAW_SCALE_X, DRAW_SCALE_Y);
            // Reset color and end batch
            batch.setColor(Color.WHITE);
            // Drying runs at 0.01 per draw call, so the wet layer is gone after about 100 calls;
            // age keeps falling below zero afterwards.
            spl.age -= 0.01f;
            batch.end();
        }
        batch.begin ();
    }

    /**
     * Builds a new splatter for edge at world x, y, clipped to vertices. Fields are set first
     * because gridToTextures reads x, y and vertices from them.
     */
    public void drawEdge(String edge, PaintColor color, float x, float y, ArrayList<float[]> vertices) {
        this.x = x;
        this.y = y;
        this.width = 200;
        this.height = 200;

        // put the old paint in a temporary list to fade out
        if (this.textures.containsKey(edge)){
            // The copy shares the old textures; put below replaces the map entry without disposing
            // them, so the faded copy becomes their only owner.
            Splatter oldSplatter = new Splatter(this.textures.get(edge));
            oldSplatter.age = 1f;
            fadedPaints.add(oldSplatter);
        }

        Color paintColor = colorToRenderColor(color);

        this.vertices = vertices;

        // Regenerates the batch if none exists yet or its size differs.
        ensureTemplateBatches(width, height);
        SplatterTemplate template = pickTemplate();
        // own copy of the shared template's hull
        float[] splatterHull = template.hull.clone();
        // Index 0 holds the inner outline, index 1 the outer.
        float[][] outlines = buildOutlineSegments(x, y, splatterHull, vertices);

        // store splatter into texture map
        Texture[] splatterTextures = gridToTextures(template.grid, splatterHull, paintColor);
        textures.put(edge, new Splatter(splatterTextures[0], splatterTextures[1], x, y, splatterHull, outlines[0], outlines[1]));
    }

    private static Color colorToRenderColor(PaintColor color) {
        // Red, blue and green map to PRIMARY_COLORS; any other value gives white, which
        // gridToTextures renders fully transparent on the main layer.
        if (color == PaintColor.RED) return PRIMARY_COLORS[GrayscaleTint.RED_INDEX];
        else if (color == PaintColor.BLUE) return PRIMARY_COLORS[GrayscaleTint.BLUE_INDEX];
        else if (color == PaintColor.GREEN) return PRIMARY_COLORS[GrayscaleTint.GREEN_INDEX];
        return Color.WHITE;
    }

    /**
     * Ensures active template batches exist (template batches) for the current canvas size.
     */
    private static void ensureTemplateBatches(int templateWidth, int templateHeight) {
        // Read without the lock; a mismatch falls through to prewarmTemplateBatches, which checks
        // again under it.
        if (activeTemplateBatch != null
                && Paint.templateWidth == templateWidth
                && Paint.templateHeight == templateHeight) {
            return;
        }
        prewarmTemplateBatches(templateWidth, templateHeight);
    }

    private static SplatterTemplate pickTemplate() {
        synchronized (TEMPLATE_LOCK) {
            List<SplatterTemplate> templates = activeTemplateBatch.templates;
            return templates.get(TEMPLATE_RANDOM.nextInt(templates.size()));
        }
    }

    private static void scheduleNextBatchGeneration() {
        int currentWidth;
        int currentHeight;
        synchronized (TEMPLATE_LOCK) {
            // Nothing to do if a batch is waiting, a worker is already running, or no valid size
            // has been set.
            if (nextTemplateBatch != null || nextBatchGenerating || templateWidth <= 0 || templateHeight <= 0) {
                return;
            }
            nextBatchGenerating = true;
            // The size is copied under the lock, so the worker builds for the size current at
            // scheduling time.
            currentWidth = templateWidth;
            currentHeight = templateHeight;
        }

        Thread worker = new Thread(() -> {
            TemplateBatch batch = generateTemplateBatch(currentWidth, currentHeight);
            synchronized (TEMPLATE_LOCK) {
                nextTemplateBatch = batch;
                nextBatchGenerating = false;
            }
        }, "paint-template-generator");
        // Daemon, so an unfinished generation does not keep the JVM alive on exit.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Builds five independent random templates on a width by height canvas; with threshold 2.5,
     * cells above 3.0 energy become wet highlight.
     */
    private static TemplateBatch generateTemplateBatch(int width, int height) {
        List<SplatterTemplate> templates = new ArrayList<>(SPLATTER_TEMPLATE_COUNT);
        float gooeyness = 1.2f;
        float threshold = 2.5f;
        int spread = 10;

        for (int i = 0; i < SPLATTER_TEMPLATE_COUNT; i++) {
            // Droplets are centered at (width/2, width/2), which is the canvas center for the
            // square 200 by 200 size drawEdge uses.
            ArrayList<Droplet> droplets = createRandomSplatter(width / 2.0, width / 2.0, spread);
            float[][] grid = generateSplatter(width, height, droplets, gooeyness, threshold);
            float[] hull = computeConvexHull(grid);
            templates.add(new SplatterTemplate(grid, hull));
        }
        return new TemplateBatch(templates);
    }

    /**
     * Maps each hull edge from pixel space to world space and clips it against the tile polygons.
     * A hull point at x 150 on a 200-wide canvas lands at cx + (150 - 100) / 200 * 2.65 = cx +
     * 0.6625. The modulo wraps the last point back to the first.
     */
    private float[][] buildOutlineSegments(float cx, float cy, float[] splHull, ArrayList<float[]> vertices) {
        FloatArray innerVertices = new FloatArray();
        FloatArray outerVertices = new FloatArray();

        for (int i = 0; i < splHull.length; i += 2) {
            float[] segThin = clipSegmentToPolygons(
                cx + (splHull[i] - width/2f)/width * DRAW_SCALE_X * OUTLINE_THIN_SCALE,
                cy + (splHull[i+1] - height/2f)/height * DRAW_SCALE_Y * OUTLINE_THIN_SCALE,
                cx + (splHull[(i+2)%splHull.length] - width/2f)/width * DRAW_SCALE_X * OUTLINE_THIN_SCALE,
                cy + (splHull[(i+3)%splHull.length] - height/2f)/height * DRAW_SCALE_Y * OUTLINE_THIN_SCALE,
                vertices
            );
            float[] segThick = clipSegmentToPolygons(
                cx + (splHull[i] - width/2f)/width * DRAW_SCALE_X,
                cy + (splHull[i+1] - height/2f)/height * DRAW_SCALE_Y,
                cx + (splHull[(i+2)%splHull.length] - width/2f)/width * DRAW_SCALE_X,
                cy + (splHull[(i+3)%splHull.length] - height/2f)/height * DRAW_SCALE_Y,
                vertices
            );
            // An edge with no part inside any polygon is dropped from both lists, keeping them the
            // same length.
            if (segThin != null && segThick != null) {
                innerVertices.add(segThin[0]); innerVertices.add(segThin[1]);
                innerVertices.add(segThin[2]); innerVertices.add(segThin[3]);
                outerVertices.add(segThick[0]); outerVertices.add(segThick[1]);
                outerVertices.add(segThick[2]); outerVertices.add(segThick[3]);
            }
        }
        return new float[][] { innerVertices.toArray(), outerVertices.toArray() };
    }

    // positive value: paint alpha, more color when closer to 1
    // value <= -2: wet highlight, lighter when closer to -3
    static float [][] generateSplatter(int width, int height, ArrayList<Droplet> droplets, double gooeyness, double threshold){
            // Grid is [height][width]; cells that never pass the threshold stay 0, meaning no
            // paint.
            float [][] grid = new float[height][width];
            
            // Empty or null input gives an all-zero grid.
            if (droplets == null || droplets.isEmpty()) return grid;
            
            // check which droplet types are present
            boolean hasMain = false;
            boolean hasSpeckle = false;
            for(Droplet d : droplets) {
                if("main".equals(d.type)) hasMain = true;
                else if("speckle".equals(d.type)) hasSpeckle = true;
            }

            // bounding box of all droplet influence areas
            int min_x = width, max_x = 0, min_y = height, max_y = 0;

            // Only cells within three radii of some droplet are evaluated, and the box is clamped
            // to the canvas; cells outside keep 0.
            for (Droplet d : droplets) {
                int max_influence = (int) (d.radius * 3);
                min_x = Math.min(min_x, Math.max(0, (int)(d.x - max_influence)));
                max_x = Math.max(max_x, Math.min(width, (int)(d.x + max_influence)));
                min_y = Math.min(min_y, Math.max(0, (int)(d.y - max_influence)));
                max_y = Math.max(max_y, Math.min(height, (int)(d.y + max_influence)));
            }

            // fill grid with gooey logic
            for(int y = min_y; y < max_y; y++) {
                for(int x = min_x; x < max_x; x++) {
                    double energy = 0.0;

                    for(Droplet drop : droplets) {
                        double dx = x - drop.x;
                        double dy = y - drop.y;
                        // Clamped so a cell exactly at a droplet center does not divide by zero.
                        double dist = Math.max(0.0001, Math.sqrt(dx * dx + dy * dy));
                        // Metaball field: each droplet adds radius / distance^gooeyness, so
                        // overlapping droplets merge into one blob.
                        energy += drop.radius / Math.pow(dist, gooeyness);
                    }
                    
                    // Check if this pixel should be white pulse
                    if (energy > threshold * 1.2f) {                        
                        // With threshold 2.5, energy 3.5 gives (3.5 - 3.0) / 1.25 = 0.4, stored as
                        // -2.4; energy 4.25 or more caps at -3.
                        float colorIntensity = (float)((energy - threshold * 1.2f) / (threshold * 0.5));
                        colorIntensity = Math.min(1f, colorIntensity);
                        grid[y][x] = -2f - colorIntensity; 
                        
                    } else if (energy > threshold) {
                        // normal paint logic
                        float k = 8f;
                        // Energy between 2.5 and 3.0 puts t in 0..0.5, so alpha rises steeply:
                        // energy 2.6 gives 1 - e^-0.8 ≈ 0.55, and the top of the band gives ≈
                        // 0.98.
                        float t = (float)(energy - threshold);
                        float alpha = 1f - (float)Math.exp(-k * t); 
                        grid[y][x] = Math.min(1f, alpha);
                    }
                }
                
            }
            return grid;
    }
    
    /**
     * Six main droplets within ±10 pixels of the center with radius spread to 2*spread - 1 (10 to
     * 19 for spread 10), then fifteen speckles 20 to 50 pixels out in random directions with
     * radius 3 to 7. A fresh Random each call gives a different shape every time.
     */
    static ArrayList<Droplet> createRandomSplatter(double cx, double cy, int spread){
        ArrayList<Droplet> droplets = new ArrayList<>();

        Random rand = new Random();
        for(int i = 0; i < 6; i++){
                double x = cx + rand.nextDouble() * 20 - 10;
                double y = cy + rand.nextDouble() * 20 - 10;
                double r = spread + rand.nextDouble() * (spread - 1);
                droplets.add(new Droplet(x,y,r,"main"));
        }

        for(int i = 0; i < 15; i++){
                double angle = rand.nextDouble() * 2 * Math.PI;
                double dist = 20 + rand.nextDouble() * 30;
                double x = cx + Math.cos(angle) * dist;
                double y = cy + Math.sin(angle) * dist;
                double r = 3 + rand.nextDouble() * 4;
                droplets.add(new Droplet(x,y,r,"speckle"));
        }
        return droplets;
    }

    /**
     * Converts a generated splatter grid and its associated geometry into libGDX textures.
     * It creates a main paint texture and a "wet" highlight texture.
     * The method also handles clipping the paint to the shape defined by `this.vertices`.
     */
    Texture[] gridToTextures(float[][]grid, float[] hull, Color baseColor) {
        int height = grid.length;
        int width  = grid[0].length;
        
        Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.CLEAR);
        pixmap.fill();
        Pixmap pixmapWet = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        pixmapWet.setColor(Color.CLEAR);
        pixmapWet.fill();

        float cx = x * width;
        float cy = y * height;

        // Precompute AABBs for each polygon
        int polyCount = vertices.size();
        // Bounding boxes let the pixel loop skip a polygon without the full point-in-polygon test.
        float[] minX = new float[polyCount];
        float[] maxX = new float[polyCount];
        float[] minY = new float[polyCount];
        float[] maxY = new float[polyCount];
        for (int p = 0; p < polyCount; p++) {
            float[] vert = vertices.get(p);
            float lx = Float.POSITIVE_INFINITY, ly = Float.POSITIVE_INFINITY;
            float hx = Float.NEGATIVE_INFINITY, hy = Float.NEGATIVE_INFINITY;
            for (int k = 0; k < vert.length; k += 2) {
                float vx = vert[k], vy = vert[k+1];
                if (vx < lx) lx = vx;
                if (vx > hx) hx = vx;
                if (vy < ly) ly = vy;
                if (vy > hy) hy = vy;
            }
            minX[p] = lx; maxX[p] = hx; minY[p] = ly; maxY[p] = hy;
        }

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                // World position of pixel (j, i): column 0 sits at x - 1.325 and the last column
                // just short of x + 1.325; rows map the same way in y.
                float px = x + (((float)j / width) - 0.5F) * DRAW_SCALE_X;
                float py = y + (((float)i / height) - 0.5F) * DRAW_SCALE_Y;
                
                boolean isPaint = grid[i][j] != 0f;
                // The hull test uses pixel coordinates because the hull is in grid space, unlike
                // the tile test, which uses world px, py.
                boolean isSticker = isPointInPolygon(hull, j, i); // pixel-space
                // normal paint, render with the original logic
                if (isPaint || isSticker) {
                    // A pixel is drawn only if its world point lies in at least one tile polygon.
                    boolean isTile = false;
                    for (int p = 0; p < polyCount; p++) {
                        if (px < minX[p] || px > maxX[p] || py < minY[p] || py > maxY[p]) continue;
                        if (isPointInPolygon(vertices.get(p), px, py)) {
                            isTile = true;
                            break;
                        }
                    }
                    if (isTile){
                        // Wet cells also go on the main layer as opaque base color, so the
                        // highlight sits over solid paint.
                        if (grid[i][j] > 0 || grid[i][j] <= -2) {
                            // Lower alpha pulls the color toward white: alpha 0.25 on red (0.96,
                            // 0.48, 0.48) gives blend 0.75 and a red channel of 0.96 + 0.04 * 0.75
                            // = 0.99.
                            float blend = grid[i][j] <= -2 ? 0f : (1 - grid[i][j]);
                            float r = baseColor.r + (1.0f - baseColor.r) * blend;
                            float g = baseColor.g + (1.0f - baseColor.g) * blend;
                            float b = baseColor.b + (1.0f - baseColor.b) * blend;
                            float a = grid[i][j] <= -2 ? 1f : grid[i][j];
                            // A white base color yields only white pixels, which are all made
                            // transparent.
                            if (r == 1f && g == 1f && b == 1f) a = 0f;

                            pixmap.setColor(r, g, b, a);
                            // Rows are flipped because Pixmap row 0 is the top, while grid row 0
                            // maps to the bottom in world space.
                            pixmap.drawPixel(j, height - i - 1);
                        }

                        // Baby paint layer logic
                        if (grid[i][j] <= -2f) {
                            // -2.4 becomes 0.4, used both as the step toward the lightened color
                            // and as the wet pixel's alpha.
                            float blend = -(grid[i][j] + 2f); // 0..1

                            // 40% towards white
                            float lightenAmount = 0.4f; // 40% whiteness
                            // 40% of the way to white: a red channel of 0.96 becomes 0.976.
                            float tr = baseColor.r + (1f - baseColor.r) * lightenAmount;
                            float tg = baseColor.g + (1f - baseColor.g) * lightenAmount;
                            float tb = baseColor.b + (1f - baseColor.b) * lightenAmount;

                            // Interpolate from baseColor to lighter color
                            float r = baseColor.r + (tr - baseColor.r) * blend;
                            float g = baseColor.g + (tg - baseColor.g) * blend;
                            float b = baseColor.b + (tb - baseColor.b) * blend;

                            pixmapWet.setColor(r, g, b, blend);
                            pixmapWet.drawPixel(j, height - i - 1);
                        } 
                    }
                } 
            }
        }
        Texture texture = new Texture(pixmap);
        // The Pixmaps are not needed after upload and are disposed here; the caller owns the two
        // returned Textures.
        pixmap.dispose();

        Texture wetTexture = new Texture(pixmapWet);
        pixmapWet.dispose();

        return new Texture[]{texture, wetTexture};
    }

    /**
     * Even-odd ray cast to the right over a flat x,y array: each edge whose y span straddles py
     * and whose crossing lies right of px flips the result. Horizontal edges never straddle, so
     * the division never has a zero divisor, and an empty array gives false.
     */
    public static boolean isPointInPolygon(float[] vertices, float px, float py) {
        boolean inside = false;
        int n = vertices.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = vertices[2*i], yi = vertices[2*i+1];
            float xj = vertices[2*j], yj = vertices[2*j+1];
            boolean intersect = ((yi > py) != (yj > py)) &&
                                (px < (xj - xi) * (py - yi) / (yj - yi) + xi);
            if (intersect) inside = !inside;
        }
        return inside;
    }
    
    /**
     * computes a convex hull to represent the shape of the splatter
     * The hull is a compact set of outer points for different geometric use.
     */
    private static float[] computeConvexHull(float[][] grid) {
        // Only boundary cells are used: nonzero cells with a zero 4-neighbour. The outermost rows
        // and columns are skipped so neighbour reads stay in bounds.
        int height = grid.length;
        int width = grid[0].length;
        FloatArray points = new FloatArray();

        // collect only border points of the splatter
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                if (grid[y][x] != 0) {
                    boolean isEdge = grid[y + 1][x] == 0 || grid[y - 1][x] == 0 ||
                                    grid[y][x + 1] == 0 || grid[y][x - 1] == 0;
                    if (isEdge) {
                        points.add(x);
                        points.add(y);
                    }
                }
            }
        }

        // not enough pixels to make a polygon
        if (points.size < 3) return new float[0];

        // Points are passed as unsorted, so ConvexHull sorts them itself; the result is a flat x,y
        // polygon in grid pixels, and an empty hull leaves the splatter with no outline segments.
        ConvexHull hull = new ConvexHull();
        FloatArray result = hull.computePolygon(points, false);
        return result.toArray();
    }

    /**
     * An endpoint counts as inside if any polygon contains it. If both are inside, the whole
     * segment is kept; if both are outside, it is dropped; if one is inside, the outside end is
     * trimmed to a polygon edge crossing.
     */
    private float[] clipSegmentToPolygons(float x1, float y1, float x2, float y2, ArrayList<float[]> vertices) {
        boolean p1Inside = false;
        boolean p2Inside = false;
        for (float[] vert : vertices) {
            if (isPointInPolygon(vert, x1, y1)) p1Inside = true;
            if (isPointInPolygon(vert, x2, y2)) p2Inside = true;
        }

        // both points ok, return
        if (p1Inside && p2Inside) {
            return new float[] {x1, y1, x2, y2};
        }
        // both points out, no intersection
        if (!p1Inside && !p2Inside) {
            return null;
        }
        // one point out, interpolate to find intersection with edge
        float[] inside = p1Inside ? new float[]{x1, y1} : new float[]{x2, y2};
        float[] outside = p1Inside ? new float[]{x2, y2} : new float[]{x1, y1};

        float[] bestPt = nearestEdgeCrossing(vertices, outside, inside);
        // The input's endpoint order is kept, so the hull's winding carries over to the outline.
        return p1Inside ? new float[]{x1, y1, bestPt[0], bestPt[1]} : new float[]{bestPt[0], bestPt[1], x2, y2};
    }

    /**
     * Takes the edge crossing closest to the inside point by Manhattan distance. bestT starts at
     * 1, so only crossings less than 1 world unit away count; if none does, the outside point
     * itself is returned and the segment stays untrimmed.
     */
    private float[] nearestEdgeCrossing(ArrayList<float[]> vertices, float[] outside, float[] inside) {
        float bestT = 1f;
        float[] bestPt = outside;
        for (float[] vert : vertices) {
            int n = vert.length / 2;
            for (int j = 0; j < n; j++) {
                float ex1 = vert[2*j], ey1 = vert[2*j+1];
                float ex2 = vert[2*((j+1)%n)], ey2 = vert[2*((j+1)%n)+1];
                float[] pt = segmentIntersect(inside[0], inside[1], outside[0], outside[1], ex1, ey1, ex2, ey2);
                if (pt != null) {
                    float t = Math.abs(pt[0] - inside[0]) + Math.abs(pt[1] - inside[1]); // manhattan distance
                    if (t < bestT) {
                        bestT = t;
                        bestPt = pt;
                    }
                }
            }
        }
        return bestPt;
    }

    private float[] segmentIntersect(float x1, float y1, float x2, float y2,
                                     float x3, float y3, float x4, float y4) {
        // Two-line intersection: t is the position along the first segment and u along the second,
        // and both lie in 0..1 when the point is on both segments. A denominator near zero means
        // parallel or collinear lines, treated as no hit.
        float denom = (x1-x2)*(y3-y4) - (y1-y2)*(x3-x4);
        if (Math.abs(denom) < 1e-6f) return null; // parallel/no intersection
        float t = ((x1-x3)*(y3-y4) - (y1-y3)*(x3-x4)) / denom;
        float u = -((x1-x2)*(y1-y3) - (y1-y2)*(x1-x3)) / denom;
        if (t >= 0 && t <= 1 && u >= 0 && u <= 1) {
            return new float[] { x1 + t*(x2-x1), y1 + t*(y2-y1) };
        }
        return null;
    }
}
