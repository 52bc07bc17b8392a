/*
 * Renders a stack of procedurally generated paper sheets as flat-colour screen-space polygons
 * behind and around the gameplay. Each public entry goes through prepareTopLayerContext, which
 * fetches a PaperStackModel cached per level, builds the top sheet's rotate-and-offset transform
 * and, when given a scale and camera, projects that sheet into screen pixels and resets
 * screenProjection to match. renderBackdrop then layers the under sheets, shadows, translucent
 * outlines and the top fill. renderTopMask and renderTopOutline redraw only the top sheet, and
 * getTopPaperBounds uses the transform alone without projecting. The cached model,
 * screenProjection and projectionScratch are shared, mutable state reused by every call.
 */
package cs3152.Team12.recolorgame.world.camera;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.PolygonRegion;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ShortArray;

import cs3152.Team12.recolorgame.core.RecolorRoot;
import cs3152.Team12.recolorgame.world.Level;

import edu.cornell.gdiac.assets.AssetDirectory;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the procedural paper backdrop using filled polygons.
 */
public final class PaperSceneRenderer implements Disposable {
    private final ShapeRenderer shapeRenderer;
    private final PolygonSpriteBatch polygonBatch;
    private final EarClippingTriangulator triangulator;
    private final ProceduralPaperFactory paperFactory;
    private final Texture whitePixel;
    private final TextureRegion whiteRegion;
    /**
     * Pixel-space orthographic matrix, rebuilt from the window size each time a context is
     * prepared with a camera; every draw below uses it because vertices are already projected to
     * pixels.
     */
    private final Matrix4 screenProjection;
    /**
     * Reused for every vertex so camera.project can work in place without allocating a vector per
     * point.
     */
    private final Vector3 projectionScratch;
    private final Color paperTopFill;
    private final Color paperUnderFill1;
    private final Color paperUnderFill2;
    private final Color paperTopOutline;
    private final Color paperUnderOutline;
    private final float outlineThickness;
    private final float shadowOffsetX;
    private final float shadowOffsetY;
    private final Color shadowColorNear;
    private final Color shadowColorFar;
    /**
     * Sentinel for "no level yet"; getPaperModel also tests cachedModel for null, so a real key
     * equal to this value still builds a model.
     */
    private int cachedLevelKey = Integer.MIN_VALUE;
    private PaperStackModel cachedModel;

    /**
     * Creates a renderer and loads procedural paper settings from the asset directory.
     */
    public PaperSceneRenderer() {
        AssetDirectory directory = RecolorRoot.Directory.getDirectory();
        JsonValue constants = directory.getEntry("constants", JsonValue.class);
        // A missing "constants" entry or "paper" block leaves these null, and each setting below
        // then falls back to its built-in default.
        JsonValue paperConfig = constants != null ? constants.get("paper") : null;
        JsonValue proceduralConfig = paperConfig != null ? paperConfig.get("procedural") : null;

        shapeRenderer = new ShapeRenderer();
        polygonBatch = new PolygonSpriteBatch();
        triangulator = new EarClippingTriangulator();
        paperFactory = new ProceduralPaperFactory(proceduralConfig);
        screenProjection = new Matrix4();
        projectionScratch = new Vector3();

        paperTopFill = readColor(paperConfig != null ? paperConfig.get("top_fill_color") : null,
            0.95f, 0.94f, 0.90f, 1.0f);
        paperUnderFill1 = readColor(paperConfig != null ? paperConfig.get("under_fill_color_1") : null,
            0.90f, 0.89f, 0.84f, 1.0f);
        paperUnderFill2 = readColor(paperConfig != null ? paperConfig.get("under_fill_color_2") : null,
            0.85f, 0.84f, 0.79f, 1.0f);
        paperTopOutline = readColor(paperConfig != null ? paperConfig.get("top_outline_color") : null,
            0.0f, 0.0f, 0.0f, 1.0f);
        paperUnderOutline = readColor(paperConfig != null ? paperConfig.get("under_outline_color") : null,
            0.0f, 0.0f, 0.0f, 0.24f);
        // Thickness and shadow offsets are in screen pixels, because they are applied to vertices
        // after projection.
        outlineThickness = paperConfig != null ? paperConfig.getFloat("outline_thickness", 2.4f) : 2.4f;
        shadowOffsetX = paperConfig != null ? paperConfig.getFloat("shadow_offset_x", 5.0f) : 5.0f;
        shadowOffsetY = paperConfig != null ? paperConfig.getFloat("shadow_offset_y", -6.0f) : -6.0f;
        shadowColorNear = readColor(paperConfig != null ? paperConfig.get("shadow_color_near") : null,
            0.0f, 0.0f, 0.0f, 0.12f);
        shadowColorFar = readColor(paperConfig != null ? paperConfig.get("shadow_color_far") : null,
            0.0f, 0.0f, 0.0f, 0.05f);

        // A 1x1 white texture tinted through the batch colour gives solid fills in any colour. The
        // Pixmap is disposed once the Texture has been created from it.
        Pixmap pixel = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixel.setColor(Color.WHITE);
        pixel.fill();
        whitePixel = new Texture(pixel);
        whiteRegion = new TextureRegion(whitePixel);
        pixel.dispose();
    }

    /**
     * Returns the current top paper bounds in world coordinates, or null when no level is active.
     *
     * @param level active playfield
     * @return top paper bounds in world units
     */
    public Rectangle getTopPaperBounds(Level level) {
        // No scale or camera is passed, so only the model and top transform are built; nothing is
        // projected and screenProjection is left as it was.
        RenderContext context = prepareTopLayerContext(level, null, null);
        if (context == null) {
            return null;
        }
        // Axis-aligned box of the rotated sheet, in the units of level.getBounds() before the
        // scale used for drawing; a rotated sheet yields a box larger than the sheet itself.
        return computeWorldBounds(context.topLayerTransform, context.model.topLayer().localVertices());
    }

    /**
     * Renders the paper backdrop behind the gameplay sprites.
     *
     * @param level active playfield
     * @param scale gameplay-unit to world-unit scale
     * @param camera gameplay camera
     */
    public void renderBackdrop(Level level, Vector2 scale, OrthographicCamera camera) {
        RenderContext context = prepareTopLayerContext(level, scale, camera);
        if (context == null) {
            return;
        }

        PaperStackModel model = context.model;
        ProjectedLayer topLayer = context.topLayer;
        // Under sheets are reprojected and retriangulated on every call; only the top sheet comes
        // from the context.
        List<ProjectedLayer> underLayers = new ArrayList<>();
        for (PaperStackModel.Layer layer : model.underLayers()) {
            underLayers.add(projectLayer(model, layer, scale, camera));
        }

        polygonBatch.setProjectionMatrix(screenProjection);
        polygonBatch.begin();
        // Drawn back to front: the fill for index 1, then the shadow and fill for index 0, then
        // the top sheet's shadow. Only the first two under sheets get fills, but every under sheet
        // gets an outline below.
        if (underLayers.size() > 1) {
            drawPolygon(underLayers.get(1), whiteRegion, paperUnderFill2, polygonBatch);
        }
        if (!underLayers.isEmpty()) {
            drawShadow(underLayers.get(0), polygonBatch);
            drawPolygon(underLayers.get(0), whiteRegion, paperUnderFill1, polygonBatch);
        }
        drawShadow(topLayer, polygonBatch);
        polygonBatch.end();

        // The batch has ended before the ShapeRenderer begins, because the two cannot draw at the
        // same time. Under outlines go after the shadows so they stay crisp, and before the top
        // fill so it hides the parts beneath it.
        // The batch's end turned blending off, and the under outlines are translucent.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapeRenderer.setProjectionMatrix(screenProjection);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        for (ProjectedLayer underLayer : underLayers) {
            drawOutline(underLayer, paperUnderOutline);
        }
        shapeRenderer.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);

        polygonBatch.setProjectionMatrix(screenProjection);
        polygonBatch.begin();
        // The top fill goes last, so it covers the under outlines and shadows wherever they fall
        // inside it.
        drawPolygon(topLayer, whiteRegion, paperTopFill, polygonBatch);
        polygonBatch.end();
    }

    /**
     * Draws an opaque mask that only covers the visible top paper.
     *
     * @param level active playfield
     * @param scale gameplay-unit to world-unit scale
     * @param camera gameplay camera
     */
    public void renderTopMask(Level level, Vector2 scale, OrthographicCamera camera) {
        RenderContext context = prepareTopLayerContext(level, scale, camera);
        if (context == null) {
            return;
        }
        polygonBatch.setProjectionMatrix(screenProjection);
        polygonBatch.begin();
        // A white tint on the white texture gives an opaque white mask, whatever paperTopFill is
        // set to.
        drawPolygon(context.topLayer, whiteRegion, Color.WHITE, polygonBatch);
        polygonBatch.end();
    }

    /**
     * Draws the top paper's outline on top of gameplay sprites.
     *
     * @param level active playfield
     * @param scale gameplay-unit to world-unit scale
     * @param camera gameplay camera
     */
    public void renderTopOutline(Level level, Vector2 scale, OrthographicCamera camera) {
        RenderContext context = prepareTopLayerContext(level, scale, camera);
        if (context == null) {
            return;
        }
        shapeRenderer.setProjectionMatrix(screenProjection);
        // Unlike the under outlines, blending is not enabled here, so the outline's alpha is only
        // honoured if the caller has left blending on.
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        drawOutline(context.topLayer, paperTopOutline);
        shapeRenderer.end();
    }

    @Override
    public void dispose() {
        shapeRenderer.dispose();
        polygonBatch.dispose();
        // whiteRegion only wraps whitePixel, so disposing the texture releases both.
        whitePixel.dispose();
    }

    private PaperStackModel getPaperModel(Level level) {
        Rectangle bounds = level.getBounds();
        // The key mixes the level's identity hash with the raw float bits of its width and height.
        // A resized level therefore gets a new model, while a change to bounds.x or bounds.y alone
        // keeps the cached one. Int overflow only changes the key's value.
        int levelKey = 31 * System.identityHashCode(level)
            + Float.floatToIntBits(bounds.width)
            + 17 * Float.floatToIntBits(bounds.height);
        if (cachedModel == null || cachedLevelKey != levelKey) {
            // The identity hash is passed as the factory's seed, so a rebuild for the same Level
            // object receives the same seed.
            cachedModel = paperFactory.create(bounds, System.identityHashCode(level));
            cachedLevelKey = levelKey;
        }
        return cachedModel;
    }

    private ProjectedLayer projectLayer(PaperStackModel model, PaperStackModel.Layer layer, Vector2 scale, OrthographicCamera camera) {
        float[] source = layer.localVertices();
        float[] projectedVertices = new float[source.length];
        LayerTransform transform = createLayerTransform(model, layer);

        for (int i = 0; i < source.length; i += 2) {
            Vector2 transformedPoint = transformPoint(source, i, transform);
            // Scale is applied after rotation and offset, so those stay in level units.
            // camera.project then maps to pixels with a bottom-left origin over the full window,
            // matching setToOrtho2D(0, 0, width, height).
            projectionScratch.set(transformedPoint.x * scale.x, transformedPoint.y * scale.y, 0.0f);
            camera.project(projectionScratch);
            projectedVertices[i] = projectionScratch.x;
            projectedVertices[i + 1] = projectionScratch.y;
        }

        // Triangulation runs on the projected points. The indices refer to vertex pairs (index k
        // is vertices[2k]), so they stay valid for any translated copy with the same layout, which
        // drawTranslatedPolygon relies on.
        ShortArray triangles = triangulator.computeTriangles(projectedVertices);
        return new ProjectedLayer(projectedVertices, triangles.toArray());
    }

    private Rectangle computeWorldBounds(LayerTransform transform, float[] source) {
        // Starting at the infinities lets the first point set all four extremes.
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < source.length; i += 2) {
            Vector2 transformedPoint = transformPoint(source, i, transform);
            minX = Math.min(minX, transformedPoint.x);
            minY = Math.min(minY, transformedPoint.y);
            maxX = Math.max(maxX, transformedPoint.x);
            maxY = Math.max(maxY, transformedPoint.y);
        }
        return new Rectangle(minX, minY, maxX - minX, maxY - minY);
    }

    private RenderContext prepareTopLayerContext(Level level, Vector2 scale, OrthographicCamera camera) {
        if (level == null || level.getBounds() == null) {
            return null;
        }

        PaperStackModel model = getPaperModel(level);
        LayerTransform topLayerTransform = createLayerTransform(model, model.topLayer());
        if (scale == null || camera == null) {
            return new RenderContext(model, null, topLayerTransform);
        }

        // The matrix is rebuilt from the current window size on every prepared call, so a window
        // resize is picked up without any extra handling.
        screenProjection.setToOrtho2D(0.0f, 0.0f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

        return new RenderContext(model, projectLayer(model, model.topLayer(), scale, camera), topLayerTransform);
    }

    private LayerTransform createLayerTransform(PaperStackModel model, PaperStackModel.Layer layer) {
        Rectangle bounds = model.levelBounds();
        // Every layer rotates about the centre of the level bounds, not about its own polygon's
        // centre.
        float centerX = bounds.x + bounds.width * 0.5f;
        float centerY = bounds.y + bounds.height * 0.5f;
        float radians = layer.rotationDegrees() * MathUtils.degreesToRadians;
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        return new LayerTransform(bounds, centerX, centerY, cos, sin, layer.offsetX(), layer.offsetY());
    }

    private Vector2 transformPoint(float[] source, int index, LayerTransform transform) {
        // Example: with bounds (0,0,10,10) the centre is (5,5). Local point (10,5) at 90 degrees
        // (cos 0, sin 1) with offset (1,0) gives dx 5, dy 0, so the result is x = 5+1+0-0 = 6, y =
        // 5+0+5+0 = 10.
        float worldX = transform.bounds.x + source[index];
        float worldY = transform.bounds.y + source[index + 1];
        float dx = worldX - transform.centerX;
        float dy = worldY - transform.centerY;
        return new Vector2(
            transform.centerX + transform.offsetX + dx * transform.cos - dy * transform.sin,
            transform.centerY + transform.offsetY + dx * transform.sin + dy * transform.cos);
    }

    private void drawPolygon(ProjectedLayer layer, TextureRegion region, Color tint, PolygonSpriteBatch batch) {
        batch.setColor(tint);
        batch.draw(new PolygonRegion(region, layer.vertices, layer.triangles), 0.0f, 0.0f);
        // The batch keeps its colour across draws, so it is reset to white to avoid tinting
        // whatever is drawn next.
        batch.setColor(Color.WHITE);
    }

    private void drawShadow(ProjectedLayer layer, PolygonSpriteBatch batch) {
        // There are two passes: a far shadow at 45% of the offset and a near shadow at the full
        // offset. With the defaults these are (2.25, -2.7) at alpha 0.05, then (5, -6) at alpha
        // 0.12, and they blend more darkly where they overlap.
        drawTranslatedPolygon(layer, shadowOffsetX * 0.45f, shadowOffsetY * 0.45f, shadowColorFar, batch);
        drawTranslatedPolygon(layer, shadowOffsetX, shadowOffsetY, shadowColorNear, batch);
    }

    private void drawTranslatedPolygon(ProjectedLayer layer, float dx, float dy, Color tint, PolygonSpriteBatch batch) {
        // A fresh array leaves the layer's own vertices untouched; the triangle indices are reused
        // because translation keeps the vertex order.
        float[] translatedVertices = new float[layer.vertices.length];
        for (int i = 0; i < layer.vertices.length; i += 2) {
            translatedVertices[i] = layer.vertices[i] + dx;
            translatedVertices[i + 1] = layer.vertices[i + 1] + dy;
        }
        batch.setColor(tint);
        batch.draw(new PolygonRegion(whiteRegion, translatedVertices, layer.triangles), 0.0f, 0.0f);
        batch.setColor(Color.WHITE);
    }

    private void drawOutline(ProjectedLayer layer, Color outlineColor) {
        shapeRenderer.setColor(outlineColor);
        for (int i = 0; i < layer.vertices.length; i += 2) {
            // The modulo closes the loop by pairing the last vertex with the first. With 4
            // vertices (length 8), i = 6 gives next = 0.
            int next = (i + 2) % layer.vertices.length;
            shapeRenderer.rectLine(
                layer.vertices[i],
                layer.vertices[i + 1],
                layer.vertices[next],
                layer.vertices[next + 1],
                outlineThickness);
        }
    }

    /**
     * Each channel falls back on its own, so a partial entry such as only "a" keeps the default r,
     * g and b.
     */
    private Color readColor(JsonValue colorConfig, float r, float g, float b, float a) {
        return new Color(
            colorConfig != null ? colorConfig.getFloat("r", r) : r,
            colorConfig != null ? colorConfig.getFloat("g", g) : g,
            colorConfig != null ? colorConfig.getFloat("b", b) : b,
            colorConfig != null ? colorConfig.getFloat("a", a) : a);
    }

    /**
     * Vertices are screen-pixel x,y pairs, and triangles index those pairs.
     */
    private record ProjectedLayer(float[] vertices, short[] triangles) {}

    /**
     * topLayer is null when the context was prepared without a scale or camera.
     */
    private record RenderContext(PaperStackModel model, ProjectedLayer topLayer, LayerTransform topLayerTransform) {}

    /**
     * bounds is kept so local vertices can be shifted to level space before being rotated about
     * the centre.
     */
    private record LayerTransform(Rectangle bounds, float centerX, float centerY, float cos, float sin, float offsetX, float offsetY) {}

}
